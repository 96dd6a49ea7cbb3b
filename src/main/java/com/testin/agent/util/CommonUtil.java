/*
 * Helpers for the crash agent: a Wi-Fi check through AgentState's context, the timestamp stamped
 * on reports, and stack text.
 */
package com.testin.agent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.testin.agent.crash.AgentState;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class CommonUtil {
	/**
	 * Starts at class load, so reports made before any updateTime carry that moment.
	 */
	static Date time = new Date();//最近一次报告的时间

	public static boolean isWifi() {
		ConnectivityManager manager = (ConnectivityManager) AgentState.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// False when no network is active.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	// null表示现在
	public static void updateTime(Date date) {
		time = date == null ? new Date() : date;
	}

	public static String getStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		// printStackTrace also writes any "Caused by" chain, so the text covers the causes too.
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
