package com.brivivik.whs.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import com.brivivik.whs.R;

/**
 * Draws the button CENTERED (horizontally)
 *
 * Assume that the button in the xml has:
 *   - height/width set
 *   - cdvs:button set to the actual button image dawable
 */
public class RadioButtonCenter extends RadioButton
{
  private Drawable _buttonDrawable;

  public RadioButtonCenter(Context context, AttributeSet attrs)
  {
     super(context, attrs);

     TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0, 0);

     // This will remove the enclosing rectangle
     // If not set, the button will be drawn in the top left corner
     setButtonDrawable(android.R.color.transparent);

     // Set after the transparent drawable above, because the setButtonDrawable override
     // replaces _buttonDrawable with any non-null drawable.
     setButtonDrawable(a.getDrawable(R.styleable.CompoundButton_android_button));

     a.recycle();
  }

  /**
   * Does not call super, so the base class never draws its own button. A null drawable is ignored
   * and the current one is kept.
   */
  @Override public void setButtonDrawable(Drawable d)
  {
    if (d != null)
    {
      if (_buttonDrawable != null)
      {
        _buttonDrawable.setCallback(null);
        unscheduleDrawable(_buttonDrawable);
      }

      d.setCallback(this);
      d.setState(getDrawableState());
      d.setVisible(getVisibility() == VISIBLE, false);
      _buttonDrawable = d;
      _buttonDrawable.setState(null);
      // The view is at least as tall as the drawable's intrinsic height.
      setMinHeight(_buttonDrawable.getIntrinsicHeight());
    }
  }

  /**
   * super.onDraw is not called, so only the drawable is painted and no label text.
   */
  @Override protected void onDraw(Canvas canvas)
  {
    if (_buttonDrawable != null)
    {
      // The button drawable (e.g. checkbox/radiobutton) needs to know the state around it so that its
      // image can be updated to highlighted when the view changes state
      _buttonDrawable.setState(getDrawableState());

      // Only BOTTOM and CENTER_VERTICAL move the drawable; any other gravity draws it at y = 0.
      // For example, height 60 and drawable 40 gives y = 10 when centered.
      final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;

      final int drawableHeight = _buttonDrawable.getIntrinsicHeight();

      int y = 0;

      switch (verticalGravity)
      {
        case Gravity.BOTTOM:
          y= getHeight() - drawableHeight;
          break;

        case Gravity.CENTER_VERTICAL:
          y = (getHeight() - drawableHeight) / 2;
          break;
      }

      final int drawableWidth = _buttonDrawable.getIntrinsicWidth();

      // This is what centers it horizontally instead of being on the far left
      int x = (getWidth() - drawableWidth)/2;

      // Drawn at intrinsic size, never scaled. A drawable wider than the view gets a negative x
      // and is clipped on both sides.
      _buttonDrawable.setBounds(x, y, x + drawableWidth, y + drawableHeight);

      _buttonDrawable.draw(canvas);
    }
  }

  @Override public Drawable getButtonDrawable()
  {
    return _buttonDrawable;
  }
}
