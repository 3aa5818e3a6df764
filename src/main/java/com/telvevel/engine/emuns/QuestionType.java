package com.telvevel.engine.emuns;

/**
 * Kinds of FAQ data: standard questions with their answers, and corpus (similar questions).
 */
public enum QuestionType {
    SQ_ANS, LQ
}
