/*
 * Base class for the HTTP callers. It posts an inquiry request for a single module to the robot
 * endpoint built from configuration and turns the reply into an Answer. A reply without results,
 * or any parse failure, yields a fixed fallback answer scored 60.
 */
package com.telvevel.engine.caller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvevel.engine.client.HttpUtils;
import com.telvevel.engine.config.ConfigManager;
import com.telvevel.engine.entity.Answer;

import java.util.HashMap;
import java.util.Map;

public class CallerBase {
    /**
     * Built once per instance from ConfigManager's base and robot URLs joined by a slash, so
     * configuration changes made after construction are not seen.
     */
    private String robot_url =  ConfigManager.getInstance().getBase_url() + "/" + ConfigManager.getInstance().getRobot_url();
    public Answer call_module(String included_module, String question, boolean online) {
        JSONObject data = new JSONObject();
        data.put("user_id", "bf-engine");
        data.put("method", "inquiry");
        data.put("app_id", ConfigManager.getInstance().getAppId());
        data.put("question", question);
        JSONArray included_modules = new JSONArray();
        // Only one module is sent, wrapped in a single-element array.
        included_modules.add(included_module);
        data.put("included_modules", included_modules);
        JSONObject request_data = new JSONObject();
        request_data.put("online", online);
        data.put("request_data", request_data);

        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        String url = this.robot_url;
        String resp = HttpUtils.doPost(url, data, header);
        try{
            JSONObject json = JSONObject.parseObject(resp);
            if (json.containsKey("results")) {
                // Takes only the first answer of the first result; a missing array or element
                // throws, and the catch turns that into the fallback.
                String value = json.getJSONArray("results").getJSONObject(0).getJSONArray("answer").getJSONObject(0).getString("value");
                float score = json.getJSONArray("results").getJSONObject(0).getFloatValue("answer_score");
                return new Answer(value, null, score);
            }
        } catch (Exception e){
        }
        // Reached when the reply has no results or parsing threw; the score 60.0 matches the
        // fallback in DialogueManagerCaller.
        return new Answer("我还在学习", null, 60.0f);
    }
}
