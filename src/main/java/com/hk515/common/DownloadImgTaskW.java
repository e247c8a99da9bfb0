/*
 * Fetches an image URL over HTTP in the background and sets the decoded Bitmap on a plain
 * ImageView. The download loop copies the body into memory 128 bytes at a time and publishes bytes
 * read over the declared content length after each chunk; once the stream ends the bytes are
 * decoded. Protocol and I/O errors are caught and logged, so the UI-thread callback then receives
 * null.
 */
package com.hk515.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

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

public class DownloadImgTaskW extends AsyncTask<String, Float, Bitmap>
{

	/**
	 * The tag matches DownloadImgTask's, so both tasks log under one name.
	 */
	private static final String TAG = "DownloadImgTask";

	private ImageView img;

	public DownloadImgTaskW(ImageView img)
	{
		this.img = img;
	}

	@Override
	protected void onPreExecute()
	{
		Log.i(TAG, "onPreExecute");
	}

	@Override
	protected Bitmap doInBackground(String... param)
	{
		// param[0] is the URL; further arguments are ignored and a call with none throws.
		Log.i(TAG, "doInBackground:" + param[0]);
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(param[0]);
		Bitmap bit = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try
		{
			HttpResponse httpResponse = httpClient.execute(httpGet);
			printHttpResponse(httpResponse);
			HttpEntity entity = httpResponse.getEntity();
			long length = entity.getContentLength();
			Log.i(TAG, "content length=" + length);
			in = entity.getContent();
			if (in == null)
			{
				return null;
			}
			out = new ByteArrayOutputStream();
			byte[] tmp = new byte[128];
			int count = 0;
			while (true)
			{
				int i = in.read(tmp);
				if (i == -1)
				{
					break;
				}
				out.write(tmp, 0, i);
				count += i;
				// With a 2048-byte declared length, after 8 chunks of 128 bytes this publishes
				// 0.5; an undeclared length of -1 makes the value negative.
				publishProgress((float) count / length);
			}
			Log.i(TAG, "count=" + count + " length=" + length);
			byte[] data = out.toByteArray();
			bit = BitmapFactory
				.decodeByteArray(data, 0, data.length);
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (out != null)
				{
					out.close();
				}
				if (in != null)
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return bit;
	}

	protected void onPostExecute(Bitmap bit)
	{
		Log.i(TAG, "onPostExecute");
		// A null bit, from a failed request or undecodable data, is passed straight to the view.
		img.setImageBitmap(bit);
	}

	@Override
	protected void onCancelled()
	{
		Log.i(TAG, "DownloadImgTask cancel...");
		super.onCancelled();
	}

	private void printHttpResponse(HttpResponse httpResponse)
	{
		// Logs every response header as name[...]value[...], then the params and locale; it only
		// reads the response.
		Header[] hs = httpResponse.getAllHeaders();
		for (int i = 0; i < hs.length; i++)
		{
			Header h = hs[i];
			Log.i(TAG, "name[" + h.getName() + "]value[" + h.getValue()
				+ "]");
		}
		Log.i(TAG, "" + httpResponse.getParams());
		Log.i(TAG, "" + httpResponse.getLocale());
	}

}
