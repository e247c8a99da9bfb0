/*
 * Helpers for the private-letter tests. Tests find rows by the text in one column, act on them
 * through long-press menus and popups, and then check the result against the test backend's rows.
 * The menu and popup helpers read Robolectric's latest dialog or popup, so each must run right
 * after the action that shows it. The chat helper opens a talk the way the inbox does and returns
 * only after its first page has arrived.
 */
package com.hk515.letters;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.hk515.Screens;
import com.hk515.doctor.R;
import com.hk515.doctor.workstation.SixinsentAct;

import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The private letters' tests: rows as shown, menus, pulls, popups, the backend's rows. */
public abstract class LetterScreens extends Screens {

	/** Row i as the list shows it on the screen (laid out, in the window). */
	static View shown(ListView list, int i) {
		// Only laid-out rows are children, offset by headers and scrolling: with one header and
		// first visible position 0, row 2 is child 3.
		return list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** The first row whose view id shows text, or -1. */
	static int index(ListView list, int id, String text) {
		// column joins the id's texts over all rows with newlines, so the split index is the row
		// position; a repeated text gives its first row, a missing one -1.
		return Arrays.asList(column(list, id).split("\n")).indexOf(text);
	}

	/** Long-presses row i and picks the item so named in the context menu the screen opens. */
	static void menu(ListView list, int i, String item) {
		pressRow(list, i);
		list.showContextMenu();
		// The context menu is read as the newest dialog, so no other dialog may open between the
		// long-press and this read.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int k = 0; k < items.getCount(); k++) {
			// Items match by exact string and the first match is clicked.
			if (items.getItem(k).toString().equals(item)) {
				shadowOf(menu).clickOnItem(k);
				return;
			}
		}
		fail("no " + item + " in the menu");
	}

	static PopupWindow popup() {
		// This is whichever popup was shown last, possibly one already dismissed; callers that
		// care check isShowing.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** A conversation (circleOrLetter 1) or a circle's talk (0), opened as the inbox opens it, once its first page is shown. */
	static ActivityController<SixinsentAct> chat(int id, String name, int circleOrLetter) throws InterruptedException {
		ActivityController<SixinsentAct> c = start(SixinsentAct.class, intent(SixinsentAct.class, "sendUserId", id, "sendName", name, "CircleOrletter", circleOrLetter));
		ListView talk = c.get().findViewById(R.id.sixinsent_list);
		// Waiting on rows rather than a count lets a talk with no letters open too, as the
		// deletion test needs.
		waitFor(() -> rows(talk) != null);
		return c;
	}

	/** The backend's letters between two doctors (either way), oldest first. */
	static List<JsonObject> letters(int one, int two) {
		// Either sender and receiver order matches, so a letter and its reply land in one list.
		return backend.rows("letters", r -> r.get("SendUserID").getAsInt() == one && r.get("ReceiveUserID").getAsInt() == two
				|| r.get("SendUserID").getAsInt() == two && r.get("ReceiveUserID").getAsInt() == one);
	}

	static JsonObject last(List<JsonObject> rows) {
		// An empty list throws here, which fails the test when nothing was stored.
		return rows.get(rows.size() - 1);
	}
}
