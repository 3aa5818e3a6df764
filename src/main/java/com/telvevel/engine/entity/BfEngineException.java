package com.telvevel.engine.entity;

/**
 * Raised by the callers when the platform rejects a request; code is one of ErrorCode's values.
 */
public class BfEngineException extends Exception {

    private Integer code;

    public BfEngineException(Integer code, String msg) {
        super(msg);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
