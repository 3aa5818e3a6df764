/*
 * STAND-IN for the chatbot platform's language services, written from IntentCaller's,
 * NERParserCaller's and DialogueActCaller's calls: intent groups with train and predict, a few
 * built-in intents of the stand-in's own, regular-expression slot parsers of its own, and a
 * classifier over dialogue acts of its own. All scoring uses PlatformStandIn.score.
 */
package platform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static platform.PlatformStandIn.best_score;
import static platform.PlatformStandIn.code;
import static platform.PlatformStandIn.pick;

/**
 * Routes intent, slot-parser and dialogue-act requests by path, answering from the fixed tables
 * above and from intent groups kept in memory. A group's intents count in prediction only after a
 * train call snapshots them and an open call enables the group, so intents added after training
 * stay unseen until the next train. The built-in intents join only after /default/open. Candidates
 * scoring 0 are dropped and the rest are sorted highest first, and act confidence is the score
 * divided by 100. A path that matches nothing gives null, which the server turns into a 404.
 */
class NluService {

    /** The built-in intents: name, then samples. */
    private static final String[][] INNER_INTENTS = {
        {"打招呼", "你好", "您好", "早上好", "嗨"},
        {"告别", "再见", "拜拜", "下次见"},
    };
    /** The parsers: id, name, description, slot name, slot description, pattern. */
    private static final String[][] PARSERS = {
        {"sys_phone", "手机号", "中国大陆手机号码", "phone", "手机号码", "(?<!\\d)1[3-9]\\d{9}(?!\\d)"},
        {"sys_date", "日期", "年月日形式的日期", "date", "日期", "\\d{4}年\\d{1,2}月\\d{1,2}[日号]|\\d{4}-\\d{1,2}-\\d{1,2}"},
        {"sys_number", "数字", "整数或小数", "number", "数字", "\\d+(?:\\.\\d+)?"},
    };
    /** The dialogue acts: code, Chinese name, explanation, typical expressions split by |. */
    private static final String[][] ACTS = {
        {"thanks", "感谢", "用户表达谢意", "谢谢|谢谢你|多谢|感谢"},
        {"greeting", "问候", "用户打招呼", "你好|您好|早上好|嗨"},
        {"bye", "告别", "用户结束对话", "再见|拜拜|下次见"},
        {"affirm", "肯定", "用户表示同意", "是的|对|好的|没错"},
        {"deny", "否定", "用户表示否定", "不是|不对|不要|没有"},
    };

    private int next_id = 1;
    /** group id to {id, domain, open, intents: [{sq, lq}], trained: intents as of its last train} */
    private final Map<String, JSONObject> groups = new LinkedHashMap<>();
    private boolean inner_open = false;

    Object handle(PlatformStandIn.Call c) throws Exception {
        String[] p = c.path.split("/");
        if (c.path.startsWith("/intent/")) {
            return intent(c, p);
        }
        if (c.path.startsWith("/ner/")) {
            return "parsers".equals(p[3]) ? code(0, parsers()) : slots(c.json());
        }
        if (c.path.endsWith("/sys_dialog_acts")) {
            JSONArray acts = new JSONArray();
            for (String[] act : ACTS) {
                JSONObject json = new JSONObject();
                json.put("name", act[0]);
                json.put("cn_name", act[1]);
                json.put("explaination", act[2]);
                json.put("typical_expression", act[3]);
                acts.add(json);
            }
            JSONObject reply = new JSONObject();
            reply.put("sys_dialog_acts", acts);
            return reply;
        }
        JSONObject body = c.json();
        if (c.path.endsWith("/detectSystemActs")) {
            JSONObject data = new JSONObject();
            data.put("sysActs", acts(body.getString("query"), null, "sysActLogicName"));
            JSONObject reply = new JSONObject();
            reply.put("httpCode", 200);
            reply.put("data", data);
            return reply;
        }
        if (c.path.endsWith("/ud_sys_dialog_act")) {
            JSONObject labels = new JSONObject();
            labels.put("labels", acts(body.getString("query"), body.getJSONArray("types"), "label"));
            JSONObject reply = new JSONObject();
            reply.put("retCode", 0);
            reply.put("reply", labels);
            return reply;
        }
        return null;
    }

    /** /intent/{app}/group[/{id}/(intent|train|train/status|open|close)], /default/(open|close), /predict */
    private Object intent(PlatformStandIn.Call c, String[] p) {
        if ("predict".equals(p[3])) {
            return code(0, predict(c.json().getString("text")));
        }
        if ("default".equals(p[3])) {
            inner_open = "open".equals(p[4]);
            return code(0, null);
        }
        if (p.length == 4) {
            if (c.method.equals("GET")) {
                return code(0, pick(groups.values(), "id", "domain", "open", "intents"));
            }
            JSONObject group = new JSONObject();
            group.put("id", "group" + next_id++);
            group.put("domain", c.json().getString("domain"));
            group.put("open", false);
            group.put("intents", new JSONArray());
            groups.put(group.getString("id"), group);
            JSONObject data = new JSONObject();
            data.put("id", group.getString("id"));
            return code(0, data);
        }
        JSONObject group = groups.get(p[4]);
        if (group == null) {
            return code(-1, "no such group");
        }
        String action = p[5] + (p.length > 6 ? "/" + p[6] : "");
        if (action.equals("intent")) {
            group.getJSONArray("intents").add(c.json());
        } else if (action.equals("train")) {
            group.put("trained", JSONArray.parseArray(group.getJSONArray("intents").toJSONString()));
            return code(0, next_id++);
        } else if (action.equals("train/status")) {
            JSONObject data = new JSONObject();
            data.put("progress", group.containsKey("trained") ? 100 : 0);
            return code(0, data);
        } else {
            group.put("open", "open".equals(action));
        }
        return code(0, null);
    }

    /** Trained intents of open groups, and the built-in ones when on, best first: [{label, score}]. */
    private JSONArray predict(String text) {
        JSONArray candidates = new JSONArray();
        for (JSONObject group : groups.values()) {
            if (group.getBooleanValue("open") && group.containsKey("trained")) {
                candidates.addAll(group.getJSONArray("trained"));
            }
        }
        for (String[] inner : inner_open ? INNER_INTENTS : new String[0][]) {
            JSONObject intent = new JSONObject();
            intent.put("sq", inner[0]);
            intent.put("lq", Arrays.asList(inner).subList(1, inner.length));
            candidates.add(intent);
        }
        JSONArray results = new JSONArray();
        for (Object o : candidates) {
            JSONObject intent = (JSONObject) o;
            float best = Math.max(PlatformStandIn.score(text, intent.getString("sq")), best_score(text, intent.getJSONArray("lq")));
            if (best > 0) {
                JSONObject result = new JSONObject();
                result.put("label", intent.getString("sq"));
                result.put("score", best);
                results.add(result);
            }
        }
        results.sort((a, b) -> Float.compare(((JSONObject) b).getFloatValue("score"), ((JSONObject) a).getFloatValue("score")));
        return results;
    }

    private static JSONArray parsers() {
        JSONArray list = new JSONArray();
        for (String[] parser : PARSERS) {
            JSONObject slot = new JSONObject();
            slot.put("name", parser[3]);
            slot.put("desc", parser[4]);
            JSONObject json = new JSONObject();
            json.put("id", parser[0]);
            json.put("name", parser[1]);
            json.put("description", parser[2]);
            json.put("slots", new Object[] {slot});
            list.add(json);
        }
        return list;
    }

    /** Runs the named parser over the sentence: one {slotContent, slotName, slotDesc} per match. */
    private static JSONObject slots(JSONObject body) {
        for (String[] parser : PARSERS) {
            if (parser[0].equals(body.getString("parser_id"))) {
                JSONArray found = new JSONArray();
                Matcher matcher = Pattern.compile(parser[5]).matcher(body.getString("sentence"));
                while (matcher.find()) {
                    JSONObject slot = new JSONObject();
                    slot.put("slotContent", matcher.group());
                    slot.put("slotName", parser[3]);
                    slot.put("slotDesc", parser[4]);
                    found.add(slot);
                }
                return code(0, found);
            }
        }
        return code(-1, "no such parser");
    }

    /** Scores the acts (only the given types, when given) by their typical expressions, best first. */
    private static JSONArray acts(String query, JSONArray types, String name_key) {
        JSONArray results = new JSONArray();
        for (String[] act : ACTS) {
            if (types != null && !types.contains(act[0])) {
                continue;
            }
            float best = best_score(query, Arrays.asList(act[3].split("\\|")));
            if (best > 0) {
                JSONObject result = new JSONObject();
                result.put(name_key, act[0]);
                result.put("confidence", best / 100);
                results.add(result);
            }
        }
        results.sort((a, b) -> Float.compare(((JSONObject) b).getFloatValue("confidence"), ((JSONObject) a).getFloatValue("confidence")));
        return results;
    }
}
