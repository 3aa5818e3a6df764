package com.telvevel.engine.caller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvevel.engine.client.HttpUtils;
import com.telvevel.engine.config.ConfigManager;
import com.telvevel.engine.entity.BfEngineException;
import com.telvevel.engine.entity.ErrorCode;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the intent service: groups of intents, training, switching groups and the built-in
 * intents on and off, and prediction. Every reply carries "code", 0 meaning success. Failures are
 * logged and give null, false or an empty array; only train throws.
 */
public class IntentCaller extends CallerBase {
    private static Logger logger = LoggerFactory.getLogger(IntentCaller.class);
    /**
     * The first %s is the base url and the second the app id; a third, where there is one, is
     * the group id.
     */
    private String group_url = "%s/intent/%s/group";
    private String intent_url = "%s/intent/%s/group/%s/intent";
    private String train_url = "%s/intent/%s/group/%s/train";
    private String train_status_url = "%s/intent/%s/group/%s/train/status";
    private String open_group_url = "%s/intent/%s/group/%s/open";
    private String close_group_url = "%s/intent/%s/group/%s/close";
    private String open_default_url = "%s/intent/%s/default/open";
    private String close_default_url = "%s/intent/%s/default/close";
    private String predict_url = "%s/intent/%s/predict";

    private String url(String template, Object... args) {
        Object[] all = new Object[args.length + 2];
        all[0] = ConfigManager.getInstance().getBase_url();
        all[1] = ConfigManager.getInstance().getAppId();
        System.arraycopy(args, 0, all, 2, args.length);
        return String.format(template, all);
    }

    /**
     * Parses a reply and returns it when its code is 0, otherwise logs it and returns null.
     */
    private JSONObject _check(String url, String resp) {
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("code") == 0) {
                return json;
            }
            logger.info("intent: 接口异常 '{}' : {}", url, resp);
        } catch (Exception e) {
            logger.error(String.format("intent: 调用失败， 原因： Exception When calling '%s' : %s", url, e.getMessage()));
        }
        return null;
    }

    /**
     * Creates a group for the domain and returns its id, or null on failure.
     */
    public String add_group(String domain) {
        JSONObject data = new JSONObject();
        data.put("domain", domain);
        String url = url(group_url);
        JSONObject json = _check(url, HttpUtils.doPost(url, data, getReqHeader()));
        return json == null ? null : json.getJSONObject("data").getString("id");
    }

    /**
     * intent is {"sq": name, "lq": [samples]}.
     */
    public boolean add_intent(String group_id, JSONObject intent) {
        String url = url(intent_url, group_id);
        return _check(url, HttpUtils.doPost(url, intent, getReqHeader())) != null;
    }

    /**
     * Starts training the group and returns the train id.
     */
    public Integer train(String group_id) throws BfEngineException {
        String url = url(train_url, group_id);
        String resp = HttpUtils.doPost(url, new JSONObject(), getReqHeader());
        JSONObject json = _check(url, resp);
        if (json == null) {
            throw new BfEngineException(ErrorCode.system_error, "intent: 训练失败: " + resp);
        }
        return json.getInteger("data");
    }

    /**
     * The group's training progress, or null on failure.
     */
    public Integer train_status(String group_id) {
        String url = url(train_status_url, group_id);
        JSONObject json = _check(url, HttpUtils.doGet(url, getReqHeader()));
        return json == null ? null : json.getJSONObject("data").getInteger("progress");
    }

    public boolean open_intent_group(String group_id) {
        String url = url(open_group_url, group_id);
        return _check(url, HttpUtils.doPut(url, "{}", getReqHeader())) != null;
    }

    public boolean close_intent_group(String group_id) {
        String url = url(close_group_url, group_id);
        return _check(url, HttpUtils.doPut(url, "{}", getReqHeader())) != null;
    }

    public boolean open_default_intent() {
        String url = url(open_default_url);
        return _check(url, HttpUtils.doPut(url, "{}", getReqHeader())) != null;
    }

    public boolean close_default_intent() {
        String url = url(close_default_url);
        return _check(url, HttpUtils.doPut(url, "{}", getReqHeader())) != null;
    }

    /**
     * Returns the intents found, best first, each {label, score}; null on failure.
     */
    public JSONArray predict(String text, boolean online) {
        JSONObject data = new JSONObject();
        data.put("text", text);
        data.put("online", online);
        String url = url(predict_url);
        JSONObject json = _check(url, HttpUtils.doPost(url, data, getReqHeader()));
        return json == null ? null : json.getJSONArray("data");
    }

    /**
     * All groups; empty on failure.
     */
    public JSONArray intent_group_list() {
        String url = url(group_url);
        JSONObject json = _check(url, HttpUtils.doGet(url, getReqHeader()));
        return json == null ? new JSONArray() : json.getJSONArray("data");
    }

    public static Map<String, String> getReqHeader() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Appid", ConfigManager.getInstance().getAppId());
        headers.put("user_id", "bf-engine-sdk");
        return headers;
    }
}
