/*
 * A compound control that pairs a main text button with an arrow button, both inflated into this
 * LinearLayout. Each button runs its own Runnable when clicked, and an unset Runnable makes that
 * click do nothing. The arrow can be hidden. On non-phone devices, hiding the arrow gives the
 * container right padding, and onConfigurationChanged reapplies that padding when the
 * configuration changes.
 */
package com.brivivik.whs.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.util.ColorImageHelper;

public class DropDownButton extends LinearLayout implements View.OnClickListener {
	private Runnable _mainRunnable;
	private Runnable _moreRunnable;
	private Button _mainButton;
	private ImageButton _moreButton;
	private LinearLayout _container;
	
	public DropDownButton(Context context, AttributeSet attr) {
		super(context, attr);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's views directly to this control, so
		// content is this view and the lookups below search its children.
		View content = inflater.inflate(R.layout.drop_down_button, this);

		_mainButton = (Button) content.findViewById(R.id.drop_down_main_button);
		_mainButton.setTextColor(BaseApplication.getBrandColor());
		_mainButton.setOnClickListener(this);
		
		_moreButton = (ImageButton) content.findViewById(R.id.drop_down_more_button);
		_moreButton.setOnClickListener(this);
		
		_container = (LinearLayout) content.findViewById(R.id.drop_down_container);
		
		initDropDownButtons();
	}
	
	/**
	 * Both entries use the same brand-colored arrow, so the arrow looks identical whether pressed
	 * or not. The empty state set matches any state and must come after the pressed entry, because
	 * StateListDrawable uses the first entry that matches.
	 */
	private void initDropDownButtons() {
        Drawable dopDownButtonArrow = ColorImageHelper.colorizeStateDrawable(getContext(),
                R.drawable.overlay_player_dopdown_arrow,
                BaseApplication.getBrandColor());
        StateListDrawable pressedDrawbale = new StateListDrawable();
        pressedDrawbale.addState(new int[]{android.R.attr.state_pressed}, dopDownButtonArrow);
        pressedDrawbale.addState(new int[] {}, dopDownButtonArrow);
        _moreButton.setImageDrawable(pressedDrawbale);
	}
	
	public void setButtonClickRunnable(Runnable main) {
		_mainRunnable = main;
	}
	
	public void setDropDownButtonRunnable(Runnable more) {
		_moreRunnable = more;
	}
	
	@Override
	public void onClick(View view) {
		// Views are compared by identity, since this listener is registered only on the two
		// buttons.
		if (view == _mainButton) {
			if (_mainRunnable != null) {
				_mainRunnable.run();
			}
		} else if (view == _moreButton) {
			if (_moreRunnable != null) {
				_moreRunnable.run();
			}
		}
	}

	/**
	 * GONE makes the hidden arrow take no layout space. On phones the padding is left as it is.
	 */
	public void setDropDownHidden(boolean hide) {
	    _moreButton.setVisibility(hide ? View.GONE : View.VISIBLE);
	    if (!MoxiDefaults.defaults().isPhone()) {
    	    int paddingRight = getResources().getDimensionPixelOffset(R.dimen.paddig_rigth_drop_down_button_container);
    	    
    	    if (hide) {
    	        _container.setPadding(0, 0, paddingRight, 0);
    	    } else {
    	        _container.setPadding(0, 0, 0, 0);
    	    }
	    }
	}
	
	public void setButtonText(int id) {
	    setButtonText(getContext().getResources().getString(id));
	}
	
	public void setButtonText(String text) {
	    _mainButton.setText(text);
	}
	
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // update padding
        if (!MoxiDefaults.defaults().isPhone() && _moreButton.getVisibility() == View.GONE) {
            int paddingRight = getResources().getDimensionPixelOffset(R.dimen.paddig_rigth_drop_down_button_container);
            _container.setPadding(0, 0, paddingRight, 0);
        }
    }
}
