/*
 * Shows a device's alarm records for one day, as a list and as a map, using the device number and
 * an optional start day from the launching intent. A query runs on a worker thread: load fetches
 * the day's records and turns them into row maps and an adapter, then posts a code to handler. On
 * the main thread, handler fills the list, draws the points on the map or shows a toast. The
 * isdotask and isredo flags let only one query run at a time, and a request made during a run is
 * replayed once when it ends. Tapping a row calls lookMap, which opens a bubble on that row's
 * point.
 */
package cn.Zalbezo.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.Zalbezo.R;
import cn.Zalbezo.mode.MyApplication;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备报警记录查询界面
 * 
 */
@SuppressLint({"HandlerLeak","SimpleDateFormat"})
public class DevicegrdActivity extends Activity {
	private final Context context = this;

	private Button return_Btn, mode_Btn;
	private ListView mLocusListView; // 要显示的列表
	private MapView mMapView; // 要显示的地图
	private RadioButton customBtn;
	private RadioGroup myTabGroup;
	private ProgressDialog dialog;

	private SimpleAdapter adapter = null;
	// Rows built by load, one map per record with the keys type, time, address and LatLng; they
	// are replaced only when a query returns records, so an empty or failed query keeps the
	// previous rows.
	private List<HashMap<String, Object>> mylistdata;

	private BaiduMap mBaiduMap; // 获取百度地图
	// Starting zoom of the map, applied once in onCreate.
	private float mZoomLevel = 15f;
	// 对话框
	private DatePickerDialog dateDialog;
	private String time;// 选择时间的值（yyyy-MM-dd）

	private String time1, time2, time3;// 当天、前一天、前两天
	// Year, zero-based month and day that the date dialog opens on; onDateSet updates them, so the
	// dialog reopens on the last picked day.
	private int mYear;
	private int mMonth;
	private int mDay;
	// 其它变量
	private String devicephone;// 传递过来的设备号码
	// Touched only on the main thread: dotask sets it and handleMessage clears it before anything
	// else.
	private boolean isdotask;// 是否正在查询数据
	private boolean isredo;// a query was asked for while one was running
	private boolean isMap;// 默认false为显示列表，true为地图

	// The bubble now shown and its view; lookMap inflates the view once and reuses it, and handler
	// drops both after clearing the map.
	private InfoWindow mInfoWindow = null;// 气泡
	private View mInfoWindowView;
	// Marker icon for a lone point; recycled in onDestroy.
	private BitmapDescriptor mDevicebdImg = BitmapDescriptorFactory
			.fromResource(R.drawable.icon_marker);// 百度地图设备图标

	private View deviceOverlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicegrdlist);
		MyApplication.myApp.addActivity(this);// 添加进集合中，以备退出掉用

		return_Btn = findViewById(R.id.backbtn);
		return_Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mode_Btn = findViewById(R.id.modebtn);
		// Each press flips isMap and only changes the map's visibility; the label names the view
		// the next press leads to.
		mode_Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isMap = !isMap;
				if (isMap) {
					mode_Btn.setText("列表");
					mMapView.setVisibility(View.VISIBLE);
				} else {
					mode_Btn.setText("地图");
					mMapView.setVisibility(View.GONE);
				}
			}
		});
		// The custom tab opens the date dialog on click; picking a date starts the query from
		// onDateSet, not from the checked-change listener.
		customBtn = findViewById(R.id.fourbtn);
		customBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				custom();// 打开时间选择对话框
			}

		});
		myTabGroup = findViewById(R.id.mytab);
		// The three fixed tabs set time to today, yesterday or the day before and query at once;
		// the switch has no case for the custom tab, so time is kept for it.
		myTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.onebtn:// 当天
					time = time1;
					break;
				case R.id.twobtn:// 前一天
					time = time2;
					break;
				case R.id.threebtn:// 前两天
					time = time3;
					break;
				}
				if (checkedId != R.id.fourbtn)
					dotask();// 非自定义时间时执行查询操作
			}
		});
		mLocusListView = findViewById(R.id.locuslist);
		mLocusListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				lookMap(position);// 根据列表下标在地图中进行查看
			}
		});
		mMapView = findViewById(R.id.locusmap);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(mZoomLevel).build()));
		mMapView.showZoomControls(true); // 显示缩放控件
		
		Intent intent = getIntent();		
		devicephone = intent.getStringExtra("devicephone");
		String finaltime = intent.getStringExtra("finaltime");

		// An intent day must hold three dash-separated numbers; its middle field is lowered by one
		// because Calendar months start at 0, so a month field of 5 becomes 4.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar date = Calendar.getInstance();
		if (finaltime != null) {
			time = finaltime;
			mYear = Integer.parseInt(finaltime.split("-")[0]);
			mMonth = Integer.parseInt(finaltime.split("-")[1]) - 1;
			mDay = Integer.parseInt(finaltime.split("-")[2]);
		} else {
			time = format.format(date.getTime());
			mYear = date.get(Calendar.YEAR);
			mMonth = date.get(Calendar.MONTH);
			mDay = date.get(Calendar.DATE);
		}
		// The tab days are counted back from the current date whatever finaltime holds, since date
		// was not moved above; each add steps back one day.
		time1 = format.format(date.getTime());
		date.add(Calendar.DATE, -1);
		time2 = format.format(date.getTime());
		date.add(Calendar.DATE, -1);
		time3 = format.format(date.getTime());

		// The first query uses the intent day or today; performClick then checks the custom tab
		// and opens the date dialog, and picking a date queries again only if the day changed.
		dotask();
		customBtn.performClick();
	}

	// 以下为对百度地图的管理
	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// handleMessage checks this null to skip results that arrive late; the progress dialog is
		// dismissed so it does not outlive the window.
		mMapView.onDestroy();
		mMapView = null;
		if (dialog != null)
			dialog.dismiss();
		mDevicebdImg.recycle();
		super.onDestroy();
	}

	// Holds the bubble's three text views and is stored as the bubble view's tag, so lookMap fills
	// them without finding them again.
	private class ViewHolder {
		public TextView name;
		public TextView time;
		public TextView location;
	}

	// Shows the bubble of the list row at position on its point and centres the map there. A row
	// with a null "LatLng" (empty lon or lat in the data) only gets a toast.
	private void lookMap(int position) {
		Map<String, Object> map = mylistdata.get(position);
		LatLng llPoint = (LatLng) map.get("LatLng");
		if (llPoint != null) {
			ViewHolder viewHolder;
			if (mInfoWindowView == null) {
				mInfoWindowView = LayoutInflater.from(context).inflate(
						R.layout.deviceoverlay, null);
				viewHolder = new ViewHolder();
				viewHolder.name = mInfoWindowView
						.findViewById(R.id.name);
				viewHolder.time = mInfoWindowView
						.findViewById(R.id.time);
				viewHolder.location = mInfoWindowView
						.findViewById(R.id.location);
				mInfoWindowView.getBackground().setAlpha(200);
				mInfoWindowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) mInfoWindowView.getTag();
			}
			viewHolder.name.setText(devicephone);
			viewHolder.time.setText(map.get("time").toString());
			viewHolder.location.setText(map.get("address").toString());

			// Only one bubble is shown at a time: the old one is hidden before the new one is
			// made.
			if (mInfoWindow != null) {
				mBaiduMap.hideInfoWindow();
				mInfoWindow = null;
			}
			// The negative y offset lifts the bubble 47 pixels above the point.
			mInfoWindow = new InfoWindow(mInfoWindowView, llPoint, -47);
			mBaiduMap.showInfoWindow(mInfoWindow);
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(llPoint);
			mBaiduMap.animateMapStatus(u);
			// Flips the view mode, so a tap in the list brings up the map centred on that point.
			mode_Btn.performClick();
		} else {
			Toast.makeText(context, "设备位置未知！", Toast.LENGTH_SHORT).show();
		}
	}

	// 设定自定义日期时间（可以是当天，也可以是以前的日期）
	private void custom() {
		dateDialog = new DatePickerDialog(context,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						mYear = year;
						mMonth = monthOfYear;
						mDay = dayOfMonth;
						// The picked day is built without zero padding, and the query runs only
						// when this string differs from the current time.
						String mtime = mYear + "-" + (mMonth + 1) + "-" + mDay;// 获取自定义时间
						if (!mtime.equals(time)) {// 日期改变时重新查询数据
							time = mtime;
							dotask();
						}
					}
				}, mYear, mMonth, mDay);
		// Back presses and outside touches do not close the dialog.
		dateDialog.setCancelable(false);// 对话框不可取消
		dateDialog.show();
	}

	// 执行任务
	private void dotask() {
		// A request made while a query runs is not started; it only sets isredo, and several such
		// requests become one rerun with the latest time.
		if (!isdotask) {
			isdotask = true;
			if (dialog == null || !dialog.isShowing())
				dialog = ProgressDialog.show(context, null, "正在获取报警数据...");
			new Thread(new Runnable() {
				@Override
				public void run() {
					// prepare() gives this thread a Looper for load(). loop() then runs what is
					// left on its queue and returns, so the thread ends.
					Looper.prepare();
					load(time);
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			}).start();
		} else {
			isredo = true;// made when the running query ends
		}
	}

	// 数据加载
	private void load(String date) {
		// Runs on the worker thread; a null reply is reported as code -2.
		String result = MyApplication.user.getalarms(context, devicephone,
				date);
			try {
				if (result != null) {
					JSONArray listdata = new JSONObject(result)
							.getJSONArray("data");
					// An empty data array and a parse failure both end as code -1, leaving the
					// earlier rows and adapter in place.
					if (listdata.length()==0) {
						handler.sendEmptyMessage(-1);
					} else {
						mylistdata = new ArrayList<HashMap<String, Object>>();
						HashMap<String, Object> map;
						JSONObject jsonObject;
						int size = listdata.length();
						for (int i = 0; i < size; i++) {
							jsonObject = listdata.getJSONObject(i);
							map = new HashMap<String, Object>();
							// Keys d, t and l become type, time and address, the names the adapter
							// and lookMap read; if any is missing, getString throws and the whole
							// reply counts as -1.
							map.put("type", jsonObject.getString("d"));
							map.put("time", jsonObject.getString("t"));
							map.put("address", jsonObject.getString("l"));
							String lon = jsonObject.getString("lon");
							String lat = jsonObject.getString("lat");
							// A point is made only when lon and lat are both non-empty, and the
							// helper takes latitude first; rows without a point stay in the list
							// but are skipped on the map.
							if (lon.length()!=0&&lat.length()!=0) {										
								LatLng point = MyApplication.getBaiduLatLng(Double.parseDouble(lat), Double.parseDouble(lon), 
										 CoordinateConverter.CoordType.COMMON);// 转换为百度坐标系
										map.put("LatLng", point);		
							} else {
								map.put("LatLng", null);
							}
							mylistdata.add(map);
						}
						// The adapter is built here but is set on the list only in handleMessage,
						// on the main thread.
						adapter = new SimpleAdapter(context, mylistdata,
								R.layout.devicegrdlist_item, new String[] {
										"address", "time", "type" }, new int[] {
										R.id.address, R.id.time, R.id.type });
						handler.sendEmptyMessage(0);
					}
				} else
					handler.sendEmptyMessage(-2);
			} catch (JSONException e) {
				handler.sendEmptyMessage(-1);
				e.printStackTrace();
			}
	}

	// 显示列表
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared first so that the rerun at the end can start a new query.
			isdotask = false;
			if (dialog != null)
				dialog.dismiss();
			// onDestroy nulls mMapView; a query that ends after it leaves the screen alone.
			if (mMapView == null)
				return;
			switch (msg.what) {
			case 0:
				mLocusListView.setAdapter(adapter);
				int size = mylistdata.size();
				if (size != 0) {// 绘制历史轨迹
					// clear removes every overlay, the bubble included, so the cached bubble and
					// its view are dropped and lookMap inflates a new one.
					mBaiduMap.clear();
					if(mInfoWindow != null)mInfoWindow = null;
					if(mInfoWindowView != null)mInfoWindowView = null;
					
					List<LatLng> positionList = new ArrayList<LatLng>();
					// Rows are added in reverse, so positionList.get(0) is the last list row with a
					// position. The map is centred on that point in both branches.
					for (int i = size - 1; i >= 0; i--) {
						LatLng data= (LatLng) mylistdata.get(i).get("LatLng");
						if (data != null)
							positionList.add(data);
					}								
					// A line needs at least two points; with exactly one a marker is drawn
					// instead, and with none the map stays empty and unmoved.
					if (positionList.size() >= 2) {
						OverlayOptions polylineOption = new PolylineOptions()
								.points(positionList).zIndex(5).color(Color.BLUE);
						mBaiduMap.addOverlay(polylineOption);
						
						MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(positionList.get(0));
						mBaiduMap.animateMapStatus(u);

					} else if (positionList.size() == 1) {// 轨迹点不足一条线的情况
						MarkerOptions odevStart = new MarkerOptions()
								.position(positionList.get(0))
								.icon(mDevicebdImg).zIndex(7).draggable(false);
						mBaiduMap.addOverlay(odevStart);
						
						MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(positionList.get(0));
						mBaiduMap.animateMapStatus(u);
					}
				}
				break;
			case -1:
				Toast.makeText(context, "没有该时间的数据或获取网络数据失败！", Toast.LENGTH_SHORT).show();
				break;
			case -2:
				Toast.makeText(context, "网络连接错误！", Toast.LENGTH_SHORT).show();
				break;
			}
			// A request made during the run is replayed once here, with whatever time holds now.
			if (isredo) {
				isredo = false;
				dotask();
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
