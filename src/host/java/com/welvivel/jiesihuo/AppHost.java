package com.welvivel.jiesihuo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welvivel.jiesihuo.home.MainActivity;
import com.welvivel.jiesihuo.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of starting 极信活 under Robolectric (Robolectric is the app's host here; this is
 * not app code): it launches the launcher, starts each activity and service the app asks the system
 * for, runs the main looper and prints what the top screen shows. Run it as the README says:
 * -Dtest=AppHost with -Dhost.seconds, -Dhost.http (the stand-in server's HTTP port) and optionally
 * -Dhost.account / -Dhost.password to sign in through the sign-in form.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	private static final List<Activity> activities = new ArrayList<Activity>();

	@Test
	public void run() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", System.getProperty("host.http", "8080"));
		launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		runFor(1000);
		String account = System.getProperty("host.account");
		if (account != null && top() instanceof LoginActivity) {
			((EditText) top().findViewById(R.id.accountEt)).setText(account);
			((EditText) top().findViewById(R.id.passwordEt)).setText(System.getProperty("host.password", ""));
			top().findViewById(R.id.loginBtn).performClick();
		}
		runFor(Long.parseLong(System.getProperty("host.seconds", "5")) * 1000);
		System.out.println("== " + top().getClass().getName());
		print(top().getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView());
		}
		System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
	}

	/** Starts the activity an intent names, as the system would. */
	public static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		activities.add(activity);
		return activity;
	}

	/** Starts the services and activities the app has asked the system for. */
	public static void dispatch() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
		while ((intent = app.getNextStartedActivity()) != null) {
			launch(intent);
		}
	}

	/** Runs the main looper (and the app's requests to the host) for the given real time. */
	public static void runFor(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			dispatch();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		dispatch();
	}

	/** The top activity that is not finishing. */
	public static Activity top() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (!activities.get(i).isFinishing()) {
				return activities.get(i);
			}
		}
		return null;
	}

	/** Forgets the activities of an earlier run. */
	public static void reset() {
		activities.clear();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
