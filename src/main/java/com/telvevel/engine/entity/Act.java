package com.telvevel.engine.entity;

/**
 * One system dialogue act: its Chinese name, its code (id), explanation and typical samples.
 */
public class Act {

    private String name;

    private String id;

    private String explanation;

    private String samples;

    public Act(String name, String id, String explanation, String samples) {
        this.name = name;
        this.id = id;
        this.explanation = explanation;
        this.samples = samples;
    }

    public String getName() {
        return name;
    }
}
