/*
 * Holds an action name and a JSON content object, and converts to and from a JSON object with
 * those two keys.
 */
package com.testin.agent.protocol;

import org.json.JSONException;
import org.json.JSONObject;

// 发给崩溃收集服务器的一条消息
public class ReportMessage {
	private String action;
	private JSONObject content;

	public void setAction(String action) {
		this.action = action;
	}

	public void setContent(JSONObject content) {
		this.content = content;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// A null action or content removes the key instead of storing null.
			json.put("action", action);
			json.put("content", content);
		} catch (JSONException e) {
		}
		return json;
	}

	public static ReportMessage fromJson(JSONObject json) {
		ReportMessage message = new ReportMessage();
		// Missing keys give an empty action and a null content.
		message.action = json.optString("action");
		message.content = json.optJSONObject("content");
		return message;
	}
}
