/*
 * STAND-IN for the chatbot platform's knowledge-graph service (/xeonKgDal/*, /api/v1/kbqa),
 * written from KnowledgeGraphCaller's calls: entities, properties, relations (one value per
 * entity and property), introductions, synonyms and extra properties. Edits change the working
 * data; ftTrainTrigger copies it to the sandbox, synchronizeSandbox to production, and kbqa
 * answers from the copy that env names.
 */
package platform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class KgService {

    private static final String[] CATEGORY_TYPES = {"", "实体", "文本", "数值", "", "关键字"};

    private int next_id = 1;
    /**
     * entities: id to {id, name, type, introduction}; properties: id to {id, name, category, unit,
     * corpus, speech, speechType, introduction}; relations: "entity:property" to {id, fromEntityId,
     * fromEntityName, propertyId, value}; synonyms: "type:id" to words; value_synonyms: value to
     * words; extras: [{propertyId, propertyName, entityId, entityName, category, unit, extraContent}]
     */
    private JSONObject data = JSONObject.parseObject(
            "{\"entities\":{},\"properties\":{},\"relations\":{},\"synonyms\":{},\"value_synonyms\":{},\"extras\":[]}");
    private JSONObject sandbox;
    private JSONObject production;
    private int training_status = 0;
    private int sync_status = 0;

    Object handle(PlatformStandIn.Call c) throws Exception {
        String path = c.path;
        if (path.equals("/api/v1/kbqa")) {
            JSONObject body = c.json();
            Object[] answer = answer(body.getString("text"), "production".equals(body.getString("env")));
            JSONObject reply = new JSONObject();
            if (answer != null) {
                reply.put("response", answer[0]);
                reply.put("score", answer[1]);
            }
            return reply;
        }
        if (path.equals("/api/v1/kbqa/syncData") || path.endsWith("/initialProperty")) {
            return ok(null);
        }
        String[] p = path.split("/");
        String last = p[p.length - 1];
        if (last.equals("importJson") || path.contains("/import/all")) {
            String text = last.equals("importJson") ? c.text() : new String(c.parts().get("file"), StandardCharsets.UTF_8);
            load(JSONObject.parseObject(text).getJSONObject("data"));
            JSONObject reply = ok(null);
            reply.put("code", 200);
            return reply;
        }
        if (last.equals("ftTrainTrigger")) {
            sandbox = copy(data);
            training_status = 2;
            return ok(null);
        }
        if (last.equals("synchronizeSandbox")) {
            production = copy(data);
            sync_status = 2;
            JSONObject reply = new JSONObject();
            reply.put("status", "success");
            return reply;
        }
        if (last.equals("getSyncRecord")) {
            JSONObject status = new JSONObject();
            status.put("trainingStatus", training_status);
            status.put("syncStatus", sync_status);
            return ok(status);
        }
        if (path.contains("/showEntityProfileDetail/")) {
            JSONObject reply = ok(null);
            reply.put("dataDetail", search(data.getJSONObject("entities"), c.query.get("entityListKeyword")));
            return reply;
        }
        if (path.contains("/addEntity/")) {
            JSONObject id = new JSONObject();
            id.put("freshEntityId", entity(c.json().getString("name")).getInteger("id"));
            return ok(id);
        }
        if (path.contains("/addEntityProfile/")) {
            JSONObject entity = data.getJSONObject("entities").getJSONObject(last);
            if (entity == null) {
                return fail();
            }
            entity.put("introduction", introduction(c.json().getString("value")));
            return ok(null);
        }
        if (last.equals("allCommon")) {
            return ok(search(data.getJSONObject("properties"), c.query.get("keyword")));
        }
        if (p.length >= 4 && p[3].equals("property")) {
            JSONObject body = c.json();
            if (p.length == 4) {
                return ok(property(body.getString("name"), body.getInteger("category"), body.getString("unit"), body).getInteger("id"));
            }
            JSONObject property = data.getJSONObject("properties")
                    .getJSONObject(last.equals("desc") ? body.getString("propertyId") : last);
            if (property == null) {
                return fail();
            }
            if (last.equals("desc")) {
                property.put("introduction", introduction(body.getString("introduction")));
            } else {
                set_property(property, body);
            }
            return ok(null);
        }
        if (path.contains("/getDataOverViewRelationByRootEntity/")) {
            JSONArray rows = new JSONArray();
            for (Object o : data.getJSONObject("relations").values()) {
                JSONObject relation = (JSONObject) o;
                if (relation.getString("fromEntityId").equals(last)) {
                    JSONObject value = new JSONObject();
                    value.put("entityPropertyValueTable", relation.getInteger("id"));
                    JSONObject row = new JSONObject();
                    row.put("propertyId", relation.get("propertyId"));
                    row.put("value", relation.get("value"));
                    row.put("propertyValue", value);
                    rows.add(row);
                }
            }
            JSONObject page = new JSONObject();
            page.put("data", rows);
            return ok(page);
        }
        if (last.equals("addRelation") || last.equals("updateRelation")) {
            JSONObject body = c.json();
            String value = body.getJSONArray("toEntityName").getString(0);
            if (value != null && value.startsWith("{")) {
                value = JSONObject.parseObject(value).getString("answer");
            }
            JSONObject relation = last.equals("addRelation")
                    ? relation(body.getInteger("fromEntityId"), body.getInteger("propertyId"), value)
                    : relation_by_id(body.getInteger("id"), value);
            if (relation == null) {
                return fail();
            }
            JSONObject id = new JSONObject();
            id.put("id", relation.getInteger("id"));
            return ok(id);
        }
        if (path.contains("/extraPropertyManager/")) {
            return extras(c, last);
        }
        if (path.contains("/synonym/")) {
            String key = c.query.get("type") + ":" + (last.equals("showSynonym") ? c.query.get("object_id") : last);
            JSONObject synonyms = data.getJSONObject("synonyms");
            if (last.equals("showSynonym")) {
                if (!synonyms.containsKey(key)) {
                    return ok(null);
                }
                JSONObject found = new JSONObject();
                found.put("synonym", synonyms.get(key));
                return ok(found);
            }
            return set_words(synonyms, key, c);
        }
        if (path.contains("/propertyKeyword/")) {
            JSONObject synonyms = data.getJSONObject("value_synonyms");
            if (c.method.equals("GET")) {
                return ok(new JSONArray(new ArrayList<>(synonyms.keySet())));
            }
            return set_words(synonyms, c.json().getString("name"), c);
        }
        return null;
    }

    private static JSONObject ok(Object payload) {
        JSONObject reply = new JSONObject();
        reply.put("httpCode", 200);
        if (payload != null) {
            reply.put("data", payload);
        }
        return reply;
    }

    private static JSONObject fail() {
        JSONObject reply = new JSONObject();
        reply.put("httpCode", 404);
        return reply;
    }

    private static JSONObject copy(JSONObject json) {
        return JSONObject.parseObject(json.toJSONString());
    }

    /** add and update set the words, delete drops them; an empty list counts as none. */
    private static JSONObject set_words(JSONObject store, String key, PlatformStandIn.Call c) {
        JSONArray words = c.method.equals("DELETE") ? null : c.json().getJSONArray("synonym");
        if (words == null || words.isEmpty()) {
            store.remove(key);
        } else {
            store.put(key, words);
        }
        return ok(null);
    }

    /** Items whose name holds the keyword, the exact name first. */
    private static JSONArray search(JSONObject items, String keyword) {
        JSONArray found = new JSONArray();
        for (Object o : items.values()) {
            String name = ((JSONObject) o).getString("name");
            if (keyword != null && name.equals(keyword)) {
                found.add(0, o);
            } else if (keyword != null && name.contains(keyword)) {
                found.add(o);
            }
        }
        return found;
    }

    /** The text in an introduction list such as [{"type":"INTRODUCTION","value":"{\"answer\":...}"}]. */
    private static String introduction(String value) {
        for (Object o : JSONArray.parseArray(value)) {
            JSONObject item = (JSONObject) o;
            if ("INTRODUCTION".equals(item.getString("type"))) {
                return JSONObject.parseObject(item.getString("value")).getString("answer");
            }
        }
        return "";
    }

    /** The working item of that kind whose field holds the value, or null. */
    private JSONObject find_by(String kind, String field, Object value) {
        return PlatformStandIn.find(data.getJSONObject(kind).values(), field, value);
    }

    private JSONObject entity(String name) {
        JSONObject entity = find_by("entities", "name", name);
        if (entity == null) {
            entity = new JSONObject();
            entity.put("id", next_id++);
            entity.put("name", name);
            entity.put("type", 1);
            entity.put("introduction", "");
            data.getJSONObject("entities").put(entity.getString("id"), entity);
        }
        return entity;
    }

    private JSONObject property(String name, Integer category, String unit, JSONObject body) {
        JSONObject property = find_by("properties", "name", name);
        if (property == null) {
            property = new JSONObject();
            property.put("id", next_id++);
            property.put("name", name);
            property.put("category", category);
            property.put("unit", unit == null ? "" : unit);
            property.put("introduction", "");
            property.put("speechType", "201");
            property.put("speech", "{\"answer\":\"\",\"property\":{\"dimension_id_list\":[]}}");
            property.put("corpus", new JSONArray());
            set_property(property, body);
            data.getJSONObject("properties").put(property.getString("id"), property);
        }
        return property;
    }

    /** Takes the fields the body holds; corpus may be a list, list text or phrases split by , or 、. */
    private static void set_property(JSONObject property, JSONObject body) {
        for (String key : new String[] {"name", "category", "unit", "speech", "speechType"}) {
            if (body.get(key) != null) {
                property.put(key, body.get(key));
            }
        }
        Object corpus = body.get("corpus");
        if (corpus instanceof String) {
            String text = ((String) corpus).trim();
            corpus = text.startsWith("[") ? JSONArray.parseArray(text) : new JSONArray(new ArrayList<>(java.util.Arrays.asList(text.split("[,，、]"))));
        }
        if (corpus != null) {
            property.put("corpus", corpus);
        }
    }

    private JSONObject relation(Integer entity_id, Integer property_id, String value) {
        JSONObject entity = data.getJSONObject("entities").getJSONObject(String.valueOf(entity_id));
        if (entity == null || !data.getJSONObject("properties").containsKey(String.valueOf(property_id))) {
            return null;
        }
        String key = entity_id + ":" + property_id;
        JSONObject relation = data.getJSONObject("relations").getJSONObject(key);
        if (relation == null) {
            relation = new JSONObject();
            relation.put("id", next_id++);
            relation.put("fromEntityId", entity_id);
            relation.put("fromEntityName", entity.getString("name"));
            relation.put("propertyId", property_id);
            data.getJSONObject("relations").put(key, relation);
        }
        relation.put("value", value);
        return relation;
    }

    /** An update by id: sets the value of the relation with that id, or null when there is none. */
    private JSONObject relation_by_id(Integer id, String value) {
        JSONObject relation = find_by("relations", "id", id);
        if (relation != null) {
            relation.put("value", value);
        }
        return relation;
    }

    /** Loads the import layout: entities, properties (by type) and values. */
    private void load(JSONObject layout) {
        for (Object o : layout.getJSONArray("entities")) {
            entity(((JSONObject) o).getString("name"));
        }
        for (Object o : layout.getJSONArray("properties")) {
            JSONObject item = (JSONObject) o;
            int category = java.util.Arrays.asList(CATEGORY_TYPES).indexOf(item.getString("type"));
            JSONObject body = new JSONObject();
            body.put("corpus", item.get("corpus"));
            property(item.getString("name"), category < 1 ? 2 : category, item.getString("unit"), body);
        }
        for (Object o : layout.getJSONArray("values")) {
            JSONObject item = (JSONObject) o;
            relation(entity(item.getString("entity")).getInteger("id"),
                    find_by("properties", "name", item.getString("property")).getInteger("id"), item.getString("value"));
        }
    }

    private Object extras(PlatformStandIn.Call c, String last) {
        JSONArray extras = data.getJSONArray("extras");
        if (last.equals("getAll")) {
            JSONArray found = new JSONArray();
            for (Object o : extras) {
                if (((JSONObject) o).getString("propertyName").contains(c.query.getOrDefault("keyword", ""))) {
                    found.add(o);
                }
            }
            JSONObject result = new JSONObject();
            result.put("result", found);
            return ok(result);
        }
        JSONObject body = c.json();
        JSONObject property = data.getJSONObject("properties").getJSONObject(body.getString("propertyId"));
        JSONObject extra = body.getJSONObject("extraProperties");
        JSONObject entity = extra == null ? null : data.getJSONObject("entities").getJSONObject(extra.getString("entityId"));
        if (property == null || entity == null) {
            return fail();
        }
        extras.removeIf(o -> ((JSONObject) o).getString("propertyId").equals(property.getString("id"))
                && ((JSONObject) o).getString("entityId").equals(entity.getString("id")));
        JSONObject stored = new JSONObject();
        stored.put("propertyId", property.getInteger("id"));
        stored.put("propertyName", property.getString("name"));
        stored.put("entityId", entity.getInteger("id"));
        stored.put("entityName", entity.getString("name"));
        stored.put("category", extra.get("category"));
        stored.put("unit", extra.get("unit"));
        stored.put("extraContent", extra.getOrDefault("extra_content", new JSONObject()));
        extras.add(stored);
        return ok(null);
    }

    /** The longest name (or synonym, or corpus phrase) of any item that the text holds. */
    private static JSONObject find(JSONObject copy, String kind, String type, String text) {
        JSONObject best = null;
        int best_length = 0;
        for (Object o : copy.getJSONObject(kind).values()) {
            JSONObject item = (JSONObject) o;
            List<Object> names = new ArrayList<>();
            names.add(item.getString("name"));
            JSONArray synonyms = copy.getJSONObject("synonyms").getJSONArray(type + ":" + item.getString("id"));
            if (synonyms != null) {
                names.addAll(synonyms);
            }
            if (item.containsKey("corpus")) {
                names.addAll(item.getJSONArray("corpus"));
            }
            for (Object name : names) {
                String word = String.valueOf(name);
                if (!word.isEmpty() && text.contains(word) && word.length() > best_length) {
                    best = item;
                    best_length = word.length();
                }
            }
        }
        return best;
    }

    /**
     * An entity and a property found in the text answer their value; either alone answers its
     * introduction; nothing found gives null.
     */
    Object[] answer(String text, boolean online) {
        JSONObject copy = online ? production : sandbox;
        if (copy == null || text == null) {
            return null;
        }
        JSONObject entity = find(copy, "entities", "entity", text);
        JSONObject property = find(copy, "properties", "property", text);
        if (entity != null && property != null) {
            JSONObject relation = copy.getJSONObject("relations").getJSONObject(entity.getString("id") + ":" + property.getString("id"));
            if (relation != null) {
                return new Object[] {relation.getString("value"), 100f};
            }
        }
        for (JSONObject item : new JSONObject[] {entity, property}) {
            if (item != null && !item.getString("introduction").isEmpty()) {
                return new Object[] {item.getString("introduction"), 100f};
            }
        }
        return null;
    }
}
