/*
 * Asks the platform for version details through User.getversion and compares the JSON "code" with
 * the installed versionCode. When the server's code is higher, it shows a dialog whose download
 * button opens "url" in a viewer.
 */
package cn.Zalbezo.mode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

// 软件更新：服务器上的版本比本机新时提示下载
public class SoftwareUpdate {
	private final Context context;

	public SoftwareUpdate(Context context) {
		this.context = context;
	}

	public void checkUpdate() {
		// The flag is set before the request, so a failed check also counts as done for this run.
		MyApplication.setUpdatePopValue(1);//本次运行已检查
		String result = MyApplication.user.getversion(context);
		if (result == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject(result);
			// url is read first, so an answer without it ends the check even when no update is
			// due; any JSON or package error is only printed.
			final String url = json.getString("url");
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			// For example, code 5 against an installed 4 shows the dialog, while equal codes do
			// not.
			if (json.getInt("code") > versionCode) {
				new AlertDialog.Builder(context).setTitle("软件更新").setMessage("发现新版本 " + json.getString("name") + "，是否下载？")
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				}).setNegativeButton("取消", null).create().show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
