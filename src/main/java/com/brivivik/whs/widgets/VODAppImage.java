/*
 * Shows a square app icon from the shared ImageCache, keyed by an app id and the VODAPP type, and
 * redraws when the cache reports a change. loadWithId stores the id, registers the view as a
 * listener and binds the current bitmap. imageChanged repeats that lookup, and attach and detach
 * add and remove the listener. An optional TextView placeholder is shown only while no bitmap is
 * available. Call setPlaceholderView before loadWithId so the first bind also updates the
 * placeholder.
 */
package com.brivivik.whs.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.util.IImageChangeListener;
import com.brivivik.whs.util.logging.LogManager;

public class VODAppImage extends ImageView implements IImageChangeListener {
    private static final String TAG = "MyVOD";
    private String _vodAppId;
    /**
     * Optional; while it is null, bindLogo only swaps the image.
     */
    private TextView _placeHolderTv;

    public VODAppImage(Context context) {
        super(context);
    }

    public VODAppImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VODAppImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void imageChanged() {
        if(LogManager.isDebug()) {
            Log.d(TAG, "imageChanged: " + _vodAppId);
        }
        bindLogo(ImageCache.getInstance().getBitmap(_vodAppId, ImageCache.ImageType.VODAPP));
    }

    public void loadWithId(final String vodAppId) {
        _vodAppId = vodAppId;
        ImageCache.getInstance().addListener(this);
        bindLogo(ImageCache.getInstance().getBitmap(_vodAppId, ImageCache.ImageType.VODAPP));
    }

    public void setPlaceholderView(final TextView view) {
        _placeHolderTv = view;
    }

    private void bindLogo(Bitmap bmp) {
        // A null bitmap makes the placeholder VISIBLE next to the default app icon, and a loaded
        // bitmap sets it GONE so it takes no layout space.
        if(_placeHolderTv != null) {
            _placeHolderTv.setVisibility(bmp == null ? View.VISIBLE : View.GONE);
        }

        if(bmp != null) {
            setImageBitmap(bmp);
        } else {
            setImageResource(R.drawable.app_catalog_default_app);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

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

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // ImageView measures first, and its width then becomes the height as well, so a 120 by 80
        // result is stored as 120 by 120 whatever the height spec allowed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // force the image view to always be as a square
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    public String getImageId() {
        return _vodAppId;
    }

    @Override
    public ImageCache.ImageType getImageType() {
        return ImageCache.ImageType.VODAPP;
    }
}
