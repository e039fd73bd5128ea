/*
 * An image view that shows the cached program poster for a program id and refreshes itself when
 * the image cache reports a change. setProgramId registers with the ImageCache singleton and binds
 * the current bitmap, and imageChanged reads it again. An optional TextView, set through
 * setProgramName, is made visible while no bitmap is available and hidden once one is bound. The
 * view also registers on attach and unregisters on detach.
 */
package com.brivivik.whs.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.model.guide.img.ImageCache.ImageType;
import com.brivivik.whs.util.IImageChangeListener;
import com.brivivik.whs.util.logging.LogManager;

public class ProgramImage extends ImageView implements IImageChangeListener {
    private static final String TAG = "ProgramImage";
    private String _programId;
    private TextView _programName;
    
    public ProgramImage(Context context) {
        super(context);
    }

    public ProgramImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProgramImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Registering here as well as in onAttachedToWindow means a view given an id before it is
     * attached still receives cache updates.
     */
    public void setProgramId(String programId) {
        _programId = programId;
        ImageCache.getInstance().addListener(this);
        bindPoster(ImageCache.getInstance().getBitmap(_programId, ImageType.PROGRAM));
    }
    
    @Override
    public void imageChanged() {
        if (LogManager.isDebug())
            Log.d(TAG, "imageChanged: " + _programId);
        
        bindPoster(ImageCache.getInstance().getBitmap(_programId, ImageType.PROGRAM));
    }

    /**
     * A null bitmap does not clear the image already shown; it only makes the name label visible.
     */
    private void bindPoster(Bitmap bitmap) {
        if (bitmap != null) {
            setImageBitmap(bitmap);
            if (_programName != null) {
                _programName.setVisibility(View.INVISIBLE);
            }
        } else {
            if (_programName != null) {
                _programName.setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // isInEditMode is true in layout editor previews, where the cache singleton is left alone.
        if (!isInEditMode()) {
            // add listener inside as well
            ImageCache.getInstance().addListener(this);
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode()) {
            // Unregistering stops callbacks to a view that is off screen. The id is kept, so on
            // reattach the attach-time registration resumes updates.
            ImageCache.getInstance().removeListener(this);
        }
    }

    public TextView get_programName() {
        return _programName;
    }

    public void setProgramName(TextView _programName) {
        this._programName = _programName;
    }

    /**
     * The id and type reported here are the same arguments this view passes to getBitmap.
     */
    @Override
    public String getImageId() {
        return _programId;
    }

    @Override
    public ImageType getImageType() {
        return ImageType.PROGRAM;
    }
}
