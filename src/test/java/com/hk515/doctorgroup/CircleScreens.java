package com.hk515.doctorgroup;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hk515.Screens;

import java.time.Duration;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The doctor circle's tests: the rows of a screen's list, the 2 s delayed reloads, the last toast. */
public abstract class CircleScreens extends Screens {

	/** The list's rows (headers and footers left out). */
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

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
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

	/** Lets the screens' delayed (2 s) refresh and load-more run. */
	static void later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
	}

	/** Presses the latest dialog's positive button. */
	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
