/*
 * Hosts the search tab fragment under an action bar that has up navigation and a help item. While
 * resumed, the activity is the parental-controls PIN dialog handler and has alerts enabled, and
 * onPause undoes both. A usage view is sent once per resumed period, and the time elapsed is
 * reported on pause. A static flag set by closeActivity makes the next onResume finish the
 * activity.
 */
package com.brivivik.whs.app;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.brivivik.whs.R;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.parentalcontrols.PINEntryDialog;
import com.brivivik.whs.views.tabs.SearchTab;

import java.util.Calendar;

public class SearchActivity extends BaseActivity implements ParentalControls.ParentalControlsPINEntryDialogHandler {
	/**
	 * Static, so every instance shares it. onCreate resets it to false, so a close request made
	 * before this instance was created does not end it.
	 */
	public static Boolean _needCloseActivity = false;
    private AlertHandler _alertHandler;
    /**
     * Start time of the current resumed period in milliseconds. A value of 0 means no period is
     * open, so onResume starts timing only until onPause clears it again.
     */
    private long _activationTime = 0;
    
    public static void closeActivity(){
    	_needCloseActivity=true;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
        Fragment contentFragment = Fragment.instantiate(this, SearchTab.class.getName());
        addContentFragment(contentFragment, false);
		
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setBackgroundDrawable(new ColorDrawable(BaseApplication.getAppContext().getResources().getColor(R.color.header_footer_bar)));
        
        setTitle(R.string.tab_search);
        
        _alertHandler = new AlertHandler(this);
        _needCloseActivity=false;
	}
	
    @Override
    public void onResume() {
    	// A close request raised while the activity was in the background takes effect here, when
    	// it returns to the foreground.
    	if(_needCloseActivity)finish();
        super.onResume();
        ParentalControls.getInstance().setDialogHandler(this);
                
        _alertHandler.enableAlerts();
        
        if (_activationTime == 0)
        {
        	UsageTracker.getSharedTracker().sendView("search.tab");
        	_activationTime = Calendar.getInstance().getTimeInMillis();
        }
    }    
    
    @Override
    public void onPause() {
        super.onPause();
        
        ParentalControls.getInstance().setDialogHandler(null);
        _alertHandler.disableAlerts();
        
        // Elapsed time is now minus the start recorded in onResume. It is reported under the
        // stored active_tab value, not under "search.tab".
        UsageTracker.getSharedTracker().sendTimingWithCategory("tab", Calendar.getInstance().getTimeInMillis() - _activationTime,
        		MoxiSharedPreferences.getInstance().getString("active_tab", null), null);
        _activationTime = 0;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			EditText editText = (EditText) findViewById(R.id.search_input_edit);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The soft keyboard is hidden using the search field's window token before the
            // activity finishes.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			finish();
        }
		else if (item.getItemId() == R.id.help)
		{
			AlertHandler.handleHelp(this);
			return true;
		}
		
		// Home falls through to here, so its result is whatever the superclass returns; help
		// returns true itself.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	for (int i = 0; i < menu.size(); i++) {
			updateMenuItemViews(menu.getItem(i));
    	}
    	
		return super.onPrepareOptionsMenu(menu);
    }
	
	private void updateMenuItemViews(MenuItem m) {
		if (m.getItemId() == R.id.help)
		{
			ColorImageHelper.colorize(m.getIcon(), false);
		}
    }	
	
	@Override
	public void onShowPinEntryDialog() {
		// Shown as a DialogFragment tagged "pin_entry_dialog" through the fragment manager.
		PINEntryDialog.newInstance().show(getFragmentManager(), "pin_entry_dialog");
	}

	@Override
	public void onShowPinEntryDialog(int message) {
		PINEntryDialog.newInstance(message).show(getFragmentManager(), "pin_entry_dialog");
	}
}
