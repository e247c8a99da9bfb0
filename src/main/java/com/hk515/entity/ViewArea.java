/*
 * Shows one bitmap stretched over the whole view, measuring the height so the bitmap keeps its
 * aspect ratio at the offered width.
 */
package com.hk515.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/**
 * 按宽度铺满显示一张图片的视图
 */
public class ViewArea extends View {
	private Bitmap bitmap;
	private Rect dst = new Rect();

	public ViewArea(Context context, Bitmap bitmap) {
		super(context);
		this.bitmap = bitmap;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// E.g. a 400x300 bitmap at width 1080 measures 1080*300/400 = 810 high; integer division
		// rounds down.
		setMeasuredDimension(width, width * bitmap.getHeight() / bitmap.getWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		dst.set(0, 0, getWidth(), getHeight());
		canvas.drawBitmap(bitmap, null, dst, null);
	}
}
