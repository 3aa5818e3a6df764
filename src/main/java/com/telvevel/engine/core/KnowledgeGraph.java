/*
 * Loads, trains and publishes knowledge-graph data and answers queries, with every remote step
 * done through one KnowledgeGraphCaller. Triple rows go through DataGenerator into entities,
 * properties and values, which _upload_triple_value looks up by name and adds or updates in that
 * order. Training runs as load, trigger and poll; publishing runs as sandbox sync, poll and data
 * sync. Both polls block the calling thread with fixed sleeps. Every public method except
 * add_triple_value and query catches BfEngineException itself, logging or printing it and
 * returning false where it returns a boolean.
 */
package com.telvevel.engine.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvevel.engine.caller.KnowledgeGraphCaller;
import com.telvevel.engine.entity.Answer;
import com.telvevel.engine.entity.BfEngineException;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KnowledgeGraph {
    private static Logger logger = LoggerFactory.getLogger(KnowledgeGraph.class);

    private KnowledgeGraphCaller caller = new KnowledgeGraphCaller();    

    /**
     * A failed init_data is only logged, so the object is still built and later calls run against
     * whatever state the caller has.
     */
    public KnowledgeGraph() {
        try {
            this.caller.init_data();
        } catch (BfEngineException e) {
            logger.error("kg init error");
        }
    }

    /**
     * Returns true once the upload finishes; failures inside it are printed per item and the other
     * items still go through.
     */
    public boolean add_triple_value(JSONArray datas) {
        JSONObject data = DataGenerator.generate_data(datas, this.caller);
        _upload_triple_value(data.getJSONObject("data"));
        return true;
    }
    

    /**
     * Returns at the first item whose entity or property is found, giving that update's result,
     * and later items are not touched. Items of another type, or whose name is not found, are
     * skipped, and if none matches the result is false.
     */
    public boolean add_intro(JSONArray datas) {
        if (datas == null) {
            return false;
        }
        try {
            for (Object object : datas) {
                JSONObject json = (JSONObject)object;
                if ("entity".equals(json.getString("type"))) {
                    JSONObject entity = this.caller.load_entity(0, json.getString("name"));
                    if (entity != null) {
                        return this.caller.update_entity_intro(entity.getInteger("id"), json.getString("intro"));
                    }
                } else if ("property".equals(json.getString("type"))) {
                    JSONObject property = this.caller.load_property(json.getString("name"));
                    if (property != null) {
                        return this.caller.update_property_intro(property.getInteger("id"), json.getString("intro"));
                    }
                }
            }
        } catch (BfEngineException e) {
            logger.error(e.getMessage());
        }
        return false;
    }

    /**
     * Same first-match rule: only the first item whose property exists is handled, and its corpus
     * call decides the result.
     */
    public boolean add_property_corpus(JSONArray datas) {
        if (datas == null) {
            return false;
        }
        try {
            for (Object object : datas) {
                JSONObject json = (JSONObject)object;
                JSONObject property = this.caller.load_property(json.getString("name"));
                if (property != null) {
                    return this.caller.add_property_corpus(property, json.getString("corpus"));
                }
            }
        } catch (BfEngineException e) {
            logger.error("kg: batch add property corpus error:{}",  datas);
            logger.error(e.getMessage());
        }
        return false;
    }

    /**
     * Follows the same first-match rule, using the item's speech text.
     */
    public boolean update_property_speech(JSONArray datas) {
        if (datas == null) {
            return false;
        }
        try {
            for (Object object : datas) {
                JSONObject json = (JSONObject)object;
                JSONObject property = this.caller.load_property(json.getString("name"));
                if (property != null) {
                    return this.caller.update_property_speech(property, json.getString("speech"));
                }
            }
        } catch (BfEngineException e) {
            logger.error("kg: batch add property speech error:{}",  datas);
            logger.error(e.getMessage());
        }
        return false;
    }

    // 添加词的扩展词
    public boolean add_word_synonym(String word_name, JSONArray synonym) {
        try {
            return this.caller.add_word_synonym(word_name, synonym);
        } catch (BfEngineException e) {
            e.printStackTrace();
            return false;
        }
    }

    // 更新词的扩展词
    public boolean update_word_synonym(String word_name, JSONArray synonym) {
        try {
            return this.caller.update_word_synonym(word_name, synonym);
        } catch (BfEngineException e) {
            e.printStackTrace();
            return false;
        }
    }

    // 删除词的扩展词
    public boolean delete_word_synonym(String word_name) {
        try {
            return this.caller.delete_word_synonym(word_name);
        } catch (BfEngineException e) {
            e.printStackTrace();
            return false;
        }
    }

    // 获取词的扩展词
    public boolean get_word_synonym(String word_name) {
        try {
            return this.caller.get_word_synonym(word_name);
        } catch (BfEngineException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean publish() {
        return _sync();
    }

    /**
     * Publishes in a fixed order: sandbox sync, a 2 s pause, polling the "sync" status once a
     * second until it reports true, then data sync and another 2 s pause. A failure of either sync
     * call gives false. A failure while polling only ends the wait early, and the data sync still
     * runs. Without exceptions it blocks for at least 5 s.
     */
    private boolean _sync() {
        logger.info("kg: start publishing");
        try {
            this.caller.sync_sandbox();
        } catch (BfEngineException e) {
            e.printStackTrace();
            return false;
        }
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Boolean complete = false;
        while(!complete) {
            try {
                complete = this.caller.status("sync");
                Thread.sleep(1000);

            } catch (BfEngineException e) {
                e.printStackTrace();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        try {
            this.caller.sync_data();
        } catch (BfEngineException e) {
            e.printStackTrace();
            return false;
        }
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }
    

    /**
     * Data comes from the array if it is non-empty, otherwise from the file at path with true as
     * the second argument; with neither, nothing is loaded, but training and publishing still run.
     * Data is synced once here and again inside _sync, whose result is not checked. Without
     * exceptions the call blocks for at least 8 s: 1 s of polling in _train, 2 s here and 5 s in
     * _sync.
     */
    public boolean train(JSONArray datas, String path) {
        try {
            logger.info("kg: prepare train");
            if (datas != null && !datas.isEmpty()) {
                JSONObject data = DataGenerator.generate_data(datas, this.caller);
                this.caller.load_data(data);
            } else if (StringUtils.isNotEmpty(path)) {
                this.caller.load_file(path, true);
            }
            _train();
            this.caller.sync_data();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            _sync();
            return true;
        } catch (Exception e) {
            
        }
        
        // Reached only when something above threw; the exception itself is discarded.
        return false;
    }

    /**
     * Unlike train, it passes use_old through to load_file and skips the extra data sync; true
     * means only that nothing threw, since _sync's result is not checked.
     */
    public boolean train_by_path(String data_path, Boolean use_old) {
        try {
            this.caller.load_file(data_path, use_old);
            _train();
            _sync();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Polls the "train" status once a second until it reports true. A failed trigger is printed
     * and the polling still runs, and any exception while polling ends the wait, so callers cannot
     * tell whether training finished.
     */
    private void _train() {
        logger.info("kg: start training");
        try {
            this.caller.trigger_train();
        } catch (BfEngineException e) {
            e.printStackTrace();
        }
        Boolean complete = false;
        while(!complete) {
            try {
                complete = this.caller.status("train");
                Thread.sleep(1000);

            } catch (BfEngineException e) {
                e.printStackTrace();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        
    }

    /**
     * Runs three passes in a fixed order: entities, then properties, then values. The values pass
     * looks up each entity and property by name again, so it relies on the first two passes having
     * created them, and rows whose entity or property is still missing are skipped. Remote calls
     * are caught within each item, so one failure does not stop the others.
     */
    private void _upload_triple_value(JSONObject data) {
        data.getJSONArray("entities").forEach(item -> {
            JSONObject json = (JSONObject)item;
            JSONObject result = null;
            try {
                result = this.caller.load_entity(0, json.getString("name"));
            } catch (BfEngineException e) {
                e.printStackTrace();
            }
            // The id is written back into the item. When add_entity returns -1 the item is left
            // without an id; when it throws, the item gets -1.
            Integer entity_id = -1;
            if (result == null) {
                try {
                    entity_id = this.caller.add_entity(json.getString("name"));
                    if (entity_id == -1) {
                        return;
                    }
                } catch (BfEngineException e) {
                    e.printStackTrace();
                }
            } else {
                entity_id = result.getInteger("id");
            }
            json.put("id", entity_id);
        });
        data.getJSONArray("properties").forEach(item -> {
            JSONObject json = (JSONObject)item;
            int category = -1;
            // Only these four type names map to a category, 5, 2, 3 and 1 in turn; any other type
            // keeps -1, which is then used both for a new property and in the comparison below.
            if ("关键字".equals(json.getString("type"))) {
                category = 5;
            } else if ("文本".equals(json.getString("type"))) {
                category = 2;
            } else if ("数值".equals(json.getString("type"))) {
                category = 3;
            } else if ("实体".equals(json.getString("type"))) {
                category  = 1;
            }
            try {
                JSONObject result = this.caller.load_property(json.getString("name"));
                Integer property_id = -1;
                if (result == null) {
                    property_id = this.caller.add_property(json.getString("name"), category, json.getString("unit"));
                    if (property_id == -1) {
                        return;
                    }
                } else {
                    property_id = result.getInteger("id");
                    // If an existing property differs in category or unit, an entity-specific
                    // extra property is added or updated for each entity whose row names the
                    // property, and the shared property is left unchanged. The item's "unit"
                    // must not be null here.
                    if (category != result.getInteger("category") || !json.getString("unit").equals(result.getString("unit"))) {
                        for (Object object : data.getJSONArray("values")) {
                            JSONObject row = (JSONObject) object;
                            if (!json.getString("name").equals(row.getString("property"))) {
                                continue;
                            }
                            JSONObject entity = this.caller.load_entity(0, row.getString("entity"));
                            if (entity == null) {
                                continue;
                            }
                            JSONObject extra_property = this.caller.load_extra_property(json.getString("name"), entity.getString("name"));
                            if (extra_property == null) {
                                this.caller.add_extra_property(property_id, entity.getInteger("id"), category, json.getString("unit"));
                            } else {
                                this.caller.update_extra_property(json.getString("name"), entity.getString("name"), category, json.getString("unit"));
                            }
                        }
                    }
                }
                json.put("id", property_id);
            } catch (BfEngineException e) {
                e.printStackTrace();
            }
            
        });
        data.getJSONArray("values").forEach(item -> {
            JSONObject json = (JSONObject)item;
            try {
                JSONObject entity = this.caller.load_entity(0, json.getString("entity"));
                JSONObject property = this.caller.load_property(json.getString("property"));
                if (entity == null || property == null) {
                    return;
                }
                Integer relation = this.caller.load_value(entity.getInteger("id"), property.getInteger("id"));
                // load_value gives the relation linking this entity to this property; null or -1
                // means none exists, so a value is added, otherwise that relation is updated.
                if (relation == null || relation == -1) {
                    this.caller.add_value(entity.getInteger("id"), entity.getString("name"), property.getInteger("id"),
                            property.getString("category"), -1, json.getString("value"));
                } else {
                    this.caller.update_value(relation, entity.getInteger("id"), entity.getString("name"), property.getInteger("id"),
                            property.getInteger("category"), -1, json.getString("value"));
                }
            } catch (BfEngineException e) {
                e.printStackTrace();
            }
            
        });
    }

    /**
     * Passed straight to the caller with no exception handling here.
     */
    public Answer query(String text, boolean online) {
        return this.caller.call(text, online);
    }
}
