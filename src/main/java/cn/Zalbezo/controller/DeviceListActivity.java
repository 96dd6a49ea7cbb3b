/*
 * Shows the account's devices as an expandable list under group headers, lets the user jump to a
 * device by its exact name or phone, and opens a detail screen when a device is tapped. doTask
 * starts a worker thread whose load fetches the list and caches it in the static listdata string.
 * It then posts a message to handler, which runs on the main thread and calls update to rebuild
 * listGroup, listItems and listResult from that JSON. listGroup and listItems stay parallel: index
 * i of each describes the same group, and the click handler and search both rely on that.
 */
package cn.Zalbezo.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.Zalbezo.R;
import cn.Zalbezo.mode.MyApplication;
import cn.Zalbezo.mode.MyListView;
import cn.Zalbezo.mode.SoftwareUpdate;
import cn.Zalbezo.mode.TestAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class DeviceListActivity extends Activity {
	private final Context context = this;
	/**
	 * Static, so it outlives this activity; onCreate skips the network fetch when it is already
	 * set and parses the cached copy instead.
	 */
	public static String listdata;
	private ProgressDialog dialog;
	private ImageButton search_btn;
	// 设备列表
	private MyListView devicelist;
	private DeviceListAdapter deviceListAdapter;
	/**
	 * One map per group with only a "name" key.
	 */
	private List<HashMap<String, Object>> listGroup;
	/**
	 * One list per group of device maps with name, phone, location, time, lon and lat keys.
	 */
	private List<List<HashMap<String, Object>>> listItems;

	private TestAdapter<String> searchAdapter;
	private AutoCompleteTextView search_aet;
	/**
	 * Suggestion strings for the search box, holding each device's name and also its phone when
	 * that differs from the name.
	 */
	private List<String> listResult;

	/**
	 * True while the search field is shown: the first button press only reveals it, a later press
	 * runs search, and back hides it again.
	 */
	private boolean issearch = false;
	/**
	 * Set while a fetch is running so pull-to-refresh cannot start a second one; handler clears it
	 * on messages -1 and 0.
	 */
	private boolean isrefresh = false;

	// 软件更新
	private SoftwareUpdate mSoftwareUpdate;

	// 构造广播监听类，监听 SDK key验证以及网络异常广播
	private SDKReceiver mSDKReceiver;

	/**
	 * Compares the intent action against the three strings that registerMapReceiver adds to its
	 * filter.
	 */
	public class SDKReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			if (s.equals("permission check error")) {

			} else if (s.equals("permission check ok")) {

			} else if (s.equals("network error")) {

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicelist);
		MyApplication.myApp.addActivity(this);
		// Registered here and unregistered in onDestroy, so each activity instance registers once
		// and unregisters once.
		registerMapReceiver();

		this.search_aet = this.findViewById(R.id.search_aet);
		// A threshold of 1 shows suggestions after the first typed character.
		search_aet.setThreshold(1);
		search_btn = this.findViewById(R.id.search_btn);
		search_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (issearch) {
					search();
				} else {
					search_aet.setVisibility(View.VISIBLE);
					issearch = true;
				}
			}
		});

		// 拨打400电话
		findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(context).setTitle("系统提示").setMessage("确定拨打：400-000-0000 ?").setPositiveButton("拨打", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DeviceListActivity.this.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000")));
					}
				}).setNegativeButton("取消", null).create().show();
			}
		});

		// 获取设备列表
		this.devicelist = this.findViewById(R.id.devicelist);
		this.devicelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// groupPosition and childPosition index listItems directly, which holds because
				// listItems is the same list the adapter shows.
				Map<String, Object> map = listItems.get(groupPosition).get(childPosition);
				Intent intent = new Intent(context, DeviceActivity.class);
				intent.putExtra("devicephone", map.get("phone").toString());
				DeviceListActivity.this.startActivity(intent);
				return true;
			}
		});
		this.devicelist.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				doTask();
			}
		});

		listItems = new ArrayList<List<HashMap<String, Object>>>();
		listGroup = new ArrayList<HashMap<String, Object>>();
		// The adapter receives these exact list objects, so update refills them in place and calls
		// notifyDataSetChanged rather than replacing them.
		deviceListAdapter = new DeviceListAdapter(this, listGroup, listItems);
		this.devicelist.setAdapter(deviceListAdapter);

		// 搜索提示列表
		this.listResult = new ArrayList<String>();
		searchAdapter = new TestAdapter<String>(context, R.layout.list_item, listResult);
		this.search_aet.setAdapter(searchAdapter);

		// listdata is null until a fetch succeeds; after that the cached JSON is parsed through
		// message 0 without a network call.
		if (listdata == null) {
			doTask();
		} else {
			handler.sendEmptyMessage(0);
		}

		if (MyApplication.getUpdatePopValue() == 0) {
			updateCheck();
		}
	}

	/**
	 * Looper.prepare gives the new thread a message queue so code inside checkUpdate that needs
	 * one on this thread has it; loop then keeps serving that queue.
	 */
	private void updateCheck() {
		mSoftwareUpdate = new SoftwareUpdate(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				mSoftwareUpdate.checkUpdate();
				Looper.loop();
			}
		}).start();
	}

	private void registerMapReceiver() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("permission check ok");
		iFilter.addAction("permission check error");
		iFilter.addAction("network error");
		mSDKReceiver = new SDKReceiver();
		registerReceiver(mSDKReceiver, iFilter);
	}

	/**
	 * Does nothing while isrefresh is set, so repeated refresh gestures do not stack threads or
	 * dialogs.
	 */
	private void doTask() {
		if (!isrefresh) {
			isrefresh = true;
			if (dialog == null || !dialog.isShowing()) {
				dialog = ProgressDialog.show(context, null, "正在获取分组...");
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					load();
					// Quitting safely before loop lets the messages already queued by load run,
					// after which loop returns and the thread ends.
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			}).start();
		}
	}

	/**
	 * Runs on the worker thread; it never touches views and only reports back through handler,
	 * with 0 for data and -1 for failure.
	 */
	private void load() {
		String result = MyApplication.user.getdevicelist(context);
		if (result != null) {
			// Stored before the message is sent so that update, running later on the main thread,
			// reads the new JSON.
			listdata = result;
			handler.sendEmptyMessage(0);
		} else {
			handler.sendEmptyMessage(-1);
		}
	}

	/**
	 * Expects {"data":[...]} where an entry with "g" starts a group and any other entry is a
	 * device needing v, ph, pl, t, lon and lat. For example, [{g:A},{v:x,...},{g:B},{v:y,...}]
	 * gives listGroup [A, B] and listItems [[x], [y]].
	 */
	private void update() {
		try {
			JSONArray jsonArray = new JSONObject(listdata).getJSONArray("data");
			JSONObject jsonObject = null;
			int len = jsonArray.length();
			// An empty array leaves the previous lists and display untouched and only shows a
			// toast.
			if (len != 0) {
				listItems.clear();
				listGroup.clear();
				listResult.clear();

				List<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
				HashMap<String, Object> map = new HashMap<String, Object>();
				// The first array entry is read as a group header. If it has no "g", parsing
				// throws and the lists stay cleared, as they are after any entry that fails.
				map.put("name", jsonArray.getJSONObject(0).getString("g"));
				listGroup.add(map);

				for (int i = 1; i < len; i++) {
					jsonObject = jsonArray.getJSONObject(i);
					map = new HashMap<String, Object>();
					if (jsonObject.has("g")) {
						// A new header closes the current group by adding its item list first; two
						// headers in a row therefore produce an empty group.
						listItems.add(listItem);
						listItem = new ArrayList<HashMap<String, Object>>();
						map.put("name", jsonObject.getString("g"));
						listGroup.add(map);
					} else {
						String name = jsonObject.getString("v");
						map.put("name", name);

						listResult.add(name);

						String phone = jsonObject.getString("ph");
						map.put("phone", phone);

						if (!name.equals(phone)) {
							listResult.add(phone);
						}

						// "pl" may hold any JSON type, and its string form is stored.
						map.put("location", jsonObject.get("pl").toString());
						map.put("time", jsonObject.getString("t"));
						map.put("lon", jsonObject.getString("lon"));
						map.put("lat", jsonObject.getString("lat"));

						listItem.add(map);
					}
				}
				// The last group's items are added here because no later header closes them.
				listItems.add(listItem);
				deviceListAdapter.notifyDataSetChanged();

				// A new adapter is built over the refilled list instead of notifying the old one.
				searchAdapter = new TestAdapter<String>(context, R.layout.list_item, listResult);
				search_aet.setAdapter(searchAdapter);
			} else {
				Toast.makeText(context, "设备列表为空！", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Groups and items parsed before the bad entry are dropped together, so the two
			// lists keep the same length.
			listGroup.clear();
			listItems.clear();
			deviceListAdapter.notifyDataSetChanged();
			System.out.println("设备列表----》" + listdata);
			Toast.makeText(context, "数据解析失败！", Toast.LENGTH_LONG).show();
			return;
		} finally {
			// Runs on every path, including the empty-list branch and the early return in catch,
			// so the refresh indicator always stops.
			this.devicelist.onRefreshComplete();
		}
	}

	/**
	 * Matches the trimmed text exactly, not as a substring, against each device's name or phone;
	 * the first match in group order is expanded and selected, and the search stops there.
	 */
	public void search() {
		String searchKey = search_aet.getText().toString().trim();
		if (searchKey.length() != 0) {
			String name;
			String phone;
			int size1 = listItems.size();
			int size2;
			for (int i = 0; i < size1; i++) {
				size2 = listItems.get(i).size();
				for (int j = 0; j < size2; j++) {
					HashMap<String, Object> map = listItems.get(i).get(j);
					name = map.get("name").toString();
					phone = map.get("phone").toString();
					if (searchKey.equals(name) || searchKey.equals(phone)) {
						devicelist.expandGroup(i);

						devicelist.clearFocus();
						devicelist.requestFocusFromTouch();
						devicelist.setSelectedChild(i, j, true);

						return;
					}
				}
			}
			Toast.makeText(context, "搜索结果为空！", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context, "请输入设备名称或设备号码！", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, "修改密码").setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, 1, 0, "注销帐号").setIcon(android.R.drawable.ic_menu_set_as);
		menu.add(0, 2, 0, "退出系统").setIcon(android.R.drawable.ic_lock_power_off);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			startActivity(new Intent(context, SetPasswordActivity.class));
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

	private void logout() {
		new AlertDialog.Builder(context).setTitle("系统提示").setMessage("确定要注销当前帐号？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Config is cleared before the login screen opens, and this screen finishes so
				// back does not return to it.
				MyApplication.user.clearConfig(context);
				startActivity(new Intent(context, UserLoginActivity.class));
				finish();
			}
		}).setNegativeButton("取消", null).create().show();
	}

	private void exit() {
		AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle("系统提示").setMessage("确定退出手机查车？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MyApplication.myApp.exit();
			}
		}).setNegativeButton("取消", null).create();
		alertDialog.show();
	}

	/**
	 * Consumes the back key: it hides an open search field, and otherwise asks to exit instead of
	 * letting the activity finish.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (issearch) {
				search_aet.setVisibility(View.GONE);
				issearch = false;
			} else {
				exit();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Built on the main thread with no Looper argument, so it runs there; it dismisses the
	 * progress dialog for every message, whatever its code.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (dialog != null) {
				dialog.dismiss();
			}

			switch (msg.what) {
			case -1:
				// Cleared on failure too, so a later pull-to-refresh can try again.
				isrefresh = false;
				devicelist.onRefreshComplete();
				Toast.makeText(context, "获取数据失败！请检查网络", Toast.LENGTH_LONG).show();
				break;
			case 0:
				isrefresh = false;
				update();
				break;
			case 1:
				devicelist.onRefreshComplete();
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(mSDKReceiver);
	}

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
