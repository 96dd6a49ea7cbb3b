/*
 * Shows one tracked device as a marker on a Baidu map beside the user's own position, with buttons
 * that open screens for that device. onCreate takes the device phone from the launching Intent
 * and, if it is present, calls doTask. doTask runs load on a worker thread. load parses the device
 * record into the string and state fields, then posts a result code to myHandler, which runs on
 * the main thread. myHandler re-enables refresh and either places the marker and info window or
 * shows a toast. A LocationClient sends the user's position to MyLocationListener, and
 * mLocationType decides whether a refreshed marker also recentres the map.
 */
package cn.Zalbezo.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.Zalbezo.R;
import cn.Zalbezo.mode.MyApplication;
import cn.Zalbezo.mode.User;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.inner.GeoPoint;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceActivity extends Activity {
	private final Context context=this;
	private BaiduMap mBaiduMap;
	private MapView mMapView;
	private LocationClient mLocClient;
	private MyLocationListener mMyListener;
	private ImageView zoomin,zoomout;
	private Button refresh, back;
	private ProgressBar loadbar;
	private ImageView image;
	private TextView title0,title1;
	private LocationMode mCurrentLocationMode;
	private CheckBox setTraffic;
	/**
	 * Cleared by the first location fix, so the map pans to the user at most once, and only when
	 * no device marker exists yet.
	 */
	private boolean isFirstLoc=true;
	/**
	 * Starting zoom. Only the zoom buttons change it, in steps of 1 within 3 to 19, so a press
	 * zooms from this stored value and not from the map's current zoom.
	 */
	private float mZoomLevel=15;
	/**
	 * Created on the first successful load and moved on later loads, so refreshes never stack
	 * markers.
	 */
	private Marker mMarkerDevice=null;
	/**
	 * Built and shown once; later refreshes only rewrite the text in mInfoWindowView.
	 */
	private InfoWindow mInfoWindow=null;
	private View mInfoWindowView;
	private BitmapDescriptor mDevicebdImg=null;
	private static final int TYPE_LOCATION_MY=0;
	private static final int TYPE_LOCATION_DEVICE=1;
	/**
	 * Starts in device mode, so the first successful load centres on the device. The person button
	 * switches to TYPE_LOCATION_MY, after which refreshes move the marker without panning.
	 */
	private int mLocationType=TYPE_LOCATION_DEVICE;
	private BDLocation mMyLocation;
	/**
	 * Kept as the raw strings from the record. An empty string means the position is unknown.
	 */
	private String devicelon;
	private String devicelat;
	private String devicename;
	private String devicephone;
	private String devicetype;
	private String devicestatus;
	private String devicefuel;
	private String devicemileage;
	private String devicelocation;
	private String locationtime;
	/**
	 * Date part of locationtime, the text before its first space. It stays null until a load
	 * succeeds and is passed to the track and fence screens.
	 */
	private String finaltime;
	/**
	 * Stops a second load from starting while one is running. doTask sets it on the main thread
	 * and handleMessage clears it.
	 */
	private boolean mInHttpTaskRunning=false;
	private int   mAnimationPlayStatus = 0;
	/**
	 * 1 when the record's beidou value is exactly "on", otherwise 0. It selects the on or off icon
	 * in both the info window and the dialog.
	 */
	private int   mBdState     = 0;
	private int   mSignalState = 0;
	private GeoPoint devicePoint;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.device);
        MyApplication.myApp.addActivity(this);
        mMapView=findViewById(R.id.mapView);
        // Decoded once and reused for the marker. onDestroy recycles it.
        mDevicebdImg=BitmapDescriptorFactory.fromResource(R.drawable.car_device);
        mMyListener=new MyLocationListener();
		mBaiduMap=mMapView.getMap();
		// Uses mZoomLevel so the zoom buttons start from the same value the map shows.
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(mZoomLevel).build()));
		mMapView.showZoomControls(false);
		mCurrentLocationMode=LocationMode.NORMAL;
		// NORMAL mode keeps the map from following the user; the arguments enable the direction
		// arrow and keep the default location icon.
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentLocationMode,true,null));
		mBaiduMap.setMyLocationEnabled(true);
		setTraffic=findViewById(R.id.settraffic);
		setTraffic.setOnClickListener(mapListener);
		zoomin=findViewById(R.id.zoomin);
		zoomin.setOnClickListener(mapListener);
		zoomout=findViewById(R.id.zoomout);
		zoomout.setOnClickListener(mapListener);
		ImageView imageCarlocation=findViewById(R.id.location_car);
		imageCarlocation.setOnClickListener(mapListener);
		ImageView imagePersonlocation=findViewById(R.id.location_person);
		imagePersonlocation.setOnClickListener(mapListener);
		Button deviceinfo = findViewById(R.id.deviceinfo_btn);
		deviceinfo.setOnClickListener(mapListener);
		Button devicelocus = findViewById(R.id.devicelocus_btn);
		devicelocus.setOnClickListener(mapListener);
		Button devicegrd = findViewById(R.id.devicegrd_btn);
		devicegrd.setOnClickListener(mapListener);
		Button devicemo = findViewById(R.id.devicemo_btn);
		devicemo.setOnClickListener(mapListener);
		image=findViewById(R.id.image);
		title0 = findViewById(R.id.title0);
		back = findViewById(R.id.back_btn);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title1 = findViewById(R.id.title1);
		loadbar = findViewById(R.id.progressbar);
		refresh = findViewById(R.id.refresh_btn);
		refresh.setOnClickListener(mapListener);
		// Login mode 0 treats this screen as the root. It hides back and the second title, and the
		// same check adds the options menu and turns Back into an exit prompt.
		if(User.loginmode==0){
			back.setVisibility(View.GONE);
			title1.setVisibility(View.GONE);
			image.setVisibility(View.VISIBLE);
			title0.setVisibility(View.VISIBLE);
		}
	      Intent intent=getIntent();
	      devicephone=intent.getStringExtra("devicephone");
	      // Without a phone extra no load runs, so the device fields stay null and no marker is
	      // drawn.
	      if(devicephone!=null){
	    	  doTask();
	      }
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(mMyListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开GPS
        // bd09ll matches the map's own coordinates, so fixes are plotted without conversion.
        option.setCoorType("bd09ll");
        option.setScanSpan(10000);//设置发起定位请求的间隔时间为10000ms
        mLocClient.setLocOption(option);
        mLocClient.start();//调用此方法开始定位
    }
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
    	// Location updates stop before the map is destroyed. The listener also returns early once
    	// mMapView is null, which is set just below.
    	mLocClient.stop();
        mBaiduMap.setMyLocationEnabled(false);
        if (mInfoWindow != null) {
        	mBaiduMap.hideInfoWindow();
		}
        mMapView.onDestroy();
        mMapView=null;
        mDevicebdImg.recycle();
        mDevicebdImg = null;
        super.onDestroy();
    }
    
    //显示车辆标志
    private void showDeviceOverLay(){
    	// load posts code 1 when a coordinate is empty, so this guard is a second check before
    	// parsing.
    	if (devicelon.length()==0||devicelat.length()==0) {
			return;
		}
    	// The record's coordinates are parsed from text and passed to MyApplication.getBaiduLatLng
    	// with the COMMON source type to place them on this map.
    	LatLng devll=MyApplication.getBaiduLatLng(Double.parseDouble(devicelat)
    			, Double.parseDouble(devicelon)
    			, CoordinateConverter.CoordType.COMMON);
    	 if (mDevicebdImg==null) {
			 return;
		 }
    	 // The first call adds the overlay at z-index 9; later calls only move the existing
    	 // marker.
    	 if (mMarkerDevice==null) {
    		 OverlayOptions odev=new MarkerOptions().position(devll)
   	          .icon(mDevicebdImg)
   	          .zIndex(9).draggable(false);
   	    mMarkerDevice = (Marker) mBaiduMap.addOverlay(odev);
		}else {
			mMarkerDevice.setPosition(devll);
		}
    	
    	 // Refreshes the info window text for the new record before any pan.
    	 showNewInfoWindow();
    	 // Pans only in device mode, so a user who switched to their own position is not pulled
    	 // back on each refresh.
    	 if (mLocationType==TYPE_LOCATION_DEVICE) {
				LatLng ll=mMarkerDevice.getPosition();
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
		 }
    }
    
    //显示Mark标注窗口
    private void showMarkInfoWindow() {
    	// Shares mInfoWindowView and mInfoWindow with showNewInfoWindow, so whichever inflates
    	// first fixes the layout both of them reuse.
    	LatLng devll=mMarkerDevice.getPosition();
    	ViewHolder holder=null;
    	 if (mInfoWindowView == null) {
			 mInfoWindowView=LayoutInflater.from(context).inflate(R.layout.deviceoverlay, null);
		   	     holder=new ViewHolder();
						 holder.name=mInfoWindowView.findViewById(R.id.name);
						 holder.time=mInfoWindowView.findViewById(R.id.time);
						 holder.location=mInfoWindowView.findViewById(R.id.location);
		 mInfoWindowView.setTag(holder);
		 mInfoWindowView.getBackground().setAlpha(200);
		} else {
			holder=(ViewHolder) mInfoWindowView.getTag();
		}
    	 holder.name.setText(devicename + "(" + devicestatus + ")");
    	 holder.time.setText(locationtime);
    	 holder.location.setText(devicelocation);
    	 if (mInfoWindow==null) {
       	     // Anchored at the marker with a y offset of -47 pixels and shown only the first time.
       	     mInfoWindow=new InfoWindow(mInfoWindowView, devll, -47);
    	     mBaiduMap.showInfoWindow(mInfoWindow);
		 }
    }
    
  //新:显示Mark标注窗口
    private void showNewInfoWindow() {
    	LatLng devll=mMarkerDevice.getPosition();
    	ViewHolder holder=null;
    	 // Inflated once and tagged with a ViewHolder, so later refreshes skip the findViewById
    	 // lookups.
    	 if (mInfoWindowView == null) {
			 mInfoWindowView=LayoutInflater.from(context).inflate(R.layout.device_new_overlay, null);
		   	     holder=new ViewHolder();
						 holder.name=mInfoWindowView.findViewById(R.id.name);
						 holder.time=mInfoWindowView.findViewById(R.id.time);
						 holder.location=mInfoWindowView.findViewById(R.id.location);
						 holder.mBdImg=mInfoWindowView.findViewById(R.id.img_bd_dev);
						 holder.mSignalImg=mInfoWindowView.findViewById(R.id.img_signal_dev);
						 holder.mStateTv=mInfoWindowView.findViewById(R.id.s_content_tv);
		 mInfoWindowView.setTag(holder);
		 mInfoWindowView.getBackground().setAlpha(200);
		} else {
			holder=(ViewHolder) mInfoWindowView.getTag();
		}
    	 holder.name.setText(devicename);
    	 holder.mStateTv.setText(devicestatus);
    	 // Uses one text colour when the status matches the fixed moving-state string and another
    	 // for every other status.
    	 if(devicestatus.equals("行驶")){
    		 holder.mStateTv.setTextColor(Color.parseColor("#00a40c"));
    	 }else{
    		 holder.mStateTv.setTextColor(Color.parseColor("#ff3300"));
    	 }
    	 // 0 shows the off icon and any other value shows the on icon; the same rule applies to
    	 // mSignalState below.
    	 if (mBdState==0) {
    		 holder.mBdImg.setBackgroundResource(R.drawable.i_bd_off);
		}else{
			 holder.mBdImg.setBackgroundResource(R.drawable.i_bd_on);
		}
    	 if (mSignalState==0) {
    		 holder.mSignalImg.setBackgroundResource(R.drawable.i_mobile_off);
		}else {
			holder.mSignalImg.setBackgroundResource(R.drawable.i_mobile_on);
		}
    	 holder.time.setText(locationtime);
    	 holder.location.setText(devicelocation);
    	 if (mInfoWindow==null) {
       	     mInfoWindow=new InfoWindow(mInfoWindowView, devll, -47);
    	     mBaiduMap.showInfoWindow(mInfoWindow);
		 }
    }
    
    /**
     * Caches the info-window views. The status and the two icon views are filled only by
     * showNewInfoWindow.
     */
    private class ViewHolder {
    	public TextView name;
    	public TextView time;
    	public TextView location;
    	public TextView mStateTv;
    	public ImageView mBdImg;
    	public ImageView mSignalImg;
	}
    
    /**
     * Runs on the worker thread and does not touch views; it only writes fields and posts a code.
     * 0 means the position is known, 1 means there is no record or an empty coordinate, and -1
     * means a JSON error.
     */
    private void load() {
		try {
			// A null result posts 1, the same as an unknown position.
			String result=MyApplication.user.getNewDeviceInfo(context, devicephone);
			if (result!=null) {
				JSONObject object=new JSONObject(result);
				// lon and lat are read before the loop below replaces empty values. They therefore
				// stay empty when unknown, which the length checks rely on. Read after the loop,
				// they would hold placeholder text that Double.parseDouble cannot parse.
				devicelon=object.getString("lon");
				devicelat=object.getString("lat");
				// Every empty value in the record is replaced with a fixed placeholder, so the
				// dialog and info window never show blanks.
				Iterator<?> iterator=object.keys();
				while (iterator.hasNext()) {
					String key = iterator.next().toString();
					if (object.getString(key).length()==0) {
							object.put(key, "未知");
					}
				 }
				devicename=object.getString("v");
				devicetype=object.getString("t");
				devicestatus=object.getString("s");
				// Units are appended after the placeholder step, so a missing fuel value shows as
				// the placeholder followed by " L".
				devicefuel=object.getString("fuel") + " L";
				devicemileage=object.getString("lc") + " KM";
				devicelocation=object.getString("l");
				locationtime=object.getString("time");
				
				//advance-bd
				if (object.getString("beidou").equals("on")) {
					// Anything other than exactly "on", including the placeholder, counts as off.
					mBdState = 1;
	    		}else{
	    			mBdState = 0;
				}
	    		//advance-signal
				if (object.getString("signal").equals("on")) {
					mSignalState = 1;
				}else {
					mSignalState = 0;
				}
				if (locationtime=="未知") {
					finaltime=null;
				}else {
					// For a value of the form "day time", keeps "day".
					finaltime =locationtime.substring(0,locationtime.indexOf(" "));
				}
				// Chooses the result code from the raw coordinates; both must be non-empty for
				// code 0.
				if (devicelon.length()==0||devicelat.length()==0) {
					myHandler.sendEmptyMessage(1);
				}else {
					myHandler.sendEmptyMessage(0);
				}
		
			}else {
				myHandler.sendEmptyMessage(1);
			}
		} catch (JSONException e) {
   
			// Any JSON error posts -1, including a missing key such as beidou or signal. The
			// fields already assigned keep their new values.
			myHandler.sendEmptyMessage(-1);
			e.printStackTrace();
		}
	}
	
	private void doTask() {
		// A tap while a load runs is ignored. The flag is cleared only in handleMessage.
		if (!mInHttpTaskRunning) {
			mInHttpTaskRunning = true;
			// Blanks the label while the progress bar is shown.
			refresh.setText("        ");
			refresh.setEnabled(false);
			loadbar.setVisibility(View.VISIBLE);
			Thread thread = new Thread( new Runnable() {
				@Override
				public void run() {
					// Gives the worker thread a Looper before load() runs. Results come back only
					// through myHandler, which was created on the main thread, so its
					// handleMessage updates the views on the main thread. The loop then runs what
					// is left on this thread's queue and ends, and the thread with it.
					Looper.prepare();
					load();
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			});
			thread.start();
			}
	}
	/**
	 * Whatever the code, it first clears the running flag and restores the refresh button and
	 * progress bar, so a new refresh is always possible afterwards. An unrecognised code does only
	 * that.
	 */
	private final Handler myHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			mInHttpTaskRunning=false;
			refresh.setText("刷新");
			refresh.setEnabled(true);
			loadbar.setVisibility(View.GONE);
			switch (msg.what) {
			case -1:
				Toast.makeText(context, "数据解析失败！",Toast.LENGTH_SHORT).show();
				break;
			case 0:
				showDeviceOverLay();
				break;
			case 1:
				Toast.makeText(context, "设备位置未知！",Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	private final OnClickListener mapListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Same guarded path as onCreate, so repeated taps start at most one load.
			case R.id.refresh_btn:
				doTask();
				break;
			case R.id.deviceinfo_btn:
				showNewDeviceInfo();
				break;
			case R.id.devicelocus_btn:
				// finaltime is null here until a load has succeeded.
				Intent intent=new Intent(context,DeviceLocusActivity.class);
				intent.putExtra("devicephone", devicephone);
				intent.putExtra("finaltime", finaltime);
				startActivity(intent);
				break;
			case R.id.devicegrd_btn:
				Intent intent1=new Intent(context,DevicegrdActivity.class);
				intent1.putExtra("devicephone", devicephone);
				intent1.putExtra("finaltime", finaltime);
				startActivity(intent1);
				break;
			case R.id.devicemo_btn:
				Intent intent2=new Intent(context,DeviceMoActivity.class);
				intent2.putExtra("devicename", devicename);
				intent2.putExtra("devicephone", devicephone);
				startActivity(intent2);
				break;
			// The checkbox is set from the map state after each toggle, so it always shows whether
			// traffic is on.
			case R.id.settraffic:
				if (mBaiduMap.isTrafficEnabled()) {
					mBaiduMap.setTrafficEnabled(false);
					setTraffic.setChecked(false);
				}else {
					mBaiduMap.setTrafficEnabled(true);
					setTraffic.setChecked(true);
				}
				break;
			case R.id.location_car:
				// Before the first successful load there is no marker and the tap does nothing.
				// Afterwards it also returns to device mode, so later refreshes follow the device
				// again.
				if(mMarkerDevice!=null){
					LatLng ll=mMarkerDevice.getPosition();
		            MapStatusUpdate u0 = MapStatusUpdateFactory.newLatLng(ll);
		            mBaiduMap.animateMapStatus(u0);
		            mLocationType=TYPE_LOCATION_DEVICE;
				}
				break;
			case R.id.location_person:
				// Does nothing until the first fix arrives.
				if(mMyLocation!=null){
					mLocationType=TYPE_LOCATION_MY;
					LatLng ll=new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude());
		            MapStatusUpdate u1 = MapStatusUpdateFactory.newLatLng(ll);
		            mBaiduMap.animateMapStatus(u1);
				}
				break;
			case R.id.zoomout:
				// From 4 a press gives 3; at 3 nothing happens. zoomin likewise stops at 19.
				if(mZoomLevel>3){
				mZoomLevel-=1;
				MapStatusUpdate mu=MapStatusUpdateFactory.zoomTo(mZoomLevel);
				mBaiduMap.animateMapStatus(mu);
				}
				break;
			case R.id.zoomin:
				if (mZoomLevel<19) {		
					mZoomLevel+=1;
					MapStatusUpdate mu1=MapStatusUpdateFactory.zoomTo(mZoomLevel);
					mBaiduMap.animateMapStatus(mu1);
				}
				break;
			}
		}
	};

	/**
	 * Builds a plain text dialog of every device field, including the type, which the other dialog
	 * leaves out.
	 */
	private void showDeviceInfo(){
		TextView textView=new TextView(context);
		textView.setTextSize(18);
		textView.setPadding(20,5,10,5);
		textView.setTextColor(Color.WHITE);
		StringBuilder builder=new StringBuilder("设备名称：").append(devicename)
				.append("\n设备号码：").append(devicephone)
				.append("\n设备类型：").append(devicetype)
				.append("\n设备状态：").append(devicestatus)
				.append("\n设备油量：").append(devicefuel)
				.append("\n设备里程：").append(devicemileage)
				.append("\n定位时间：").append(locationtime)
				.append("\n定位描述：").append(devicelocation);
		textView.setText(builder.toString());
		new AlertDialog.Builder(context)
				.setTitle("基本信息")
				.setView(textView)
				.setPositiveButton("确定", null)
				.create()
				.show();
	}
	
	/**
	 * Shows a custom-layout dialog with the status colour and the same on/off icon rules as
	 * showNewInfoWindow.
	 */
	private void showNewDeviceInfo() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		.create();
		// The dialog is shown before its window content is replaced with device_dialog, and the
		// views are then looked up from that window.
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.device_dialog);
		TextView mTitle=window.findViewById(R.id.title_info);
		TextView mDevinfoTv=window.findViewById(R.id.device_info);
		TextView mStateTv=window.findViewById(R.id.s_content_tv);
		ImageView mBdImg=window.findViewById(R.id.img_bd_dev);
		ImageView mSignalImg=window.findViewById(R.id.img_signal_dev);
		Button mCancel=window.findViewById(R.id.dialog_button);
    	if (mBdState==0) {
    		mBdImg.setBackgroundResource(R.drawable.i_bd_off);
		}else{
			mBdImg.setBackgroundResource(R.drawable.i_bd_on);
		}
    	if (mSignalState==0) {
    		mSignalImg.setBackgroundResource(R.drawable.i_mobile_off);
		}else {
			mSignalImg.setBackgroundResource(R.drawable.i_mobile_on);
		}
		mDevinfoTv.setText("设备名称："+devicename+
				"\n设备号码："+devicephone+
				"\n设备油量："+devicefuel+
				"\n设备里程："+devicemileage+
				"\n最后定位时间："+locationtime+
				"\n定位描述："+devicelocation);
		mStateTv.setText(devicestatus);
		// Comparing from the literal means a null status falls through to the second colour.
		if("行驶".equals(devicestatus)){
			mStateTv.setTextColor(Color.parseColor("#00a40c"));
		}else{
			mStateTv.setTextColor(Color.parseColor("#ff3300"));
		}
		mCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids 0 to 2 are the ones onOptionsItemSelected dispatches. In other login modes the
    	// menu is empty but still reported as shown.
    	if(User.loginmode==0){
    		menu.add(0, 0, 0, "修改密码").setIcon(android.R.drawable.ic_menu_info_details);
    		menu.add(0, 1, 0, "注销用户").setIcon(android.R.drawable.ic_menu_set_as);
    		menu.add(0, 2, 0, "退出系统").setIcon(android.R.drawable.ic_lock_power_off);
    	}
		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			startActivity(new Intent(context,SetPasswordActivity.class));
			break;
		case 1:
			logout();
			break;
		case 2:
			exit();
			break;
		}
		return true;
	}
    
    private void logout(){
    	new AlertDialog.Builder(context)
		.setTitle("系统提示")
		.setMessage("确定要注销当前用户？")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clears the stored login before opening the login screen, then closes this
				// screen.
				MyApplication.user.clearConfig(context);
				startActivity(new Intent(context,UserLoginActivity.class));
				finish();
			}
		})
		.setNegativeButton("取消", null)
		.create()
		.show();
    }
    
    private void exit() {
    	AlertDialog alertDialog = new AlertDialog.Builder(context)
		.setTitle("系统提示")
		.setMessage("确认退出手机查车？")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Exits through MyApplication, with which onCreate registered this activity via
				// addActivity.
				MyApplication.myApp.exit();
			}
		})
		.setNegativeButton("取消", null)
		.create();
		alertDialog.show();
    }
  
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean doit;
		// In login mode 0, Back asks to exit the app instead of closing this screen, and the key
		// is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && User.loginmode == 0) {
			exit();
			doit = true;
		}else {
			doit = super.onKeyDown(keyCode, event);
		}
		return doit;
	}
    
    /**
     * Called with each fix, about every 10 seconds per the scan span set in onCreate.
     */
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // mMapView is null after onDestroy, so a late fix is dropped.
            if (location == null || mMapView == null)
                return;
            // Saved so the person button can centre on the latest fix.
            mMyLocation=location;
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    .direction(100)
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude())
                    .build();
            mBaiduMap.setMyLocationData(locData);
            if (isFirstLoc) {
                isFirstLoc = false;
                // If a device marker already exists, the first fix does not pull the map away from
                // it.
                if(mMarkerDevice==null) {
	               LatLng ll = new LatLng(location.getLatitude(),
	                        location.getLongitude());
	                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
	                mBaiduMap.animateMapStatus(u);
                }
            }
        }
        
        public void onReceivePoi(BDLocation poiLocation) {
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
}
