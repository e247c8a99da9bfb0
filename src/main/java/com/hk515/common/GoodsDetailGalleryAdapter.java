/*
 * Feeds an array of image URLs to a Gallery, one item per URL. Each new item view is tagged with
 * its URL and asks the image loader for a drawable: one returned at once is given rounded corners,
 * otherwise a default picture shows until the loader's callback finds the view by that tag in the
 * gallery and sets the image.
 */
package com.hk515.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.hk515.doctor.R;

public class GoodsDetailGalleryAdapter extends BaseAdapter{
	
	private Context context;
	private String[] imageUrls;
	private AsyncImageLoader asyncImageLoader;
	private Gallery image_gallery;
	private LayoutInflater inflater;
	private ImgToRoundCorner imgToRoundCorner;
	
	public GoodsDetailGalleryAdapter(Context context,String[] imageUrls,Gallery image_gallery) {
		this.context = context;
		this.imageUrls = imageUrls;
		this.image_gallery = image_gallery;
		this.asyncImageLoader = new AsyncImageLoader();
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return imageUrls.length;
	}

	@Override
	public Object getItem(int position) {
		return imageUrls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a freshly inflated view is filled; a recycled convertView is returned as it is,
		// keeping its earlier image.
		if(convertView == null){
			convertView=inflater.inflate(R.layout.gallery_image_item, null);
			ImageView iv = (ImageView) convertView.findViewById(R.id.gallery_image_item);
			
			String imageUrl = imageUrls[position];
			iv.setTag(imageUrl);
	        Drawable cachedImage = asyncImageLoader.loadDrawable(context,imageUrl, new AsyncImageLoader.ImageCallback() {
	            public void imageLoaded(Drawable imageDrawable, String imageUrl) {
	                // Looking the view up by URL tag rather than holding iv means the image is
	                // dropped if no view in the gallery carries that URL any more.
	                ImageView imageViewByTag = (ImageView) image_gallery.findViewWithTag(imageUrl);
	                if (imageViewByTag != null && imageDrawable != null) {
	                    imageViewByTag.setImageDrawable(imageDrawable);
	                }
	            }
	        });
	        if(cachedImage != null){
	        	// The cast assumes the loader returned a BitmapDrawable; any other Drawable type
	        	// throws ClassCastException.
	        	BitmapDrawable bd = (BitmapDrawable) cachedImage;
	        	Bitmap bitmap= bd.getBitmap();
	        	imgToRoundCorner=new ImgToRoundCorner();
	        	// 15 is the corner radius passed to toRoundCorner; images delivered through the
	        	// callback are set without this rounding.
	        	BitmapDrawable bitmapTemp = new BitmapDrawable(imgToRoundCorner.toRoundCorner(bitmap, 15)); 
	        	iv.setImageDrawable(bitmapTemp);
	        } else {
	        	iv.setImageResource(R.drawable.defaultt);
	        }
		}
		return convertView;
	}

}
