/*
 * Shared helpers for the settings tests: waiting for a toast, and looking up a backend user row by
 * login name.
 */
package com.hk515.set;

import com.google.gson.JsonObject;
import com.hk515.Screens;

import org.robolectric.shadows.ShadowToast;

/** The settings' tests: toasts waited for, the backend's users. */
public abstract class SetScreens extends Screens {

	/** Waits for the screen's handler to show this toast. */
	static void toasted(String text) throws Exception {
		waitFor(() -> ShadowToast.showedToast(text));
	}

	static JsonObject user(String loginName) {
		return backend.find("users", "LoginName", loginName);
	}
}
