/*
 * Runs the program guide tab, which shows either a time-by-channel grid (_gridController) or a
 * filtered stacked list (_stackedController), depending on whether _showingFilter currently has a
 * filter. onCreate builds both controllers, seeds the favorites/HD/streaming flags from shared
 * preferences when there is no saved state, and registers a GuideReceiver. onCreateView restores
 * the start time, scroll offset and filter, attaches both controllers and scrolls the visible one
 * to _calendar, the guide start time that most methods read and write. onResume asks a
 * process-wide helper, fed by background/foreground/player broadcasts, whether to jump back to the
 * current time. An optional web banner is loaded only after a background HTTP check of its URL
 * succeeds.
 */
package com.brivivik.whs.views.tabs;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.guide.GuideLoaderManager;
import com.brivivik.whs.views.guide.GuideReceiver;
import com.brivivik.whs.views.guide.grid.ChannelBarLayout;
import com.brivivik.whs.views.guide.grid.ChannelListCursorAdapter;
import com.brivivik.whs.views.guide.grid.DreamGalleryGridGuideController;
import com.brivivik.whs.views.guide.grid.GridGuideController;
import com.brivivik.whs.views.guide.grid.GuideView;
import com.brivivik.whs.views.guide.grid.IGridFragmentController;
import com.brivivik.whs.views.guide.jsinterface.GuideControlFactory;
import com.brivivik.whs.views.guide.jsinterface.GuideEventDelegateFactory;
import com.brivivik.whs.views.guide.jsinterface.IGuideControl;
import com.brivivik.whs.views.guide.jsinterface.IGuideViewContainer;
import com.brivivik.whs.views.guide.stacked.StackedGuideController;
import com.brivivik.whs.views.overlays.FilterOptionsOverlay;
import com.brivivik.whs.views.overlays.GuideOptionsOverlay;
import com.brivivik.whs.views.utils.DateTimePickerDialog;
import com.brivivik.whs.widgets.OptionsHeaderToggle;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Implements the listener and container interfaces so that the date picker, the filter and options
 * overlays, the grid controllers and, in DreamGallery mode, the guide control can call back into
 * this fragment and move or hide its view.
 */
public class GuideTab
    extends BaseFragment
    implements View.OnClickListener, DateTimePickerDialog.OnDateTimeSetListener, View.OnTouchListener,
    FilterOptionsOverlay.FilterOptionsListener, GuideOptionsOverlay.EditLineupListener,
    IGridFragmentController, IGuideViewContainer
{
    private static final String TAG = GuideTab.class.getSimpleName();
    /**
     * Keys are built from the simple class name, giving for example "GuideTab.favorite". The
     * favorites, HD and streaming keys are used both in the instance-state Bundle and in
     * MoxiSharedPreferences, so a persisted setting and a saved state share one name.
     */
    public static final String KEY_FAVORITE = GuideTab.class.getSimpleName() + ".favorite";
    public static final String KEY_HD = GuideTab.class.getSimpleName() + ".hd";
    public static final String KEY_STREAMING_ONLY = GuideTab.class.getSimpleName() + ".streamingOnly";
    private static final String KEY_SHOW_HIDDEN = GuideTab.class.getSimpleName() + ".showHidden";
    private static final String KEY_SCROLL_TIME = GuideTab.class.getSimpleName() + ".scrollTime";
    private static final String KEY_SCROLL_Y = GuideTab.class.getSimpleName() + ".scrollY";
    public static final String KEY_LIST_POSITIONS = GuideTab.class.getSimpleName() + ".listPositions";
    public static final String KEY_CHANNELBAR_STATE = GuideTab.class.getSimpleName() + ".channelBarState";
    private static final String KEY_SHOWING_FILTER = GuideTab.class.getSimpleName() + ".showingFilter";

    /**
     * Guide start time. Null stands for "now": setNewDate, afterViewsMeasured and
     * onSaveInstanceState replace null with a new GregorianCalendar, and onCreateView clears it
     * when the saved time is already in the past.
     */
    private Calendar _calendar = null;
    private DateTimePickerDialog _dateTimePickerDialog;
    /**
     * Tracks which view is showing. showStacked starts the stacked controller only on the change
     * from false to true, so repeated calls do not restart it.
     */
    protected boolean _isStackedVisible = false;
    /**
     * Starts true so the first view shows the progress spinner; it is kept even while there is no
     * view, so the next onCreateView can restore the same spinner state.
     */
    protected boolean _isProgressLoading = true;

    protected GridGuideController _gridController;
    protected StackedGuideController _stackedController;
    protected ShowingFilter _showingFilter;

    protected View _stackedRoot;
    protected View _loadingProgress;
    private View _guideRoot;
    private Button _nowBtn;
    private View _customNav;
    protected GuideBannerWebClient _guideWebClient;
    private String _bannerUrl;
    private BannerLoaderTask _bannerLoaderTask;
    private WebView _bannerWebview;

    private OptionsHeaderToggle _optionToggle;

    private MenuItem _optionsItem;

    private GuideReceiver _receiver;
    /**
     * Bundle built from preferences in onCreate when no saved state exists. onCreateView uses it
     * in place of a null savedInstanceState, so the restore path runs with only the three filter
     * flags present.
     */
    private Bundle _savedInstanceStateFromSP = null;
    private BackgroundStatusAndPlayerHelper _backgroundStatusAndPlayerHelper;

    /**
     * Every loader this fragment asks for goes through the shared GuideLoaderManager instance,
     * which onStart and onStop drive with doStart and doRetain.
     */
    @Override
    public LoaderManager getLoaderManager() {
        return GuideLoaderManager.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Each flag defaults to false when it has never been stored.
        boolean showFavs = MoxiSharedPreferences.getInstance().getBoolean(KEY_FAVORITE, Boolean.FALSE);
        boolean showHd = MoxiSharedPreferences.getInstance().getBoolean(KEY_HD, Boolean.FALSE);
        boolean showOnlyStreaming = MoxiSharedPreferences.getInstance().getBoolean(KEY_STREAMING_ONLY, Boolean.FALSE);

        // On a fresh start the persisted flags are packed into a Bundle, so the code below can
        // read the flags from one place whether or not there was a saved state.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
            savedInstanceState.putBoolean(KEY_FAVORITE, showFavs);
            savedInstanceState.putBoolean(KEY_HD, showHd);
            savedInstanceState.putBoolean(KEY_STREAMING_ONLY, showOnlyStreaming);
            _savedInstanceStateFromSP = savedInstanceState;
        }

        _backgroundStatusAndPlayerHelper = BackgroundStatusAndPlayerHelper.getInstance();

        // In the web-page guide mode the page drives this tab through the guide control.
        boolean dreamGallery = "DreamGallery".equalsIgnoreCase(MoxiSharedPreferences.getInstance().getString("app_mode", "moxi"));
        // The "app_mode" preference picks the controller class, compared case-insensitively and
        // defaulting to "moxi", which selects the plain GridGuideController.
        _gridController = dreamGallery ? new DreamGalleryGridGuideController() : new GridGuideController();
        // The controller gets the same Bundle first, and the three flags are then set on it
        // explicitly from that Bundle.
        _gridController.onCreate(this, savedInstanceState);
        _gridController.setShowOnlyFavs(savedInstanceState.getBoolean(KEY_FAVORITE));
        _gridController.setShowOnlyHD(savedInstanceState.getBoolean(KEY_HD));
        _gridController.setShowOnlyStreaming(savedInstanceState.getBoolean(KEY_STREAMING_ONLY));

        _stackedController = new StackedGuideController();

        _showingFilter = new ShowingFilter();

        _guideWebClient = new GuideBannerWebClient();

        if (dreamGallery) {
            IGuideControl control = GuideControlFactory.getGuideControl();
            control.setActivity(getActivity());
            control.setGuideViewContainer(this);
            control.setGridFragmentController(this);
            control.setEventDelegate(GuideEventDelegateFactory.getGuideEventDelegate());
        }

        // Without this call the framework does not call onCreateOptionsMenu or
        // onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        // The same receiver is both the loader manager's guide event listener and a broadcast
        // receiver for "epg_load_failed"; onDestroy undoes both registrations.
        _receiver = new GuideReceiver(this);
        IntentFilter notificationFilter = new IntentFilter();
        notificationFilter.addAction("epg_load_failed");
        GuideLoaderManager.getInstance().setGuideEventListener(_receiver);
        BaseApplication.registerNotificationReceiver(_receiver, notificationFilter);
    }

    /**
     * Restarts loading on every start. The stacked controller is started only when a filter is
     * active; otherwise, or when there is no stacked controller, the grid is marked as running
     * again. onStop reverses these steps.
     */
    @Override
    public void onStart()
    {
        Log.i(TAG, "onStart");
        super.onStart();
        _gridController.initLoader();

        if (_stackedController != null && _showingFilter.hasFilter()) {
            _stackedController.onStart();
        }
        else if (_gridController != null) {
            _gridController.setStopped(false);
        }
        GuideLoaderManager.getInstance().doStart();

    }

    /**
     * The scroll-to-now test runs twice: once right away, and again in a runnable posted after the
     * filter state has been reapplied and the view re-attached. The helper's flags are cleared
     * only in onPause, so a condition that holds here still holds when the runnable runs.
     */
    @Override
    public void onResume()
    {
        Log.i(TAG, "onResume");
        super.onResume();

        if (_bannerWebview != null) {
            _bannerWebview.onResume();
        }

        // Refreshes the time bar before any scroll decision, so a jump to now lines up with the
        // current time.
        _gridController.getTimeBarGrid().refresh();
        if (thereIsForceScrollToNow() ||
            (wasInBackground() &&
             (isGuidePositionBeforeCurrentTime() || wasBackgroundThresholdExceeded()))) {
            scrollToNow();
        }

        // A Handler created on the UI thread queues the runnable behind the current message, so it
        // runs after onResume returns; any exception is logged rather than thrown out of the
        // message loop.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    handleFilterChanged();
                    htcFix();

                    if (thereIsForceScrollToNow() ||
                        (wasInBackground() &&
                         (isGuidePositionBeforeCurrentTime() || wasBackgroundThresholdExceeded()))) {
                        scrollToNow();
                    }
                }
                catch (Exception e) {
                    Log.w(TAG, "failed to handle filter change", e);
                }
            }
        });
    }

    // Re-attaches this fragment's view to its parent so that it gets laid out again
    @Override
    public void htcFix() {
        // Removing and re-adding the view also moves it to the end of the parent's child list,
        // which puts it last in drawing order.
        View view = getView();
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null && view != null) {
                parent.removeView(view);
                parent.addView(view);
            }
        }
    }

    /**
     * Step order matters here: setupGridView assigns _nowBtn, which setNewDate writes to, and
     * setupFilteredView assigns _stackedRoot, which showStacked uses.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        // Falls back to the preferences Bundle from onCreate, so a first creation reads the filter
        // flags from there.
        if (savedInstanceState == null) {
            savedInstanceState = _savedInstanceStateFromSP;
        }

        View root = inflater.inflate(R.layout.fragment_guide, container, false);

        _loadingProgress = root.findViewById(R.id.progress);

        // Keeps an existing start time when only the view is recreated.
        if (_calendar == null) {
            _calendar = new GregorianCalendar();
        }

        // setup Action Bar
        setupActionBar(root, savedInstanceState);

        setupBanner(root);

        // When returning from the background with a stale position, the saved time and scroll
        // offset are not restored. Otherwise both are read from the Bundle; a Bundle built from
        // preferences has neither key, so getLong and getInt return 0.
        if (savedInstanceState != null) {
            if (wasInBackground() && (isGuidePositionBeforeCurrentTime() || wasBackgroundThresholdExceeded())) {
            } else {
                long time = savedInstanceState.getLong(KEY_SCROLL_TIME);
                _calendar.setTimeInMillis(time);
                int scrollY = savedInstanceState.getInt(KEY_SCROLL_Y);
                _gridController.setScrollY(scrollY);
            }

            // grab filter if one there.
            if (savedInstanceState.containsKey(KEY_SHOWING_FILTER)) {
                _showingFilter = (ShowingFilter) savedInstanceState.getParcelable(KEY_SHOWING_FILTER);
            }
        }

        // Worked case: with the preferences Bundle the saved time is 0, so _calendar is set to the
        // epoch; 0 is less than the current time, so _calendar becomes null, and setNewDate below
        // turns that into the current time.
        if (isGuidePositionBeforeCurrentTime() || wasBackgroundThresholdExceeded()) {
            _calendar = null;
        }

        // The grid is attached first because getGuideView, used in the following steps, comes from
        // the grid controller.
        setupGridView(root);
        setupFilteredView(root, savedInstanceState);

        // Update filters based on persisted settings.
        if (_stackedController != null) {
            _stackedController.setStarRating(_showingFilter.getStarRating());
            _stackedController.setMpaaRating(_showingFilter.getMpaaRating());
            _stackedController.setTvRating(_showingFilter.getTvRating());
            _stackedController.setGenre(_showingFilter.getGenre());
        }

        // set today's date, false for propagating, true for updating label
        setNewDate(_calendar, false, true);
        // Scroll that grid to wherever we were supposed to start.
        setGuideStartDate(_calendar);

        // Show stacked if we've got filter options to apply.
        if (_showingFilter.hasFilter()) {
            // The stacked view is shown only after setupFilteredView has found _stackedRoot.
            showStacked();
        }

        // Reapplies the spinner state, which progressLoading or dismissLoadingProgress may have
        // changed while there was no view.
        if (_isProgressLoading) {
            progressLoading();
        }
        else {
            dismissLoadingProgress();
        }

        // These settings run after setupActionBar and reverse its home and up choices.
        if (getActivity() != null) {
            getActivity().getActionBar().show();
            getActivity().getActionBar().setHomeButtonEnabled(false);
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
            getActivity().getActionBar().setDisplayShowHomeEnabled(true);
        }
        return root;
    }

    /**
     * Detaches both controllers and drops the view references; progressLoading and
     * dismissLoadingProgress check _loadingProgress for null, so later calls while there is no
     * view only update the flag. A running banner check is cancelled with interruption allowed.
     */
    @Override
    public void onDestroyView()
    {
        Log.i(TAG, "onDestroyView");
        super.onDestroyView();
        if (_stackedController != null) {
            _stackedController.detach();
        }
        if (_gridController != null) {
            _gridController.onDetach();
        }
        _stackedRoot = null;
        _loadingProgress = null;
        _isProgressLoading = false;

        if (_bannerLoaderTask != null) {
            _bannerLoaderTask.cancel(true);
        }
    }

    @Override
    public void onPause()
    {
        Log.i(TAG, "onPause");
        super.onPause();

        // Clearing the background flags here means the next onResume jumps to now only if new
        // broadcasts have set them again.
        _backgroundStatusAndPlayerHelper.resetStatus();

        // onPause runs on the UI thread, and runOnUiThread runs the runnable immediately when
        // called from that thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_bannerWebview != null) {
                    _bannerWebview.onPause();
                }
            }
        });
    }

    /**
     * Mirrors onStart, except that the stacked controller is stopped whenever it exists, whether
     * or not a filter is active, and the loader manager is told to keep its loaders.
     */
    @Override
    public void onStop()
    {
        Log.i(TAG, "onStop");
        super.onStop();
        if (_stackedController != null) {
            _stackedController.onStop();
        }
        if (_gridController != null) {
            _gridController.setStopped(true);
        }

        GuideLoaderManager.getInstance().doRetain();
    }

    /**
     * Undoes onCreate in this order: broadcast registration, then the loader manager's listener,
     * then the receiver's own cleanup; the banner WebView is destroyed on the UI thread.
     */
    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy");
        super.onDestroy();

        BaseApplication.unregisterNotificationReceiver(_receiver);
        GuideLoaderManager.getInstance().setGuideEventListener(null);
        _receiver.onDestroy(null);
        _receiver = null;

        if (_gridController != null) {
            _gridController.onDestroy();
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_bannerWebview != null) {
                    _bannerWebview.removeAllViews();
                    _bannerWebview.destroy();
                    _bannerWebview = null;
                }
            }
        });

        _guideWebClient = null;
    }

    /**
     * Rebuilds the banner for the new screen size, re-binds a date picker that is already open,
     * and reapplies the options item, scroll offset and action bar settings.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.i(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        // reconfigure the banner layout width & height when the screen orientation changes
        setupBanner(getView());

        if (_stackedController != null) {
            _stackedController.onOrientationChanged();
        }

        // Find the dialog the user may have been opening
        _dateTimePickerDialog = (DateTimePickerDialog) getActivity().getFragmentManager().findFragmentByTag("dateTimeDialog");

        if (_dateTimePickerDialog != null) {

            // re-associate this GuideTab so that later events will still get
            // bubbbled here
            _dateTimePickerDialog.setOnDateTimeSetListener(this);
        }

        // On phones an open picker is closed and opened again with the date the user has chosen so
        // far, so its layout matches the new orientation.
        if (MoxiDefaults.defaults().isPhone()) {
            if (_dateTimePickerDialog != null && _dateTimePickerDialog.getDialog() != null) {
                Calendar calendar = _dateTimePickerDialog.getCurrentCalendar();
                _dateTimePickerDialog.dismiss();
                showDatePickerDialog(calendar);
            }
        }

        setupOptionsItem(_optionsItem);
        adjustScrollPosition();

        getActivity().getActionBar().setHomeButtonEnabled(false);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
        getActivity().getActionBar().setDisplayShowHomeEnabled(true);

    }

    /**
     * Feeds the controller's own scroll offset back through setScrollY, so whatever setScrollY
     * applies is redone after a configuration change.
     */
    private void adjustScrollPosition() {
        if (_gridController != null) {
            int scrollY = _gridController.getScrollY();
            _gridController.setScrollY(scrollY);
        }
    }

    /**
     * When the tab becomes visible again, it restores its custom action bar view and turns off the
     * home and up affordances.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        Log.i(TAG, "onHiddenChanged " + hidden);
        super.onHiddenChanged(hidden);
        if (!hidden) {
            getActivity().getActionBar().setCustomView(_customNav);
            getActivity().getActionBar().setDisplayShowCustomEnabled(true);
            getActivity().getActionBar().setHomeButtonEnabled(false);
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Saves the filter, the four grid flags, the start time (the current time when _calendar is
     * null) and the vertical offset; onCreateView reads back the filter, time and offset, and
     * onCreate reads the three filter flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Log.i(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_SHOWING_FILTER, _showingFilter);
        outState.putBoolean(KEY_FAVORITE, _gridController.isShowOnlyFavs());
        outState.putBoolean(KEY_HD, _gridController.isShowOnlyHD());
        outState.putBoolean(KEY_STREAMING_ONLY, _gridController.isShowOnlyStreaming());
        outState.putBoolean(KEY_SHOW_HIDDEN, _gridController.isShowHidden());
        if (_calendar == null) {
            _calendar = new GregorianCalendar();
        }
        outState.putLong(KEY_SCROLL_TIME, _calendar.getTimeInMillis());
        outState.putInt(KEY_SCROLL_Y, _gridController.getScrollY());

        _gridController.saveState(outState);

        if (_stackedController != null) {
            _stackedController.saveState();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.actions_guide, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // The options item is kept so onConfigurationChanged can rebuild its toggle view.
        _optionsItem = menu.findItem(R.id.options);

        if (_optionsItem != null) {
            setupOptionsItem(_optionsItem);
            updateMenuItemViews(_optionsItem);
        }
    }

    /**
     * Below Jelly Bean (API 16) the item gets a custom toggle action view. Its check state mirrors
     * isFilterApplied, and a tap is routed to onOptionsItemSelected through the MenuItem stored as
     * the toggle's tag. From API 16 on, the item is left unchanged.
     */
    private void setupOptionsItem(MenuItem menuItem) {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            menuItem.setActionView(R.layout.options_toggle);
            _optionToggle = (OptionsHeaderToggle) menuItem.getActionView().findViewById(R.id.id_options_toggle);
            _optionToggle.setChecked(isFilterApplied());
            _optionToggle.setTag(menuItem);
            _optionToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuItem mi = (MenuItem) v.getTag();
                    onOptionsItemSelected(mi);
                }
            });
        }
    }

    /**
     * The options item opens the options overlay, seeded with the current filter, whether the
     * channel bar is anything but fully collapsed, and the three grid flags. It also records a
     * usage event under the active tab's name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.options) {

            String activeTab = MoxiSharedPreferences.getInstance().getString("active_tab", null);
            UsageTracker.getSharedTracker().sendEventWithCategory(activeTab, "guide.tab.options", null, null);

            GuideOptionsOverlay optionsOverlay = GuideOptionsOverlay.newInstance(_showingFilter,
                                                                                 !(_gridController.getChannelBarLayout().getState() == ChannelBarLayout.State.FullCollapse),
                                                                                 _gridController.isShowOnlyHD(),
                                                                                 _gridController.isShowOnlyFavs(),
                                                                                 _gridController.isShowOnlyStreaming());
            // Registers this tab as the overlay's target fragment with request code 0.
            optionsOverlay.setTargetFragment(this, 0);
            addOptionsFragment(optionsOverlay);
            updateMenuItemViews(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Recolors every item; the invalidateOptionsMenu calls in handleFilterChanged and applyFilters
     * lead here.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {

        for (int i = 0; i < menu.size(); i++) {
            updateMenuItemViews(menu.getItem(i));
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Consuming move events keeps the banner WebView from scrolling, while taps and other actions
     * still reach the page.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // consume move events on the banner
        return event.getAction() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public void onClick(View v)
    {
        // Only the date button is handled; it opens the picker at the current start time.
        switch (v.getId()) {
            case R.id.btn_guide_now:
                showDatePickerDialog(_calendar);
                break;
        }
    }

    /**
     * A picked date is applied globally, which scrolls the guide through setGuideStartDate; the
     * stored dialog reference is then cleared.
     */
    @Override
    public void onDateTimeSet(Calendar calendar) {
        // null for date to reset the dialog binding
        setNewDate(calendar, true, true);
        _dateTimePickerDialog = null;
    }

    /**
     * A null calendar means the current time. With global set, only a content fragment that is a
     * GuideTab is scrolled. With updateLabel set, the date button shows a week-day date, or, for
     * today, the "today" preference string (default "Today"); on tablets a month-day date is
     * appended and every '.' in the whole label becomes a space.
     */
    @Override
    public void setNewDate(Calendar calendar, boolean global, boolean updateLabel) {
        _calendar = calendar;

        if (_calendar == null) {
            _calendar = new GregorianCalendar();
        }
        if (global) {
            Fragment fragment = getContentFragment();
            if (fragment instanceof GuideTab) {
                GuideTab guideTab = (GuideTab) fragment;
                guideTab.setGuideStartDate(_calendar);
            }
        }
        // now update the label
        if (updateLabel) {
            IMoxi.MoxiTimeFormat format = IMoxi.MoxiTimeFormat.MoxiTimeFormatWeekDay2;
            if (MoxiDefaults.defaults().isPhone()) {
                format = IMoxi.MoxiTimeFormat.MoxiTimeFormatWeekDay;
            }

            final String dateString = DateExtensions.getFormatter(format).format(_calendar.getTime());
            String displayString = dateString;
            boolean today = DateExtensions.isToday(_calendar);
            if (today) {
                displayString = MoxiSharedPreferences.getInstance().getString("today", "Today");
                if (!MoxiDefaults.defaults().isPhone()) {
                    displayString += ", " + DateExtensions.getFormatter(IMoxi.MoxiTimeFormat.MoxiTimeFormatMonthDay).format(_calendar.getTime());
                    displayString = displayString.replace('.', ' ');
                }
            }
            // Needs _nowBtn, which setupGridView assigns.
            _nowBtn.setText(displayString);
        }
    }

    @Override
    public GuideView getGuideView() {
        return _gridController.getGuideView();
    }

    @Override
    public ShowingFilter getShowingFilter() {
        return _showingFilter;
    }

    /**
     * Scrolls both the grid and the stacked list to the start time, using the current time when
     * none is set.
     */
    @Override
    public void afterViewsMeasured() {

        // Scroll the grid view back to the start time.
        if (_calendar == null) {
            _calendar = new GregorianCalendar();
        }
        if (getGuideView() != null)
            getGuideView().scrollTo(_calendar);

        if (_stackedController != null)
            _stackedController.scrollTo(_calendar);

    }

    @Override
    public StackedGuideController getStackedController() {
        return _stackedController;
    }

    @Override
    public GridGuideController getGridController() {
        return _gridController;
    }

    /**
     * The tab keeps no copy of the favorites, HD and streaming flags: these accessors read and
     * write them on _gridController, the same object that onSaveInstanceState and the options
     * overlay read.
     */
    @Override
    public boolean isShowOnlyHD() {
        return _gridController.isShowOnlyHD();
    }

    public void setShowOnlyHD(boolean isShowOnlyHD) {
        _gridController.setShowOnlyHD(isShowOnlyHD);
    }

    @Override
    public boolean isShowOnlyFavs() {
        return _gridController.isShowOnlyFavs();
    }

    public void setShowOnlyFavs(boolean isShowOnlyFavs) {
        _gridController.setShowOnlyFavs(isShowOnlyFavs);
    }

    public boolean isShowOnlyStreaming() {
        return _gridController.isShowOnlyStreaming();
    }

    @Override
    public int getScrollY() {
        return _gridController.getScrollY();
    }

    @Override
    public void setScrollY(int scrollY) {
        _gridController.setScrollY(scrollY);
    }

    @Override
    public boolean isStackedVisible() {
        return _isStackedVisible;
    }

    @Override
    public ChannelListCursorAdapter getChannelListCursorAdapter() {
        return _gridController.getChannelAdapter();
    }

    /**
     * The flag is updated even when there is no view, so onCreateView can apply it later.
     */
    @Override
    public void dismissLoadingProgress() {
        _isProgressLoading = false;
        if (_loadingProgress != null) {
            _loadingProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void progressLoading() {
        _isProgressLoading = true;
        if (_loadingProgress != null) {
            _loadingProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A non-empty filter switches to the stacked list, clears the grid's data and runs a search.
     * Otherwise the grid is shown and the stacked data cleared. Either way the menu is invalidated
     * so the options icon recolors.
     */
    @Override
    public void handleFilterChanged() {
        Log.d(TAG, "handleFilterChanged HD=" + isShowOnlyHD() + " favs=" + isShowOnlyFavs());
        if (_showingFilter != null && _showingFilter.hasFilter()) {
            showStacked();
            _gridController.clearData();
            if (_stackedController != null) {
                _stackedController.performSearch();
            }
        }
        else {
            showGrid();
            if (_stackedController != null) {
                _stackedController.clearData();
            }
        }

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Shows the grid, scrolls it to the start time, restarts its loader and reapplies the
     * favorites and HD flags; the streaming flag is not passed to the view here.
     */
    private void showGrid() {
        _isStackedVisible = false;
        _gridController.getGuideRoot().setVisibility(View.VISIBLE);
        _stackedRoot.setVisibility(View.GONE);
        getGuideView().scrollTo(_calendar);
        _gridController.initLoader();
        getGuideView().applyFilters(isShowOnlyFavs(), isShowOnlyHD());
    }

    /**
     * The grid is hidden first. Only on a switch from the grid does the stacked controller start
     * and scroll to the grid's current scroll time, so the list opens at the same time slot.
     */
    private void showStacked() {
        _gridController.getGuideRoot().setVisibility(View.GONE);
        _stackedRoot.setVisibility(View.VISIBLE);
        if (!_isStackedVisible) {
            if (_stackedController != null) {
                _stackedController.onStart();
                Calendar now = getGuideView().getScrollTime();
                _stackedController.scrollTo(now);
            }
        }
        _isStackedVisible = true;
    }

    /**
     * The options icon is colored while any filter is applied, and the pre-Jelly Bean toggle is
     * checked to match; every other icon is drawn uncolored.
     */
    private void updateMenuItemViews(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.options) {
            if (isFilterApplied()) {

                ColorImageHelper.colorize(menuItem.getIcon(), true);
            }
            else {
                ColorImageHelper.colorize(menuItem.getIcon(), false);
            }
            if (_optionToggle != null) {
                _optionToggle.setChecked(isFilterApplied());
            }
        }
        else {
            if (menuItem.getIcon() != null) {
                ColorImageHelper.colorize(menuItem.getIcon(), false);
            }
        }
    }

    /**
     * With a stacked filter active, the three flags go through a forced stacked search; otherwise
     * they go to the grid view. On phones any active flag also fully collapses the channel bar.
     */
    private void applyFilters(boolean showOnlyFavs, boolean showOnlyHD, boolean showOnlyStreaming) {
        Log.d(TAG, "applyFilters HD=" + showOnlyHD + " favs=" + showOnlyFavs + " streamingOnly=" + showOnlyStreaming + " hasFilter=" + _showingFilter.hasFilter());
        if (_stackedController != null && _showingFilter.hasFilter()) {
            _stackedController.performSearch(true);
        }
        else {
            getGuideView().applyFilters(showOnlyFavs, showOnlyHD);
            if (MoxiDefaults.defaults().isPhone() && (showOnlyFavs || showOnlyHD || showOnlyStreaming))
                _gridController.setChannelBarState(ChannelBarLayout.State.FullCollapse);
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * True if any grid flag is on or the stacked list is showing.
     */
    private boolean isFilterApplied() {
        return (isShowOnlyFavs() || isShowOnlyHD() || isShowOnlyStreaming() || isStackedVisible());
    }

    /**
     * The banner URL comes from the "grid_ad_panel_url" preference; a failed read counts as no
     * URL. With a non-empty URL the WebView is rebuilt on each call, which is why
     * onConfigurationChanged calls this again. It is filled only on non-phone devices with
     * "grid_ad_panel_visible" set, and hidden otherwise.
     */
    private void setupBanner(View root) {
        final ViewGroup layout = (ViewGroup) root.findViewById(R.id.content_layout);

        try {
            _bannerUrl = MoxiSharedPreferences.getInstance().getString("grid_ad_panel_url", null);
        }
        catch (Exception e) {
            _bannerUrl = null;
        }


        if (_bannerUrl != null && _bannerUrl.length() > 0) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any previous banner is removed from the layout and destroyed before the new
                    // WebView is added, so repeated setups leave only one banner in the layout.
                    if (_bannerWebview != null) {
                        if (layout != null)
                            layout.removeView(_bannerWebview);
                        _bannerWebview.removeAllViews();
                        _bannerWebview.destroy();
                        _bannerWebview = null;
                    }
                    _bannerWebview = new WebView(getActivity());
                    layout.addView(_bannerWebview);

                    boolean isPhone = MoxiDefaults.defaults().isPhone();
                    boolean isAdVisible = MoxiSharedPreferences.getInstance().getBoolean("grid_ad_panel_visible", false);

                    if (!isPhone && isAdVisible) {
                        updateBanner();
                    }
                    else {
                        _bannerWebview.setVisibility(View.GONE);
                    }
                }
            });
        }
        else {
            if (_bannerWebview != null) {
                _bannerWebview.removeAllViews();
                _bannerWebview.destroy();
                _bannerWebview = null;
            }
        }
    }

    /**
     * Sizes the banner from the screen width in pixels. Worked cases: widthPixels 1080 gives
     * 728x90 at scale 100; 400 gives 364x45 at scale 50; 1456 or more keeps 1456x180 at scale 200.
     * In every tier the scale equals baseWidth / 728 * 100, for example 546 / 728 = 0.75, giving
     * 75.
     */
    private void updateBanner() {

        try {
            // The banner stays hidden until the page finishes loading or the fallback state makes
            // it visible.
            _bannerWebview.setVisibility(View.GONE);

            ViewGroup.LayoutParams params = _bannerWebview.getLayoutParams();

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            float deviceWidth = metrics.widthPixels;

            int baseWidth = 1456;
            int height = 180;
            int initialScale = 200;

            if (deviceWidth >= 728 && deviceWidth < 1456) {
                baseWidth = 728;
                height = 90;
                initialScale = 100;
            }
            else if (deviceWidth >= 546 && deviceWidth < 728) {
                baseWidth = 546;
                height = 68;
                initialScale = 75;
            }
            else if (deviceWidth >= 364 && deviceWidth < 546) {
                baseWidth = 364;
                height = 45;
                initialScale = 50;
            }
            else if (deviceWidth < 364) {
                baseWidth = 182;
                height = 23;
                initialScale = 25;
            }

            // applyDimension with COMPLEX_UNIT_PX returns the value unchanged, so the sizes are
            // raw pixels.
            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, baseWidth, getResources()
                    .getDisplayMetrics());
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, height, getResources()
                    .getDisplayMetrics());

            _bannerWebview.setLayoutParams(params);

            _bannerWebview.getSettings().setJavaScriptEnabled(true);
            _bannerWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            _bannerWebview.setVerticalScrollBarEnabled(false);
            _bannerWebview.setHorizontalScrollBarEnabled(false);
            WebSettings settings = _bannerWebview.getSettings(); // setup
            // banner
            // settings
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            // The touch listener is this tab's onTouch, which swallows move events.
            _bannerWebview.setOnTouchListener(this);

            _bannerWebview.setWebViewClient(_guideWebClient);

            _bannerWebview.setInitialScale(initialScale);

            if (_bannerUrl == null || _bannerUrl.length() == 0) {
                loadLocalFile();
                return;
            }

            // Reachability is checked off the UI thread before the URL is loaded into the WebView.
            _bannerLoaderTask = new BannerLoaderTask();
            _bannerLoaderTask.execute(_bannerUrl);
        }
        catch (NullPointerException ex) {
            Log.e(TAG, "error loading banner", ex);
        }
    }

    /**
     * Shows the WebView transparent and disabled, without loading any page.
     */
    private void loadLocalFile() {
        if (_bannerWebview != null) {
            _bannerWebview.setBackgroundColor(Color.TRANSPARENT);
            _bannerWebview.setEnabled(false);
            _bannerWebview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the WebView's enabled state as a gate. Loading a resource whose URL contains the banner
     * URL disables the view, and finishing such a page re-enables it and shows the banner. Links
     * that leave the banner URL are ignored while the view is disabled; otherwise they open in an
     * external ACTION_VIEW activity.
     */
    private class GuideBannerWebClient
        extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            {
                // Any URL containing the banner URL as a substring stays inside the WebView;
                // returning false lets it load there.
                if (!url.contains(_bannerUrl)) {
                    if (!view.isEnabled())
                        return true;
                    Log.i(TAG, "shouldOverrideUrlLoading: URL = " + url);
                    try {
                        Intent bannerIntent = new Intent(Intent.ACTION_VIEW);
                        bannerIntent.setData(Uri.parse(url));

                        String activeTab = MoxiSharedPreferences.getInstance().getString("active_tab", null);
                        // Each outside click is recorded as a usage event under the active tab's
                        // name before the external activity starts.
                        UsageTracker.getSharedTracker().sendEventWithCategory(activeTab, "ad.banner.click", null, null);
                        startActivity(bannerIntent);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "failed to load external browser", e);
                    }

                    return true;
                }
                else {
                    return false;
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
            if (url != null && url.contains(_bannerUrl) && view != null)
                view.setEnabled(false);
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            if (url.contains(_bannerUrl)) {
                if (_bannerWebview != null)
                    _bannerWebview.setVisibility(View.VISIBLE);
                if (view != null)
                    view.setEnabled(true);
            }
            super.onPageFinished(view, url);
        }

        /**
         * After a load error the banner falls back to the transparent, disabled, visible state of
         * loadLocalFile.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            if (_bannerWebview != null) {
                _bannerWebview.loadUrl("");
            }

            super.onReceivedError(view, errorCode, description, failingUrl);
            loadLocalFile();
        }
    }

    /**
     * Reports true only when there is a connected network and the URL answers with HTTP status 200
     * within a 2000 ms connect timeout; any exception is logged and reported as false.
     * onPostExecute loads the page on success and uses the fallback state otherwise.
     */
    class BannerLoaderTask
        extends AsyncTask<String, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(String... params)
        {
            boolean result = false;
            try {
                ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnected()) {
                    URL url = new URL(params[0]);
                    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                    try {
                        // Requests a non-persistent connection, and the finally block disconnects
                        // even when reading the status code throws.
                        urlc.setRequestProperty("Connection", "close");
                        urlc.setConnectTimeout(2000);
                        urlc.connect();
                        result = urlc.getResponseCode() == 200;
                    }
                    finally {
                        urlc.disconnect();
                    }
                }
            }
            catch (Exception e) {
                Log.w(TAG, e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (result) {
                if (_bannerWebview != null) {
                    _bannerWebview.loadUrl(_bannerUrl);
                }
            }
            else {
                loadLocalFile();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Enables home and up and hides the title; onCreateView later turns home and up off again.
     */
    private void setupActionBar(View root, Bundle savedInstanceState) {
        if (getActivity() != null) {
            getActivity().getActionBar().setHomeButtonEnabled(true);
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
            getActivity().getActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Attaches the grid, wires its vertical scroll listener, and shows the spinner when the first
     * cursor is still missing while the EPG is loading. It then applies the same saved offset to
     * the channel list and the channel bar list once they are measured, so both start at the same
     * row.
     */
    private void setupGridView(View root)
    {
        _gridController.attach(root);
        _guideRoot = _gridController.getGuideRoot();

        getGuideView().getVerticalScroll().addVerticalScrollListener(_gridController);

        if (_gridController.getCursorCache().getCursor(0) == null
                && SQLiteManagerFactory.getSQLiteManager().isLoadingEPG()) {
            progressLoading();
        }

        /** Now btn */
        _nowBtn = (Button) root.findViewById(R.id.btn_guide_now);
        _nowBtn.setOnClickListener(this);

        /** Scroll guide */
        getGuideView().getChannelList().scrollAfterMeasure(_gridController.getScrollY());
        getGuideView().getChannelBarList().getChannelBarList().scrollAfterMeasure(_gridController.getScrollY());

        updateChannelBarLayoutState();
    }

    /**
     * The stacked controller gets the same Bundle, so it can restore its own state.
     */
    private void setupFilteredView(View root, Bundle savedInstanceState) {
        _stackedRoot = root.findViewById(R.id.StackedGuideRoot);
        if (_stackedController != null) {
            _stackedController.attach(this, root, savedInstanceState);
        }
    }

    /**
     * Scrolls whichever view is active: the stacked list when a filter is set, the grid otherwise.
     */
    private void setGuideStartDate(Calendar calendar) {

        // Scroll grid.
        if (_stackedController != null && _showingFilter.hasFilter()) {
            _stackedController.scrollTo(calendar);
        }
        else {
            getGuideView().scrollTo(calendar);
        }
    }

    /**
     * Shown under the "dateTimeDialog" tag that onConfigurationChanged looks up. A failed show,
     * such as a fragment transaction after state has been saved, is logged instead of thrown.
     */
    private void showDatePickerDialog(Calendar inDate) {
        DateTimePickerDialog dtd = DateTimePickerDialog.newInstance(inDate, this);
        _dateTimePickerDialog = dtd;

        try {
            dtd.show(getActivity().getFragmentManager(), "dateTimeDialog");
        }
        catch (Exception e) {
            Log.w(TAG, "showDatePickerDialog " + e.getMessage());
        }
    }

    /**
     * Rounds the current time through the guide view's half-hour rounding, updates the label
     * without a global update, and scrolls the active view there.
     */
    private void scrollToNow() {
        Calendar now = getGuideView().roundToGuideHalfHour(new GregorianCalendar());
        setNewDate(now, false, true);
        setGuideStartDate(now);
    }

    /**
     * Compares the start time with the wall clock; a start in the past counts as stale.
     */
    private boolean isGuidePositionBeforeCurrentTime() {
        return _calendar.getTimeInMillis() < System.currentTimeMillis();
    }

    private boolean wasBackgroundThresholdExceeded() {
        return _backgroundStatusAndPlayerHelper.wasBackgroundThresholdExceeded();
    }

    private boolean wasInBackground() {
        return _backgroundStatusAndPlayerHelper.wasInBackground();
    }

    private boolean thereIsForceScrollToNow() {
        return _backgroundStatusAndPlayerHelper.thereIsForceScrollToNow();
    }

    /**
     * Copies the new criteria into the existing filter object only when they differ, so an
     * unchanged filter causes no new search.
     */
    @Override
    public void onFilter(ShowingFilter filter) {

        if (!_showingFilter.equals(filter)) {
            _showingFilter.updateFrom(filter);
            handleFilterChanged();
        }
    }

    /**
     * The cast makes 5 a long before multiplying, giving 300000 ms (five minutes).
     */
    private static final long DEFAULT_PAUSE_TIME_THRESHOLD_MS = (long) 5 * 60 * 1000;

    /**
     * Process-wide singleton, created lazily and kept in a static field, so its flags outlive a
     * single GuideTab instance. Its receiver is registered once, when the instance is built. Flags
     * set by broadcasts stay true until GuideTab.onPause calls resetStatus.
     */
    private static class BackgroundStatusAndPlayerHelper
    {
        private static BackgroundStatusAndPlayerHelper instance;
        /**
         * Starts at 0, so a foreground broadcast with no earlier background broadcast measures
         * time since the epoch and sets the threshold flag.
         */
        private long pauseTime = 0L;
        private BackgroundReceiver _backgroundReceiver;
        protected boolean wasBackgroundThresholdExceeded = false;
        protected boolean wasInBackground = false;
        protected boolean forceScrollToNow = false;

        private BackgroundStatusAndPlayerHelper() {
            _backgroundReceiver = new BackgroundReceiver();
            BaseApplication.registerNotificationReceiver(_backgroundReceiver, _backgroundReceiver.getFilter());
        }

        public static BackgroundStatusAndPlayerHelper getInstance() {
            if (instance == null) {
                instance = new BackgroundStatusAndPlayerHelper();
            }
            return instance;
        }

        public boolean wasBackgroundThresholdExceeded()
        {
            return wasBackgroundThresholdExceeded;
        }

        public boolean wasInBackground()
        {
            return wasInBackground;
        }

        public boolean thereIsForceScrollToNow()
        {
            return forceScrollToNow;
        }

        public void resetStatus()
        {
            wasBackgroundThresholdExceeded = false;
            wasInBackground = false;
            forceScrollToNow = false;
        }

        private class BackgroundReceiver
            extends BroadcastReceiver
        {
            public IntentFilter getFilter() {
                IntentFilter filter = new IntentFilter();
                filter.addAction("enter.background");
                filter.addAction("enter.foreground");
                filter.addAction("player_will_exit");

                return filter;
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                // Background records the time; foreground sets the threshold flag only when
                // strictly more than 300000 ms have passed. For example, 301000 ms sets it and
                // exactly 300000 ms does not. Player exit requests a jump to now.
                if (intent.getAction().equals("enter.background")) {
                    pauseTime = System.currentTimeMillis();
                    wasInBackground = true;
                }
                else if (intent.getAction().equals("enter.foreground")) {
                    if ((System.currentTimeMillis() - pauseTime) > DEFAULT_PAUSE_TIME_THRESHOLD_MS) {
                        Log.d(TAG, " Background threshold was exceeded");
                        wasBackgroundThresholdExceeded = true;
                    }
                }
                else if (intent.getAction().equals("player_will_exit")) {
                    Log.d(TAG, " Force scroll to now");
                    forceScrollToNow = true;
                }
            }
        }
    }

    /**
     * Each of the three flags is handled only if the overlay's value differs from the grid's. A
     * changed flag is toggled, persisted under the key onCreate reads, tracked, and followed by
     * applyFilters. Changing two flags therefore runs applyFilters twice, the first time with only
     * one flag updated.
     */
    @Override
    public void onShowOptionsFilter(FilterOptionsOverlay.ShowOptionsFilter showOptionsFilter)
    {
        if (showOptionsFilter.get_isFavoritesOnly() != _gridController.isShowOnlyFavs()) {
            _gridController.setShowOnlyFavs(!_gridController.isShowOnlyFavs());
            MoxiSharedPreferences.getInstance().putBoolean(KEY_FAVORITE, _gridController.isShowOnlyFavs());
            String action = _gridController.isShowOnlyFavs() ? "activate" : "deactivate";
            UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab",
                                                                                                                null),
                                                                  String.format("favorites.filter.%s", action),
                                                                  null,
                                                                  null);
            applyFilters(_gridController.isShowOnlyFavs(), _gridController.isShowOnlyHD(), _gridController.isShowOnlyStreaming());
        }
        if (showOptionsFilter.get_isHDOnly() != _gridController.isShowOnlyHD()) {
            _gridController.setShowOnlyHD(!_gridController.isShowOnlyHD());
            MoxiSharedPreferences.getInstance().putBoolean(KEY_HD, _gridController.isShowOnlyHD());
            String action = _gridController.isShowOnlyHD() ? "activate" : "deactivate";
            UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab",
                                                                                                                null),
                                                                  String.format("hd.filter.%s", action),
                                                                  null,
                                                                  null);
            applyFilters(_gridController.isShowOnlyFavs(), _gridController.isShowOnlyHD(), _gridController.isShowOnlyStreaming());
        }
        if (showOptionsFilter.get_isStreamingOnly() != _gridController.isShowOnlyStreaming()) {
            _gridController.setShowOnlyStreaming(!_gridController.isShowOnlyStreaming());
            MoxiSharedPreferences.getInstance().putBoolean(KEY_STREAMING_ONLY, _gridController.isShowOnlyStreaming());
            String action = _gridController.isShowOnlyStreaming() ? "activate" : "deactivate";
            UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab",
                                                                                                                null),
                                                                  String.format("streamingOnly.filter.%s", action),
                                                                  null,
                                                                  null);

            applyFilters(_gridController.isShowOnlyFavs(), _gridController.isShowOnlyHD(), _gridController.isShowOnlyStreaming());
        }
    }

    @Override
    public void updateChannelBarLayoutState()
    {
        _gridController.updateChannelBarLayoutState();
    }

    @Override
    public void onEditLineup(boolean editLineup)
    {
        // Editing the lineup expands the channel bar; leaving edit mode fully collapses it.
        _gridController.setChannelBarState(editLineup ? ChannelBarLayout.State.Expand : ChannelBarLayout.State.FullCollapse);
    }

    /**
     * Set in setupGridView; null until the view has been created.
     */
    @Override
    public View getGuideRoot()
    {
        return _guideRoot;
    }


    @Override
    public GridGuideController getGridGuideController() {
        return _gridController;
    }

    @Override
    public void hide() {
        // Hides the fragment's view.
        getView().setVisibility(View.GONE);
    }

    /**
     * Moving the view to index 0 makes it the first child drawn, behind its siblings.
     */
    @Override
    public void positionToBack() {
        getView().setVisibility(View.VISIBLE);
        ViewGroup parent = (ViewGroup) getView().getParent();
        parent.removeView(getView());
        parent.addView(getView(), 0);
    }

    @Override
    public void positionToFront(int offsetX, int offsetY) {
        // bringToFront moves the view to the end of its parent's child list, so it is drawn above
        // its siblings.
        getView().setVisibility(View.VISIBLE);
        getView().bringToFront();
    }

    @Override
    public void showDatePicker(Calendar inDate) {
        showDatePickerDialog(inDate);
    }

    @Override
    public BaseFragment getFragment() {
        return this;
    }

}
