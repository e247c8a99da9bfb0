/*
 * Turns touch events on a view into pan and zoom changes on a shared ZoomState, and finishes the
 * activity on a single tap. One-finger moves shift the pan by the distance moved as a fraction of
 * the view size; two-finger moves scale the zoom by the change in gap between the first two
 * fingers. setZoomState must be called before any move arrives.
 */
package com.hk515.common;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class SimpleZoomListener implements View.OnTouchListener

{

	private int oneFingerCount=0;
	private int eventCount=0;
	public enum ControlType

	{

		PAN, ZOOM

	}

	private Activity mcontext;

	private ZoomState mState;

	private float mX;

	private float mY;

	private float mGap;

	public SimpleZoomListener(Activity context)
	{
		this.mcontext=context;
	}
	public void setZoomState(ZoomState state)
	{

		mState = state;

	}



	public boolean onTouch(View v, MotionEvent event)
	{
		//记录手指滑动的次数
		int action = event.getAction();
		
		int pointCount = event.getPointerCount();
		Log.i("pointCount----", pointCount + "----");
		if(action == MotionEvent.ACTION_DOWN){
			oneFingerCount=0;
			eventCount=0;
		}
		// eventCount counts the events of this gesture. oneFingerCount counts one-finger events landing
		// on eventCount 1 or 2, and any two-finger event resets it. Only a one-finger down then up (a
		// tap) gives eventCount=2 and oneFingerCount=2 on the up, which finishes the activity.
		eventCount++;
		Log.i("flags---", eventCount + "---");
		
		if (pointCount==1)
		{
			if(eventCount==1 || eventCount==2){
				oneFingerCount++;
			}
			float x = event.getX();

			float y = event.getY();

			switch (action)
			{

				case MotionEvent.ACTION_DOWN:

				{
					mX = x;

					mY = y;
					Log.i("mX----", " aaaaa");
					break;
				}

				case MotionEvent.ACTION_MOVE:

				{
					// A 50-pixel drag right on a 500-pixel-wide view gives dx 0.1, so panX drops
					// by 0.1.
					float dx = (x - mX) / v.getWidth();

					float dy = (y - mY) / v.getHeight();
					mState.setPanX(mState.getPanX() - dx);//滑图片
					mState.setPanY(mState.getPanY() - dy);


					mState.notifyObservers();

					mX = x;

					mY = y;
					Log.i("mX----", " bbbbb");
					break;
				}

				default:

					break;

			}

		}

		if (pointCount == 2)
		{
			oneFingerCount=0;
			float x0 = 0, y0 = 0, x1 = 0, y1 = 0;

			// use only the first two fingers

			for (int i = 0; i < 2; i++)

			{

				float x = event.getX(i);

				float y = event.getY(i);

				if (i == 0)

				{

					x0 = x;

					y0 = y;

				}

				else

				{

					x1 = x;

					y1 = y;

				}

			}
			float gap = getGap(x0, x1, y0, y1);

			switch (action)

			{

				case MotionEvent.ACTION_MOVE:

				{
					// sd is the relative change in finger gap; a gap growing from 100 to 120 gives
					// sd 0.2 and multiplies zoom by 5^0.2, about 1.38.
					float sd = (gap - mGap) / mGap;
					Log.d("Gap", String.valueOf((float)Math.pow(20.0f, sd)));

					mState.setZoom(mState.getZoom() * (float)Math.pow(5.0f, sd));

					mState.notifyObservers();

					mGap = gap;
					break;
				}

				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_POINTER_2_DOWN:

				{

					// Recording the gap when the second finger lands gives the first zoom step its
					// baseline.
					mGap = gap;

					break;

				}



				// getAction() is not masked, so this matches only the first pointer lifting; the
				// pan anchor moves to the remaining finger so the next one-finger move does not
				// jump.
				case MotionEvent.ACTION_POINTER_UP:

				{

					mX = x1;

					mY = y1;

					break;

				}



				// Matches the second pointer lifting; the anchor moves to the first finger.
				case MotionEvent.ACTION_POINTER_2_UP:

				{

					mX = x0;

					mY = y0;

					break;

				}

				default:

					break;

			}
		}
		Log.i("index---", oneFingerCount + "---");
		if(eventCount==2 && oneFingerCount==2 && action == MotionEvent.ACTION_UP){
			mcontext.finish();
		}
		return true;

	}



	private float getGap(float x0, float x1, float y0, float y1)

	{
		// Euclidean distance between the two points, e.g. (0,0) and (3,4) give 5.
		float gap=(float) Math.pow(Math.pow(x0-x1, 2) + Math.pow(y0-y1, 2), 0.5);
		return gap;

	}

}
