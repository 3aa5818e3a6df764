/*
 * Trains and queries intent classification through one IntentCaller. Training data is a list of
 * domains, and each domain becomes an intent group filled with its intents. trainForFile builds
 * that list from a spreadsheet, with one domain for the whole file. Each group is trained with
 * blocking polls and then opened, while predict returns only the top result and only when its
 * score reaches 60. The open and close methods and intents_list pass straight through to the
 * caller.
 */
package com.telvevel.engine.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvevel.engine.caller.IntentCaller;
import com.telvevel.engine.entity.Answer;
import com.telvevel.engine.entity.BfEngineException;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

public class IntentAnswering {

    private IntentCaller caller = new IntentCaller();

    /**
     * All groups are created and filled before any training starts, then trained one after another
     * and opened in the same order; each group is opened whatever _train returns.
     */
    public void trainForJson(JSONArray datas, boolean append) {
        List<String> group_ids = new ArrayList<>();
        datas.forEach(data -> {
            JSONObject json = (JSONObject)data;
            String group_id = _add_group(json.getString("domain"));
            group_ids.add(group_id);
            _add_intents(group_id, json.getJSONArray("intents"));
        });
        group_ids.forEach(group_id -> {
            _train(group_id);
            open_intent_group(group_id);
        });
    }

    public void trainForFile(String intent_path, boolean append) {
        JSONArray data = new JSONArray();
        Map<String, JSONArray> intents = _read_intent_path(intent_path);
        // The map is a HashMap, so intents are added in no fixed order; each becomes {"sq": name,
        // "lq": samples}.
        for (Iterator<String> it = intents.keySet().iterator(); it.hasNext();) {
            String name = it.next();
            JSONObject json = new JSONObject();
            json.put("sq", name);
            json.put("lq", intents.get(name));
            data.add(json);
        }
        // One group named after the file, without its extension.
        JSONObject group = new JSONObject();
        // For "faq.xls" the domain is "faq"; for "a.b.xls" only the last extension goes, giving
        // "a.b"; a name without a dot stays as it is.
        group.put("domain", new File(intent_path).getName().replaceFirst("\\.[^.]*$", ""));
        group.put("intents", data);
        JSONArray groups = new JSONArray();
        groups.add(group);
        trainForJson(groups, append);

    }

    public void open_inner_intents() {
        this.caller.open_default_intent();
    }

    public void close_inner_intents() {
        this.caller.close_default_intent();
    }

    public void open_intent_group(String group_id) {
        this.caller.open_intent_group(group_id);
    }

    public void close_intent_group(String group_id) {
        this.caller.close_intent_group(group_id);
    }

    
    public Answer predict(String text, boolean online) {
        JSONArray data = this.caller.predict(text, online);
        if (data == null) {
            return null;
        }
        if (data.size() == 0) {
            return null;
        }
        // Only the first entry is checked; a score of 59.9 gives null and 60.0 gives an answer
        // with that entry's label and score.
        if (data.getJSONObject(0).getFloat("score") < 60f) {
            return null;
        }
        return new Answer(data.getJSONObject(0).getString("label"), null, data.getJSONObject(0).getFloat("score"));
    }

    public JSONArray intents_list() {
        return this.caller.intent_group_list();
    }

    private String _add_group(String domain) {
        return this.caller.add_group(domain);
    }

    private void _add_intents(String group_id, JSONArray intents) {
        for (int i=0; i < intents.size(); i++) {
            JSONObject intent = intents.getJSONObject(i);
            this.caller.add_intent(group_id, intent);
        }
    }

    /**
     * Returns false if no training id comes back or the caller throws. Otherwise it polls the
     * group's status every 10 s until it reaches 100 or is null, then waits 10 s more. Since
     * progress starts at 0 the loop runs at least once, so with successful calls each group blocks
     * for at least 20 s.
     */
    private boolean _train(String group_id) {
        try {
            Integer train_id = this.caller.train(group_id);
            if (train_id == null) {
                return false;
            }
            Integer progress = 0;
            while(progress != null && progress < 100) {
                progress = this.caller.train_status(group_id);
                System.out.println(train_id + ",intent train" + progress);
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(10 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (BfEngineException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reads the first sheet of an .xls workbook through jxl. Column 0 is the intent name and
     * column 1 is one sample; rows with the same name are collected in row order. Every row needs
     * at least two cells. On any exception, the rows read so far are returned. The file is
     * closed either way.
     */
    private Map<String, JSONArray> _read_intent_path(String intent_path) {
        Map<String, JSONArray> result = new HashMap<>();
        try (FileInputStream fis = new FileInputStream(intent_path)) {
            //获得excel
            Workbook rwb = Workbook.getWorkbook(fis);
            //获得sheet
            Sheet rs = rwb.getSheet(0);
            
            for (int j = 0; j < rs.getRows(); j++) {
                Cell[] cells = rs.getRow(j);
                String name = cells[0].getContents();
                String value = cells[1].getContents();
                if (result.containsKey(name)) {
                    result.get(name).add(value);
                } else {
                    JSONArray arr = new JSONArray();
                    arr.add(value);
                    result.put(name, arr);
                }
            }
            rwb.close();
            return result;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;

    }
}
