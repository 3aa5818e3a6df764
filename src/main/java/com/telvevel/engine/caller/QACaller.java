/*
 * Static HTTP client for a question-and-answer service whose endpoints all hang off the configured
 * base URL. It uploads and downloads data files, starts and polls training and release jobs, and
 * creates, lists, updates and deletes questions, their corpus entries, answers and tags. Each call
 * builds a fastjson body or a formatted URL, sends it through HttpUtils or OkHttp with the headers
 * from getReqHeader, and treats a response whose code field is not 0 as failure. Inside the try
 * blocks, failures are turned into null, -1, 0, false or an empty array, depending on the method.
 * Jobs are started by upload, train and publish, which return the response's data field, and are
 * followed with the matching status method, which formats that value into its URL.
 */
package com.telvevel.engine.caller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvevel.engine.client.HttpUtils;
import com.telvevel.engine.client.qa.UploadRequest;
import com.telvevel.engine.config.ConfigManager;
import com.telvevel.engine.emuns.QuestionType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class QACaller extends CallerBase {
	
	/**
	 * Read once when the class loads, and every URL below is concatenated from it at that moment,
	 * so a base URL changed in ConfigManager afterwards does not reach these endpoints.
	 */
	final private static String dac_url = ConfigManager.getInstance().getBase_url();
	
	final private static String upload_faq_upload_url = dac_url + "/ssm/dac/upload";
	/**
	 * The %s placeholders in this and the other templates are filled by String.format at call
	 * time; for example, data id 7 gives the base URL followed by /ssm/dac/upload/7.
	 */
	final private static String upload_faq_upload_status_url = dac_url + "/ssm/dac/upload/%s";
	final private static String upload_faq_train_url = dac_url + "/ssm/dac/train";
	final private static String upload_faq_train_status_url = dac_url + "/ssm/dac/trainhistory/%s";
	final private static String upload_faq_json_sq_url = dac_url + "/ssm/dac/sq";
	final private static String upload_faq_json_lq_url = dac_url + "/ssm/dac/lq";
	final private static String upload_faq_json_answer_url = dac_url + "/ssm/dac/answer";
	final private static String upload_faq_json_publish_url = dac_url + "/ssm/dac/release/online";
	final private static String upload_faq_json_publish_status_url = dac_url + "/ssm/dac/release/progress/%s";
	final private static String upload_faq_json_tag_url = dac_url + "/ssm/dac/tag";
	final private static String download_faq_download_url = dac_url + "/ssm/dac/download?type=%s";
	final private static String download_faq_download_export_url = dac_url + "/ssm/dac/common/minio/excelfile?filename=%s";
	
	final private static String search_faq_json_question_list_url = dac_url + "/ssm/dac/info";
	final private static String search_faq_json_corpus_list_url = dac_url + "/ssm/dac/lq/%s";
	final private static String search_faq_json_related_sq_list_url = dac_url + "/ssm/dac/sq/related_candidate";
		
	
	/**
	 * Sends the file together with the request's mode, type and comment as one multipart form, and
	 * returns the integer data field, or null when the code is not 0 or any step throws.
	 */
	public static Integer upload(UploadRequest uploadRequest, String fileName) {
		RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), uploadRequest.getReqBody());
		OkHttpClient mOkHttpClient = new OkHttpClient();
		File f = new File(fileName);
		RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), f);
		// The multipart form built here replaces the JSON body assigned above, so only these four
		// form fields are sent.
		body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("file", f.getName(), fileBody)
				.addFormDataPart("mode", uploadRequest.getMode().toString())
				.addFormDataPart("type", uploadRequest.getType().toString())
				.addFormDataPart("comment", uploadRequest.getComment())
				.build();
		Request.Builder builder = new Request.Builder().url(upload_faq_upload_url).put(body);
		// Headers are added before build so that every entry from getReqHeader is on the request.
		getReqHeader().forEach((key, value)-> builder.addHeader(key,value));
		// post is the last method call on the builder, so the request goes out as a POST carrying
		// the multipart body.
		Request request = builder.post(body).build();
		Response response = null;
		try {
			response = mOkHttpClient.newCall(request).execute();
			// A parse error, an empty body or a missing field all land in the catch, which prints
			// the trace and falls through to the null return.
			String resp = response.body().string();
	        JSONObject json = JSONObject.parseObject(resp);
	        if (json.getIntValue("code") != 0) {
	        	return null;
	        }
	        return json.getInteger("data");
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}
	
	/**
	 * Returns the progress value under data, or -1 when the code is not 0, data is absent or the
	 * response cannot be parsed, so -1 serves as the failure marker.
	 */
	public static int upload_status(Integer data_id) {
		String url = String.format(upload_faq_upload_status_url, data_id);
        String resp = HttpUtils.doGet(url, getReqHeader());
		try {
			JSONObject json = JSONObject.parseObject(resp);
	        if (json.getIntValue("code") != 0) {
	        	return -1;
	        }
	        return json.getJSONObject("data").getIntValue("progress");
		} catch (Exception e) {
			return -1;
		} 
	}
	
	/**
	 * Asks the server to prepare an export of the given question type and returns the data string,
	 * or null on any failure.
	 */
	public static String download_launch(QuestionType data_type) {
		String url = String.format(download_faq_download_url, data_type.toString());
        String resp = HttpUtils.doGet(url, getReqHeader());
		try {
			JSONObject json = JSONObject.parseObject(resp);
	        if (json.getIntValue("code") != 0) {
	        	return null;
	        }
	        return json.getString("data");
		} catch (Exception e) {
			return null;
		} 
	}
	
	/**
	 * Streams the exported file to file_path, replacing any existing file. Returns false when the
	 * response is missing or not 200, or the file cannot be written; a partial file may remain.
	 */
	public static boolean download(String file_path, String service_file_path) {
		String url = String.format(download_faq_download_export_url, service_file_path);
	    Response resp = HttpUtils.doGet(url, null, getReqHeader());
	    File file = new File(file_path);
	    InputStream is = null;
		byte[] buf = new byte[2048];
		int len = 0;
		FileOutputStream fos = null;
		try {
		    is = resp.body().byteStream();
		    // The status is checked only after the body stream has been taken, so on a non-200
		    // reply the finally block still closes that stream.
		    if (resp.code() != 200) {
		        return false;
		    }
	        fos = new FileOutputStream(file);
	        // Copies in 2048-byte chunks until read returns -1 at the end of the stream.
	        while ((len = is.read(buf)) != -1) {
	            fos.write(buf, 0, len);
	        }
	        fos.flush();
	        return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
	        // Close failures are swallowed so they cannot change the return value already chosen.
	        try {
	            if (is != null)
	                is.close();
	            if (fos != null)
	                fos.close();
	        } catch (IOException e) {
	        }
	    }
		return false;
	}
	
	/**
	 * Builds the question body from the input and returns the new id from data. For
	 * {"sq":"Q","answer":["a1","a2"]} the body gets category_id -1, an empty tag_id_list, and two
	 * answers, each with empty start and end times, period_type 0, no related ids and an empty
	 * dimension list.
	 */
	public static Integer upload_json_sq(JSONObject json) {
		JSONObject reqData = new JSONObject();
		JSONArray answers = new JSONArray();
		reqData.put("sq", json.getString("sq"));
		reqData.put("category_id", json.containsKey("category_id") ? json.getInteger("category_id") : -1);
		reqData.put("tag_id_list", json.containsKey("tag_id_list") ? json.getJSONArray("tag_id_list") : new JSONArray());
		reqData.put("answers", answers);
		// The answer array is read here, before the try, so input without it throws out of this
		// method instead of returning null.
		for (int i = 0; i < json.getJSONArray("answer").size(); i++) {
			JSONObject answer = new JSONObject();
			answers.add(answer);
			JSONObject property = new JSONObject();
			property.put("dimension_id_list", new JSONArray());
			answer.put("answer", json.getJSONArray("answer").getString(i));
			answer.put("start_time", "");
			answer.put("end_time", "");
			answer.put("period_type", 0);
			answer.put("related_sq_id_list", new JSONArray());
			answer.put("property", property);
		}
		
		String url = upload_faq_json_sq_url;
        String resp = HttpUtils.doPost(url, reqData, getReqHeader());
		try {
			JSONObject result = JSONObject.parseObject(resp);
	        if (result.getIntValue("code") != 0) {
	        	return null;
	        }
	        return result.getJSONObject("data").getInteger("id");
		} catch (Exception e) {
			return null;
		}        
	}
	
	/**
	 * Wraps every string of the input's lq array into one record tied to sqId; for sqId 5 and lq
	 * ["a","b"] the body is {records:[{sq_id:5,lq_list:[{lq:"a"},{lq:"b"}]}]}. Returns true only
	 * when the code is 0.
	 */
	public static boolean upload_json_lq(Integer sqId, JSONObject json) {
		JSONObject reqData = new JSONObject();
		JSONArray records = new JSONArray();
		reqData.put("records", records);
		JSONObject record = new JSONObject();
		records.add(record);
		JSONArray lq_list = new JSONArray();
		record.put("sq_id", sqId);
		record.put("lq_list", lq_list);
		for (int j = 0; j < json.getJSONArray("lq").size(); j++) {
			JSONObject lq = new JSONObject();
			lq.put("lq", json.getJSONArray("lq").getString(j));
			lq_list.add(lq);
		}
		
		String url = upload_faq_json_lq_url;
        String resp = HttpUtils.doPost(url, reqData, getReqHeader());
		try {
			JSONObject result = JSONObject.parseObject(resp);
	        if (result.getIntValue("code") != 0) {
	        	return false;
	        }
	        return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * String.format with no arguments returns the template unchanged; the job is started with a
	 * GET, and its id comes back as the data string.
	 */
	public static String train() {
		String url = String.format(upload_faq_train_url);
        String resp = HttpUtils.doGet(url, getReqHeader());
		try {
			JSONObject json = JSONObject.parseObject(resp);
			if (json.getIntValue("code") != 0) {
				return null;
			}
			return json.getString("data");
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns the progress under data, or null on a nonzero code or any parse failure.
	 */
	public static Integer train_status(String train_id) {
		String url = String.format(upload_faq_train_status_url, train_id);
		String resp = HttpUtils.doGet(url, getReqHeader());
		try {
			JSONObject json = JSONObject.parseObject(resp);
			if (json.getIntValue("code") != 0) {
				return null;
			}
			return json.getJSONObject("data").getIntValue("progress");
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns the data integer on code 0. Code -9 is returned as -9, distinct from the null used
	 * for every other code and for errors.
	 */
	public static Integer publish() {
		String url = String.format(upload_faq_json_publish_url);
		String resp = HttpUtils.doGet(url, getReqHeader());
		try {
			JSONObject json = JSONObject.parseObject(resp);
			if (json.getIntValue("code") == 0) {
				return json.getInteger("data");
			} else if (json.getIntValue("code") == -9) {
				return -9;
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
		
	}
	
	/**
	 * Returns the data integer itself rather than a progress field, and 0 when the code is not 0
	 * or parsing fails, so a failed poll reads the same as a data value of 0.
	 */
	public static int publish_status(Integer publish_id) {
		String url = String.format(upload_faq_json_publish_status_url, publish_id);
		String resp = HttpUtils.doGet(url, getReqHeader());
		try {
			JSONObject json = JSONObject.parseObject(resp);
			if(json.getIntValue("code") != 0) {
				return 0;
			}
			return json.getInteger("data");
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Posts a tag with only a name and returns the new id under data, or 0 on any failure.
	 */
	public static int qa_tag_add(String name) {
		JSONObject data = new JSONObject();
		data.put("name", name);
		
		String url = upload_faq_json_tag_url;
        String resp = HttpUtils.doPost(url, data, getReqHeader());
        try {
	        JSONObject json = JSONObject.parseObject(resp);
	        if (json.getIntValue("code") != 0) {
	        	return 0;
	        }
	        return json.getJSONObject("data").getIntValue("id");
        } catch (Exception e) {
        	return 0;
        }
	}
	
	/**
	 * Returns the data array of tags, or a new empty array on a nonzero code or any error.
	 */
	public static JSONArray qa_tag_list(){
		String url = String.format(upload_faq_json_tag_url);
		String resp = HttpUtils.doGet(url,  getReqHeader());
		try {
			JSONObject json = JSONObject.parseObject(resp);
			if (json.getIntValue("code") == 0) {
				return json.getJSONArray("data");
			}
		} catch (Exception e) {
		}
		return new JSONArray();
	}
	
	/**
	 * Makes one sq_list call and then one lq_list call per returned question, adding each
	 * question's entries under corpus in place. A question whose lookup fails gets an empty array.
	 */
	public static JSONArray qa_list(String field){
		JSONArray array = sq_list(field);
		for (Object object : array) {
			JSONObject json = (JSONObject)object;
			json.put("corpus", lq_list(json.getInteger("id")));
		}
		return array;
	}
	
	/**
	 * Posts a single search entry with an empty keyword on the given field, and returns the data
	 * array or an empty one on any failure.
	 */
	public static JSONArray sq_list(String field) {
		JSONObject data = new JSONObject();
		JSONArray searchs = new JSONArray();
		data.put("search", searchs);
		JSONObject search = new JSONObject();
		search.put("keyword", "");
		search.put("field", field);
		searchs.add(search);
		
		String url = search_faq_json_question_list_url;
        String resp = HttpUtils.doPost(url, data, getReqHeader());
        try {
	        JSONObject json = JSONObject.parseObject(resp);
	        if (json.getIntValue("code") == 0) {
	        	return json.getJSONArray("data");
	        }
        } catch (Exception e) {
        	
        }
        return new JSONArray();
	}
	
	/**
	 * Returns the list array nested under data for one question id, or an empty array on failure.
	 */
	public static JSONArray lq_list(Integer qa_id){
		String url = String.format(search_faq_json_corpus_list_url, qa_id);
		String resp = HttpUtils.doGet(url,  getReqHeader());
		try {
			JSONObject json = JSONObject.parseObject(resp);
			if (json.getIntValue("code") == 0) {
				return json.getJSONObject("data").getJSONArray("list");
			}
		} catch (Exception e) {
		}
		return new JSONArray();
	}
	
	/**
	 * Fetches the related-candidate list and keeps the content strings that also appear in
	 * relates, in server order; duplicates from the server are kept. If an error occurs part way
	 * through the loop, the items collected so far are still returned.
	 */
	private static List<String> _related_sq_search(List<String> relates){
		List<String> result = new ArrayList<String>();
		String url = String.format(search_faq_json_related_sq_list_url);
		String resp = HttpUtils.doGet(url,  getReqHeader());
		try {
			JSONObject json = JSONObject.parseObject(resp);
			if (json.getIntValue("code") == 0) {
				JSONArray arr = json.getJSONArray("data");
				for (Object object : arr) {
					JSONObject jsonObj = (JSONObject)object;
					if(relates.contains(jsonObj.getString("content"))) {
						result.add(jsonObj.getString("content"));
					}
				}
				return result;
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	private static List<String> _tags_add(List<String> tags){
		List<String> result = new ArrayList<String>();
		
		return result;
	}
	
	private static List<String> _qa_tag_search(List<String> tags){
		List<String> result = new ArrayList<String>();
		
		return result;
	}
	
	/**
	 * Uses the same records and lq_list shape as add_corpus and delete_corpus, but sends it with
	 * PUT and carries both the entry id and its new text under corpus.
	 */
	public static boolean update_corpus(int question_id, int corpus_id, String corpus) {
		JSONObject data = new JSONObject();
		JSONArray records = new JSONArray();
		data.put("records", records);
		JSONObject record = new JSONObject();
		record.put("sq_id", question_id);
		records.add(record);
		JSONArray lq_list = new JSONArray();
		record.put("lq_list", lq_list);
		JSONObject lq = new JSONObject();
		lq.put("id", corpus_id);
		lq.put("corpus", corpus);
		lq_list.add(lq);
		
		String url = upload_faq_json_lq_url;
		String resp = HttpUtils.doPut(url, data.toJSONString(), getReqHeader());
		try {
			JSONObject json = JSONObject.parseObject(resp);
			if (json.getIntValue("code") != 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Same body shape sent with POST, without an id; the text goes under corpus here, while
	 * upload_json_lq posts to the same endpoint using the key lq.
	 */
	public static boolean add_corpus(int question_id, String corpus) {
		JSONObject data = new JSONObject();
		JSONArray records = new JSONArray();
		data.put("records", records);
		JSONObject record = new JSONObject();
		record.put("sq_id", question_id);
		records.add(record);
		JSONArray lq_list = new JSONArray();
		record.put("lq_list", lq_list);
		JSONObject lq = new JSONObject();
		lq.put("corpus", corpus);
		lq_list.add(lq);
		
		String url = upload_faq_json_lq_url;
		String resp = HttpUtils.doPost(url, data.toJSONString(), getReqHeader());
		try {
			JSONObject json = JSONObject.parseObject(resp);
			if (json.getIntValue("code") != 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
		
	}
	
	/**
	 * Sends the nested record with only the entry id, using DELETE on the same endpoint.
	 */
	public static boolean delete_corpus(int question_id, int corpus_id) {
		JSONObject data = new JSONObject();
		JSONArray records = new JSONArray();
		data.put("records", records);
		JSONObject record = new JSONObject();
		record.put("sq_id", question_id);
		records.add(record);
		JSONArray lq_list = new JSONArray();
		record.put("lq_list", lq_list);
		JSONObject lq = new JSONObject();
		lq.put("id", corpus_id);
		lq_list.add(lq);
		
		String url = upload_faq_json_lq_url;
		String resp = HttpUtils.doDelete(url, data.toJSONString(), getReqHeader());
		try {
			JSONObject json = JSONObject.parseObject(resp);
			if (json.getIntValue("code") != 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public static JSONArray query_corpus(String question_id, String keyword, int page, int size) {
		// For question_id "12", keyword "abc", page 1 and size 20 this gives the lq endpoint
		// followed by /12?keyword=abc&page_index=1&page_size=20.
		String url = String.format(upload_faq_json_lq_url + "/%s?keyword=%s&page_index=%s&page_size=%s", question_id, keyword, page, size);
		
		String resp = HttpUtils.doGet(url, getReqHeader());
		try {
			JSONObject json = JSONObject.parseObject(resp);
			if (json.getIntValue("code") == 0) {
				return json.getJSONObject("data").getJSONArray("list");
			}
		} catch (Exception e) {
		}
		
		return new JSONArray();
	}
	
	/**
	 * Sends the caller's object unchanged as the PUT body, so the caller must already supply the
	 * server's field layout.
	 */
	public static boolean update_question(JSONObject data) {
		String url = upload_faq_json_sq_url;
		String resp = HttpUtils.doPut(url, data.toJSONString(), getReqHeader());
		try {
			JSONObject json = JSONObject.parseObject(resp);
			if (json.getIntValue("code") != 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Here records is a flat array of ids, for example {records:[42]}, unlike the nested records
	 * that the corpus methods use.
	 */
	public static boolean delete_question(int question_id) {
		JSONObject data = new JSONObject();
		JSONArray records = new JSONArray();
		data.put("records", records);
		records.add(question_id);
		
		String url = upload_faq_json_sq_url;
        String resp = HttpUtils.doDelete(url, data.toJSONString(), getReqHeader());
		try {
			JSONObject json = JSONObject.parseObject(resp);
			if (json.getIntValue("code") != 0) {
				return false;
			}
			return true;
	        
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Posts the caller's raw string as the body and returns the new id under data, or -1 on any
	 * failure.
	 */
	public static int add_answer(String data) {
		String url = upload_faq_json_answer_url;
        String resp = HttpUtils.doPost(url, data, getReqHeader());
		try {
			JSONObject json = JSONObject.parseObject(resp);
	        if (json.getIntValue("code") != 0) {
	        	return -1;
	        }
	        
	        return json.getJSONObject("data").getIntValue("id");
		} catch (Exception e) {
			return -1;
		}
	}
	
	public static boolean update_answer(String data) {
		String url = upload_faq_json_answer_url;
        String resp = HttpUtils.doPut(url, data, getReqHeader());
		try {
			JSONObject json = JSONObject.parseObject(resp);
	        if (json.getIntValue("code") != 0) {
	        	return false;
	        }
	        return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Deletes by sending a flat id array such as {records:[42]} to the answer endpoint.
	 */
	public static boolean delete_answer(int answer_id) {
		JSONObject data = new JSONObject();
		JSONArray records = new JSONArray();
		data.put("records", records);
		records.add(answer_id);
		
		String url = upload_faq_json_answer_url;
        String resp = HttpUtils.doDelete(url, data.toJSONString(), getReqHeader());
		try {
			JSONObject json = JSONObject.parseObject(resp);
	        if (json.getIntValue("code") != 0) {
	        	return false;
	        }
	        return true;
		} catch (Exception e) {
			return false;
		}
		
	}
	
	
	/**
	 * Builds a new map on each call, so callers may add or change entries without affecting other
	 * requests; the app id from ConfigManager is sent under both X-Appid and app_id.
	 */
	public static Map<String , String> getReqHeader() {
        Map<String , String> headers = new HashMap<String, String>();
       headers.put("X-locale", "zh-cn");
       headers.put("X-Appid", ConfigManager.getInstance().getAppId());
       headers.put("app_id", ConfigManager.getInstance().getAppId());
       headers.put("user_id", "bf-engine-sdk");
       headers.put("Authorization", "Bearer YOUR_ACCESS_TOKEN");
       headers.put("Accept", "application/json,text/plain, */*");
    	
        return headers;
    }


}
