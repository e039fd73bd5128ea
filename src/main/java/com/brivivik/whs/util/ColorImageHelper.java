/*
 * Tints drawables and bitmaps with either the app's brand color or an unselected mask color.
 * colorize puts a SRC_ATOP color filter on the base layer, which is the first layer of a layer
 * list or of the current state's layer list. It returns the drawable it was given, so the whole
 * composite shows the tinted base. colorizeWithFilter tints the whole drawable instead, and
 * colorizeStateDrawable redraws a decoded resource bitmap through a lighting filter into a new
 * bitmap. colorizeFastScrollThumb reaches a list's fast-scroll thumb by reflection and swaps in a
 * tinted fastscroll_thumb drawable.
 */
package com.brivivik.whs.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

import java.lang.reflect.Field;

/**
 *  Helper class which colorize images like previews in this case to brand color
 */
public class ColorImageHelper {
    /**
     * Both colors are read through the application context, so this works without a view or
     * activity.
     */
    public static int getResourceColor(boolean useBrandColor) {
        Resources resources = BaseApplication.getAppContext().getResources();
        return  useBrandColor ? BaseApplication.getBrandColor() : resources.getColor(R.color.unselected_image_mask_color);
    }

    public static Drawable colorize(Drawable drawable, boolean useBrandColor) {
        return colorize(drawable,getResourceColor(useBrandColor) );
    }


    /**
     * SRC_ATOP keeps the layer's own alpha and replaces the color of every visible pixel, so the
     * shape stays and only its color changes. The caller gets back the outer drawable, not the
     * layer that was filtered.
     */
    public static Drawable colorize(Drawable drawable, int color) {
        Drawable mask = getBaseLayer(drawable);
        // Without mutate, the filter would land on the constant state shared by every drawable
        // loaded from the same resource, and all of them would change color.
        mask.mutate();
        mask.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        return (drawable);
    }

    public static void colorizeWithFilter(Drawable drawable,  boolean useBrandColor) {
        if (useBrandColor) {
            drawable.setColorFilter(new PorterDuffColorFilter(getResourceColor(true), PorterDuff.Mode.SRC_ATOP));
        } else {
            // Passing null removes any filter set earlier, which restores the untinted image.
            drawable.setColorFilter(null);
        }
    }

    public static void colorizeWithFilter(Drawable drawable, int color) {
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    }

    /**
     * Each RGB channel becomes channel * multiplier / 255 + addColor's channel, clamped to 255,
     * and alpha is kept. For example, a red channel of 0x80 with addColor red 0x40 becomes 0xC0.
     * The image only gets lighter, and a channel already at 255 stays at 255.
     */
    public static Drawable colorizeStateDrawable(Context context,int resourceId, int addColor)
    {
        // Get image
        Bitmap originalImage = BitmapFactory.decodeResource( context.getResources(),resourceId );
        Bitmap resultBitmap = Bitmap.createBitmap( originalImage.getWidth( ),
                originalImage.getHeight( ),
                Bitmap.Config.ARGB_8888);

        // Setup new Canvas based on the original image
        Canvas newCanvas = new Canvas( resultBitmap );

        // Create & set Color Filter on a new Paint object
        final Paint metalicPaint = new Paint();
        // Each RGB byte of the multiplier is 0xff, so the multiply step leaves every channel
        // unchanged. LightingColorFilter ignores the alpha byte, so only the added color has an
        // effect.
        int myColor = 0x00ffffff;

        // Paint or Fill then redraw image
        metalicPaint.setColorFilter(new LightingColorFilter(myColor, addColor));
        // Drawing at the origin with no scaling keeps the result pixel for pixel the same size as
        // the source.
        newCanvas.drawBitmap(originalImage, 0f, 0f, metalicPaint);

        return new BitmapDrawable(context.getResources(),  resultBitmap );
    }

    /**
     * Precondition: for a StateListDrawable, the drawable for the current state must be a
     * LayerDrawable, otherwise the cast throws ClassCastException. Any other drawable is returned
     * as is and tinted whole.
     */
    private  static  Drawable getBaseLayer(Drawable drawable){
        Drawable base = null;
        if (drawable instanceof StateListDrawable){
            StateListDrawable stateListDrawable = (StateListDrawable) drawable;
            LayerDrawable layerDrawable =  (LayerDrawable) stateListDrawable.getCurrent();
            base = layerDrawable.getDrawable(0);
        } else if (drawable instanceof LayerDrawable){
            LayerDrawable layerDrawable =  (LayerDrawable) drawable;
            base = layerDrawable.getDrawable(0);
        } else{
            base = drawable;
        }
        return base;
    }


    /**
     * Both arguments are resource ids, one for a drawable and one for a color.
     */
    public static Drawable getColorizedDrawable( int drawable, int color){
        return colorize(BaseApplication.getAppContext().getResources().getDrawable(drawable), BaseApplication.getAppContext().getResources().getColor(color));
    }

    /**
     * Reaches private AbsListView fields by reflection, and the names depend on the API level. The
     * scroller field is "mFastScroll" from LOLLIPOP on and "mFastScroller" before that. From API 19
     * the thumb is an ImageView in "mThumbImage"; before that it is a Drawable in
     * "mThumbDrawable". Any failure is caught and printed, and the thumb stays as it was.
     */
    public static void colorizeFastScrollThumb(ListView list){
        try{
            String scrollerName = "mFastScroller";
            if ( Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
                scrollerName = "mFastScroll";
            }
            Field field = AbsListView.class.getDeclaredField(scrollerName);
            field.setAccessible(true);
            Object indexscroller = field.get(list);
            String thumbName = "mThumbDrawable";
            if (Build.VERSION.SDK_INT >= 19) {
                thumbName = "mThumbImage";
            }
            // The thumb field is looked up on the declared type of the scroller field, not on the
            // runtime class of the object it holds.
            Field thumb = field.getType().getDeclaredField(thumbName);
            thumb.setAccessible(true);
            if (Build.VERSION.SDK_INT >= 19) {
                ImageView imageView = (ImageView) thumb.get(indexscroller);
                // The ImageView the scroller already holds is kept, and only its image is
                // replaced, so writing it back stores the same object.
                imageView.setImageDrawable(colorize(list.getResources().getDrawable(R.drawable.fastscroll_thumb),true));
                thumb.set(indexscroller,imageView);
            } else {
                Drawable tumbDrawable = (Drawable)thumb.get(indexscroller);
                tumbDrawable = colorize(list.getResources().getDrawable(R.drawable.fastscroll_thumb),true);
                thumb.set(indexscroller,tumbDrawable);
            }
        }catch (Exception e){
            e.printStackTrace();

        }
    }





}
