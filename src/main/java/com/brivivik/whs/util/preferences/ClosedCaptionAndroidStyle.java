/*
 * Reads the closed caption style from the system CaptioningManager on every call and exposes it
 * through IClosedCaptionStyle. It reports the user style's colors, edge settings, font scale and
 * typeface. Each opacity comes from the alpha byte of an ARGB color and is rounded to two
 * decimals.
 */
package com.brivivik.whs.util.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.accessibility.CaptioningManager;

import com.brivivik.whs.app.BaseApplication;

/**
 * Wrapper class of Android's style settings, to allow Android KitKat 4.4 closed caption to pass the same settings
 * available in older releases of Android to the platform Whs.
 */
public class ClosedCaptionAndroidStyle implements IClosedCaptionStyle {

    @Override
    public int getBackgroundColor() {
        // A fixed 0 has a zero alpha byte, so getBackgroundOpacity always returns 0.
        return 0;
    }

    @Override
    public float getBackgroundOpacity() {
        int rgb = getBackgroundColor();
        // The mask is needed because >> sign-extends a negative ARGB int. For example, 0x80FFFFFF
        // >> 24 is 0xFFFFFF80, and masking leaves 128.
        int opacityPart = rgb>>24 & 0x000000FF; //first 8 bits associated to transparency
        float opacity = 0.0f;
        if(opacityPart != 0) {
            // For alpha 128: 128/255 is 0.50196, times 100 is 50.196, which rounds to 50, and
            // dividing by 100 gives 0.5. Alpha 255 gives 1.0.
            opacity = Math.round(((opacityPart/255.0f)*100.0f)) / 100.0f;
        }
        return opacity;
    }

    @Override
    public int getTextColor() {
        CaptioningManager.CaptionStyle style = getCurrentStateCC().getUserStyle();
        Log.i("CC", "text color: " + style.foregroundColor);
        return style.foregroundColor;
    }

    @Override
    public float getTextOpacity() {
        int rgb = getTextColor();
        int opacityPart = rgb>>24 & 0x000000FF;
        Log.i("CC", "text opacity: " + opacityPart);
        float opacity = 0.0f;
        if(opacityPart != 0) {
            opacity = Math.round(((opacityPart/255.0f)*100.0f)) / 100.0f;
        }
        return opacity;
    }

    @Override
    public float getTextSize() {
        CaptioningManager manager  = getCurrentStateCC();
        // Returns the user's font scale multiplier, not a point size.
        return manager.getFontScale();
    }

    @Override
    public String getFontFamily() {
        CaptioningManager.CaptionStyle style = getCurrentStateCC().getUserStyle();
        Typeface typeface = style.getTypeface();

        // NORMAL is used when the style has no typeface.
        String fontFamily = ClosedCaptionFontStyle.NORMAL.getLabel();

        if (typeface != null) {
            if (typeface.equals(Typeface.DEFAULT)) {
                fontFamily = ClosedCaptionFontStyle.NORMAL.getLabel();
            } else if (typeface.equals(Typeface.MONOSPACE)) {
                fontFamily = ClosedCaptionFontStyle.MONOSPACE.getLabel();
            } else if (typeface.equals(Typeface.SANS_SERIF)) {
                fontFamily = ClosedCaptionFontStyle.SANS_SERIF.getLabel();
            } else if (typeface.equals(Typeface.SERIF)) {
                fontFamily = ClosedCaptionFontStyle.SERIF.getLabel();
            } else {
                // Any typeface other than the four system ones is reported as condensed.
                fontFamily = ClosedCaptionFontStyle.SANS_SERIF_CONDENSED.getLabel();
            }
        }

        return fontFamily;
    }

    @Override
    public int getEdgeType() {
        CaptioningManager.CaptionStyle style = getCurrentStateCC().getUserStyle();
        // Returns the raw CaptionStyle edge type constant without translating it.
        return style.edgeType;
    }

    @Override
    public int getEdgeColor() {
        CaptioningManager.CaptionStyle style = getCurrentStateCC().getUserStyle();
        return style.edgeColor;
    }

    @Override
    public int getTextHighlightColor() {
        CaptioningManager.CaptionStyle style = getCurrentStateCC().getUserStyle();
        // The highlight color is the style's backgroundColor, the color drawn behind the text.
        return style.backgroundColor;
    }

    @Override
    public float getTextHighlightOpacity() {
        int rgb = getTextHighlightColor();
        int opacityPart = rgb>>24 & 0x000000FF;//first 8 bits associated to transparency
        float opacity = 0.0f;
        if(opacityPart != 0) {
            opacity = Math.round(((opacityPart/255.0f)*100.0f)) / 100.0f;
        }
        return opacity;
    }

    /**
     * Retrieves a reference to the current Closed captioning setting loaded in the system
     * @return
     */
    private CaptioningManager getCurrentStateCC() {
        // Fetched from the application context on each call, so every getter reflects the current
        // system setting.
        return (CaptioningManager)BaseApplication.getAppContext().getSystemService(Context.CAPTIONING_SERVICE);
    }
}
