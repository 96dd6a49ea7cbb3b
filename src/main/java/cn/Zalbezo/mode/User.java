/*
 * Keeps the login settings in static fields that every instance shares, loads them from and writes
 * them to the private "config" SharedPreferences, and builds GET request URLs against the stored
 * server URL. Constructing a User reloads those fields from the preferences, saveConfig writes
 * them back, removeDataFromConfig writes defaults and clearConfig removes only two keys before
 * reloading. Each query method joins serverurl, an endpoint path and query parameters, then passes
 * the result to getRequest. getRequest runs synchronously, so the calling thread waits for up to
 * both timeouts. It returns the response body only on HTTP 200 and returns null otherwise.
 */
package cn.Zalbezo.mode;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.net.SocketException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class User {

	/**
	 * These fields are static, so every User instance shares them, and building a new User
	 * overwrites them with whatever is stored.
	 */
	public static String username;
	public static String password;
	public static int loginmode;
	public static String servername;
	public static String serverurl;
	public static boolean issp;
	public static boolean isal;
	
	/**
	 * Any change to the static fields that saveConfig has not persisted is lost here, because they
	 * are reloaded from the preferences.
	 */
	public User (Context context) {
		initUserByConfig(context);
	}
	
	private static final String NET_ERROR = "网络连接失败！";
	private static final String SERVER_ERROR = "服务器异常！";
	private static final String SERVER_BUSY = "获取数据失败！";
	/**
	 * Each path ends with "?", so callers append "name=value" pairs straight after it.
	 */
	private static final String GETVERSION = "/android/getversion.ashx?";
	private static final String CHECKUSER = "/android/checkuser.ashx?";
	private static final String UPDATEPWD = "/android/updatepwd.ashx?";
	private static final String GETDEVICELIST = "/android/getdevicelist.ashx?";
	private static final String GETNEWDEVICELIST = "/android/getdevicelist_v2.ashx?";
	private static final String GETDEVICEINFO = "/android/getdeviceinfo.ashx?";
	private static final String GETNEWDEVICEINFO = "/android/GetDeviceInfo_v2.ashx?";
	private static final String GETLOCUS = "/android/getlocus.ashx?";
	private static final String GETALARMS = "/android/gethisgrd.ashx?";
	private static final String GETMOLIST = "/android/getmolist.ashx?";
	
	/**
	 * If a key is missing, the field falls back to an empty string, loginmode 1 or false, which
	 * are the same values removeDataFromConfig writes.
	 */
	public void initUserByConfig(Context context) {
		SharedPreferences sf = context.getSharedPreferences("config",	Context.MODE_PRIVATE);
		username = sf.getString("username", "");
		password = sf.getString("password", "");
		loginmode = sf.getInt("loginmode", 1);
		servername = sf.getString("servername", "");
		serverurl = sf.getString("serverurl", "");
		issp = sf.getBoolean("issp", false);
		isal = sf.getBoolean("isal", false);
	}
	
	/**
	 * commit writes synchronously, so the values are stored before this method returns.
	 */
	public void saveConfig(Context context) {
		SharedPreferences sf = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sf.edit();
		editor.putString("username", username);
		editor.putString("password", password);
		editor.putInt("loginmode", loginmode);
		editor.putString("servername", servername);
		editor.putString("serverurl", serverurl);
		editor.putBoolean("issp", issp);
		editor.putBoolean("isal", isal);
		editor.commit();
	}
	
	/**
	 * Defaults are written rather than the keys being removed, and they match initUserByConfig's
	 * fallbacks, so a later reload gives the same state either way.
	 */
	public void removeDataFromConfig(Context context) {
		SharedPreferences sf = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sf.edit();
		editor.putString("username", "");
		editor.putString("password", "");
		editor.putInt("loginmode", 1);
		editor.putString("servername", "");
		editor.putString("serverurl", "");
		editor.putBoolean("issp", false);
		editor.putBoolean("isal", false);
		editor.commit();
	}
	
	/**
	 * Only password and isal are dropped, and username, loginmode and the server settings are
	 * kept. The reload then sets the static password to "" and isal to false.
	 */
	public void clearConfig(Context context) {
		SharedPreferences sf = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sf.edit();
		editor.remove("password");
		editor.remove("isal");
		editor.commit();
		initUserByConfig(context);
	}
	
	/**
	 * Connect and read each time out after 10000 ms, so one call can wait about 20 seconds.
	 */
	private String getRequest(Context context, String urlstring) {
		String result = null;
		try {
			HttpGet request = new HttpGet(urlstring);
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 10000;  
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);  
			request.setParams(httpParameters);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(request);
			// A status other than 200 leaves result null, the same value returned on a network
			// exception, so callers cannot tell the two cases apart.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String str = EntityUtils.toString(response.getEntity());
				if (str != null)
					result = str;
			}
			client.getConnectionManager().shutdown();
		} catch (SocketException ex) {
			ex.printStackTrace();
			result = null;
		} catch (Exception ex) {
        	ex.printStackTrace();
        	result = null;
        }
		return result;
	}

	// 获取服务器版本
	public String getversion(Context context) {
		// serverurl is joined to the path exactly as stored, and the path already begins with "/".
		return getRequest(context, serverurl + GETVERSION);
	}
	
	// 验证用户 u用户名 p密码 t登录类型
	public String checkuser(Context context) {
		// Username and password are escaped with Uri.encode. loginmode is appended as its decimal
		// integer.
		return getRequest(context, serverurl + CHECKUSER + "u=" + Uri.encode(username) + "&p=" + Uri.encode(password) + "&t=" + loginmode);
	}
	
	// 修改密码
	public String updatepwd(Context context, String p1, String p2) {
		return getRequest(context, serverurl + UPDATEPWD + "u=" + Uri.encode(username) + "&p1=" + Uri.encode(p1) + "&p2=" + Uri.encode(p2) + "&t=" + loginmode);
	}

	// 获取设备列表 u用户名
	public String getdevicelist(Context context) {
		// This calls the v2 device-list path, GETNEWDEVICELIST.
		return getRequest(context, serverurl + GETNEWDEVICELIST + "u=" + Uri.encode(username));
	}
	
	// 获取设备详情 p手机号
	public String getdeviceinfo(Context context, String phone) {
		// phone is appended without encoding, so the caller must pass a value that is already
		// valid inside a query string.
		return getRequest(context, serverurl + GETDEVICEINFO + "p=" + phone);
	}

	// 获取设备详情
	public String getNewDeviceInfo(Context context, String phone) {
		return getRequest(context, serverurl + GETNEWDEVICEINFO + "p=" + phone);
	}
	
	// 获取设备足迹 p手机号 d日期参数
	public String getlocus(Context context, String phone, String date) {
		// phone and date are both inserted exactly as given.
		return getRequest(context, serverurl + GETLOCUS + "p=" + phone + "&d=" + date);
	}

	// 获取设备报警 p手机号 d日期参数
	public String getalarms(Context context, String phone, String date) {
		return getRequest(context, serverurl + GETALARMS + "p=" + phone + "&d=" + date);
	}
	
	// 获取移动记录 dc手机号 st开始时间 et结束时间
	public String getmolist(Context context, String phone, String st, String et) {
		// The phone value goes in the "dc" parameter. st and et are appended without encoding.
		return getRequest(context, serverurl + GETMOLIST + "dc=" + phone + "&st=" + st + "&et=" + et);
	}

}
