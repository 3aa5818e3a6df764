/*
 * Classifies an utterance into dialogue acts and lists the available system acts, using three HTTP
 * endpoints derived from the configured base URL. predict chooses the path: with no candidate acts
 * it asks the full classifier, otherwise the custom tagger limited to those acts. Both paths
 * return arrays of objects with act and score keys. get_acts reshapes the catalogue into name, id,
 * explanation and samples records. Each method catches its errors, logs them and returns whatever
 * was collected, so callers get an empty or partial array instead of an exception.
 */
package com.telvevel.engine.caller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvevel.engine.client.HttpUtils;
import com.telvevel.engine.config.ConfigManager;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogueActCaller extends CallerBase {

    private static Logger logger = LoggerFactory.getLogger(DialogueActCaller.class);
    /**
     * These URLs are fixed per instance at construction from ConfigManager's base URL.
     */
    private String act_predict_all_url = String.format("%s/dialogActClassify/customClassifier/detectSystemActs", ConfigManager.getInstance().getBase_url());
    private String act_predict_url = String.format("%s/tde/custtagger/ud_sys_dialog_act", ConfigManager.getInstance().getBase_url());
    private String sys_act_get_url = String.format("%s/tde/custtagger/sys_dialog_acts", ConfigManager.getInstance().getBase_url());

    private JSONArray _predict_all(String text) {
        JSONArray result = new JSONArray();
        JSONObject data = new JSONObject();
        // The app id is sent under the key useId.
        data.put("useId", ConfigManager.getInstance().getAppId());
        data.put("query", text);
        final String url = act_predict_all_url;
        String resp = HttpUtils.doPost(url, data, new HashMap<>());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            // A null reply or a missing httpCode throws on unboxing and lands in the catch; any
            // code other than 200 returns the empty array.
            if (200 != json.getInteger("httpCode"))
                return result;

            if(json.containsKey("data")) {
                JSONArray arr = json.getJSONObject("data").getJSONArray("sysActs");
                // Each item is cast to JSONObject; if a cast fails, the items already added stay
                // in the returned array.
                arr.forEach(item->{
                    JSONObject jItem = (JSONObject) item;
                    JSONObject js = new JSONObject();
                    js.put("act", jItem.getString("sysActLogicName"));
                    // getFloat leaves a missing confidence as null rather than 0.
                    js.put("score", jItem.getFloat("confidence"));
                    result.add(js);
                });
            }

        } catch (Exception e){
            String msg =  String.format("调用对话行为分类器， 原因：" + " Exception When GET '%s' : %s", url, e.getMessage());
            logger.error(msg);
        }
        return result;
    }

    public JSONArray predict(String text, JSONArray acts) {
        JSONArray result = new JSONArray();
        // Null or empty acts switch to the unrestricted classifier, whose reply uses different
        // keys (httpCode, data.sysActs).
        if (acts == null || acts.isEmpty()){
            return this._predict_all(text);
        }

        JSONObject data = new JSONObject();
        data.put("types", acts);
        data.put("query", text);
        final String url = act_predict_url;
        String resp = HttpUtils.doPost(url, data, new HashMap<>());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            // This endpoint signals success with retCode 0; a missing retCode throws on unboxing
            // and is logged.
            if (0 != json.getInteger("retCode"))
                return result;
            if(json.containsKey("reply")){
                JSONArray arr = json.getJSONObject("reply").getJSONArray("labels");
                arr.forEach(item-> {
                    JSONObject jItem = (JSONObject) item;
                    JSONObject js = new JSONObject();
                    js.put("act", jItem.getString("label"));
                    js.put("score", jItem.getFloat("confidence"));
                    result.add(js);
                });
            }

        } catch (Exception e){
            String msg =  String.format("调用对话行为分类器， 原因：" + " Exception When GET '%s' : %s", url, e.getMessage());
            logger.error(msg);
        }
        return result;
    }

    public JSONArray get_acts() {
        JSONArray result = new JSONArray();
        final String url = sys_act_get_url;
        // Plain GET with no body or headers.
        String resp = HttpUtils.doGet(url);
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.containsKey("sys_dialog_acts")){
                JSONArray arr = json.getJSONArray("sys_dialog_acts");
                arr.forEach(item-> {
                    JSONObject jItem = (JSONObject) item;
                    JSONObject js = new JSONObject();
                    js.put("name", jItem.getString("cn_name"));
                    // The output id comes from the reply's name field, while the output name comes
                    // from cn_name.
                    js.put("id", jItem.getString("name"));
                    // The reply key is spelled explaination, and it has to be read under that
                    // spelling.
                    js.put("explanation", jItem.getString("explaination"));
                    js.put("samples", jItem.getString("typical_expression"));
                    result.add(js);
                });
            }

        } catch (Exception e){
            String msg =  String.format("调用对话行为分类器， 原因：" + " Exception When GET '%s' : %s", url, e.getMessage());
            logger.error(msg);
        }

        return result;
    }
}
