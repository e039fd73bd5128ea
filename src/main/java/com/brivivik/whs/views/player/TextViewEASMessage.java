/*
 * Shows a one-line text message inside a layout and plays an animation on its text while the
 * message is visible. showMessage sets the text, makes the view visible and starts the animation.
 * hideMessage hides the view, stops the animation and clears the text, and updateTextMessage swaps
 * only the text.
 */
package com.brivivik.whs.views.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

public class TextViewEASMessage extends LinearLayout {

    private TextView _textViewText;
    private Animation _easTextAnimation;

    public TextViewEASMessage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inflates the message layout into this view and loads the text animation once, for reuse on
     * every showMessage.
     */
    public TextViewEASMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.eas_msg_text_layout, this);
        _textViewText = (TextView) findViewById(R.id.textViewText);
        _easTextAnimation = AnimationUtils.loadAnimation(BaseApplication.getAppContext(), R.anim.eas_move_text);
    }

    public TextViewEASMessage(Context context) {
        super(context);
    }

    public void showMessage(String message) {
        _textViewText.setText(message);
        this.setVisibility(TextViewEASMessage.VISIBLE);
        _textViewText.startAnimation(_easTextAnimation);
        this.setVisibility(TextViewEASMessage.VISIBLE);
    }

    public void hideMessage() {
        this.setVisibility(TextViewEASMessage.GONE);
        // Clearing the animation stops it, so the next showMessage starts it again from the
        // beginning.
        _textViewText.clearAnimation();
        _textViewText.setText("");
    }

    /**
     * Changes only the text; visibility and any running animation stay as they are.
     */
    public void updateTextMessage(String message) {
        _textViewText.setText(message);
    }

}
