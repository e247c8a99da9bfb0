package com.hk515.workstation;

import android.app.Activity;
import android.view.KeyEvent;

import com.hk515.Screens;

/** The workstation's tests: the back key. */
public abstract class StationScreens extends Screens {

	static void pressBack(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
