/*
 * Shows the video-on-demand catalogue as a side drawer of categories next to a content area. The
 * content area shows either a scrolling list of leaf-category strips or, for one leaf category, a
 * grid of assets. A background task loads the category tree from VODManager and passes it to
 * VODMenuController. The controller calls onVODCategoryClicked, which routes to showCategory.
 * Filter state is held in _showingFilter, _showOnlyHD and _showOnlyStreaming. Any change to it
 * rebuilds _vodFilter and redraws the current category. Broadcasts reload the categories, rebuild
 * the cached strips, or refresh the lock display, and asset taps go through a parental-control PIN
 * check first.
 */
package com.brivivik.whs.views.tabs;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.model.vod.filters.CompoundVODFilter;
import com.brivivik.whs.model.vod.filters.IVODFilter;
import com.brivivik.whs.model.vod.model.IVODAsset;
import com.brivivik.whs.model.vod.model.IVODCategory;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.overlays.FilterOptionsOverlay;
import com.brivivik.whs.views.overlays.ShowingDetailsOverlay;
import com.brivivik.whs.views.overlays.VODOptionsOverlay;
import com.brivivik.whs.views.utils.CustomDrawerLayout;
import com.brivivik.whs.views.vod.IVODMenuListener;
import com.brivivik.whs.views.vod.VODAssetListAdapter;
import com.brivivik.whs.views.vod.VODLeafView;
import com.brivivik.whs.views.vod.VODMenuController;
import com.brivivik.whs.widgets.OptionsHeaderToggle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODTab extends BaseFragment implements IVODMenuListener, AdapterView.OnItemClickListener, FilterOptionsOverlay.FilterOptionsListener
{
    private static final String TAG = VODTab.class.getSimpleName();
    /**
     * Public key under which the ShowingFilter parcelable is saved to and read back from the
     * instance-state bundle.
     */
    public static final String BUNDLE_KEY_FILTER = TAG + ".filter";
    /**
     * Used both as the shared-preferences key and as the bundle key for the HD-only flag.
     */
    private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD = "key_persistent_hd_toggle";
    private static final String RECORDED_TV_BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE = "key_persistent_streamable_toggle";

    /**
     * The HD-only and streaming-only flags are combined with _showingFilter into _vodFilter by
     * CompoundVODFilter.createVODFilters.
     */
    private boolean _showOnlyHD;
    private boolean _showOnlyStreaming;

    /**
     * Last horizontal offset applied to the content frame on pre-API-11 devices, where each
     * drawer-slide animation must start from the previous end position.
     */
    private float _lastTranslate = 0.0f;
    private MenuItem _optionsItem;
    /**
     * Only set below Jelly Bean, when the options menu item gets a custom toggle action view.
     */
    private OptionsHeaderToggle _optionToggle;
    private ShowingFilter _showingFilter;

    private List<IVODCategory> _baseCategories;
    private GridView _gridView;
    private VODMenuController _vodCategoryController;

    private ViewGroup _multiCategoryLayout;
    private ViewGroup _multiCategoryScroll;
    /**
     * Compound filter currently handed to grid adapters and leaf views; it is rebuilt whenever any
     * of the three filter inputs changes.
     */
    private IVODFilter _vodFilter;

    private VODBroadcastReceiver _broadcastReceiver;

    private RelativeLayout _drawerList;
    private ActionBarDrawerToggle _drawerToggle;
    private View _contentFrame;
    private CustomDrawerLayout _drawerLayout;
    private ViewTreeObserver.OnGlobalLayoutListener _gridLayoutListener;

    /**
     * Non-null only while a category load is in flight; startCategoriesRequest uses this to keep a
     * single task at a time.
     */
    private CategoriesRequestTask _categoriesRequestTask;

    /**
     * Leaf-category strip views reused across redraws so that moving back up the hierarchy does
     * not rebuild them. Access is synchronized because the broadcast receiver clears and iterates
     * it.
     */
    private Map<IVODCategory, VODLeafView> _leafViewCache = new HashMap<>();
    /**
     * Category last passed to showCategory, where null means the top level; a rentals update
     * redraws this category.
     */
    private IVODCategory _currentCategory;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate");
        // The filter is built with both flags off before super.onCreate. onRestoreInstanceState
        // later replaces these values if there is saved state.
        setHasOptionsMenu(true);
        _showingFilter = new ShowingFilter();
        _showOnlyHD = false;
        _showOnlyStreaming = false;
        _vodFilter = CompoundVODFilter.createVODFilters(_showingFilter, _showOnlyHD, _showOnlyStreaming);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View rootview = inflater.inflate(R.layout.fragment_vod, container, false);

        //activity setup with drawer
        setupActionBar(rootview, savedInstanceState);

        _contentFrame = rootview.findViewById(R.id.content_frame);

        _multiCategoryScroll = (ViewGroup) rootview.findViewById(R.id.multicategory_scroll);
        _multiCategoryLayout = (ViewGroup) rootview.findViewById(R.id.multicategory_layout);
        _gridView = (GridView) rootview.findViewById(R.id.content_grid);

        // Fits the grid columns to the available width
        _gridLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The listener fires on every layout pass, but it only resizes while the grid is
                // visible, which means a leaf category is showing.
                if (_gridView != null && _gridView.getVisibility() == View.VISIBLE)
                {
                    int gridWidth = _gridView.getWidth();
                    gridWidth -= _gridView.getPaddingLeft();
                    gridWidth -= _gridView.getPaddingRight();
                    getActivity().getResources().getDimensionPixelSize(R.dimen.vod_padding);
                    int ideal_image_height = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.vod_image_ideal_height);
                    TypedValue typedValue = new TypedValue();
                    getResources().getValue(R.dimen.vod_image_aspect_ratio, typedValue, true);
                    float aspect_ratio = typedValue.getFloat();
                    int ideal_image_width = (int)(aspect_ratio * ideal_image_height);
                    // Example: gridWidth 1000 px, ideal height 200 and aspect ratio 1.5 give an
                    // ideal width of 300. Then children = max(1, 1000/300) = 3, so the column
                    // width becomes 300 - (1000 % 3) = 299, and 1000/299 = 3 columns.
                    int children = Math.max(1, gridWidth / ideal_image_width);
                    int max_height_width = ideal_image_width - (gridWidth % children);
                    int columns = gridWidth / max_height_width;


                    _gridView.setColumnWidth(max_height_width);
                    _gridView.setNumColumns(columns);
                }
            }
        };
        // Registered on the grid's tree observer and removed in onDestroyView with the same
        // listener reference.
        _gridView.getViewTreeObserver().addOnGlobalLayoutListener(_gridLayoutListener);

        // Listens for all category selections.
        _vodCategoryController = new VODMenuController(rootview, this, null);

        // Shows the top level. On first creation _baseCategories is still null, so the list stays
        // empty until the categories task finishes.
        showCategory(null);
        // Aligns the drawer indicator with the drawer's current open or closed state.
        _drawerToggle.syncState();

        // The three actions handled by VODBroadcastReceiver: category database loaded, rentals
        // changed, and parental-control status changed.
        IntentFilter notificationIntentFilter = new IntentFilter("vod_db_load_complete");
        notificationIntentFilter.addAction("vod_rentals_update");
        notificationIntentFilter.addAction("parental_controls_status");

        _broadcastReceiver = new VODBroadcastReceiver();
        // Registration comes before the portal query and category request, so broadcasts sent
        // after those calls reach this fragment.
        BaseApplication.registerNotificationReceiver(_broadcastReceiver, notificationIntentFilter);

        VODManager.getInstance().queryPortal();

        startCategoriesRequest();
        // Called after the view and controller exist, because restoring the filter redraws the
        // current category through handleFilterChanged.
        onRestoreInstanceState(savedInstanceState);


        return rootview;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.i(TAG, "onConfigurationChanged");
        // Resize gridview adn images to fit perfectly on the screen
        if(!MoxiDefaults.defaults().isPhone())
        {
            ViewGroup.LayoutParams gridViewLayoutParams = _gridView.getLayoutParams();
            gridViewLayoutParams.width = getCurrentWindowsWidth();
            _gridView.setLayoutParams(gridViewLayoutParams);
        }
        super.onConfigurationChanged(newConfig);
        getActivity().getActionBar().show();
        getActivity().getActionBar().setHomeButtonEnabled(true);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        // for drawer
        _drawerToggle.onConfigurationChanged(newConfig);
        if (_optionsItem != null)
        {
            // Re-creates the pre-Jelly-Bean toggle action view after the configuration change.
            setupOptionsItem(_optionsItem);
        }
    }

    @Override
    public void onDestroyView()
    {
        Log.i(TAG, "onDestroyView");
        super.onDestroyView();
        // Unregisters the receiver added in onCreateView, so broadcasts no longer redraw views
        // that are being torn down.
        BaseApplication.unregisterNotificationReceiver(_broadcastReceiver);
        // Cached leaf views belong to the destroyed layout and must not be reused by a later view.
        _leafViewCache.clear();
        if (_categoriesRequestTask != null)
        {
            // Cancelling lets doInBackground stop its precache loop early; clearing the field lets
            // a new view start a fresh request.
            _categoriesRequestTask.cancel(true);
            _categoriesRequestTask = null;
        }

        // removeOnGlobalLayoutListener exists only from Jelly Bean; older releases offer only the
        // removeGlobalOnLayoutListener spelling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            _gridView.getViewTreeObserver().removeOnGlobalLayoutListener(_gridLayoutListener);
        }
        else
        {
            _gridView.getViewTreeObserver().removeGlobalOnLayoutListener(_gridLayoutListener);
        }


    }

    @SuppressLint("NewApi")
    private void setupActionBar(View rootview, Bundle savedInstanceState)
    {
        _drawerLayout = (CustomDrawerLayout) rootview.findViewById(R.id.content_layout);
        // A transparent scrim leaves the content undimmed while the drawer is open; the content is
        // shifted in onDrawerSlide instead.
        _drawerLayout.setScrimColor(Color.TRANSPARENT);

        _drawerList = (RelativeLayout) rootview.findViewById(R.id.left_drawer);

        _drawerToggle = new ActionBarDrawerToggle(getActivity(), _drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close)
        {
            @Override
            public void onDrawerClosed(View view)
            {
                if(!MoxiDefaults.defaults().isPhone())
                {
                    ViewGroup.LayoutParams gridViewLayoutParams = _gridView.getLayoutParams();
                    gridViewLayoutParams.width = getCurrentWindowsWidth();
                    _gridView.setLayoutParams(gridViewLayoutParams);
                }
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView)
            {
                if(!MoxiDefaults.defaults().isPhone())
                {
                    // Resize gridview adn images to fit perfectly on the screen
                    ViewGroup.LayoutParams gridViewLayoutParams = _gridView.getLayoutParams();
                    gridViewLayoutParams.width = getCurrentWindowsWidth();
                    _gridView.setLayoutParams(gridViewLayoutParams);
                }
                super.onDrawerOpened(drawerView);
            }

            public void onDrawerSlide(View drawerView, float slideOffet)
            {
                // Pushes the content sideways by the visible part of the drawer. For example, a
                // 320 px drawer at slide offset 0.5 moves the frame 160 px.
                float moveFactor = (_drawerList.getWidth() * slideOffet);
                // setTranslationX exists only from API 11. Older devices use a zero-duration
                // TranslateAnimation with fill-after, starting from _lastTranslate.
                if (Build.VERSION.SDK_INT >= 11)
                {
                    _contentFrame.setTranslationX(moveFactor);
                }
                else
                {
                    TranslateAnimation anim = new TranslateAnimation(_lastTranslate, moveFactor, 0.0f, 0.0f);
                    anim.setDuration(0);
                    anim.setFillAfter(true);
                    _contentFrame.startAnimation(anim);

                    _lastTranslate = moveFactor;
                }
            }
        };

        // The toggle receives all drawer events, so its overridden open, close and slide callbacks
        // drive the grid resize and content shift.
        _drawerLayout.setDrawerListener(_drawerToggle);

        getActivity().getActionBar().show();
        getActivity().getActionBar().setHomeButtonEnabled(true);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity().getActionBar().setDisplayShowHomeEnabled(true);
        getActivity().getActionBar().setDisplayShowTitleEnabled(false);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.actions_vod, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // The options item is kept so that filter callbacks and configuration changes can refresh
        // its icon and toggle later.
        _optionsItem = menu.findItem(R.id.options);
        if (_optionsItem != null)
        {
            setupOptionsItem(_optionsItem);
            updateMenuItemViews(_optionsItem);
        }

    }

    /**
     * Returns the display width in pixels, minus the drawer's width while it is open. For example,
     * a 1280 px screen with an open 320 px drawer gives 960.
     */
    private int getCurrentWindowsWidth()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        if (_drawerLayout.isDrawerOpen(Gravity.START | Gravity.LEFT))
        {
            width = width - _drawerList.getWidth();
        }
        return width;
    }

    /**
     * Only below Jelly Bean, the options item gets a custom checked-state toggle as its action
     * view. The menu item is stored in the toggle's tag so the click can be forwarded to
     * onOptionsItemSelected.
     */
    private void setupOptionsItem(MenuItem item)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            item.setActionView(R.layout.options_toggle);
            _optionToggle = (OptionsHeaderToggle) item.getActionView().findViewById(R.id.id_options_toggle);
            _optionToggle.setChecked(getOptionsState());
            _optionToggle.setTag(item);
            _optionToggle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MenuItem item = (MenuItem) v.getTag();
                    onOptionsItemSelected(item);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.options)
        {
            // Opens the options overlay with the current filter state. Setting this fragment as
            // its target lets the overlay reach this fragment.
            VODOptionsOverlay options = VODOptionsOverlay.newInstance(_showingFilter, _showOnlyHD, _showOnlyStreaming);
            options.setTargetFragment(this, 0);
            addOptionsFragment(options);
            updateMenuItemViews(item);
            return (true);
        }
        else if (item.getItemId() == android.R.id.home)
        {
            // The home button toggles the drawer, then falls through to the superclass result
            // instead of returning true.
            if (_drawerLayout.isDrawerOpen(_drawerList))
            {
                _drawerLayout.closeDrawer(_drawerList);
            }
            else
            {
                _drawerLayout.openDrawer(_drawerList);
            }
        }

        return (super.onOptionsItemSelected(item));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Re-tints every item on each menu preparation, so the options icon tracks the current
        // filter state.
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            updateMenuItemViews(item);
        }
        super.onPrepareOptionsMenu(menu);
    }

    private void updateMenuItemViews(MenuItem item)
    {
        // Help and search icons are always tinted as inactive. The options icon is tinted as
        // active whenever getOptionsState is true.
        if (item.getItemId() == R.id.help || item.getItemId() == R.id.search)
        {
            ColorImageHelper.colorize(item.getIcon(), false);
        }
        else if (item.getItemId() == R.id.options)
        {
            boolean enabled = getOptionsState();
            ColorImageHelper.colorize(item.getIcon(), enabled);
            if (_optionToggle != null)
            {
                _optionToggle.setChecked(enabled);
            }
        }
    }

    private boolean getOptionsState()
    {
        // True when any filter is in effect: a showing filter with criteria, HD-only or
        // streaming-only.
        return (_showingFilter != null && _showingFilter.hasFilter()) || _showOnlyHD || _showOnlyStreaming;
    }

    /**
     * A leaf category fills the grid with its assets. Null (the top level) or a branch category
     * instead lists one strip per leaf child from the cached views; non-leaf children get no view
     * in the list.
     */
    private void showCategory(IVODCategory inCat)
    {
        _vodCategoryController.selectCategory(inCat, false);

        List<IVODCategory> categoryList = null;
        if (inCat != null && inCat.isLeaf())
        {
            _gridView.setVisibility(View.VISIBLE);
            _multiCategoryScroll.setVisibility(View.GONE);
            // Each grid adapter is built with the current _vodFilter, so a filter change needs a
            // new adapter, which handleFilterChanged gets through this method.
            _gridView.setAdapter(new VODAssetListAdapter(getActivity(), inCat.getAssets(), _vodFilter, false));
            _gridView.setOnItemClickListener(this);
        }
        else
        {
            _gridView.setVisibility(View.GONE);
            // Dropping the adapter and clearing the layout first means stale grid items or strips
            // never remain under the new view.
            _gridView.setAdapter(null);
            _multiCategoryLayout.removeAllViews();
            _multiCategoryScroll.setVisibility(View.VISIBLE);

            if (inCat == null)
            {
                categoryList = _baseCategories;
            }
            else
            {
                categoryList = inCat.getChildCategories();
            }

            if (categoryList != null)
            {
                for (IVODCategory category : categoryList)
                {
                    if (category.isLeaf())
                    {
                        VODLeafView cachedLeafView = _leafViewCache.get(category);

                        if (cachedLeafView == null)
                        {
                            Log.d(TAG, "Leaf view - not cached");
                            cachedLeafView = new VODLeafView(getActivity(), _multiCategoryLayout, category, this, _vodFilter);
                            cachedLeafView.setOnItemClickListener(this);
                            synchronized (_leafViewCache)
                            {
                                _leafViewCache.put(category, cachedLeafView);
                            }
                        }
                        else
                        {
                            // A reused strip may have been built under an older filter, so it
                            // receives the current one before being shown again.
                            cachedLeafView.setFilter(_vodFilter);
                        }

                        _multiCategoryLayout.addView(cachedLeafView.getView());
                    }
                }

            }
        }

        _currentCategory = inCat;

    }

    /*
     * Listens for all category selections.
     */
    @Override
    public void onVODCategoryClicked(IVODCategory category)
    {
        showCategory(category);
    }

    /**
     * Synchronized because the broadcast receiver also calls it. While a task is pending, further
     * requests are ignored.
     */
    private synchronized void startCategoriesRequest()
    {
        Log.d(TAG, "startCategoriesRequest " + (_categoriesRequestTask == null ? "null" : _categoriesRequestTask.getStatus()));
        if (_categoriesRequestTask == null)
        {
            _categoriesRequestTask = new CategoriesRequestTask();
            _categoriesRequestTask.execute();
        }
    }

    private class CategoriesRequestTask extends AsyncTask<Void, Void, List<IVODCategory>>
    {
        @Override
        protected List<IVODCategory> doInBackground(Void... params)
        {
            // Builds its own compound filter from the current fields instead of using _vodFilter.
            CompoundVODFilter compoundFilter = CompoundVODFilter.createVODFilters(_showingFilter, _showOnlyHD, _showOnlyStreaming);
            List<IVODCategory> categories = VODManager.getInstance().getCategories(getActivity(), compoundFilter);

            // Asset precaching runs only on reloads after a first category list exists. It calls
            // getAssets on each leaf category and stops if the task is cancelled.
            if(_baseCategories != null)
            {
                // PRECACHE assets
                for (IVODCategory category : categories)
                {
                    if (isCancelled())
                    {
                        break;
                    }

                    if (category.isLeaf())
                    {
                        category.getAssets();
                    }
                }
            }

            return categories;
        }

        @Override
        protected void onPostExecute(List<IVODCategory> categories)
        {
            super.onPostExecute(categories);

            // On normal completion the task field is cleared so later requests can start, and the
            // new categories replace the base list and are pushed into the drawer controller.
            if(isCancelled())
            {
                startCategoriesRequest();
            }
            else
            {
                _categoriesRequestTask = null;
                _baseCategories = categories;
                _vodCategoryController.updateBaseCategories(_baseCategories);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        final IVODAsset asset = (IVODAsset) parent.getItemAtPosition(position);

        // Any lock state other than unlocked needs a PIN. The details overlay opens only when the
        // PIN entry is accepted, and a rejected PIN does nothing.
        if (asset.getLockType() != ParentalControls.EPCLockType.PCLOCK_UNLOCKED)
        {
            ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener()
            {
                @Override
                public void onPINEntryResult(boolean accepted)
                {
                    if (accepted)
                    {
                        handleOnAssetClicked(asset);
                    }
                }
            });
        }
        else
        {
            handleOnAssetClicked(asset);
        }
    }

    private void handleOnAssetClicked(IVODAsset asset) {
        if (asset != null) {
            addOverlayFragment(ShowingDetailsOverlay.newAssetInstance(asset.getIdentity()), true);
        }
    }

    /**
     * Runs each broadcast action against this fragment's views. A database load reloads
     * categories, a rentals update rebuilds every cached strip, and a parental-control change only
     * re-renders existing items.
     */
    private class VODBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.contentEquals("vod_db_load_complete"))
            {
                startCategoriesRequest();
            }
            else if (action.contentEquals("vod_rentals_update"))
            {
                synchronized (_leafViewCache)
                {
                    // Clearing the cache forces showCategory to build new leaf views for the
                    // current category.
                    _leafViewCache.clear();
                }
                showCategory(_currentCategory);
            }
            else if (action.contentEquals("parental_controls_status"))
            {
                if (_gridView != null)
                {
                    // The grid adapter is null while a non-leaf level is shown, hence the check.
                    VODAssetListAdapter adapter = (VODAssetListAdapter) _gridView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                synchronized (_leafViewCache)
                {
                    for (VODLeafView vodLeafView : _leafViewCache.values())
                    {
                        vodLeafView.notifyDataSetChanged();
                    }
                }

            }

        }
    }

    @Override
    public void onFilter(ShowingFilter filter)
    {
        Log.i(TAG, "onFilter");

        // Only a different filter triggers a redraw. updateFrom copies into the existing
        // _showingFilter instead of replacing the object.
        if (!_showingFilter.equals(filter))
        {
            _showingFilter.updateFrom(filter);
            handleFilterChanged();
        }

        this.updateMenuItemViews(_optionsItem);

    }

    /**
     * Listens for option filters to be applied and updates the results accordingly.
     **/
    @Override
    public void onShowOptionsFilter(FilterOptionsOverlay.ShowOptionsFilter filter)
    {
        // Each flag is flipped, saved to shared preferences and applied on its own, so changing
        // both flags redraws twice.
        if (filter.get_isHDOnly() != _showOnlyHD)
        {
            _showOnlyHD = !_showOnlyHD;

            IMoxiSharedPreferences preferences = MoxiSharedPreferences.getInstance();
            preferences.putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD, _showOnlyHD);

            handleFilterChanged();
        }

        if (filter.get_isStreamingOnly() != _showOnlyStreaming)
        {
            _showOnlyStreaming = !_showOnlyStreaming;

            IMoxiSharedPreferences preferences = MoxiSharedPreferences.getInstance();
            preferences.putBoolean(RECORDED_TV_BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE, _showOnlyStreaming);

            handleFilterChanged();
        }

        this.updateMenuItemViews(_optionsItem);

    }

    private void handleFilterChanged()
    {
        // Rebuilds the compound filter, then redraws whichever category the drawer controller
        // currently reports as selected.
        _vodFilter = CompoundVODFilter.createVODFilters(_showingFilter, _showOnlyHD, _showOnlyStreaming);
        IVODCategory category = _vodCategoryController.getCategory();
        showCategory(category);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        IMoxiSharedPreferences preferences = MoxiSharedPreferences.getInstance();
        // Runs only when there is saved state. The filter comes from the bundle, but the HD and
        // streaming flags are read from shared preferences, where onShowOptionsFilter stores them.
        if (savedInstanceState != null)
        {
            ShowingFilter filter = savedInstanceState.getParcelable(BUNDLE_KEY_FILTER);
            if (filter != null)
            {
                _showingFilter = filter;
            }
            _showOnlyHD = preferences.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD, false);
            _showOnlyStreaming = preferences.getBoolean(RECORDED_TV_BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE, false);
            handleFilterChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Log.i(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        saveInstanceState(outState);
    }

    private void saveInstanceState(Bundle outState)
    {
        // The flags are also written to the bundle, but onRestoreInstanceState reads them from
        // shared preferences.
        outState.putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD, _showOnlyHD);
        outState.putBoolean(RECORDED_TV_BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE, _showOnlyStreaming);
        outState.putParcelable(BUNDLE_KEY_FILTER, _showingFilter);
    }

}
