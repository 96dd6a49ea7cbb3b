/*
 * Reads the report timeout in milliseconds (default 30000) and the report mode (default 0) fresh
 * from the preferences on each call.
 */
package com.testin.agent.util;

import android.content.Context;

// 崩溃报告的网络设置，保存在"testin"配置中
public class NetConfig {
	public static int getTimeout(Context context) {
		return context.getSharedPreferences("testin", Context.MODE_PRIVATE).getInt("timeout", 30000);
	}

	// 0发送，1只保存
	public static int getReportMode(Context context) {
		return context.getSharedPreferences("testin", Context.MODE_PRIVATE).getInt("reportMode", 0);
	}
}
