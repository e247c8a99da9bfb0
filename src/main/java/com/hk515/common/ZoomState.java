/*
 * Holds the pan point and zoom factor that ImageZoomView reads, and uses Observable's changed flag
 * to batch updates into one redraw.
 */
package com.hk515.common;

import java.util.Observable;

/**
 * Pan and zoom of an ImageZoomView. Pan is the point of the image shown at the view's centre, as a
 * fraction of the image size (0.5/0.5 = centred); zoom 1 fits the whole image in the view. Each
 * setter marks the state changed, and notifyObservers() then redraws the observing view.
 */
public class ZoomState extends Observable {
	private float mPanX;
	private float mPanY;
	/**
	 * Starts at 0, so until setZoom is called the view draws at scale 0.
	 */
	private float mZoom;

	public float getPanX() {
		return mPanX;
	}
	public float getPanY() {
		return mPanY;
	}
	public float getZoom() {
		return mZoom;
	}
	public void setPanX(float panX) {
		mPanX = panX;
		// Only marks the change; nothing redraws until the caller runs notifyObservers, so several
		// setters can be followed by one call.
		setChanged();
	}
	public void setPanY(float panY) {
		mPanY = panY;
		setChanged();
	}
	public void setZoom(float zoom) {
		mZoom = zoom;
		setChanged();
	}
}
