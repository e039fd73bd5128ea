/*
 * Runs the main screen of the app once an account is active: it builds a bottom bar of tabs from
 * feature flags and a JSON list of web tabs kept in shared preferences. Clicking a tab swaps
 * fragments, and tabs that don't fit the screen width move into a "more" overlay. onCreate
 * registers app-wide notification receivers for deauthorization, foreground and background
 * changes, settings reloads and DVR conflicts, and these are removed again in onPause or
 * onDestroy. Time spent on each tab is measured through _activationTime, which is set when a tab
 * view is reported and cleared once its timing is sent. At startup it also fills in stored
 * parental control ratings and a PIN from defaults and may offer to open settings.
 */
package com.brivivik.whs.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.util.IImageChangeListener;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.conflicts.ConflictResolverService;
import com.brivivik.whs.views.overlays.MoreOverlay;
import com.brivivik.whs.views.parentalcontrols.PINEntryDialog;
import com.brivivik.whs.views.tabs.AppsTab;
import com.brivivik.whs.views.tabs.DashboardTab;
import com.brivivik.whs.views.tabs.GuideTab;
import com.brivivik.whs.views.tabs.RecordedTVTab;
import com.brivivik.whs.views.tabs.VODTab;
import com.brivivik.whs.views.tabs.WebTab;
import com.brivivik.whs.views.utils.ViewIdGenerator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the parental controls PIN dialog handler, but only while resumed: onResume
 * registers it with ParentalControls and onPause clears it.
 */
public class MainActivity extends BaseActivity implements ParentalControls.ParentalControlsPINEntryDialogHandler {

    private static final String TAG = "MainActivity";

    /**
     * Although named as a bundle key, this is used as a shared preference key holding the layout
     * view id of the last selected tab; it is read at startup and after settings reloads, and
     * written on every tab click.
     */
    private static final String BUNDLE_KEY_MENU_ITEM_SELECTED = "menu_item_selected_key";
    /**
     * Key under which the tabs hidden from the bar are passed, as a parcelable list, in the
     * arguments of a new MoreOverlay fragment.
     */
    public static final String BUNDLE_KEY_OVERLAY_ITEMS = "overlay_items";

    /**
     * Kept so the "press back again" toast can be cancelled when the second press goes on to the
     * default back handling.
     */
    private Toast _toast;
    /**
     * Feature flags filled by getFeaturesEntitlements; each decides whether its tab is created and
     * where it falls in the default tab order.
     */
    private boolean _dashboardSupported;
    private boolean _epgSupported;
    private boolean _dvrSupported;
    private boolean _vodSupported;
    private boolean _appLauncherSupported;
    /**
     * Layout view id of the selected tab, or 0 before any has been chosen; setupMenuItem compares
     * it with each new tab to auto-click a match.
     */
    private int _selectItemId;
    /**
     * Fallback selection used when no stored selection exists; it is 0 during the first
     * setupMenuItems call in onCreate because it is assigned only afterwards.
     */
    private int _defaultItem;
    /**
     * Layout view ids of the created tabs; they stay 0 for a feature that is off, which the
     * open*Tab methods check before looking up a view.
     */
    private int _dashboardItemId;
    private int _guideItemId;
    private int _vodItemId;
    private int _dvrItemId;
    private int _moreItemId;
    private int _appLauncherItemId;
    /**
     * Receivers registered through BaseApplication in onCreate; each is unregistered and nulled in
     * onDestroy.
     */
    private BroadcastReceiver _deauthorizationReceiver;
    private BroadcastReceiver _foregroundReceiver;
    private BroadcastReceiver _backgroundReceiver;
    private BroadcastReceiver _updatePrefsReciever;
    /**
     * Start time in milliseconds of the current tab view; 0 means no timing is running, so the
     * elapsed time is reported at most once per start.
     */
    private long _activationTime = 0;
    private TermsOfUseController _termsOfUseConteroller;
    private HeaderLogoListener _logoListener;

    /**
     * Every tab keyed by its layout view id, in creation order, which is also the bar order;
     * displayMenuItems relies on this order, and the click handlers synchronize on this map.
     */
    private LinkedHashMap<Integer, MenuBarItem> _menuItems = new LinkedHashMap<Integer, MenuBarItem>();
    private int _settingsItemId;
    private ConflictResolverService _conflictReceiver;
    private BroadcastReceiver _conflictOverlayReceiver;
    /**
     * Time of the last back press that showed the exit toast; 0 makes the very first press always
     * show it.
     */
    private long _lastBackPressTime = 0L;
    /**
     * Reused buffer that receives the display size in calculateMaxItems.
     */
    private Point _windowsSize = new Point();
    /**
     * How many tab widths fit across the display; set by calculateMaxItems and used by
     * displayMenuItems.
     */
    private int _maxItems;

    /**
     * Tabs that did not fit on the bar, rebuilt on every displayMenuItems call and handed to a new
     * MoreOverlay fragment.
     */
    private ArrayList<MenuBarItem> _overlayItems = new ArrayList<MenuBarItem>();
    /**
     * Set after the first setupMenuItems call so later calls, such as after a settings reload,
     * don't create duplicate tab views.
     */
    private boolean bottomBarItemsLoaded = false;

    // Parsing Web Tabs JSON array
    private JSONArray jsonMobileWebTabs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Installed for every thread in the process: it logs device details, tries to report the
        // exception, then kills the process; the empty catch keeps a failing report from stopping
        // the kill.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(TAG, "FATAL! Uncaught exception!", ex);
                Log.i(TAG, "Brand: " + Build.BRAND);
                Log.i(TAG, "Device: " + Build.DEVICE);
                Log.i(TAG, "Model: " + Build.MODEL);
                Log.i(TAG, "ID: " + Build.ID);
                Log.i(TAG, "Product: " + Build.PRODUCT);
                try {
                    UsageTracker.getSharedTracker().sendException(true, ex);
                } catch (Exception ignore){
                }
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });

        Log.i(TAG, "ActiveAccount=" + MoxiAccount.activeAccount());

        // With no active account the login screen is started and setup stops here, before any
        // content view, receiver or tab exists.
        if (MoxiAccount.activeAccount() == null) {
            startLogin();
            return;
        }

        setContentView(R.layout.activity_main);

        // register to get notified when there's a recording conflict
        _conflictReceiver = new ConflictResolverService(this);

        // register to get notified when we need to show the conflict management view
        _conflictOverlayReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
	            Log.i(TAG, "onReceive: " + intent.getAction());
                // The null check turns a broadcast that arrives after onDestroy cleared the field
                // into a no-op.
                if (_conflictOverlayReceiver != null) {
	                Intent dialogIntent = OverlayActivity.dialogInstance(MainActivity.this);
	                startActivity(dialogIntent);
                }
            }
        };

        // register to get notified if we're deauthorized
        _deauthorizationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "onReceive: " + intent.getAction());
                // Same guard as above: once onDestroy has nulled the field, a late deauthorization
                // broadcast no longer opens login or finishes the activity.
                if (_deauthorizationReceiver != null) {
                    Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(loginIntent);
                    finish();
                }
            }
        };
        // Registered for the whole life of the activity, unlike the conflict receiver, so
        // deauthorization is handled even while paused.
        IntentFilter filter = new IntentFilter("account.deauthorized");
        BaseApplication.registerNotificationReceiver(_deauthorizationReceiver, filter);
        _foregroundReceiver = new BroadcastReceiver() {
            // On return to the foreground, reports a view for the stored active tab and restarts
            // the tab timer.
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "onReceive: " + intent.getAction());
                UsageTracker.getSharedTracker().sendView(MoxiSharedPreferences.getInstance().getString("active_tab", null));
                _activationTime = Calendar.getInstance().getTimeInMillis();
            }
        };
        _backgroundReceiver = new BroadcastReceiver() {
            // On going to the background, reports how long the current tab was active and stops
            // the timer; the 0 check keeps the same interval from being sent twice.
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "onReceive: " + intent.getAction());
                if(_activationTime != 0) {
                    UsageTracker.getSharedTracker().sendTimingWithCategory("tab", Calendar.getInstance().getTimeInMillis() - _activationTime, MoxiSharedPreferences.getInstance().getString("active_tab", null), null);
                    _activationTime = 0;
                }
            }
        };
        
        _updatePrefsReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	// setupMenuItems re-reads the flags, but because bottomBarItemsLoaded is already
            	// true it creates no new tabs; it only reselects a tab and lays out the bar again.
            	setupMenuItems();
            }
        };
        
        // re-create menu items if Shared Preferences have changed
        IntentFilter prefsFilter = new IntentFilter("mobile_settings_loaded");
        BaseApplication.registerNotificationReceiver(_updatePrefsReciever, prefsFilter);
        
        BaseApplication.registerNotificationReceiver(_foregroundReceiver, new IntentFilter("enter.foreground"));
        BaseApplication.registerNotificationReceiver(_backgroundReceiver, new IntentFilter("enter.background"));

        // Order matters: _maxItems must be computed before setupMenuItems, because setupMenuItems
        // ends by calling displayMenuItems, which divides the tabs by _maxItems.
        getFeaturesEntitlements ();
        calculateMaxItems();
        setupMenuItems();

        // Default tab priority: dashboard, then guide, apps, DVR, VOD, and settings when nothing
        // else is supported; settings always exists, so a default is always found.
        if (_dashboardSupported) {
            _defaultItem = _dashboardItemId;

        } else if (_epgSupported)
        {
            _defaultItem = _guideItemId;

        } else if (_appLauncherSupported)
        {
            _defaultItem = _appLauncherItemId;
        } else if (_dvrSupported) {
            _defaultItem = _dvrItemId;

        } else if (_vodSupported) {
            _defaultItem = _vodItemId;

        } else {
            _defaultItem = _settingsItemId;
        }

        // A stored selection wins over the default; a stored id that no longer belongs to a tab is
        // ignored, since lookups go through _menuItems.
        _selectItemId = MoxiSharedPreferences.getInstance().getInt(BUNDLE_KEY_MENU_ITEM_SELECTED, _defaultItem);

        // Hides the home button, up arrow and title so the action bar shows only the logo on the
        // header color.
        getActionBar().setHomeButtonEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar()
                .setBackgroundDrawable(
                        new ColorDrawable(BaseApplication.getAppContext().getResources().getColor(
                                R.color.header_footer_bar)));

        _termsOfUseConteroller = new TermsOfUseController(this);
        // With the controller listening, asks the portal whether the operator's terms changed.
        ((MoxiAccount) MoxiAccount.activeAccount()).sendTermsCheck();
        
        // Run last, after the tabs exist, because it may show a dialog and send a settings-changed
        // notification.
        checkForPC ();
    }
    
    /**
     * Opens a tab by simulating a click on its layout, so the normal MenuListener path runs; an id
     * of 0 means the tab was never created and nothing happens. The next three methods do the same
     * for guide, DVR and VOD.
     */
    public void openDashboardTab() {
    	if (_dashboardItemId > 0) {
    		LinearLayout dashboard = (LinearLayout) findViewById(_dashboardItemId);
    		dashboard.performClick();
    	}
    }

    public void openGuideTab() {
        if (_guideItemId > 0) {
            LinearLayout guide = (LinearLayout) findViewById(_guideItemId);
            guide.performClick();
        }
    }

    public void openDvrTab() {
        if (_dvrItemId > 0) {
            LinearLayout dvr = (LinearLayout) findViewById(_dvrItemId);
            dvr.performClick();
        }
    }

    public void openVodTab() {
        if (_vodItemId > 0) {
            LinearLayout vod = (LinearLayout) findViewById(_vodItemId);
            vod.performClick();
        }
    }

    /**
     * Decides which tabs show on the bar, keeping the last slot for More unless every tab fits.
     * Example with six entries (dashboard, guide, DVR, VOD, settings, more) and _maxItems 4:
     * _maxcount is 3, so indices 0 to 2 show, VOD and settings go to _overlayItems, and More
     * shows, giving four visible. With _maxItems 6, the first five show and More at index 5 hits
     * the size check and is hidden. This works because More is always the last entry.
     */
    public void displayMenuItems() {
        int i = 0;
        int _maxcount = _maxItems - 1;
        // Cleared first so repeated calls, such as after rotation, don't accumulate stale overflow
        // tabs.
        _overlayItems.clear();
        for (Map.Entry<Integer, MenuBarItem> entry : _menuItems.entrySet()) {
            MenuBarItem menuItem = entry.getValue();
            boolean moreTab = entry.getKey() == _moreItemId;
            if (i < _maxcount || (moreTab && _maxItems == _menuItems.size())) {
                menuItem.setVisibility(!moreTab);
            } else {
                menuItem.setVisibility(moreTab);
                if (!moreTab) {
                    _overlayItems.add(menuItem);
                }
            }
            i++;
        }
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        // Registered on every resume because onPause clears it, so PIN dialogs are only requested
        // while this activity is in front.
        ParentalControls.getInstance().setDialogHandler(this);

        // Starts a new timing only if none is running, for example after the settings tab click or
        // a background broadcast stopped the previous one.
        if (_activationTime == 0) {
            UsageTracker.getSharedTracker().sendView(MoxiSharedPreferences.getInstance().getString("active_tab", null));
            _activationTime = Calendar.getInstance().getTimeInMillis();
        }

        if (!BaseApplication.isMobileCustom()) {
            // A new listener is created on each resume and removed in onPause, so ImageCache never
            // holds more than one from this activity.
            _logoListener = new HeaderLogoListener();
            ImageCache.getInstance().addListener(_logoListener);
            setHeaderLogoImage();
        }
    }

    @Override
    public void onPostResume() {
        Log.i(TAG, "onPostResume");
        super.onPostResume();

        // now we can listen for conflicts
        IntentFilter filter = new IntentFilter("dvr_conflict");
        // Registered here and unregistered in onPause, so conflict dialogs are started only while
        // this activity is in the foreground; handleMissedConflicts runs right after registration.
        BaseApplication.registerNotificationReceiver(_conflictOverlayReceiver, filter);
        _conflictReceiver.handleMissedConflicts();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();

        // Cleared so ParentalControls does not ask a paused activity to show a PIN dialog.
        ParentalControls.getInstance().setDialogHandler(null);

        if (_conflictOverlayReceiver != null) {
            // no sense receiving notifications if we can't hear them.
            BaseApplication.unregisterNotificationReceiver(_conflictOverlayReceiver);
        }
        if (_logoListener != null) {
            ImageCache.getInstance().removeListener(_logoListener);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();

        // Each receiver is unregistered only if present and then nulled, which makes the guards
        // inside the receivers skip any late broadcast.
        if (_deauthorizationReceiver != null) {
            BaseApplication.unregisterNotificationReceiver(_deauthorizationReceiver);
            _deauthorizationReceiver = null;
        }
        if (_foregroundReceiver != null) {
            BaseApplication.unregisterNotificationReceiver(_foregroundReceiver);
            _foregroundReceiver = null;
        }

        if (_backgroundReceiver != null) {
            BaseApplication.unregisterNotificationReceiver(_backgroundReceiver);
            _backgroundReceiver = null;
        }
        
        if (_updatePrefsReciever != null) {
        	BaseApplication.unregisterNotificationReceiver(_updatePrefsReciever);
        	_updatePrefsReciever = null;
        }
        
        if (_termsOfUseConteroller != null) {
        	_termsOfUseConteroller.unregisterBroadcastReceiver();
        	_termsOfUseConteroller = null;
        }
        
        _conflictReceiver = null;
        _conflictOverlayReceiver = null;
        
        // Reports the time of the tab still active when the activity is destroyed, so its last
        // interval is not lost.
        if(_activationTime != 0) {
	        UsageTracker.getSharedTracker().sendTimingWithCategory("tab", Calendar.getInstance().getTimeInMillis() - _activationTime, MoxiSharedPreferences.getInstance().getString("active_tab", null), null);
	        _activationTime = 0;
        }
    }

    @Override
    public void onBackPressed() {
        // With no fragment back stack, the first press only shows a toast, and a second press
        // within 3.5 seconds goes to the default handling. Example: presses at t=10000 and
        // t=12000; 12000 - 3500 = 8500, and 10000 is not below that, so the second press leaves.
        if (getFragmentManager().getBackStackEntryCount() == 0
                && _lastBackPressTime < System.currentTimeMillis() - 3500) {
            _toast = Toast.makeText(this, R.string.back_twice_label, Toast.LENGTH_LONG);
            _toast.show();
            _lastBackPressTime = System.currentTimeMillis();
        } else {
            if (_toast != null)
                _toast.cancel();

            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actions, menu);
        // Returning true shows the inflated actions menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    
    /**
     * Reads the feature flags from shared preferences, each false when unset, and parses the web
     * tab list only when web tabs are enabled; called from onCreate and again at the start of
     * every setupMenuItems.
     */
    private void getFeaturesEntitlements (){

        boolean mobileWebTabsSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_webtabs_supported", false);

        // If web tabs are supported by the mobile settings
        if (mobileWebTabsSupported) {
            String mobileWebTabs = MoxiSharedPreferences.getInstance().getString("mobile_webtabs", null);
            if (mobileWebTabs != null) {
                // The stored setting has its quotes encoded as "&amp;quot;", and they must be
                // turned back into " before JSON parsing. If parsing fails, jsonMobileWebTabs
                // keeps its earlier value.
                String mobileWebTabsJSON = mobileWebTabs.replace("&amp;quot;", "\"");
                try {
                    jsonMobileWebTabs = new JSONArray(mobileWebTabsJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }


        _dashboardSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_dashboard_supported_dev", false);
        _epgSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false);
        _dvrSupported   = MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_supported", false);
        _vodSupported   = MoxiSharedPreferences.getInstance().getBoolean("mobile_vod_supported_dev", false);
        _appLauncherSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_applauncher_supported",
                false);
    }


    /**
     * True when s parses as a decimal int; null, empty, non-numeric or out-of-range strings all
     * make parseInt throw NumberFormatException, so they return false.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch(NumberFormatException e) {
            return false;
        }

        return true;
    }

    /**
     * Seeds each stored rating limit, TV and movie, only while it has never been saved, using the
     * configured default or the nearest lower rating the system offers. It then handles the PIN on
     * startup: it installs a default PIN or offers once to configure parental controls.
     */
    private void checkForPC (){
        List<Integer> availableTVRatings = new ArrayList<>();
        List<Integer> availableMpaaRatings = new ArrayList<>();

        boolean shouldSetPcPinOnStartupFlag = MoxiSharedPreferences.getInstance().getBoolean("mobile_pc_on_startup_supported", false);
        String default_pc_pin = MoxiSharedPreferences.getInstance().getString("mobile_pc_pin_default", "");
        String tvRatingDefault = MoxiSharedPreferences.getInstance().getString("mobile_tvrating_default", "10");
        String mpaaDefault = MoxiSharedPreferences.getInstance().getString("mobile_movierating_default", "12");
        String tvRatingsSystem = MoxiSharedPreferences.getInstance().getString("filters_tv_ratings_system", "us");
        String mpaaRatingsSystem = MoxiSharedPreferences.getInstance().getString("filters_movie_ratings_system", "mpaa");

        // A null here means the rating was never saved; that is the only case in which the blocks
        // below write a value.
        String tvRatingSaved = MoxiSharedPreferences.getInstance().getString("%%prefix:account%%parental_controls_tvrating", null);
        String mpaaRatingSaved = MoxiSharedPreferences.getInstance().getString("%%prefix:account%%parental_controls_mpaa_rating", null);

        // Builds the preference key of the rating list for the active system; for example system
        // "us" gives "filters_tv_us_ratings".
        String savedTvRatingKey = "filters_tv_" + tvRatingsSystem +"_ratings";
        String savedMpaaRatingKey = "filters_movie_" + mpaaRatingsSystem +"_ratings";
        boolean areRatingsSaved = false;

        if (tvRatingDefault != null && tvRatingSaved == null) {
            // A non-integer default is replaced so the parseInt calls below cannot throw.
            if (! isInteger(tvRatingDefault)){
                tvRatingDefault = "10";
            }

            // Collects the "rating" integer of each entry, with 0 passed as the default; if the
            // array is missing the list stays empty.
            String[] tvRatingsArray = MoxiSharedPreferences.getInstance().getStringArray(savedTvRatingKey, null);
            if (tvRatingsArray != null) {
                for (int i = 0; i < tvRatingsArray.length; i++) {
                    availableTVRatings.add(MoxiSharedPreferences.getInstance().getArrayInteger(tvRatingsArray, i, "rating", 0));
                }
            }

            // Example: ratings [4, 7, 14] with default 10; 10 is absent, so the list is sorted
            // descending to [14, 7, 4] and the first value below 10, which is 7, is stored. If no
            // rating is below the default or the list is empty, nothing is stored.
            if (!availableTVRatings.contains(Integer.parseInt(tvRatingDefault))) {
                //the value is not in the list of ratings, so set the highest rating from the ratings array that is below the default
                Collections.sort(availableTVRatings);
                Collections.reverse(availableTVRatings);
                for (int i : availableTVRatings) {
                    if (i < Integer.parseInt(tvRatingDefault)) {
                        MoxiSharedPreferences.getInstance().putString("%%prefix:account%%parental_controls_tvrating", Integer.toString(i));
                        break;
                    }
                }
            } else {
                MoxiSharedPreferences.getInstance().putString("%%prefix:account%%parental_controls_tvrating", tvRatingDefault);
            }

            // Set even when nothing was stored, so a settings-changed notification still goes out.
            areRatingsSaved = true;
        }

        if (mpaaDefault != null && mpaaRatingSaved == null) {

            // Same seeding as the TV block, applied to the movie rating list and its own stored
            // key.
            if (! isInteger(mpaaDefault)){
                mpaaDefault = "12";
            }
            String[] mpaaRatingsArray = MoxiSharedPreferences.getInstance().getStringArray(savedMpaaRatingKey, null);

            if (mpaaRatingsArray != null) {
                for (int i = 0; i < mpaaRatingsArray.length; i++) {
                    availableMpaaRatings.add(MoxiSharedPreferences.getInstance().getArrayInteger(mpaaRatingsArray, i, "rating", 0));
                }
            }

            if (!availableMpaaRatings.contains(Integer.parseInt(mpaaDefault))) {
                //the value is not in the list of ratings, so set the highest rating from the ratings array that is below the default
                Collections.sort(availableMpaaRatings);
                Collections.reverse(availableMpaaRatings);
                for (int i : availableMpaaRatings) {
                    if (i < Integer.parseInt(mpaaDefault)) {
                        MoxiSharedPreferences.getInstance().putString("%%prefix:account%%parental_controls_mpaa_rating", Integer.toString(i));
                        break;
                    }
                }
            } else {
                MoxiSharedPreferences.getInstance().putString("%%prefix:account%%parental_controls_mpaa_rating", mpaaDefault);
            }

            areRatingsSaved = true;
        }


        // One notification covers both rating blocks, so listeners reload parental control
        // settings once.
        if(areRatingsSaved) {
            BaseApplication.sendNotification(new Intent("parental_controls_settings_changed"));
        }
            
        // let's see if we have the parental.controls.on.startup.check to see if we should continue with other checks
        boolean parentalControlsOnStartupCheck = MoxiSharedPreferences.getInstance().getBoolean("%%prefix:account%%parental.controls.on.startup.check", false);
        // The flag is set when the configure prompt is shown, so that prompt appears only once per
        // account key.
        if (parentalControlsOnStartupCheck){
            return;
        }

        String pcPin = MoxiSharedPreferences.getInstance().getString("%%prefix:account%%parental_controls_pin", null);
        // Runs only while no PIN is stored; once the default PIN is saved this branch no longer
        // runs, so its dialog is shown only once.
        if ((pcPin == null) || (pcPin.length() == 0)) {
            if (! default_pc_pin.isEmpty()) {

                // Stores the default PIN, turns parental controls on and notifies listeners before
                // the dialog that shows the PIN to the user.
                MoxiSharedPreferences.getInstance().putString("%%prefix:account%%parental_controls_pin", default_pc_pin);
                //Turning on PC if it is currently Off.
                ParentalControls.getInstance().setStatus(ParentalControls.EPCStatus.PCSTATUS_ON);
                String title = BaseApplication.getAppContext().getResources().getString(R.string.alert_parental_controls_default_pin_dialog_title);
                String message =  BaseApplication.getAppContext().getResources().getString(R.string.alert_parental_controls_default_pin_dialog_message, default_pc_pin);
                String positive = BaseApplication.getAppContext().getResources().getString(R.string.alert_parental_controls_default_pin_dialog_accept_action);
                String negative = BaseApplication.getAppContext().getResources().getString(R.string.alert_parental_controls_default_pin_dialog_cancel_action);
                BaseApplication.sendNotification(new Intent("parental_controls_settings_changed"));
                displayPcDialog(title, message, positive, negative);
            } else if (shouldSetPcPinOnStartupFlag) {
                // With no default PIN, the flag is set before the dialog, so the prompt is not
                // repeated even if the user cancels.
                MoxiSharedPreferences.getInstance().putBoolean("%%prefix:account%%parental.controls.on.startup.check", true);
                String title = BaseApplication.getAppContext().getResources().getString(R.string.pref_btn_parental_controls);
                String message = BaseApplication.getAppContext().getResources().getString(R.string.alert_parental_controls_configure_startup_dialog);
                String positive = BaseApplication.getAppContext().getResources().getString(R.string.alert_parental_controls_configure_startup_dialog_accept_action);
                String negative = BaseApplication.getAppContext().getResources().getString(R.string.alert_cancel);
                displayPcDialog(title, message, positive, negative);
            }
        }

    }

    /**
     * The positive button sets "show_pc_view_on_settings" and opens SettingsActivity; the negative
     * button only dismisses. The dialog is tied to this activity's window.
     */
    private void displayPcDialog(String title, String message, String positive_btn_txt, String negative_btn_txt) {
        AlertDialog dialog = (new AlertDialog.Builder(this)).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, positive_btn_txt, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                MoxiSharedPreferences.getInstance().putBoolean("show_pc_view_on_settings", true);
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negative_btn_txt, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Inflates one bottom bar cell, whose child 0 must be a BottomBarIconImageView and child 1 a
     * TextView, and appends it to parent. It returns the ids of the layout, the icon and the text,
     * in that order. The layout takes the fixed resource id when it is positive, otherwise a
     * generated one.
     */
    private int[] createMenuItem(ViewGroup parent, int linearLayoutId, int iconResurceId, int menuTextResourceId) {

        int[] ids = new int[3];

        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false so the LinearLayout itself is returned, then added
        // explicitly at the end.
        LinearLayout menuItemLayout = (LinearLayout) layoutInflater.inflate(R.layout.bottom_menu_item, parent, false);

        if (linearLayoutId > 0) {
            menuItemLayout.setId(linearLayoutId);

        } else {
            menuItemLayout.setId(ViewIdGenerator.getInstance().getUniqueId());

        }
        ids[0] = menuItemLayout.getId();

        BottomBarIconImageView icon = (BottomBarIconImageView) menuItemLayout.getChildAt(0);
        icon.setId(ViewIdGenerator.getInstance().getUniqueId());
        icon.setImageResource(iconResurceId);
        // The icon's resource id is stored in a view tag because setupMenuItem later reads it back
        // to fill the MenuBarItem.
        icon.setTag(R.id.menu_item_icon_resource_id, iconResurceId);
        ids[1] = icon.getId();

        TextView text = (TextView) menuItemLayout.getChildAt(1);
        text.setId(ViewIdGenerator.getInstance().getUniqueId());
        text.setText(menuTextResourceId);
        ids[2] = text.getId();

        parent.addView(menuItemLayout);

        return ids;
    }

    /**
     * Like createMenuItem, but for a configured web tab: the layout id is always generated, the
     * label is literal text, and the icon comes from a URL when one is given.
     */
    private int[] createWebTabMenuItem(ViewGroup parent, String iconUrl, String menuText) {

        int[] ids = new int[3];

        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout menuItemLayout = (LinearLayout) layoutInflater.inflate(R.layout.bottom_menu_item, parent, false);

        menuItemLayout.setId(ViewIdGenerator.getInstance().getUniqueId());
        ids[0] = menuItemLayout.getId();

        BottomBarIconImageView iconTabImageView = (BottomBarIconImageView) menuItemLayout.getChildAt(0);

        // Only the tag of the source actually used is set; setupMenuItem checks the path tag first
        // and falls back to the resource tag.
        if ((iconUrl == null) || iconUrl.equalsIgnoreCase("")) {
            // no icon path given, fall back to the default web tab icon
            iconTabImageView.setImageResource(R.drawable.tab_web_off);
            iconTabImageView.setTag(R.id.menu_item_icon_resource_id, R.drawable.tab_web_off);

        }
        else {
            iconTabImageView.setImageUrl(iconUrl);
            iconTabImageView.setTag(R.id.menu_item_icon_path, iconUrl);
        }

        iconTabImageView.setId(ViewIdGenerator.getInstance().getUniqueId());
        ids[1] = iconTabImageView.getId();

        TextView menuTextView = (TextView) menuItemLayout.getChildAt(1);
        menuTextView.setId(ViewIdGenerator.getInstance().getUniqueId());
        menuTextView.setText(menuText);
        ids[2] = menuTextView.getId();

        parent.addView(menuItemLayout);

        return ids;
    }

    private void setupMenuItems() {
        // Setup Menu Bar first
	    ViewGroup menuBar = (ViewGroup) findViewById(R.id.linearLayout1);
        // Re-read here because this method also runs from the settings-reload receiver, where the
        // flags may have changed.
        getFeaturesEntitlements();

        if (!bottomBarItemsLoaded) {

            // Creation order sets the bar order: dashboard, guide, apps, DVR, VOD, web tabs,
            // settings, then More.
            if (_dashboardSupported) {
                int[] ids = createMenuItem(menuBar, R.id.dashboard_menu_item_id, R.drawable.tab_dashboard_off, R.string.tab_dashboard);
                _dashboardItemId = ids[0];
                setupMenuItem(_dashboardItemId, ids[1], ids[2], DashboardTab.class, _dashboardSupported, true, null);
            }

            if (_epgSupported) {
                int[] ids = createMenuItem(menuBar, R.id.guide_menu_item_id, R.drawable.tab_guide_off, R.string.tab_guide);
                _guideItemId = ids[0];
                setupMenuItem(_guideItemId, ids[1], ids[2], GuideTab.class, _epgSupported, true, null);
            }

            if (_appLauncherSupported) {
                int[] ids = createMenuItem(menuBar, R.id.apps_menu_item_id, R.drawable.tab_app_off, R.string.tab_apps);
                _appLauncherItemId = ids[0];
                setupMenuItem(_appLauncherItemId, ids[1], ids[2], AppsTab.class, _appLauncherSupported, true, null);
            }
            if (_dvrSupported) {
                Log.d(TAG, "settings dvrSupported=" + _dvrSupported);
                int[] ids = createMenuItem(menuBar, R.id.dvr_menu_item_id, R.drawable.tab_dvr_off, R.string.tab_dvr);
                _dvrItemId = ids[0];
                setupMenuItem(_dvrItemId, ids[1], ids[2], RecordedTVTab.class, _dvrSupported, true, null);
            }

            if (_vodSupported) {
                int[] ids = createMenuItem(menuBar, R.id.vod_menu_item_id, R.drawable.tab_vod_off, R.string.tab_vod);
                _vodItemId = ids[0];
                setupMenuItem(_vodItemId, ids[1], ids[2], VODTab.class, _vodSupported, true, null);
            }

            // Dynamic Web Tabs

            if ((jsonMobileWebTabs != null) && (jsonMobileWebTabs.length() != 0)) {
                for (int i = 0; i < jsonMobileWebTabs.length(); i++) {
                    JSONObject tab = null;
                    try {
                        tab = jsonMobileWebTabs.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (tab == null) {
                        continue;
                    }
                    String urlValue = null;
                    String nameValue = null;
                    String imageUrlValue = null;

                    try {
                        // If the json object contains the name of this field then return the value associated
                        if (tab.has("path")) {
                            urlValue = tab.getString("path");
                        }
                        if (tab.has("name")) {
                            nameValue = tab.getString("name");
                        }
                        if (tab.has("icon_path")) {
                            imageUrlValue = tab.getString("icon_path");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if ((urlValue != null) && (nameValue != null)) {

                        int[] ids = createWebTabMenuItem(menuBar, imageUrlValue, nameValue);
                        // Web tabs pass enabled false, so setupMenuItem starts them hidden and
                        // never auto-clicks them; displayMenuItems then sets their real
                        // visibility. The path becomes the URL the WebTab shows.
                        setupMenuItem(ids[0], ids[1], ids[2], WebTab.class, false, true, urlValue);
                    }
                }
            }

            int[] ids = createMenuItem(menuBar, R.id.settings_menu_item_id, R.drawable.tab_settings_off, R.string.tab_settings);
            _settingsItemId = ids[0];
            // Settings goes through setupPrefMenuItem, whose click opens SettingsActivity instead
            // of a fragment; the class argument only feeds the item's tag.
            setupPrefMenuItem(_settingsItemId, ids[1], ids[2], RecordedTVTab.class, true, true);

            // More is created last, which displayMenuItems relies on to place it after every tab
            // it may hide.
            int[] moreIds = createMenuItem(menuBar, R.id.more_menu_item_id, android.R.drawable.ic_menu_more, R.string.tab_more);
            _moreItemId = moreIds[0];
            setupMenuItem(_moreItemId, moreIds[1], moreIds[2], MoreOverlay.class, false, true, null);
            bottomBarItemsLoaded = true;
        }

        _selectItemId = MoxiSharedPreferences.getInstance().getInt(BUNDLE_KEY_MENU_ITEM_SELECTED, _defaultItem);
        // Selection falls back along the same priority as in onCreate; settings is always in
        // _menuItems after the first load, so the final branch always has an item to click.
        if (_selectItemId != 0 && _menuItems.containsKey(_selectItemId)) {
            _menuItems.get(_selectItemId).getTopLevelView().performClick();

        } else if (_dashboardSupported && _menuItems.containsKey(_dashboardItemId)) {
            _menuItems.get(_dashboardItemId).getTopLevelView().performClick();

        } else if (_epgSupported && _menuItems.containsKey(_guideItemId)) {
            _menuItems.get(_guideItemId).getTopLevelView().performClick();

        } else if (_appLauncherSupported && _menuItems.containsKey(_appLauncherItemId)) {
            _menuItems.get(_appLauncherItemId).getTopLevelView().performClick();

        } else if (_dvrSupported && _menuItems.containsKey(_dvrItemId)) {
            _menuItems.get(_dvrItemId).getTopLevelView().performClick();

        } else if (_vodSupported && _menuItems.containsKey(_vodItemId)) {
            _menuItems.get(_vodItemId).getTopLevelView().performClick();

        } else {
            _menuItems.get(_settingsItemId).getTopLevelView().performClick();

        }

        // displays the menu item and handles the more overlay
        displayMenuItems();
    }

    /**
     * Wraps the three views in a MenuBarItem; if any view is missing, findMenuItem returns null
     * and the tab is not registered. It registers the item in _menuItems, colors it unselected,
     * records its icon source and URL, and attaches a MenuListener whose fragment tag comes from
     * clazz. It clicks the tab when it matches _selectItemId and is enabled, and returns whether
     * that click happened.
     */
    private boolean setupMenuItem(int viewId, int iconId, int textId, Class<? extends Fragment> clazz,
	                              boolean enabled, boolean attachDetach, String url) {
        boolean selected = false;
        MenuBarItem menuItem = MenuBarItem.findMenuItem(this, viewId, iconId, textId, clazz, attachDetach);

        if (menuItem != null) {
            menuItem.getTopLevelView().setVisibility(enabled ? View.VISIBLE : View.GONE);
            _menuItems.put(viewId, menuItem);

            // set defaults here
            menuItem._icon.setColorFilter(getResources().getColor(R.color.non_selected_menu_item));
            menuItem._title.setTextColor(getResources().getColor(R.color.non_selected_menu_item));

            // The icon tags set by createMenuItem or createWebTabMenuItem decide whether the item
            // keeps a URL path or a resource id.
            String iconPath = (String) findViewById(iconId).getTag(R.id.menu_item_icon_path);
            if (iconPath != null) {
                menuItem.setIconPath(iconPath);
            } else {
                Integer iconResurceId = (Integer) findViewById(iconId).getTag(R.id.menu_item_icon_resource_id);

                menuItem.setIconResurceId(iconResurceId);
            }
            menuItem.setUrlToOpen(url);
            menuItem.getTopLevelView().setOnClickListener(new MenuListener(viewId, this, clazz, menuItem.getTag()));

            if (_selectItemId == viewId && enabled) {
                menuItem.getTopLevelView().performClick();
                selected = true;
            }
        }

        return selected;
    }

    /**
     * Sets up the settings menu item, which opens the SettingsActivity when clicked.
     *
     * @param viewId
     * @param iconId
     * @param textId
     * @param clazz
     * @param enabled
     * @param attachDetach
     */
    private void setupPrefMenuItem(int viewId, int iconId, int textId, Class<? extends Fragment> clazz,
	                               boolean enabled, boolean attachDetach) {
        // Registers the settings item like setupMenuItem, but its click neither swaps fragments
        // nor changes _selectItemId, so the stored selection stays on the last content tab.
        MenuBarItem menuItem = MenuBarItem.findMenuItem(this, viewId, iconId, textId, clazz, attachDetach);

        if (menuItem != null) {
            menuItem.getTopLevelView().setVisibility(enabled ? View.VISIBLE : View.GONE);
            _menuItems.put(viewId, menuItem);

            // set defaults here
            menuItem._icon.setColorFilter(getResources().getColor(R.color.non_selected_menu_item));
            menuItem._title.setTextColor(getResources().getColor(R.color.non_selected_menu_item));

            Integer iconResurceId = (Integer) findViewById(iconId).getTag(R.id.menu_item_icon_resource_id);

            menuItem.setIconResurceId(iconResurceId);
            final MainActivity act = this;
            menuItem.getTopLevelView().setOnClickListener(new View.OnClickListener() {

               @Override
               public void onClick(View v) {
               	
               	// Only the timing report depends on the check; the timer is then stopped either
               	// way, and onResume restarts it when this activity returns.
               	if (_activationTime != 0)
               	UsageTracker.getSharedTracker().sendTimingWithCategory("tab", Calendar.getInstance().getTimeInMillis() - _activationTime, 
	    	       			MoxiSharedPreferences.getInstance().getString("active_tab", null), null);
	    	       	_activationTime = 0;
	    	       	
                  // Takes the same lock as MenuListener, so starting settings does not overlap a
                  // tab switch.
                  synchronized (_menuItems) {
                	  Intent intent = new Intent(act, SettingsActivity.class);
                	  startActivity(intent);
                  }
               }
           });

            if (_selectItemId == viewId && enabled) {
                menuItem.getTopLevelView().performClick();
            }
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        // Recomputes how many tabs fit at the new width, then redistributes tabs between the bar
        // and the More overlay, for example after rotation.
        calculateMaxItems();

        // displays the menu item and handles the more overlay
        displayMenuItems();
    }

    /**
     * Integer division of the display width by the tab width, both in pixels. Example: 1080 px
     * with 180 px tabs gives 6; 1000 px gives 5, since the remainder is dropped.
     */
    public void calculateMaxItems() {

        getWindowManager().getDefaultDisplay().getSize(_windowsSize);
        int boundSize = (int) getResources().getDimension(R.dimen.navigation_bar_tab_width);
        _maxItems = (_windowsSize.x / boundSize);
    }


    /**
     * Holds one bottom bar tab: its views, the fragment class it opens, whether that fragment is
     * attached/detached or shown/hidden, and a web tab URL. It is Parcelable so hidden tabs can go
     * into MoreOverlay arguments.
     */
    public static class MenuBarItem implements Parcelable {
        private Context _context;
        private String _menuText;
        private View _view;
        private ImageView _icon;
        private int _iconResourceId;
        private String _iconPath;
        private TextView _title;
        private String _urlToOpen;

        private Class<? extends Fragment> _class;
        private boolean _attachDetach;
        private int _viewId;

        /**
         * Returns null unless all three views are found in the activity's current layout.
         */
        public static MenuBarItem findMenuItem(Activity activity, int viewId, int iconViewId, int textViewId,
	                                           Class<? extends Fragment> clazz,
                                               boolean attachDetach) {
            MenuBarItem menuItem = null;
            View view = activity.findViewById(viewId);
            ImageView icon = (ImageView) activity.findViewById(iconViewId);
            TextView title = (TextView) activity.findViewById(textViewId);

            if (view != null && icon != null && title != null) {
                menuItem = new MenuBarItem(activity, view, icon, title, clazz, attachDetach);
            }

            return menuItem;
        }

        public MenuBarItem(Context context, View view, ImageView icon, TextView title,
	                       Class<? extends Fragment> clazz, boolean attachDetach) {
            _context = context;
            _view = view;
            _icon = icon;
            _title = title;
            _class = clazz;
            _attachDetach = attachDetach;
            // The view id is captured at construction and serves as the item's key in _menuItems.
            _viewId = view.getId();
            _menuText = title.getText().toString();
        }

        public View getView() {
            return _view;
        }

        public TextView getTitle() {
            return _title;
        }

        public int getViewId() {
            return _viewId;
        }

        public String getMenuText() {
            return _menuText;
        }

        /**
         * Fragment tag derived from the class, e.g. WebTab gives its class name plus "_drawer".
         * All web tabs share this tag, so they share one WebTab fragment whose URL is replaced on
         * each click.
         */
        public String getTag() {
            return _class.getName() + "_drawer";
        }

        public boolean isAttachDetach() {
            return _attachDetach;
        }


        /*
        * This is the top level view, used to attach the menu Item click listener.
        */
        public View getTopLevelView() {
            return _view;
        }

        /**
         * Selected items take the brand color and the others the non-selected color;
         * setSelectedMenuItem calls this on every item so exactly one is highlighted.
         */
        public void setSelected(boolean selected) {
            if (!selected) {
                _icon.setColorFilter(_context.getResources().getColor(R.color.non_selected_menu_item));
                _title.setTextColor(_context.getResources().getColor(R.color.non_selected_menu_item));
            } else {
                _icon.setColorFilter(BaseApplication.getBrandColor());
                _title.setTextColor(BaseApplication.getBrandColor());
            }
        }

        public void setVisibility(boolean show) {
            _view.setVisibility((show) ? View.VISIBLE : View.GONE);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getUrlToOpen() {
            return _urlToOpen;
        }

        public void setUrlToOpen(String urlToOpen) {
            _urlToOpen = urlToOpen;
        }

        public int getIconResurceId() {
            return _iconResourceId;
        }

        public void setIconResurceId(int iconResurceId) {
            _iconResourceId = iconResurceId;
        }

        public String getIconPath() {
            return _iconPath;
        }

        public void setIconPath(String iconPath) {
            _iconPath = iconPath;
        }

        /**
         * Writes only the view id, menu text and icon resource id, in the order the Parcel
         * constructor reads them back; a recreated item has no views, class, context, path or URL.
         */
        @Override
        public void writeToParcel(Parcel dest, int flag) {
            dest.writeInt(_viewId);
            dest.writeString(_menuText);
            dest.writeInt(_iconResourceId);
        }

        /**
         * Required by Parcelable so the list in the MoreOverlay arguments can be rebuilt from a
         * Parcel.
         */
        public static final Parcelable.Creator<MenuBarItem> CREATOR = new Parcelable.Creator<MenuBarItem>() {
            @Override
            public MenuBarItem createFromParcel(Parcel in) {
                return new MenuBarItem(in);
            }

            @Override
            public MenuBarItem[] newArray(int size) {
                return new MenuBarItem[size];
            }
        };

        /**
         * Reads the fields in the same order writeToParcel wrote them.
         */
        private MenuBarItem(Parcel in) {
            _viewId = in.readInt();
            _menuText = in.readString();
            _iconResourceId = in.readInt();
        }
    }

    /**
     * Click handler for one content tab; it holds the tab's map key, the fragment class to create,
     * and the fragment tag used to find an existing instance.
     */
    private class MenuListener implements View.OnClickListener {
        private int _itemId;
        private Activity _activity;
        private Class<? extends Fragment> _class;
        private String _tag;

        public MenuListener(int newId, Activity activity, Class<? extends Fragment> clazz, String tag) {
            _itemId = newId;
            _activity = activity;
            _class = clazz;
            _tag = tag;
        }

        @Override
        public void onClick(View view) {
            // Every switch runs under the _menuItems lock, the same lock the settings click takes.
            synchronized (_menuItems) {

                setTitle(null);

                Fragment fragment = _activity.getFragmentManager().findFragmentByTag(_tag);

                // A switch happens when the tab's fragment is missing or not visible, or is a
                // WebTab; web tabs share one fragment, so clicking another web tab must run even
                // while it is visible.
                if (fragment == null || !fragment.isVisible() || fragment instanceof WebTab) {

                    MenuBarItem menuItem = _menuItems.get(_itemId);
                    if (fragment instanceof WebTab) {
                        ((WebTab) fragment).setUrlToShow(menuItem.getUrlToOpen());
                    }

                    // Resets the action bar to standard mode without a custom view before the new
                    // tab's fragment appears.
                    getActionBar().setDisplayShowCustomEnabled(false);
                    getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    // Reports the previous tab's time; the timer is not cleared here because it is
                    // restarted below.
                    if(_activationTime != 0) {
    		        	UsageTracker.getSharedTracker().sendTimingWithCategory("tab", Calendar.getInstance().getTimeInMillis() - _activationTime, 
    	    	       			MoxiSharedPreferences.getInstance().getString("active_tab", null), null);
    	    	    }
                    
                    // detach all other fragments
                    Iterator iter = _menuItems.entrySet().iterator();
                    // Detaches or hides each other tab's fragment by tag, according to that tab's
                    // attachDetach flag. Since web tabs share a tag, this loop can detach the very
                    // fragment about to be shown; attaching it after the loop brings it back.
                    while (iter.hasNext()) {
                        Map.Entry pairs = (Map.Entry) iter.next();
                        if ((Integer) pairs.getKey() != _itemId) {
                            MenuBarItem mi = (MenuBarItem) pairs.getValue();
                            Fragment blocker = findFragment(mi.getTag());

                            if (mi.isAttachDetach()) {
                                detachFragment(blocker);

                            } else {
                                hideFragment(blocker);

                            }
                        }
                    }

                    // Find the fragment and set arguments if necessary
                    if (fragment != null) {
                        // The URL is set again here after the detach loop, so the reattached
                        // WebTab shows the clicked tab's address.
                        if (fragment instanceof WebTab) {
                            ((WebTab) fragment).setUrlToShow(menuItem.getUrlToOpen());
                        }

                        if (menuItem.isAttachDetach()) {
                            attachFragment(fragment);

                        } else {
                            showFragment(fragment);

                        }
                    } else {
                        // need to set arguments for our more overlay. We need to send the menu items
                        // that are not displayed on the toolbar so that the use may navigate to them
                        fragment = Fragment.instantiate(_activity, _class.getName());

                        // MoreOverlay receives the current overflow list, as built by the latest
                        // displayMenuItems call.
                        if (fragment instanceof MoreOverlay) {
                            Bundle arguments = new Bundle();
                            arguments.putParcelableArrayList(BUNDLE_KEY_OVERLAY_ITEMS,
	                            MainActivity.this._overlayItems);

                            fragment.setArguments(arguments);

                        } else if (fragment instanceof WebTab) {
                            ((WebTab) fragment).setUrlToShow(menuItem.getUrlToOpen());
                        }

                        MainActivity.this.addContentFragment(fragment, false, _tag);
                    }
                    // Starts timing the new tab and reports a view named by the stored active_tab
                    // preference.
                    UsageTracker.getSharedTracker().sendView(MoxiSharedPreferences.getInstance().getString("active_tab", null));
            		_activationTime = Calendar.getInstance().getTimeInMillis();
                    
                }

                // The selection is updated and persisted even when the fragment was already
                // visible, so repeated clicks keep the highlight consistent.
                _selectItemId = _itemId;
                setSelectedMenuItem();
            }
        }

        /**
         * Persists the selected tab's id, then highlights the matching entry and unhighlights
         * every other one.
         */
        private void setSelectedMenuItem() {
            MoxiSharedPreferences.getInstance().putInt(BUNDLE_KEY_MENU_ITEM_SELECTED, _selectItemId);
            Iterator iter = _menuItems.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry pairs = (Map.Entry) iter.next();
                MenuBarItem mi = (MenuBarItem) pairs.getValue();
                boolean selected = ((Integer) pairs.getKey() == _selectItemId);

                mi.setSelected(selected);
            }
        }
    }

    @Override
    public void onShowPinEntryDialog() {

        // Shown through the fragment manager under the tag "pin_entry_dialog"; the overload below
        // passes a custom message resource.
        PINEntryDialog dlg = PINEntryDialog.newInstance();
	    dlg.show(getFragmentManager(), "pin_entry_dialog");
    }

	@Override
	public void onShowPinEntryDialog(int dialogTextResourceId) {

		PINEntryDialog dlg = PINEntryDialog.newInstance(dialogTextResourceId);
		dlg.show(getFragmentManager(), "pin_entry_dialog");
	}

    /**
     * Identifies the header logo in ImageCache by the active account's getMso() value and
     * refreshes the action bar logo when that image changes.
     */
    private class HeaderLogoListener implements IImageChangeListener {
        private final String TAG_LOGO_LISTENER = TAG + HeaderLogoListener.class.getSimpleName();

        @Override
        public String getImageId() {
            Log.d(TAG_LOGO_LISTENER, "getImageId");
            return MoxiAccount.activeAccount().getMso();
        }

        @Override
        public ImageCache.ImageType getImageType() {
            Log.d(TAG_LOGO_LISTENER, "getImageType");
            return ImageCache.ImageType.HEADER_LOGO;
        }

        @Override
        public void imageChanged() {
            Log.d(TAG_LOGO_LISTENER, "imageChanged");
            MainActivity.this.setHeaderLogoImage();
        }
    }

    /**
     * Uses the cached logo if present, otherwise the bundled one; when it is missing the listener
     * stays registered, so a later imageChanged call runs this again. Once a cached logo is shown,
     * the listener is removed.
     */
    private void setHeaderLogoImage() {
        Log.d(TAG, "setHeaderLogoImage");
        Bitmap bitmap = ImageCache.getInstance().getBitmap(_logoListener.getImageId(),
                _logoListener.getImageType());
        if (bitmap == null) {
            getActionBar().setLogo(R.drawable.header_logo);

        } else {
            BitmapDrawable logo = new BitmapDrawable(getResources(), bitmap);
            getActionBar().setLogo(logo);
            if (_logoListener != null) {
                ImageCache.getInstance().removeListener(_logoListener);
            }
        }
    }
}
