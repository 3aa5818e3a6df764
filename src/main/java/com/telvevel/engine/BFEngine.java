/*
 * Startup entry point that records the given application id in the shared ConfigManager singleton.
 */
package com.telvevel.engine;

import com.telvevel.engine.config.ConfigManager;

public class BFEngine {
    public static void init(String app_id, String api_url, Boolean robot_flag) {
        ConfigManager.getInstance().updateAppId(app_id);
    }
}
