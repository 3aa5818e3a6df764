/*
 * STAND-IN for the chatbot platform's FAQ service (/ssm/dac/*), written from QACaller's calls:
 * questions with answers, tags and corpus, .xls upload and export, train and publish snapshots,
 * and the matching behind the robot inquiry's "faq" module.
 */
package platform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import static platform.PlatformStandIn.best_score;
import static platform.PlatformStandIn.code;
import static platform.PlatformStandIn.find;

class FaqService {

    private int next_id = 1;
    /** id to {id, sq, answers: [{id, answer}], category_id, tag_id_list} */
    private final Map<Integer, JSONObject> questions = new LinkedHashMap<>();
    /** question id to its corpus entries [{id, sq_id, corpus}] */
    private final Map<Integer, JSONArray> corpus = new HashMap<>();
    private final JSONArray tags = new JSONArray();
    private final Map<String, byte[]> exports = new HashMap<>();
    /** What offline and online inquiries see: [{sq, answer, texts}] as of the last train or publish. */
    private JSONArray trained;
    private JSONArray published;

    Object handle(PlatformStandIn.Call c) throws Exception {
        String path = c.path.substring("/ssm/dac/".length());
        String m = c.method;
        if (path.equals("sq")) {
            JSONObject body = c.json();
            if (m.equals("POST")) {
                JSONObject q = new_question(body);
                return code(0, id(q.getInteger("id")));
            }
            if (m.equals("PUT")) {
                JSONObject q = questions.get(body.getInteger("id"));
                if (q == null) {
                    return code(-1, "no such question");
                }
                set_question(q, body);
                return code(0, id(q.getInteger("id")));
            }
            for (Object id : body.getJSONArray("records")) {
                questions.remove(id);
                corpus.remove(id);
            }
            return code(0, null);
        }
        if (path.equals("lq")) {
            for (Object item : c.json().getJSONArray("records")) {
                JSONObject record = (JSONObject) item;
                JSONArray entries = corpus.get(record.getInteger("sq_id"));
                if (entries == null) {
                    return code(-1, "no such question");
                }
                for (Object o : record.getJSONArray("lq_list")) {
                    JSONObject lq = (JSONObject) o;
                    String text = lq.containsKey("corpus") ? lq.getString("corpus") : lq.getString("lq");
                    JSONObject entry = find(entries, "id", lq.getInteger("id"));
                    if (m.equals("POST")) {
                        add_corpus(record.getInteger("sq_id"), text);
                    } else if (entry == null) {
                        return code(-1, "no such corpus");
                    } else if (m.equals("PUT")) {
                        entry.put("corpus", text);
                    } else {
                        entries.remove(entry);
                    }
                }
            }
            return code(0, null);
        }
        if (path.startsWith("lq/")) {
            JSONArray entries = corpus.get(Integer.valueOf(path.substring(3)));
            if (entries == null) {
                return code(-1, "no such question");
            }
            String keyword = c.query.getOrDefault("keyword", "");
            List<Object> found = new ArrayList<>();
            for (Object o : entries) {
                if (((JSONObject) o).getString("corpus").contains(keyword)) {
                    found.add(o);
                }
            }
            int size = Integer.parseInt(c.query.getOrDefault("page_size", "0"));
            int page = Math.max(1, Integer.parseInt(c.query.getOrDefault("page_index", "1")));
            int from = size > 0 ? Math.min(found.size(), (page - 1) * size) : 0;
            int to = size > 0 ? Math.min(found.size(), from + size) : found.size();
            JSONObject data = new JSONObject();
            data.put("list", new JSONArray(found.subList(from, to)));
            data.put("total", found.size());
            return code(0, data);
        }
        if (path.equals("answer")) {
            JSONObject body = c.json();
            if (m.equals("POST")) {
                JSONObject q = questions.get(body.getInteger("sq_id"));
                if (q == null) {
                    return code(-1, "no such question");
                }
                return code(0, id(add_answer(q, body.getString("answer"))));
            }
            for (JSONObject q : questions.values()) {
                JSONArray answers = q.getJSONArray("answers");
                JSONObject found = find(answers, "id", body.getInteger("id"));
                if (m.equals("PUT") && found != null) {
                    found.put("answer", body.getString("answer"));
                    return code(0, null);
                }
                if (m.equals("DELETE")) {
                    for (Object id : body.getJSONArray("records")) {
                        answers.remove(find(answers, "id", id));
                    }
                }
            }
            return m.equals("PUT") ? code(-1, "no such answer") : code(0, null);
        }
        if (path.equals("tag")) {
            if (m.equals("POST")) {
                JSONObject tag = new JSONObject();
                tag.put("id", next_id++);
                tag.put("name", c.json().getString("name"));
                tags.add(tag);
                return code(0, id(tag.getInteger("id")));
            }
            return code(0, tags);
        }
        if (path.equals("info")) {
            JSONObject search = c.json().getJSONArray("search").getJSONObject(0);
            String keyword = search.getString("keyword");
            JSONArray found = new JSONArray();
            for (JSONObject q : questions.values()) {
                String field = search.getString("field");
                String text = "answer".equals(field) ? q.getJSONArray("answers").toJSONString()
                        : "sq".equals(field) ? q.getString("sq") : q.toJSONString();
                if (keyword == null || text.contains(keyword)) {
                    found.add(q);
                }
            }
            return code(0, found);
        }
        if (path.equals("train")) {
            trained = snapshot();
            return code(0, String.valueOf(next_id++));
        }
        if (path.startsWith("trainhistory/") || path.startsWith("upload/")) {
            JSONObject data = new JSONObject();
            data.put("progress", 100);
            return code(0, data);
        }
        if (path.equals("release/online")) {
            if (trained == null || (published != null && trained.toJSONString().equals(published.toJSONString()))) {
                return code(-9, "nothing new to publish");
            }
            published = trained;
            return code(0, next_id++);
        }
        if (path.startsWith("release/progress/")) {
            return code(0, 100);
        }
        if (path.equals("upload")) {
            Map<String, byte[]> parts = c.parts();
            boolean full = "full".equals(new String(parts.get("mode"), StandardCharsets.UTF_8));
            boolean sq = "SQ_ANS".equals(new String(parts.get("type"), StandardCharsets.UTF_8));
            Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(parts.get("file"))).getSheet(0);
            upload(sheet, sq, full);
            return code(0, next_id++);
        }
        if (path.equals("download")) {
            String name = "export-" + next_id++ + "-" + c.query.get("type") + ".xls";
            exports.put(name, export("SQ_ANS".equals(c.query.get("type"))));
            return code(0, name);
        }
        if (path.equals("common/minio/excelfile")) {
            return exports.get(c.query.get("filename"));
        }
        return null;
    }

    private static JSONObject id(int id) {
        JSONObject data = new JSONObject();
        data.put("id", id);
        return data;
    }

    /** Stores a new question, with no corpus yet, from the fields the body holds. */
    private JSONObject new_question(JSONObject body) {
        JSONObject q = new JSONObject();
        q.put("id", next_id++);
        q.put("answers", new JSONArray());
        set_question(q, body);
        questions.put(q.getInteger("id"), q);
        corpus.put(q.getInteger("id"), new JSONArray());
        return q;
    }

    /** Sets the fields the body holds: sq, answer (texts) or answers ({answer}), category and tags. */
    private void set_question(JSONObject q, JSONObject body) {
        if (body.containsKey("sq")) {
            q.put("sq", body.getString("sq"));
        }
        JSONArray texts = body.getJSONArray(body.containsKey("answers") ? "answers" : "answer");
        if (texts != null) {
            q.put("answers", new JSONArray());
            for (Object text : texts) {
                add_answer(q, text instanceof JSONObject ? ((JSONObject) text).getString("answer") : text.toString());
            }
        }
        q.put("category_id", body.getOrDefault("category_id", q.getOrDefault("category_id", -1)));
        q.put("tag_id_list", body.getOrDefault("tag_id_list", q.getOrDefault("tag_id_list", new JSONArray())));
    }

    private int add_answer(JSONObject q, String text) {
        JSONObject answer = new JSONObject();
        answer.put("id", next_id++);
        answer.put("answer", text);
        q.getJSONArray("answers").add(answer);
        return answer.getInteger("id");
    }

    private void add_corpus(int sq_id, String text) {
        JSONObject entry = new JSONObject();
        entry.put("id", next_id++);
        entry.put("sq_id", sq_id);
        entry.put("corpus", text);
        corpus.get(sq_id).add(entry);
    }

    /** SQ_ANS rows are question | answer, LQ rows question | corpus; full replaces that kind first. */
    private void upload(Sheet sheet, boolean sq, boolean full) {
        if (full && sq) {
            questions.clear();
            corpus.clear();
        } else if (full) {
            corpus.values().forEach(JSONArray::clear);
        }
        for (int i = 0; i < sheet.getRows(); i++) {
            Cell[] cells = sheet.getRow(i);
            if (cells.length < 2) {
                continue;
            }
            String question = cells[0].getContents().trim();
            String text = cells[1].getContents().trim();
            JSONObject q = find(questions.values(), "sq", question);
            if (sq && q == null) {
                JSONObject body = new JSONObject();
                body.put("sq", question);
                q = new_question(body);
            }
            if (q == null) {
                continue;
            }
            String key = sq ? "answer" : "corpus";
            JSONArray items = sq ? q.getJSONArray("answers") : corpus.get(q.getInteger("id"));
            boolean known = items.stream().anyMatch(o -> text.equals(((JSONObject) o).getString(key)));
            if (!known && sq) {
                add_answer(q, text);
            } else if (!known) {
                add_corpus(q.getInteger("id"), text);
            }
        }
    }

    private byte[] export(boolean sq) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritableWorkbook book = Workbook.createWorkbook(out);
        WritableSheet sheet = book.createSheet(sq ? "SQ_ANS" : "LQ", 0);
        int row = 0;
        for (JSONObject q : questions.values()) {
            JSONArray items = sq ? q.getJSONArray("answers") : corpus.get(q.getInteger("id"));
            for (Object o : items) {
                sheet.addCell(new Label(0, row, q.getString("sq")));
                sheet.addCell(new Label(1, row++, ((JSONObject) o).getString(sq ? "answer" : "corpus")));
            }
        }
        book.write();
        book.close();
        return out.toByteArray();
    }

    private JSONArray snapshot() {
        JSONArray snapshot = new JSONArray();
        for (JSONObject q : questions.values()) {
            JSONObject item = new JSONObject(new LinkedHashMap<String, Object>());
            JSONArray answers = q.getJSONArray("answers");
            item.put("sq", q.getString("sq"));
            item.put("answer", answers.isEmpty() ? "" : answers.getJSONObject(0).getString("answer"));
            JSONArray texts = new JSONArray();
            texts.add(q.getString("sq"));
            corpus.get(q.getInteger("id")).forEach(o -> texts.add(((JSONObject) o).getString("corpus")));
            item.put("texts", texts);
            snapshot.add(item);
        }
        return snapshot;
    }

    /** The best-matching question's first answer and its score, or null under 60. */
    Object[] answer(String question, boolean online) {
        JSONArray snapshot = online ? published : trained;
        Object[] best = null;
        for (Object o : snapshot == null ? new JSONArray() : snapshot) {
            JSONObject item = (JSONObject) o;
            float score = best_score(question, item.getJSONArray("texts"));
            if (score >= 60 && (best == null || score > (Float) best[1])) {
                best = new Object[] {item.getString("answer"), score};
            }
        }
        return best;
    }
}
