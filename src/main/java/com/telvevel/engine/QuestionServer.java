/*
 * Thin facade over question-answering operations. Most methods forward straight to static QACaller
 * calls for tags, questions and their corpora. train instead goes through the QuestionAnswering
 * instance each server holds.
 */
package com.telvevel.engine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvevel.engine.caller.QACaller;
import com.telvevel.engine.core.QuestionAnswering;

public class QuestionServer {
    private QuestionAnswering qa = new QuestionAnswering();

    /**
     * Trains one question, in the shape add_question takes; with flush it is published too.
     */
    public boolean train(JSONObject corpus_text, boolean flush) {
        JSONArray datas = new JSONArray();
        datas.add(corpus_text);
        boolean result = qa.train(datas);
        // Short-circuits: publish runs only when flush is true and training succeeded, so a failed
        // train is never published.
        return flush ? result && qa.publish() : result;
    }
    public JSONArray qa_tag_list() {
        return QACaller.qa_tag_list();
    }
    /**
     * Although it shares the listing method's name, this overload adds a tag and returns
     * QACaller's integer result.
     */
    public int qa_tag_list(String tag) {
        return QACaller.qa_tag_add(tag);
    }
    public JSONArray qa_list() {
        return QACaller.qa_list("");
    }
    public JSONArray corpus_list(Integer question_id) {
        return QACaller.lq_list(question_id);
    }

    public boolean update_corpus(Integer question_id, Integer corpus_id, String corpus) {
        return QACaller.update_corpus(question_id, corpus_id, corpus);
    }

    public boolean add_corpus(Integer question_id, String corpus) {
        return QACaller.add_corpus(question_id, corpus);
    }

    public boolean delete_corpus(Integer question_id, Integer corpus_id) {
        return QACaller.delete_corpus(question_id, corpus_id);
    }

    public Integer add_question(JSONObject question) {
        // Order matters: the id from the first upload is passed to the second, and both uploads
        // send the same JSON object.
        Integer qId = QACaller.upload_json_sq(question);
        QACaller.upload_json_lq(qId, question);
        return qId;
    }

    public boolean delete_question(Integer question_id) {
        return QACaller.delete_question(question_id);
    }

    public boolean update_question(JSONObject question) {
        return QACaller.update_question(question);
    }

    public static void main(String[] args) {
        // Only constructs a server, which creates its QuestionAnswering instance; nothing else
        // runs.
        new QuestionServer();
    }
}
