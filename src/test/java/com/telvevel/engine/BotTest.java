/*
 * Tests how Bot.create_bot, BFEngine.init, ConfigManager.main and the Bot constructors set the app
 * id. That id is held by ConfigManager and written to ./config/engine-db.properties.
 * PlatformStandIn is started once before the tests and stopped after them. The stored helper
 * rereads the file on every call, so the assertions see what reached the disk and not a value held
 * in memory.
 */
package com.telvevel.engine;

import com.telvevel.engine.config.ConfigManager;
import com.telvevel.engine.core.Bot;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import platform.PlatformStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class BotTest {

    @BeforeClass
    public static void start() throws Exception {
        PlatformStandIn.start();
    }

    @AfterClass
    public static void stop() {
        PlatformStandIn.stop();
    }

    /**
     * Loads the properties file afresh and returns the key's value, or null when the key is
     * absent. A missing file throws, and that fails the test.
     */
    private static String stored(String key) throws Exception {
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream("./config/engine-db.properties")) {
            prop.load(in);
        }
        return prop.getProperty(key);
    }

    @Test
    public void create_bot_keeps_and_stores_the_app_id() throws Exception {
        Bot bot = Bot.create_bot("demo");
        assertEquals("demo", bot.getAppId());
        assertEquals("demo", stored("robot.appId"));
        assertNotNull(bot.qa);
        assertNotNull(bot.dm);
        assertEquals("http://127.0.0.1:18090", ConfigManager.getInstance().getBase_url());

        // other settings of the config file are kept when the id changes
        try (FileWriter out = new FileWriter("./config/engine-db.properties", true)) {
            // The FileWriter is opened with append true, so this line goes after the current
            // contents instead of truncating the file.
            out.write("robot.userNote=mine\n");
        }
        Bot.create_bot("demo2");
        assertEquals("mine", stored("robot.userNote"));
        assertEquals("demo2", stored("robot.appId"));
    }

    @Test
    public void init_and_config_main_replace_the_app_id() throws Exception {
        BFEngine.init("engine-app", null, false);
        assertEquals("engine-app", new Bot().getAppId());
        assertEquals("engine-app", stored("robot.appId"));
        // After main runs, both ConfigManager and the file hold 13, replacing engine-app.
        ConfigManager.main(new String[0]);
        assertEquals("13", ConfigManager.getInstance().getAppId());
        assertEquals("13", stored("robot.appId"));
        // A Bot built with an empty id leaves the configured id as it was, as the next assertion
        // checks.
        new Bot("");
        assertEquals("13", ConfigManager.getInstance().getAppId());
    }
}
