/*
 * Runs the login screen. onCreate fills the form from the static User settings and from the four
 * platforms kept in the "config" preferences, then logs in at once when auto-login is on and a
 * password is held. login() checks the fields, copies the form into User's static fields and runs
 * MyApplication.user.checkuser on a worker thread, whose outcome reaches handler on the main
 * thread as a code. Only success saves the settings and moves on: to one device's screen in person
 * mode, or to the device list otherwise.
 */
package cn.Zalbezo.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import cn.Zalbezo.R;
import cn.Zalbezo.mode.MyApplication;
import cn.Zalbezo.mode.User;

@SuppressLint("HandlerLeak")
public class UserLoginActivity extends Activity {
	// 默认平台：名字,地址:端口
	public static final String[] SERVERS = { "本机平台,127.0.0.1:8090", "平台二,127.0.0.1:8091",
			"平台三,127.0.0.1:8092", "平台四,127.0.0.1:8093" };
	/**
	 * Kept so that anonymous listeners and the handler can pass the activity as a Context.
	 */
	private final Context context = this;
	private RadioButton mode_admin, mode_person;
	private EditText account_et, pwd_et;
	private Spinner platform_sp;
	private CheckBox savepwd_cb, autologin_cb;
	private ProgressDialog dialog;
	/**
	 * names and addresses share their indexes with SERVERS and with the spinner's items.
	 */
	private final String[] names = new String[4];
	private final String[] addresses = new String[4];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userlogin);
		MyApplication.myApp.addActivity(this);

		mode_admin = findViewById(R.id.login_mode_admin);
		mode_person = findViewById(R.id.login_mode_person);
		account_et = findViewById(R.id.login_edit_account);
		pwd_et = findViewById(R.id.login_edit_pwd);
		platform_sp = findViewById(R.id.login_edit_plathform);
		savepwd_cb = findViewById(R.id.login_cb_savepwd);
		autologin_cb = findViewById(R.id.login_cb_autologin);
		findViewById(R.id.plathform_setting).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(context, SetServerActivity.class));
			}
		});
		findViewById(R.id.login_btn_login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});

		// 从保存的配置填写
		(User.loginmode == 0 ? mode_person : mode_admin).setChecked(true);
		account_et.setText(User.username);
		if (User.issp) {
			pwd_et.setText(User.password);
		}
		savepwd_cb.setChecked(User.issp);
		autologin_cb.setChecked(User.isal);
		loadServers();
		// An empty password keeps the form waiting for input even when auto-login is on.
		if (User.isal && User.password.length() != 0) {
			login();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		loadServers();//平台设置保存后回到此界面时重新读取
	}

	private void loadServers() {
		SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
		int selected = 0;
		for (int i = 0; i < 4; i++) {
			// Each entry reads "name,address", and an unset slot falls back to its SERVERS
			// default; the -1 limit keeps an empty address after the comma as a second part.
			String[] temp = config.getString("server" + i, SERVERS[i]).split(",", -1);
			names[i] = temp[0];
			addresses[i] = temp[1];
			// When several names match the saved server name, the last one wins.
			if (names[i].equals(User.servername)) {
				selected = i;
			}
		}
		// On a reload the spinner already has an adapter, so the user's current pick is kept over
		// the saved name.
		if (platform_sp.getAdapter() != null) {
			selected = platform_sp.getSelectedItemPosition();
		}
		platform_sp.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, names));
		platform_sp.setSelection(selected);
	}

	private void login() {
		String account = account_et.getText().toString().trim();
		String pwd = pwd_et.getText().toString().trim();
		if (account.length() == 0) {
			Toast.makeText(context, "请输入帐号！", Toast.LENGTH_SHORT).show();
			return;
		}
		if (pwd.length() == 0) {
			Toast.makeText(context, "请输入密码！", Toast.LENGTH_SHORT).show();
			return;
		}
		int index = platform_sp.getSelectedItemPosition();
		User.username = account;
		User.password = pwd;
		User.loginmode = mode_person.isChecked() ? 0 : 1;
		User.servername = names[index];
		User.serverurl = "http://" + addresses[index];
		User.issp = savepwd_cb.isChecked();
		User.isal = autologin_cb.isChecked();
		dialog = ProgressDialog.show(context, null, "正在登录...");
		new Thread(new Runnable() {
			public void run() {
				// Gives this worker a Looper for any code under checkuser that needs one on the
				// calling thread.
				Looper.prepare();
				String result = MyApplication.user.checkuser(context);
				// Maps the answer to a message code: null becomes -1, an answer of "1" after
				// trimming (such as " 1\n") becomes 0, and anything else becomes 1.
				handler.sendEmptyMessage(result == null ? -1 : "1".equals(result.trim()) ? 0 : 1);
				// Quitting before loop() lets loop() return as soon as the messages already due
				// are handled, so the thread ends instead of blocking.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}).start();
	}

	/**
	 * Built on the main thread with the default Looper, so messages sent from the worker are
	 * handled on the UI thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The progress dialog is closed for every outcome before the code is read.
			dialog.dismiss();
			switch (msg.what) {
			case -1:
				Toast.makeText(context, "网络连接失败！", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(context, "帐号或密码错误！", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				// 不记住密码时不保存密码
				String pwd = User.password;
				if (!User.issp) {
					User.password = "";
				}
				MyApplication.user.saveConfig(context);
				// The password is restored after the save, so the rest of this session still holds
				// what was typed.
				User.password = pwd;
				// Clears device list data left from an earlier session so the next list screen
				// cannot reuse it.
				DeviceListActivity.listdata = null;
				Intent intent;
				if (User.loginmode == 0) {
					intent = new Intent(context, DeviceActivity.class);
					// In person mode the account itself is passed as the device's phone number.
					intent.putExtra("devicephone", User.username);
				} else {
					intent = new Intent(context, DeviceListActivity.class);
				}
				startActivity(intent);
				// Finishing takes the login screen off the back stack.
				finish();
				break;
			}
		}
	};
}
