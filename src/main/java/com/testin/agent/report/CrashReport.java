/*
 * Plain record filled by ReportUtil.createReport and turned into JSON by ReportUtil.
 */
package com.testin.agent.report;

// 一次崩溃或异常的报告
public class CrashReport {
	public int what;
	public int type;//10崩溃，11捕获的异常
	public String title;
	public String stack;
	public String tag;
	public String app;
	public String phone;
	/**
	 * Milliseconds since the epoch, taken from CommonUtil.time.
	 */
	public long time;

	public int getType() {
		return type;
	}
}
