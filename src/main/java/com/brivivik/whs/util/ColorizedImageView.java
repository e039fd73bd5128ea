/*
 * An ImageView that reads a color from its XML attributes and, if that color is nonzero, tints the
 * image set in the layout through ColorImageHelper.colorize. Tinting happens once in the
 * constructor, so images set later are not tinted.
 */
package com.brivivik.whs.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivivik.whs.R;

public class ColorizedImageView extends ImageView {

    private int mColorizaColor = 0;

    public ColorizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if(attrs != null){
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.ColorizedImageView,
                    0,
                    0
            );

            try {
                // The default of 0 means "no tint", so transparent black can never be used as a
                // tint color.
                mColorizaColor = a.getColor(0,0);
                colorizeImage();
            } finally {
                a.recycle();
            }
        }
    }

    private void colorizeImage(){
        if(mColorizaColor != 0){
            setImageDrawable(ColorImageHelper.colorize(getDrawable(),mColorizaColor));
        }
    }
}
