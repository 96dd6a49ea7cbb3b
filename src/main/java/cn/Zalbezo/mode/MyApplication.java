/*
 * Publishes itself and one shared User through static fields and installs the crash handler at
 * startup. It also keeps the activities to close on exit and holds a flag for whether this run has
 * checked for updates.
 */
package cn.Zalbezo.mode;

import android.app.Activity;
import android.app.Application;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.testin.agent.crash.AgentState;
import com.testin.agent.crash.CrashHandler;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
	public static MyApplication myApp;
	public static User user;
	/**
	 * Filled by addActivity and emptied only by exit; finished screens stay listed until then.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();
	private int updatePopValue = 0;//本次运行是否已检查更新

	@Override
	public void onCreate() {
		super.onCreate();
		myApp = this;
		user = new User(this);
		// 注册崩溃报告
		AgentState.appContext = this;
		// AgentState is filled before the handler is installed, because Config and the crash
		// utilities read appContext.
		AgentState.config = new AgentState.Config();
		Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(this));
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	// 退出系统：关闭所有界面
	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}

	// 转换为百度坐标
	public static LatLng getBaiduLatLng(double lat, double lon, CoordinateConverter.CoordType type) {
		// Converts from the given source coordinate type to Baidu's through the SDK's
		// CoordinateConverter.
		return new CoordinateConverter().from(type).coord(new LatLng(lat, lon)).convert();
	}

	public static int getUpdatePopValue() {
		// Both accessors need onCreate to have run, since they go through myApp.
		return myApp.updatePopValue;
	}

	public static void setUpdatePopValue(int value) {
		myApp.updatePopValue = value;
	}
}
