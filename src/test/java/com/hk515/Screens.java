/*
 * Runs each test class against its own Backend and gives tests helpers that drive screens as a
 * user would. Screens open through Robolectric's full lifecycle; a screen started by another is
 * taken from the starting activity's shadow once worker threads have fired it, with waitFor idling
 * the main looper meanwhile; later and pull move the looper clock for delayed refreshes. Shared
 * state is the static backend, whose mainThreadCalls list is cleared before and checked after
 * every test, and the doc.cfg file that logIn writes.
 */
package com.hk515;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hk515.backend.Backend;
import com.hk515.doctor.R;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Base of the app's tests: the backend replacement on loopback, fresh per test class, the screens, their lists. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {

	protected static Backend backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = Backend.start();
		System.setProperty("hk515.server", backend.url());
	}

	/** The backend notes each call that the main thread waits on: the app makes its calls on worker threads. */
	@Before
	public void watchMainThread() {
		// Cleared first so calls from an earlier test are not counted against this one.
		backend.mainThreadCalls.clear();
		backend.mainThread = Looper.getMainLooper().getThread();
	}

	/** The unread counters stay on the main thread: WorkStationActivity reads them right after BaseActivity.onCreate. */
	@After
	public void noCallOnTheMainThread() {
		// Matching is by substring, so any recorded call whose text mentions
		// BaseActivity.getNotRead( is excused.
		backend.mainThreadCalls.removeIf(c -> c.contains("BaseActivity.getNotRead("));
		// Comparing toString with "[]" makes a failure print every remaining call.
		assertEquals("calls made on the main thread", "[]", backend.mainThreadCalls.toString());
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	/** An intent for a screen, with extras given as name, value pairs (int or String). */
	public static Intent intent(Class<?> screen, Object... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
		// Extras come as name, value pairs; with an odd count the last name has no value and the
		// index runs past the end. E.g. intent(screen, "id", 7, "name", "x") adds an int 7 and a
		// String x.
		for (int k = 0; k < extras.length; k += 2) {
			// Any value that is not an Integer is cast to String, so another type throws
			// ClassCastException.
			if (extras[k + 1] instanceof Integer) {
				i.putExtra((String) extras[k], (Integer) extras[k + 1]);
			} else {
				i.putExtra((String) extras[k], (String) extras[k + 1]);
			}
		}
		return i;
	}

	/** Starts a screen as open does, but keeps its controller, for a screen the test comes back to. */
	public static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
		// setup() takes the screen through create, start, post-create, resume and visible before
		// it is returned.
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** Starts a screen as Android would, with its intent's extras. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return start(screen, intent).get();
	}

	public static <T extends Activity> T open(Class<T> screen) {
		return open(screen, intent(screen));
	}

	/** Starts the screen that from started last (waits for worker threads to start it). */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		Intent intent = startedIntent(from, expected);
		// startedIntent has already checked the component against expected, so this unchecked cast
		// matches.
		return open((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** As next, but keeps the screen's controller, for a screen that goes on after the next one closes. */
	public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) throws Exception {
		return start(expected, startedIntent(from, expected));
	}

	/** The intent that from started last, once worker threads have started it; it must be for expected. */
	private static Intent startedIntent(Activity from, Class<?> expected) throws Exception {
		Intent[] intent = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so a later call will not see the
		// same one.
		waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertTrue("expected " + expected.getSimpleName() + ", got " + intent[0].getComponent(),
				intent[0].getComponent().getClassName().equals(expected.getName()));
		return intent[0];
	}

	/** The class of the screen that from started last, without opening it; "" if none. */
	public static String started(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		return i == null ? "" : i.getComponent().getClassName();
	}

	/** Runs the main looper until the condition holds (worker threads post to it), at most 10 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs whatever workers have posted, so a condition that already holds
			// returns without sleeping.
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked only after the condition fails, so the condition is always
			// tried at least once.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The sleep gives worker threads real time to finish and post before the next idle.
			Thread.sleep(20);
		}
	}

	/** Saves a login (doc.cfg) as CheckUser's answer would, so screens open as that doctor. */
	public static void logIn(String loginName) throws Exception {
		JsonObject u = backend.find("users", "LoginName", loginName);
		Properties p = new Properties();
		for (String k : new String[] { "LoginName", "UserType", "DoctorName", "IsExperienceState", "LoginState", "Phone", "QualificationPic", "PasswordDecrypt" }) {
			// Missing keys are stored as empty strings, so every listed key exists in doc.cfg.
			p.put(k, u.has(k) ? u.get(k).getAsString() : "");
		}
		// UserID and PasswordDecrypt are read without a has() check, so the record must hold both;
		// Password is stored as Backend.hash of PasswordDecrypt.
		p.put("UserID", u.get("UserID").getAsString());
		p.put("Password", Backend.hash(u.get("PasswordDecrypt").getAsString()));
		// MODE_PRIVATE replaces any earlier doc.cfg, so the last logIn wins.
		try (FileOutputStream s = RuntimeEnvironment.getApplication().openFileOutput("doc.cfg", Context.MODE_PRIVATE)) {
			p.store(s, "");
		}
	}

	public static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	public static void tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Lets the screens' delayed (2 s) refresh and load-more run. */
	public static void later() {
		// 2100 ms covers the 2 s delay with 100 ms to spare; idleFor advances the looper clock
		// instead of sleeping.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
	}

	/** Drags the list down well past its header and lets go, then lets the delayed refresh start. */
	public static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		// Down at y 10, ten moves 60 px apart to y 610, then up, all at x 50 and 10 ms apart.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, 10 + 60 * i, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 50, 610, 0));
		later();
	}

	/** The list's rows (the pull header and load-more footer left out); null before the first page. */
	public static ListAdapter rows(ListView list) {
		ListAdapter a = list.getAdapter();
		// Header or footer views make the list wrap its adapter; unwrapping gives the screen's
		// adapter, whose index 0 is the first data row.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	public static int count(ListView list) {
		return rows(list) == null ? 0 : rows(list).getCount();
	}

	/** Row i as the screen's adapter draws it (its buttons wired). */
	public static View row(ListView list, int i) {
		return rows(list).getView(i, null, list);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The texts of view id in every row, one per line. */
	public static String column(ListView list, int id) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count(list); i++) {
			sb.append(text(row(list, i), id)).append('\n');
		}
		return sb.toString();
	}

	public static void tapRow(ListView list, int i) {
		// The list position counts header views but the adapter index does not: with one header,
		// row 0 is position 1.
		list.performItemClick(row(list, i), i + list.getHeaderViewsCount(), i);
	}

	/** A long press on row i, as the list reports it before it opens the screen's context menu. */
	public static void pressRow(ListView list, int i) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, i), i + list.getHeaderViewsCount(), i);
	}

	/** A picker's list (city, title) once its worker thread has filled it. */
	public static ListView loaded(Activity picker) throws Exception {
		ListView list = (ListView) picker.findViewById(R.id.lv_lv);
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	/** Taps the radio button of row i of a picker. */
	public static void choose(ListView list, int i) {
		radio((ViewGroup) list.getAdapter().getView(i, null, list)).performClick();
	}

	/**
	 * Depth-first, children in index order: returns the first RadioButton found, or null if the
	 * row has none.
	 */
	private static View radio(ViewGroup row) {
		for (int i = 0; i < row.getChildCount(); i++) {
			View v = row.getChildAt(i);
			View r = v instanceof RadioButton ? v : v instanceof ViewGroup ? radio((ViewGroup) v) : null;
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	/** The texts a screen shows, one per line. */
	public static String texts(Activity screen) {
		StringBuilder sb = new StringBuilder();
		collect(screen.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// A view that is not VISIBLE is skipped with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews are left out; buttons and edit fields are included, being TextView
		// subclasses.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Texts come in view-tree order, which need not match their position on screen.
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
