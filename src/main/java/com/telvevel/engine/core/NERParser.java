/*
 * Runs a sentence through each named parser in list order and collects every returned slot as a
 * PredictAnswer, so results are grouped by parser in the order given. A parser that returns null
 * adds nothing, and get_parsers passes the caller's parser library through.
 */
package com.telvevel.engine.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvevel.engine.caller.NERParserCaller;

import java.util.ArrayList;
import java.util.List;

public class NERParser {
    private NERParserCaller caller = new NERParserCaller();

    public NERParser() {

    }

    public List<PredictAnswer> predict(String sentence, List<String> parsers) {
        List<PredictAnswer> results = new ArrayList<>();
        parsers.forEach(parser_id -> {
            JSONArray array = this.caller.predict(sentence, parser_id);
            if (array != null) {
                array.forEach(item -> {
                    JSONObject json = (JSONObject)item;
                    results.add(new PredictAnswer(json.getString("slotContent")
                        , json.getString("slotName")
                        , json.getString("slotDesc")));
                });
            }
        });
        return results;
    }

    public JSONArray get_parsers() {
        return this.caller.get_parser_library();
    }


}
