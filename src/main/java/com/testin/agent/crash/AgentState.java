/*
 * Static context and Config shared by the crash agent; both need MyApplication.onCreate to have
 * set them.
 */
package com.testin.agent.crash;

import android.content.Context;

// 崩溃报告的运行状态，应用启动时设置
public class AgentState {
	public static Context appContext;
	public static Config config;

	// 设置保存在应用的"testin"配置中
	public static class Config {
		public boolean isReportOnlyWifi() {
			// Read on every call, so a changed preference applies without a restart.
			return appContext.getSharedPreferences("testin", Context.MODE_PRIVATE).getBoolean("reportOnlyWifi", false);
		}
	}
}
