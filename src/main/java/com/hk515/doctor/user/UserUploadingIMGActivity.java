/*
 * Shows the Bitmap passed in the "photo" intent extra full screen in an ImageZoomView. The view
 * and a SimpleZoomListener share one ZoomState, and the listener receives the view's touches. The
 * state starts centred at zoom 1, and a click on the view or a touch-down that reaches the
 * activity closes the screen.
 */
package com.hk515.doctor.user;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.hk515.common.ImageZoomView;
import com.hk515.common.SimpleZoomListener;
import com.hk515.common.ZoomState;
import com.hk515.doctor.R;

public class UserUploadingIMGActivity extends Activity{
	private ImageView img_show;
	private ProgressBar pb;
	private ImageZoomView mZoomView;
	private ZoomState mZoomState;
	private SimpleZoomListener mZoomListener;
	private Bitmap image;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.image_magnify);
	    image = getIntent().getParcelableExtra("photo");
	     img_show=(ImageView)findViewById(R.id.img_show);
	     pb=(ProgressBar) findViewById(R.id.progressBar);
		 // Only the zoom view is used here, so the plain image view and progress bar from the
		 // shared layout are hidden.
		 img_show.setVisibility(View.GONE);
		 pb.setVisibility(View.GONE);
		 mZoomView=(ImageZoomView)findViewById(R.id.pic);
		 mZoomView.setImage(image);
		 mZoomState=new ZoomState();
	    	mZoomView.setZoomState(mZoomState);
			mZoomListener=new SimpleZoomListener(this);
			mZoomListener.setZoomState(mZoomState);
			mZoomView.setOnTouchListener(mZoomListener);
		 resetZoomState();
		 mZoomView.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
                 finish();
             }
         });
	}
	
	private void resetZoomState()
	{   
		 	// Pan 0.5 on both axes with zoom 1 is the centred, unzoomed start; notifyObservers
		 	// then tells the state's observers that it changed.
		 	mZoomState.setPanX(0.5f);
			mZoomState.setPanY(0.5f);
			mZoomState.setZoom(1f);
			mZoomState.notifyObservers();
	}
	
	/**
	 * Gets only touches that no view consumed; the first touch-down closes the screen, and every
	 * event is reported as handled.
	 */
	public boolean onTouchEvent(MotionEvent event){
 		if(event.getAction() == MotionEvent.ACTION_DOWN){
 			finish();
 		}
		return true;
	}
}
