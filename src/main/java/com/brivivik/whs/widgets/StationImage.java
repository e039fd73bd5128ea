/*
 * Shows a station logo from the shared ImageCache singleton, keyed by a station id and the STATION
 * image type. setStationId stores the id, registers the view as a cache listener and binds
 * whatever bitmap the cache holds at that moment. When the cache later calls imageChanged, the
 * same lookup runs again. Window attach and detach add and remove the listener.
 */
package com.brivivik.whs.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.util.IImageChangeListener;
import com.brivivik.whs.util.logging.LogManager;

/**
 * Image view for station logos, loaded from the ImageCache and refreshed when the cached image changes.
 * Falls back to a default logo while no bitmap is available.
 */
public class StationImage extends ImageView implements IImageChangeListener {
    private static final String TAG = StationImage.class.getSimpleName();
    /**
     * Key for every cache lookup and the value getImageId reports; null until setStationId is
     * called.
     */
    private String _stationId;

    public StationImage(Context context) {
        super(context);
    }

    public StationImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StationImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String getImageId() {
        return _stationId;
    }

    public void setStationId(final String stationId) {
        _stationId = stationId;
        ImageCache.getInstance().addListener(this);
        bindLogo(ImageCache.getInstance().getBitmap(_stationId, ImageCache.ImageType.STATION));
    }

    @Override
    public ImageCache.ImageType getImageType() {
        return ImageCache.ImageType.STATION;
    }

    @Override
    public void imageChanged() {
        if(LogManager.isDebug()) {
            Log.d(TAG, "imageChanged: " + _stationId);
        }
        bindLogo(ImageCache.getInstance().getBitmap(_stationId,ImageCache.ImageType.STATION));
    }

    /**
     * A null bitmap, as before the cache has the logo, shows the bundled default, so a reused view
     * never keeps the previous station's logo.
     */
    private void bindLogo(Bitmap bmp) {
        if(bmp != null) {
            setImageBitmap(bmp);
        } else {
            setImageResource(R.drawable.showings_logo_default);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // isInEditMode is true in the layout editor, so the cache singleton is not touched there.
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
