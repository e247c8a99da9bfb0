package com.hk515.patientservice;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.hk515.Screens;
import com.hk515.common.AsyncImageLoader;
import com.hk515.doctor.R;

import java.util.Arrays;

/** The patient service's tests: a screen's list, touches. */
public abstract class PatientServiceScreens extends Screens {

	static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.lv);
	}

	/** Waits for the pictures that drawn rows load on their own threads, before a next screen makes its calls. */
	static void picturesLoaded() throws InterruptedException {
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(f -> f.getClassName().startsWith(AsyncImageLoader.class.getName()))));
	}

	/** One finger's touch on a view at (x, y). */
	static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
