/*
 * Opens the full-screen picture viewer on a 40 by 40 bitmap and feeds it synthetic touches: a
 * one-finger drag, a two-finger spread, then a plain tap. The viewer's private mZoomState is read
 * by reflection to check pan and zoom, and the test checks that the viewer finishes only after the
 * tap.
 */
package com.hk515.user;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import com.hk515.common.ZoomState;
import com.hk515.doctor.R;
import com.hk515.doctor.user.UserUploadingIMGActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Issue 6, job 6: a picture full screen: one finger pans, two zoom, a tap closes. */
public class UserPictureTest extends UserScreens {

	@Test
	public void panAndZoomThenTapToClose() throws Exception {
		UserUploadingIMGActivity viewer = open(UserUploadingIMGActivity.class, new Intent(RuntimeEnvironment.getApplication(), UserUploadingIMGActivity.class)
				.putExtra("photo", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
		View pic = viewer.findViewById(R.id.pic);
		Field f = UserUploadingIMGActivity.class.getDeclaredField("mZoomState");
		f.setAccessible(true);
		ZoomState state = (ZoomState) f.get(viewer);

		send(pic, MotionEvent.ACTION_DOWN, 100, 100);
		// Drags right in 10 pixel steps from 100 to 160; the drag must not close the viewer and
		// must move panX below 0.5.
		for (int x = 110; x <= 160; x += 10) {
			send(pic, MotionEvent.ACTION_MOVE, x, 100);
		}
		send(pic, MotionEvent.ACTION_UP, 160, 100);
		assertFalse(viewer.isFinishing());
		assertTrue("panned: " + state.getPanX(), state.getPanX() < 0.5f);

		send(pic, MotionEvent.ACTION_DOWN, 100, 100);
		// The second finger goes down at pointer index 1, then the two fingers spread from 50 to
		// 90 pixels apart, which must raise the zoom above 1.
		send(pic, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 150, 100);
		send(pic, MotionEvent.ACTION_MOVE, 80, 100, 170, 100);
		send(pic, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 80, 100, 170, 100);
		send(pic, MotionEvent.ACTION_UP, 80, 100);
		assertFalse(viewer.isFinishing());
		assertTrue("zoomed: " + state.getZoom(), state.getZoom() > 1f);

		send(pic, MotionEvent.ACTION_DOWN, 100, 100);
		send(pic, MotionEvent.ACTION_UP, 100, 100);
		assertTrue(viewer.isFinishing());
	}

	/** A touch event of one finger at (x, y), or two at (x, y) and (x2, y2). */
	static void send(View v, int action, float... xy) {
		// Two coordinates per finger: four values make two pointers, with IDs 0 and 1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Builds the event with zero times, zero meta state and precision 1, then dispatches it
		// through the view's touch handling.
		MotionEvent e = MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		// Returns the event to the pool once it has been dispatched.
		e.recycle();
	}
}
