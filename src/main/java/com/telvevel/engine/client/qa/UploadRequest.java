package com.telvevel.engine.client.qa;

import com.alibaba.fastjson.JSONObject;
import com.telvevel.engine.emuns.QuestionMode;
import com.telvevel.engine.emuns.QuestionType;

/**
 * The form fields of a FAQ file upload. Every field has a value, since each is sent as a form part.
 */
public class UploadRequest {

    private QuestionType type = QuestionType.SQ_ANS;

    private QuestionMode mode = QuestionMode.incre;

    private String comment = "";

    public String getReqBody() {
        JSONObject json = new JSONObject();
        json.put("type", type.toString());
        json.put("mode", mode.toString());
        json.put("comment", comment);
        return json.toJSONString();
    }

    public QuestionType getType() {
        return type;
    }

    public void setType(QuestionType type) {
        this.type = type;
    }

    public QuestionMode getMode() {
        return mode;
    }

    public void setMode(QuestionMode mode) {
        this.mode = mode;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
