package com.hk515.set;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hk515.Screens;
import com.hk515.doctor.R;

import java.time.Duration;

import org.robolectric.shadows.ShadowToast;

/** The settings' tests: typing, tapping, list rows, the 2 s delayed reloads, the last toast. */
public abstract class SetScreens extends Screens {

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static void tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for the screen's handler to show this toast. */
	static void toasted(String text) throws Exception {
		waitFor(() -> ShadowToast.showedToast(text));
	}

	static void tapRow(ListView list, int i) {
		list.performItemClick(row(list, i), i + list.getHeaderViewsCount(), i);
	}

	/** The list's rows (header and footer left out). */
	static ListAdapter rows(ListView list) {
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	static int count(ListView list) {
		return rows(list) == null ? 0 : rows(list).getCount();
	}

	/** Row i as the screen's adapter draws it (its buttons wired). */
	static View row(ListView list, int i) {
		return rows(list).getView(i, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The texts of view id in every row, one per line. */
	static String column(ListView list, int id) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count(list); i++) {
			sb.append(text(row(list, i), id)).append('\n');
		}
		return sb.toString();
	}

	/** Lets the screens' delayed (2 s) refresh and load-more run. */
	static void later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
	}

	static JsonObject user(String loginName) {
		return backend.find("users", "LoginName", loginName);
	}

	/** A picker's list (city, title) once its worker thread has filled it. */
	static ListView loaded(Activity picker) throws Exception {
		ListView list = (ListView) picker.findViewById(R.id.lv_lv);
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	/** Taps the radio button of row i of a picker. */
	static void choose(ListView list, int i) {
		radio((ViewGroup) list.getAdapter().getView(i, null, list)).performClick();
	}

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
}
