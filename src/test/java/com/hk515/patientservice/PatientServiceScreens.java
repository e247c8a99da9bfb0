/*
 * Helpers for the patient-service tests: finding a screen's list under R.id.lv and delivering one
 * synthetic touch to a view.
 */
package com.hk515.patientservice;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.hk515.Screens;
import com.hk515.doctor.R;

/** The patient service's tests: a screen's list, touches. */
public abstract class PatientServiceScreens extends Screens {

	static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.lv);
	}

	/** One finger's touch on a view at (x, y). */
	static void touch(View v, int action, float x, float y) {
		// Zero down and event times and no meta state; the event is recycled once dispatch has
		// returned.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
