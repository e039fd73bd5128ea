/*
 * Renders a live closed-caption preview inside a preference category. onCreateView finds the
 * sample CCMockTextView and its surrounding box, links them so the text can size the box, then
 * calls updateView. updateView takes the custom or the default style from the ClosedCaption
 * singleton and applies text, edge, background and highlight settings to the two views in turn.
 */
package com.brivivik.whs.views.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.preferences.ClosedCaption;
import com.brivivik.whs.util.preferences.IClosedCaptionStyle;

public class CCPreferenceCategory extends PreferenceCategory {

    private CCMockTextView _ccText;
    private LinearLayout _box;

    public CCPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView (View view) {
        super.onBindView(view);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        View myView = super.onCreateView(parent);
        // The inflated layout must contain both ids, because the casts and the setMyBox call below
        // depend on them.
        _ccText = (CCMockTextView) myView.findViewById(R.id.prf_closed_caption_example_text);
        _box = (LinearLayout) myView.findViewById(R.id.prf_closed_caption_text_box);
        _ccText.setMyBox(_box);
        updateView();
        return myView;
    }

    /**
     * Needs onCreateView to have run first, since every apply step dereferences _ccText or _box. A
     * null style leaves the preview untouched.
     */
    public void updateView() {
        IClosedCaptionStyle style;
        if (ClosedCaption.getInstance().isStyleChanged())
            style = ClosedCaption.getInstance().getCustomStatus();
        else
            style = ClosedCaption.getInstance().getDefaultStatus();
        if (style != null) {
            appalyTextFilters(style);
            applyEdgeFilters(style);
            applyBackgroundFilters(style);
            applyTHFilters(style);
        }
    }

    private void appalyTextFilters(IClosedCaptionStyle style) {
        //Color
        _ccText.setTextColor(style.getTextColor());

        //Size
        int[] textList = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_text_size);
        // The saved size is a real value. It is mapped to a position, and the display size at that
        // same position in the other array is used, so the two arrays must line up in length.
        int indexSelected = getIndexSelected(style.getTextSize());
        _ccText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textList[indexSelected]);

        //Font Family
        String fontFamily = style.getFontFamily();
        // The NORMAL label keeps the current typeface. Any other label is passed to
        // Typeface.create as a family name.
        if ( !IClosedCaptionStyle.ClosedCaptionFontStyle.NORMAL.getLabel().equals(fontFamily) ) {
            Typeface typeface = Typeface.create(fontFamily, Typeface.NORMAL);
            _ccText.setTypeface(typeface);
        }
    }

    /**
     * Returns the first position whose string parses to exactly textSize, and falls back to 0 when
     * nothing matches or the array is empty. For example, strings "0.5","1.0","1.5" with textSize
     * 1.0 would give 1.
     */
    private int getIndexSelected(float textSize) {
        int index = 0;
        String[] values = BaseApplication.getAppContext().getResources().getStringArray(R.array.pref_cc_array_real_text_size);

        for (int i = 0; i < values.length; i++){
            if (textSize == Float.parseFloat(values[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    private void applyEdgeFilters(IClosedCaptionStyle style) {
        // Type 1 sets the outline colour that CCMockTextView strokes in onDraw. Type 2 adds a
        // shadow built from integer resources. Any other value changes nothing.
        switch (style.getEdgeType()) {
        case 1: // uniform outline
            _ccText.setStrokeStyleColor(style.getEdgeColor());
            break;
        case 2: // drop shadow
            _ccText.setShadowLayer(
                BaseApplication.getAppContext().getResources().getInteger(R.integer.CC_shadowRadius),
                BaseApplication.getAppContext().getResources().getInteger(R.integer.CC_shadowDx),
                BaseApplication.getAppContext().getResources().getInteger(R.integer.CC_shadowDy),
                style.getEdgeColor());
            break;
        default:
            //Nothing to do
            break;
        }
    }

    private void applyBackgroundFilters(IClosedCaptionStyle style) {
        // Only an opacity of exactly zero clears the colour. Otherwise the colour is set and the
        // opacity becomes the alpha of the whole box view.
        if (style.getBackgroundOpacity() == 0.0f)
            _box.setBackgroundColor(Color.TRANSPARENT);
        else {
            _box.setBackgroundColor(style.getBackgroundColor());
            _box.setAlpha(style.getBackgroundOpacity());
        }
    }

    private void applyTHFilters(IClosedCaptionStyle style) {
        if (style.getTextHighlightOpacity() == 0.0f)
            _ccText.setBackgroundColor(Color.TRANSPARENT);
        else {
            _ccText.setAlpha(style.getTextHighlightOpacity());
            _ccText.setBackgroundColor(style.getTextHighlightColor());
        }
    }
}
