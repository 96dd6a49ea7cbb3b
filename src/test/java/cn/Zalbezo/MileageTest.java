/*
 * Tests the mileage screen opened from the first device's map: the date-range dialog shown on
 * opening, the rows loaded for the picked range, a chart mode whose tapped point reports its day,
 * the month tab, and cancelling. pick drives one date button of that dialog through its
 * DatePickerDialog, and the range is loaded after the dialog's positive button. One test holds the
 * server's first reply, so a range confirmed in the meantime must be loaded after it.
 */
package cn.Zalbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.Zalbezo.controller.DeviceActivity;
import cn.Zalbezo.controller.DeviceMoActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MileageTest extends AppTest {
	/**
	 * Waiting for the device marker means the map has loaded before the mileage button is used.
	 */
	private DeviceMoActivity open() {
		DeviceActivity device = DeviceMapTest.openMap(this, 0, 0);
		waitFor(() -> DeviceMapTest.map(device).getOverlays().size() == 1);
		click(device, R.id.devicemo_btn);
		return next(device, DeviceMoActivity.class);
	}

	private static ListView list(DeviceMoActivity activity) {
		return (ListView) activity.findViewById(R.id.locuslist);
	}

	private static void pick(View button, int year, int month, int day) {
		button.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so 11 selects the twelfth month.
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work the confirmation queued before the caller reads the
		// button's label.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickedRangeOnListAndChartAndATappedPointTellsItsDay() {
		DeviceMoActivity mileage = open();
		waitFor(() -> list(mileage).getAdapter() != null);
		assertEquals(8, list(mileage).getAdapter().getCount());

		// The range dialog opens together with the screen, so it is taken before any click.
		AlertDialog range = ShadowAlertDialog.getLatestAlertDialog();
		pick(range.findViewById(R.id.start), 2026, 11, 8);
		pick(range.findViewById(R.id.end), 2026, 11, 15);
		// The label shows the zero-based month 11 as 12, and the day without a leading zero.
		assertEquals("开始时间：2026-12-8", ((TextView) range.findViewById(R.id.start)).getText().toString());
		range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Day 8 through day 15 inclusive is eight days, hence eight rows.
		waitFor(() -> list(mileage).getAdapter().getCount() == 8);
		View row = list(mileage).getAdapter().getView(1, null, list(mileage));
		assertEquals("行驶里程：120.5 KM", ((TextView) row.findViewById(R.id.mil)).getText().toString());

		click(mileage, R.id.modebtn);
		assertTrue(shown(mileage, R.id.chart));
		shadowOf(Looper.getMainLooper()).idle();
		// The chart view is the first child of the chart layout once the looper has been idled.
		View chart = ((LinearLayout) mileage.findViewById(R.id.chart)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// A tap at x 0 on the bottom edge hits the first point, whose dialog names the range's
		// first day with zero mileage.
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, chart.getHeight(), 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, chart.getHeight(), 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("日期：2026-12-08\n里程：0.0 KM", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aRangeConfirmedWhileTheFirstLoadRunsIsLoadedAfterIt() {
		DeviceActivity device = DeviceMapTest.openMap(this, 0, 0);
		waitFor(() -> DeviceMapTest.map(device).getOverlays().size() == 1);
		Set<Thread> before = workers();
		DeviceMoActivity mileage = openWhileTheServerWaits(device, R.id.devicemo_btn, DeviceMoActivity.class, controller -> {
			AlertDialog range = ShadowAlertDialog.getLatestAlertDialog();
			// Day 13 through day 15 is three days, the three rows the wait below expects once the
			// held first load has finished.
			pick(range.findViewById(R.id.start), 2026, 11, 13);
			pick(range.findViewById(R.id.end), 2026, 11, 15);
			range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}).get();
		waitFor(() -> list(mileage).getAdapter() != null && list(mileage).getAdapter().getCount() == 3);
		waitForWorkersToEnd(before);
	}

	@Test
	public void tabsLoadFromTodayBackAndCancellingTheRangeCloses() {
		DeviceMoActivity mileage = open();
		waitFor(() -> list(mileage).getAdapter() != null);
		AlertDialog range = ShadowAlertDialog.getLatestAlertDialog();
		click(mileage, R.id.twobtn);
		// The month tab starts a month before today, so its first row carries that day in
		// yyyy-MM-dd, computed when the test runs.
		Calendar monthAgo = Calendar.getInstance();
		monthAgo.add(Calendar.MONTH, -1);
		String first = new SimpleDateFormat("yyyy-MM-dd").format(monthAgo.getTime());
		waitFor(() -> first.equals(((TextView) list(mileage).getAdapter().getView(0, null, list(mileage)).findViewById(R.id.time)).getText().toString()));

		// Cancelling the range dialog closes the whole mileage screen.
		range.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mileage.isFinishing());
	}
}
