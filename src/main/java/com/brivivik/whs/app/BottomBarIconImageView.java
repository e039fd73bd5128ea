/*
 * Displays a tab icon from ImageCache, keyed by URL with the WEB_TAB_ICON type. The view registers
 * itself as a cache listener when a URL is set and when it is attached, and removes itself on
 * detach. Each imageChanged call re-reads the bitmap for the current URL, so the icon updates when
 * the cache gets new content.
 */
package com.brivivik.whs.app;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.util.IImageChangeListener;
import com.brivivik.whs.util.logging.LogManager;

public class BottomBarIconImageView extends ImageView implements IImageChangeListener {

	private final static String TAG = BottomBarIconImageView.class.getSimpleName();
	
	public BottomBarIconImageView(Context context) {
		super(context);
	}
	
    public BottomBarIconImageView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }
	
    public BottomBarIconImageView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }
    
    private String _imageUrl;
    public String getImageUrl() {
    	return _imageUrl;
    }
    public void setImageUrl(String imageUrl) {
    	_imageUrl = imageUrl;
		// Registering here as well as on attach covers a URL that is set before the view is
		// attached.
		ImageCache.getInstance().addListener(this);
		
    	// Shows whatever bitmap the cache holds now; later changes arrive through imageChanged.
    	setImageBitmap(ImageCache.getInstance().getBitmap(_imageUrl, ImageCache.ImageType.WEB_TAB_ICON));
    }
    
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	// Edit mode is skipped so a layout preview does not touch the image cache.
    	if (!isInEditMode()) {
    		ImageCache.getInstance().addListener(this);
    	}
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	if (!isInEditMode()) {
    		ImageCache.getInstance().removeListener(this);
    	}
    }
    
	@Override
	public String getImageId() {
		return _imageUrl;
	}

	@Override
	public ImageCache.ImageType getImageType() {
		return ImageCache.ImageType.WEB_TAB_ICON;
	}

	@Override
	public void imageChanged() {
		if (LogManager.isDebug()) {
			Log.d(TAG, "imageChanged: " + _imageUrl);
		}
    	setImageBitmap(ImageCache.getInstance().getBitmap(_imageUrl, ImageCache.ImageType.WEB_TAB_ICON));
	}
}
