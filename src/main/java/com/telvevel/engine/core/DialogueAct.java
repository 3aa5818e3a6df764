/*
 * Classifies a sentence into dialogue acts through DialogueActCaller and labels each hit with a
 * name from a map keyed by act code. The map is fetched once in the constructor, so acts the
 * caller reports after construction stay unnamed until a new instance is built.
 */
package com.telvevel.engine.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvevel.engine.caller.DialogueActCaller;
import com.telvevel.engine.entity.Act;
import com.telvevel.engine.entity.ActAnswer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogueAct {
	private DialogueActCaller caller; //客户端
	private Map<String, Act> act_code_map; //行为映射map
	
	public DialogueAct() {
		this.caller = new DialogueActCaller();
		this.act_code_map = get_acts();
	}
	
	public List<ActAnswer> predict(String sentence, JSONArray acts) {
		List<ActAnswer> result = new ArrayList<ActAnswer>();
		JSONArray arr = caller.predict(sentence, acts);
		arr.forEach(object -> {
			JSONObject jItem = (JSONObject)object;
			String hit_act = jItem.getString("act");
			// An act code missing from the map gets an empty name instead of failing; the order of
			// hits and their scores follow the caller's result.
			result.add(new ActAnswer(hit_act, 
					act_code_map.containsKey(hit_act) ? act_code_map.get(hit_act).getName() : "", 
							jItem.getFloat("score")));
		});
		return result;
	}
	
	/**
	 * If an id appears twice, the later entry replaces the earlier one in the map.
	 */
	private Map<String, Act> get_acts() {
		Map<String, Act> result = new HashMap<String, Act>();
		JSONArray arr = caller.get_acts();
		arr.forEach(object -> {
			JSONObject jItem = (JSONObject)object;
			// Keyed by the act's code (id), the value predict reports for each hit.
			result.put(jItem.getString("id"), new Act(jItem.getString("name"), 
					jItem.getString("id"), jItem.getString("explanation"), jItem.getString("samples")));
		});
		return result;
	}
}
