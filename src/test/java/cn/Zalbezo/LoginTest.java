/*
 * Checks what the login screen leads to: a group account reaching its device list with its
 * settings saved, a person account reaching its device map, each input or network error message,
 * and auto-login on the next start.
 */
package cn.Zalbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.TextView;

import cn.Zalbezo.controller.DeviceActivity;
import cn.Zalbezo.controller.DeviceListActivity;
import cn.Zalbezo.controller.UserLoginActivity;
import cn.Zalbezo.mode.User;

import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {
	@Test
	public void groupAccountReachesItsDeviceListAndIsSaved() {
		DeviceListActivity list = login("admin", "123456", false, DeviceListActivity.class);
		assertTrue(list.isFinishing() == false);
		SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
		assertEquals("admin", config.getString("username", null));
		// The save-password box is not ticked here, so the password is stored empty; the
		// auto-login test below ticks it and gets the password back.
		assertEquals("", config.getString("password", null));
		assertEquals("http://127.0.0.1:" + port, config.getString("serverurl", null));
		// loginmode is 1 after this group login and 0 after the person login below.
		assertEquals(1, config.getInt("loginmode", -1));
	}

	@Test
	public void personAccountReachesItsDeviceMap() {
		DeviceActivity map = login("13800000001", "111111", true, DeviceActivity.class);
		// The person account opens the map of the device whose phone number matches the account
		// name.
		assertEquals("13800000001", map.getIntent().getStringExtra("devicephone"));
		assertEquals(0, User.loginmode);
	}

	@Test
	public void emptyFieldsAndWrongPasswordAreTold() {
		UserLoginActivity login = openLogin();
		// The checks follow the screen's order: empty account, then empty password, then a wrong
		// password, then an unreachable server.
		click(login, R.id.login_btn_login);
		waitForToast("请输入帐号！");
		((TextView) login.findViewById(R.id.login_edit_account)).setText("admin");
		click(login, R.id.login_btn_login);
		waitForToast("请输入密码！");
		((TextView) login.findViewById(R.id.login_edit_pwd)).setText("wrong");
		Set<Thread> before = workers();
		click(login, R.id.login_btn_login);
		waitForToast("帐号或密码错误！");
		waitForWorkersToEnd(before);
		// A rejected login starts no other screen.
		assertNull(shadowOf(login).getNextStartedActivity());
		// With the server stopped, the same attempt fails at the connection instead of at the
		// password.
		server.stop();
		click(login, R.id.login_btn_login);
		waitForToast("网络连接失败！");
	}

	@Test
	public void savedAutoLoginLogsInAgainOnTheNextStart() {
		UserLoginActivity login = openLogin();
		((TextView) login.findViewById(R.id.login_edit_account)).setText("admin");
		((TextView) login.findViewById(R.id.login_edit_pwd)).setText("123456");
		click(login, R.id.login_cb_savepwd);
		click(login, R.id.login_cb_autologin);
		click(login, R.id.login_btn_login);
		next(login, DeviceListActivity.class);

		// A new User built from the application stands for the next start, before the login screen
		// opens again.
		new User(RuntimeEnvironment.getApplication());
		UserLoginActivity again = openLogin();
		assertEquals("123456", ((TextView) again.findViewById(R.id.login_edit_pwd)).getText().toString());
		// The saved auto-login starts the device list without any button press.
		next(again, DeviceListActivity.class);
	}
}
