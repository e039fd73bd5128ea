package com.brivivik.whs.views.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.whs.app.MoxiDefaults;

/**
 * Draws its text twice, first as a stroke in _strokeColor and then filled in its own colors, which
 * gives an outlined look. It also sizes an optional companion box around itself.
 */
public class CCMockTextView extends TextView {

    private static final String TAG = CCMockTextView.class.getSimpleName();
    /**
     * Until setStrokeStyleColor is called this is 0, which is fully transparent, so the outline
     * pass shows nothing.
     */
    private int _strokeColor;
    private final int INCREMENT_WIDTH = 35;
    private final int INCREMENT_HEIGHT_PHONE = 30;
    private final int INCREMENT_HEIGHT_TABLET = 20;
    private final int WIDTH_OUTLINE_STYLE = 5;
    private int _timeDrawing = 0;

    private LinearLayout _myBox;

    public CCMockTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Save the current text color for later
        ColorStateList textColor = getTextColors();

        // Get the paint of this TextView for later
        TextPaint paint = getPaint();

        // Set the style and color we want for the outer text
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeMiter(10);
        // The stroke pass paints in the current text color, so the color is swapped here and
        // restored before the fill pass.
        setTextColor(_strokeColor);
        paint.setStrokeWidth(WIDTH_OUTLINE_STYLE);

        // Draw the outer text
        super.onDraw(canvas);

        // Set the style for the inner text
        paint.setStyle(Paint.Style.FILL);
        // Restoring the saved ColorStateList, not a single int, keeps any state-dependent colors.
        setTextColor(textColor);

        // Set the text color back to what it was and draw it again
        super.onDraw(canvas);

        // Only the first two draws resize the box, because setLayoutParams requests a new layout
        // and doing it on every draw would keep scheduling more.
        if (_timeDrawing < 2) {
            updateBox();
        }
    }

    public void setMyBox (LinearLayout myBox) {
        _myBox = myBox;
    }

    /**
     * The box's parent must be a RelativeLayout or the cast fails. With no box set, only the
     * counter changes.
     */
    private void updateBox() {
        _timeDrawing++;
        Log.d(TAG, "updateBox()");
        if (_myBox != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _myBox.getLayoutParams();
            // For example, 200x40 text gives a 235x70 box on a phone and 235x60 on a tablet.
            lp.height = getHeight() + (MoxiDefaults.defaults().isPhone() ? INCREMENT_HEIGHT_PHONE : INCREMENT_HEIGHT_TABLET);
            lp.width = getWidth() + INCREMENT_WIDTH;
            _myBox.setLayoutParams(lp);
        }
    }

    public void setStrokeStyleColor(int color) {
        _strokeColor = color;
    }
}
