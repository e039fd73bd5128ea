/*
 * Shows a VOD image from the shared ImageCache, keyed by an image id and an ImageType that
 * defaults to VOD. Each setImageId stores the id and type and binds the cached bitmap. The
 * two-argument form also registers the view as a cache listener, while attach and detach add and
 * remove it. imageChanged repeats the lookup with the stored type.
 */
package com.brivivik.whs.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.model.guide.img.ImageCache.ImageType;
import com.brivivik.whs.util.IImageChangeListener;
import com.brivivik.whs.util.logging.LogManager;

public class VODImage extends ImageView implements IImageChangeListener {
    private static final String TAG = VODImage.class.getSimpleName();
    private String _imageId;
    /**
     * Null until a setImageId call sets it, and getImageType reports it as is.
     */
    private ImageType imageType;

    public VODImage(Context context) {
        super(context);
    }

    public VODImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VODImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String getImageId() {
        return _imageId;
    }

    public void setImageId(final String imageId) {
        _imageId = imageId;
        imageType = ImageType.VOD;
        bindLogo(ImageCache.getInstance().getBitmap(_imageId, imageType));
    }

    public void setImageId(final String imageId, ImageType type) {
        _imageId = imageId;
        ImageCache.getInstance().addListener(this);
        imageType = type;
        bindLogo(ImageCache.getInstance().getBitmap(_imageId, imageType));
    }

    @Override
    public ImageType getImageType() {
        return imageType;
    }

    @Override
    public void imageChanged() {
        if(LogManager.isDebug()) {
            Log.d(TAG, "imageChanged: " + _imageId);
        }
        bindLogo(ImageCache.getInstance().getBitmap(_imageId, imageType));
    }

    /**
     * A null bitmap changes nothing, so the view keeps its previous image and background. A loaded
     * bitmap is drawn, and the background is cleared to transparent.
     */
    private void bindLogo(Bitmap bmp) {
        if(bmp != null) {
            setImageBitmap(bmp);
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Skipped in the layout editor's edit mode, so the cache singleton is not used there.
        if(!isInEditMode()){
            ImageCache.getInstance().addListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(!isInEditMode()){
            ImageCache.getInstance().removeListener(this);
        }
    }
}
