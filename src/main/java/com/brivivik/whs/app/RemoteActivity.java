/*
 * Shows the RemoteTab fragment as the content under an action bar with up navigation and a help
 * item. While resumed, it enables AlertHandler alerts and reports usage. The first resume after
 * each pause sends a "remote.tab" view and records the time. onPause sends the elapsed time as a
 * timing event and resets the clock, so each foreground stretch is logged once.
 */
package com.brivivik.whs.app;

import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.brivivik.whs.R;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.tabs.RemoteTab;

import java.util.Calendar;

public class RemoteActivity extends BaseActivity {
   /**
    * 0 means no view has been logged since the last pause. Otherwise it holds the wall-clock
    * milliseconds at which this activation began.
    */
   private	long _activationTime = 0;
   private	AlertHandler _alertHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remote);
        RemoteTab tab_fragment = (RemoteTab) Fragment.instantiate(this, RemoteTab.class.getName());
        addContentFragment(tab_fragment, false);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setBackgroundDrawable(new ColorDrawable(BaseApplication.getAppContext().getResources().getColor(R.color.header_footer_bar)));

        setTitle(R.string.tab_remote);       

        // Created once here and then switched on and off by onResume and onPause.
        _alertHandler = new AlertHandler(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        _alertHandler.enableAlerts();

        // If we have not already logged a view
        if (_activationTime == 0) {
            // Log the Remote Tab View
            UsageTracker.getSharedTracker().sendView("remote.tab");
            _activationTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        _alertHandler.disableAlerts();

        // Log the duration
        UsageTracker.getSharedTracker().sendTimingWithCategory("tab", Calendar.getInstance().getTimeInMillis() - _activationTime, "remote.tab", null);

        // Reset the activation time.  This will cause an new activation event to be generated next time the tab is used.
        _activationTime = 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int id = item.getItemId();

        if(id == android.R.id.home) {
            // Up navigation just closes the activity and then falls through to super; help returns
            // true directly.
            this.finish();
        }
        else if(id == R.id.help) {
            AlertHandler.handleHelp(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Each menu item goes through updateMenuItemViews before display, but only the help icon
        // is changed.
        for(int i = 0; i < menu.size(); i++) {
            updateMenuItemViews(menu.getItem(i));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void updateMenuItemViews(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.help) {
            // Recolors the help icon through ColorImageHelper each time the menu is prepared.
            ColorImageHelper.colorize(item.getIcon(), false);
        }
    }
}
