/*
 * Shows a device's driving mileage for a chosen date range, both as a list and as a time chart. A
 * preset radio tab, or the custom date dialog's confirm button, sets stime and etime and calls
 * dotask, which runs load on a worker thread. load asks MyApplication.user.getmolist for a JSON
 * array, fills the list rows, chart points and their bounds into fields, and posts a result code
 * to handler. handler, on the UI thread, dismisses the progress dialog and then binds the adapter
 * and draws the chart through setChartView, or shows a toast. The isdotask and isredo flags keep
 * loads to one at a time and replay one request made in the meantime.
 */
package cn.Zalbezo.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.Zalbezo.R;
import cn.Zalbezo.mode.MyApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class DeviceMoActivity extends Activity {

	// Progress dialog shared by loads; dotask reuses it while it is still showing, handler
	// dismisses it, and onDestroy drops it.
	private ProgressDialog dialog;
	// True from the start of dotask until handler receives the result message for that load.
	private boolean isdotask;
	private boolean isredo;// a load was asked for while one was running
	private List<HashMap<String, Object>> mylistdata;//列表数据
	// Holds only rows whose time parsed; each map has an "x" Date and a "y" Double.
	private List<HashMap<String, Object>> mychartdata;//图表数据
	// Reset by every successful load; setChartView needs both dates non-null.
	private Date maxdate,mindate;//数据中的最大时间和最小时间
	private double maxmil,minmil;//数据的最大里程和最小里程

	private final Context context = this;
	private SimpleAdapter adapter = null;
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	
	private String devicename,devicephone;//设备名，手机号
	private Button return_Btn;//返回按钮
	private Button mode_Btn;//模式按钮

	private RadioGroup myTabGroup;
	private RadioButton customBtn;
	private LinearLayout chartLayout;//图表布局
	private ListView locuslist;//列表

	private GraphicalView mChartView;//图表
	private AlertDialog mydialog;//时间设置对话框
	private Button start, end;//开始时间，结束时间
	// Months are zero-based here, as Calendar and DatePicker use them.
	private int syear, smonth,sday;// 开始时间 年，月，日
	private int eyear, emonth,eday;// 结束时间 年，月，日
	// Sent to getmolist as the range and shown in the chart title.
	private String stime,etime;//格式化的时间字符串
	
	// Starts false; only the chart layout's visibility follows it.
	private boolean isChart;//模式标志

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicemolist);

		MyApplication.myApp.addActivity(this);// 添加Activity到Activity管理器中
		mActivityIsDestroyed = 0;//Activity没被销毁

		return_Btn = findViewById(R.id.backbtn);
		return_Btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mode_Btn = findViewById(R.id.modebtn);
		mode_Btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list stays visible in both modes; the button text names the mode the next
				// click switches to.
				isChart = !isChart;
				
				if (isChart) {
					mode_Btn.setText("列表");
					chartLayout.setVisibility(View.VISIBLE);
				} else {
					mode_Btn.setText("图表");
					chartLayout.setVisibility(View.GONE);
				}
			}
		});
		
		customBtn=findViewById(R.id.fourbtn);
		customBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the custom range to the last seven days before the dialog opens, so the
				// pickers start from today and a week back rather than from the last range chosen.
				Calendar date = Calendar.getInstance();
				eyear = date.get(Calendar.YEAR);
				emonth = date.get(Calendar.MONTH);
				eday = date.get(Calendar.DAY_OF_MONTH);
				etime=format.format(date.getTime());
				date.add(Calendar.DAY_OF_MONTH,-7);
				syear = date.get(Calendar.YEAR);
				smonth = date.get(Calendar.MONTH);
				sday = date.get(Calendar.DAY_OF_MONTH);
				stime=format.format(date.getTime());
				if (start != null) {
					start.setText("开始时间：" + stime);
				}

				if (end != null) {
					end.setText("结束时间：" + etime);
				}
				mydialog.show();
			}
		});

		myTabGroup = findViewById(R.id.mytab);
		myTabGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Calendar date = Calendar.getInstance();
				etime=format.format(date.getTime());
				// Each preset subtracts its span from today; for example, the second tab moves the
				// start back one month.
				switch (checkedId) {
				case R.id.onebtn:
					date.add(Calendar.DAY_OF_MONTH,-7);
					break;
				case R.id.twobtn:
					date.add(Calendar.MONTH,-1);
					break;
				case R.id.threebtn:
					date.add(Calendar.MONTH,-3);
					break;
				}
				// The custom tab does not load here; its click listener opens the date dialog, and
				// that dialog's confirm button calls dotask.
				if (checkedId != R.id.fourbtn) {
					stime=format.format(date.getTime());
					dotask();
				}
			}
		});
		
		chartLayout = findViewById(R.id.chart);//图表
		locuslist = findViewById(R.id.locuslist);//列表

		// The dialog view is inflated once and the same AlertDialog is shown on every custom
		// click, so start and end keep their text between shows.
		View view = LayoutInflater.from(context).inflate(R.layout.dialogtime,null);

		start = view.findViewById(R.id.start);
		end = view.findViewById(R.id.end);

		start.setOnClickListener(listener);
		end.setOnClickListener(listener);

		mydialog = new AlertDialog.Builder(context).setTitle("时间设置").setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						dotask();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						// Cancelling the date dialog closes the whole screen, not just the dialog.
						finish();
					}
				}).create();

		// 获取intent传来的值
		Intent intent = getIntent();
		devicename = intent.getStringExtra("devicename");
		devicephone = intent.getStringExtra("devicephone");
		
		Calendar date = Calendar.getInstance();
		eyear = date.get(Calendar.YEAR);
		emonth = date.get(Calendar.MONTH);
		eday = date.get(Calendar.DAY_OF_MONTH);
		etime=format.format(date.getTime());
		date.add(Calendar.DAY_OF_MONTH,-7);
		syear = date.get(Calendar.YEAR);
		smonth = date.get(Calendar.MONTH);
		sday = date.get(Calendar.DAY_OF_MONTH);
		stime=format.format(date.getTime());
		start.setText("开始时间：" + stime);
		end.setText("结束时间：" + etime);
		// The first load starts with the seven-day default; performClick then opens the date
		// dialog over it, and confirming while that load runs is queued through isredo.
		dotask();
		
		customBtn.performClick();
	}
	
	private void dotask() {
		// Only one load runs at a time; the flag is cleared on the UI thread in handler, and a
		// load asked for while one is in flight is made then.
		if(!isdotask){
			isdotask=true;
			// A load requested while the progress dialog is still up reuses it instead of stacking
			// a second one.
			if (dialog == null || !dialog.isShowing()) {
				dialog = ProgressDialog.show(context, null, "正在获取里程数据...");
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The worker thread gets its own Looper before load() runs, and loop() then
					// serves what is left on that queue and ends; results reach the UI only
					// through handler.
					Looper.prepare();
					DeviceMoActivity.this.load();
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			}).start();
		}else{
			isredo=true;
		}
	}
	
	// Tracks the bounds that setChartView pads its axes from. Dates start null, so the first point
	// sets both; the mileage bounds start at 0 in load, so the range always includes zero. For
	// example, points 5 and 8 give minmil 0 and maxmil 8.
	private void setMaxMin(Date date,double mil){
		if(maxdate==null||date.getTime()>maxdate.getTime()){
			maxdate=date;
		}
		
		if(mindate==null||date.getTime()<mindate.getTime()){
			mindate=date;
		}
		
		if(mil>maxmil){
			maxmil=mil;
		}
		
		if(mil<minmil){
			minmil=mil;
		}
	}
	
	// Runs on the worker thread and hands its outcome to handler as a code: 0 with the lists,
	// adapter and bounds filled in, -1 for an empty array or bad JSON, and -2 when getmolist
	// returns null.
	private void load(){
		String result =MyApplication.user.getmolist(context, devicephone, stime, etime);
		try {
			if(result!=null){							
				JSONArray listdata=new JSONArray(result);
				if(listdata.length()==0){
					handler.sendEmptyMessage(-1);
				}else{
					// Fresh lists and reset bounds for each load keep results from an earlier
					// range from mixing in.
					mylistdata=new ArrayList<HashMap<String, Object>>();
					mychartdata=new ArrayList<HashMap<String, Object>>();
					maxmil=0;
					minmil=0;
					maxdate=null;
					mindate=null;
					for(int i=0,size=listdata.length();i<size;i++){
						JSONObject jsonObject = listdata.getJSONObject(i);
						String time = jsonObject.getString("time");
						Date date= getDateByString(time);
						String mil =jsonObject.getString("mil");
						double num=0;
						// An empty mileage counts as 0 km in both the list label and the chart.
						if(mil.length()==0){
							num=0;
						}else{
							num=Double.parseDouble(mil);
						}
						mil ="行驶里程："+num+" KM";
						HashMap<String, Object> map1 = new HashMap<String, Object>();
						map1.put("time", time);
						map1.put("mil", mil);
						mylistdata.add(map1);
						
						// Rows without a time still appear in the list but get no chart point.
						if(date!=null){
							HashMap<String, Object> map2 = new HashMap<String, Object>();
							map2.put("x", date);
							map2.put("y",num);
							mychartdata.add(map2);
							setMaxMin(date, num);
						}
					}
					
					adapter  = new SimpleAdapter(
							context,
							mylistdata,
							R.layout.devicemolist_item,
							new String[] { "time", "mil" },
							new int[] {R.id.time,R.id.mil});
					handler.sendEmptyMessage(0);
				}
			}else{
				handler.sendEmptyMessage(-2);
			}
		} catch (JSONException e) {
			handler.sendEmptyMessage(-1);
			e.printStackTrace();
		}
	}
	
	// Reads the first three dash-separated fields as year, month and day, and returns null for a
	// null or empty string. The month becomes zero-based, so a field of 03 becomes 2, and the Date
	// constructor takes the year as an offset from 1900, giving local midnight of that day.
	private Date getDateByString(String time) {
		Date date=null;
		if(time!=null&&time.length()!=0){
			int mYear = Integer.parseInt(time.split("-")[0]);
			int mMonth = Integer.parseInt(time.split("-")[1]) - 1;
			int mDay = Integer.parseInt(time.split("-")[2]);
			date=new Date(mYear - 1900, mMonth, mDay);
		}
		return date;
	}

	// Called from handler after a successful load; it reads maxdate, mindate, maxmil and minmil as
	// load left them.
	private void setChartView() {	
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		XYSeriesRenderer r = new XYSeriesRenderer();
		
		r.setColor(Color.BLUE);
		renderer.addSeriesRenderer(r);

		renderer.setZoomButtonsVisible(true);

		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.WHITE);
		renderer.setMarginsColor(Color.WHITE);
		
		renderer.setClickEnabled(true);

		renderer.setChartTitleTextSize(20);
		renderer.setAxisTitleTextSize(16);
		renderer.setLegendTextSize(15);
		renderer.setLabelsTextSize(15);
		
		renderer.setPointSize(5);
		
		renderer.setMargins(new int[] { 20, 30, 20, 10 });//设置上下左右的边距

		renderer.setXTitle("日期(月/日/年)");
		renderer.setYTitle("里程(KM)");
		
		// 让X轴两端显示一些空余的部分
		long time = (maxdate.getTime() - mindate.getTime()) / 20;
		renderer.setXAxisMin(mindate.getTime() - time);
		renderer.setXAxisMax(maxdate.getTime() + time);
		
		// A quarter of the mileage span pads each end; for example, bounds 0 and 40 give an axis
		// from -10 to 50. Equal bounds fall back to 10 so the axis still has height.
		double mil = (maxmil - minmil) / 4;
		if (mil == 0) {
			mil = 10;
		}
		// 让Y轴显示一些空余的部分
		renderer.setYAxisMin(minmil - mil);
		renderer.setYAxisMax(maxmil + mil);
		
		renderer.setAxesColor(Color.BLACK);
		renderer.setLabelsColor(Color.BLACK);
		
		SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(0);

		seriesRenderer.setDisplayChartValues(true);
		//渲染到 ChartView 上
		String title = devicename + " 在 " + stime + " 到 " + etime + " 的行驶里程";
		// X values are the Dates' millisecond times, which is why the click handler rebuilds a
		// Date from getXValue.
		mChartView = ChartFactory.getTimeChartView(this, getDateDataset(title,mychartdata), renderer, "MM/dd/yyyy");	
		mChartView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SeriesSelection selection = mChartView.getCurrentSeriesAndPoint();
				if (selection != null) {
					
					String mil="日期："
							+ format.format(new Date((long) selection.getXValue()))
							+ "\n"
							+ "里程："
							+ selection.getValue() + " KM";

					AlertDialog dialog = new AlertDialog.Builder(context)
							.setMessage(mil).create();
					dialog.setCancelable(true);
					dialog.show();
				}
			}
		});
		// Clearing first leaves only the newest chart when a reload draws again.
		chartLayout.removeAllViews();
		chartLayout.addView(mChartView, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
	}
	
	// 日期转折线图数据源
	public XYMultipleSeriesDataset getDateDataset(String title,List<HashMap<String, Object>> values) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		TimeSeries series = new TimeSeries(title);
		HashMap<String, Object> map;
		Date x;
		double y;
		int seriesLength =values.size();
		for (int k = 0; k < seriesLength; k++) {
			map=values.get(k);
			x=(Date) map.get("x");
			y=(Double)map.get("y");
			series.add(x,y);
		}
		dataset.addSeries(series);
		return dataset;
	}

	// Shared by the start and end buttons in the date dialog; each picker opens on the current
	// field values and writes the chosen date back.
	private final OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.start: {
				new DatePickerDialog(context, new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						syear = year;
						smonth = monthOfYear;
						sday = dayOfMonth;

						// Built by hand without zero padding: month index 2 and day 5 end in -3-5,
						// whereas the presets use format. The string goes to getmolist and the
						// chart title as it is.
						stime= syear + "-" + (smonth + 1) + "-" + sday;
						
						if (start != null) {
							start.setText("开始时间："+stime);
						}
					}
				}, syear, smonth, sday).show();
				break;
			}

			case R.id.end: {
				new DatePickerDialog(context, new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
						eyear = year;
						emonth = monthOfYear;
						eday = dayOfMonth;
						
						etime= eyear + "-" + (emonth + 1) + "-"+ eday;
						
						if (end != null) {
							end.setText("结束时间："+etime);
						}
					}
				}, eyear, emonth, eday).show();
				break;
			}
			}
		}
	};

	// Set to 1 in onDestroy so handler drops results from a load that finishes after the screen is
	// gone.
	private int mActivityIsDestroyed = 0;//标识Activity是否被销毁
	// Created as a field on the thread that builds the activity, so it binds to that thread's
	// looper, and messages from load's worker run there.
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mActivityIsDestroyed != 1) {
				if (dialog != null) {
					dialog.dismiss();
				}
				// Cleared before the replay below, so the dotask call under isredo is not turned
				// away by its own guard.
				isdotask=false;
				switch (msg.what) {
				case 0:
					locuslist.setAdapter(adapter);
					setChartView();
					break;
				case -1:
					Toast.makeText(context, "没有该时间段的数据或获取网络数据失败！",Toast.LENGTH_SHORT).show();
					break;
				case -2:
					Toast.makeText(context, "网络连接错误！",Toast.LENGTH_SHORT).show();
					break;
				}
				// Only one replay is kept however many requests arrived, and it uses whatever
				// stime and etime hold now.
				if(isredo){
					isredo=false;
					dotask();
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Set before super so any later message is ignored; the progress dialog is dismissed so it
		// does not outlive the window.
		mActivityIsDestroyed = 1;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		super.onDestroy();
	}

	// onStart, onStop, onResume and onPause add nothing beyond the base class.
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
