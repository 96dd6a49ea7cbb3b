/*
 * Drives the device map screen through the app's own login and device list, then checks the map,
 * its info window and its buttons against the data the test server returns. openMap and map are
 * shared with the mileage and track tests, which open the same first device before following its
 * buttons. Several tests edit server.data() before or during a screen's use, so later requests see
 * the changed device, account or version entries.
 */
package cn.Zalbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.Zalbezo.controller.DeviceActivity;
import cn.Zalbezo.controller.DeviceListActivity;
import cn.Zalbezo.controller.DeviceLocusActivity;
import cn.Zalbezo.controller.DevicegrdActivity;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class DeviceMapTest extends AppTest {
	// Logs in as the group account and opens a device from the list, as a user would.
	static DeviceActivity openMap(AppTest test, int group, int child) {
		test.server.data().optJSONObject("version").remove("code");
		DeviceListActivity list = login("admin", "123456", false, DeviceListActivity.class);
		ExpandableListView view = (ExpandableListView) list.findViewById(R.id.devicelist);
		// The list fills in after the login, so the wait for both groups comes first; otherwise
		// expandGroup would act on an empty adapter.
		waitFor(() -> view.getExpandableListAdapter().getGroupCount() == 2);
		view.expandGroup(group);
		// Expanding the group first gives its child rows flat positions, and the packed group and
		// child position is converted to that flat index for the click.
		shadowOf(view).performItemClick(view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)));
		return next(list, DeviceActivity.class);
	}

	static BaiduMap map(DeviceActivity activity) {
		return ((MapView) activity.findViewById(R.id.mapView)).getMap();
	}

	/**
	 * Each coordinate is compared within 1e-5 degrees, matching the five decimals the expected
	 * values carry.
	 */
	private static void assertAt(double lat, double lon, LatLng point) {
		assertEquals(lat, point.latitude, 1e-5);
		assertEquals(lon, point.longitude, 1e-5);
	}

	@Test
	public void showsTheDeviceWithItsInfoWindowAndControls() throws Exception {
		Location me = new Location(LocationManager.GPS_PROVIDER);
		me.setLatitude(31.2);
		me.setLongitude(121.5);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The GPS fix is simulated before the map opens, so the person button has a position to
		// move to later.
		shadowOf(locations).simulateLocation(me);
		DeviceActivity device = openMap(this, 0, 0);
		BaiduMap map = map(device);
		waitFor(() -> map.getOverlays().size() == 1);
		Marker marker = (Marker) map.getOverlays().get(0);
		// The map opens centred on the device, so both the marker and the camera target are
		// checked at the same point.
		assertAt(39.98601, 116.31652, marker.getPosition());
		assertAt(39.98601, 116.31652, map.getMapStatus().target);
		View info = map.getInfoWindow().getView();
		assertEquals("京A12345", ((TextView) info.findViewById(R.id.name)).getText().toString());
		TextView state = (TextView) info.findViewById(R.id.s_content_tv);
		assertEquals(Color.parseColor("#00a40c"), state.getCurrentTextColor());
		assertEquals(R.drawable.i_bd_on, shadowOf(info.findViewById(R.id.img_bd_dev).getBackground()).getCreatedFromResId());

		// location_person moves the camera to the simulated fix, and location_car moves it back to
		// the device.
		click(device, R.id.location_person);
		assertAt(31.2, 121.5, map.getMapStatus().target);
		click(device, R.id.location_car);
		assertAt(39.98601, 116.31652, map.getMapStatus().target);

		// Worked shift: the server now reports 39.975 and 116.330, yet the marker is expected at
		// 39.98070 and 116.33662, so the app offsets coordinates before drawing them.
		server.data().getJSONObject("devices").getJSONObject("13800000001").put("lat", "39.975").put("lon", "116.330").put("s", "静止");
		Set<Thread> before = workers();
		click(device, R.id.refresh_btn);
		// The old longitude 116.31652 is below 116.33 and the new 116.33662 is above it, so this
		// wait ends only once the refreshed position is drawn.
		waitFor(() -> marker.getPosition().longitude > 116.33);
		assertAt(39.98070, 116.33662, marker.getPosition());
		// Refreshing moves the existing marker instead of adding a second overlay.
		assertEquals(1, map.getOverlays().size());
		assertEquals(Color.parseColor("#ff3300"), state.getCurrentTextColor());
		waitForWorkersToEnd(before);

		click(device, R.id.settraffic);
		assertTrue(map.isTrafficEnabled() && ((CheckBox) device.findViewById(R.id.settraffic)).isChecked());
		click(device, R.id.settraffic);
		assertFalse(map.isTrafficEnabled() || ((CheckBox) device.findViewById(R.id.settraffic)).isChecked());
		// Ten zoom-ins end at 19.
		for (int i = 0; i < 10; i++) {
			click(device, R.id.zoomin);
		}
		assertEquals(19, map.getMapStatus().zoom, 0);
		for (int i = 0; i < 20; i++) {
			click(device, R.id.zoomout);
		}
		// Twenty zoom-outs from 19 would pass below 3, so 3 is the lowest level the map stops at.
		assertEquals(3, map.getMapStatus().zoom, 0);

		click(device, R.id.deviceinfo_btn);
		TextView details = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.device_info);
		// Only the opening lines of the info text are fixed here.
		assertTrue(details.getText().toString().startsWith("设备名称：京A12345\n设备号码：13800000001\n设备油量：35 L"));
	}

	@Test
	public void linksOpenTrackAlarmsAndMileageOfThisDevice() {
		DeviceActivity device = openMap(this, 0, 0);
		waitFor(() -> map(device).getOverlays().size() == 1);
		click(device, R.id.devicelocus_btn);
		Intent track = started(device);
		assertEquals(DeviceLocusActivity.class.getName(), track.getComponent().getClassName());
		// finaltime carries the day of the device's last position, and the track screen opens on
		// that day.
		assertEquals("2026-12-15", track.getStringExtra("finaltime"));
		click(device, R.id.devicegrd_btn);
		assertEquals(DevicegrdActivity.class.getName(), started(device).getComponent().getClassName());
		click(device, R.id.devicemo_btn);
		Intent mileage = started(device);
		assertEquals("京A12345", mileage.getStringExtra("devicename"));
		assertEquals("13800000001", mileage.getStringExtra("devicephone"));
	}

	@Test
	public void aDeviceWithNoPositionIsToldAndItsTrackOpensOnToday() {
		DeviceActivity device = openMap(this, 1, 0);
		waitForToast("设备位置未知！");
		assertTrue(map(device).getOverlays().isEmpty());
		click(device, R.id.devicelocus_btn);
		// A device without a position sends no finaltime, and its track screen then opens on the
		// current day.
		assertNull(next(device, DeviceLocusActivity.class).getIntent().getStringExtra("finaltime"));
	}

	@Test
	public void theInfoDialogOfADeviceTheServerHasNoDataForOpens() throws Exception {
		// Adds a person account that has no entry in the server's device data, so its map has
		// nothing to place.
		server.data().getJSONArray("accounts").put(new JSONObject().put("u", "13900000000").put("p", "1").put("t", 0));
		DeviceActivity device = login("13900000000", "1", true, DeviceActivity.class);
		waitForToast("设备位置未知！");
		click(device, R.id.deviceinfo_btn);
		TextView state = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.s_content_tv);
		// The dialog still opens, and its state uses the same #ff3300 seen after the refresh
		// above.
		assertEquals(Color.parseColor("#ff3300"), state.getCurrentTextColor());
	}

	@Test
	public void personModeIsTheRootScreen() {
		DeviceActivity device = login("13800000001", "111111", true, DeviceActivity.class);
		// A person-mode login lands straight on the map, so the map has no back button, shows its
		// title, offers three menu items and asks for confirmation before Back closes it.
		assertFalse(shown(device, R.id.back_btn));
		assertTrue(shown(device, R.id.title0));
		Menu menu = new RoboMenu(device);
		device.onCreateOptionsMenu(menu);
		assertEquals(3, menu.size());
		device.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		confirm();
		assertTrue(device.isFinishing());
	}
}
