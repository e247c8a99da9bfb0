/*
 * Redraws its bitmap through one matrix built from the view size, the bitmap size and the
 * ZoomState it observes, so any change the state announces repaints the view.
 */
package com.hk515.common;

import java.util.Observable;
import java.util.Observer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a bitmap panned and zoomed as its ZoomState says, and redraws whenever the state notifies
 * it. Zoom 1 fits the bitmap in the view; the bitmap point (panX, panY), in fractions of its size,
 * sits at the view's centre.
 */
public class ImageZoomView extends View implements Observer {
	private Bitmap mBitmap;
	private ZoomState mState;
	private final Matrix mMatrix = new Matrix();
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The bitmap may be null (a failed download): nothing is drawn then. */
	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	public void setZoomState(ZoomState state) {
		mState = state;
		// The view registers itself, so the state's notifyObservers calls update here.
		mState.addObserver(this);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null && mState != null) {
			int bitmapWidth = mBitmap.getWidth();
			int bitmapHeight = mBitmap.getHeight();
			// The smaller ratio makes the whole bitmap fit: a 400x800 view and a 200x200 bitmap
			// give min(2, 4) = 2.
			float fit = Math.min((float) getWidth() / bitmapWidth, (float) getHeight() / bitmapHeight);
			float scale = fit * mState.getZoom();
			mMatrix.setScale(scale, scale);
			// Moves the pan point to the view's centre: with pan 0.5 and scale 2 in that example,
			// x = 200 - 0.5*200*2 = 0 and y = 400 - 200 = 200.
			mMatrix.postTranslate(getWidth() / 2f - mState.getPanX() * bitmapWidth * scale,
					getHeight() / 2f - mState.getPanY() * bitmapHeight * scale);
			canvas.drawBitmap(mBitmap, mMatrix, mPaint);
		}
	}

	public void update(Observable observable, Object data) {
		// Observable only calls this after a setter has marked the state changed.
		invalidate();
	}
}
