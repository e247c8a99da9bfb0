package com.hk515;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hk515.backend.Backend;

import java.io.FileOutputStream;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Base of the app's tests: the backend replacement on loopback, fresh per test class, and the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {

	protected static Backend backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = Backend.start();
		System.setProperty("hk515.server", backend.url());
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	/** Starts a screen as Android would, with its intent's extras. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	public static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/** Starts the screen that from started last (waits for worker threads to start it). */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertTrue("expected " + expected.getSimpleName() + ", got " + intent[0].getComponent(),
				intent[0].getComponent().getClassName().equals(expected.getName()));
		return open((Class<T>) Class.forName(intent[0].getComponent().getClassName()), intent[0]);
	}

	/** Runs the main looper until the condition holds (worker threads post to it), at most 10 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Saves a login (doc.cfg) as CheckUser's answer would, so screens open as that doctor. */
	public static void logIn(String loginName) throws Exception {
		JsonObject u = backend.find("users", "LoginName", loginName);
		Properties p = new Properties();
		for (String k : new String[] { "LoginName", "UserType", "DoctorName", "IsExperienceState", "LoginState", "Phone", "QualificationPic", "PasswordDecrypt" }) {
			p.put(k, u.has(k) ? u.get(k).getAsString() : "");
		}
		p.put("UserID", u.get("UserID").getAsString());
		p.put("Password", Backend.hash(u.get("PasswordDecrypt").getAsString()));
		try (FileOutputStream s = RuntimeEnvironment.getApplication().openFileOutput("doc.cfg", Context.MODE_PRIVATE)) {
			p.store(s, "");
		}
	}

	/** The texts a screen shows, one per line. */
	public static String texts(Activity screen) {
		StringBuilder sb = new StringBuilder();
		collect(screen.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
