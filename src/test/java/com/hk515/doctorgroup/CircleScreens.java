/*
 * Shared base for the doctor-circle tests, adding to Screens a helper that confirms the latest
 * alert dialog.
 */
package com.hk515.doctorgroup;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.hk515.Screens;

import org.robolectric.shadows.ShadowAlertDialog;

/** The doctor circle's tests: their dialogs and lists. */
public abstract class CircleScreens extends Screens {

	/** Presses the latest dialog's positive button. */
	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the button click posted to the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
