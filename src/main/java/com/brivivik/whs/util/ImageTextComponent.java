/*
 * A compound view that inflates its own layout and shows either a colorized drawable or a
 * brand-colored line of text, never both at once. Callers may call setOnlyText first to force the
 * text branch, then call setValue, which picks the branch and switches visibility through the two
 * private helpers.
 */
package com.brivivik.whs.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

public class ImageTextComponent extends LinearLayout {

    LinearLayout _containerImageView;
    TextView _textView;
    ImageView _imageView;
    private boolean _onlyText = false;

    public ImageTextComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the layout with this view as its root, so the children looked up below belong
        // to this component; moved after the lookups, they would return null.
        inflate(context, R.layout.image_text_component_layout, this);

        _containerImageView = (LinearLayout) findViewById(R.id.image_text_component_image_view_container);
        _textView = (TextView) findViewById(R.id.image_text_component_text_view_title);
        _textView.setTextColor(BaseApplication.getBrandColor());

        _imageView = (ImageView) findViewById(R.id.image_text_component_image_view);
    }

    private void hideTextView()
    {
        _textView.setVisibility(GONE);
        _containerImageView.setVisibility(VISIBLE);
        _textView.setText("");
    }

    private void showTextView(String text)
    {
        _containerImageView.setVisibility(GONE);
        _textView.setText(text);
        _textView.setVisibility(VISIBLE);
    }

    public void setOnlyText(Boolean onlyTextMode)
    {
        // A null value keeps the text-only mode enabled
        _onlyText = !Boolean.FALSE.equals(onlyTextMode);
    }

    /**
     * A resourceImage of 0 means no image and falls back to text, as does text-only mode;
     * otherwise the drawable is colorized with color and the text is cleared and hidden.
     */
    public void setValue(String text, int resourceImage, int color)
    {
        if(!_onlyText)
        {
            if(resourceImage != 0)
            {
                Drawable drawable = BaseApplication.getAppContext().getResources().getDrawable(resourceImage);
                ColorImageHelper.colorize(drawable, color);
                _imageView.setImageDrawable(drawable);
                hideTextView();
            }
            else
            {
                showTextView(text);
            }
        }
        else
        {
            showTextView(text);
        }
    }

}
