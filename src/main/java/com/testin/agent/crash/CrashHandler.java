/*
 * Serves as an uncaught-exception handler that turns a crash into a report. The report is either
 * sent to "/cpi/crash" together with any earlier cached report, or saved locally when sending is
 * not possible or fails. uncaughtException calls reportSync, which starts a ReportThread and
 * busy-waits until the shared volatile reported flag is set. Control then passes to testinHandler
 * after a 2-second pause, or else to the handler that was the default when the instance was built.
 * reportAsync starts an AsyncReportThread and returns at once.
 */
package com.testin.agent.crash;

import android.content.Context;
import android.text.TextUtils;

import com.testin.agent.TestinUncaughtExceptionHandler;
import com.testin.agent.protocol.ReportMessage;
import com.testin.agent.report.CrashReport;
import com.testin.agent.report.ReportCache;
import com.testin.agent.util.CommonUtil;
import com.testin.agent.util.NetConfig;
import com.testin.agent.util.NetUtil;
import com.testin.agent.util.ReportUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Only one instance is kept, so later getInstance calls ignore their context argument.
	 */
	private static CrashHandler instance;

	/**
	 * This is captured in the constructor, so it is whichever handler was the default when the
	 * singleton was first created.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	Context context;

	/**
	 * volatile lets the polling loop in reportSync see the write that the report thread makes.
	 */
	volatile boolean reported = false;

	/**
	 * Only reportAsync checks this flag.
	 */
	boolean reportDisabled = false;

	public static TestinUncaughtExceptionHandler testinHandler;

	private CrashHandler(Context context) {
		this.context = context;
		// 获取默认的handler，提供后续使用
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static CrashHandler getInstance(Context context) {
		if (instance == null) {
			instance = new CrashHandler(context);
		}
		return instance;
	}

	// 处理异常
	void sendReport(CrashReport exceptionData) {
		ReportMessage model = new ReportMessage();
		ReportCache cache = new ReportCache(context);
		ReportMessage cacheModel = cache.getCachedMessage();

		// The report is saved instead of sent when there is no network, or when Wi-Fi-only is set
		// and the device is off Wi-Fi. For example, with reportOnlyWifi true and no Wi-Fi, the
		// inner expression is false || false, and its negation is true, so the report is saved.
		if (!NetUtil.isNetworkAvailable(context)
				|| !(CommonUtil.isWifi() || !AgentState.config.isReportOnlyWifi())) {
			// Without a usable network, save the report.
			ReportUtil.saveReport(context, exceptionData);
			reported = true;
			return;
		}

		// Type 10 becomes a "submit" with crash content and type 11 an "exception". Any other type
		// leaves the action and content unset, yet the message is still sent.
		switch (exceptionData.getType()) {
		case 10:
			model.setAction("submit");
			model.setContent(ReportUtil.toCrashContent(exceptionData));
			break;
		case 11:
			model.setAction("exception");
			model.setContent(ReportUtil.toExceptionContent(exceptionData));
			break;
		default:
			break;
		}

		// The new report goes first, followed by the cached message if there is one.
		JSONArray reportArray = new JSONArray();
		reportArray.put(model.toJson());

		if (cacheModel != null) {
			reportArray.put(cacheModel.toJson());
		}
		try {
			CommonUtil.updateTime(null);
			// Send a error report.
			int timeout = NetConfig.getTimeout(context);
			String ret = HttpSender.send(NetUtil.buildUrl("/cpi/crash"), reportArray.toString(), "submore", timeout);
			// If sending fails, save the report.
			if (TextUtils.isEmpty(ret)) {
				ReportUtil.saveReport(context, exceptionData);
				return;
			}
			// If the "en" key is missing, getInt throws, and the catch below saves the report.
			JSONObject json = new JSONObject(ret);
			int error_no = json.getInt("en");
			switch (error_no) {
			case 0:
				if (cacheModel != null)
					cache.markSent(-1);
				break;
			// Any nonzero "en" keeps the new report for later and marks the cached message as
			// failed.
			default:
				ReportUtil.saveReport(context, exceptionData);
				if (cacheModel != null)
					cache.markFailed(-1);
				break;
			}
		} catch (Exception e) {
			// On error, save the report.
			ReportUtil.saveReport(context, exceptionData);
			logException(e);
		} finally {
			reported = true;
		}
	}

	/**
	 * Sends just the stack trace under "et" with the "sdkcatch" tag and a 30000 ms timeout, under
	 * the same Wi-Fi rule as sendReport. All exceptions are swallowed so that error paths never
	 * throw again.
	 */
	public static void logException(Exception ex) {
		try {
			if (CommonUtil.isWifi() || !AgentState.config.isReportOnlyWifi()) {
				JSONObject jsonobj = new JSONObject();
				jsonobj.put("et", CommonUtil.getStackTrace(ex));
				if (NetUtil.isNetworkAvailable(AgentState.appContext)) {
					HttpSender.send(NetUtil.buildUrl("/cpi/crash"), jsonobj.toString(), "sdkcatch", 30000);
				}
			}
		} catch (Exception e) {
		}
	}

	/*
	 * Synchronize : send the report in a thread and wait until it is done.
	 */
	public void reportSync(int what, String msg, String tag) {
		if (context == null) {
			logException(new Exception("mContext is null"));
			return;
		}
		CommonUtil.updateTime(null);
		new ReportThread(this, what, msg, tag).start();

		// Make sure report sending is done before continuing.
		while (!reported) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {
				logException(e);
			}
		}
	}

	/*
	 * Asynchronize : send the report in a child thread.
	 */
	public void reportAsync(int what, String msg, String tag) {
		// Returns without touching reported, so an early return here does not affect a later
		// synchronous report.
		if (context == null)
			return;
		if (reportDisabled)
			return;
		CommonUtil.updateTime(null);
		new AsyncReportThread(this, what, msg, tag).start();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		/*
		 * If a report was already sent, just exit.
		 */
		if (!reported) {
			// If reported is already true from an earlier report, the process is killed at once
			// instead of reporting again.
			reportSync(0, CommonUtil.getStackTrace(ex), "");
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		if (null != testinHandler) {

			try {
				// The 2-second pause runs before control passes to testinHandler, and the default
				// handler is not called in that case.
				Thread.sleep(2000);
			} catch (Exception ex2) {
				logException(ex2);
			}
			testinHandler.testinUncaughtException();
		} else if (defaultHandler != null) {
			// 调用默认的UncaughtException处理器
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
