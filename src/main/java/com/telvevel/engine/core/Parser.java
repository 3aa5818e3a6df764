/*
 * Holds a parser's name, id, description, user id and slot list, all set once by the constructor;
 * the list is stored as passed, not copied.
 */
package com.telvevel.engine.core;

import java.util.List;

public class Parser {
    private String name = "";
    private String parserId = "";
    private String desc = "";
    private String userId = "";
    private List<ParserSlot> slots;
    
    public Parser(String name, String parserId, String desc, String userId, List<ParserSlot> slots) {
        this.name = name;
        this.parserId = parserId;
        this.desc = desc;
        this.userId = userId;
        this.slots = slots;
    }
}
