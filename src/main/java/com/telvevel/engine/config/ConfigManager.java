/*
 * Holds the engine's bot settings as a lazily created singleton. On first use it loads the app id
 * and base URL from engine-db.properties: it reads the copy under the working directory's config
 * folder when one exists, else the classpath resource. updateAppId reloads that file, changes the
 * id and writes the whole set back under ./config, so later runs read the external copy. The other
 * values are fixed defaults.
 */
package com.telvevel.engine.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigManager {

    public static Logger logger = LoggerFactory.getLogger(ConfigManager.class);

    /**
     * Created on the first getInstance call; the constructor runs init, so the file is read once
     * per instance.
     */
    private static ConfigManager instance = null;
    private String appId;
    private String userId = "bf-engine-user";
    /**
     * Eight hex characters of a random UUID with its dashes removed, e.g.
     * "bf-engine-session3f2a9c1d"; fixed for the life of the instance.
     */
    private String sessionId = "bf-engine-session" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    private String base_url = "https://bot-platform.example";

    private String robot_url = "openapi/v1/robot";
    private String chat_url = "chatbot/#/robotchat";
    private String backfill_speech = "我还在学习";

    private String fileName = "engine-db.properties";

    private ConfigManager() {
        init();
    }

    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * Any failure, including a missing resource, is logged and leaves appId null. The default
     * passed to getProperty is that same null.
     */
    private void init() {
        try (BufferedReader reader = readFileForJarOutOrIn(fileName)) {
            Properties prop = new Properties();
            prop.load(reader);
            // A value in the file overrides the default, and base_url keeps its built-in URL when
            // the key is absent.
            appId = prop.getProperty("robot.appId", appId);
            base_url = prop.getProperty("robot.baseUrl", base_url);
        } catch (Exception e) {
            logger.error("config: 读取{}失败", fileName, e);
        }
    }

    public void updateAppId(String newAppId) {
        try (BufferedReader reader = readFileForJarOutOrIn(fileName)) {
            Properties prop = new Properties();
            // Reads ./config when it is there, else the bundled classpath copy, so the file
            // written below keeps the other keys and only the id changes.
            prop.load(reader);

            // 2.修改Properties文件内容
            prop.put("robot.appId", newAppId);
            // Memory is updated before the write, so if storing fails the in-memory id no longer
            // matches the file.
            this.appId = newAppId;
            // 3.创建输出流
            File file = new File("./config/");
            if (!file.exists()) {
                // mkdir creates only the last folder; the relative path resolves against the
                // working directory, which is the same folder readFileForJarOutOrIn checks first.
                file.mkdir();
            }
            // 关闭资源: the stream is closed even when store fails
            try (FileOutputStream fos = new FileOutputStream("./config/" + fileName)) {
                // 将Properties集合保存到流中
                prop.store(fos, "Copyright (c) example");
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    private BufferedReader readFileForJarOutOrIn(String fileName) {
        String workingDir = System.getProperty("user.dir");
        // The path is <user.dir>/config/<fileName>, and a file there takes precedence over the
        // classpath copy.
        String propFile = workingDir + File.separator + "config" + File.separator + fileName;
        File file = new File(propFile);
        if (file.exists()) {
            try {
                // FileReader uses the platform default charset, while the classpath branch below
                // reads UTF-8.
                return new BufferedReader(new FileReader(file));
            } catch (FileNotFoundException e) {
                return null;
            }
        }
        try {
            // If the resource is absent, getResourceAsStream returns null and the
            // InputStreamReader constructor throws NullPointerException, which the callers' catch
            // blocks handle.
            return new BufferedReader(new InputStreamReader(ConfigManager.class.getClassLoader().getResourceAsStream(fileName), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

 /**
  * Prints the current id, then rewrites ./config/engine-db.properties with app id "13", so running
  * it changes the stored config.
  */
 public static void main(String []args){
        String appId =getInstance().getAppId();
        System.out.println(appId);
        getInstance().updateAppId("13");
     appId =getInstance().getAppId();
     System.out.println(appId);

 }

    public String getAppId() {
        return appId;
    }

    /**
     * Changes only the in-memory value; unlike updateAppId, nothing is written to the file.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getBase_url() {
        return base_url;
    }

    public String getRobot_url() {
        return robot_url;
    }

    public String getChat_url() {
        return chat_url;
    }

    public String getBackfill_speech() {
        return backfill_speech;
    }
}
