/*
 * Runs one crash report on its own thread for CrashHandler.reportSync. It builds a type-10
 * CrashReport from what, msg and tag, then, depending on the report mode, passes it to sendReport
 * (mode 0) or only saves it (mode 1). Both of those paths set owner.reported, which releases the
 * waiting caller.
 */
package com.testin.agent.crash;

import com.testin.agent.report.CrashReport;
import com.testin.agent.util.NetConfig;
import com.testin.agent.util.ReportUtil;

//处理异常线程
class ReportThread extends Thread {

	private final String msg;
	private final int what;
	private final String tag;
	final CrashHandler owner;

	ReportThread(CrashHandler crashHandler, int what, final String msg,	final String tag) {
		super();
		this.owner = crashHandler;
		this.what = what;
		this.msg = msg;
		this.tag = tag;
	}

	@Override
	public void run() {
		// The 10 makes sendReport take its "submit" branch.
		CrashReport exceptionData = ReportUtil.createReport(owner.context,
				what, 10, "", msg, tag);
		int reportMode = NetConfig.getReportMode(owner.context);
		switch (reportMode) {
		case 0:
			owner.sendReport(exceptionData);
			break;
		case 1:
			try {
				// Save the report without sending it.
				ReportUtil
						.saveReport(owner.context, exceptionData);
			} catch (Exception ex) {
				CrashHandler.logException(ex);
			} finally {
				// The finally block sets reported even when saving throws, so reportSync stops
				// waiting.
				owner.reported = true;
			}
			break;
		default:
			break;
		}

		// super() was given no Runnable, so this call does nothing.
		super.run();
	}
}
