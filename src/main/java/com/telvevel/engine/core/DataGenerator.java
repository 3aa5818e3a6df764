/*
 * Turns flat rows of entity, property, value and optional unit into a knowledge-graph data
 * document. The document holds a deduplicated entity list, a deduplicated property list typed from
 * each property's first row, and one value record per row. A property counts as entity-typed if
 * its value names an entity from the same rows. Otherwise the knowledge-graph caller is asked
 * whether the value is stored as an entity. Synonyms, introductions and entity_properties keep
 * their empty template values.
 */
package com.telvevel.engine.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvevel.engine.caller.KnowledgeGraphCaller;
import com.telvevel.engine.entity.BfEngineException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataGenerator {  
    private static Logger logger = LoggerFactory.getLogger(DataGenerator.class);
    
    private static String data_template = "{    \"data\": {        \"entities\": [],        "
            + "\"properties\": [],        \"entity_properties\": [],        "
            + "\"synonyms\": {\"entity\": [], \"property\": [], \"value\": []},        "
            + "\"introductions\": {\"property\": [], \"entity\": {\"synonyms\": [], \"corpus\": [], \"introduction\": []}},        "
            + "\"values\": []    }}";
    private static String entity_template = "{    \"id\": -1,    \"name\": \"\",    "
            + "\"sub_entities\": [    ],    \"relation\": \"has_a\"}";
    private static String property_template = "{    \"id\": -1,    "
            + "\"name\": \"\",    \"corpus\": [    ],    "
            + "\"type\": \"文本\",    \"unit\": \"\",    \"speech\": \"\"}";
    private static String value_template = "{    \"id\": -1,"
            + "    \"entity\": \"\",    \"property\": \"\",    \"value\": \"\"}";
    
    /**
     * Runs three passes over data, and their order matters. All entity names must be collected
     * before the property pass, which checks values against them. Any exception in a pass is
     * logged, drops every partial result and returns an empty object.
     */
    public static JSONObject generate_data(JSONArray data, KnowledgeGraphCaller kg_caller) {
        if(data_template != null) {
            try {
                JSONObject kg_data = JSONObject.parseObject(data_template);
                // These are lists, not sets, so contains is a linear scan; a null name is tracked
                // once like any other.
                List<String> entity_name_set = new ArrayList<String>();
                List<String> property_name_set = new ArrayList<String>();
                
                JSONArray entities = new JSONArray();
                JSONArray properties = new JSONArray();
                JSONArray values = new JSONArray();
                // The arrays are attached first and then filled in place by the passes below, so
                // the document already refers to them.
                kg_data.getJSONObject("data").put("entities", entities);
                kg_data.getJSONObject("data").put("properties", properties);
                kg_data.getJSONObject("data").put("values", values);
                                
                //遍历实体构建
                data.forEach(row -> {
                    JSONObject item = (JSONObject)row;
                    String entity_name = item.getString("entity");
                    if (!entity_name_set.contains(entity_name)) {
                        JSONObject entity_dict = _get_entity(entity_name);
                        entities.add(entity_dict);
                        entity_name_set.add(entity_name);
                    }
                });
                //遍历属性构建
                data.forEach(row -> {
                    JSONObject item = (JSONObject)row;
                    String property_name = item.getString("property");
                    // Each property is added once, from the first row that names it.
                    if (property_name_set.contains(property_name)) {
                        return;
                    }
                    String value = item.getString("value");
                    String unit = item.getString("unit");
                        
                    boolean entity_type = false;
                    // A value naming an entity from these rows marks the property as entity-typed
                    // without a lookup; only other values call load_entity.
                    if(entity_name_set.contains(value)) {
                        entity_type = true;
                    }else {
                        JSONObject value_entity = null;
                        // A BfEngineException from the lookup is printed, and the value is treated
                        // as not an entity, so the pass goes on.
                        try {
                            value_entity = kg_caller.load_entity(0, value);
                        }catch(BfEngineException e) {
                            e.printStackTrace();
                        }
                        // Only type 1 marks the value as an entity; a null result or another type
                        // leaves the property to be typed by unit or name length.
                        if(value_entity != null && 1 ==  value_entity.getInteger("type")){
                            entity_type = true;
                        }
                    }

                    JSONObject property_dict = _get_property(property_name,entity_type,unit);
                    properties.add(property_dict);
                    property_name_set.add(property_name);
                }); 
                //遍历实体属性构建
                data.forEach(row -> {
                    JSONObject item = (JSONObject)row;
                    String entity_name = item.getString("entity");
                    String property_name = item.getString("property");
                    String value = item.getString("value");
                    JSONObject value_dict = _get_value(entity_name,property_name,value);
                    values.add(value_dict);
                });
                
                return kg_data;
            } catch (Exception e) {
                logger.error("kg: 生成数据失败", e);
            }
        }
        
        return new JSONObject();
    }
    
    /**
     * Picks the type by precedence: entity first, then a non-empty unit (numeric type, unit
     * stored), then a name of 1 to 20 characters. Otherwise the template's type stays. Example:
     * weight with unit kg, not an entity, becomes numeric with unit kg, while a 25-character name
     * with no unit keeps the template type. An entity property given a unit is only logged, and
     * the unit is dropped because the entity branch wins.
     */
    private static JSONObject _get_property(String property_name,boolean entity_type,String unit) {
        if (entity_type && StringUtils.isNotEmpty(unit)) {
            logger.error("{}实体类型属性不能有单位",property_name);
        }
        
        if(property_template != null) {
            try {
                JSONObject property_dict = JSONObject.parseObject(property_template);
                property_dict.put("name",property_name);
                // Adds one corpus phrase: the property name prefixed with 的.
                property_dict.getJSONArray("corpus").add("的" + property_name);
                if (entity_type) {
                    property_dict.put("type","实体");
                }else if(StringUtils.isNotEmpty(unit)) {
                    property_dict.put("unit",unit);
                    property_dict.put("type", "数值");
                }else if(StringUtils.isNotEmpty(property_name) && property_name.length() <=20) {
                    property_dict.put("type", "关键字");
                }
                return property_dict;
            }catch(Exception e) {
                return new JSONObject();
            }
        }
        
        return new JSONObject();
    }
    
    /**
     * Only name is set; id and relation keep their template values.
     */
    private static JSONObject _get_entity(String entity_name) {
        if(entity_template != null) {
            try {
                JSONObject entity_dict = JSONObject.parseObject(entity_template);
                entity_dict.put("name",entity_name);
                return entity_dict;
            }catch(Exception e) {
                return new JSONObject();
            }
        }
        
        return new JSONObject();
    }

    /**
     * Copies the three strings as given, null included; id keeps its template value.
     */
    private static JSONObject _get_value(String entity_name,String property,String value) {
        if(value_template != null) {
            try {
                JSONObject value_dict = JSONObject.parseObject(value_template);
                value_dict.put("entity",entity_name);
                value_dict.put("property",property);
                value_dict.put("value",value);
                return value_dict;
            }catch(Exception e) {
                return new JSONObject();
            }
        }
        
        return new JSONObject();
    }
}
