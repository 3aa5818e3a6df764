/*
 * Tests the intent, slot (ner) and dialogue-act clients of a Bot against PlatformStandIn. Setup
 * trains one 天气 group holding the intent 查天气 with two samples. It records that group's id from
 * intents_list, and later tests use the id to switch the group off and on. predict returns null
 * when no intent is found. The file test adds a second group to the same bot, so all tests share
 * one stored state.
 */
package com.telvevel.engine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvevel.engine.core.Bot;
import com.telvevel.engine.core.PredictAnswer;
import com.telvevel.engine.entity.ActAnswer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import platform.PlatformStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NluTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Bot bot;
    /**
     * Id of the 天气 group, found by its domain in intents_list. If training did not list it, this
     * is null and the switching tests fail.
     */
    private static String weather_group;

    @BeforeClass
    public static void start() throws Exception {
        PlatformStandIn.start();
        bot = Bot.create_bot("nlu-test");
        JSONObject intent = new JSONObject();
        intent.put("sq", "查天气");
        intent.put("lq", Arrays.asList("今天天气怎么样", "明天下雨吗"));
        JSONObject domain = new JSONObject();
        domain.put("domain", "天气");
        domain.put("intents", new JSONArray().fluentAdd(intent));
        // trainForJson takes an array of {domain, intents}, each intent being {sq, lq}.
        bot.intent.trainForJson(new JSONArray().fluentAdd(domain), false);
        weather_group = QuestionAnsweringTest.item(bot.intent.intents_list(), "domain", "天气").getString("id");
    }

    @AfterClass
    public static void stop() {
        PlatformStandIn.stop();
    }

    @Test
    public void train_for_json_predicts_the_trained_intent() {
        // An exact sample predicts its intent, and the online prediction of the same text scores
        // 100.
        assertEquals("查天气", bot.intent.predict("明天下雨吗", false).getText());
        assertEquals(100f, bot.intent.predict("明天下雨吗", true).getScore(), 0.01);
        // shares 明天 with a sample: scored 40, under 60
        assertNull(bot.intent.predict("明天去上班", false));
    }

    @Test
    public void train_for_file_makes_a_group_named_after_the_file() throws Exception {
        // Each row is an intent name followed by one sample. Three rows give two intents, 订餐 with
        // two samples, in a group whose domain is the file's base name 外卖.
        File file = QuestionAnsweringTest.sheet(folder.newFile("外卖.xls"), new String[][] {
            {"订餐", "我要订餐"}, {"订餐", "帮我订个外卖"}, {"查快递", "我的快递到哪了"}});
        bot.intent.trainForFile(file.getPath(), false);
        assertEquals("订餐", bot.intent.predict("帮我订个外卖", false).getText());
        assertEquals("查快递", bot.intent.predict("我的快递到哪了", false).getText());
        JSONObject group = QuestionAnsweringTest.item(bot.intent.intents_list(), "domain", "外卖");
        assertEquals(2, group.getJSONArray("intents").size());
    }

    @Test
    public void groups_and_inner_intents_switch_on_and_off() {
        // Closing the group hides its intents from predict, and opening it brings them back.
        bot.intent.close_intent_group(weather_group);
        assertNull(bot.intent.predict("明天下雨吗", false));
        bot.intent.open_intent_group(weather_group);
        assertEquals("查天气", bot.intent.predict("明天下雨吗", false).getText());

        // Inner intents start off, so a greeting predicts nothing until open_inner_intents.
        assertNull(bot.intent.predict("你好", false));
        bot.intent.open_inner_intents();
        assertEquals("打招呼", bot.intent.predict("你好", false).getText());
        bot.intent.close_inner_intents();
        assertNull(bot.intent.predict("你好", false));
    }

    @Test
    public void intents_list_shows_groups_with_their_intents() {
        JSONObject group = QuestionAnsweringTest.item(bot.intent.intents_list(), "id", weather_group);
        assertEquals("天气", group.getString("domain"));
        assertEquals("查天气", group.getJSONArray("intents").getJSONObject(0).getString("sq"));
    }

    @Test
    public void ner_extracts_slots_of_each_parser_in_order() {
        // Parsers run in list order and their slots are joined. The unknown parser adds nothing,
        // which leaves the phone slot first and the date slot second.
        List<PredictAnswer> slots = bot.ner.predict("我的手机是13812345678，2024年5月1日到", Arrays.asList("sys_phone", "no_such_parser", "sys_date"));
        assertEquals(2, slots.size());
        assertEquals("13812345678", slots.get(0).slot_content);
        assertEquals("phone", slots.get(0).slot_name);
        assertEquals("2024年5月1日", slots.get(1).slot_content);
        // A sentence with no match gives an empty list, not null.
        assertEquals(0, bot.ner.predict("没有号码", Collections.singletonList("sys_phone")).size());
    }

    @Test
    public void ner_lists_the_parser_library() {
        JSONArray parsers = bot.ner.get_parsers();
        assertEquals("sys_phone", parsers.getJSONObject(0).getString("id"));
        assertEquals("phone", parsers.getJSONObject(0).getJSONArray("slots").getJSONObject(0).getString("name"));
    }

    @Test
    public void dialogue_acts_are_named_with_and_without_given_acts() {
        // With null acts every act is scored; 谢谢你 gives thanks first, named 感谢, at score 1.
        List<ActAnswer> all = bot.act.predict("谢谢你", null);
        assertEquals("thanks", all.get(0).getAct());
        assertEquals("感谢", all.get(0).getName());
        assertEquals(1f, all.get(0).getScore(), 0.001);

        // Given acts limit the result to those acts: only bye comes back, named 告别, scoring below
        // 1.
        List<ActAnswer> given = bot.act.predict("谢谢你，再见", new JSONArray().fluentAdd("bye"));
        assertEquals(1, given.size());
        assertEquals("告别", given.get(0).getName());
        assertTrue(given.get(0).getScore() < 1f);
    }
}
