/*
 * Keeps unsent messages as one JSON array string under "cache" in the "testin" preferences, and
 * every call re-reads it. add appends a message, getCachedMessage reads the oldest one, and
 * markSent drops one.
 */
package com.testin.agent.report;

import android.content.Context;
import android.content.SharedPreferences;

import com.testin.agent.protocol.ReportMessage;

import org.json.JSONArray;
import org.json.JSONException;

// 未发出的报告，保存在"testin"配置中，随下一次报告发送
public class ReportCache {
	private final SharedPreferences preferences;

	public ReportCache(Context context) {
		preferences = context.getSharedPreferences("testin", Context.MODE_PRIVATE);
	}

	private JSONArray messages() {
		try {
			// Unreadable stored text counts as an empty queue, so the next add replaces it.
			return new JSONArray(preferences.getString("cache", "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	public void add(ReportMessage message) {
		// commit writes synchronously, so the message is stored before a crashing process ends.
		preferences.edit().putString("cache", messages().put(message.toJson()).toString()).commit();
	}

	// 最早保存的一条，没有时为null
	public ReportMessage getCachedMessage() {
		JSONArray messages = messages();
		return messages.length() == 0 ? null : ReportMessage.fromJson(messages.optJSONObject(0));
	}

	// id为-1时指getCachedMessage给出的那一条
	public void markSent(int id) {
		JSONArray messages = messages();
		// For a cache [A, B], markSent(-1) leaves [B]; an index past the end removes nothing.
		messages.remove(id == -1 ? 0 : id);
		preferences.edit().putString("cache", messages.toString()).commit();
	}

	// 发送失败的报告留在缓存中，下次再发
	public void markFailed(int id) {
	}
}
