/*
 * STAND-IN for the chatbot platform that the SDK talks to; the real platform is a server that
 * cannot be had here. This is a small in-memory HTTP server on 127.0.0.1, written from the SDK's
 * own requests and replies: it stores what it is sent and computes every answer from that data.
 * Start it with main (port 18090, or the first argument); tests start and stop it in-process.
 */
package platform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Uses one server context for every path: serve reads each request into a Call, routes it while
 * holding the class lock so requests are handled one at a time, and writes the reply. A null reply
 * becomes a 404, a byte array is sent as an Excel type, and anything else is sent as JSON; an
 * exception leads to an attempt to send a 500 with no body. start replaces all four services on
 * each call, even when the server is already running, so calling it again resets their state
 * between tests. As an example of score, "你好" against "您好" shares one character, giving 200 × 1 /
 * 4 = 50.
 */
public class PlatformStandIn {

    public static final int PORT = 18090;

    private static HttpServer server;

    static FaqService faq;
    static NluService nlu;
    static KgService kg;
    static TaskService task;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("platform stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Starts the server on PORT, or keeps the running one, and gives it fresh, empty state.
     */
    public static synchronized void start() throws Exception {
        start(PORT);
    }

    public static synchronized void start(int port) throws Exception {
        faq = new FaqService();
        nlu = new NluService();
        kg = new KgService();
        task = new TaskService();
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", PlatformStandIn::serve);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void serve(HttpExchange exchange) {
        try {
            Call call = new Call(exchange);
            Object reply;
            synchronized (PlatformStandIn.class) {
                reply = route(call);
            }
            byte[] body;
            int status = 200;
            String type = "application/json;charset=utf-8";
            if (reply == null) {
                status = 404;
                body = "{\"message\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            } else if (reply instanceof byte[]) {
                type = "application/vnd.ms-excel";
                body = (byte[]) reply;
            } else {
                body = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    static Object route(Call call) throws Exception {
        String path = call.path;
        if (path.equals("/openapi/v1/robot")) {
            JSONObject body = call.json();
            String module = body.getJSONArray("included_modules").getString(0);
            return robot(module, body.getString("question"), body.getJSONObject("request_data").getBooleanValue("online"));
        }
        if (path.startsWith("/ssm/dac/")) {
            return faq.handle(call);
        }
        if (path.startsWith("/intent/") || path.startsWith("/ner/") || path.startsWith("/tde/") || path.startsWith("/dialogActClassify/")) {
            return nlu.handle(call);
        }
        if (path.startsWith("/xeonKgDal/") || path.startsWith("/api/v1/kbqa")) {
            return kg.handle(call);
        }
        return task.handle(call);
    }

    /**
     * The robot inquiry: asks one module and answers {results: [{answer: [{value}], answer_score}]},
     * or an empty object when the module has no answer.
     */
    static JSONObject robot(String module, String question, boolean online) {
        Object[] answer = null;
        if ("faq".equals(module)) {
            answer = faq.answer(question, online);
        } else if ("task_engine".equals(module)) {
            answer = task.answer(question);
        } else if ("domain_kg".equals(module)) {
            answer = kg.answer(question, online);
        }
        JSONObject reply = new JSONObject();
        if (answer != null) {
            JSONObject value = new JSONObject();
            value.put("value", answer[0]);
            JSONObject result = new JSONObject();
            result.put("answer", new Object[] {value});
            result.put("answer_score", answer[1]);
            reply.put("results", new Object[] {result});
        }
        return reply;
    }

    /**
     * One request: method, path, decoded query, headers and body.
     */
    static class Call {
        final String method;
        final String path;
        final Map<String, String> query;
        final String contentType;
        final byte[] body;

        Call(HttpExchange exchange) throws Exception {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = decodePairs(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            contentType = type == null ? "" : type;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
            body = out.toByteArray();
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JSONObject json() {
            JSONObject json = JSONObject.parseObject(text());
            return json == null ? new JSONObject() : json;
        }

        /**
         * The body as form fields when form-encoded, otherwise as JSON.
         */
        JSONObject fields() throws Exception {
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                return new JSONObject(new HashMap<String, Object>(decodePairs(text())));
            }
            return json();
        }

        /**
         * Multipart form parts: name to bytes.
         */
        Map<String, byte[]> parts() {
            Map<String, byte[]> parts = new HashMap<>();
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            String raw = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : raw.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                int name = part.indexOf("name=\"");
                if (split < 0 || name < 0 || name > split) {
                    continue;
                }
                String key = part.substring(name + 6, part.indexOf('"', name + 6));
                String content = part.substring(split + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                parts.put(key, content.getBytes(StandardCharsets.ISO_8859_1));
            }
            return parts;
        }

        static Map<String, String> decodePairs(String raw) throws Exception {
            Map<String, String> pairs = new HashMap<>();
            if (raw == null || raw.isEmpty()) {
                return pairs;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                pairs.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
            return pairs;
        }
    }

    /**
     * The matching every module shares: an exact match scores 100; otherwise the share of
     * characters the two texts have in common (each character counted as often as both hold it),
     * scaled to 100.
     */
    static float score(String a, String b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) {
            return 0;
        }
        if (a.equals(b)) {
            return 100;
        }
        Map<Character, Integer> counts = new HashMap<>();
        for (char c : a.toCharArray()) {
            counts.merge(c, 1, Integer::sum);
        }
        int common = 0;
        for (char c : b.toCharArray()) {
            Integer n = counts.get(c);
            if (n != null && n > 0) {
                common++;
                counts.put(c, n - 1);
            }
        }
        return 200f * common / (a.length() + b.length());
    }

    /** The best score of the text against any of the samples. */
    static float best_score(String text, Iterable<?> samples) {
        float best = 0;
        for (Object sample : samples) {
            best = Math.max(best, score(text, (String) sample));
        }
        return best;
    }

    /** The first item whose key holds the value, or null. */
    static JSONObject find(Iterable<?> items, String key, Object value) {
        for (Object o : items) {
            if (Objects.equals(((JSONObject) o).get(key), value)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** Each item with only the given keys, as the list endpoints answer. */
    static JSONArray pick(Iterable<JSONObject> items, String... keys) {
        JSONArray list = new JSONArray();
        for (JSONObject item : items) {
            JSONObject picked = new JSONObject();
            for (String key : keys) {
                picked.put(key, item.get(key));
            }
            list.add(picked);
        }
        return list;
    }

    static JSONObject code(int code, Object data) {
        JSONObject reply = new JSONObject();
        reply.put("code", code);
        if (data != null) {
            reply.put("data", data);
        }
        return reply;
    }
}
