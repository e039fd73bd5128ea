/*
 * Shows a preference row with a Switch widget, puts in default row and widget layouts when none
 * are set, and restyles the title on every bind. A Switch toggle goes through callChangeListener
 * before the checked state changes. A tap on the row itself never toggles; it is only passed to an
 * ExternalListener. setTitle(title, useBrandColor) records a flag that updateTextViews reads at
 * the next bind to choose between the brand color and white. An optional focused background comes
 * from the first PCStatusSwitchComponent styleable attribute.
 */
package com.brivivik.whs.views.settings.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.TwoStatePreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.ColorizeBrandColorHelper;

public class PCStatusSwitchComponent extends TwoStatePreference {

    private ExternalListener mExternalListener;

    public interface ExternalListener {
        void onPreferenceClick();
    }

    private class Listener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // When callChangeListener returns false, the Switch is flipped back so the view
            // matches the unchanged preference. Otherwise setChecked on the preference stores the
            // new state.
            if (!callChangeListener(isChecked)) {
                // Listener didn't like it, change it back.
                // CompoundButton will make sure we don't recurse.
                buttonView.setChecked(!isChecked);
                return;
            }

            PCStatusSwitchComponent.this.setChecked(isChecked);
        }
    }

    private final Listener mListener = new Listener();
    /**
     * False by default, so titles are white until setTitle(title, true) is called.
     */
    private Boolean _useBrandColorInTitle = false;
    private Context _context;
    /**
     * A drawable resource id, where 0 means no background is applied in onBindView. Only the
     * two-argument constructor reads it, so the three-argument constructor leaves it 0.
     */
    private int _drawableBgFocused;
    
    public PCStatusSwitchComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _context = context;
    }

    public PCStatusSwitchComponent(Context context, AttributeSet attrs) {
        super(context, attrs);

        _context = context;

        // Index 0 is the first attribute of the PCStatusSwitchComponent styleable. getResourceId
        // returns the default 0 when the attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PCStatusSwitchComponent);
        _drawableBgFocused = a.getResourceId(0, 0);
        a.recycle();
    }

    public PCStatusSwitchComponent(Context context) {
        this(context, null);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        // The defaults apply only when XML or code has not already set a layout, so an explicit
        // layout still wins.
        if (getLayoutResource() == 0) {
            setLayoutResource(R.layout.custom_preference_layout);
        }

        if (getWidgetLayoutResource() == 0) {
            setWidgetLayoutResource(R.layout.custom_layout_switch_pf);
        }
        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        Switch wButton = (Switch) view.findViewById(R.id.toggle_togglebutton);
        // The Switch is looked up in the widget layout, and a row without that id binds with no
        // Switch. The checked state is copied before mListener is attached, so this sync is not
        // handled as a user toggle on a newly created Switch.
        if (wButton != null) {
            //colorizing current switch thumb
            ColorizeBrandColorHelper.setSwitchThumbDrawable(wButton);

            // initial state of the switch
            wButton.setChecked(isChecked());

            //add listener to the Switch check-uncheck
            wButton.setOnCheckedChangeListener(mListener);
        }

        updateTextViews(view);

        if (_drawableBgFocused != 0) {
            view.setBackgroundResource(_drawableBgFocused);
        }
    }

    /* Updates textviews' from the preference item (from super's implementation isn't possible to get control) */
    private void updateTextViews(View view) {
        // Runs after super.onBindView, so this styling replaces what the base class applied: a
        // medium text appearance on one line, cut with an ellipsis at the end.
        TextView wTitleTV = (TextView) view.findViewById(android.R.id.title);
        if (wTitleTV != null) {
            wTitleTV.setTextAppearance(_context, android.R.style.TextAppearance_Medium);
            wTitleTV.setEllipsize(TextUtils.TruncateAt.END);
            wTitleTV.setHorizontallyScrolling(false);
            wTitleTV.setSingleLine(true);

            // Both branches set a color, so a reused row never keeps the color from its previous
            // bind.
            if (_useBrandColorInTitle) {
                wTitleTV .setTextColor(BaseApplication.getBrandColor());
            }
            else {
                wTitleTV.setTextColor(getContext().getResources().getColor(R.color.white));
            }
        }
    }

    @Override
    protected void onClick() {
        // With no external listener set, a row tap does nothing at all.
        if (mExternalListener != null){
            mExternalListener.onPreferenceClick();
        }
    }

    //allows PCStatusSwitchComponent to handle general events directly
    public void setExternalListener(ExternalListener externalListener) {
        mExternalListener = externalListener;
    }

    //allow to set brand color in the item's title
    //param useBrandColor If TRUE, it will have the selected brand color
    public void setTitle(CharSequence title, Boolean useBrandColor) {
        // The flag is set before super.setTitle, so the rebind that the title change triggers
        // already reads the new value.
        _useBrandColorInTitle = useBrandColor;
        super.setTitle(title);
    }
}
