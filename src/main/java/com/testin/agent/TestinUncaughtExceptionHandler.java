/*
 * Takes no arguments, so an implementer learns only that a crash was handled, not what it was.
 */
package com.testin.agent;

// 应用设置的崩溃回调：报告发出后由CrashHandler调用
public interface TestinUncaughtExceptionHandler {
	void testinUncaughtException();
}
