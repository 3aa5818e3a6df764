/*
 * Static helpers that send GET, POST, PUT and DELETE requests through OkHttp and usually hand back
 * the response body as a String, or null on failure. Each method builds a request, adds the
 * caller's headers through addHeader and runs it synchronously. A timeout of -1 uses the shared
 * client, and any other value builds a new client for that call. Every method times the call with
 * a StopWatch and logs the URL, and most also log the body, at debug level. The String GET and
 * String POST, PUT and DELETE methods prefix a scheme through wrapUrl when the URL lacks one; the
 * other variants use the URL as given.
 */
package com.telvevel.engine.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {
    private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);
    /**
     * Both defaults are in milliseconds and apply only to the shared client below, which a call
     * gets when it passes -1 for either timeout.
     */
    private static final long CONNECT_TIMEOUT_MS = 2000;
    private static final long READ_TIMEOUT_MS = 2000;

    /**
     * Every String body sent by the JSON POST, PUT and DELETE methods is declared with this type,
     * whatever the string actually holds.
     */
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json;charset=utf-8");
    /**
     * One client is reused by all calls that fall back to defaults, by the byte[] POST and by the
     * Response-returning GET; a call with other timeouts builds its own client instead.
     */
    private static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build();

    public static String doGet(String url) {
        // -1 for both timeouts selects the shared 2000 ms client.
        return doGet(url, -1, -1, null);
    }

    public static String doGet(String url, Map<String, String> headerMap) {
        return doGet(url, -1, -1, headerMap);
    }

    public static String doGet(String url, long timeout, Map<String, String> headerMap) {
        // The one value is used for both phases, e.g. 500 gives a 500 ms connect and a 500 ms read
        // timeout on a new client.
        return doGet(url, timeout, timeout, headerMap);
    }

    /**
     * 返回Response,用来获取header等信息，需要自行关闭
     */
    public static Response doGet(String url, Map<String, String> queryParam, Map<String, String> headerMap) {
        StopWatch timer = StopWatch.createStarted();
        // This URL does not go through wrapUrl, so it must already carry a scheme for
        // HttpUrl.parse to accept it; each query pair is added encoded.
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();
        if (queryParam != null) {
            queryParam.forEach((k, v) -> httpBuilder.addQueryParameter(k, v));
        }
        Request.Builder requestBuilder = new Request.Builder()
                .url(httpBuilder.build())
                .get();
        Request request = addHeader(addUniqueIdToHeader(requestBuilder), headerMap).build();
        Response response = null;
        try {
            // Any status code is returned here, not only 200 or 204; after an IOException the
            // response stays null, so callers must check for null before reading or closing it.
            response = client.newCall(request).execute();
        } catch (IOException e) {
            log.error("", e);
        } finally {
            timer.stop();
            log.debug("do get url:[{}], cost time:[{}]", url, timer.toString());
        }
        return response;
    }

    public static String doGet(String url, long connectTimeout, long readTimeout, Map<String, String> headerMap) {
        StopWatch timer = StopWatch.createStarted();
        String responseStr = null;
        try {
            Request.Builder requestBuilder = new Request.Builder()
                    .url(wrapUrl(url))
                    .get();
            Request request = addHeader(addUniqueIdToHeader(requestBuilder), headerMap)
                    .build();

            Response response = null;
            // Either value at -1 falls back to the shared client, so (3000, -1) ignores the 3000.
            if (connectTimeout == -1 || readTimeout == -1) {
                response = client.newCall(request).execute();
            } else {
                // A new client is built for this single call, with its own timeouts.
                response = new OkHttpClient.Builder()
                        .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                        .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                        .build()
                        .newCall(request).execute();
            }
            // Only 200 and 204 yield a body. Any other status closes the response and returns null,
            // which callers cannot tell apart from a network failure.
            if (response.code() == 200 || response.code() == 204) {
                responseStr = response.body().string();
            } else {
                log.warn("do get response code:[{}]", response.code());
                response.close();
            }
        } catch (Exception e) {
            log.error("", e);
        } finally {
            timer.stop();
            log.debug("do get url:[{}], response body:[{}], cost time:[{}]", url, responseStr, timer.toString());
        }
        return responseStr;
    }

    public static String doPost(String url) {
        // Sends the literal body "{}" with an empty header map and default timeouts.
        return doPost(url, "{}", -1, -1, new HashMap<String, String>());
    }

    public static String doPost(String url, JSONObject reqBody, Map<String, String> headerMap) {
        return doPost(url, JSON.toJSONString(reqBody), -1, -1, headerMap);
    }

    public static String doPost(String url, String query, Map<String, String> headerMap) {
        return doPost(url, query, -1, -1, headerMap);
    }

    public static String doPost(String url, String query, long timeout, Map<String, String> headerMap) {
        return doPost(url, query, timeout, timeout, headerMap);
    }

    public static String doPost(String url, byte[] query,Map<String, String> headerMap){
        StopWatch timer = StopWatch.createStarted();
        String responseStr=null;
        if(query.length==0){
            log.error("The send data is empty.");
            return null;
        }
        // The raw bytes go out as application/octet-stream to the URL as given, without wrapUrl,
        // and always through the shared client.
        RequestBody body=RequestBody.create(MediaType.parse("application/octet-stream"),query);
        // The headers are set with headers(), which replaces any headers already on the builder
        // rather than appending to them.
        Headers.Builder hb=new Headers.Builder();
        if(headerMap!=null&&!headerMap.isEmpty()){
            for(Entry<String,String> entry:headerMap.entrySet()){
                hb.add(entry.getKey(),entry.getValue());
            }
        }
        Request request=new Request.Builder()
                .url(url).headers(hb.build()).post(body).build();
        try{
            Response response = client.newCall(request).execute();
            // Unlike the other methods, the body is read whatever the status code, so an error
            // page's text comes back as the result.
            responseStr=response.body().string();
            response.close();
        }catch (Exception e) {
            log.error("", e);
        } finally {
            timer.stop();
            log.debug("do post url:[{}], cost time:[{}]", url, timer.toString());
        }
        return responseStr;
    }

    public static String doPost(String url, String query, long connectTimeout, long readTimeout,Map<String, String> headerMap) {
        StopWatch timer = StopWatch.createStarted();
        String responseStr = null;
        try {
            RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, query);
            Request.Builder requestBuilder = new Request.Builder()
                    .url(wrapUrl(url))
                    .post(requestBody);
            Request request = addHeader(addUniqueIdToHeader(requestBuilder), headerMap).build();
            Response response = null;
            // Same -1 rule as the GET: either value at -1 selects the shared client.
            if (connectTimeout == -1 || readTimeout == -1) {
                response = client.newCall(request).execute();
            } else {
                response = new OkHttpClient.Builder()
                        .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                        .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                        .build()
                        .newCall(request).execute();
            }
            // The same 200/204 rule as the GET applies, so any other status returns null.
            if (response.code() == 200 || response.code() == 204) {
                responseStr = response.body().string();
            } else {
                log.warn("do post url:[{}], response code:[{}]", url, response.code());
                response.close();
            }
        } catch (Exception e) {
            log.error("", e);
        } finally {
            timer.stop();
            // The full request and response bodies go to the debug log.
            log.debug("do post url:[{}], param:{}, response body:{}, cost time:[{}]", url, query, responseStr, timer.toString());
        }
        return responseStr;
    }

    public static String doPostForm(String url, Map<String, String> formMap, Map<String, String> headerMap) {
    	// Passes a 1000 ms connect and a 2000 ms read timeout; neither is -1, so each call builds
    	// a new client.
    	return doPostForm(url, formMap, 1000L, READ_TIMEOUT_MS, headerMap);
    }
    
    public static String doPostForm(String url, Map<String, String> formMap, long connectTimeout, long readTimeout, Map<String, String> headerMap) {
        StopWatch timer = StopWatch.createStarted();
        String responseStr = null;
        try {
        	FormBody.Builder formBody = new FormBody.Builder();
        	// FormBody encodes each name and value; a null formMap throws inside the try, which is
        	// logged, and the method returns null.
        	formMap.forEach((k, v) -> formBody.add(k, v));
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .post(formBody.build());
            Request request = addHeader(addUniqueIdToHeader(requestBuilder), headerMap).build();
            Response response = null;
            if (connectTimeout == -1 || readTimeout == -1) {
                response = client.newCall(request).execute();
            } else {
                response = new OkHttpClient.Builder()
                        .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                        .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                        .build()
                        .newCall(request).execute();
            }
            if (response.code() == 200 || response.code() == 204) {
                responseStr = response.body().string();
            } else {
                log.warn("do post url:[{}], response code:[{}]", url, response.code());
                response.close();
            }
        } catch (Exception e) {
            log.error("", e);
        } finally {
            timer.stop();
            log.debug("do post url:[{}], param:{}, response body:{}, cost time:[{}]", url, formMap, responseStr, timer.toString());
        }
        return responseStr;
    }



    public static String doDelete(String url, String query, Map<String, String> headerMap) {
        // -1 for both timeouts selects the shared client.
        return doDelete(url, query, -1, -1, headerMap);
    }

    public static String doDelete(String url, String query, long timeout, Map<String, String> headerMap) {
        return doDelete(url, query, timeout, timeout, headerMap);
    }

    public static String doDelete(String url, String query, long connectTimeout, long readTimeout, Map<String, String> headerMap) {
        StopWatch timer = StopWatch.createStarted();
        String responseStr = null;
        try {
            // The JSON string is sent as the body of the DELETE.
            RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, query);
            Request.Builder requestBuilder = new Request.Builder()
                    .url(wrapUrl(url))
                    .delete(requestBody);
            Request request = addHeader(addUniqueIdToHeader(requestBuilder), headerMap).build();

            Response response = null;
            if (connectTimeout == -1 || readTimeout == -1) {
                response = client.newCall(request).execute();
            } else {
                response = new OkHttpClient.Builder()
                        .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                        .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                        .build()
                        .newCall(request).execute();
            }
            if (response.code() == 200 || response.code() == 204) {
                responseStr = response.body().string();
            } else {
                log.warn("do delete response code:[{}]", response.code());
                response.close();
            }
        } catch (Exception e) {
            log.error("", e);
        } finally {
            timer.stop();
            log.debug("do delete url:[{}], param:[{}], response body:[{}], cost time:[{}]", url, query, responseStr,
                    timer.toString());
        }
        return responseStr;
    }

    public static String doPut(String url, String query, Map<String, String> headerMap) {
        // Passes 2000 and 2000 rather than -1, so each call builds a new client, even though its
        // timeouts match the shared one.
        return doPut(url, query, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS, headerMap);
    }

    public static String doPut(String url, String query, long timeout, Map<String, String> headerMap) {
        return doPut(url, query, timeout, timeout, headerMap);
    }

    public static String doPut(String url, String query, long connectTimeout, long readTimeout, Map<String, String> headerMap) {
        StopWatch timer = StopWatch.createStarted();
        String responseStr = null;
        try {
            // The JSON string is sent as the PUT body; the status handling matches the other
            // methods.
            RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, query);
            Request.Builder requestBuilder = new Request.Builder()
                    .url(wrapUrl(url))
                    .put(requestBody);
            Request request = addHeader(addUniqueIdToHeader(requestBuilder), headerMap).build();

            Response response = null;

            if (connectTimeout == -1 || readTimeout == -1) {
                response = client.newCall(request).execute();
            } else {
                response = new OkHttpClient.Builder()
                        .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                        .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                        .build()
                        .newCall(request).execute();
            }

            if (response.code() == 200 || response.code() == 204) {
                responseStr = response.body().string();
            } else {
                log.warn("do put response code:[{}]", response.code());
                response.close();
            }
        } catch (Exception e) {
            log.error("", e);
        } finally {
            timer.stop();
            log.debug("do put url:[{}], param:[{}], response body:[{}], cost time:[{}]", url, query, responseStr,
                    timer.toString());
        }
        return responseStr;
    }

    private static String wrapUrl(String url) {
        String finalUrl = url;
        if (!url.startsWith("http")) {
            finalUrl = "http://" + url;
        }
        return finalUrl;
    }

    private static Request.Builder addUniqueIdToHeader(Request.Builder requestBuilder) {
        return requestBuilder;
    }

    private static Request.Builder addHeader(Request.Builder requestBuilder, Map<String, String> headerMap) {
        // A null or empty map leaves the builder untouched.
        if (headerMap == null || headerMap.isEmpty()) {
            return requestBuilder;
        }
        for (Entry<String, String> entry : headerMap.entrySet()) {
            // addHeader appends, so a name already present on the builder gets a second value
            // instead of being replaced.
            requestBuilder.addHeader(entry.getKey(), entry.getValue());
        }
        return requestBuilder;
    }

}
