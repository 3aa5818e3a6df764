/*
 * Holds one slot extracted by NERParser; the constructor overwrites the empty-string defaults, so
 * null JSON fields stay null.
 */
package com.telvevel.engine.core;

public class PredictAnswer {
    public String slot_content = "";
    public String slot_name = "";
    public String slot_desc = "";

    public PredictAnswer(String slot_content, String slot_name, String slot_desc) {
        this.slot_content = slot_content;
        this.slot_name = slot_name;
        this.slot_desc = slot_desc;
    }
}
