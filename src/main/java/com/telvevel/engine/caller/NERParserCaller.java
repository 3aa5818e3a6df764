package com.telvevel.engine.caller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvevel.engine.client.HttpUtils;
import com.telvevel.engine.config.ConfigManager;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the slot parsers. Replies carry "code", 0 meaning success.
 */
public class NERParserCaller extends CallerBase {
    private static Logger logger = LoggerFactory.getLogger(NERParserCaller.class);
    /**
     * The first %s is the base url and the second the app id.
     */
    private String parser_library_url = "%s/ner/%s/parsers";
    private String predict_url = "%s/ner/%s/predict";

    /**
     * Returns the slots the parser finds, each {slotContent, slotName, slotDesc}, or null when the
     * call fails or the parser is unknown.
     */
    public JSONArray predict(String sentence, String parser_id) {
        JSONObject data = new JSONObject();
        data.put("sentence", sentence);
        data.put("parser_id", parser_id);
        final String url = String.format(predict_url, ConfigManager.getInstance().getBase_url(), ConfigManager.getInstance().getAppId());
        String resp = HttpUtils.doPost(url, data, new HashMap<>());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("code") != 0) {
                logger.info("ner: 解析失败: {}", resp);
                return null;
            }
            return json.getJSONArray("data");
        } catch (Exception e) {
            logger.error(String.format("ner: 解析失败， 原因： Exception When POST '%s' : %s", url, e.getMessage()));
        }
        return null;
    }

    /**
     * The parsers on offer, each {id, name, description, slots}; empty on failure.
     */
    public JSONArray get_parser_library() {
        final String url = String.format(parser_library_url, ConfigManager.getInstance().getBase_url(), ConfigManager.getInstance().getAppId());
        String resp = HttpUtils.doGet(url);
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("code") == 0) {
                return json.getJSONArray("data");
            }
            logger.info("ner: 获取解析器失败: {}", resp);
        } catch (Exception e) {
            logger.error(String.format("ner: 获取解析器失败， 原因： Exception When GET '%s' : %s", url, e.getMessage()));
        }
        return new JSONArray();
    }
}
