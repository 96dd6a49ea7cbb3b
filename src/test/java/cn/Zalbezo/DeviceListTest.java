/*
 * Drives the device list screen, after an admin login against the test platform server, through
 * its rows, a device click, pull-to-refresh with the server up and down, bad list data, search,
 * the hotline, the menu and the update offer. open() logs in, removes the version code so no
 * update dialog appears, and waits until both groups of the platform data are listed. The AppTest
 * helpers wait on the main looper, read views and confirm dialogs.
 */
package cn.Zalbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.Zalbezo.controller.DeviceActivity;
import cn.Zalbezo.controller.DeviceListActivity;
import cn.Zalbezo.controller.SetPasswordActivity;
import cn.Zalbezo.controller.UserLoginActivity;
import cn.Zalbezo.mode.MyApplication;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class DeviceListTest extends AppTest {
	private DeviceListActivity open() {
		// Without "code", the update check's getInt throws and the error is caught, so no dialog
		// covers the list.
		server.data().optJSONObject("version").remove("code");
		DeviceListActivity list = login("admin", "123456", false, DeviceListActivity.class);
		// The list fills after login returns, so the test waits until the adapter holds the two
		// groups.
		waitFor(() -> ((ExpandableListView) list.findViewById(R.id.devicelist)).getExpandableListAdapter().getGroupCount() == 2);
		return list;
	}

	private static ExpandableListView listView(DeviceListActivity list) {
		return (ExpandableListView) list.findViewById(R.id.devicelist);
	}

	@Test
	public void showsGroupsAndOpensADevice() {
		DeviceListActivity list = open();
		ExpandableListView view = listView(list);
		assertEquals(2, view.getExpandableListAdapter().getChildrenCount(0));
		// Builds child 1 of group 0 straight from the adapter: the second device of the first
		// group.
		View row = view.getExpandableListAdapter().getChildView(0, 1, false, null, view);
		assertEquals("京B67890", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("北京市朝阳区建国路", ((TextView) row.findViewById(R.id.location)).getText().toString());
		// Group 1 has one device, so its count reads "(1)".
		View group = view.getExpandableListAdapter().getGroupView(1, false, null, view);
		assertEquals("(1)", ((TextView) group.findViewById(R.id.count)).getText().toString());

		view.expandGroup(0);
		// Position 0 is the pull header and position 1 the first group, so position 2 is that
		// group's first device once it is expanded.
		shadowOf(view).performItemClick(2);
		assertEquals("13800000001", next(list, DeviceActivity.class).getIntent().getStringExtra("devicephone"));
	}

	@Test
	public void pullDownPastTheThresholdReloads() throws Exception {
		DeviceListActivity list = open();
		// A third, empty group is added on the server, so a reload shows up as a group count of 3.
		server.data().getJSONArray("accounts").getJSONObject(0).getJSONArray("groups").put(
				new JSONObject().put("g", "车队三").put("devices", new org.json.JSONArray()));
		ExpandableListView view = listView(list);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// A 50-pixel drag reveals about 17 pixels, less than the header height, so the tip stays
		// at pull.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 60, 0));
		assertEquals("下拉刷新", ((TextView) list.findViewById(R.id.head_tipsTextView)).getText().toString());
		// An 890-pixel drag reveals about 297 pixels, past the header height, so the tip asks to
		// release.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 900, 0));
		assertEquals("松开刷新", ((TextView) list.findViewById(R.id.head_tipsTextView)).getText().toString());
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
		// Releasing starts the refresh, which shows the progress bar until the data returns.
		assertTrue(shown(list, R.id.head_progressBar));
		waitFor(() -> view.getExpandableListAdapter().getGroupCount() == 3);
		assertFalse(shown(list, R.id.head_progressBar));
		assertTrue(((TextView) list.findViewById(R.id.head_lastUpdatedTextView)).getText().toString().startsWith("最近更新"));

		// With the server stopped, a full pull must end in a failure toast and a hidden spinner.
		server.stop();
		// The threads running app code are noted first, so the test can wait for the refresh
		// worker to finish.
		Set<Thread> before = workers();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 900, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
		waitForToast("获取数据失败！请检查网络");
		assertFalse(shown(list, R.id.head_progressBar));
		waitForWorkersToEnd(before);
	}

	@Test
	public void aBadEntryAfterALaterGroupLeavesNoGroupWithoutItsDevices() {
		// Preset list data is parsed instead of fetched. The last group's device lacks its fields,
		// and the whole parse fails rather than leaving that group empty.
		DeviceListActivity.listdata = "{\"data\":[{\"g\":\"车队一\"},{\"v\":\"京A12345\",\"ph\":\"13800000001\",\"pl\":\"\",\"t\":\"\",\"lon\":\"\",\"lat\":\"\"},{\"g\":\"车队二\"},{\"v\":\"京C00000\"}]}";
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		waitForToast("数据解析失败！");
		assertEquals(0, listView(list).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void searchSuggestsAndSelectsAnExactMatch() {
		DeviceListActivity list = open();
		AutoCompleteTextView field = (AutoCompleteTextView) list.findViewById(R.id.search_aet);
		// The first tap opens the search field; the second, with the field empty, asks for input.
		click(list, R.id.search_btn);
		assertTrue(shown(list, R.id.search_aet));
		click(list, R.id.search_btn);
		waitForToast("请输入设备名称或设备号码！");
		field.setText("京");
		// Three devices match "京", so three suggestions appear.
		waitFor(() -> field.getAdapter().getCount() == 3);
		field.setText("nothing");
		click(list, R.id.search_btn);
		waitForToast("搜索结果为空！");
		// An exact phone number selects that device and expands its group, here the second one.
		field.setText("13800000003");
		click(list, R.id.search_btn);
		assertTrue(listView(list).isGroupExpanded(1));

		// Back first closes the search field, then asks to confirm leaving.
		list.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(shown(list, R.id.search_aet));
		list.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		confirm();
		assertTrue(list.isFinishing());
	}

	@Test
	public void hotlineOpensTheDialler() {
		DeviceListActivity list = open();
		click(list, R.id.call);
		confirm();
		Intent dial = started(list);
		// Confirming the hotline dialog opens the dialler with the number filled in, without
		// placing a call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
	}

	@Test
	public void menuChangesPasswordLogsOutAndExits() {
		DeviceListActivity list = open();
		// Menu items 0, 1 and 2 are change password, log out and exit.
		list.onOptionsItemSelected(new RoboMenuItem(0));
		assertEquals(SetPasswordActivity.class.getName(), started(list).getComponent().getClassName());
		list.onOptionsItemSelected(new RoboMenuItem(1));
		confirm();
		assertEquals(UserLoginActivity.class.getName(), started(list).getComponent().getClassName());
		// Logging out removes the stored password from "config".
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).contains("password"));

		// A second login gives a new list screen to exit from.
		DeviceListActivity other = open();
		other.onOptionsItemSelected(new RoboMenuItem(2));
		confirm();
		assertTrue(other.isFinishing());
	}

	@Test
	public void aNewerVersionIsOfferedOncePerRun() {
		// Here the version code stays, so the server's newer version is offered.
		DeviceListActivity list = login("admin", "123456", false, DeviceListActivity.class);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("发现新版本 1.1，是否下载？", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("http://127.0.0.1:" + port + "/download/cn.Zalbezo-1.1.apk", started(list).getDataString());
		// The check marks the run as checked, so the offer is not made again in this run.
		assertEquals(1, MyApplication.getUpdatePopValue());
	}
}
