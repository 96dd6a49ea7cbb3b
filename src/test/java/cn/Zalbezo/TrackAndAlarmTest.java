/*
 * Tests the track and alarm screens opened from the first device's map: the rows loaded for a day,
 * the lines and markers drawn from rows that have a position, a tapped row's info window, day
 * changes through the date dialog and tabs, and loads the server holds back. Both screens use the
 * locuslist and locusmap views, so list, map and row serve either one. leaveWhileTheFirstLoadRuns
 * destroys a screen mid-load, then checks that no progress dialog stays shown and nothing is drawn
 * afterwards.
 */
package cn.Zalbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import cn.Zalbezo.controller.DeviceActivity;
import cn.Zalbezo.controller.DeviceLocusActivity;
import cn.Zalbezo.controller.DevicegrdActivity;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TrackAndAlarmTest extends AppTest {
	private DeviceActivity openDevice() {
		DeviceActivity device = DeviceMapTest.openMap(this, 0, 0);
		// Waiting for the marker means the device map has loaded before a button opens another
		// screen.
		waitFor(() -> DeviceMapTest.map(device).getOverlays().size() == 1);
		return device;
	}

	private static <T extends Activity> T open(DeviceActivity device, int button, Class<T> type) {
		click(device, button);
		return next(device, type);
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.locuslist);
	}

	private static BaiduMap map(Activity activity) {
		return ((MapView) activity.findViewById(R.id.locusmap)).getMap();
	}

	/**
	 * Builds a fresh row view from the adapter instead of reading the list's children, so a row is
	 * readable whether or not it is laid out.
	 */
	private static String row(Activity activity, int position, int id) {
		return ((TextView) list(activity).getAdapter().getView(position, null, list(activity)).findViewById(id)).getText().toString();
	}

	// Picks a day in the date dialog that the screen opened with.
	private static void pick(int year, int month, int day) {
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, as DatePickerDialog.updateDate expects.
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void trackOfTheLastFixDayThenTabsAndAPickedDate() {
		DeviceLocusActivity track = open(openDevice(), R.id.devicelocus_btn, DeviceLocusActivity.class);
		waitFor(() -> list(track).getAdapter() != null);
		// The day's four rows give a four-point line.
		assertEquals(4, list(track).getAdapter().getCount());
		assertEquals("2026-12-15 10:20:00", row(track, 0, R.id.time));
		BaiduMap map = map(track);
		Polyline line = (Polyline) map.getOverlays().get(0);
		// Overlays come in order: line, then end marker, then start marker; the end bubble sits on
		// the line's first point and the start bubble on its last, point 3.
		assertEquals(4, line.getPoints().size());
		Marker end = (Marker) map.getOverlays().get(1);
		Marker start = (Marker) map.getOverlays().get(2);
		assertEquals(R.drawable.bubble_end, end.getIcon().getResourceId());
		assertEquals(line.getPoints().get(0), end.getPosition());
		assertEquals(R.drawable.bubble_start, start.getIcon().getResourceId());
		assertEquals(line.getPoints().get(3), start.getPosition());
		// The date dialog opens together with the screen, so pick can use it later without a
		// click.
		assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);

		// Tapping the last row, index 3, opens the info window at the start marker and shows the
		// map.
		shadowOf(list(track)).performItemClick(3);
		assertEquals(start.getPosition(), map.getInfoWindow().getPosition());
		assertEquals("北京市海淀区学院路", ((TextView) map.getInfoWindow().getView().findViewById(R.id.location)).getText().toString());
		assertTrue(shown(track, R.id.locusmap));

		pick(2026, 11, 14);
		// A day with a single row draws one plain marker and no line.
		waitFor(() -> list(track).getAdapter().getCount() == 1);
		assertEquals(1, map.getOverlays().size());
		assertEquals(R.drawable.icon_marker, ((Marker) map.getOverlays().get(0)).getIcon().getResourceId());

		Set<Thread> before = workers();
		click(track, R.id.onebtn);
		// The track screen's no-data message ends in an ASCII exclamation mark, while the alarm
		// screen's message ends in a full-width one.
		waitForToast("没有该时间的数据或获取网络数据失败!");
		waitForWorkersToEnd(before);
	}

	@Test
	public void alarmsOfTheDayOnListAndMap() {
		DevicegrdActivity alarms = open(openDevice(), R.id.devicegrd_btn, DevicegrdActivity.class);
		waitFor(() -> list(alarms).getAdapter() != null);
		// The two alarms are drawn as a blue line of two points.
		assertEquals(2, list(alarms).getAdapter().getCount());
		assertEquals("停车报警", row(alarms, 0, R.id.type));
		Polyline line = (Polyline) map(alarms).getOverlays().get(0);
		assertEquals(Color.BLUE, line.getColor());
		assertEquals(2, line.getPoints().size());

		// Tapping row 1 puts that alarm's time in the info window and shows the map.
		shadowOf(list(alarms)).performItemClick(1);
		assertEquals("2026-12-15 09:45:00", ((TextView) map(alarms).getInfoWindow().getView().findViewById(R.id.time)).getText().toString());
		assertTrue(shown(alarms, R.id.locusmap));

		Set<Thread> before = workers();
		click(alarms, R.id.onebtn);
		waitForToast("没有该时间的数据或获取网络数据失败！");
		waitForWorkersToEnd(before);
	}

	@Test
	public void rowsWithoutAPositionStayOffTheMap() throws Exception {
		// The same row, with every position field empty, is added to both the track data and the
		// alarm data of the device.
		JSONObject unknown = new JSONObject().put("t", "2026-12-15 11:00:00").put("d", "断电报警").put("l", "").put("lon", "").put("lat", "");
		server.data().getJSONObject("track").getJSONArray("13800000001").put(unknown);
		server.data().getJSONObject("alarms").getJSONArray("13800000001").put(unknown);
		DeviceActivity device = openDevice();
		DeviceLocusActivity track = open(device, R.id.devicelocus_btn, DeviceLocusActivity.class);
		waitFor(() -> list(track).getAdapter() != null);
		// The extra row is listed, but the line keeps its four points with no null among them, and
		// the end marker stays on the line's first point.
		assertEquals(5, list(track).getAdapter().getCount());
		Polyline line = (Polyline) map(track).getOverlays().get(0);
		assertEquals(4, line.getPoints().size());
		assertFalse(line.getPoints().contains(null));
		assertEquals(line.getPoints().get(0), ((Marker) map(track).getOverlays().get(1)).getPosition());

		DevicegrdActivity alarms = open(device, R.id.devicegrd_btn, DevicegrdActivity.class);
		waitFor(() -> list(alarms).getAdapter() != null);
		// Likewise, the three alarm rows still give a two-point line.
		assertEquals(3, list(alarms).getAdapter().getCount());
		assertEquals(2, ((Polyline) map(alarms).getOverlays().get(0)).getPoints().size());
	}

	@Test
	public void aDayPickedWhileTheFirstLoadRunsIsLoadedAfterIt() {
		DeviceActivity device = openDevice();
		// The day is picked while the server holds back the first reply, so the list must end with
		// that day's single row, not the first load's four.
		DeviceLocusActivity track = openWhileTheServerWaits(device, R.id.devicelocus_btn, DeviceLocusActivity.class, controller -> pick(2026, 11, 14)).get();
		waitFor(() -> list(track).getAdapter() != null && list(track).getAdapter().getCount() == 1);
		assertEquals("2026-12-14 17:00:00", row(track, 0, R.id.time));

		// The same sequence on the alarm screen ends with the no-data message for the picked day.
		openWhileTheServerWaits(device, R.id.devicegrd_btn, DevicegrdActivity.class, controller -> pick(2026, 11, 14));
		waitForToast("没有该时间的数据或获取网络数据失败！");
	}

	@Test
	public void leavingWhileTheFirstLoadRunsClosesItsDialogAndDrawsNothingAfter() {
		DeviceActivity device = openDevice();
		leaveWhileTheFirstLoadRuns(device, R.id.devicelocus_btn, DeviceLocusActivity.class);
		leaveWhileTheFirstLoadRuns(device, R.id.devicegrd_btn, DevicegrdActivity.class);
	}

	private <T extends Activity> void leaveWhileTheFirstLoadRuns(DeviceActivity device, int button, Class<T> type) {
		Set<Thread> before = workers();
		// A one-element array lets the lambda hand the map back, because a lambda can only capture
		// effectively final locals.
		BaiduMap[] map = new BaiduMap[1];
		openWhileTheServerWaits(device, button, type, controller -> {
			map[0] = map(controller.get());
			// The screen is destroyed while the server still holds back its first reply.
			controller.pause().stop().destroy();
			assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
		});
		waitForWorkersToEnd(before);
		// After the held load's threads end and the main looper is idled, any drawing the load
		// queued would have run, so an empty map means nothing was drawn after the screen was
		// destroyed.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map[0].getOverlays().isEmpty());
	}
}
