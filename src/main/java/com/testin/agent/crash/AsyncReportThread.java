/*
 * One-off thread that turns a caught message into a type-11 report. It then sends the report
 * through its CrashHandler or caches it, as the report mode says.
 */
package com.testin.agent.crash;

import com.testin.agent.report.CrashReport;
import com.testin.agent.util.NetConfig;
import com.testin.agent.util.ReportUtil;

// 在子线程中报告捕获的异常（类型11）
class AsyncReportThread extends Thread {

	private final String msg;
	private final int what;
	private final String tag;
	final CrashHandler owner;

	AsyncReportThread(CrashHandler crashHandler, int what, final String msg, final String tag) {
		this.owner = crashHandler;
		this.what = what;
		this.msg = msg;
		this.tag = tag;
	}

	@Override
	public void run() {
		// The message goes in as the stack text, with an empty title.
		CrashReport exceptionData = ReportUtil.createReport(owner.context, what, 11, "", msg, tag);
		// Mode 0 sends now; any other mode stores the report for a later send.
		if (NetConfig.getReportMode(owner.context) == 0) {
			owner.sendReport(exceptionData);
		} else {
			ReportUtil.saveReport(owner.context, exceptionData);
		}
	}
}
