/*
 * Holds one parser slot's name and description, set by the constructor.
 */
package com.telvevel.engine.core;

public class ParserSlot {
    private String name = "";
    private String desc = "";

    public ParserSlot(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }
}
