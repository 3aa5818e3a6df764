/*
 * Checks the bot's task engine (`bot.te`) and dialogue manager (`bot.dm`) against the platform
 * that `PlatformStandIn` runs for the whole class. One bot is created and loaded once in
 * `start()`, and every test uses it. State that a test changes, such as an extra scenario, a
 * disabled scenario or a loaded flow, stays in place for the tests that run after it. Scenario and
 * flow files are written as UTF-8 JSON into a class-wide temporary folder.
 */
package com.telvevel.engine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvevel.engine.core.Bot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import platform.PlatformStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TaskAndDialogueTest {

    /**
     * As a class rule the folder is created before `start()` runs and deleted after `stop()`, so
     * the scenario file written in `start()` exists for every test.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Bot bot;
    /**
     * Holds the result of the first load, so that a failed load is reported by a test rather than
     * by setup.
     */
    private static boolean loaded;

    @BeforeClass
    public static void start() throws Exception {
        PlatformStandIn.start();
        bot = Bot.create_bot("te-test");
        // The ticket scenario answers "请问您要去哪里" when a query contains either trigger, "订机票" or
        // "买机票".
        loaded = bot.te.load(scenario("ticket", "订机票", "请问您要去哪里", "订机票", "买机票").getPath());
        // The FAQ question trained here, with "如何退货" as a similar question, is what the flow's qa
        // step answers in the `dm` tests.
        bot.qa.train(new JSONArray().fluentAdd(QuestionAnsweringTest.question("怎么退货", "七天内可退", "如何退货")));
    }

    @AfterClass
    public static void stop() {
        PlatformStandIn.stop();
    }

    /**
     * Writes a one-element JSON array of the form `{taskScenario:{metadata:{scenario_id,
     * scenario_name}, triggers, reply}, taskLayouts:"{}"}` and returns the file.
     */
    private static File scenario(String id, String name, String reply, String... triggers) throws Exception {
        JSONObject metadata = new JSONObject();
        metadata.put("scenario_id", id);
        metadata.put("scenario_name", name);
        JSONObject task = new JSONObject();
        task.put("metadata", metadata);
        task.put("triggers", triggers);
        task.put("reply", reply);
        JSONObject file = new JSONObject();
        file.put("taskScenario", task);
        file.put("taskLayouts", "{}");
        // `newFile()` without a name picks a fresh unique name, so this can be called any number
        // of times.
        File path = folder.newFile();
        Files.write(path.toPath(), new JSONArray().fluentAdd(file).toJSONString().getBytes(StandardCharsets.UTF_8));
        return path;
    }

    private static File file(String name, String text) throws Exception {
        // `newFile(name)` throws if that name already exists in the folder, so each name passed
        // here must be used only once.
        File path = folder.newFile(name);
        Files.write(path.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return path;
    }

    @Test
    public void load_imports_enables_and_publishes_a_scenario() {
        assertTrue(loaded);
        assertEquals("订机票", bot.te._query_scenarios().getJSONObject(0).getString("scenarioName"));
    }

    @Test
    public void load_of_a_listed_id_creates_a_new_scenario_and_an_unreadable_file_fails() throws Exception {
        // This reuses the id "ticket", yet the scenario named "订机票" still resolves to "ticket" and
        // the new scenario answers its own trigger.
        assertTrue(bot.te.load(scenario("ticket", "订火车票", "请问您从哪里出发", "火车票").getPath()));
        assertEquals("ticket", bot.te.get_taskengine_scenario_id("订机票"));
        assertEquals("请问您从哪里出发", bot.te.query("订火车票").getText());
        assertFalse(bot.te.load(new File(folder.getRoot(), "missing.json").getPath()));
    }

    @Test
    public void query_answers_with_the_triggered_scenario() {
        assertEquals("请问您要去哪里", bot.te.query("我想订机票").getText());
        // A query that contains a trigger scores 100.
        assertEquals(100f, bot.te.query("帮我买机票").getScore(), 0.01);
        // A query that matches nothing gets the fallback reply "我还在学习".
        assertEquals("我还在学习", bot.te.query("今天天气如何").getText());
    }

    @Test
    public void scenarios_are_listed_found_and_switched() {
        String id = bot.te.get_taskengine_scenario_id("订机票");
        assertEquals("ticket", id);
        assertNull(bot.te.get_taskengine_scenario_id("无此场景"));
        assertTrue(bot.te._disable_scenario(id));
        // Index 0 assumes that the "订机票" scenario is listed first.
        assertFalse(bot.te._query_scenarios().getJSONObject(0).getBooleanValue("enable"));
        assertEquals("我还在学习", bot.te.query("我想订机票").getText());
        assertTrue(bot.te.enable_scenario(id));
        assertTrue(bot.te._query_scenarios().getJSONObject(0).getBooleanValue("enable"));
        assertEquals("请问您要去哪里", bot.te.query("我想订机票").getText());
    }

    @Test
    public void editor_logs_its_address() {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Stderr is restored in `finally`, so an exception from `editor` cannot leave later tests
        // writing into the buffer.
        System.setErr(new PrintStream(captured));
        try {
            bot.te.editor(null, false);
        } finally {
            System.setErr(err);
        }
        // The `appid` in the address is the name the bot was created with.
        assertTrue(captured.toString().contains("http://127.0.0.1:18090/?appid=te-test#/task-engine-scenario-v2"));
    }

    @Test
    public void load_takes_data_a_file_or_the_default() throws Exception {
        // With only a qa step in the flow, a ticket query falls through to the fallback.
        assertTrue(bot.dm.load(JSONArray.parseArray("[{\"qa\": 80}]"), null));
        assertEquals("我还在学习", bot.dm.query("我想订机票").getText());
        assertTrue(bot.dm.load(null, file("dm.json", "[{\"te\": 90}]").getPath()));
        assertEquals("请问您要去哪里", bot.dm.query("我想订机票").getText());
        // The flow from the file has no qa step, so even a trained FAQ question gets the fallback.
        assertEquals("我还在学习", bot.dm.query("如何退货").getText());
        // a path that cannot be read falls back to the default flow
        assertTrue(bot.dm.load(null, new File(folder.getRoot(), "missing_dm.json").getPath()));
        assertEquals("七天内可退", bot.dm.query("如何退货").getText());
        assertTrue(bot.dm.load(null, file("dm_te.json", "[{\"te\": 90}]").getPath()));
        // Both arguments null restore the default flow, which includes a qa step.
        assertTrue(bot.dm.load(null, null));
        assertEquals("七天内可退", bot.dm.query("如何退货").getText());
        assertTrue(bot.dm.load_by_path(file("dm_path.json", "[{\"qa\": 60}]").getPath()));
        // The qa threshold here is 60, so the partial match of 75 is accepted.
        assertEquals("七天内可退", bot.dm.query("怎么退款").getText());
        // An unreadable path still returns true and falls back to the default flow, which includes
        // a te step.
        assertTrue(bot.dm.load_by_path(new File(folder.getRoot(), "missing.json").getPath()));
        assertEquals("请问您要去哪里", bot.dm.query("我想订机票").getText());
    }

    @Test
    public void query_walks_the_flow_with_its_thresholds() {
        // The qa step runs before the te step.
        assertTrue(bot.dm.load(JSONArray.parseArray("[{\"qa\": 80}, {\"te\": 90}]"), null));
        assertEquals("七天内可退", bot.dm.query("如何退货").getText());
        assertEquals(100f, bot.dm.query("如何退货").getScore(), 0.01);
        assertEquals("请问您要去哪里", bot.dm.query("我想订机票").getText());
        assertEquals("我还在学习", bot.dm.query("今天天气如何").getText());
        // a partial match (75) is turned away by the FAQ's threshold of 80
        assertEquals("我还在学习", bot.dm.query("怎么退款").getText());
    }
}
