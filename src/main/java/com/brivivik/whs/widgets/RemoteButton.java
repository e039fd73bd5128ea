/*
 * Image button for a remote control that reads its identity, its name and a button kind from
 * custom XML attributes when it is constructed. The three boolean attributes become one
 * RemoteButtonType through a fixed precedence. The getters only expose what was read. With the
 * context-only constructor, or in edit mode, nothing is read and every getter returns null.
 */
package com.brivivik.whs.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.brivivik.whs.R;

public class RemoteButton extends ImageButton
{
  public enum RemoteButtonType
  {
    NONE,
    GOTO,
    MWS,
    HOLD
  }

  private String _buttonName;
  private String _identity;
  private RemoteButtonType _type;

  public RemoteButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    init(attrs);
  }

  public RemoteButton(Context context, AttributeSet attrs) {
    super(context, attrs);

    init(attrs);
  }

  public RemoteButton(Context context) {
    // init is not called here, so the name, identity and type all stay null.
    super(context);
  }

  public String getButtonName()
  {
    return _buttonName;
  }

  public String getIdentity()
  {
    return _identity;
  }

  public RemoteButtonType getRemoteButtonType()
  {
    return _type;
  }

  private void init(AttributeSet attrs)
  {
    // In the layout editor preview no attributes are read, and the fields stay null.
    if (isInEditMode())
      return;

    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RemoteButton);

    _identity = a.getString(R.styleable.RemoteButton_identity);
    _buttonName = a.getString(R.styleable.RemoteButton_buttonName);

    // Each flag defaults to false when the attribute is absent.
    boolean goTo = a.getBoolean(R.styleable.RemoteButton_gotobutton, false);
    boolean mws = a.getBoolean(R.styleable.RemoteButton_mwsbutton, false);
    boolean hold = a.getBoolean(R.styleable.RemoteButton_holdbutton, false);

    // Precedence is GOTO, then MWS, then HOLD. For example, mwsbutton and holdbutton both true
    // gives MWS, and no flag set gives NONE.
    if (goTo) _type = RemoteButtonType.GOTO;
    else if (mws) _type = RemoteButtonType.MWS;
    else if (hold) _type = RemoteButtonType.HOLD;
    else _type = RemoteButtonType.NONE;

    // The TypedArray is released once all values have been copied out, and it must not be read
    // afterwards.
    a.recycle();
  }
}
