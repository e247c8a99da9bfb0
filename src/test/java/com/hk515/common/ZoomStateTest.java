/*
 * Checks that ZoomState's setters mark the state changed, so that java.util.Observable's
 * notifyObservers reaches its observers. It also checks that an ImageZoomView bound to a state
 * draws its bitmap by that state's pan and zoom. The view test paints a half-red, half-blue
 * bitmap, draws the view into an offscreen 100x100 bitmap, and samples pixels.
 */
package com.hk515.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Observable;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** ZoomState tells its observers of a change, and ImageZoomView draws the bitmap as the state says. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomStateTest {

	private int updates;

	@Test
	public void settersMakeNotifyObserversReachTheObserver() {
		ZoomState state = new ZoomState();
		state.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				updates++;
			}
		});
		state.notifyObservers();
		// Observable skips its observers until setChanged has been called, so a bare notify counts
		// nothing.
		assertEquals("nothing changed yet", 0, updates);
		state.setPanX(0.5f);
		state.setPanY(0.5f);
		state.setZoom(1f);
		state.notifyObservers();
		// Three setter calls and then one notify give exactly one update, because the notify
		// clears the changed flag.
		assertEquals(1, updates);
	}

	@Test
	public void zoomViewDrawsPannedAndZoomed() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageZoomView view = new ImageZoomView(activity, null);
		// Laying out at 100x100 gives the view a size to fit the 10x10 bitmap into.
		view.layout(0, 0, 100, 100);
		// left half red, right half blue
		Bitmap image = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 10; y++) {
				image.setPixel(x, y, x < 5 ? Color.RED : Color.BLUE);
			}
		}
		view.setImage(image);
		ZoomState state = new ZoomState();
		view.setZoomState(state);
		state.setPanX(0.5f);
		state.setPanY(0.5f);
		state.setZoom(1f);
		state.notifyObservers();
		Bitmap shown = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		// Pan 0.5 centres the image and zoom 1 fits it, so x 25 falls in the red half and x 75 in
		// the blue half.
		assertEquals("centred and fitted", Color.RED, shown.getPixel(25, 50));
		assertEquals(Color.BLUE, shown.getPixel(75, 50));

		state.setPanX(0.25f);
		state.setZoom(2f);
		state.notifyObservers();
		// Cleared so that pixels left from the first draw cannot satisfy the asserts below.
		shown.eraseColor(Color.TRANSPARENT);
		view.draw(new Canvas(shown));
		// At zoom 2 the view spans half the image width, centred at 0.25, which is the red half,
		// so both sides read red.
		assertEquals("the red half fills the view", Color.RED, shown.getPixel(75, 50));
		assertEquals(Color.RED, shown.getPixel(5, 50));
	}
}
