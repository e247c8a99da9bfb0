/*
 * Shows a picture enlarged: the small bitmap from the intent fills img_show as a background while
 * DownloadImgTask fetches the full image at ImgPath into the zoom view, with the progress bar
 * passed along. The zoom view and SimpleZoomListener share one ZoomState, which starts centred and
 * unzoomed. A click on the zoom view, or a touch down that no view handles, closes the screen.
 */
package com.hk515.doctor.patientservice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.hk515.common.DownloadImgTask;
import com.hk515.common.ImageZoomView;
import com.hk515.common.SimpleZoomListener;
import com.hk515.common.ZoomState;
import com.hk515.doctor.R;

public class PatientServiceMaxImageActivity extends Activity {

	private ImageZoomView mZoomView;
	private ZoomState mZoomState;
	private SimpleZoomListener mZoomListener;
	private ImageView img_show;
	private ProgressBar pb;
	private Bitmap minImg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_magnify);
		
		img_show = (ImageView) findViewById(R.id.img_show);
		pb = (ProgressBar) findViewById(R.id.progressBar);
		
		mZoomView = (ImageZoomView) findViewById(R.id.pic);
		Intent intent = getIntent();
		// The small picture comes as a Parcelable extra named minImg, and the full picture's
		// address as ImgPath.
		minImg = (Bitmap) intent.getParcelableExtra("minImg");
		String ImgPath = intent.getStringExtra("ImgPath");
		BitmapDrawable bd = new BitmapDrawable(minImg);
		img_show.setBackgroundDrawable(bd);
		DownloadImgTask dit = new DownloadImgTask(mZoomView,img_show,pb);
		dit.execute(ImgPath);
		mZoomState = new ZoomState();
		mZoomView.setZoomState(mZoomState);
		
		mZoomListener = new SimpleZoomListener(PatientServiceMaxImageActivity.this);
		mZoomListener.setZoomState(mZoomState);
		mZoomView.setOnTouchListener(mZoomListener);

		resetZoomState();

		mZoomView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PatientServiceMaxImageActivity.this.finish();
			}
		});
	}
	
	/**
	 * Sets the shared state to pan 0.5, 0.5 and zoom 1 and notifies its observers; onCreate calls
	 * it after both the view and the listener hold mZoomState.
	 */
	private void resetZoomState() {
		mZoomState.setPanX(0.5f);
		mZoomState.setPanY(0.5f);
		mZoomState.setZoom(1f);
		mZoomState.notifyObservers();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		 if (event.getAction() == MotionEvent.ACTION_DOWN) {
			 finish();
		 }
		return true;
	}
}
