/*
 * Collects numeric error codes as shared static Integer fields grouped by area.
 */
package com.telvevel.engine.entity;

public class ErrorCode {

    // Model Errors
    public static Integer faq_import_error = 10010;
    public static Integer faq_train_error = 10011;
    public static Integer kg_import_error = 10020;
    public static Integer kg_train_error = 10021;
    public static Integer kg_init_error = 10022;

    // Dialog Error
    public static Integer dm_load_error = 10001;

    // Bad Request Error
    public static Integer argument_missing_error = 20001;

    // System Error
    public static Integer system_error = 99999;

}
