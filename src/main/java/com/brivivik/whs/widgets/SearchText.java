/*
 * Edit text that passes the release of the BACK key to a single listener before the input method
 * handles it. It never consumes that event, so the keyboard still closes.
 */
package com.brivivik.whs.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class SearchText extends EditText
{
  private OnKeyPreImeListener _listener;

  public SearchText(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public SearchText(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public SearchText(Context context)
  {
    super(context);
  }

  @Override public boolean onKeyPreIme(int keyCode, KeyEvent event)
  {
    // Only the release of BACK is reported; its press, and every other key, goes to the default
    // handling.
    if (keyCode == KeyEvent.KEYCODE_BACK
        && event.getAction() == KeyEvent.ACTION_UP)
    {
      if (_listener != null)
      {
        // The listener's return value is ignored; the result is always false.
        _listener.onKeyPreIme(keyCode, event);
      }

      // NOTE: the event is not consumed, so the keyboard is still dismissed as usual
      return false;
    }

    return super.onKeyPreIme(keyCode, event);
  }

  public void addOnKeyPreImeListener(OnKeyPreImeListener listener)
  {
    // Replaces any earlier listener, and passing null stops the reports.
    _listener = listener;
  }

  public interface OnKeyPreImeListener
  {
    boolean onKeyPreIme(int keyCode, KeyEvent event);
  }
}
