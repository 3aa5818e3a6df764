/*
 * Bundles one instance of each dialogue component and binds the bot to an app id held by the
 * ConfigManager singleton. getAppId reads the id from that singleton, not from a field, so the id
 * is shared state and not owned by each Bot.
 */
package com.telvevel.engine.core;

import com.telvevel.engine.config.ConfigManager;

import org.apache.commons.lang3.StringUtils;

public class Bot {
	public QuestionAnswering qa;  //问答模块
	public NERParser ner;
	public IntentAnswering intent;  //意图模块
	public TaskEngine te;         //任务引擎
	public DialogueAct act;       //对话理解模块
	public KnowledgeGraph kg;     //知识图谱
	public DialogueManager dm;    //对话管理

	public Bot() {
		this.qa = new QuestionAnswering();
		this.ner = new NERParser();
		this.intent = new IntentAnswering();
        this.te = new TaskEngine();
        this.act = new DialogueAct();
        this.kg = new KnowledgeGraph();
        this.dm = new DialogueManager();
	}
	
	public Bot(String app_id) {
		this();
		// A null or empty id skips setAppId and leaves the configured app id as it was.
		if (StringUtils.isNotEmpty(app_id))
		    ConfigManager.getInstance().setAppId(app_id);
	}
	
	static public Bot create_bot() {
		return new Bot();
	}
	
	static public Bot create_bot(String app_id) {
		// updateAppId runs before the constructor, and the constructor then also calls setAppId
		// for a non-empty id.
		ConfigManager.getInstance().updateAppId(app_id);
		return new Bot(app_id);
	}
	
	public String getAppId() {
		return ConfigManager.getInstance().getAppId();
	}
}
