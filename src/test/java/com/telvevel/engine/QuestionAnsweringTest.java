/*
 * Tests the FAQ client through bot.qa, the QuestionServer class and QACaller's static calls
 * against PlatformStandIn. It covers training from JSON and from spreadsheets, publishing, export,
 * tags, and adding, updating and deleting questions, corpus and answers. One faq-test bot is made
 * before the tests and all of them share its stored data. For that reason each test uses its own
 * question texts and looks them up by value. NluTest also uses the helpers question, sheet and
 * item.
 */
package com.telvevel.engine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvevel.engine.caller.QACaller;
import com.telvevel.engine.core.Bot;
import com.telvevel.engine.entity.Answer;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import platform.PlatformStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class QuestionAnsweringTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Bot bot;

    @BeforeClass
    public static void start() throws Exception {
        PlatformStandIn.start();
        bot = Bot.create_bot("faq-test");
    }

    @AfterClass
    public static void stop() {
        PlatformStandIn.stop();
    }

    /**
     * Builds a FAQ item {sq, answer, lq} with one answer and any number of similar questions.
     * question("几点发货", "当天发货") gives an empty lq array.
     */
    static JSONObject question(String sq, String answer, String... lq) {
        JSONObject json = new JSONObject();
        json.put("sq", sq);
        json.put("answer", new JSONArray().fluentAdd(answer));
        json.put("lq", new JSONArray().fluentAddAll(java.util.Arrays.asList(lq)));
        return json;
    }

    /**
     * Writes each rows[i][j] as a text cell at column j, row i of a sheet named data, then writes
     * and closes the workbook. It returns the same file.
     */
    static File sheet(File file, String[][] rows) throws Exception {
        WritableWorkbook book = Workbook.createWorkbook(file);
        WritableSheet sheet = book.createSheet("data", 0);
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < rows[i].length; j++) {
                sheet.addCell(new Label(j, i, rows[i][j]));
            }
        }
        book.write();
        book.close();
        return file;
    }

    /** The first item whose key holds the value, or null. */
    static JSONObject item(JSONArray items, String key, Object value) {
        // Uses Objects.equals, so a null value matches an item that lacks the key, and boxed types
        // must match: an Integer never equals a Long. An element that is not a JSONObject throws
        // ClassCastException.
        for (Object o : items) {
            if (java.util.Objects.equals(value, ((JSONObject) o).get(key))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /**
     * Finds a question in question_list by its standard question text; it gives null once the
     * question is deleted.
     */
    private static JSONObject listed(String sq) {
        return item(bot.qa.question_list(), "sq", sq);
    }

    @Test
    public void train_from_json_answers_offline_and_online_only_after_publish() {
        // Trains one item; until publish, the online query still gets the fallback.
        assertTrue(bot.qa.train(new JSONArray().fluentAdd(question("怎么退货", "七天内可退", "如何退货"))));
        Answer answer = bot.qa.query("如何退货", false);
        assertEquals("七天内可退", answer.getText());
        assertEquals(100f, answer.getScore(), 0.01);
        assertEquals("我还在学习", bot.qa.query("如何退货", true).getText());
        assertTrue(bot.qa.publish());
        assertEquals("七天内可退", bot.qa.query("如何退货", true).getText());
        // nothing new trained since: the platform says so (-9) and publish still succeeds
        assertTrue(bot.qa.publish());
        // An unrelated question asked offline gets the fallback reply.
        assertEquals("我还在学习", bot.qa.query("今天股市行情", false).getText());
        // an item without answers fails its upload, so nothing is trained
        assertFalse(bot.qa.train(new JSONArray().fluentAdd(JSONObject.parseObject("{\"sq\": \"无答案\"}"))));
    }

    @Test
    public void question_server_trains_and_publishes_with_flush() {
        // With true, QuestionServer.train also publishes, as the online query right after it
        // shows.
        assertTrue(new QuestionServer().train(question("发票怎么开", "下单时勾选发票", "能开发票吗"), true));
        assertEquals("下单时勾选发票", bot.qa.query("能开发票吗", true).getText());
    }

    @Test
    public void train_from_files_and_export_to_files() throws Exception {
        // sq.xls rows are a question then its answer; lq.xls rows are a question then a similar
        // question. The exports below are read back in the same columns.
        File sq = sheet(folder.newFile("sq.xls"), new String[][] {{"运费谁出", "商家承担"}});
        File lq = sheet(folder.newFile("lq.xls"), new String[][] {{"运费谁出", "邮费谁付"}});
        assertTrue(bot.qa.train(sq.getPath(), lq.getPath(), true));
        Answer answer = bot.qa.query("邮费谁付", false);
        assertEquals("商家承担", answer.getText());
        assertEquals(100f, answer.getScore(), 0.01);

        File sq_out = new File(folder.getRoot(), "sq_out.xls");
        File lq_out = new File(folder.getRoot(), "lq_out.xls");
        // A path inside a folder that does not exist makes export return false.
        assertTrue(bot.qa.export(sq_out.getPath(), lq_out.getPath()));
        assertFalse(bot.qa.export(new File(folder.getRoot(), "no/such/sq.xls").getPath(), null));
        Sheet sq_sheet = Workbook.getWorkbook(sq_out).getSheet(0);
        Sheet lq_sheet = Workbook.getWorkbook(lq_out).getSheet(0);
        boolean found = false;
        // Scans every row because the exported sheet also holds questions from other tests, and
        // the question and answer must sit on the same row.
        for (int i = 0; i < sq_sheet.getRows(); i++) {
            found |= "运费谁出".equals(sq_sheet.getCell(0, i).getContents()) && "商家承担".equals(sq_sheet.getCell(1, i).getContents());
        }
        assertTrue(found);
        found = false;
        // Similar questions are read from the second column.
        for (int i = 0; i < lq_sheet.getRows(); i++) {
            found |= "邮费谁付".equals(lq_sheet.getCell(1, i).getContents());
        }
        assertTrue(found);

        File skipped = new File(folder.getRoot(), "skipped.xls");
        // An empty sq path still lets the lq file be written; null and empty paths together do not
        // throw.
        bot.qa.export("", skipped.getPath());
        bot.qa.export(null, "");
        assertTrue(skipped.exists());
    }

    @Test
    public void tags_are_added_and_listed() {
        // qa_tag_add returns the new tag's id. QuestionServer.qa_tag_list with a name also adds a
        // tag, and that tag gets a larger id.
        int id = bot.qa.qa_tag_add("售后");
        assertTrue(id > 0);
        int other = new QuestionServer().qa_tag_list("物流");
        assertTrue(other > id);
        String listed = bot.qa.qa_tag_list().toJSONString();
        assertTrue(listed.contains("售后") && listed.contains("物流"));
        // Without arguments, both qa_tag_list versions return equal arrays.
        assertEquals(bot.qa.qa_tag_list(), new QuestionServer().qa_tag_list());
    }

    @Test
    public void lists_show_questions_with_their_corpus() {
        // add_question returns the new id, and its three lq entries become three corpus items.
        Integer id = bot.qa.add_question(question("保修多久", "一年", "保修期多长", "质保几年", "保修时间"));
        JSONObject question = listed("保修多久");
        assertEquals(id, question.getInteger("id"));
        assertEquals("一年", question.getJSONArray("answers").getJSONObject(0).getString("answer"));
        assertEquals(3, bot.qa.corpus_list(id).size());
        JSONObject with_corpus = item(bot.qa.qa_list(), "id", id);
        assertEquals(3, with_corpus.getJSONArray("corpus").size());
        assertEquals(new QuestionServer().qa_list().size(), bot.qa.qa_list().size());

        // Arguments are the question id, a keyword, the page and the page size. 保修期多长 and 保修时间
        // contain 保修 and 质保几年 does not, so page 2 of size 1 holds only 保修时间 and page 1 of size 10
        // holds both.
        JSONArray page = QACaller.query_corpus(String.valueOf(id), "保修", 2, 1);
        assertEquals(1, page.size());
        assertEquals("保修时间", page.getJSONObject(0).getString("corpus"));
        assertEquals(2, QACaller.query_corpus(String.valueOf(id), "保修", 1, 10).size());
        // An unknown question id gives an empty page.
        assertEquals(0, QACaller.query_corpus("999999", "", 1, 10).size());
    }

    @Test
    public void corpus_is_added_updated_and_deleted() {
        QuestionServer server = new QuestionServer();
        // The question has no lq, so it starts with no corpus and the two adds make exactly two
        // items.
        Integer id = server.add_question(question("几点发货", "当天发货"));
        assertTrue(bot.qa.add_corpus(id, "什么时候发货"));
        assertTrue(server.add_corpus(id, "多久发货"));
        JSONArray corpus = server.corpus_list(id);
        assertEquals(2, corpus.size());
        // The list keeps insertion order, so first is 什么时候发货 and second is 多久发货.
        Integer first = corpus.getJSONObject(0).getInteger("id");
        Integer second = corpus.getJSONObject(1).getInteger("id");
        assertTrue(bot.qa.update_corpus(id, first, "哪天发货"));
        assertTrue(server.update_corpus(id, second, "发货时间"));
        assertEquals("哪天发货", bot.qa.corpus_list(id).getJSONObject(0).getString("corpus"));
        assertTrue(bot.qa.delete_corpus(id, first));
        assertTrue(server.delete_corpus(id, second));
        assertEquals(0, bot.qa.corpus_list(id).size());
        // Unknown ids make add_corpus and delete_corpus return false.
        assertFalse(bot.qa.add_corpus(999999, "无此问题"));
        assertFalse(bot.qa.delete_corpus(id, 999999));
    }

    @Test
    public void questions_are_added_updated_and_deleted() {
        QuestionServer server = new QuestionServer();
        Integer id = bot.qa.add_question(question("支持货到付款吗", "支持"));
        Integer other = server.add_question(question("能分期吗", "可以"));
        JSONObject update = question("支持货到付款吗", "部分地区支持");
        update.put("id", id);
        // The body carries the id of the stored question; its answer is replaced, as the next
        // check reads the first answer.
        assertTrue(bot.qa.update_question(update));
        assertEquals("部分地区支持", listed("支持货到付款吗").getJSONArray("answers").getJSONObject(0).getString("answer"));
        update = question("能分期付款吗", "满千元可分期");
        update.put("id", other);
        assertTrue(server.update_question(update));
        // Changing sq keeps the id, so the question is now listed under its new text.
        assertEquals(other, listed("能分期付款吗").getInteger("id"));
        assertTrue(bot.qa.delete_question(id));
        assertTrue(server.delete_question(other));
        assertEquals(null, listed("支持货到付款吗"));
        assertEquals(null, listed("能分期付款吗"));
        // Reuses the last body with an unknown id, and the update fails.
        update.put("id", 999999);
        assertFalse(bot.qa.update_question(update));
    }

    @Test
    public void answers_are_added_updated_and_deleted() {
        Integer id = bot.qa.add_question(question("客服电话", "400-000"));
        // add_answer takes a JSON string with sq_id and returns the new answer's id, or -1 when
        // the question does not exist.
        int answer = QACaller.add_answer("{\"sq_id\":" + id + ",\"answer\":\"在线客服\"}");
        assertTrue(answer > 0);
        assertEquals(2, listed("客服电话").getJSONArray("answers").size());
        assertTrue(QACaller.update_answer("{\"id\":" + answer + ",\"answer\":\"人工客服\"}"));
        // The added answer comes second, after the one given when the question was created.
        assertEquals("人工客服", listed("客服电话").getJSONArray("answers").getJSONObject(1).getString("answer"));
        assertTrue(QACaller.delete_answer(answer));
        assertEquals(1, listed("客服电话").getJSONArray("answers").size());
        assertEquals(-1, QACaller.add_answer("{\"sq_id\":999999,\"answer\":\"x\"}"));
        assertFalse(QACaller.update_answer("{\"id\":999999,\"answer\":\"x\"}"));
    }
}
