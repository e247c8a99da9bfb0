package com.hk515.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.hk515.Screens;

import org.robolectric.RuntimeEnvironment;

/** The user screens' tests: the saved preferences. */
public abstract class UserScreens extends Screens {

	/** The preferences a file of the app holds (docyy: the saved login; myRegister: registration). */
	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}
