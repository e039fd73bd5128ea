package com.brivivik.whs.util;

import com.brivivik.whs.model.guide.img.ImageCache;

/**
 * Implemented by something that shows one cached image, identified by id and ImageCache type, and
 * is told through imageChanged.
 */
public interface IImageChangeListener {
	public void imageChanged();
	public String getImageId();
	public ImageCache.ImageType getImageType();
}
