/*
 * Builds a dialogue workflow configuration from a compact list of phases, sends it through one
 * DialogueManagerCaller, and afterwards passes user messages to that same caller. Each input phase
 * maps module keys to thresholds. _config_preprocess rewrites those entries in place into module
 * conditions and collects the module descriptors. _config_generate then wraps everything in a
 * workflow of an init phase, one phase per input phase and a closing backfill phase. Module and
 * endpoint details come from ConfigGenerator and the ConfigManager singleton.
 */
package com.telvevel.engine.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.telvevel.engine.caller.DialogueManagerCaller;
import com.telvevel.engine.config.ConfigManager;
import com.telvevel.engine.entity.Answer;
import com.telvevel.engine.entity.BfEngineException;
import com.telvevel.engine.util.FileUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogueManager {
    private static Logger logger = LoggerFactory.getLogger(DialogueManager.class);
    
    private DialogueManagerCaller caller = new DialogueManagerCaller();
    /**
     * Read from the ConfigManager singleton when the object is built, so its settings must be in
     * place first; base_url "B" and robot_url "R" give "B/R".
     */
    private String module_call_url = String.format("%s/%s", ConfigManager.getInstance().getBase_url(), ConfigManager.getInstance().getRobot_url());
    /**
     * Adds the app id as a query parameter: "B", "C" and app id "7" give "B/C?appId=7".
     */
    private String chat_url = String.format("%s/%s?appId=%s", ConfigManager.getInstance().getBase_url(), ConfigManager.getInstance().getChat_url(), ConfigManager.getInstance().getAppId());
    private String default_dm_config_path = "./config/default_dm.json";

    public DialogueManager() {}

    /**
     * Source order: a non-empty data array wins, then the file at path, then the default config
     * file, which is also read when the file at path cannot be read or is empty. No flow from any
     * of them, or a BfEngineException from the caller, gives false.
     */
    public boolean load(JSONArray data, String path) {
        if (data == null || data.isEmpty()) {
            if (StringUtils.isNotEmpty(path)) {
                String file = FileUtil.loadFile(path);
                data = JSONObject.parseArray(file);
            }
            if(data == null || data.isEmpty()) {
                String file = FileUtil.loadFile(this.default_dm_config_path);
                data = JSONObject.parseArray(file);
            }
        }
        // An empty but non-null array passes this check and produces a workflow with only the init
        // and backfill phases.
        if (data == null) {
            return false;
        }
        // Only a BfEngineException from the caller becomes false; anything thrown while building
        // the config propagates. Building also rewrites the entries of data in place.
        JSONObject config = _config_generate(data);
        try {
            return this.caller.load_config(config);
        } catch (BfEngineException e) {
            return false;
        }
    }

    /**
     * Falls back to the default file when config_path cannot be read, and turns anything thrown,
     * not only a BfEngineException, into false.
     */
    public boolean load_by_path(String config_path) {
        String file = FileUtil.loadFile(config_path);
        if (file == null) {
            file = FileUtil.loadFile(this.default_dm_config_path);
        }
        try {
            return load(JSONArray.parseArray(file), null);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Replaces each integer threshold under a known module key with an object holding the module's
     * generated name and that threshold. It returns one descriptor per replaced key, so a key used
     * in two phases yields two. For example {"k": 70} becomes {"k": {"module_name": name of k,
     * "threshold": 70}}. Keys missing from the module name map keep their raw value.
     */
    private JSONArray _config_preprocess(JSONArray phases) {
        JSONObject module_name_map = ConfigGenerator.get_module_name_map();
        
        JSONArray modules = new JSONArray();
        phases.forEach(item -> {
            JSONObject phase = (JSONObject)item;
            phase.keySet().forEach(key -> {
                JSONObject module_object = ConfigGenerator.get_module(key, ConfigManager.getInstance().getAppId(), module_call_url, new JSONObject(), new JSONObject());
                if (!module_name_map.containsKey(key)) {
                    return;
                }
                JSONObject module_condition = new JSONObject();
                module_condition.put("module_name", module_object.getString("name"));
                module_condition.put("threshold", phase.getInteger(key));
                phase.put(key, module_condition);
                modules.add(module_object);
            });
        });
        return modules;
    }

    /**
     * N input phases give N + 2 workflow entries. For [{"k": 80}] with k a known module, the
     * middle phase gets one group holding k's module name, one dispatcher pointing at that group
     * and one threshold of 80.
     */
    private JSONObject _config_generate(JSONArray simple_phases) {
        JSONArray workflow = new JSONArray();
        JSONArray args = ConfigGenerator.get_init_args();
        Map<String, JSONObject> arg_map = new HashMap<>();
        // A later init arg with the same name replaces the earlier one in this index.
        args.forEach(item -> {
            JSONObject json = (JSONObject) item;
            arg_map.put(json.getString("name"), json);
        });
        // Must run before the phase loop below, which reads the condition objects this call puts
        // in place of the raw thresholds.
        JSONArray modules = _config_preprocess(simple_phases);
        JSONObject config = ConfigGenerator.get_config(ConfigManager.getInstance().getAppId());
        config.put("workflow", workflow);
        
        JSONArray models = ConfigGenerator.get_init_models(ConfigManager.getInstance().getAppId(), null);
        JSONObject backfill_module_object = ConfigGenerator.get_module("backfill", ConfigManager.getInstance().getAppId(), this.module_call_url, new JSONObject(), new JSONObject());
        //构造一个通用模块的phase
        JSONObject init_phase = ConfigGenerator.get_phase();
        // Phase ids and group names are random UUIDs without dashes, 32 hex characters, so the
        // same input yields different ids on every run.
        init_phase.put("phase_id", UUID.randomUUID().toString().replace("-", ""));
        init_phase.getJSONObject("dispatcher").put("applyCurTask", true);
        init_phase.put("bots", modules);

        for (Object object : modules) {
            JSONObject module = (JSONObject)object;
            // Only modules whose "modules" field is "task_engine" get an init-phase threshold,
            // fixed at 90.
            if ("task_engine".equals(module.getString("modules"))) {
                init_phase.getJSONArray("thresholds").add(
                    ConfigGenerator.get_threshold(module.getString("name"), 90));
            }
        }
        workflow.add(init_phase);
        
        //phase从前到后遍历
        for (Object object : simple_phases) {
            JSONObject simple_phase = (JSONObject)object;
            JSONObject phase = new JSONObject(ConfigGenerator.get_phase());
            Set<String> keys = simple_phase.keySet();
            //group用于组织模块的分组
            for (Iterator<String> it = keys.iterator(); it.hasNext();) {
                String key = it.next();
                JSONObject module_condition = simple_phase.getJSONObject(key);
                int threshold_score = module_condition.getIntValue("threshold");
                
                //构造group
                JSONObject group = ConfigGenerator.get_phase_group();
                String group_name = UUID.randomUUID().toString().replace("-", "");
                group.put("name", group_name);
                group.getJSONArray("bots").add(module_condition.getString("module_name"));
                phase.getJSONArray("group").add(group);

                //group 对应的dispatcher
                JSONObject dispatcher = ConfigGenerator.get_phase_dispatcher();
                dispatcher.getJSONArray("groups").add(group_name);
                phase.getJSONObject("dispatcher").getJSONArray("dispatchers").add(dispatcher);

                //dispatcher内部的filter
                if (module_condition.containsKey("condition")) {
                    JSONObject condition = module_condition.getJSONObject("condition");
                    // Condition names not among the init args are dropped; each known one adds an
                    // "eq" operand comparing its value against that arg's path.
                    condition.keySet().forEach(arg_name -> {
                        if (arg_map.containsKey(arg_name)) {
                            String path = arg_map.get(arg_name).getString("path");
                            JSONObject operand = ConfigGenerator.get_dispatcher_operand(condition.getString(arg_name), path, "eq");
                            dispatcher.getJSONObject("filter").getJSONArray("operands").add(operand);
                        }
                    });
                }

                //构造分数表达式
                JSONObject threshold = ConfigGenerator.get_threshold(module_condition.getString("module_name"), threshold_score);
                phase.getJSONArray("thresholds").add(threshold);
            }
            phase.put("phase_id", UUID.randomUUID().toString().replace("-", ""));
            // Serialising and reparsing gives each of these phases its own deep copy of the
            // modules and models, while the init phase keeps the original array;
            // DisableCircularReferenceDetect stops fastjson from writing repeated objects as
            // "$ref" references.
            phase.put("bots", JSONArray.parseArray(JSONArray.toJSONString(modules, SerializerFeature.DisableCircularReferenceDetect)));
            phase.put("models", JSONArray.parseArray(JSONArray.toJSONString(models, SerializerFeature.DisableCircularReferenceDetect)));
            workflow.add(phase);
        }
        //兜底的phase，只有最后一个
        JSONObject backfill_phase = ConfigGenerator.get_phase();
        backfill_phase.put("phase_id", UUID.randomUUID().toString().replace("-",""));
        backfill_phase.put("bots", JSONArray.parseArray(JSONArray.toJSONString(modules, SerializerFeature.DisableCircularReferenceDetect)));
        JSONObject group = ConfigGenerator.get_phase_group();
        String group_name = UUID.randomUUID().toString().replace("-", "");
        group.put("name", group_name);
        JSONArray backFillBots = new JSONArray();
        // The backfill group holds only the backfill module, which is scored through a score rule
        // of 90 rather than a threshold; this phase gets no models.
        backFillBots.add(backfill_module_object.get("name"));
        group.put("bots", backFillBots);
        backfill_phase.getJSONArray("group").add(group);

        JSONObject backfill_dispatcher = ConfigGenerator.get_phase_dispatcher();
        backfill_dispatcher.getJSONArray("groups").add(group_name);
        backfill_phase.getJSONObject("dispatcher").getJSONArray("dispatchers").add(backfill_dispatcher);
        backfill_phase.getJSONArray("score_rules").add(ConfigGenerator.get_score_rule(backfill_module_object.getString("name"), 90));
        workflow.add(backfill_phase);

        return config;
    }

    /**
     * A BfEngineException yields null instead of propagating, so null means the call failed.
     */
    public Answer query(String msg) {
        try {
            return this.caller.call(msg);
        } catch (BfEngineException e) {
            return null;
        }
    }
}
