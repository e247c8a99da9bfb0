/*
 * Makes a rounded-corner copy of a bitmap by painting an opaque rounded rectangle and then drawing
 * the source with SRC_IN.
 */
package com.hk515.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 图片圆角
 */
public class ImgToRoundCorner {

	/**
	 * @param bitmap 原图
	 * @param pixels 圆角半径
	 * @return 圆角后的新图
	 */
	public Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff000000);
		// This shape becomes the mask: only pixels inside it keep any alpha.
		canvas.drawRoundRect(rectF, pixels, pixels, paint);
		// SRC_IN keeps source pixels only where the destination is opaque, so the corners stay
		// transparent; a radius of 10 on a 100x100 image cuts 10-pixel arcs.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
