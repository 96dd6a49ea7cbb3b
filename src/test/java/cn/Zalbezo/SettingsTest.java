/*
 * Tests the platform settings screen and the password change screen. Platform rows are saved as
 * name,address strings under server keys, and the login screen's platform spinner shows them once
 * that screen resumes. The password screen checks its three fields one by one before asking the
 * server; on success it sends the user back to login, with the server's stored password changed.
 */
package cn.Zalbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.Spinner;
import android.widget.TextView;

import cn.Zalbezo.controller.DeviceListActivity;
import cn.Zalbezo.controller.SetPasswordActivity;
import cn.Zalbezo.controller.SetServerActivity;
import cn.Zalbezo.controller.UserLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

// Platform settings and password change.
public class SettingsTest extends AppTest {
	/**
	 * Fills the old, new and repeat fields and presses update; each call replaces all three
	 * fields.
	 */
	private static void type(SetPasswordActivity screen, String p1, String p2, String rp2) {
		((TextView) screen.findViewById(R.id.password1)).setText(p1);
		((TextView) screen.findViewById(R.id.password2)).setText(p2);
		((TextView) screen.findViewById(R.id.repassword2)).setText(rp2);
		click(screen, R.id.update_btn);
	}

	// Logs in as the group account and opens the password screen from the device list's menu.
	private SetPasswordActivity openPasswordScreen() {
		// This is the same version edit that DeviceMapTest.openMap makes before the group login.
		server.data().optJSONObject("version").remove("code");
		DeviceListActivity list = login("admin", "123456", false, DeviceListActivity.class);
		// Menu item id 0 on the device list opens the password screen.
		list.onOptionsItemSelected(new RoboMenuItem(0));
		return next(list, SetPasswordActivity.class);
	}

	@Test
	public void platformPairsAreEditedSavedAndUsedByTheLoginScreen() {
		// The controller is kept so that this same login screen can be cycled later.
		ActivityController<UserLoginActivity> controller = Robolectric.buildActivity(UserLoginActivity.class).setup();
		click(controller.get(), R.id.plathform_setting);
		SetServerActivity settings = next(controller.get(), SetServerActivity.class);
		assertEquals("本机平台", text(settings, R.id.name1));
		assertEquals("127.0.0.1:" + port, text(settings, R.id.address1));
		assertEquals("平台四", text(settings, R.id.name4));
		((TextView) settings.findViewById(R.id.name2)).setText("新平台");
		((TextView) settings.findViewById(R.id.address2)).setText("localhost:9000");
		((TextView) settings.findViewById(R.id.name3)).setText("a,b");
		((TextView) settings.findViewById(R.id.name4)).setText(" ");
		click(settings, R.id.save_btn);
		assertTrue(settings.isFinishing());
		SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
		// Row 2 is stored as name,address under server1, one below its row number, while rows 3
		// and 4 leave server2 and server3 unset.
		assertEquals("新平台,localhost:9000", config.getString("server1", null));
		assertFalse(config.contains("server2") || config.contains("server3"));

		// After the screen is paused, stopped and resumed, its platform spinner shows the edited
		// row at position 1.
		controller.pause().stop().restart().start().resume();
		Spinner platform = (Spinner) controller.get().findViewById(R.id.login_edit_plathform);
		assertEquals("新平台", platform.getAdapter().getItem(1));
	}

	@Test
	public void passwordChangeChecksItsFieldsAndTellsTheServersAnswer() throws Exception {
		SetPasswordActivity screen = openPasswordScreen();
		// Each step fills one more field, so each message comes from the first check that fails.
		type(screen, "", "", "");
		waitForToast("请输入原密码！");
		type(screen, "123456", "", "");
		waitForToast("请输入新密码！");
		type(screen, "123456", "654321", "");
		waitForToast("请确认新密码！");
		type(screen, "123456", "654321", "654320");
		waitForToast("新密码两次输入不一致！");
		// With every field filled and matching, a wrong old password is refused with its own
		// message.
		type(screen, "wrong", "654321", "654321");
		waitForToast("原密码错误！");

		type(screen, "123456", "654321", "654321");
		// Success is reported in an alert dialog; confirming it closes the screen and starts the
		// login screen.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "密码修改成功，请重新登录！".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		confirm();
		waitFor(() -> screen.isFinishing());
		assertEquals(UserLoginActivity.class.getName(), started(screen).getComponent().getClassName());
		// Account 0 on the server is the group account, and its stored password is now the new
		// one.
		assertEquals("654321", server.data().getJSONArray("accounts").getJSONObject(0).getString("p"));

		// Setting t to 2 on that account makes the next change end with the failure message.
		server.data().getJSONArray("accounts").getJSONObject(0).put("t", 2);
		type(screen, "654321", "111111", "111111");
		waitForToast("密码修改失败！");
	}

	@Test
	public void aPasswordWithSpacesAndSeparatorsIsChangedAndLogsInWhole() throws Exception {
		SetPasswordActivity screen = openPasswordScreen();
		// The new password holds a space, an ampersand and an equals sign, characters that
		// separate fields in a form-encoded request; the server must store the password whole, and
		// the login must accept it.
		type(screen, "123456", "6 5&t=0", "6 5&t=0");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		confirm();
		assertEquals("6 5&t=0", server.data().getJSONArray("accounts").getJSONObject(0).getString("p"));
		login("admin", "6 5&t=0", false, DeviceListActivity.class);
	}
}
