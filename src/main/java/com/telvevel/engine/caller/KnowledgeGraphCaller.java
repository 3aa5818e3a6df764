/*
 * Wraps the HTTP API of a remote knowledge-graph service: each public method fills one of the URL
 * templates below with the base URL and app id from ConfigManager, sends a request through
 * HttpUtils (or its own OkHttp client for file upload) and reads the JSON reply. The training-flow
 * calls (init, load, trigger, sync, status) throw BfEngineException on a bad reply, and so do the
 * entity check, lookup and add calls. The property, relation, intro, synonym and extra-property
 * calls instead log and return null, -1 or false, though the entity synonym paths can still throw
 * through load_entity. Synonym calls chain: a word is tried as a root entity, then as a property,
 * then as a property value, and the add paths look for an existing record first and switch to
 * update. The only instance state is the URL templates, which no method changes.
 */
package com.telvevel.engine.caller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvevel.engine.client.HttpUtils;
import com.telvevel.engine.config.ConfigManager;
import com.telvevel.engine.entity.Answer;
import com.telvevel.engine.entity.BfEngineException;
import com.telvevel.engine.entity.ErrorCode;

import java.io.File;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KnowledgeGraphCaller {
    private static Logger logger = LoggerFactory.getLogger(KnowledgeGraphCaller.class);
    /**
     * Each template is filled with String.format; in this one and most others the first %s is the
     * base URL from ConfigManager and the second the app id.
     */
    private String data_load_url = "%s/xeonKgDal/%s/importJson";
    /**
     * The env=sandbox query is fixed, so trigger_train always starts training against the sandbox
     * environment.
     */
    private String trigger_train_url = "%s/xeonKgDal/%s/ftTrainTrigger?env=sandbox";
    /**
     * Here the app id goes into the query string rather than the path.
     */
    private String sync_data_url = "%s/api/v1/kbqa/syncData?appid=%s";
    private String sync_sandbox_url = "%s/xeonKgDal/%s/synchronizeSandbox";
    /**
     * Only the base URL is filled in; call sends the app id, environment and text in the JSON body
     * instead.
     */
    private String predict_url = "%s/api/v1/kbqa";
    /**
     * The app id sits after the syncHandler segment; status reads the trainingStatus and
     * syncStatus fields of the record this returns.
     */
    private String train_status_url = "%s/xeonKgDal/syncHandler/%s/getSyncRecord";
    /**
     * The older import path, chosen only when load_file gets use_old true; new_file_load_url on
     * the next line is the default.
     */
    private String file_load_url = "%s/xeonKgDal/%s/import/all";
    private String new_file_load_url = "%s/xeonKgDal/%s/import/all/v1";

    /**
     * Filled with base URL, app id and the entity name; entityId is left empty and entityType is
     * fixed at 1 in the query.
     */
    private String check_entity_repeat_url = "%s/xeonKgDal/entityManager/%s/checkRepeat/entity?entityName=%s&entityId=&entityType=1";
    /**
     * Four slots: base URL, app id, the parent entity id as a path segment, then the name as the
     * list keyword; only the first page is asked for.
     */
    private String load_entity_url = "%s/xeonKgDal/entityProfile/%s/showEntityProfileDetail/%s?page=1&entityListKeyword=%s";
    private String add_entity_url = "%s/xeonKgDal/entityManager/%s/addEntity/root";
    /**
     * The keyword slot takes the property name; load_property keeps only the first item of this
     * first page.
     */
    private String load_property_url = "%s/xeonKgDal/%s/property/allCommon?page=1&keyword=%s";
    private String add_property_url = "%s/xeonKgDal/%s/property";
    /**
     * Reads the relations of one root entity with page 1 and limit 20, so load_value searches only
     * the rows this single page returns.
     */
    private String load_relation_url = "%s/xeonKgDal/relation/%s/getDataOverViewRelationByRootEntity/%s?page=1&limit=20&entityListKeyword=";
    private String add_relation_url = "%s/xeonKgDal/relation/%s/addRelation";
    private String update_relation_url = "%s/xeonKgDal/relation/%s/updateRelation";
    /**
     * The last slot is the id of the entity whose introduction is written.
     */
    private String update_entity_intro_url = "%s/xeonKgDal/entityProfile/%s/addEntityProfile/%s";
    private String update_property_intro_url = "%s/xeonKgDal/%s/property/desc";
    /**
     * Shared by add_property_corpus and update_property_speech; the last slot is the id taken from
     * the property object they are given.
     */
    private String add_property_corpus_url = "%s/xeonKgDal/%s/property/%s";
    /**
     * The keyword is a property name; load_extra_property and update_extra_property then pick rows
     * by entity name on the client side.
     */
    private String load_extra_property_url = "%s/xeonKgDal/extraPropertyManager/%s/getAll?page=1&keyword=%s&limit=10";
    private String update_extra_property_url = "%s/xeonKgDal/extraPropertyManager/%s/update";
    /**
     * After the app id come the object id and then the type word, which the synonym helpers pass
     * as entity or property; the get template below takes the type before the object id.
     */
    private String wordbank_add_url = "%s/xeonKgDal/synonym/%s/addSynonym/%s?type=%s";
    private String wordbank_update_url = "%s/xeonKgDal/synonym/%s/updateSynonym/%s?type=%s";
    private String wordbank_delete_url = "%s/xeonKgDal/synonym/%s/deleteSynonym/%s?type=%s";
    private String wordbank_get_url = "%s/xeonKgDal/synonym/%s/showSynonym?show=matchId&type=%s&object_id=%s";
    /**
     * The value synonym templates carry no object id; the value name travels in the request body
     * instead.
     */
    private String wordbank_value_add_url = "%s/xeonKgDal/propertyKeyword/%s/addKeywordSynonym";
    private String wordbank_value_update_url = "%s/xeonKgDal/propertyKeyword/%s/updateKeywordSynonym";
    private String wordbank_value_delete_url = "%s/xeonKgDal/propertyKeyword/%s/deleteKeywordSynonym";
    /**
     * Fetches every keyword synonym of the app at once; _get_value_synonym searches the returned
     * list locally.
     */
    private String wordbank_value_get_url = "%s/xeonKgDal/propertyKeyword/%s?target=getAll";
    private String init_url = "%s/xeonKgDal/property/%s/initialProperty";

    /**
     * Asks the service to set up the initial properties of the app with a GET. A reply whose
     * httpCode is not 200 raises kg_init_error, but that throw sits inside the try, so the catch
     * below replaces it with a new kg_init_error carrying e.getMessage().
     */
    public void init_data() throws BfEngineException {
        String url = String.format(init_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId());
        String resp = HttpUtils.doGet(url);
        try {
            // Any failure to parse or read the reply, such as a body that is not JSON, ends in the
            // same catch.
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 初始化数据失败：原因: 接口异常。" + resp;
                throw new BfEngineException(ErrorCode.kg_init_error, msg);
            }
        } catch (Exception e) {
            String msg = String.format("kg: 初始化数据失败， 原因: Exception When POST '%s' : %s", init_url, e.getMessage());
            throw new BfEngineException(ErrorCode.kg_init_error, msg);
        }
    }

    /**
     * Posts a JSON payload of training data to the import endpoint of the app; success needs
     * httpCode 200 in the reply.
     */
    public void load_data(JSONObject data) throws BfEngineException {
        String url = String.format(data_load_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId());
        // The third argument is null here, while the later posts in this class pass an empty
        // HashMap.
        String resp = HttpUtils.doPost(url, data, null);
        try {
            JSONObject json = JSONObject.parseObject(resp);
            // The kg_init_error raised here does not reach the caller as such: the enclosing catch
            // turns it, like any parse failure, into kg_import_error.
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 上传训练数据失败：原因: 上传数据接口异常。" + resp;
                throw new BfEngineException(ErrorCode.kg_init_error, msg);
            }
        } catch (Exception e) {
            String msg = String.format("kg: 上传训练数据失败， 原因: Exception When POST '%s' : %s",
                    data_load_url, e.getMessage());
            throw new BfEngineException(ErrorCode.kg_import_error, msg);
        }
    }

    /**
     * Uploads a local file as the multipart form field named file, keeping its file name, and
     * checks the reply's code key rather than the httpCode key the HttpUtils-based calls read. A
     * new OkHttpClient is built for each call.
     */
    public void load_file(String file_path, Boolean use_old) throws BfEngineException {
        OkHttpClient client = new OkHttpClient();
        File file = new File(file_path);
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), file))
                .build();

        // The v1 path is the default; a null use_old is treated the same as false.
        String url = String.format(new_file_load_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId());

        if ((use_old != null) && use_old) {
            url = String.format(file_load_url,
                    ConfigManager.getInstance().getBase_url(),
                    ConfigManager.getInstance().getAppId());
        }

        Request.Builder requestBuilder = new Request.Builder().url(url).put(requestBody);
        // put and post both set the method on the same builder; post is applied last, so the
        // request goes out as a POST.
        Request request = requestBuilder.post(requestBody).build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            // string() reads the whole body; a missing body or non-JSON text throws and lands in
            // the catch.
            String resp = response.body().string();
            JSONObject json = JSONObject.parseObject(resp);
            // A reply that only has httpCode and no code key yields 0 here and counts as a
            // failure.
            if (json.getIntValue("code") != 200) {
                String msg = "kg: 上传训练数据失败：原因: 上传数据接口异常。" + resp;
                throw new BfEngineException(ErrorCode.kg_init_error, msg);
            }
        } catch (Exception e) {
            String msg = String.format("kg: 上传数据失败， 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            throw new BfEngineException(ErrorCode.kg_import_error, msg);
        }
    }

    /**
     * Starts training with a GET on the sandbox trigger; both a non-200 httpCode and any exception
     * end as kg_init_error, the first after being rewrapped by the catch.
     */
    public void trigger_train() throws BfEngineException {
        String url = String.format(trigger_train_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId());
        String resp = HttpUtils.doGet(url);
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 触发训练失败：原因: 接口异常。" + resp;
                throw new BfEngineException(ErrorCode.kg_init_error, msg);
            }
        } catch (Exception e) {
            String msg = String.format("kg: 触发训练失败， 原因: Exception When GET '%s' : %s",
                    url, e.getMessage());
            throw new BfEngineException(ErrorCode.kg_init_error, msg);
        }
    }

    /**
     * Calls the kbqa sync endpoint and only checks that the reply parses as JSON; its content,
     * status fields included, is not inspected, and a parse failure becomes kg_train_error.
     */
    public void sync_data() throws BfEngineException {
        String url = String.format(sync_data_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId());
        String resp = HttpUtils.doGet(url);
        try {
            JSONObject.parseObject(resp);
        } catch (Exception e) {
            String msg = String.format("kg: 同步出话层数据， 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            throw new BfEngineException(ErrorCode.kg_train_error, msg);
        }
    }

    /**
     * Posts with no body and requires the status key to equal success. A reply without status
     * makes getString return null and the equals call throw, which the catch also turns into
     * kg_train_error.
     */
    public void sync_sandbox() throws BfEngineException {
        String url = String.format(sync_sandbox_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId());
        String resp = HttpUtils.doPost(url);
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (!json.getString("status").equals("success")) {
                String msg = "kg: 同步数据失败：原因: 接口异常。" + resp;
                throw new BfEngineException(ErrorCode.kg_train_error, msg);
            }
        } catch (Exception e) {
            String msg = String.format("kg: 同步数据失败， 原因: Exception When POST '%s' : %s",
                    init_url, e.getMessage());
            throw new BfEngineException(ErrorCode.kg_train_error, msg);
        }
    }

    /**
     * Returns true when the step named by wait_type has reached status 2 in the app's sync record.
     * For data {trainingStatus:2, syncStatus:1}, wait_type train gives true, sync gives false and
     * any other wait_type gives false. It is a single check, so a caller waiting for completion
     * has to call it again.
     */
    public boolean status(String wait_type) throws BfEngineException {
        String url = String.format(train_status_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId());
        String resp = HttpUtils.doGet(url);
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 获取状态失败：原因: 接口异常。" + resp;
                throw new BfEngineException(ErrorCode.kg_train_error, msg);
            } else {
                // A 200 reply without data means no record yet and reads as not finished rather
                // than as an error.
                if (!json.containsKey("data")) {
                    return false;
                } else {
                    Integer train_status = json.getJSONObject("data").getInteger("trainingStatus");
                    Integer sync_status = json.getJSONObject("data").getInteger("syncStatus");
                    // Comparing each Integer with 2 unboxes it, so when the field for the asked
                    // step is missing the null throws and the catch reports kg_train_error; the
                    // field for the other step is never unboxed thanks to the short-circuit.
                    if ("train".equals(wait_type) && train_status == 2) {
                        return true;
                    } else if ("sync".equals(wait_type) && sync_status == 2) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            String msg = String.format("kg: 获取状态失败， 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            throw new BfEngineException(ErrorCode.kg_train_error, msg);
        }
    }

    /**
     * Sends the text to the kbqa predict endpoint and turns the reply into an Answer. The reply's
     * response and score are used when the response key is present; otherwise, or when the reply
     * cannot be read, the default built first is returned with score 60 and the failure is only
     * logged, so no checked exception is declared.
     */
    public Answer call(String text, boolean online){
        Answer answer = new Answer("我还在学习", null, 60F);
        String env = "sandbox";
        // online selects the production model; otherwise the sandbox one is queried, the same
        // environment trigger_train trains.
        if(online) {
            env = "production";
        }
        JSONObject param = new JSONObject();
        param.put("userid", "test");
        param.put("sessionid", "test");
        // uniqueid comes from the clock in milliseconds, so two calls in the same millisecond send
        // the same value; userid and sessionid are fixed strings.
        param.put("uniqueid", System.currentTimeMillis() + "");
        param.put("appid", ConfigManager.getInstance().getAppId());
        param.put("env", env);
        param.put("modeltype", "ft");
        param.put("text", text);
        param.put("skg", "on");
        String url = String.format(predict_url,
                ConfigManager.getInstance().getBase_url());
        String resp = HttpUtils.doPost(url, param, new HashMap<>());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if(json.containsKey("response")){
                // getFloatValue yields 0 when score is absent, so a reply with response but no
                // score gives an Answer scored 0.
                answer = new Answer(json.getString("response"), null, json.getFloatValue("score"));
            }
        } catch (Exception e) {
            logger.error(String.format("kg: 同步数据失败， 原因: Exception When POST '%s' : %s",
                    url, e.getMessage()));
        }
        return answer;
    }

    /**
     * Asks whether an entity with this name already exists. A 200 reply lacking data or data.found
     * counts as not found and gives false; a non-200 reply or an unreadable body raises
     * system_error.
     */
    public Boolean check_entity_repeat(String name) throws BfEngineException {
        String url = String.format(check_entity_repeat_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId(),
                name);
        String resp = HttpUtils.doGet(url);
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 检查实体重复失败：原因: 接口异常。" + resp;
                throw new BfEngineException(ErrorCode.system_error, msg);
            } else {
                if (!(json.containsKey("data") && json.getJSONObject("data").containsKey("found"))) {
                    return false;
                } else {
                    // found is returned as read, so a found key holding null comes back as a null
                    // Boolean.
                    return json.getJSONObject("data").getBoolean("found");
                }
            }
        } catch (Exception e) {
            String msg = String.format("kg: 检查实体重复失败， 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            throw new BfEngineException(ErrorCode.system_error, msg);
        }
    }

    /**
     * Fetches entities under the given parent whose name matches the keyword and returns the first
     * row of dataDetail, or null when the key is missing or the array is empty. The synonym
     * helpers call it with parent 0 and read the id of the returned row; its system_error throws
     * propagate out of those helpers.
     */
    public JSONObject load_entity(Integer parent_entity_id, String name) throws BfEngineException {
        String url = String.format(load_entity_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId(),
                parent_entity_id,
                name);
        String resp = HttpUtils.doGet(url);
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 获取实体失败：原因: 接口异常。" + resp;
                throw new BfEngineException(ErrorCode.system_error, msg);
            } else {
                if (!json.containsKey("dataDetail")) {
                    return null;
                } else {
                    JSONArray details = json.getJSONArray("dataDetail");
                    // Only the first row is returned, so when the keyword yields several entities
                    // the one the service lists first is used.
                    if (details.size() > 0) {
                        return json.getJSONArray("dataDetail").getJSONObject(0);
                    } else {
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            String msg = String.format("kg: 获取实体失败， 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            throw new BfEngineException(ErrorCode.system_error, msg);
        }
    }

    /**
     * Creates a root entity with the given name and returns the new id from data.freshEntityId, or
     * -1 when a 200 reply lacks it; non-200 replies and unreadable bodies throw system_error.
     */
    public Integer add_entity(String name) throws BfEngineException {
        JSONObject param = new JSONObject();
        param.put("name", name);
        String url = String.format(add_entity_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId());
        String resp = HttpUtils.doPost(url, param, new HashMap<>());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 新增一级实体失败：原因: 接口异常。" + resp;
                throw new BfEngineException(ErrorCode.system_error, msg);
            } else {
                if (!(json.containsKey("data") && json.getJSONObject("data").containsKey("freshEntityId"))) {
                    return -1;
                } else {
                    return json.getJSONObject("data").getInteger("freshEntityId");
                }
            }
        } catch (Exception e) {
            String msg = String.format("kg: 新增一级实体失败， 原因：" +
                    ": Exception When POST '%s' : %s",
                    url, e.getMessage());
            throw new BfEngineException(ErrorCode.system_error, msg);
        }
    }

    /**
     * Finds a property by name and returns the first item of the data array. Though it declares
     * BfEngineException, every failure path logs and returns null: a non-200 httpCode, a missing
     * data key, and an empty data array, where getJSONObject(0) throws and the catch takes over.
     * The synonym helpers treat null as not a property.
     */
    public JSONObject load_property(String name)  throws BfEngineException {
        String url = String.format(load_property_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId(),
                name);
        String resp = HttpUtils.doGet(url);
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 获取属性失败：原因: 接口异常。" + resp;
                logger.info(msg);
                return null;
            } else {
                if (!json.containsKey("data")) {
                    return null;
                } else {
                    // Only the first item is taken, so a keyword yielding several properties
                    // resolves to whichever the service lists first.
                    return json.getJSONArray("data").getJSONObject(0);
                }
            }
        } catch (Exception e) {
            String msg = String.format("kg: 获取属性失败， 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            logger.error(msg);
            return null;
        }
    }

    /**
     * Creates a property with an empty corpus, an empty slot list and an empty default answer, and
     * returns the id the service puts in data. Every failure is logged and ends at the final -1,
     * as does a 200 reply with no data key.
     */
    public Integer add_property(String name, Integer category, String unit)  throws BfEngineException {
        JSONObject param = new JSONObject();
        param.put("name", name);
        param.put("corpus", new JSONArray());
        param.put("category", category);
        param.put("unit", unit);
        // speech is a JSON string nested in the JSON body, holding an answer text and an empty
        // dimension list; the other writers in this class send the same shape.
        param.put("speech", "{\"answer\":\"\",\"property\":{\"dimension_id_list\":[]}}");
        JSONObject slotInfo = new JSONObject();
        slotInfo.put("url", "");
        slotInfo.put("slotList", new JSONArray());
        param.put("slotInfo", slotInfo);
        // parentId -1 and speechType 201 are fixed for every property created here.
        param.put("parentId", -1);
        param.put("speechType", "201");
        String url = String.format(add_property_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId());
        String resp = HttpUtils.doPost(url, param, new HashMap<>());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 新增屬性失败：原因: 接口异常。" + resp;
                logger.info(msg);
            } else {
                if (json.containsKey("data")) {
                    return json.getInteger("data");
                }
            }
        } catch (Exception e) {
            String msg = String.format("kg: 新增屬性失败， 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            logger.error(msg);
        }
        return -1;
    }

    /**
     * A non-200 reply gives null. Returns the relation of the given property among the entity's
     * rows in data.data; no such row, a missing "data" key or any break along the path gives -1.
     */
    public Integer load_value(Integer entity_id, Integer property_id)  throws BfEngineException {
        String url = String.format(load_relation_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId(),
                entity_id);
        String resp = HttpUtils.doGet(url);
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 获取属性失败：原因: 接口异常。" + resp;
                logger.info(msg);
                return null;
            } else {
                // The rows sit in data.data and are checked in order; the first whose propertyId
                // equals property_id wins.
                if (json.containsKey("data")) {
                    for (Object item : json.getJSONObject("data").getJSONArray("data")) {
                        JSONObject row = (JSONObject) item;
                        // The comparison runs on property_id, so a row lacking propertyId simply
                        // does not match, while a null property_id throws and ends at -1.
                        if (property_id.equals(row.getInteger("propertyId"))) {
                            // A matched row without propertyValue throws here, which the catch
                            // logs before returning -1.
                            return row.getJSONObject("propertyValue").getInteger("entityPropertyValueTable");
                        }
                    }
                }
            }
        } catch (Exception e) {
            String msg = String.format("kg: 获取属性失败， 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            logger.error(msg);
        }
        return -1;
    }

    /**
     * Adds a relation from one entity to one target, sent as one-element arrays under toEntityId
     * and toEntityName. Returns the new relation id from data.id; a 200 reply without it gives -1,
     * and so do non-200 replies and exceptions after logging.
     */
    public Integer add_value(Integer from_entity_id,
                             String from_entity_name,
                             Integer propertyId,
                             String category,
                             Integer to_entity_id,
                             String to_entity_name) throws BfEngineException {
        JSONObject param = new JSONObject();
        param.put("fromEntityId", from_entity_id);
        param.put("fromEntityName", from_entity_name);
        param.put("propertyId", propertyId);
        param.put("category", category);
        JSONArray toEntityId = new JSONArray();
        toEntityId.add(to_entity_id);
        param.put("toEntityId", toEntityId);
        JSONArray toEntityName = new JSONArray();
        toEntityName.add(to_entity_name);
        param.put("toEntityName", toEntityName);
        // The relation is not inherited: isInheritParent false with parent id -1 sent as a string,
        // and subCategory 201 as in the other writers.
        param.put("isInheritParent", false);
        param.put("inheritedParentEntityId", "-1");
        param.put("subCategory", "201");
        String url = String.format(add_relation_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId());
        String resp = HttpUtils.doPost(url, param, new HashMap<>());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 新增值失败：原因: 接口异常。" + resp;
                logger.info(msg);
            } else {
                if (!json.containsKey("data") || !json.getJSONObject("data").containsKey("id")) {
                    return -1;
                } else {
                    return json.getJSONObject("data").getInteger("id");
                }
            }
        } catch (Exception e) {
            String msg = String.format("kg: 新增值失败， 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            logger.error(msg);
            return -1;
        }
        return -1;
    }

    /**
     * Rewrites the relation identified by relation_id with the same body shape add_value sends,
     * plus its id. Returns data.id on success and -1 otherwise, logging the cause.
     */
    public Integer update_value(Integer relation_id,
                                Integer from_entity_id,
                                String from_entity_name,
                                Integer propertyId,
                                Integer category,
                                Integer to_entity_id,
                                String to_entity_name) throws BfEngineException {
        String value = to_entity_name;
        // Category 1 sends the target name as is; any other category wraps it as an answer object,
        // so red with category 2 is sent as the string
        // {"answer":"red","property":{"dimension_id_list":[]}}. The comparison unboxes category,
        // so a null category throws before any request is made.
        if (category != 1) {
            value = "{\"answer\":\"" + to_entity_name + "\",\"property\":{\"dimension_id_list\":[]}}";
        }
        JSONObject param = new JSONObject();
        param.put("id", relation_id);
        param.put("fromEntityId", from_entity_id);
        param.put("fromEntityName", from_entity_name);
        param.put("propertyId", propertyId);
        param.put("category", category);
        JSONArray toEntityId = new JSONArray();
        toEntityId.add(to_entity_id);
        param.put("toEntityId", toEntityId);
        JSONArray toEntityName = new JSONArray();
        toEntityName.add(value);
        param.put("toEntityName", toEntityName);
        param.put("isInheritParent", false);
        param.put("inheritedParentEntityId", "-1");
        param.put("subCategory", "201");
        String url = String.format(update_relation_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId());
        String resp = HttpUtils.doPost(url, param, new HashMap<>());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 更新值失败：原因: 接口异常。" + resp;
                logger.info(msg);
            } else {
                if (!json.containsKey("data") || !json.getJSONObject("data").containsKey("id")) {
                    return -1;
                } else {
                    return json.getJSONObject("data").getInteger("id");
                }
            }
        } catch (Exception e) {
            String msg = String.format("kg: 更新值失败， 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            logger.error(msg);
            return -1;
        }
        return -1;
    }

    /**
     * Builds a JSON array whose "value" field is itself a JSON string, which is why the answer
     * object, and the intro in it, is escaped twice. For intro "hi" the body field is
     * [{"type":"INTRODUCTION","entity":[],"property":[],"value":"{\"answer\":\"hi\",\"property\":{\"dimension_id_list\":[]}}","subCategory":"201"}].
     * Returns true only on httpCode 200. Every failure is logged and gives false, never an
     * exception.
     */
    public Boolean update_entity_intro(Integer entity_id, String intro)  throws BfEngineException {
        // The first toJSONString quotes and escapes intro, the second escapes that result again,
        // and the slice drops the outer quotes. For hi the first call gives "hi" with its quotes,
        // the second wraps and escapes it again, and the slice keeps \"hi\", the form that sits
        // after the escaped answer key; a quote inside intro ends up escaped twice in the same
        // way.
        String answer = JSON.toJSONString(JSON.toJSONString(intro));
        String value = new StringBuilder("[{\"type\":\"INTRODUCTION\",\"entity\":[],\"property\":[],\"value\":\"{\\\"answer\\\":")
                .append(answer, 1, answer.length() - 1)
                .append(",\\\"property\\\":{\\\"dimension_id_list\\\":[]}}\",")
                .append("\"subCategory\":\"201\"}]")
                .toString();
        JSONObject param = new JSONObject();
        // The service gets the whole array as one string under value, not as nested JSON.
        param.put("value", value);
        String url = String.format(update_entity_intro_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId(),
                entity_id);
        String resp = HttpUtils.doPost(url, param, new HashMap<>());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 更新实体简介失败：原因: 接口异常。" + resp;
                logger.info(msg);
            } else {
                return true;
            }
        } catch (Exception e) {
            String msg = String.format("kg: 更新实体简介失败， 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            logger.error(msg);
        }
        return false;
    }

    /**
     * Builds the same twice-escaped INTRODUCTION array as update_entity_intro and sends it as
     * introduction next to the property id. Returns true only on httpCode 200; failures are logged
     * and give false.
     */
    public Boolean update_property_intro(Integer property_id, String intro)  throws BfEngineException {
        String answer = JSON.toJSONString(JSON.toJSONString(intro));
        String value = new StringBuilder("[{\"type\":\"INTRODUCTION\",\"entity\":[],\"property\":[],\"value\":\"{\\\"answer\\\":")
                .append(answer, 1, answer.length() - 1)
                .append(",\\\"property\\\":{\\\"dimension_id_list\\\":[]}}\",")
                .append("\"subCategory\":\"201\"}]")
                .toString();
        JSONObject param = new JSONObject();
        param.put("propertyId", property_id);
        param.put("introduction", value);
        String url = String.format(update_property_intro_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId());
        String resp = HttpUtils.doPost(url, param, new HashMap<>());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 更新属性简介失败：原因: 接口异常。" + resp;
                logger.info(msg);
            } else {
                return true;
            }
        } catch (Exception e) {
            String msg = String.format("kg: 更新属性简介失败， 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            logger.error(msg);
        }
        return false;
    }

    /**
     * Resends a property's stored fields with a new corpus, posting to the per-property path keyed
     * by its id. property is expected to be a row such as load_property returns, carrying name,
     * category, unit, speech, speechType and id, and the corpus argument is sent in place of the
     * stored one. Returns true only on httpCode 200.
     */
    public Boolean add_property_corpus(JSONObject property, String corpus)  throws BfEngineException {
        JSONObject param = new JSONObject();
        param.put("name", property.getString("name"));
        param.put("corpus", corpus);
        param.put("category", property.getInteger("category"));
        param.put("unit", property.getString("unit"));
        param.put("speech", property.getString("speech"));
        JSONObject slotInfo = new JSONObject();
        slotInfo.put("url", "");
        slotInfo.put("slotList", new JSONArray());
        param.put("slotInfo", slotInfo);
        param.put("parentId", -1);
        param.put("speechType", property.getString("speechType"));
        // A property object without id formats the id slot as null and the request still goes out.
        String url = String.format(add_property_corpus_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId(),
                property.getInteger("id"));
        String resp = HttpUtils.doPost(url, param, new HashMap<>());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 新增属性语料失败：原因: 接口异常。" + resp;
                logger.info(msg);
            } else {
                return true;
            }
        } catch (Exception e) {
            String msg = String.format("kg: 更新属性简介失败， 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            logger.error(msg);
        }
        return false;
    }

    /**
     * Sends the same request as add_property_corpus, except the stored corpus is kept and speech
     * is rebuilt from the given text as an answer object. Returns true only on httpCode 200;
     * failures are logged and give false.
     */
    public Boolean update_property_speech(JSONObject property, String speech)  throws BfEngineException {
        JSONObject param = new JSONObject();
        param.put("name", property.getString("name"));
        param.put("corpus", property.getString("corpus"));
        param.put("category", property.getInteger("category"));
        param.put("unit", property.getString("unit"));
        param.put("speech", "{\"answer\":\"" + speech + "\",\"property\":{\"dimension_id_list\":[]}}");
        JSONObject slotInfo = new JSONObject();
        slotInfo.put("url", "");
        slotInfo.put("slotList", new JSONArray());
        param.put("slotInfo", slotInfo);
        param.put("parentId", -1);
        param.put("speechType", property.getString("speechType"));
        String url = String.format(add_property_corpus_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId(),
                property.getInteger("id"));
        String resp = HttpUtils.doPost(url, param, new HashMap<>());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 更新属性话术失败：原因: 接口异常。" + resp;
                logger.info(msg);
            } else {
                return true;
            }
        } catch (Exception e) {
            String msg = String.format("kg: 更新属性话术失败， 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            logger.error(msg);
        }
        return false;
    }

    /**
     * Returns the synonym record of one entity or property as a JSON string, or null when the
     * reply is not 200, lacks data, or cannot be read. The add helpers use a non-empty result to
     * decide between adding and updating.
     */
    private String _get_wordbank_synonym(String type, Integer object_id) throws BfEngineException {
        String url = String.format(wordbank_get_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId(),
                type, object_id);
        String resp = HttpUtils.doGet(url);
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 查询同义词失败：原因: 接口异常。" + resp;
                logger.info(msg);
                return null;
            } else {
                if (!json.containsKey("data")) {
                    return null;
                } else {
                    return json.getJSONObject("data").toJSONString();
                }
            }
        } catch (Exception e) {
            String msg = String.format("kg: return null;， 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            logger.error(msg);
            return null;
        }
    }

    public Boolean add_word_synonym(String word_name, JSONArray synonym) throws BfEngineException {
        // stops at the first kind of word that saves successfully
        if (_add_entity_synonym(word_name, synonym) || _add_property_synonym(word_name, synonym)
                || _add_value_synonym(word_name, synonym)) {
            return true;
        }
        return false;
    }

    /**
     * Tries entity, then property, then value, and stops at the first that saves; true means one
     * of them succeeded, false that none did.
     */
    public Boolean update_word_synonym(String word_name, JSONArray synonym) throws BfEngineException {
        if (_update_entity_synonym(word_name, synonym) || _update_property_synonym(word_name, synonym)
                || _update_value_synonym(word_name, synonym)) {
            return true;
        }
        return false;
    }

    public Boolean delete_word_synonym(String word_name) throws BfEngineException {
        // Same order for deletion, so a word that is both a root entity and a property loses only
        // its entity synonyms when that delete succeeds.
        if (_delete_entity_synonym(word_name) || _delete_property_synonym(word_name)
                || _delete_value_synonym(word_name)) {
            return true;
        }
        return false;
    }

    /**
     * Same entity, property, value order: true when the word has synonyms as any of them.
     */
    public Boolean get_word_synonym(String word_name) throws BfEngineException {
        // The value check is reached only when neither an entity nor a property record came back;
        // _get_value_synonym never returns null, so the unboxing is sound.
        return StringUtils.isNotEmpty(_get_entity_synonym(word_name))
                || StringUtils.isNotEmpty(_get_property_synonym(word_name)) || _get_value_synonym(word_name);
    }

    /**
     * Looks the word up among root entities (parent 0); if found and a synonym record already
     * exists it hands over to _update_entity_synonym, which loads the entity again, otherwise it
     * posts a new record. false covers both an unknown word and a failed save, so add_word_synonym
     * moves on to properties in either case.
     */
    private boolean _add_entity_synonym(String entity_name, JSONArray synonym) throws BfEngineException {
        JSONObject entity_object = load_entity(0, entity_name);
        // A row without id is treated the same as no entity.
        if ((entity_object != null)  && entity_object.containsKey("id")) {
            Integer entity_id = entity_object.getInteger("id");
            String entity_exist =  _get_wordbank_synonym("entity", entity_id);
            if (StringUtils.isNotEmpty(entity_exist)) {
                return _update_entity_synonym(entity_name, synonym);
            }
            String url = String.format(wordbank_add_url,
                    ConfigManager.getInstance().getBase_url(),
                    ConfigManager.getInstance().getAppId(),
                    entity_id,
                    "entity");
            JSONObject param = new JSONObject();
            param.put("id", entity_id);
            param.put("synonym", synonym);
            String resp = HttpUtils.doPost(url, param, new HashMap<>());
            try {
                JSONObject json = JSONObject.parseObject(resp);
                if (json.getIntValue("httpCode") != 200) {
                    String msg = "kg: 保存实体同义词失败：原因: 接口异常。" + resp;
                    logger.info(msg);
                } else {
                    return true;
                }
            } catch (Exception e) {
                String msg = String.format("kg: 保存实体同义词失败， 原因: Exception When POST '%s' : %s",
                        url, e.getMessage());
                logger.error(msg);
            }
        }
        return false;
    }

    /**
     * Replaces the synonyms of a root entity with a PUT whose body is the id and the full synonym
     * array; returns false when the word is not a root entity or the service does not answer 200.
     */
    private boolean _update_entity_synonym(String entity_name, JSONArray synonym) throws BfEngineException {
        JSONObject entity_object = load_entity(0, entity_name);
        if ((entity_object != null)  && entity_object.containsKey("id")) {
            Integer entity_id = entity_object.getInteger("id");
            String url = String.format(wordbank_update_url,
                    ConfigManager.getInstance().getBase_url(),
                    ConfigManager.getInstance().getAppId(),
                    entity_id,
                    "entity");
            JSONObject param = new JSONObject();
            param.put("id", entity_id);
            param.put("synonym", synonym);
            // doPut takes its body as a string, so the object is serialized here; the POST calls
            // take the JSONObject itself.
            String resp = HttpUtils.doPut(url, param.toJSONString(), new HashMap<>());
            try {
                JSONObject json = JSONObject.parseObject(resp);
                if (json.getIntValue("httpCode") != 200) {
                    String msg = "kg: 保存实体同义词失败：原因: 接口异常。" + resp;
                    logger.info(msg);
                } else {
                    return true;
                }
            } catch (Exception e) {
                String msg = String.format("kg: 保存实体同义词失败， 原因: Exception When POST '%s' : %s",
                        url, e.getMessage());
                logger.error(msg);
            }
        }
        return false;
    }

    /**
     * Deletes the synonym record of a root entity; the DELETE carries an empty JSON object because
     * the id and type are in the URL.
     */
    private boolean _delete_entity_synonym(String entity_name) throws BfEngineException {
        JSONObject entity_object = load_entity(0, entity_name);
        if ((entity_object != null)  && entity_object.containsKey("id")) {
            Integer entity_id = entity_object.getInteger("id");
            String url = String.format(wordbank_delete_url,
                    ConfigManager.getInstance().getBase_url(),
                    ConfigManager.getInstance().getAppId(),
                    entity_id,
                    "entity");
            String resp = HttpUtils.doDelete(url, "{}", new HashMap<>());
            try {
                JSONObject json = JSONObject.parseObject(resp);
                if (json.getIntValue("httpCode") != 200) {
                    String msg = "kg: 删除实体同义词失败：原因: 接口异常。" + resp;
                    logger.info(msg);
                } else {
                    return true;
                }
            } catch (Exception e) {
                String msg = String.format("kg: 删除实体同义词失败， 原因: Exception When POST '%s' : %s",
                        url, e.getMessage());
                logger.error(msg);
            }
        }
        return false;
    }

    /**
     * Returns the stored record text, or null when the word is not a root entity or no record came
     * back.
     */
    private String _get_entity_synonym(String entity_name) throws BfEngineException {
        JSONObject entity_object = load_entity(0, entity_name);
        if ((entity_object != null)  && entity_object.containsKey("id")) {
            Integer entity_id = entity_object.getInteger("id");
            return _get_wordbank_synonym("entity", entity_id);
        }
        return null;
    }

    /**
     * Property counterpart of _add_entity_synonym: the word is resolved with load_property, which
     * never throws, then added or handed over to update by the same existing-record test.
     */
    private boolean _add_property_synonym(String property_name, JSONArray synonym) throws BfEngineException {
        JSONObject property_object = load_property(property_name);
        if (property_object == null) {
            return false;
        }
        // Only a null object is rejected above; a row without id leaves property_id null, which
        // String.format writes as null in the URLs.
        Integer property_id = property_object.getInteger("id");
        String entity_exist =  _get_wordbank_synonym("property", property_id);
        if (StringUtils.isNotEmpty(entity_exist)) {
            return _update_property_synonym(property_name, synonym);
        }
        String url = String.format(wordbank_add_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId(),
                property_id,
                "property");
        JSONObject param = new JSONObject();
        param.put("id", property_id);
        param.put("synonym", synonym);
        String resp = HttpUtils.doPost(url, param, new HashMap<>());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 保存属性同义词失败：原因: 接口异常。" + resp;
                logger.info(msg);
            } else {
                return true;
            }
        } catch (Exception e) {
            String msg = String.format("kg: 保存属性同义词失败： 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            logger.error(msg);
        }
        return false;
    }

    /**
     * Replaces the synonyms of a property by PUT, in the same body shape as the entity update;
     * false when the name is not a property or the reply is not 200.
     */
    private boolean _update_property_synonym(String property_name, JSONArray synonym) throws BfEngineException {
        JSONObject property_object = load_property(property_name);
        if (property_object == null) {
            return false;
        }
        Integer property_id = property_object.getInteger("id");
        String url = String.format(wordbank_update_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId(),
                property_id,
                "property");
        JSONObject param = new JSONObject();
        param.put("id", property_id);
        param.put("synonym", synonym);
        String resp = HttpUtils.doPut(url, param.toJSONString(), new HashMap<>());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 保存属性同义词失败：原因: 接口异常。" + resp;
                logger.info(msg);
            } else {
                return true;
            }
        } catch (Exception e) {
            String msg = String.format("kg: 保存属性同义词失败： 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            logger.error(msg);
        }
        return false;
    }

    /**
     * Deletes a property's synonym record with an empty JSON body, the id and type being in the
     * URL.
     */
    private boolean _delete_property_synonym(String property_name) throws BfEngineException {
        JSONObject property_object = load_property(property_name);
        if (property_object == null) {
            return false;
        }
        Integer property_id = property_object.getInteger("id");
        String url = String.format(wordbank_delete_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId(),
                property_id,
                "property");
        String resp = HttpUtils.doDelete(url, "{}", new HashMap<>());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 删除属性同义词失败：原因: 接口异常。" + resp;
                logger.info(msg);
            } else {
                return true;
            }
        } catch (Exception e) {
            String msg = String.format("kg: 删除属性同义词失败： 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            logger.error(msg);
        }
        return false;
    }

    /**
     * Returns the stored record text, or null when the name is not a property or no record came
     * back.
     */
    private String _get_property_synonym(String property_name) throws BfEngineException {
        JSONObject property_object = load_property(property_name);
        if (property_object == null) {
            return null;
        }
        Integer property_id = property_object.getInteger("id");
        return  _get_wordbank_synonym("property", property_id);
    }

    /**
     * Fetches the app's whole keyword synonym list and reports whether value_name is one of its
     * elements. contains compares by equals, so only an element equal to the name string counts;
     * if the entries were objects, a plain name would not match them. Every failure is logged and
     * gives false, which callers read as no record.
     */
    private Boolean _get_value_synonym(String value_name) throws BfEngineException {
        String url = String.format(wordbank_value_get_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId());
        String resp = HttpUtils.doGet(url);
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 查询值同义词失败：原因: 接口异常。" + resp;
                logger.info(msg);
                return false;
            } else {
                if (json.containsKey("data")) {
                    JSONArray arr = json.getJSONArray("data");
                    return arr.contains(value_name);
                }
            }
        } catch (Exception e) {
            String msg = String.format("kg: 查询值同义词失败， 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            logger.error(msg);
        }
        return false;
    }

    /**
     * Switches to update when the name already appears in the list, otherwise posts the name with
     * its synonyms. It does not first resolve the word as the entity and property helpers do, so
     * as the last step of add_word_synonym it is tried for any word the other two did not save.
     */
    private boolean _add_value_synonym(String value_name, JSONArray synonym) throws BfEngineException {
        boolean synonymExist =  _get_value_synonym(value_name);
        if (synonymExist) {
            return _update_value_synonym(value_name, synonym);
        }
        String url = String.format(wordbank_value_add_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId());
        JSONObject param = new JSONObject();
        param.put("name", value_name);
        param.put("synonym", synonym);
        String resp = HttpUtils.doPost(url, param, new HashMap<>());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 新增值同义词失败：原因: 接口异常。" + resp;
                logger.info(msg);
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            String msg = String.format("kg: 新增值同义词失败： 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            logger.error(msg);
        }
        return false;
    }

    private boolean _update_value_synonym(String value_name, JSONArray synonym) throws BfEngineException {
        String url = String.format(wordbank_value_update_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId());
        JSONObject param = new JSONObject();
        param.put("name", value_name);
        param.put("synonym", synonym);
        // The value update is a POST, where the entity and property updates use PUT.
        String resp = HttpUtils.doPost(url, param, new HashMap<>());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 更新值同义词失败：原因: 接口异常。" + resp;
                logger.info(msg);
            } else {
                return true;
            }
        } catch (Exception e) {
            String msg = String.format("kg: 更新值同义词失败： 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            logger.error(msg);
        }
        return false;
    }

    /**
     * The name goes in the DELETE body, serialized to a string, since this URL carries no object
     * id.
     */
    private boolean _delete_value_synonym(String value_name) throws BfEngineException {
        String url = String.format(wordbank_value_delete_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId());
        JSONObject param = new JSONObject();
        param.put("name", value_name);
        String resp = HttpUtils.doDelete(url, param.toJSONString(), new HashMap<>());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 删除值同义失败：原因: 接口异常。" + resp;
                logger.info(msg);
            } else {
                return true;
            }
        } catch (Exception e) {
            String msg = String.format("kg: 删除值同义失败： 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            logger.error(msg);
        }
        return false;
    }

    /**
     * Lists the per-entity settings of a property, found by property name, and returns the row
     * whose entityName equals entity_name. Returns null when no row matches, when the reply is not
     * 200 or lacks data.result, or when anything throws, a null entity_name included.
     */
    public JSONObject load_extra_property(String property_name, String entity_name) {
        String url = String.format(load_extra_property_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId(),
                property_name);
        String resp = HttpUtils.doGet(url);
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 获取特殊属性失败：原因: 接口异常。" + resp;
                logger.info(msg);
            } else {
                if (json.containsKey("data")) {
                    if (json.getJSONObject("data").containsKey("result")) {
                        JSONArray array = json.getJSONObject("data").getJSONArray("result");
                        for (int i = 0; i < array.size(); i++) {
                            JSONObject result = array.getJSONObject(i);
                            if (entity_name.equals(result.getString("entityName"))) {
                                return result;
                            }
                        }
                        // An empty or non-matching result returns null here without falling
                        // through to the final return.
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            String msg = String.format("kg: 获取特殊属性失败： 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            logger.error(msg);
        }
        return null;
    }

    /**
     * Posts one per-entity setting for a property: the entity id, category, unit, an empty default
     * answer and empty extra content. The extraProperties key of the body holds that single
     * object, while the object's own extraProperties field is an empty array. Returns true only on
     * httpCode 200.
     */
    public Boolean add_extra_property(Integer property_id, Integer entity_id, Integer category, String unit) throws BfEngineException {
        String url = String.format(update_extra_property_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId());
        JSONObject param = new JSONObject();
        param.put("propertyId", property_id);
        JSONArray extraProperties = new JSONArray();
        JSONObject extraPropertie = new JSONObject();
        extraPropertie.put("entityId", entity_id);
        extraPropertie.put("category", category);
        extraPropertie.put("unit", unit);
        extraPropertie.put("speech", "{\"answer\":\"\",\"property\":{\"dimension_id_list\":[]}}");
        extraPropertie.put("speechType", "201");
        extraPropertie.put("extra_content", new JSONObject());
        extraPropertie.put("extraProperties", extraProperties);
        param.put("extraProperties", extraPropertie);
        String resp = HttpUtils.doPost(url, param, new HashMap<>());
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 新增特殊属性失败：原因: 接口异常。" + resp;
                logger.info(msg);
            } else {
                return true;
            }
        } catch (Exception e) {
            String msg = String.format("kg: 新增特殊属性失败： 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            logger.error(msg);
        }
        return false;
    }

    /**
     * Reads the per-entity rows of a property by name, edits every row whose entityName matches
     * and posts each edited row back to the update endpoint. Returns false as soon as one post
     * fails and true once the loop ends, even when no row matched; a non-200 first reply, a reply
     * without data.result or any exception gives false.
     */
    public Boolean update_extra_property(String property_name, String entity_name, Integer category, String unit) throws BfEngineException {
        String url = String.format(load_extra_property_url,
                ConfigManager.getInstance().getBase_url(),
                ConfigManager.getInstance().getAppId(),
                property_name);
        JSONObject param = new JSONObject();
        // The zero propertyId is a placeholder; each matching row writes its own propertyId into
        // param before it is posted.
        param.put("propertyId", 0);
        JSONArray extraProperties = new JSONArray();
        JSONObject extraPropertie = new JSONObject();
        extraPropertie.put("entityId", 0);
        extraPropertie.put("category", category);
        extraPropertie.put("unit", unit);
        extraPropertie.put("speech", "{\"answer\":\"\",\"property\":{\"dimension_id_list\":[]}}");
        extraPropertie.put("speechType", "201");
        extraPropertie.put("extra_content", new JSONObject());
        extraPropertie.put("extraProperties", extraProperties);
        String resp = HttpUtils.doGet(url);
        try {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getIntValue("httpCode") != 200) {
                String msg = "kg: 获取特殊属性失败：原因: 接口异常。" + resp;
                logger.info(msg);
            } else {
                if (json.containsKey("data")) {
                    if (json.getJSONObject("data").containsKey("result")) {
                        JSONArray results = json.getJSONObject("data").getJSONArray("result");
                        for (int i = 0; i < results.size(); i++) {
                            JSONObject obj = results.getJSONObject(i);
                            if (entity_name.equals(obj.getString("entityName"))) {
                                // The row from the read is changed in place: new category and
                                // unit, and extraContent copied under the extra_content key that
                                // add_extra_property also sends, while the row's other fields go
                                // back as the service returned them.
                                obj.put("category", category);
                                obj.put("unit", unit);
                                obj.put("extra_content", obj.get("extraContent"));
                                param.put("propertyId", obj.get("propertyId"));
                                param.put("extraProperties", obj);
                                // param is reused across iterations, so each post overwrites the
                                // previous row's propertyId and extraProperties.
                                resp = HttpUtils.doPost(String.format(update_extra_property_url, ConfigManager.getInstance().getBase_url(),
                                        ConfigManager.getInstance().getAppId()), param, new HashMap<>());
                                // resp and json are reassigned to the update reply, so the non-200
                                // check and its message refer to this post rather than to the
                                // earlier read.
                                json = JSONObject.parseObject(resp);
                                if (json.getIntValue("httpCode") != 200) {
                                    String msg = "kg: 更新特殊属性失败：原因: 接口异常。" + resp;
                                    logger.info(msg);
                                    return false;
                                }
                            }
                        }
                        // Reached after all rows are handled; zero matches also land here and
                        // report true.
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            String msg = String.format("kg: 更新特殊属性失败： 原因: Exception When POST '%s' : %s",
                    url, e.getMessage());
            logger.error(msg);
        }
        return false;
    }

}
