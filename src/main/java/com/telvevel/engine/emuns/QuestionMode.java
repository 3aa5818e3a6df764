package com.telvevel.engine.emuns;

/**
 * Upload modes: incre adds to the stored data, full replaces that kind of data.
 */
public enum QuestionMode {
    incre, full
}
