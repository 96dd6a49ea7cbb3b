/*
 * Lets the signed-in user change the password: dotask checks the three fields on the main thread,
 * then runs update on a worker thread. update sends the old and new passwords to the server and
 * reports the outcome by toast or dialog. On success the saved login data is cleared and the login
 * screen replaces this one.
 */
package cn.Zalbezo.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.Zalbezo.R;
import cn.Zalbezo.mode.MyApplication;

public class SetPasswordActivity extends Activity{
	private Context context = this;	
	/**
	 * Trimmed field values, filled by dotask before the worker starts and then read by update.
	 */
	private String p1, p2, rp2;//旧密码、新密码、确定密码
	private EditText password1, password2, repassword2;
	private ProgressDialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setpassword);
		MyApplication.myApp.addActivity(this);//添加进集合中，以备退出掉用
		
		password1 = findViewById(R.id.password1);
		password2 = findViewById(R.id.password2);
		repassword2 = findViewById(R.id.repassword2);
		
		findViewById(R.id.back_btn)
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.update_btn)
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dotask();
			}
		});
	}

	
	
	//执行任务
	private void dotask(){		
		// Checks run in order and stop at the first failure: old password, new password,
		// confirmation, then whether the two new entries match, all after trimming.
		p1 = password1.getText().toString().trim();
		if(p1.length()==0){
			Toast.makeText(context, "请输入原密码！", Toast.LENGTH_SHORT).show();
		}else{
			p2 = password2.getText().toString().trim();
			if(p2.length()==0){
				Toast.makeText(context, "请输入新密码！", Toast.LENGTH_SHORT).show();
			}else{
				rp2 = repassword2.getText().toString().trim();
				if(rp2.length()==0){
					Toast.makeText(context, "请确认新密码！", Toast.LENGTH_SHORT).show();
				}else if(!p2.equals(rp2)){
					Toast.makeText(context, "新密码两次输入不一致！", Toast.LENGTH_SHORT).show();
				}else{
					dialog = ProgressDialog.show(context, null, "正在修改密码...");
					// The progress dialog cannot be cancelled, so the screen stays blocked until
					// the worker dismisses it.
					dialog.setCancelable(false);//未完成操作不能 直接取消
					new Thread (new Runnable() {
						@Override
						public void run() {
							// The worker needs its own Looper because update shows toasts and a
							// dialog from it; loop() then runs that queue so they can appear,
							// after the progress dialog has been dismissed.
							Looper.prepare();
							update();
							dialog.dismiss();
							Looper.loop();
						}							
					}).start();			
				}	
			}
		}
		
	}
	
	
	/**
	 * Server codes: "0" means failure, "1" means success, "2" means the old password is wrong. A
	 * null result tells of a failed connection; any other value shows nothing.
	 */
	private void update(){
		String result = MyApplication.user.updatepwd(context, p1, p2);
		if(result!=null){
			if("0".equals(result)){
				Toast.makeText(context, "密码修改失败！", Toast.LENGTH_SHORT).show();
			}else if("1".equals(result)){
				new AlertDialog.Builder(context)
				.setTitle("系统提示").setMessage("密码修改成功，请重新登录！")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Confirming clears the saved configuration, opens the login
								// screen and closes this one, so the user must log in again with
								// the new password.
								MyApplication.user.clearConfig(context);
								startActivity(new Intent(context,UserLoginActivity.class));
								finish();
								}
						}).create().show();
			}else if("2".equals(result)){		
				Toast.makeText(context, "原密码错误！", Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(context, "网络连接失败！", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	
	}
	
}
