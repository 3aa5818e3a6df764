/*
 * Holds one scored dialogue act. The constructor sets the fields and there are no setters; the
 * getters read them back, and toString prints all three in one line.
 */
package com.telvevel.engine.entity;

/**
 * One predicted dialogue act: its code, its name and the classifier's score.
 */
public class ActAnswer {

    private String act;

    private String name;

    private Float score;

    public ActAnswer(String act, String name, Float score) {
        this.act = act;
        this.name = name;
        this.score = score;
    }

    @Override
    public String toString() {
        return String.format("act: %s, name: %s, score: %s", act, name, score);
    }

    public String getAct() {
        return act;
    }

    public String getName() {
        return name;
    }

    public Float getScore() {
        return score;
    }
}
