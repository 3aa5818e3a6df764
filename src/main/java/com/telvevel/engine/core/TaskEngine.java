/*
 * Talks to a task engine service over HTTP to import, enable, publish and query dialogue
 * scenarios, turning responses into Answers, Scenario values or booleans. Endpoint URLs are built
 * from the ConfigManager base URL when the instance is created, and every request carries the
 * headers from getReqHeader. load chains the steps: read a scenario file, send it with a PUT-style
 * request (creating fresh metadata when the file's id is already listed), enable the scenario,
 * publish it and wait ten seconds. query posts a text envelope and maps the TTSText field to an
 * Answer. Most failures are logged and returned as null, false, an empty list or a default answer
 * instead of thrown.
 */
package com.telvevel.engine.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvevel.engine.client.HttpUtils;
import com.telvevel.engine.config.ConfigManager;
import com.telvevel.engine.entity.Answer;
import com.telvevel.engine.util.FileUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskEngine {

    private static Logger logger = LoggerFactory.getLogger(TaskEngine.class);
    
    // 查询 scnario列表
    private String query_scenarios_url = ConfigManager.getInstance().getBase_url() + "/php/api/ApiKey/task_engine_app.php";
    // 查询 scnario 信息
    private String query_scenario_info_url = ConfigManager.getInstance().getBase_url() + "/php/api/ApiKey/task_engine_scenario.php";

    // 编辑 地址
    private String editor_url = ConfigManager.getInstance().getBase_url() + "/?appid=%s#/task-engine-scenario-v2";

    // 对话查询地址
    private String query_url = ConfigManager.getInstance().getBase_url() + "/task_engine/ET";

    public TaskEngine() {
        
    }
    
    /**
     * 导入scenario
     * 
     * @param path
     * @return
     */
    public boolean load(String path) {
        // Accepts either a JSON array, whose first element is used, or a single JSON object.
        JSONObject scenario_json = _get_scenariojson_from_path(path);
        // A file that cannot be read or parsed gives false.
        Scenario scenario = scenario_json == null ? null : _add_scenarios(scenario_json);
        if (scenario == null) {
            return false;
        }
        
        // Publishing runs only if enabling succeeded; each step counts as success when its
        // response parses as JSON.
        if(enable_scenario(scenario.scenario_id) && _publish_scenario(scenario.scenario_id)) {
            //wait publish
            try {
                // A fixed ten-second wait after publishing before reporting success; an
                // interrupted sleep is printed and still returns true.
                Thread.sleep(10000);
                }catch(InterruptedException ex) {
                    ex.printStackTrace();
         }
            return true;
        }
        
        logger.error("te: load scenario【" + scenario.scenario_name + "】failed");
        
        return false;
    }

    /**
     * 输出编辑界面地址
     * 
     * @param path
     * @param syn
     */
    public void editor(String path, boolean syn) {
        // Logs the editor address with the configured app id substituted into editor_url.
        logger.info("editor url:{}", String.format(editor_url, ConfigManager.getInstance().getAppId()));
    }

    
    /**
     * Inner non-static class, so a Scenario can only be created through a TaskEngine instance; it
     * carries the id and name finally chosen by _add_scenarios.
     */
    public class Scenario{
        public String scenario_id;
        public String scenario_name;
        
        public Scenario(String scenario_id,String scenario_name) {
            this.scenario_id = scenario_id;
            this.scenario_name = scenario_name;
        }
    }
    
    /**
     * 添加scenarios
     * @param scenario_json
     */
    private Scenario _add_scenarios(JSONObject scenario_json) {
        JSONObject metadata = null;
        // Read from taskScenario.metadata; any missing level gives null rather than an exception.
        String scenario_id = getScenario_id("taskScenario",scenario_json);
        String scenario_name = getScenario_name("taskScenario",scenario_json);
        //create metadata id 如果不存在
        JSONArray scenario_lists = this._query_scenarios();
        // metadata stays null unless _create_scenario runs inside this loop, for a file whose id
        // is already listed. That value decides below whether the PUT sends new metadata in
        // content or is marked as an upload with upload=1 and type=0.
        for(int i=0;i<scenario_lists.size();i++) {
            JSONObject scenario = scenario_lists.getJSONObject(i);
            if(scenario.containsKey("scenarioID")) {
                // getString is called on the listed entry, so a null scenario_id from the file
                // simply never matches.
                if(scenario.getString("scenarioID").equals(scenario_id)) {
                    metadata = _create_scenario(scenario_name);
                    if(metadata == null) {
                        // If creating new metadata fails, the whole import stops with null.
                        return null;
                    }
                }
            }
        }
        
        JSONObject content = scenario_json.getJSONObject("taskScenario");
        // The layout is read as a string and parsed back into an object before being sent.
        String layout = scenario_json.getString("taskLayouts");
        
        JSONObject data = new JSONObject();
        data.put("appid", ConfigManager.getInstance().getAppId());
        data.put("content", content);
        data.put("scenarioid", scenario_id);
        data.put("layout", JSONObject.parseObject(layout));
        data.put("method", "PUT");
        
        //if create:
        if(metadata != null) {
            content.put("metadata",metadata);
            // After creating metadata, the local id and name switch to the server-issued values so
            // the returned Scenario refers to the new scenario.
            scenario_id = metadata.getString("scenario_id");
            scenario_name  = metadata.getString("scenario_name");
        }else {
            data.put("upload", 1);
            data.put("type", 0);
        }
        
        String url = this.query_scenario_info_url;
        // Sent as a POST whose method field says PUT, to the same scenario-info endpoint used for
        // create, delete and publish.
        String resp = HttpUtils.doPost(url, data,getReqHeader());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            // Values under template.metadata in the response override the local id and name only
            // when non-empty; e.g. a response without a template keeps the values from the file or
            // from new metadata.
            String tempScenario_id = getScenario_id("template",json);
            String tempScenario_name = getScenario_name("template",json);
            if(StringUtils.isNotEmpty(tempScenario_id)) {
                scenario_id = tempScenario_id;
            }
            if(StringUtils.isNotEmpty(tempScenario_name)) {
                scenario_name = tempScenario_name;
            }
            return new Scenario(scenario_id,scenario_name);
        }catch(Exception ex) {
             String msg =  String.format("task: 导入scenario失败失败， 原因： Exception When GET '%s' : %s", url, ex.getMessage());
             logger.error(msg);
        }
        return null;
    }
    
    /**
     * 对话 查询 入口
     * 
     * @param txt
     * @return
     */
    public Answer query(String txt) {
        // The request body is built by _get_taskengine_json from the text and the configured ids.
        JSONObject data = _get_taskengine_json(txt, ConfigManager.getInstance().getAppId());
        
        String url = this.query_url;
        String resp = HttpUtils.doPost(url, data,getReqHeader()); 
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if(json.containsKey("TTSText")) {
                // A reply with TTSText becomes an Answer with that text and 100 as its third
                // argument.
                return new Answer(json.getString("TTSText"),null,100 );
            }
        }catch(Exception ex) {
             String msg =  String.format("task: 获取对话信息失败， 原因： Exception When GET '%s' : %s", url, ex.getMessage());
             logger.error(msg);
        }
        // Reached when the reply lacks TTSText or cannot be parsed: a fixed Chinese reply with 60
        // as its third argument.
        return new Answer("我还在学习",null,60 );
    }
    
    /***
     * 查询 scearios列表
     * @return
     */
    public JSONArray _query_scenarios() {
        // Requests the app's scenarios with appid and type=0 as query parameters.
        String url = this.query_scenarios_url + "?appid=" + ConfigManager.getInstance().getAppId() + "&type=0";
        String resp = HttpUtils.doGet(url,getReqHeader());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            // The list sits under the "msg" key; a reply without it, or one that fails to parse,
            // gives an empty array so callers can loop without null checks.
            if(json.containsKey("msg")) {
                return json.getJSONArray("msg");
            }
        }catch(Exception ex) {
            String msg =  String.format("task: 查询scenario列表失败， 原因： Exception When GET '%s' : %s", url, ex.getMessage());
            logger.error(msg);
        }
        return new JSONArray();
    }
    
    /**
     * 获取scenario 信息
     * @param scenario_id
     * @return
     */
    private JSONObject _query_scenario_info(String scenario_id) {
        
        // Sent as a form POST whose method field says GET.
        Map<String,String> data = new HashMap<>();
        data.put("appid", ConfigManager.getInstance().getAppId());
        data.put("scenarioid", scenario_id);
        data.put("method", "GET");
        String url = this.query_scenario_info_url;
        String resp = HttpUtils.doPostForm(url, data,getReqHeader()); 
        try {
            JSONObject json = JSONObject.parseObject(resp);
            // Status 0 returns the whole reply; another status is logged at info level and gives
            // null. A missing status unboxes null, throws, and is caught, also giving null.
            if(json.getInteger("status") == 0) {
                return json;
            }else {
                String msg =  "task: 查询scenario列表失败: 接口异常。" + resp;
                logger.info(msg);
            }
        }catch(Exception ex) {
            String msg =  String.format("task: 查询scenario列表失败， 原因： Exception When GET '%s' : %s", url, ex.getMessage());
            logger.error(msg);
        }
        return null;
    }
    
    /**
     * 从json中获取 scenario_id
     * @param scenario_json
     * @return
     */
    private String getScenario_id(String firstKey,JSONObject scenario_json) {
       try {
           // Any missing level in firstKey.metadata throws and is caught, so the result is either
           // the id or null.
           return scenario_json.getJSONObject(firstKey).getJSONObject("metadata").getString("scenario_id");
       }catch(Exception ex) {
           return null;
       }
    }
    
    /**
     * 从json中获取 scenario_name
     * @param scenario_json
     * @return
     */
    private String getScenario_name(String firstKey,JSONObject scenario_json) {
        try {
            return scenario_json.getJSONObject(firstKey).getJSONObject("metadata").getString("scenario_name");
        }catch(Exception ex) {
            return null;
        }        
    }
    
    /**
     * 启用scenario
     * @param scenario_id
     * @return
     */
    public boolean enable_scenario(String scenario_id) {
        // Enabling and disabling share this endpoint and differ only in the enable field.
        Map<String,String> data = new HashMap<>();
        data.put("appid", ConfigManager.getInstance().getAppId());
        data.put("scenarioid",scenario_id);
        data.put("enable", "true");
        data.put("method", "POST");
        
        String url = this.query_scenarios_url;
        String resp = HttpUtils.doPostForm(url, data,getReqHeader());
        try {
            // Success means only that the reply parsed without an exception; its contents are not
            // checked.
            JSONObject.parseObject(resp);
            return true;
        }catch(Exception ex) {
            String msg =  String.format("task: 启用scenario【%s】失败， 原因： Exception When GET '%s' : %s", scenario_id, url, ex.getMessage());
            logger.error(msg);
        }
        return false;
    }
    
    /**
     * 停用scenario 
     * @param scenario_id
     * @return
     */
    public boolean _disable_scenario(String scenario_id) {
        // Mirror of enable_scenario with enable set to "false".
        Map<String,String> data = new HashMap<>();
        data.put("appid", ConfigManager.getInstance().getAppId());
        data.put("scenarioid",scenario_id);
        data.put("enable", "false");
        data.put("method", "POST");
        
        String url = this.query_scenarios_url;
        String resp = HttpUtils.doPostForm(url, data,getReqHeader());
        try {
            JSONObject.parseObject(resp);
            return true;
        }catch(Exception ex) {
            String msg =  String.format("task: 停用scenario【%s】失败， 原因： Exception When GET '%s' : %s", scenario_id, url, ex.getMessage());
            logger.error(msg);
        }
        return false;
    }
    
    private boolean _publish_scenario(String scenario_id) {
        Map<String,String> data = new HashMap<>();
        data.put("appid", ConfigManager.getInstance().getAppId());
        data.put("scenarioid",scenario_id);
        // Publishing is a PUT-style form request with publish=1 on the scenario-info endpoint.
        data.put("publish", "1");
        data.put("method", "PUT");
        
        String url = this.query_scenario_info_url;
        String resp = HttpUtils.doPostForm(url, data,1000,2000,getReqHeader());
        try {
            JSONObject.parseObject(resp);
            return true;
        }catch(Exception ex) {
            String msg =  String.format("task: 发布scenario【%s】失败， 原因： Exception When GET '%s' : %s", scenario_id, url, ex.getMessage());
            logger.error(msg);
        }
        return false;
    }
    
    /**
     * 创建 metadata 新的scenario
     * @param scenario_name
     * @return
     */
    private JSONObject _create_scenario(String scenario_name) {
       // Creates a scenario from the name alone, with an empty template and type 0, and returns
       // template.metadata from the reply; a reply missing either key throws and gives null.
       JSONObject data = new JSONObject();
       data.put("appid", ConfigManager.getInstance().getAppId());
       data.put("scenarioName", scenario_name);
       data.put("template", "");
       data.put("type", 0);
       data.put("method", "POST");
       
       String url = this.query_scenario_info_url;
       String resp = HttpUtils.doPost(url, data,getReqHeader());
       try {
           JSONObject json = JSONObject.parseObject(resp);
           return json.getJSONObject("template").getJSONObject("metadata");
       }catch(Exception ex) {
           String msg =  String.format("task: 新建scenario失败， 原因： Exception When GET '%s' : %s", url, ex.getMessage());
           logger.error(msg);
       }
       return null;
       
    }
    
    /**
     * 删除scenarios
     * @param scenario_id
     * @return
     */
    private boolean _del_scenarios(String scenario_id) {
        JSONObject data = new JSONObject();
        data.put("scenarioid", scenario_id);
        // Deletion is a PUT-style JSON request flagged with delete=1; success again means only
        // that the reply parsed.
        data.put("delete", 1);
        data.put("method", "PUT");
        
        String url = this.query_scenario_info_url;
        String resp = HttpUtils.doPost(url, data,getReqHeader());
        try {
            JSONObject.parseObject(resp);
            return true;
        }catch(Exception ex) {
            String msg =  String.format("task: 删除scenario【%s】失败， 原因： Exception When GET '%s' : %s", scenario_id, url, ex.getMessage());
            logger.error(msg);
        }
        return false;
    }
    
    /**
     * 从文件路径中获取 scenariojson
     * @param path
     * @return
     */
    private JSONObject _get_scenariojson_from_path(String path) {
        // A file that cannot be loaded gives null before any parsing is tried.
        String filecontent = FileUtil.loadFile(path);
        if(filecontent != null ) {
            try {
                // Array form is tried first and its first element taken; if the text is not an
                // array or the array is empty, the object form is tried, and when both fail the
                // result is null. E.g. "[{a},{b}]" gives {a}, while "{a}" fails the array parse
                // and then parses as an object.
                return JSONArray.parseArray(filecontent).getJSONObject(0);
            } catch(Exception ex) {
                try {
                    return JSONObject.parseObject(filecontent);
                } catch(Exception ex1) {
                    return null;
                }
            }
        }
        return null;
    }
    

    
    private JSONObject _get_taskengine_json(String txt,String app_id) {
        JSONObject te_json = new JSONObject();
        JSONObject text_conversion = new JSONObject();
        // The same text goes into both the simplified and the traditional fields.
        text_conversion.put("text_simplified", txt);
        text_conversion.put("text_traditional", txt);
        te_json.put("TextConversion", text_conversion);
        te_json.put("Text", txt);
        te_json.put("UserID", "bf-engine-user");
        te_json.put("ExtendData", new JSONObject());
        // The session id comes from ConfigManager, so successive queries share one session.
        te_json.put("SessionID", ConfigManager.getInstance().getSessionId());
        // A random UUID with its dashes removed gives a fresh 32-character id for each request.
        te_json.put("UniqueID", UUID.randomUUID().toString().replace("-", ""));
        te_json.put("AppID", ConfigManager.getInstance().getAppId());
        JSONObject config = new JSONObject();
        config.put("webapi_timeout", 1000);
        te_json.put("Config",config );
        return te_json;
    }
    
    /**
     * scenario 返回id
     * 
     * @param scenario_name
     * @return
     */
    public String get_taskengine_scenario_id(String scenario_name) {
        // Returns the scenarioID of the first entry whose scenarioName equals the given name, or
        // null if none does; a null name throws on equals once the list is non-empty.
        JSONArray array = _query_scenarios();
        
        for(int i=0;i<array.size();i++) {
            JSONObject json = array.getJSONObject(i);
            if(scenario_name.equals(json.getString("scenarioName"))) {
                return json.getString("scenarioID");
            }
        }
        return null;
    }

    public static Map<String,String> getReqHeader() {
    	// A new header map is built on every call from the current user id and app id, plus a
    	// Bearer Authorization header.
    	Map<String,String> headers = new HashMap<>();
    	headers.put("X-Userid", ConfigManager.getInstance().getUserId());
    	headers.put("X-Appid", ConfigManager.getInstance().getAppId());
    	headers.put("Authorization", "Bearer YOUR_API_TOKEN");
    	return headers;
    }
    
}
