/*
 * Talks to the dialogue-management service. load_config posts a configuration to a validation
 * endpoint and throws BfEngineException with code 9999 on rejection. call sends user text and
 * builds an Answer from the reply. Requests from call carry the app, session and user ids from
 * ConfigManager as headers. Parse failures in call are logged and replaced by the configured
 * backfill speech scored 60.
 */
package com.telvevel.engine.caller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvevel.engine.client.HttpUtils;
import com.telvevel.engine.config.ConfigManager;
import com.telvevel.engine.entity.Answer;
import com.telvevel.engine.entity.BfEngineException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogueManagerCaller extends CallerBase{
    private static Logger logger = LoggerFactory.getLogger(DialogueManagerCaller.class);
    private String load_config_url = String.format("%s/validate", ConfigManager.getInstance().getBase_url());
    private String call_url = String.format("%s/v1/ccs/openapi", ConfigManager.getInstance().getBase_url());

    public boolean load_config(JSONObject config) throws BfEngineException{
        final String url = this.load_config_url;
        String resp = HttpUtils.doPost(url, config, new HashMap<>());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            // Any code other than Success (compared case-insensitively) is a failure; the
            // exception thrown here is caught by the handler below and rethrown with a new
            // message, so callers see code 9999 either way.
            if (!"Success".equalsIgnoreCase(json.getString("code"))) {
               String  msg = "加载对话配置失败: 接口异常。" + resp;
                logger.info(msg);
                throw new BfEngineException(9999, msg);
            }
        } catch (Exception e){
            String msg =  String.format("intent: 调用意图组增加失败， 原因：" + " Exception When GET '%s' : %s", url, e.getMessage());
            logger.error(msg);
            throw new BfEngineException(9999, msg);
        }
        // true is the only outcome that does not throw.
        return true;
    }
    public Answer call(String question) throws BfEngineException {
        Answer result = null;
        JSONObject data = new JSONObject();
        data.put("text", question);
        JSONObject extendData = new JSONObject();
        // online is set to false on every call.
        extendData.put("online", false);
        data.put("extendData", extendData);
        final String url = this.call_url;
        String resp = HttpUtils.doPost(url, data, getReqHeader());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.containsKey("data")){
                JSONArray datas = json.getJSONArray("data");
                List<String> list  = new ArrayList<>();
                for (Object object : datas) {
                    JSONObject jsonObj = (JSONObject) object;
                    list.add(jsonObj.getString("value"));
                }
                // Values from all returned items are joined with semicolons, so values a and b
                // give "a;b"; an empty data array gives empty answer text rather than the
                // fallback.
                String answer_text = String.join(";", list);
                // The default score of 100 applies unless info.textScore is present.
                float score = 100.0f;
                if (json.containsKey("info")) {
                    if (json.getJSONObject("info").containsKey("textScore"))
                        score = json.getJSONObject("info").getFloatValue("textScore");
                }

                result = new Answer(answer_text, null, score);
            }
        } catch (Exception e){
            String msg =  String.format("预测失败， 原因：" + " Exception When GET '%s' : %s", url, e.getMessage());
            logger.error(msg);
        } finally {
            // fall back to the configured backfill speech when no answer was parsed
            if (result == null)
                result =  new Answer(ConfigManager.getInstance().getBackfill_speech(), null, 60.0f);
        }

        return result;
    }

    /**
     * Static, and it builds a new map on each call, so it always reads the current ConfigManager
     * values.
     */
    public static Map<String, String> getReqHeader() {
        Map<String, String> headers = new HashMap<>();
        headers.put("appId", ConfigManager.getInstance().getAppId() );
        headers.put("sessionId", ConfigManager.getInstance().getSessionId());
        headers.put("userId", ConfigManager.getInstance().getUserId());
        headers.put("Content-Type", "application/json");
        return headers;
    }
}
