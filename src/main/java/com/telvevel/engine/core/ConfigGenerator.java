/*
 * Builds the JSON fragments of a dialogue-manager configuration by parsing fixed string templates
 * and filling in the caller's values. The fragments are modules, models, argument entries, phases,
 * groups, dispatchers, thresholds and score rules. Each getter parses its template again on every
 * call, so callers get a separate object they can change without affecting later calls. A parse
 * failure or a thrown exception gives an empty JSONObject or JSONArray instead of propagating, so
 * callers must treat an empty result as failure. get_module uses the module-name map to turn a
 * short module key into the name stored in a module's modules list.
 */
package com.telvevel.engine.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ConfigGenerator {
    /**
     * Maps the short keys passed to get_module onto the names written into a module's modules
     * array; a key missing from this map gives a module with an empty modules array.
     */
    private static String module_name_map = "{\"qa\": \"faq\","
                                          + "\"kg\": \"domain_kg\","
                                          + "\"te\": \"task_engine\","
                                          + "\"backfill\": \"backfill\"}";
    /**
     * request_header and request_body are strings, not objects; get_module stores the serialized
     * JSON text of the caller's header and body in them.
     */
    private static String module_template = "{\"ccs_id\": \"\","
                                  + "\"name\": \"\","
                                  + "\"url\": \"\","
                                  + "\"app_id\": \"\","
                                  + "\"modules\": [],"
                                  + "\"request_header\": \"\","
                                  + "\"request_body\": \"\","
                                  + "\"active\": true,"
                                  + "\"timeout\": 3500,"
                                  + "\"scenario_id\": \"\","
                                  + "\"subscribeKeys\": {},"
                                  + "\"publishKeys\": {}}";
    private static String arg_template = "{\"ccs_id\": \"\","
                                 + "\"name\": \"\","
                                 + "\"path\": \"\","
                                 + "\"value\": \"\"}";
    private static String model_template = "{\"ccs_id\": \"\","
            + "\"name\": \"\","
            + "\"url\": \"\","
            + "\"method\": \"post\","
            + "\"category\": \"external\","
            + "\"request_body\": \"\","
            + "\"request_header\": \"\","
            + "\"app_id\": \"\"}";
    /**
     * Skeleton of one workflow phase: every list starts empty, and the dispatcher starts with both
     * applyCurTask and applyPreTask false.
     */
    private static String phase_template = "{\"phase_id\": \"\","
            + "\"action_rules\": [],"
            + "\"group\": [],"
            + "\"dispatcher\": {\"applyCurTask\": false, \"applyPreTask\": false, \"dispatchers\": []},"
            + "\"score_rules\": [],"
            + "\"respond_rules\": [],"
            + "\"priority_rules\": [],"
            + "\"thresholds\": [],"
            + "\"bots\": [],"
            + "\"models\": [],"
            + "\"actions\": []}";
    private static String phase_group_template = "{\"name\": \"\", "
                                                + "\"flowMode\": \"ALL\", "
                                                + "\"bots\": []}";
    private static String phase_dispatcher_template = "{\"exclusive\": false, "
            + "\"filter\": {\"op\": \"and\", \"operands\": []}, "
            + "\"groups\": []}";
    /**
     * get_dispatcher_operand fills op, the path inside operand1 and the literal operand2;
     * operand1's op stays select.
     */
    private static String dispatcher_operands_template = "{\"op\": \"\","
            + "\"operand1\": {\"op\": \"select\","
            + "\"path\": \"\"},"
            + "\"operand2\": \"\"}";
    /**
     * get_threshold overwrites the default 60 with the caller's score; condition stays an empty
     * object.
     */
    private static String threshold_template = "{\"condition\": {},"
            + "\"threshold\": 60,"
            + "\"bot\": \"\"}";
    /**
     * Root configuration document; get_config only sets ccs_id, leaving ranker, chat_config and
     * workflow empty for the caller to fill.
     */
    private static String config_template = "{\"ccs_id\": \"\","
            + "\"confid\": 2020,"
            + "\"name\": \"dialogue_manager_config\","
            + "\"status\": \"active\","
    		+ "\"ranker\": {\"respond_rules\": [], \"priority_rules\": [], \"score_rules\": [], \"bots\": []},"
            + "\"chat_config\": {\"chat_config\": {\"dispatchers\": []}, \"bots\": [], \"models\": []},"
            + "\"workflow\": []}";
    /**
     * Default model list with a single entry. Its request_body values that start with $. are paths
     * into the incoming request, and get_init_models fills every empty app id slot.
     */
    private static String init_models = "[{\"uid\": \"intent_model\","
                                       + "\"ccs_id\": \"\","
                                       + "\"name\": \"意图\","
                                       + "\"url\": \"http://172.17.0.1:11035/predict\","
                                       + "\"method\": \"post\","
                                       + "\"category\": \"external\","
                                       + "\"request_body\": "
                                       + "{\"SessionId\": \"$.request.sessionId\","
                                       + "\"Text\": \"$.request.body.text\","
                                       + "\"Robot\": \"$.request.appId\","
                                       + "\"IsRelease\": true,"
                                       + "\"UserId\": \"$.request.userId\"},"
                                       + "\"request_header\": "
                                       + "{\"X-locale\": \"zh-cn\","
                                       + "\"app_id\": \"\","
                                       + "\"user_id\": \"bf-engine-sdk\","
                                       + "\"Authorization\": \"Bearer YOUR_AUTH_TOKEN\","
                                       + "\"Accept\": \"application/json,text/plain, */*\"},"
                                       + "\"app_id\": \"\"}]";
    /**
     * The path reads matchQuestion from the first data entry of the model whose name matches the
     * one in init_models, so the two names must be kept identical.
     */
    private static String init_args = "[{\"uid\": \"intent_arg\","
                                   + "\"ccs_id\": \"\","
                                   + "\"name\": \"$intent\","
                                   + "\"path\": \"$.model.意图.data[0].matchQuestion\","
                                   + "\"value\": \"\"}]";

    /**
     * Returns a freshly parsed copy of the map, never null; if parsing fails, the result is an
     * empty object.
     */
    public static JSONObject get_module_name_map() {
        if (module_name_map != null) {
            try {
                return JSONObject.parseObject(module_name_map);
            } catch (Exception e) {
                return new JSONObject();
            }
        }
        return new JSONObject();
    }
    
    /**
     * Fills ccs_id, app_id, the header's app_id and the body's Robot with app_id, then turns
     * header and body into JSON strings. The edits must happen before that conversion, because
     * after it the stored values are text and changes to a parsed object would not reach them. Any
     * failure, such as a missing header, returns an empty array.
     */
    public static JSONArray get_init_models(String app_id, String model_url) {
        if (init_models != null) {
            try {
            	JSONArray d_models = JSONArray.parseArray(init_models);
            	d_models.forEach(item -> {
            		JSONObject model = (JSONObject)item;
            	    model.put("ccs_id", app_id);
            	    model.put("app_id", app_id);
            	    // A null or empty model_url keeps the template's default url.
            	    if (StringUtils.isNotEmpty(model_url))
            	        model.put("url", model_url);
                    model.getJSONObject("request_header").put("app_id", app_id);
                    model.getJSONObject("request_body").put("Robot", app_id);
                    model.put("request_header", model.getJSONObject("request_header").toJSONString());
            	    model.put("request_body", model.getJSONObject("request_body").toJSONString());
            	});
                return d_models;
            } catch (Exception e) {
                return new JSONArray();
            }
        }
        return new JSONArray();
    }

    /**
     * Builds one module entry. modules holds the mapped name of module_name, so "qa" gives ["faq"]
     * and an unknown key gives []. name is a random UUID with its dashes removed (32 hex
     * characters). A null header or body throws inside the try, and the method then returns an
     * empty object.
     */
    public static JSONObject get_module(String module_name, String app_id, String url, JSONObject header, JSONObject body) {
        if (module_name_map != null) {
            try {
                JSONObject name_map = JSONObject.parseObject(module_name_map);
                if (module_template != null) {
                    JSONArray modules = new JSONArray();
                    if (name_map.containsKey(module_name))
                        modules.add(name_map.getString(module_name));
                    JSONObject module_json = JSONObject.parseObject(module_template);
                    module_json.put("ccs_id", app_id);
                    module_json.put("name", UUID.randomUUID().toString().replace("-", ""));
                    module_json.put("url", url);
                    module_json.put("app_id", app_id);
                    module_json.put("modules", modules);
                    // Stored as JSON text to match the string-typed fields of module_template.
                    module_json.put("request_header", header.toJSONString());
                    module_json.put("request_body", body.toJSONString());
                    return module_json;
                }
            } catch (Exception e) {
                return new JSONObject();
            }
        }
        return new JSONObject();
    }

    /**
     * Unlike get_module and get_init_models, this overload stores header and body as JSON objects,
     * not strings, and writes ccs_id into both ccs_id and app_id. An empty method becomes post and
     * an empty category becomes external.
     */
    public static JSONObject get_model(String ccs_id, String name, String url, JSONObject header, JSONObject body, String method, String category) {
        if (StringUtils.isEmpty(method))
            method = "post";
        if (StringUtils.isEmpty(category))
            category = "external";
        if (model_template != null) {
            try {
                JSONObject model_json = JSONObject.parseObject(model_template);
                model_json.put("ccs_id", ccs_id);
                model_json.put("app_id", ccs_id);
                model_json.put("name", name);
                model_json.put("method", method);
                model_json.put("url", url);
                model_json.put("request_header", header);
                model_json.put("request_body", body);
                model_json.put("category", category);
                return model_json;
            } catch (Exception e) {
                return new JSONObject();
            }
        }
        return new JSONObject();
    }

    /**
     * This overload builds an argument entry from arg_template rather than a model; value stays an
     * empty string.
     */
    public static JSONObject get_model(String ccs_id, String name, String path) {
        if (arg_template != null) {
            try {
            	JSONObject module_arg_json = JSONObject.parseObject(arg_template);
            	module_arg_json.put("ccs_id", ccs_id);
            	module_arg_json.put("name", name);
            	module_arg_json.put("path", path);
            	return module_arg_json;
            } catch (Exception e) {
                return new JSONObject();
            }
        }
        return new JSONObject();
    }
    
    /**
     * Only ccs_id is filled; every other field keeps its template value.
     */
    public static JSONObject get_config(String ccs_id) {
        if (config_template != null) {
            try {
            	JSONObject config_json = JSONObject.parseObject(config_template);
                config_json.put("ccs_id", ccs_id);
            	return config_json;
            } catch (Exception e) {
                return new JSONObject();
            }
        }
        return new JSONObject();
    }
    
    /**
     * Each call parses the template again, so two phases never share their lists.
     */
    public static JSONObject get_phase() {
        if (phase_template != null) {
            try {
                return JSONObject.parseObject(phase_template);
            } catch (Exception e) {
                return new JSONObject();
            }
        }
        return new JSONObject();
    }
    
    /**
     * A new group starts with flowMode ALL and no bots.
     */
    public static JSONObject get_phase_group() {
        if (phase_group_template != null) {
            try {
                return JSONObject.parseObject(phase_group_template);
            } catch (Exception e) {
                return new JSONObject();
            }
        }
        return new JSONObject();
    }
	
    /**
     * The filter starts as an and over an empty operands list, and exclusive is false.
     */
    public static JSONObject get_phase_dispatcher() {
        if (phase_dispatcher_template != null) {
            try {
                return JSONObject.parseObject(phase_dispatcher_template);
            } catch (Exception e) {
                return new JSONObject();
            }
        }
        return new JSONObject();
    }

    /**
     * A null or empty operator becomes eq. Example: ("yes", "$.x", null) gives {op: eq, operand1:
     * {op: select, path: $.x}, operand2: yes}.
     */
    public static JSONObject get_dispatcher_operand(String arg_value, String path, String operator) {
    	if (StringUtils.isEmpty(operator))
    	    operator = "eq";  //default operator
        if (dispatcher_operands_template != null) {
            try {
                JSONObject op_json = JSONObject.parseObject(dispatcher_operands_template);
                op_json.put("op", operator);
                op_json.getJSONObject("operand1").put("path", path);
                op_json.put("operand2", arg_value);
                return op_json;
            } catch (Exception e) {
                return new JSONObject();
            }
        }
        return new JSONObject();
    }
    
    /**
     * The score is written as a number, while module_name goes into the bot field.
     */
    public static JSONObject get_threshold(String module_name, int threshold_score) {
        if (threshold_template != null) {
            try {
                JSONObject t_json = JSONObject.parseObject(threshold_template);
                t_json.put("bot", module_name);
                t_json.put("threshold", threshold_score);
                return t_json;
            } catch (Exception e) {
                return new JSONObject();
            }
        }
        return new JSONObject();
    }

    /**
     * Built directly, with no template parse and no empty-object fallback. adjustment is stored as
     * a string, so score 10 becomes "10". condition is empty, and id is a random dashless UUID.
     */
    public static JSONObject get_score_rule(String module_name, int score) {
        JSONObject score_json = new JSONObject();
        score_json.put("adjustment", score+"");
        score_json.put("condition", new JSONObject());
        score_json.put("unit", module_name);
        score_json.put("id", UUID.randomUUID().toString().replace("-", ""));

        return score_json;
    }

    /**
     * Unlike get_init_models, this returns the template unchanged, so ccs_id stays empty for the
     * caller to set.
     */
    public static JSONArray get_init_args() {
        if (init_args != null) {
            try {
                return JSONArray.parseArray(init_args);
            } catch (Exception e) {
                return new JSONArray();
            }
        }
        return new JSONArray();
    }
}
