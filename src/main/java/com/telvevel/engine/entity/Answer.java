/*
 * Holds one answer's text, an optional list of related strings and a float score, read through
 * getters and printed by toString.
 */
package com.telvevel.engine.entity;

import java.util.ArrayList;
import java.util.List;

public class Answer {

    private String text;

    private List<String> related = new ArrayList<>();

    private float score = 0;

    public Answer(String text, List<String> related, float score) {
        this.text = text;
        this.related = related;
        this.score = score;
    }

    @Override
    public String toString() {
        // The constructor overwrites the default empty list, so related may be null; null or empty
        // lists leave the related part out.
        if (related != null && !related.isEmpty()) {
            return String.format("text: %s,related: %s, score: %s", text, related, score);
        } else {
            return String.format("text: %s, score: %s", text, score);
        }
    }

    public String getText() {
        return text;
    }

    public List<String> getRelated() {
        return related;
    }

    public float getScore() {
        return score;
    }

}
