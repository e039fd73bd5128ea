/*
 * Hosts a stack of overlay fragments for a calling activity, or only the DVR conflict dialog,
 * depending on the extras set by overlayInstance or dialogInstance. onCreate checks for an active
 * account and registers receivers for deauthorization and close-all notifications. On a fresh
 * start it rebuilds the first fragment from its class name, arguments and animations. The
 * overlays' listener callbacks store their choices as extras in _overlayIntent. When
 * onBackStackChanged sees the stack reach zero, it returns that intent as RESULT_OK if it holds
 * any extras, then finishes. A fast rightward fling pops one overlay, and a tap outside the top
 * overlay's view pops them all.
 */
package com.brivivik.whs.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.player.Language;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.usage.IUsageTracker;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.conflicts.ConflictResolutionFragment;
import com.brivivik.whs.views.conflicts.ConflictResolverService;
import com.brivivik.whs.views.overlays.BaseOverlay;
import com.brivivik.whs.views.overlays.FilterOptionsOverlay;
import com.brivivik.whs.views.overlays.GuideOptionsOverlay;
import com.brivivik.whs.views.overlays.RecordingOptionsOverlay;
import com.brivivik.whs.views.overlays.SeriesRecordingOverlay;
import com.brivivik.whs.views.overlays.ShowingDetailsOverlay;
import com.brivivik.whs.views.parentalcontrols.PINEntryDialog;
import com.brivivik.whs.views.player.PlayerOptionsOverlay;

/**
 * Activity that hosts overlay fragments on its own back stack, or only the conflict dialog.
 */
public class OverlayActivity extends BaseActivity
        implements FragmentManager.OnBackStackChangedListener,
        ConflictResolutionFragment.ConflictDialogActivity,
        RecordingOptionsOverlay.OnRecordingOptionsChangeListener,
        ParentalControls.ParentalControlsPINEntryDialogHandler,
        FilterOptionsOverlay.FilterOptionsListener,
        FilterOptionsOverlay.SortOptionsListener,
        FilterOptionsOverlay.StationOptionsListener,
        GuideOptionsOverlay.EditLineupListener,
        PlayerOptionsOverlay.PlayerOptionsSelectionListener {

    /**
     * Log tag used by every log call in this activity.
     */
    private static final String TAG = OverlayActivity.class.getSimpleName();

    // Bundle keys
    public static final String BUNDLE_FRAGMENT_CLASS_NAME    = "FragmentClassNameKey";
    public static final String BUNDLE_FRAGMENT_BUNDLE        = "FragmentBundleKey";
    public static final String BUNDLE_FRAGMENT_ANIM_ENTER    = "FragmentAnimEnter";
    public static final String BUNDLE_FRAGMENT_ANIM_EXIT     = "FragmentAnimExit";
    public static final String BUNDLE_FRAGMENT_ANIM_POP_ENTER= "FragmentAnimPopEnter";
    public static final String BUNDLE_FRAGMENT_ANIM_POP_EXIT = "FragmentAnimPopExit";
    /**
     * onCreate switches to dialog-only mode only when this key is present and its boolean value is
     * true.
     */
    public static final String BUNDLE_CONFLICT_DIALOG_ONLY   = "ConfligDialogKey";
    /**
     * Saved in onSaveInstanceState and read back in onCreate, so a recreated activity compares the
     * next back stack change with the count it had before recreation.
     */
    public static final String KEY_PREV_BACK_STACK_COUNT     = "PrevBackStackCount";

    /**
     * Handles "dvr_conflict" notifications. It is registered in onPostResume and unregistered in
     * onPause, so it only listens while the activity is resumed.
     */
    private ConflictResolverService _conflictReceiver;
    /**
     * Registered in onCreate and only unregistered (and nulled) in onDestroy, so it keeps
     * listening while the activity is paused.
     */
    private BroadcastReceiver _deauthorizationReceiver;
    private BroadcastReceiver _forceClosePlayerReceiver;

    // detects a fling to the right, which pops the overlay back stack
    private GestureDetector _gestureDetector;

    // Intent to return back to the invoking activity
    private Intent _overlayIntent = new Intent();
    /**
     * Set from the extras only when onCreate finds no overlay fragment; in every other case it
     * stays false.
     */
    private boolean _dialogOnlyInstance = false;
    /**
     * The back stack size seen at the last onBackStackChanged call; a smaller new count means
     * entries were popped.
     */
    private int _previousBackStackCount = 0;

    /**
     * Returns an Overlay intent with instructions to show the conflict dialog only, no fragment
     * @param context The application context
     * @return the intent that can be launched
     */
    public static Intent dialogInstance(Context context) {
        // Carries only the dialog-only flag, so onCreate adds no fragment.
        Intent i = new Intent(context, OverlayActivity.class);
        i.putExtra(BUNDLE_CONFLICT_DIALOG_ONLY, true);
        return i;
    }
    /**
     * Returns an instance of an overlay intent with agruments in place to create and add the supplied fragment
     * as the zeroth item on the backstack
     * @param context The application context
     * @param firstFragment The fragment to instantiate
     * @param enterAnim
     * @param exitAnim
     * @param popEnterAnim
     * @param popExitAnim
     * @return the intent that can be launched
     */
    public static Intent overlayInstance(Context context, Fragment firstFragment,
            int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
        // Only the fragment's class name and arguments travel in the intent. onCreate builds a new
        // instance with Fragment.instantiate, so any state held outside getArguments() is not
        // carried over.
        Intent i = new Intent(context, OverlayActivity.class);
        i.putExtra(BUNDLE_FRAGMENT_CLASS_NAME, firstFragment.getClass().getName());
        i.putExtra(BUNDLE_FRAGMENT_BUNDLE, firstFragment.getArguments());
        i.putExtra(BUNDLE_FRAGMENT_ANIM_ENTER, enterAnim);
        i.putExtra(BUNDLE_FRAGMENT_ANIM_EXIT,  exitAnim);
        i.putExtra(BUNDLE_FRAGMENT_ANIM_POP_ENTER, popEnterAnim);
        i.putExtra(BUNDLE_FRAGMENT_ANIM_POP_EXIT,  popExitAnim);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");
        
        // Make sure that we are logged in
        if (MoxiAccount.activeAccount() == null) {
            startLogin();
            return;
        }

        setContentView(R.layout.activity_overlay);

        if(savedInstanceState != null) {
            _previousBackStackCount = savedInstanceState.getInt(KEY_PREV_BACK_STACK_COUNT);
        }

        _conflictReceiver = new ConflictResolverService(this);

        // Registered before the first overlay is added below, so any back stack change from that
        // add reaches onBackStackChanged.
        getFragmentManager().addOnBackStackChangedListener(this);

        _deauthorizationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "onReceive: " + intent.getAction());

                // onDestroy nulls this field after unregistering, so a delivery arriving after
                // that is ignored.
                if (_deauthorizationReceiver != null) {
                    // Goes back to login and closes the overlays rather than leaving them over a
                    // deauthorized account.
                    Intent loginIntent = new Intent(OverlayActivity.this, LoginActivity.class);  // Start back at the login screen
                    OverlayActivity.this.startActivity(loginIntent);
                    OverlayActivity.this.finish();
                }
            }
        };

        _forceClosePlayerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "onReceive: " + intent.getAction());
                if (_forceClosePlayerReceiver != null) {
                    try {
                        OverlayActivity.this.finish();
                    } catch (Exception e) {
                        Log.e(TAG, "onReceive: "+intent.getAction()+ "error when we try finish the activity--> " + e.getMessage());
                    }
                }
            }
        };



        IntentFilter deauthFilter = new IntentFilter("account.deauthorized");
        BaseApplication.registerNotificationReceiver(_deauthorizationReceiver, deauthFilter);
        // The close-all notification finishes this activity outright, whatever is on the back
        // stack.
        BaseApplication.registerNotificationReceiver(_forceClosePlayerReceiver, new IntentFilter("notification_to_close_all_overlays"));


        // If an overlay fragment is already present (for example, restored along with the
        // activity), nothing new is added, so the first overlay is not duplicated.
        if(getOverlayFragment() == null) {

            // Launch intents must carry extras, because containsKey is called on this bundle
            // directly; both factory methods always put at least one.
            Bundle extras = getIntent().getExtras();

            // Check being used in dialog mode - displays the conflict dialog only
            if(extras.containsKey(BUNDLE_CONFLICT_DIALOG_ONLY)) {
                _dialogOnlyInstance = extras.getBoolean(BUNDLE_CONFLICT_DIALOG_ONLY);
            }

            if(!_dialogOnlyInstance) {
                String fragmentClassName = extras.getString(BUNDLE_FRAGMENT_CLASS_NAME);
                Bundle args = extras.getBundle(BUNDLE_FRAGMENT_BUNDLE);

                // getInt returns 0 for a missing key, so a launch without animation extras passes
                // 0 for all four.
                int enterAnim = extras.getInt(BUNDLE_FRAGMENT_ANIM_ENTER);
                int exitAnim = extras.getInt(BUNDLE_FRAGMENT_ANIM_EXIT);
                int popEnterAnim = extras.getInt(BUNDLE_FRAGMENT_ANIM_POP_ENTER);
                int popExitAnim = extras.getInt(BUNDLE_FRAGMENT_ANIM_POP_EXIT);

                // The class named in the extras must be a Fragment that can be instantiated by
                // name with the stored arguments.
                Fragment firstFragment = Fragment.instantiate(this, fragmentClassName, args);
                addOverlayFragment(firstFragment, true, true, enterAnim, exitAnim, popEnterAnim, popExitAnim, false);
            }
        }

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        getActionBar().setBackgroundDrawable(new ColorDrawable(BaseApplication.getAppContext().getResources().getColor(R.color.header_footer_bar)));

        setTitle("");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        // Establish the _gesture detector for handling a fling right on the overlay fragment
        _gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            // Filled in lazily on the first fling and then reused, so the display metrics are read
            // only once per activity.
            private Float _density;

            @Override
            public boolean onDown(MotionEvent e) { return false; }
            @Override
            public void onShowPress(MotionEvent e) {}

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                if(_density == null) {
                    Display display = OverlayActivity.this.getWindowManager().getDefaultDisplay();
                    DisplayMetrics outMetrics = new DisplayMetrics ();
                    display.getMetrics(outMetrics);

                    _density = outMetrics.density;
                }

                // Converts px/s to dp/s so the threshold feels the same on every screen. For
                // example, at density 2.0 a 2400 px/s fling gives 1200 dp/s and pops, while 1800
                // px/s gives 900 and does not. Leftward flings have negative velocity and never
                // pass.
                float dpiSpeedX = velocityX / _density;

                if(dpiSpeedX >= 1000) {
                    popBackStack(false);
                    return true;
                }
                return false;
            }
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
            @Override
            public void onLongPress(MotionEvent e) {}
            @Override
            public boolean onSingleTapUp(MotionEvent e) { return false; }
        });

        // intercept all touch events in activity so when a user presses an empty space in the Overlay the Overlays exit
        View.OnTouchListener onTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Fragment fragment = getOverlayFragment();

                // When the detector consumes the event (a qualifying fling), the tap-outside check
                // is skipped, so one gesture cannot both pop one overlay and pop all of them.
                if(_gestureDetector.onTouchEvent(event)) {
                }
                else {
                    // Acts only when the finger lifts. The top overlay's bounds, taken in its
                    // parent's coordinates, are compared with the touch point relative to the
                    // overlay container.
                    if(fragment != null && event.getAction() == MotionEvent.ACTION_UP) {
                        Rect hitRect = new Rect(0,0,0,0);
                        View view = fragment.getView();
                        if(view != null) {
                            view.getHitRect(hitRect);

                            if(!hitRect.contains((int) event.getX(), (int) event.getY())) {
                                // Touching outside the overlay dismisses the whole stack. If that
                                // empties it, onBackStackChanged returns the result and finishes.
                                popAllBackStack();
                                return true;
                            }
                        }
                    }
                }

                // Returning false for every other touch leaves the event for normal handling.
                return false;
            }
        };
        findViewById(R.id.overlay_fragment).setOnTouchListener(onTouch);
    }



    @Override
    public void onResume() {
        // The handler is set while resumed and cleared in onPause, so PIN prompts go to whichever
        // activity is in the foreground.
        super.onResume();
        // Listen for the PIN entry dialog
        ParentalControls.getInstance().setDialogHandler(this);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        IntentFilter conflictFilter = new IntentFilter("dvr_conflict");
        // Registration is redone on every resume to match the unregister in onPause. The conflict
        // resolver is then asked to handle missed conflicts right away.
        BaseApplication.registerNotificationReceiver(_conflictReceiver, conflictFilter);
        _conflictReceiver.handleMissedConflicts();

        // force the conflict dialog to show
        if(getIntent().getExtras().containsKey("conflict_showing_id")) {
            _conflictReceiver.handleTuneConflict(getIntent().getExtras().getString("conflict_showing_id"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // stop listening for the PIN entry dialog
        ParentalControls.getInstance().setDialogHandler(null);

        IUsageTracker sharedTracker = UsageTracker.getSharedTracker();
        // Leaving the overlay reports the tab name saved under "active_tab" as the current view.
        String tabName = MoxiSharedPreferences.getInstance().getString("active_tab", null);
        sharedTracker.sendView(tabName); // go back to the launcher tab

        // remove the conflict resolver receivers
        if(_conflictReceiver != null) {
            BaseApplication.unregisterNotificationReceiver(_conflictReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (_deauthorizationReceiver != null) {
            BaseApplication.unregisterNotificationReceiver(_deauthorizationReceiver);
            _deauthorizationReceiver = null;
        }

        if (_forceClosePlayerReceiver!= null) {
            BaseApplication.unregisterNotificationReceiver(_forceClosePlayerReceiver);
            _forceClosePlayerReceiver = null;
        }



    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // keep the back stack count across recreation
        outState.putInt(KEY_PREV_BACK_STACK_COUNT, _previousBackStackCount);
    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fm = getFragmentManager();
        int stackCount = fm.getBackStackEntryCount();

        // A drop in count means an overlay was popped and the one beneath is now visible. On
        // phones its title is set again, and a ShowingDetailsOverlay gets onResume called directly
        // so it can refresh (for example, when the count goes from 2 to 1).
        if (_previousBackStackCount > stackCount) {
            Fragment fragment = getOverlayFragment();
            if (fragment != null && fragment instanceof BaseOverlay) {
                if(MoxiDefaults.defaults().isPhone())
                {
                    BaseOverlay overlay = (BaseOverlay)fragment;
                    overlay.setTitle(overlay.getTitle());
                }
                if (fragment instanceof ShowingDetailsOverlay){
                    fragment.onResume();
                }
            }
        }
        // Updated before the empty-stack check so the next change compares against this count.
        _previousBackStackCount = stackCount;

        // With an empty stack the activity finishes. The result is set only if some callback put
        // extras; otherwise the caller gets Android's default result.
        if(stackCount == 0) {
            if(_overlayIntent.getExtras() != null) {
                setResult(Activity.RESULT_OK, _overlayIntent);
            }
            finish();
        }
        else {
            IUsageTracker sharedTracker = UsageTracker.getSharedTracker();
            // Reports the name of the top back stack entry as the current view.
            sharedTracker.sendView(fm.getBackStackEntryAt(stackCount - 1).getName()); // track the overlay now on top
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actions, menu);

        // The help item is shown only when AlertHandler.getHelpUrl() returns a non-null, non-empty
        // string.
        MenuItem menuItem = menu.findItem(R.id.help);

        if(menuItem != null) {
            boolean menuItemEnabled = true;
            String helpURL = AlertHandler.getHelpUrl();
            menuItemEnabled = !(helpURL == null || helpURL.isEmpty());
            menuItem.setVisible(menuItemEnabled);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int id = item.getItemId();

        if(id == android.R.id.home) {
            // Up navigation pops one overlay; the call still falls through to super below.
            popBackStack(true);
        }
        else if(id == R.id.help) {

            AlertHandler.handleHelp(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void conflictDismissed(boolean retune) {
        // Only a dialog-only instance closes when the conflict dialog is dismissed; with overlays
        // shown, the stack stays as it is.
        if(_dialogOnlyInstance) {
            finish();
        }
    }

    @Override
    public void onRecordingOptionsUpdated(IDVRRecordingOptions originalOpts, IDVRRecordingOptions updatedOpts) {
        // always send recording options changes to the current overlay fragment
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            // Changes are passed on only when the top overlay is a ShowingDetailsOverlay or a
            // SeriesRecordingOverlay; for any other fragment they are dropped.
            Fragment f = getOverlayFragment();
            if (f instanceof ShowingDetailsOverlay) {
                ((ShowingDetailsOverlay) f).saveOptions(originalOpts, updatedOpts);
            }
            else if( f instanceof SeriesRecordingOverlay) {
                ((SeriesRecordingOverlay) f).saveOption(originalOpts, updatedOpts);
            }
        }
    }

    @Override
    public void onShowPinEntryDialog() {
        // Both overloads show the PIN dialog under the same fragment tag.
        PINEntryDialog.newInstance().show(getFragmentManager(), "pin_entry_dialog");
    }

    @Override
    public void onShowPinEntryDialog(int dialogTextResourceId) {
        PINEntryDialog.newInstance(dialogTextResourceId).show(getFragmentManager(), "pin_entry_dialog");
    }

    @Override
    public void onSort(boolean sortByTitle, boolean sortAsc) {
        // This and the filter and lineup callbacks below only record extras; a later call with the
        // same key overwrites the earlier value, so the caller sees the last choice.
        _overlayIntent.putExtra("SortByTitleIntentKey", sortByTitle);
        _overlayIntent.putExtra("SortAscIntentKey", sortAsc);
    }

    @Override
    public void onFilter(ShowingFilter filter) {
        _overlayIntent.putExtra("FilterChangedIntentKey", filter);
    }

    @Override
    public void onShowOptionsFilter(FilterOptionsOverlay.ShowOptionsFilter filter) {
        _overlayIntent.putExtra("ShowFilterChangedIntentKey", filter);
    }

    @Override
    public void onStationFilter(boolean stationHD,boolean stationFavorite) {
        _overlayIntent.putExtra("StationHDIntent", stationHD);
        _overlayIntent.putExtra("StationFavIntent", stationFavorite);
    }

    @Override
    public void onEditLineup(boolean edit) {
        _overlayIntent.putExtra("EditLineupIntentKey", edit);
    }

    @Override
    public void onPlayerOptionsFragmentAttached(PlayerOptionsOverlay fragment) {
    }

    @Override
    public void onLanguageSelected(Language selectedLanguage) {
        // Player choices are stored under PlayerActivity's keys so that the player can read them
        // from the returned result.
        _overlayIntent.putExtra(PlayerActivity.SELECTED_LANGUAGE_INTENT,selectedLanguage);
    }

    @Override
    public void onCloseCaptionOrSubtitleSelected(int codeCaptionValue, String codeSubtitle) {

    }

    @Override
    public void onCloseDialog() {
        // Marks the result so the receiving player knows the overlay asked to close.
        _overlayIntent.putExtra(PlayerActivity.FLAG_CLOSE_INTENT, true);
    }

    @Override
    public void onEASeventHappened(int type, Bundle data) {
        // Only the event's data bundle is placed in the result, under FLAG_DATA_EAS.
        _overlayIntent.putExtra(PlayerActivity.FLAG_DATA_EAS, data);
        _overlayIntent.putExtra(PlayerActivity.FLAG_DATA_EAS, data);
    }
}
