/*
 * STAND-IN for the chatbot platform's task engine and dialogue manager, written from TaskEngine's
 * and DialogueManagerCaller's calls.
 *
 * Scenario format (the stand-in's own minimal dialogue): a scenario file holds
 * {"taskScenario": {"metadata": {"scenario_id": ..., "scenario_name": ...},
 *                   "triggers": [phrases], "reply": text}, "taskLayouts": "{}"}.
 * task_engine/ET answers TTSText with the reply of the first enabled and published scenario
 * that has a trigger in the text.
 *
 * The dialogue manager keeps the config sent to /validate and walks its workflow phase by phase
 * and group by group, asking each bot through the robot inquiry with that bot's module; the first
 * answer at or over the bot's threshold (60 where the phase names none) is the reply.
 */
package platform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import static platform.PlatformStandIn.find;
import static platform.PlatformStandIn.pick;

/**
 * Keeps scenarios and the last valid dialogue-manager config in memory. A scenario answers only
 * once it is both enabled through task_engine_app.php and published, and uploading content again
 * sets published back to false. Uploading content for an id it does not hold creates that
 * scenario. The dialogue walk asks a bot only if a group lists it and a phase bot has that name,
 * and it uses only the bot's first module. A scenario match scores 100, so a task_engine bot
 * passes any threshold up to 100.
 */
class TaskService {

    private int next_id = 1;
    /** scenario id to {scenarioID, scenarioName, enable, published, triggers, reply} */
    private final Map<String, JSONObject> scenarios = new LinkedHashMap<>();
    private JSONObject dm_config;

    Object handle(PlatformStandIn.Call c) throws Exception {
        if (c.path.endsWith("/task_engine_app.php")) {
            if (c.method.equals("GET")) {
                JSONObject reply = new JSONObject();
                reply.put("msg", pick(scenarios.values(), "scenarioID", "scenarioName", "enable"));
                return reply;
            }
            JSONObject form = c.fields();
            JSONObject scenario = scenarios.get(form.getString("scenarioid"));
            if (scenario == null) {
                return status(-1);
            }
            scenario.put("enable", "true".equals(form.getString("enable")));
            return status(0);
        }
        if (c.path.endsWith("/task_engine_scenario.php")) {
            return scenario(c.fields());
        }
        if (c.path.equals("/task_engine/ET")) {
            Object[] answer = answer(c.json().getString("Text"));
            JSONObject reply = new JSONObject();
            if (answer != null) {
                reply.put("TTSText", answer[0]);
            }
            return reply;
        }
        if (c.path.equals("/validate")) {
            JSONObject config = c.json();
            JSONObject reply = new JSONObject();
            if (config.get("workflow") instanceof JSONArray) {
                dm_config = config;
                reply.put("code", "Success");
            } else {
                reply.put("code", "InvalidConfig");
            }
            return reply;
        }
        if (c.path.equals("/v1/ccs/openapi")) {
            JSONObject body = c.json();
            JSONObject extend = body.getJSONObject("extendData");
            return dialogue(body.getString("text"), extend != null && extend.getBooleanValue("online"));
        }
        return null;
    }

    private static JSONObject status(int status) {
        JSONObject reply = new JSONObject();
        reply.put("status", status);
        return reply;
    }

    private static JSONObject template(JSONObject scenario) {
        JSONObject metadata = new JSONObject();
        metadata.put("scenario_id", scenario.getString("scenarioID"));
        metadata.put("scenario_name", scenario.getString("scenarioName"));
        JSONObject template = new JSONObject();
        template.put("metadata", metadata);
        JSONObject reply = status(0);
        reply.put("template", template);
        return reply;
    }

    /** task_engine_scenario.php: upload, create, delete, info and publish. */
    private Object scenario(JSONObject form) {
        String method = form.getString("method");
        JSONObject scenario = scenarios.get(form.getString("scenarioid"));
        if ("POST".equals(method)) {
            return template(create("scenario" + next_id++, form.getString("scenarioName")));
        }
        if ("PUT".equals(method) && form.containsKey("content")) {
            JSONObject content = form.getJSONObject("content");
            JSONObject metadata = content.getJSONObject("metadata");
            String id = metadata == null || metadata.getString("scenario_id") == null ? "scenario" + next_id++ : metadata.getString("scenario_id");
            scenario = scenarios.containsKey(id) ? scenarios.get(id) : create(id, null);
            if (metadata != null && metadata.getString("scenario_name") != null) {
                scenario.put("scenarioName", metadata.getString("scenario_name"));
            }
            scenario.put("triggers", content.getJSONArray("triggers") == null ? new JSONArray() : content.getJSONArray("triggers"));
            scenario.put("reply", content.getString("reply"));
            scenario.put("published", false);
            return template(scenario);
        }
        if (scenario == null) {
            return status(-1);
        }
        if ("GET".equals(method)) {
            JSONObject reply = status(0);
            reply.putAll(scenario);
            return reply;
        }
        if ("1".equals(form.getString("delete"))) {
            scenarios.remove(scenario.getString("scenarioID"));
        } else if ("1".equals(form.getString("publish"))) {
            scenario.put("published", true);
        }
        return status(0);
    }

    private JSONObject create(String id, String name) {
        JSONObject scenario = new JSONObject();
        scenario.put("scenarioID", id);
        scenario.put("scenarioName", name == null ? id : name);
        scenario.put("enable", false);
        scenario.put("published", false);
        scenario.put("triggers", new JSONArray());
        scenario.put("reply", "");
        scenarios.put(id, scenario);
        return scenario;
    }

    /** The reply of the first enabled and published scenario with a trigger in the text, score 100. */
    Object[] answer(String text) {
        for (JSONObject scenario : scenarios.values()) {
            if (!scenario.getBooleanValue("enable") || !scenario.getBooleanValue("published") || text == null) {
                continue;
            }
            for (Object trigger : scenario.getJSONArray("triggers")) {
                if (text.contains(String.valueOf(trigger))) {
                    return new Object[] {scenario.getString("reply"), 100f};
                }
            }
        }
        return null;
    }

    /** Walks the kept workflow; answers {data: [{value}], info: {textScore}}, or no data. */
    private JSONObject dialogue(String text, boolean online) {
        JSONObject reply = new JSONObject();
        if (dm_config == null) {
            return reply;
        }
        for (Object p : dm_config.getJSONArray("workflow")) {
            JSONObject phase = (JSONObject) p;
            for (Object g : phase.getJSONArray("group")) {
                for (Object name : ((JSONObject) g).getJSONArray("bots")) {
                    JSONObject bot = find(phase.getJSONArray("bots"), "name", name);
                    if (bot == null || bot.getJSONArray("modules").isEmpty()) {
                        continue;
                    }
                    JSONObject asked = PlatformStandIn.robot(bot.getJSONArray("modules").getString(0), text, online);
                    if (!asked.containsKey("results")) {
                        continue;
                    }
                    JSONObject result = asked.getJSONArray("results").getJSONObject(0);
                    JSONObject threshold = find(phase.getJSONArray("thresholds"), "bot", name);
                    float score = result.getFloatValue("answer_score");
                    if (score >= (threshold == null ? 60 : threshold.getFloatValue("threshold"))) {
                        JSONObject info = new JSONObject();
                        info.put("textScore", score);
                        reply.put("data", result.getJSONArray("answer"));
                        reply.put("info", info);
                        return reply;
                    }
                }
            }
        }
        return reply;
    }
}
