/*
 * A Preference whose row carries a text widget that behaves like a button. XML attributes give the
 * widget text, gravity, pressed background and title color. onBindView applies them each time the
 * row is bound and installs a touch listener only when a click listener was already registered.
 * The touch listener draws a pressed look on down, restores the normal look on any other action,
 * and on up calls the listener and performClick. setWidgetTitle and setWidgetEnabled only change
 * fields: the title shows at the next bind, and the enabled flag takes effect at the next touch.
 */
package com.brivivik.whs.views.settings.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.views.utils.settings.HelperMoxiPreferences;

public class ButtonPreference extends Preference
{
    View.OnClickListener _listener;
    private TextView _titleView;
    private TextView _widgetButton;
    private String   _widgetText;
    private int      _widgetGravity    = -1;              // -1 keeps the layout's gravity
    private int      _drawableBgFocused = 0;
    private int      _textColor = 0;
    private Context _context;
    /**
     * Gates CustomTouchListener: when false, touches are swallowed with no pressed look and no
     * click.
     */
    boolean _isWidgetEnabled;

    public ButtonPreference(Context context) { super(context); _context = context; _isWidgetEnabled = true; }

    public ButtonPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _context = context;
        _isWidgetEnabled = true;
        // The indices assume the styleable's attribute order: 0 pressed background, 1 title color,
        // 2 widget text, 3 gravity.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.button_preference);
        _widgetText = a.getString(2);
        _widgetGravity = a.getInt(3, -1);
        _drawableBgFocused = a.getResourceId(0, 0);
        _textColor = a.getColor(1, 0);
        a.recycle();
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        // The default button layout is used only when XML gave no widget layout.
        if (getWidgetLayoutResource() == 0) {
            setWidgetLayoutResource(R.layout.preference_button);
        }
        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        HelperMoxiPreferences.updateCustomLayoutWithCorrectBrandColor(view);
        _titleView = (TextView)view.findViewById(android.R.id.title);
        // A color of 0 means none was given, so the layout's title color stays.
        if (_textColor != 0)
            _titleView.setTextColor(_textColor);
        _widgetButton = (TextView)view.findViewById(R.id.widget_button);
        if (_widgetButton != null)
        {
            _widgetButton.setTextColor(BaseApplication.getBrandColor());
            if (_widgetText != null)
                _widgetButton.setText(_widgetText);
            if (_widgetGravity != -1)
                _widgetButton.setGravity(_widgetGravity);
            // The touch listener goes on the whole row, not just the widget, and only if
            // setWidgetOnClickListener ran before this bind.
            if (_listener != null)
                view.setOnTouchListener(new CustomTouchListener());
        }
        updateTextViews(view);
    }

    /**
     * Forces the summary to a single medium-size line that is cut with an ellipsis at the end.
     */
    private void updateTextViews(View view)
    {
        TextView summaryView = (TextView)view.findViewById(android.R.id.summary);
        if (summaryView != null)
        {
            summaryView.setTextAppearance(_context, android.R.style.TextAppearance_Medium);
            summaryView.setEllipsize(TextUtils.TruncateAt.END);
            summaryView.setHorizontallyScrolling(false);
            summaryView.setSingleLine(true);
        }
    }

    public void setFocusedColor(int color) { _textColor = color; }

    /**
     * Stored as a string and applied at the next onBindView.
     */
    public void setWidgetTitle(CharSequence title) { _widgetText = title.toString(); }

    public void setWidgetTitle(int id) { setWidgetTitle(_context.getResources().getString(id)); }

    public void setWidgetEnabled(boolean enabled) { _isWidgetEnabled = enabled; }

    public boolean isWidgetEnabled() { return _isWidgetEnabled; }

    public void setWidgetOnClickListener(View.OnClickListener listener) { _listener = listener; }

    private class CustomTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View preference, MotionEvent event)
        {
            int action = event.getActionMasked();
            if (_isWidgetEnabled)
            {
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                        if (_widgetButton != null)
                            _widgetButton.setTextColor(Color.WHITE);
                        if (_drawableBgFocused != 0)
                            preference.setBackgroundResource(_drawableBgFocused);
                        else
                            preference.setBackground(HelperMoxiPreferences.getFocusedDrawable());
                        if (_textColor != 0)
                            _titleView.setTextColor(Color.WHITE);
                        return true;
                    // default sits before ACTION_UP, so MOVE, CANCEL and the rest restore the
                    // normal look, but only UP fires the click. Every path returns true, so the
                    // row takes the whole gesture.
                    default:
                    case MotionEvent.ACTION_UP:
                        if (_widgetButton != null)
                            _widgetButton.setTextColor(BaseApplication.getBrandColor());
                        preference.setBackgroundResource(R.drawable.default_backgound_preference);
                        if (_textColor != 0)
                            _titleView.setTextColor(_textColor);
                        if (action == MotionEvent.ACTION_UP)
                        {
                            if (_listener != null)
                                _listener.onClick(preference);
                            // Runs after the widget listener, so both it and the view's own click
                            // handling fire for one tap.
                            preference.performClick();
                        }
                        return true;
                }
            }
            // When the widget is disabled, touches are still consumed, so the row does not react
            // at all.
            return true;
        }
    }
}
