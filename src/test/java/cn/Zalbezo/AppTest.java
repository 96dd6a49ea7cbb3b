package cn.Zalbezo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.Zalbezo.controller.DeviceListActivity;
import cn.Zalbezo.controller.UserLoginActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;

// Starts the platform stand-in on a free port and points the app's settings at it.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected PlatformServer server;
	protected int port;

	@Before
	public void startServer() throws Exception {
		server = new PlatformServer("stubs/platform/platform.json");
		port = server.start(0);
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("config", 0).edit().putString("server0", "本机平台,127.0.0.1:" + port).commit();
		app.getSharedPreferences("testin", 0).edit().putString("server", "http://127.0.0.1:" + port).commit();
		DeviceListActivity.listdata = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// The threads other than the main one that run the app's own code now.
	protected static Set<Thread> workers() {
		Set<Thread> workers = new HashSet<Thread>();
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			if (thread != Looper.getMainLooper().getThread() && Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith("cn.Zalbezo."))) {
				workers.add(thread);
			}
		});
		return workers;
	}

	// Waits until every worker that the app started since the given ones has ended.
	protected static void waitForWorkersToEnd(Set<Thread> before) {
		waitFor(() -> before.containsAll(workers()));
	}

	protected static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	protected static Intent started(Activity from) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	// The screen that the given one started, built from its intent as the app would open it.
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = started(from);
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	// Opens the screen that the given button of the device map starts while the server holds its
	// answers, and takes the given step on it meanwhile.
	protected <T extends Activity> ActivityController<T> openWhileTheServerWaits(Activity device, int button, Class<T> type, Consumer<ActivityController<T>> meanwhile) {
		click(device, button);
		Intent intent = started(device);
		synchronized (server.data()) {
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			meanwhile.accept(controller);
			return controller;
		}
	}

	protected static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static UserLoginActivity openLogin() {
		return Robolectric.buildActivity(UserLoginActivity.class).setup().get();
	}

	// Logs in from the login screen and answers the screen that it opens.
	protected static <T extends Activity> T login(String account, String password, boolean person, Class<T> type) {
		UserLoginActivity login = openLogin();
		((TextView) login.findViewById(R.id.login_edit_account)).setText(account);
		((TextView) login.findViewById(R.id.login_edit_pwd)).setText(password);
		click(login, person ? R.id.login_mode_person : R.id.login_mode_admin);
		click(login, R.id.login_btn_login);
		return next(login, type);
	}

	protected static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
