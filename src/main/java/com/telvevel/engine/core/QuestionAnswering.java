/*
 * Drives the FAQ side of the engine by delegating to QACaller. Standard questions (SQ type) and
 * corpus entries (LQ type) are exported to local files, uploaded from files or JSON, trained and
 * published, and single questions, corpus lines and tags are edited one at a time. Long server
 * jobs are followed by polling a status number, sleeping between polls and printing progress to
 * standard output, so training and publishing block the calling thread until the status ends the
 * loop. Both train overloads upload first and then run the shared training loop; publishing is a
 * separate call. Only query goes through the instance caller; every other call is made statically
 * on QACaller.
 */
package com.telvevel.engine.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvevel.engine.caller.QACaller;
import com.telvevel.engine.client.qa.UploadRequest;
import com.telvevel.engine.emuns.QuestionMode;
import com.telvevel.engine.emuns.QuestionType;
import com.telvevel.engine.entity.Answer;

import org.apache.commons.lang3.StringUtils;

public class QuestionAnswering  {

    
    private String faq_sq_empty_path = "./data/问答上传模板.xlsx";
    private String faq_lq_empty_path = "./data/语料上传模板.xlsx";

    
    /**
     * Used only by query; all other methods call QACaller statically, so this instance holds the
     * only per-object state.
     */
    private QACaller caller = new QACaller();
    
    public QuestionAnswering() {
        
    }
    
    /**
     * 导出问答到本地
     * 
     * @param sq_path
     * @param lq_path
     */
    public  boolean export(String sq_path,String lq_path) {
        // Thin public entry; the launch-then-download logic lives in _export.
        return _export(sq_path,lq_path);
    }

    /**
     * 导出问答到本地
     * 
     * @param sq_path
     * @param lq_path
     */
    private  boolean _export(String sq_path,String lq_path) {
        // A null or empty path skips that export. Each type is first launched on the server, and
        // the file is downloaded only when a data path comes back. False when a requested export
        // got no data path or its download failed.
        boolean result = true;
        if(StringUtils.isNotEmpty(sq_path)) {
            String data_path = QACaller.download_launch(QuestionType.SQ_ANS);
            result = StringUtils.isNotEmpty(data_path) && QACaller.download(sq_path, data_path);
        }
        
        if(StringUtils.isNotEmpty(lq_path)) {
            String data_path = QACaller.download_launch(QuestionType.LQ);
            // result is kept last in the && chain so the corpus download still runs after a failed
            // SQ export; e.g. SQ download false and LQ download true gives false, and both must
            // succeed for true.
            result = StringUtils.isNotEmpty(data_path) && QACaller.download(lq_path, data_path) && result;
        }
        return result;
    }
    

    
    /**
     * 问答 查询 入口
     * @param txt
     * @return
     */
    public Answer query(String txt,boolean online) {
        // Routed to the "faq" module with the online flag passed through unchanged.
        return caller.call_module("faq", txt,online);
    }
    
    
    /**
     * 获取所有的 标签列表，包括未引用的标签
     * 
     * @return
     */
    public JSONArray qa_tag_list() {
        return QACaller.qa_tag_list();
    }
    
    /**
     * 添加标签
     * 
     * @param name
     * @return
     */
    public int qa_tag_add(String name) {
        return QACaller.qa_tag_add(name);
    }
    
    /**
     * 获取所有问答
     * 
     * @return
     */
    public JSONArray qa_list() {
        return QACaller.qa_list("");
    }
    
    /**
     * 获取所有标准问
     * 
     * @return
     */
    public JSONArray question_list() {
        return QACaller.sq_list("");
    }
    
    /**
     * 获取所有 语料 list
     * @return
     */
    public JSONArray corpus_list(Integer question_id) {
        // The question id is passed through as given, so the list is scoped to one question.
        return QACaller.lq_list(question_id);
    }
    
    /**
     * 上传问答 训练
     * @param datas
     */
    public boolean train(JSONArray datas) {
        // Training starts only when every item was uploaded without an exception; otherwise false.
        boolean result = _upload_json(datas);
        if(result) {
            _train();
        } 
        return result;
    }
    
    /**
     * 上传问答 训练
     * 
     * @param question_path
     * @param corpus_path
     * @param append
     */
    public boolean train(String question_path,String corpus_path,boolean append) {
        
        //sq
        if(StringUtils.isNotEmpty(question_path)) {
            // append true selects incremental mode and false selects full mode; the same mapping
            // is used for the corpus upload below.
            UploadRequest uploadRequest = new UploadRequest();
            uploadRequest.setType(QuestionType.SQ_ANS);
            uploadRequest.setMode(append ? QuestionMode.incre : QuestionMode.full);
            
            // A null id means the upload was not accepted, and the progress loop is skipped
            // entirely.
            Integer id = QACaller.upload(uploadRequest, question_path);
            if(id != null) {
                int progress = 0;
                // Polls once a second until the status reaches 100 or drops below 0 (for example
                // -1); any value from 0 to 99 keeps the loop going with no iteration limit.
                while(progress < 100 && progress > -1) {
                    progress = QACaller.upload_status(id);
                    System.out.println(id + "sq=" + progress);
                    
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupted sleep is only printed, and the loop keeps polling.
                        e.printStackTrace();
                    }
                }
            }
        }
        
        //lq
        if(StringUtils.isNotEmpty(corpus_path)) {
            // Same upload-and-poll sequence as above, with the corpus type LQ and the corpus file.
            UploadRequest uploadRequest = new UploadRequest();
            uploadRequest.setType(QuestionType.LQ);
            uploadRequest.setMode(append ? QuestionMode.incre : QuestionMode.full);
            Integer id = QACaller.upload(uploadRequest, corpus_path);
            
            if(id != null) {
                int progress = 0;
                while(progress < 100 && progress > -1) {
                    progress = QACaller.upload_status(id);
                    System.out.println("lq" + progress);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        try {
            // A one-second pause separates the last upload poll from the start of training.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            
            e.printStackTrace();
        }
        // Training starts whether or not either path was given or uploaded, and this overload
        // returns true in every case.
        _train();
        return true;
    }
    
    /**
     * Starts a server training job and polls its status every second until it is null or at least
     * 100, then waits a fixed ten seconds. An empty train id skips polling but still waits.
     */
    private void _train() {
        //train 
        String train_id = QACaller.train();
        System.out.println("train_id:" + train_id);
        if(StringUtils.isNotEmpty(train_id)) {
            Integer progress = 0;
            // A null status ends the loop as well as a value of 100 or more, so a status call that
            // returns nothing stops the wait early.
            while(progress != null && progress < 100) {
                progress = QACaller.train_status(train_id);
                System.out.println("qa train process:" + progress + "%");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // The ten-second wait runs after every training attempt, including one that never got
            // a train id.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 发布 
     * @return
     */
    public boolean publish() {
        // A null id returns false; an id of -9 returns true at once without polling.
        Integer id = QACaller.publish();
        if(id != null) {
            if(id == -9)
                return true;
            Integer progress = 0;
            // Polls every 200 ms until the status is null or at least 100.
            while(progress != null && progress < 100) {
                progress = QACaller.publish_status(id);
                System.out.println(id + ", qa pulish:" + progress);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Only an exact 100 counts as success and earns a one-second pause before true; a null
            // status or a value above 100 falls through to false.
            if(progress != null && progress == 100) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return true;
            }
        
        }
        return false;
    }
    
    /**
     * 上传问答数据
     * @param datas
     * @return
     */
    private boolean _upload_json(JSONArray datas) {
        try {
            // Each item is cast to JSONObject, so a non-object element throws, is caught below and
            // yields false; items processed before it stay uploaded. The corpus of an item is sent
            // only when its standard question returned an id.
            datas.forEach(item->{
                JSONObject json = (JSONObject) item;
                Integer data_id = QACaller.upload_json_sq(json);
                if(data_id != null)
                    QACaller.upload_json_lq(data_id, json);
            });
            return true;
        }catch(Exception ex) {
            return false;
        }
    }
    
    /**
     * Corpus edits and question deletes and updates return QACaller's result unchanged.
     */
    public boolean update_corpus(Integer question_id, Integer corpus_id, String corpus) {
        return QACaller.update_corpus(question_id, corpus_id, corpus);
    }
    
    public boolean add_corpus(Integer question_id,String corpus) {
        return QACaller.add_corpus(question_id, corpus);
    }
    
    public boolean delete_corpus(Integer question_id, Integer corpus_id) {
        return QACaller.delete_corpus(question_id, corpus_id);
    }
    
    public Integer add_question(JSONObject data) {
        Integer qId =  QACaller.upload_json_sq(data);
        // Unlike _upload_json, the corpus upload is called even when qId is null.
        QACaller.upload_json_lq(qId, data);
        return qId;
    }
    
    public boolean delete_question(Integer question_id) {
        return QACaller.delete_question(question_id);
    }

    public boolean update_question(JSONObject data) {
        return QACaller.update_question(data);
    }
    
}
