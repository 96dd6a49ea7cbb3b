/*
 * Builds crash reports and their JSON. createReport stamps a CrashReport with device, app and time
 * details, and the two content methods turn it into JSON. saveReport wraps the report in a
 * ReportMessage and appends it to the ReportCache.
 */
package com.testin.agent.util;

import android.content.Context;
import android.os.Build;

import com.testin.agent.protocol.ReportMessage;
import com.testin.agent.report.CrashReport;
import com.testin.agent.report.ReportCache;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportUtil {
	public static CrashReport createReport(Context context, int what, int type, String title, String stack, String tag) {
		CrashReport report = new CrashReport();
		report.what = what;
		report.type = type;
		report.title = title;
		report.stack = stack;
		report.tag = tag;
		// The time is CommonUtil.time, the last recorded report moment, not the moment this runs.
		report.time = CommonUtil.time.getTime();
		// The device model followed by the Android release.
		report.phone = Build.MODEL + " Android " + Build.VERSION.RELEASE;
		try {
			// The package name plus its versionName; if the lookup fails, just the package name.
			report.app = context.getPackageName() + " " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			report.app = context.getPackageName();
		}
		return report;
	}

	// 无网络或发送失败时保存，随下一次报告发送
	public static void saveReport(Context context, CrashReport report) {
		ReportMessage message = new ReportMessage();
		// Type 11 becomes an "exception" message with title and tag; any other type becomes a
		// "submit" message.
		if (report.getType() == 11) {
			message.setAction("exception");
			message.setContent(toExceptionContent(report));
		} else {
			message.setAction("submit");
			message.setContent(toCrashContent(report));
		}
		new ReportCache(context).add(message);
	}

	public static JSONObject toCrashContent(CrashReport report) {
		JSONObject content = new JSONObject();
		try {
			// Each put returns the same object, so the chain fills one object; null values are
			// left out.
			content.put("what", report.what).put("time", report.time).put("app", report.app)
					.put("phone", report.phone).put("stack", report.stack);
		} catch (JSONException e) {
		}
		return content;
	}

	// 捕获的异常另带标题和标记
	public static JSONObject toExceptionContent(CrashReport report) {
		// The same keys as a crash, plus title and tag.
		JSONObject content = toCrashContent(report);
		try {
			content.put("title", report.title).put("tag", report.tag);
		} catch (JSONException e) {
		}
		return content;
	}
}
