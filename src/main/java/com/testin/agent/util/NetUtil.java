/*
 * Network helpers for the crash agent: a connected check, and the report URL built from the stored
 * server.
 */
package com.testin.agent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.testin.agent.crash.AgentState;

public class NetUtil {
	// 崩溃收集服务器的地址，"testin"配置的server项，默认为本机
	private static final String SERVER = "http://127.0.0.1:8090";

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A network that exists but is not connected counts as unavailable.
		return info != null && info.isConnected();
	}

	public static String buildUrl(String path) {
		// path is appended as it is, so it must bring its own leading slash.
		return AgentState.appContext.getSharedPreferences("testin", Context.MODE_PRIVATE).getString("server", SERVER) + path;
	}
}
