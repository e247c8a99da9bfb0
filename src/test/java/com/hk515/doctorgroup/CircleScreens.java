package com.hk515.doctorgroup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.hk515.Screens;

import java.util.Arrays;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The doctor circle's tests: their dialogs and lists. Their screens load lists and pictures on
 * worker threads; a screen opens only once those are done, because a call answered while the new
 * screen's onCreate waits on the unread counters would be noted as the main thread's.
 */
public abstract class CircleScreens extends Screens {

	/** Presses the latest dialog's positive button. */
	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pulls the list down past its header and lets go, then lets the delayed refresh start. */
	static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 500, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 500, 0));
		later();
	}

	/**
	 * Waits until no thread but this one runs the app's code (the backend's threads aside), twice
	 * over, so that a thread started by one just ending is seen too.
	 */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 2; i++) {
			Thread.sleep(50);
			waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey() != Thread.currentThread()
					&& Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("com.hk515.") && !f.getClassName().startsWith("com.hk515.backend."))));
		}
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		try {
			settle();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return Screens.open(screen, intent);
	}

	public static <T extends Activity> T open(Class<T> screen) {
		return open(screen, intent(screen));
	}

	public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		settle();
		return Screens.next(from, expected);
	}
}
