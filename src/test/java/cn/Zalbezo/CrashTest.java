/*
 * Tests that crashes reach the test platform server's collector. Reports made while that server is
 * down or the device is offline wait in the "testin" cache until the next report carries them.
 * startApp clears CrashHandler's singleton and the default handler and reruns the Application's
 * onCreate, so each run installs a new handler; crash throws on a new thread and waits for it to
 * end.
 */
package cn.Zalbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.testin.agent.crash.CrashHandler;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CrashTest extends AppTest {
	// A new run of the app: a fresh process has no handler yet, and the Application installs one.
	private static void startApp() throws Exception {
		// Reflection resets the private static instance so that getInstance builds a new handler.
		Field instance = CrashHandler.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Thread.setDefaultUncaughtExceptionHandler(null);
		RuntimeEnvironment.getApplication().onCreate();
	}

	private static void crash() throws Exception {
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		thread.start();
		// The handler runs on the dying thread, so join returns after the report is sent or
		// cached; 20 seconds caps the wait.
		thread.join(20000);
	}

	private static JSONArray cached() throws Exception {
		return new JSONArray(RuntimeEnvironment.getApplication().getSharedPreferences("testin", 0).getString("cache", "[]"));
	}

	@After
	public void removeHandler() {
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void anUncaughtExceptionReachesTheCollector() throws Exception {
		startApp();
		crash();
		assertEquals(1, server.crashes().length());
		// The body is an array of messages, with the new crash first, as a "submit".
		JSONArray report = server.crashes().getJSONObject(0).getJSONArray("body");
		assertEquals("submit", report.getJSONObject(0).getString("action"));
		assertTrue(report.getJSONObject(0).getJSONObject("content").getString("stack").contains("IllegalStateException: boom"));
	}

	@Test
	public void savedWhileDownOrOfflineAndSentWithTheNextReport() throws Exception {
		SharedPreferences testin = RuntimeEnvironment.getApplication().getSharedPreferences("testin", 0);
		// Nothing listens on port 1, so sending fails and the report is cached.
		testin.edit().putString("server", "http://127.0.0.1:1").commit();
		startApp();
		crash();
		assertEquals(1, cached().length());

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, the second report is cached too.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		startApp();
		crash();
		assertEquals(2, cached().length());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		testin.edit().putString("server", "http://127.0.0.1:" + port).commit();
		startApp();
		crash();
		JSONArray report = server.crashes().getJSONObject(0).getJSONArray("body");
		// Two messages go out, the new one and one cached; the other stays cached, so each report
		// carries one earlier message along with itself.
		assertEquals(2, report.length());
		assertEquals(1, cached().length());
	}
}
