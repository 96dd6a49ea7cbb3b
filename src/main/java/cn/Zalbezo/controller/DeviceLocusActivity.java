/*
 * Shows one device's recorded positions for a day, both as a list of address and time rows and as
 * a track on a Baidu map. The day comes from the launching intent's finaltime extra or today, and
 * can be changed with three preset tabs or a date picker. Each change calls dotask, which runs
 * load on a worker thread. load fetches JSON through MyApplication.user.getlocus, fills
 * mylistdata, locusdata and the adapter, and sends a result code to handler, which binds the list
 * and redraws the track on the UI thread.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//设备历史轨迹
@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class DeviceLocusActivity extends Activity{
	private final Context context = this;
	private RadioButton customBtn;
	private Button return_Btn;// 返回
	private Button mode_Btn;// 模式改变
	private RadioGroup myTabGroup;
	private DatePickerDialog dateDialog;
	
	private ProgressDialog dialog;
	private ListView mLocusListView;// 轨迹列表
	// The day passed to load; the tabs set it from time1, time2 or time3, and the date picker sets
	// it from the chosen date.
	private String time;
	private String time1;// 当前日期
	// time2 and time3 are one and two days before time1, all formatted yyyy-MM-dd in onCreate.
	private String time2;
	private String time3;
	private String devicephone;
	private MapView mMapView;// 百度地图
	private BaiduMap mBaiduMap;
	// Flipped by every click of mode_Btn; true means the last click made the map visible.
	private boolean isMap;
	
	// UI相关
	private SimpleAdapter adapter = null;
	private float mZoomLevel = 15;
	// The info window opened by lookMap, or null; it is hidden before being replaced and whenever
	// a new track is drawn.
	private InfoWindow mInfoWindow = null;
	//设备点图标样式
	private BitmapDescriptor mDevicebdStartImg = BitmapDescriptorFactory
			.fromResource(R.drawable.bubble_start);// 起点、图标
	private BitmapDescriptor mDevicebdEndImg = BitmapDescriptorFactory.fromResource(R.drawable.bubble_end);// 终点图标
	private BitmapDescriptor mDevicebdImg = BitmapDescriptorFactory.fromResource(R.drawable.icon_marker);// 设备图标
	
	private List<HashMap<String, Object>> mylistdata;//轨迹列表
	// Same length and order as mylistdata, so one list position indexes both; rows without
	// coordinates repeat the previous point, and rows before any known point hold null.
	private List<LatLng> locusdata;//轨迹
	private View mInfoWindowView;
	private View deviceOverlay;
	
	// Starting date for the picker, kept as Calendar values with months counted from zero, and
	// updated on each date set.
	private int mYear;
	private int mMonth;
	private int mDay;
	
	//定位相关
	private LatLng mCurrentCenterPosition = null;
	
	private boolean isdotask;//是否正在执行任务
	private boolean isredo;// a load was asked for while one was running
	// Created on the UI thread, so it runs there; load() reports by what: 0 = data parsed, -1 =
	// empty list or unparsable JSON, -2 = no response. Every message clears isdotask, so any
	// outcome allows the next load, and a load asked for meanwhile starts then.
	private final Handler handler = new Handler(){
	    public void handleMessage(Message msg){
	        isdotask=false;
	        if(dialog!=null&&dialog.isShowing()){
	        	dialog.dismiss();
	        }
	        // onDestroy nulls mMapView; a load that ends after it leaves the screen alone.
	        if(mMapView==null){
	        	return;
	        }
	        switch (msg.what) {
			case 0://成功
				// The adapter was built over mylistdata by load on the worker thread; binding it
				// here shows the new rows.
				mLocusListView.setAdapter(adapter);
				int size = mylistdata.size();
				if(size!=0){
					if (mInfoWindow != null) {
						mBaiduMap.hideInfoWindow();
						mInfoWindow = null;
					}
					// Dropping the inflated view makes lookMap inflate a fresh one for the next
					// info window.
					if (mInfoWindowView != null) {
						mInfoWindowView = null;
					}
					// 清除地图覆盖物
					mBaiduMap.clear();
					//画轨迹
					// Rows before the first known position hold null in locusdata; only known
					// positions are drawn.
					List<LatLng> points = new ArrayList<LatLng>(locusdata);
					// Repeated points carried forward for rows without coordinates are kept, so
					// one known position followed by an empty row gives two points and takes the
					// polyline branch.
					points.removeAll(Collections.singleton(null));
					if(points.size()>=2){
						OverlayOptions ooPolyline = new PolylineOptions()
												.points(points)
												.zIndex(5)
												.color(Color.BLUE);
						mBaiduMap.addOverlay(ooPolyline);
												
						// The first row's point gets the end icon and the last row's point gets
						// the start icon, and the map centres on the first point; by zIndex the
						// end marker sits above the start marker, and both sit above the line.
						OverlayOptions odevEnd = new MarkerOptions()
													.position(points.get(0))
													.icon(mDevicebdEndImg)
													.zIndex(9)
													.draggable(false);
						mBaiduMap.addOverlay(odevEnd);
						
						OverlayOptions odevStart = new MarkerOptions()
													.position(points.get(points.size()-1))
													.icon(mDevicebdStartImg)
													.zIndex(7)
													.draggable(false);
						mBaiduMap.addOverlay(odevStart);
				
						MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(points.get(0));
						mBaiduMap.animateMapStatus(u);
					}else if(points.size()==1){
						// A single known position gets the plain device icon instead of start and
						// end markers.
						OverlayOptions odevOne = new MarkerOptions()
								.position(points.get(0))
								.icon(mDevicebdImg)
								.zIndex(9)
								.draggable(false);
						mBaiduMap.addOverlay(odevOne);
						MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(points.get(0));
						mBaiduMap.animateMapStatus(u);
					}
				}
				break;
			case -1:
				Toast.makeText(context, "没有该时间的数据或获取网络数据失败!", Toast.LENGTH_SHORT).show();
				break;
			case -2:
				Toast.makeText(context, "网络连接失败!", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
	        // A load asked for while this one ran starts now and reads whatever time is current,
	        // so several requests made meanwhile collapse into one load.
	        if(isredo){
	        	isredo=false;
	        	dotask();
	        }
	    }
	};
	
	
	// Wires the controls, sets the map's starting zoom, fixes the day to load and the three preset
	// days, then starts the first load and opens the date picker.
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicelocuslist);
		MyApplication.myApp.addActivity(this);
		return_Btn = findViewById(R.id.backbtn);
		return_Btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		mode_Btn = findViewById(R.id.modebtn);
		mode_Btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Only the map's visibility and the button label change; lookMap uses this same
				// click to switch views.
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
		
		customBtn = findViewById(R.id.fourbtn);
		customBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				custom();
			}
		});

		
		myTabGroup = findViewById(R.id.mytab);
		myTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.onebtn:
					time = time1;
					break;
				case R.id.twobtn:
					time = time2;
					break;
				case R.id.threebtn:
					time = time3;
					break;
				default:
					break;
				}
				// Choosing the custom tab only opens the picker through its click listener; a load
				// follows from onDateSet, and only when the date differs.
				if(checkedId!=R.id.fourbtn){
					dotask();
				}
			}
		});
	
		mLocusListView = findViewById(R.id.locuslist);
		mLocusListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				lookMap(position);
			}
		});

		mMapView = findViewById(R.id.locusmap);
		mBaiduMap = mMapView.getMap();
		MapStatus ms = new MapStatus.Builder().zoom(mZoomLevel).build();
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(ms));
		mMapView.showZoomControls(true);

		Intent intent=getIntent();
		devicephone=intent.getStringExtra("devicephone");
		
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		String finaltime=intent.getStringExtra("finaltime");
		
		Calendar calendar = Calendar.getInstance();
		// finaltime is split on dashes into year, month and day, and the month is lowered by one,
		// so a month part of 03 becomes 2, because the picker counts months from zero.
		if(finaltime!=null){
			time=finaltime;
			mYear=Integer.parseInt(finaltime.split("-")[0]);
			mMonth=Integer.parseInt(finaltime.split("-")[1])-1;
			mDay=Integer.parseInt(finaltime.split("-")[2]);
		}else{
			time=sdf1.format(calendar.getTime());
			mYear=calendar.get(Calendar.YEAR);
			mMonth=calendar.get(Calendar.MONTH);
			mDay=calendar.get(Calendar.DAY_OF_MONTH);
		}

		// The calendar still holds the current time in both branches, so the preset tabs are
		// today, yesterday and the day before, whatever finaltime says.
		time1 = sdf1.format(calendar.getTime());
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		time2 = sdf1.format(calendar.getTime());
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		time3 = sdf1.format(calendar.getTime());
		// The first load uses time as set above; performClick then runs the custom button's
		// listener and opens the date picker over the progress dialog.
		dotask();
		customBtn.performClick();
	}


	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mMapView.onDestroy();
		mMapView = null;
		if(dialog!=null){
			dialog.dismiss();
		}
		// handler returns before drawing once mMapView is null, so a load that finishes late never
		// reaches these released icons.
		mDevicebdStartImg.recycle();
		mDevicebdEndImg.recycle();
		mDevicebdImg.recycle();
		super.onDestroy();
	}


	// position is the tapped row, used as the index into both mylistdata and locusdata.
	private void lookMap(int position) {
		Map<String, Object> map = mylistdata.get(position);
		LatLng llPoint = locusdata.get(position);
		// A null point means no position is known yet at or before this row; otherwise a row
		// without its own coordinates shows the last earlier known position.
		if(llPoint!=null){
			ViewHolder viewHolder;
			// The view is inflated once and then reused, with its three TextViews held in a
			// ViewHolder stored as the view's tag.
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
		
				if (mInfoWindow != null) {
					mBaiduMap.hideInfoWindow();
					mInfoWindow = null;
				}
				// The window is anchored at the point with no vertical offset, and the map is
				// centred on that point.
				mInfoWindow = new InfoWindow(mInfoWindowView,llPoint, 0);
				mBaiduMap.showInfoWindow(mInfoWindow);
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(llPoint);
				mBaiduMap.animateMapStatus(u);	
				// Clicking mode_Btn flips isMap, so the map is shown if it was hidden and hidden
				// if it was already showing.
				mode_Btn.performClick();
		}else{
			Toast.makeText(context, "设备位置未知！", Toast.LENGTH_SHORT).show();
		}
	
	}


	// Builds a new DatePickerDialog on each call, starting at mYear, mMonth and mDay; being
	// non-cancelable, it ignores the back key and outside touches.
	private void custom() {
		dateDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
				// The month is raised back by one and no part is zero-padded, so month index 2 and
				// day 5 give year-3-5, while the preset days use yyyy-MM-dd.
				String mtime = mYear + "-" + (mMonth + 1) + "-" + mDay;
				if(!mtime.equals(time)){
					time=mtime;
					dotask();
				}
			}
		}, mYear, mMonth, mDay);
		dateDialog.setCancelable(false);
		dateDialog.show();

	}

	//执行加载数据
		private void dotask() {
			// Only one load runs at a time; a request made while one is running is made again
			// when that load ends. load reads the time field when the thread starts.
			if (!isdotask) {
				isdotask=true;
				if(dialog==null||!dialog.isShowing()){
					dialog=ProgressDialog.show(context, null, "正在获取轨迹数据...");
				}
				new Thread(new Runnable() {

					public void run() {
						// The worker gets its own Looper before load runs; calling quitSafely
						// before loop lets messages already due on that looper be handled, after
						// which loop returns and the thread ends.
						Looper.prepare();
						load(time);
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
				}).start();
			}else{
				isredo=true;
			}
		}

	// 刷新数据
	private void load(String time) {
		// A null result is reported as -2; a missing data array or missing item field throws
		// JSONException, which is reported as -1.
		String result=MyApplication.user.getlocus(context,devicephone,time);
		try {
			if(result!=null){
				JSONObject jsonobject=new JSONObject(result);
				JSONArray listdata=jsonobject.getJSONArray("data");
				int size=listdata.length();
				if(size!=0){
					// Both lists are replaced only when the array is non-empty, so an empty day
					// leaves the previous lists and adapter in place.
					mylistdata=new ArrayList<HashMap<String,Object>>();
					locusdata=new ArrayList<LatLng>();
					// 坐标为空时沿用上一个点
					LatLng point = null;
					for (int i = 0; i < size; i++) {
						JSONObject dataitem=listdata.getJSONObject(i);
						HashMap<String,Object> map=new HashMap<String,Object>();
						map.put("address", dataitem.getString("l"));
						map.put("time", dataitem.getString("t"));
						String lon=dataitem.getString("lon");
						String lat=dataitem.getString("lat");
						// Only rows where both lon and lat are non-empty get a new point,
						// converted by MyApplication.getBaiduLatLng with CoordType.COMMON as the
						// source type; for the other rows the LatLng entry is null.
						if(lon.length()!=0&&lat.length()!=0){
							point=MyApplication.getBaiduLatLng(Double.parseDouble(lat), Double.parseDouble(lon), CoordinateConverter.CoordType.COMMON);
							map.put("LatLng", point);
							locusdata.add(point);
						}else{
							locusdata.add(point);
							map.put("LatLng", null);
						}
						mylistdata.add(map);
					}
					// Each list row shows the entry's address and time in the item layout's
					// address and time views.
					adapter=new SimpleAdapter(context, mylistdata, R.layout.devicelocuslist_item, new String[]{"address","time"}, new int[]{R.id.address,R.id.time});
					handler.sendEmptyMessage(0);
				}else{
					handler.sendEmptyMessage(-1);
				}
			}else{
				handler.sendEmptyMessage(-2);
			}
		} catch (JSONException e) {
			handler.sendEmptyMessage(-1);
			e.printStackTrace();
		}
		
	}
	


	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	// Holds the info window's three TextViews so lookMap looks them up only once, when the view is
	// inflated.
	private class ViewHolder {
		public TextView name;
		public TextView time;
		public TextView location;
	}
}
