/*
 * Edits the four server entries offered at login, which are kept in the "config" preferences under
 * server0 to server3 as one "name,address" string each. init fills the eight fields from those
 * keys and falls back to the matching UserLoginActivity.SERVERS entry when a key is absent. The
 * save button writes the valid entries back and then closes the screen.
 */
package cn.Zalbezo.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.Zalbezo.R;
import cn.Zalbezo.mode.MyApplication;

@SuppressLint("CommitPrefEdits")
public class SetServerActivity extends Activity {
	private EditText name_et1, address_et1, name_et2, address_et2,
	name_et3,address_et3, name_et4,address_et4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setserver);
		MyApplication.myApp.addActivity(this);//添加进集合中，以备退出掉用
		
		name_et1 = findViewById(R.id.name1);
		name_et2 = findViewById(R.id.name2);
		name_et3 = findViewById(R.id.name3);
		name_et4 = findViewById(R.id.name4);
		address_et1  = findViewById(R.id.address1);
		address_et2  = findViewById(R.id.address2);
		address_et3  = findViewById(R.id.address3);
		address_et4  = findViewById(R.id.address4);
		
		findViewById(R.id.back_btn)
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.save_btn)
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// save commits before finish, so the stored entries are updated even though this
				// screen shows no confirmation.
				save();
				finish();
			}
		});
		
		init();
	}
	
	private void init(){
		SharedPreferences config = getSharedPreferences("config" ,MODE_PRIVATE);
		// split with limit -1 keeps trailing empty parts, so "A," gives ["A", ""] and temp[1]
		// exists, where the default limit would give only ["A"]; a stored value must still contain
		// a comma for temp[1] to be read.
		String []temp = config.getString("server0", UserLoginActivity.SERVERS[0]).split(",",-1);//!!格式：名字,IP
		name_et1.setText(temp[0]);
		address_et1.setText(temp[1]);
		temp = config.getString("server1", UserLoginActivity.SERVERS[1]).split(",",-1);
		name_et2.setText(temp[0]);
		address_et2.setText(temp[1]);
		temp = config.getString("server2", UserLoginActivity.SERVERS[2]).split(",",-1);
		name_et3.setText(temp[0]);
		address_et3.setText(temp[1]);
		temp = config.getString("server3", UserLoginActivity.SERVERS[3]).split(",",-1);
		name_et4.setText(temp[0]);
		address_et4.setText(temp[1]);
	}
	
	private void save(){
	    SharedPreferences config = getSharedPreferences("config" ,MODE_PRIVATE);
	    SharedPreferences.Editor editor = config.edit();
	   
	    String name = name_et1.getText().toString().trim();
	    String address = address_et1.getText().toString().trim();
	    // An entry is written only if both parts are non-empty and free of commas, since the comma
	    // separates them; otherwise that slot keeps its stored value, or the default if none was
	    // stored.
	    if(name.length()!=0 && address.length()!=0 && ! name.contains(",") && ! address.contains(","))
	    	 editor.putString("server0", name+","+address);
	    
	    name = name_et2.getText().toString().trim();
	    address = address_et2.getText().toString().trim();
	    if(name.length()!=0 && address.length()!=0 && ! name.contains(",") && ! address.contains(","))
	    	 editor.putString("server1", name+","+address);
	    
	    name = name_et3.getText().toString().trim();
	    address = address_et3.getText().toString().trim();
	    if(name.length()!=0 && address.length()!=0 && ! name.contains(",") && ! address.contains(","))
	    	 editor.putString("server2", name+","+address);
	    
	    name = name_et4.getText().toString().trim();
	    address = address_et4.getText().toString().trim();
	    if(name.length()!=0 && address.length()!=0 && ! name.contains(",") && ! address.contains(","))
	    	 editor.putString("server3", name+","+address);
	    
	    // commit writes synchronously, so the values are stored before the click handler calls
	    // finish.
	    editor.commit();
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
