/*
 * Downloads images off the main thread and keeps them in a map keyed by URL, each Drawable held
 * through a SoftReference so the garbage collector may reclaim it under memory pressure.
 * loadDrawable answers straight from the map while the reference is still live; otherwise it
 * starts a thread that calls loadImageFromUrlRoot, stores any non-null result, and posts the
 * callback to the main looper.
 */
package com.hk515.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * 异步加载网络图片，已加载的图片缓存在内存中
 */
public class AsyncImageLoader {
	/**
	 * Read on the caller's thread and written by worker threads, so every access locks on the map
	 * itself.
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	/**
	 * Bound to the main looper, so imageLoaded always runs on the UI thread whatever thread called
	 * loadDrawable.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 有缓存时直接返回；否则返回null，在后台加载完成后于主线程回调
	 */
	public Drawable loadDrawable(final Context context, final String imageUrl,
			final ImageCallback imageCallback) {
		synchronized (imageCache) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			if (softReference != null && softReference.get() != null) {
				return softReference.get();
			}
		}
		// Each miss starts its own thread, so two requests for one URL before the first finishes
		// both download, and the later put replaces the earlier entry.
		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = loadImageFromUrlRoot(context, imageUrl);
				if (drawable != null) {
					synchronized (imageCache) {
						imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					}
				}
				// Posted even when drawable is null, so the callback also reports failures and
				// must accept a null image.
				handler.post(new Runnable() {
					public void run() {
						imageCallback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}

	/**
	 * 同步加载网络图片，失败返回null
	 */
	public Drawable loadImageFromUrlRoot(Context context, String url) {
		try {
			InputStream is = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			// decodeStream gives null when the bytes are not a decodable image.
			if (bitmap == null) {
				return null;
			}
			return new BitmapDrawable(context.getResources(), bitmap);
		} catch (Exception e) {
			ErrorLog.W("AsyncImageLoader", e);
			return null;
		}
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
