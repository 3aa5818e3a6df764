/*
 * Exercises the knowledge-graph client through bot.kg. It covers training from rows and from JSON
 * files, the property typing done by DataGenerator, adding and updating triples, introductions,
 * property corpus and speech, and word synonyms. Setup starts PlatformStandIn, creates the kg-test
 * bot and trains two rows about 姚明, so every test shares that graph and keeps adding to it, and
 * JUnit promises no order. Tests that add data call publish before checking online answers (second
 * query argument true). A question the graph cannot answer returns 我还在学习.
 */
package com.telvevel.engine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvevel.engine.caller.KnowledgeGraphCaller;
import com.telvevel.engine.core.Bot;
import com.telvevel.engine.core.DataGenerator;

import java.io.File;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class KnowledgeGraphTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * One bot for the whole class, created in start.
     */
    private static Bot bot;
    /**
     * Result of the class-level train, kept so that train_from_rows_answers_what_was_sent can
     * assert it rather than start.
     */
    private static boolean trained;

    @BeforeClass
    public static void start() throws Exception {
        PlatformStandIn.start();
        bot = Bot.create_bot("kg-test");
        // Passes rows and no file path; the file test does the reverse, with null rows and a path.
        // The second row's unit is null.
        trained = bot.kg.train(rows(new String[][] {{"姚明", "身高", "2.26", "米"}, {"姚明", "出生地", "上海", null}}), null);
    }

    @AfterClass
    public static void stop() {
        PlatformStandIn.stop();
    }

    /**
     * Builds one {entity, property, value, unit} object per row. A three-element row such as
     * {"阿联","国籍","中国"} gets a null unit, and a row shorter than three throws
     * ArrayIndexOutOfBoundsException.
     */
    static JSONArray rows(String[][] rows) {
        JSONArray datas = new JSONArray();
        for (String[] row : rows) {
            JSONObject json = new JSONObject();
            json.put("entity", row[0]);
            json.put("property", row[1]);
            json.put("value", row[2]);
            json.put("unit", row.length > 3 ? row[3] : null);
            datas.add(json);
        }
        return datas;
    }

    /**
     * Takes name/JSON pairs. Each even index is a name and the next string is parsed into an
     * object that gets that name. For example, items("身高", "{\"corpus\":\"多高,的身高\"}") gives one
     * object with name 身高 and that corpus. An odd count throws on the last name.
     */
    private static JSONArray items(String... pairs) {
        JSONArray datas = new JSONArray();
        for (int i = 0; i < pairs.length; i += 2) {
            datas.add(JSONObject.parseObject(pairs[i + 1]).fluentPut("name", pairs[i]));
        }
        return datas;
    }

    /**
     * Builds the JSON body written to the training files: one entity, one 关键字 property whose
     * corpus is 的 plus the property name, and one value. The arguments are pasted in unescaped, so
     * none may contain a quote.
     */
    private static String layout(String entity, String property, String value) {
        return "{\"data\":{\"entities\":[{\"name\":\"" + entity + "\"}],"
                + "\"properties\":[{\"name\":\"" + property + "\",\"type\":\"关键字\",\"unit\":\"\",\"corpus\":[\"的" + property + "\"]}],"
                + "\"values\":[{\"entity\":\"" + entity + "\",\"property\":\"" + property + "\",\"value\":\"" + value + "\"}]}}";
    }

    @Test
    public void train_from_rows_answers_what_was_sent() {
        assertTrue(trained);
        assertEquals("2.26", bot.kg.query("姚明的身高是多少", false).getText());
        assertEquals(100f, bot.kg.query("姚明的身高是多少", false).getScore(), 0.01);
        assertEquals("上海", bot.kg.query("姚明的出生地", true).getText());
        // A question about nothing in the graph gets the fallback text.
        assertEquals("我还在学习", bot.kg.query("今天天气如何", false).getText());
    }

    @Test
    public void data_generator_types_properties_by_their_values() {
        // Five rows about 易建联 and 阿联 give two entities, four distinct properties and five values.
        // 身高 is used by two rows but listed once, and properties come in first-seen order: 身高, 队友,
        // 国籍, 同乡.
        JSONObject data = DataGenerator.generate_data(rows(new String[][] {
            {"易建联", "身高", "2.13", "米"}, {"易建联", "队友", "阿联"}, {"阿联", "国籍", "中国"}, {"易建联", "同乡", "姚明"},
            {"阿联", "身高", "2.11", "米"}}),
            new KnowledgeGraphCaller()).getJSONObject("data");
        assertEquals(2, data.getJSONArray("entities").size());
        JSONArray properties = data.getJSONArray("properties");
        // 身高 is typed 数值, since its values are numbers, and keeps the unit 米 from its rows.
        assertEquals("数值", properties.getJSONObject(0).getString("type"));
        assertEquals("米", properties.getJSONObject(0).getString("unit"));
        // 队友's value 阿联 is itself an entity in these rows, giving 实体. 国籍's value 中国 is not, giving
        // 关键字.
        assertEquals("实体", properties.getJSONObject(1).getString("type"));
        assertEquals("关键字", properties.getJSONObject(2).getString("type"));
        // a value that the knowledge graph already holds as an entity
        assertEquals("实体", properties.getJSONObject(3).getString("type"));
        // The generated corpus entry is 的 followed by the property name.
        assertEquals("的身高", properties.getJSONObject(0).getJSONArray("corpus").getString(0));
        assertEquals(4, properties.size());
        assertEquals(5, data.getJSONArray("values").size());
    }

    @Test
    public void train_from_files_with_either_import() throws Exception {
        // Both files use the same layout. kg.json goes through train(null, path) and kg_v1.json
        // through train_by_path.
        File old_layout = folder.newFile("kg.json");
        Files.write(old_layout.toPath(), layout("刘翔", "项目", "110米栏").getBytes(StandardCharsets.UTF_8));
        assertTrue(bot.kg.train(null, old_layout.getPath()));
        assertEquals("110米栏", bot.kg.query("刘翔的项目", false).getText());

        File new_layout = folder.newFile("kg_v1.json");
        Files.write(new_layout.toPath(), layout("郎平", "职业", "排球教练").getBytes(StandardCharsets.UTF_8));
        assertTrue(bot.kg.train_by_path(new_layout.getPath(), false));
        assertEquals("排球教练", bot.kg.query("郎平的职业", true).getText());
        // A path that does not exist makes train_by_path return false instead of throwing.
        assertFalse(bot.kg.train_by_path(new File(folder.getRoot(), "missing.json").getPath(), false));
    }

    @Test
    public void triples_are_added_and_updated_then_published() throws Exception {
        // Adds a triple for the trained entity 姚明 and one for a new entity 王治郅.
        assertTrue(bot.kg.add_triple_value(rows(new String[][] {{"姚明", "妻子", "叶莉"}, {"王治郅", "球衣号码", "14"}})));
        // Added triples are not answered online until publish.
        assertEquals("我还在学习", bot.kg.query("姚明的妻子", true).getText());
        assertTrue(bot.kg.publish());
        assertEquals("叶莉", bot.kg.query("姚明的妻子", true).getText());
        assertEquals("14", bot.kg.query("王治郅的球衣号码", true).getText());
        // offline answers come from the last train
        assertEquals("我还在学习", bot.kg.query("姚明的妻子", false).getText());

        // a stored value is updated; a property sent with another unit becomes the entity's extra property
        assertTrue(bot.kg.add_triple_value(rows(new String[][] {{"王治郅", "球衣号码", "15"}, {"王治郅", "身高", "214", "厘米"},
            {"易建联", "身高", "213", "厘米"}})));
        // 王治郅's 球衣号码 changes from 14 to 15. Both players' 身高 in 厘米 is stored as an extra property,
        // and 姚明's 身高 in 米 still answers 2.26.
        assertTrue(bot.kg.publish());
        assertEquals("15", bot.kg.query("王治郅的球衣号码", true).getText());
        assertEquals("厘米", new KnowledgeGraphCaller().load_extra_property("身高", "王治郅").getString("unit"));
        assertEquals("厘米", new KnowledgeGraphCaller().load_extra_property("身高", "易建联").getString("unit"));
        assertEquals("2.26", bot.kg.query("姚明的身高", true).getText());
    }

    @Test
    public void introductions_corpus_and_speech_reach_the_graph() throws Exception {
        // add_intro takes items typed entity or property. A batch holding an unknown property
        // still returns true, while update_property_speech for an unknown property returns false
        // and null input to add_intro returns false.
        assertTrue(bot.kg.add_intro(items("姚明", "{\"type\":\"entity\",\"intro\":\"前篮球运动员\"}")));
        assertTrue(bot.kg.add_intro(items("无此属性", "{\"type\":\"property\",\"intro\":\"x\"}",
                "出生地", "{\"type\":\"property\",\"intro\":\"出生的城市\"}")));
        // The corpus is one comma-separated string that adds 多高 and 的身高 as ways to ask for 身高. The
        // 姚明多高 query below depends on it.
        assertTrue(bot.kg.add_property_corpus(items("身高", "{\"corpus\":\"多高,的身高\"}")));
        assertTrue(bot.kg.update_property_speech(items("身高", "{\"speech\":\"他身高很高\"}")));
        assertFalse(bot.kg.update_property_speech(items("无此属性", "{\"speech\":\"x\"}")));
        assertFalse(bot.kg.add_intro(null));
        assertTrue(bot.kg.publish());
        assertEquals("前篮球运动员", bot.kg.query("介绍一下姚明", true).getText());
        assertEquals("出生的城市", bot.kg.query("什么是出生地", true).getText());
        assertEquals("2.26", bot.kg.query("姚明多高", true).getText());
        // speech and corpus are checked with contains, so other stored text around them does not
        // fail the test.
        JSONObject property = new KnowledgeGraphCaller().load_property("身高");
        assertTrue(property.getString("speech").contains("他身高很高"));
        assertTrue(property.getString("corpus").contains("多高"));
    }

    @Test
    public void synonyms_of_entities_properties_and_values() {
        // get_word_synonym reports whether the word has any synonyms; 姚明 has none yet.
        assertFalse(bot.kg.get_word_synonym("姚明"));
        assertTrue(bot.kg.add_word_synonym("姚明", new JSONArray().fluentAdd("大姚")));
        assertTrue(bot.kg.get_word_synonym("姚明"));
        assertTrue(bot.kg.add_word_synonym("出生地", new JSONArray().fluentAdd("老家")));
        assertTrue(bot.kg.add_word_synonym("上海", new JSONArray().fluentAdd("魔都")));
        assertTrue(bot.kg.get_word_synonym("上海"));
        assertTrue(bot.kg.publish());
        assertEquals("2.26", bot.kg.query("大姚的身高", true).getText());
        // Combines the entity synonym 大姚 with the property synonym 老家. The exact answer is not
        // pinned, only that it is neither null nor the fallback.
        assertNotNull(bot.kg.query("大姚的老家", true).getText());
        assertFalse("我还在学习".equals(bot.kg.query("大姚的老家", true).getText()));

        // update_word_synonym replaces the list: 小巨人 now resolves and 大姚 no longer does.
        assertTrue(bot.kg.update_word_synonym("姚明", new JSONArray().fluentAdd("小巨人")));
        assertTrue(bot.kg.publish());
        assertEquals("2.26", bot.kg.query("小巨人的身高", true).getText());
        assertEquals("我还在学习", bot.kg.query("大姚的身高", true).getText());

        // After delete, get_word_synonym is false again for both the entity and the value.
        assertTrue(bot.kg.delete_word_synonym("姚明"));
        assertFalse(bot.kg.get_word_synonym("姚明"));
        assertTrue(bot.kg.delete_word_synonym("上海"));
        assertFalse(bot.kg.get_word_synonym("上海"));
    }
}
