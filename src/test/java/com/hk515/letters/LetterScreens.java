package com.hk515.letters;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hk515.Screens;
import com.hk515.doctor.workstation.SixinsentAct;

import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The private letters' tests: list rows, pulls, the 2 s delayed reloads, popups, the backend's rows. */
public abstract class LetterScreens extends Screens {

	/** The list's rows (the pull header and load-more footer left out); null before the first page. */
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

	/** Row i as the list shows it on the screen (laid out, in the window). */
	static View shown(ListView list, int i) {
		return list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The texts of view id in every row, one per line. */
	static String column(ListView list, int id) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count(list); i++) {
			sb.append(text(row(list, i), id)).append('\n');
		}
		return sb.toString();
	}

	static void tapRow(ListView list, int i) {
		list.performItemClick(row(list, i), i + list.getHeaderViewsCount(), i);
	}

	/** A long press on row i, as the list reports it before it opens the screen's context menu. */
	static void pressRow(ListView list, int i) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, i), i + list.getHeaderViewsCount(), i);
	}

	/** Long-presses row i and picks the item so named in the context menu the screen opens. */
	static void menu(ListView list, int i, String item) {
		pressRow(list, i);
		list.showContextMenu();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int k = 0; k < items.getCount(); k++) {
			if (items.getItem(k).toString().equals(item)) {
				shadowOf(menu).clickOnItem(k);
				return;
			}
		}
		fail("no " + item + " in the menu");
	}

	/** Drags the list down well past its header and lets go. */
	static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, 10 + 60 * i, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 50, 610, 0));
	}

	/** Lets the screens' delayed (2 s) refresh and load-more run. */
	static void later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** A conversation (circleOrLetter 1) or a circle's talk (0), opened as the inbox opens it. */
	static ActivityController<SixinsentAct> chat(int id, String name, int circleOrLetter) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SixinsentAct.class);
		i.putExtra("sendUserId", id);
		i.putExtra("sendName", name);
		i.putExtra("CircleOrletter", circleOrLetter);
		return Robolectric.buildActivity(SixinsentAct.class, i).setup();
	}

	static <T extends Activity> ActivityController<T> screen(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** The backend's letters between two doctors (either way), oldest first. */
	static List<JsonObject> letters(int one, int two) {
		return backend.rows("letters", r -> r.get("SendUserID").getAsInt() == one && r.get("ReceiveUserID").getAsInt() == two
				|| r.get("SendUserID").getAsInt() == two && r.get("ReceiveUserID").getAsInt() == one);
	}

	static JsonObject last(List<JsonObject> rows) {
		return rows.get(rows.size() - 1);
	}
}
