/*
 * Drives MyListView with real touch events and footer clicks and counts the refresh and load-more
 * callbacks in fields. setUp gives the list a three-row adapter and a listener, puts it on screen,
 * and idles the main looper so it is laid out before any pull. pull then synthesizes a drag and a
 * release. Refresh and load-more are each expected to fire once and stay blocked until stopRefresh
 * or stopLoadMore.
 */
package com.hk515.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pull-to-refresh list: one header before the rows, refresh on a long enough pull, load-more from the footer. */
@RunWith(RobolectricTestRunner.class)
public class MyListViewTest {

	private MyListView lv;
	/**
	 * Callback counters; JUnit builds a new instance for every test, so they start at zero each
	 * time.
	 */
	private int refreshes;
	private int loads;
	private float headerHeight;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		lv = new MyListView(activity, null);
		lv.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b", "c" }));
		lv.setXListViewListener(new MyListView.IXListViewListener() {
			public void onRefresh() {
				refreshes++;
			}

			public void onLoadMore() {
				loads++;
			}
		});
		activity.setContentView(lv);
		shadowOf(Looper.getMainLooper()).idle();
		// Header height is 60 dp in pixels, for example 60 at density 1 or 90 at density 1.5.
		headerHeight = 60 * activity.getResources().getDisplayMetrics().density;
	}

	/** Drags one finger down by distance from the top of the list in ten steps, then lifts it. */
	private void pull(float distance) {
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int i = 1; i <= 10; i++) {
			// Each step moves a tenth of the distance: with 60 px the finger passes 16, 22 and so
			// on up to 70.
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50,
					10 + distance * i / 10, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 50, 10 + distance, 0));
		// Runs whatever the release posted to the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rowsStartAfterTheHeader() {
		// Position 0 is the header, so the first row "a" sits at 1.
		assertEquals("a", lv.getItemAtPosition(1));
	}

	@Test
	public void releasingAPullPastTheHeaderRefreshesOnce() {
		pull(headerHeight);
		assertEquals("a short pull does not refresh", 0, refreshes);
		// Three header heights count as a long enough pull, while one does not.
		pull(headerHeight * 3);
		assertEquals(1, refreshes);
		pull(headerHeight * 3);
		assertEquals("no second refresh before stopRefresh", 1, refreshes);
		lv.stopRefresh();
		pull(headerHeight * 3);
		assertEquals(2, refreshes);
	}

	@Test
	public void tappingTheShownFooterLoadsMoreOnce() {
		lv.setPullLoadEnable(true);
		lv.mFooterView.performClick();
		assertEquals(1, loads);
		lv.mFooterView.performClick();
		assertEquals("no second load before stopLoadMore", 1, loads);
		lv.stopLoadMore();
		// Hidden after stopLoadMore, so the next click tests the hidden footer rather than a load
		// still pending.
		lv.mFooterView.hide();
		lv.mFooterView.performClick();
		assertEquals("a hidden footer does not load", 1, loads);
		lv.mFooterView.show();
		lv.mFooterView.performClick();
		assertEquals(2, loads);
	}
}
