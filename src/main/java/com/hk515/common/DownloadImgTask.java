/*
 * Downloads one image over HTTP on a background thread and shows it in a zoomable view.
 * doInBackground reads the whole response body into memory in 128-byte chunks, publishing the
 * fraction read so far, then decodes the bytes into a Bitmap. onPostExecute runs on the UI thread,
 * hides the placeholder image and progress bar, and passes the result to the zoom view; any
 * network or decode failure arrives there as null.
 */
package com.hk515.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadImgTask extends AsyncTask<String, Float, Bitmap>{
private static final String TAG = "DownloadImgTask";
	
	private ImageZoomView img;
	private ImageView img_show;
	private ProgressBar pb;
	
	public DownloadImgTask (ImageZoomView img,ImageView img_show,ProgressBar pb){
		this.img = img;
		this.img_show = img_show;
		this.pb = pb;
	}
	
	@Override
	protected void onPreExecute() {
		Log.i(TAG, "onPreExecute");
	}
	
	@Override
	protected Bitmap doInBackground(String... param) {
		// Only the first argument is used, as the URL, so execute must be given at least one
		// string.
		Log.i(TAG, "doInBackground:" + param[0]);
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(param[0]);
		Bitmap bit = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			printHttpResponse(httpResponse);
			HttpEntity entity = httpResponse.getEntity();
			// getContentLength is -1 when the server sends no length, and the progress fractions
			// below are then negative.
			long length = entity.getContentLength();
			Log.i(TAG, "content length=" + length);
			in = entity.getContent();
			// Returning here still runs the finally block, which then finds both streams null.
			if (in == null) {
				return null;
			}
			out = new ByteArrayOutputStream();
			byte[] tmp = new byte[128];
			int count = 0;
			while (true) {
				int i = in.read(tmp);
				if (i == -1) {
					break;
				}
				out.write(tmp, 0, i);
				count += i;
				// Progress is bytes read over declared length, e.g. 384 of 1024 bytes gives 0.375.
				publishProgress((float)count / length);
			}
			Log.i(TAG, "count=" + count + " length=" + length);
			byte[] data = out.toByteArray();
			// decodeByteArray gives null if the bytes are not a decodable image.
			bit = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}	
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bit;		
	}
	
	protected void onPostExecute(Bitmap bit) {	
		Log.i(TAG, "onPostExecute");
		// Both views are hidden even when bit is null, so a failed download leaves neither
		// placeholder nor progress showing.
		img_show.setVisibility(View.GONE);
		pb.setVisibility(View.GONE);
		img.setImage(bit);		
	}

	@Override
	protected void onCancelled() {
		Log.i(TAG, "DownloadImgTask cancel...");
		super.onCancelled();
	}

	private void printHttpResponse(HttpResponse httpResponse) {
		Header[] hs = httpResponse.getAllHeaders();
		for (int i = 0; i < hs.length; i++) {
			Header h = hs[i];
			Log.i(TAG, "name[" + h.getName() + "]value[" + h.getValue() + "]");
		}
		Log.i(TAG, "" + httpResponse.getParams());
		Log.i(TAG, "" + httpResponse.getLocale());
	}
}
