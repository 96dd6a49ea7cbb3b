/*
 * Checks that the application class and the launcher entry lead to the login screen, then prints
 * that screen as text. print walks the view tree depth first and writes one line for each visible
 * spinner or text view.
 */
package cn.Zalbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import cn.Zalbezo.controller.UserLoginActivity;
import cn.Zalbezo.mode.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// The app's start; the README's start command runs this and prints the login screen.
public class StartTest extends AppTest {
	@Test
	public void applicationAndLauncherOpenTheLoginScreen() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("cn.Zalbezo");
		// The first activity the package manager resolves for the launcher intent must be the
		// login screen.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		assertEquals(UserLoginActivity.class.getName(), launcher.activityInfo.name);

		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, main).setup().get();
		StringBuilder screen = new StringBuilder();
		print(login.getWindow().getDecorView(), screen);
		// Writes the port and the printed screen to standard output.
		System.out.println("platform stand-in on 127.0.0.1:" + port + "\n" + screen);
		assertTrue(screen.toString().contains("登录"));
		assertEquals("本机平台", ((Spinner) login.findViewById(R.id.login_edit_plathform)).getSelectedItem());
	}

	private static void print(View view, StringBuilder out) {
		// A view that is not visible is skipped, together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Spinner is a ViewGroup, so it is tested before the ViewGroup branch; this prints its
		// selection instead of walking its children.
		if (view instanceof Spinner) {
			out.append("[").append(((Spinner) view).getSelectedItem()).append(" ▼]\n");
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text view prints its hint in brackets, so empty fields still show what they
			// ask for; buttons are text views, so their labels print too.
			out.append(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]").append("\n");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
