/*
 * Base activity that hosts a content fragment container and, in some layouts, an overlay
 * container, and wires in shared app services. onCreate binds the logger service, recreates the
 * shared preferences instance if it is missing, and creates an AlertHandler; alerts are enabled in
 * onResume and disabled in onPause, so dialogs appear only while the activity is in front.
 * getResources lazily wraps the platform resources in MoxiResources, and onConfigurationChanged
 * drops the wrapper so it is rebuilt. The fragment helpers run FragmentManager transactions and
 * record the active tab in preferences. Overlays fall back to OverlayActivity when the layout has
 * no overlay container, and that activity's result is routed to listener interfaces on the content
 * fragment.
 */
package com.brivivik.whs.app;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.logging.LoggerService;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.util.usage.ITrackerCategoryProvider;
import com.brivivik.whs.views.overlays.FilterOptionsOverlay;
import com.brivivik.whs.views.overlays.GuideOptionsOverlay;
import com.brivivik.whs.views.tabs.AppsTab;
import com.brivivik.whs.views.tabs.DashboardTab;
import com.brivivik.whs.views.tabs.GuideTab;
import com.brivivik.whs.views.tabs.RecordedTVTab;
import com.brivivik.whs.views.tabs.RemoteTab;
import com.brivivik.whs.views.tabs.SearchTab;
import com.brivivik.whs.views.tabs.VODTab;
import com.brivivik.whs.views.utils.FragmentHelper;

public class BaseActivity extends Activity implements IBaseActivity, ITrackerCategoryProvider
{
	private static final String	TAG											= BaseActivity.class.getSimpleName();

	/**
	 * Shared by all instances and created on the first allowFragmentCreation call, with that
	 * caller's context.
	 */
	private static OnClickManager s_onClickManager;

	/**
	 * Extra keys an overlay result Intent may carry; onActivityResult routes each one to the
	 * matching listener on the content fragment.
	 */
	public static final String	SHOW_FILTER_CHANGED_INTENT					= "ShowFilterChangedIntentKey";
	public static final String	FILTER_CHANGED_INTENT						= "FilterChangedIntentKey";
	public static final String	EDIT_LINEUP_INTENT							= "EditLineupIntentKey";
	public static final String	SORT_BY_TITLE_INTENT						= "SortByTitleIntentKey";
	public static final String	SORT_ASC_INTENT								= "SortAscIntentKey";
	public static final String	STATION_HD_INTENT							= "StationHDIntent";
	public static final String	STATION_FAV_INTENT							= "StationFavIntent";

	private static final int	CONTENT_FRAGMENT_ID							= R.id.content_fragment;

	private static final int	OVERLAY_FRAGMENT_ID							= R.id.overlay_fragment;
	private static final String	OPTIONS_DIALOG_TAG							= "OptionsDialogTag";
	/**
	 * Request code used to start OverlayActivity; onActivityResult ignores any other code.
	 */
	static final int			OVERLAY_REQUEST_CODE						= 1;

	private AlertHandler		_alertHandler;
	private ServiceConnection	_loggerServiceConnection;
	private LoggerService		_loggerService;
	/**
	 * Set when the platform retains state for recreation; onStop reads it on API levels below 11,
	 * where isChangingConfigurations is unavailable.
	 */
	private boolean				mConfigurationChange						= false;
	/**
	 * Volatile so that the double-checked locking in getResources sees a fully built wrapper.
	 */
	private volatile MoxiResources _moxiResources;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.i(TAG, TAG + " onCreate");

		// Clearing the wrapper makes getResources build a new one for this instance.
		synchronized (this)
		{
			_moxiResources = null;
		}

		// The connection kept by this bind is the one doUnbindLoggerService releases in onDestroy.
		doBindLoggerService();
		super.onCreate(savedInstanceState);
		// Other members call MoxiSharedPreferences.getInstance(), so the application builds the
		// instance here when none exists.
		if (!MoxiSharedPreferences.hasInstance())
		{
			Log.i(TAG, "Recreating preferences instance!");
			BaseApplication app = (BaseApplication)getApplication();
			app.setupPreferences(this);
		}

		// One handler per activity, with this activity as its dialog context.
		_alertHandler = new AlertHandler(this);
	}

	@Override
	public Resources getResources()
	{
		// The outer check skips the lock on every later call; the inner check keeps two racing
		// threads from both building a wrapper.
		if (_moxiResources == null)
		{
			synchronized (this)
			{
				if (_moxiResources == null)
				{
					Resources resources = super.getResources();
					_moxiResources = new MoxiResources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration(),
							this.getPackageName());
				}
			}
		}

		return _moxiResources;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		synchronized (this)
		{
			if (LogManager.isDebug()) Log.d(TAG, "Updating moxi resources");
			_moxiResources = null;
		}
		// If alerts were on, the old handler dismisses its dialogs and unregisters, then a fresh
		// handler with an empty dialog list registers in its place.
		if (_alertHandler != null)
		{
			boolean enabled = _alertHandler.isEnabled();
			if (enabled) _alertHandler.disableAlerts();
			_alertHandler = new AlertHandler(this);
			if (enabled) _alertHandler.enableAlerts();
		}
	}

	@Override
	@Deprecated
	public Object onRetainNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		mConfigurationChange = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Paired with BackgroundCheck in onStop.
		BaseApplication.ForegroundCheck();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Alerts are live only while resumed; onPause disables them and dismisses any open
		// dialogs.
		_alertHandler.enableAlerts();
		// Stores the tab from the current content fragment, so the saved tab matches what is shown
		// on return.
		updateActiveTabCategory();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		_alertHandler.disableAlerts();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The flag tells whether this stop is part of a configuration change rather than the
		// activity leaving.
		BaseApplication.BackgroundCheck(Build.VERSION.SDK_INT < 11 ? mConfigurationChange : isChangingConfigurations());
	}

	@Override
	public void onDestroy()
	{
		doUnbindLoggerService();
		super.onDestroy();
	}

	@Override
	public void popBackStack(boolean bImmediate)
	{
		FragmentManager fragmentManager = getFragmentManager();
		// An immediate pop runs synchronously; otherwise the pop is queued with the fragment
		// manager.
		if (bImmediate)
		{
			fragmentManager.popBackStackImmediate();
		}
		else
		{
			fragmentManager.popBackStack();
		}
	}

	@Override
	public void popAllBackStack()
	{
		FragmentManager fragmentManager = getFragmentManager();

		// Animations are switched off through the shared FragmentHelper flag while popping, then
		// switched back on.
		FragmentHelper._disableFragmentAnimations = true;

		// The count is read once because each pop lowers it; popping that many times at once
		// empties the back stack.
		int entryCount = fragmentManager.getBackStackEntryCount();
		for (int i = 0; i < entryCount; i++)
		{
			fragmentManager.popBackStackImmediate();
		}

		FragmentHelper._disableFragmentAnimations = false;
	}

	@Override
	public Fragment getContentFragment()
	{
		FragmentManager fragmentManager = getFragmentManager();
		return fragmentManager.findFragmentById(CONTENT_FRAGMENT_ID);
	}

	@Override
	public void replaceContentFragment(Fragment fragment)
	{
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Replace does not add a back-stack entry. The commit runs later, so the new fragment is
		// passed straight to updateActiveTabCategory instead of being read back from the
		// container.
		transaction.replace(CONTENT_FRAGMENT_ID, fragment);
		transaction.commit();
		updateActiveTabCategory(fragment);
	}

	@Override
	public void addContentFragment(Fragment fragment, boolean addToBackStack)
	{
		// The overloads fill in defaults: no hiding, 0 for every animation (no custom animation)
		// and no tag.
		addContentFragment(fragment, addToBackStack, false, 0, 0, 0, 0, null);
	}

	@Override
	public void addContentFragment(Fragment fragment, boolean addToBackStack, String tag)
	{
		addContentFragment(fragment, addToBackStack, false, 0, 0, 0, 0, tag);
	}

	@Override
	public void addContentFragment(Fragment fragment, boolean addToBackStack, boolean hideCurrent)
	{
		addContentFragment(fragment, addToBackStack, hideCurrent, 0, 0, 0, 0, null);
	}

	@Override
	public void addContentFragment(Fragment fragment, boolean addToBackStack, int enterAnimation, int exitAnimation)
	{
		addContentFragment(fragment, addToBackStack, false, enterAnimation, exitAnimation, 0, 0, null);
	}

	@Override
	public void addContentFragment(Fragment fragment, boolean addToBackStack, boolean hideCurrent, int enterAnimation, int exitAnimation, int popEnterAnimation,
			int popExitAnimation, String tag)
	{
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(enterAnimation, exitAnimation, popEnterAnimation, popExitAnimation);
		if (hideCurrent)
		{
			// The current content is hidden, not removed, so it stays in the fragment manager
			// under the new one.
			Fragment currContentFragment = getContentFragment();
			if (currContentFragment != null)
				transaction.hide(currContentFragment);
		}
		transaction.add(CONTENT_FRAGMENT_ID, fragment, tag);
		if (addToBackStack)
		{
			// A fragment added to the back stack must implement ITrackableView, or this cast
			// throws; its tracker identity names the back-stack entry.
			transaction.addToBackStack(((ITrackableView)fragment).getTrackerIdentity());
		}
		transaction.commit();
		updateActiveTabCategory(fragment);
	}

	@Override
	public Fragment findFragment(String tag) 
	{
		FragmentManager fragmentManager = getFragmentManager();
		return fragmentManager.findFragmentByTag(tag);
	}

	@Override
	public void attachFragment(Fragment fragment)
	{
		if (fragment != null)
		{
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.attach(fragment);
			transaction.commit();
			updateActiveTabCategory(fragment);
		}
	}

	@Override
	public void detachFragment(Fragment fragment)
	{
		// Null and already-detached fragments are ignored. Unlike attach and show, detach and hide
		// don't update the active tab.
		if (fragment != null && !fragment.isDetached())
		{
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.detach(fragment);
			transaction.commit();
		}
	}

	@Override
	public void hideFragment(Fragment fragment)
	{
		if (fragment != null && !fragment.isHidden())
		{
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.hide(fragment);
			transaction.commit();
		}
	}

	@Override
	public void showFragment(Fragment fragment)
	{
		if (fragment != null)
		{
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.show(fragment);
			transaction.commit();
			updateActiveTabCategory(fragment);
		}
	}

	@Override
	public Fragment getOverlayFragment()
	{
		FragmentManager fragmentManager = getFragmentManager();
		return fragmentManager.findFragmentById(OVERLAY_FRAGMENT_ID);
	}

	@Override
	public void addOverlayFragment(Fragment fragment, boolean addToBackStack, boolean hideCurrent, int enterAnimation, int exitAnimation, int popEnterAnimation,
			int popExitAnimation, boolean checkIfAllowed)
	{
		// Gated requests go through OnClickManager: after one is granted, further ones are dropped
		// until "OnCreateBroadcast" arrives, e.g. a second quick tap does nothing.
		if (checkIfAllowed)
		{
			if (!allowFragmentCreation(this)) return;
		}

		View view = findViewById(OVERLAY_FRAGMENT_ID);
		if (view == null)
		{
			// No overlay container in this layout: show the fragment in a separate activity
			Intent overlayIntent = OverlayActivity.overlayInstance(this, fragment, enterAnimation, exitAnimation, popEnterAnimation, popExitAnimation);
			startActivityForResult(overlayIntent, OVERLAY_REQUEST_CODE);
		}
		else
		{
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setCustomAnimations(enterAnimation, exitAnimation, popEnterAnimation, popExitAnimation);
			if (hideCurrent)
			{
				Fragment fragOverlay = getOverlayFragment();
				if (fragOverlay != null) transaction.hide(fragOverlay);
			}
			transaction.add(OVERLAY_FRAGMENT_ID, fragment);
			if (addToBackStack)
			{
				// Same ITrackableView requirement as for content fragments.
				transaction.addToBackStack(((ITrackableView)fragment).getTrackerIdentity());
			}
			transaction.commit();
		}
	}

	@Override
	public Fragment getOptionsFragment()
	{
		FragmentManager fragmentManager = getFragmentManager();
		return fragmentManager.findFragmentByTag(OPTIONS_DIALOG_TAG);
	}

	@Override
	public void addOptionsFragment(Fragment fragment)
	{
		// On phones options slide in as an ungated overlay. On other devices the fragment must be
		// a DialogFragment, and it is shown under OPTIONS_DIALOG_TAG so getOptionsFragment can
		// find it.
		if (MoxiDefaults.defaults().isPhone())
			addOverlayFragment(fragment, true, false, R.animator.slide_in_right, R.animator.slide_out_right, 0, 0, false);
		else
			((DialogFragment)fragment).show(getFragmentManager(), OPTIONS_DIALOG_TAG);
	}

	@Override
	public void replaceOptionsFragment(Fragment fragment)
	{
		// Acts only on phones. The current overlay is hidden and the new one goes on the back
		// stack, so back slides the previous options page in from the left.
		if (MoxiDefaults.defaults().isPhone())
			addOverlayFragment(fragment, true, true, R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right,
					false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Each extra is checked on its own, so one result can call several listeners on the
		// content fragment.
		if (requestCode == OVERLAY_REQUEST_CODE)
		{
			if (resultCode == RESULT_OK && data != null)
			{
				Fragment fragment = getContentFragment();
				if (data.hasExtra(FILTER_CHANGED_INTENT) && fragment instanceof FilterOptionsOverlay.FilterOptionsListener)
				{
					FilterOptionsOverlay.FilterOptionsListener listener = (FilterOptionsOverlay.FilterOptionsListener)fragment;
					ShowingFilter showFilter = data.getParcelableExtra(FILTER_CHANGED_INTENT);
					listener.onFilter(showFilter);
				}
				if (data.hasExtra(SHOW_FILTER_CHANGED_INTENT) && fragment instanceof FilterOptionsOverlay.FilterOptionsListener)
				{
					FilterOptionsOverlay.FilterOptionsListener listener = (FilterOptionsOverlay.FilterOptionsListener)fragment;
					FilterOptionsOverlay.ShowOptionsFilter showOptionFilter = data.getParcelableExtra(SHOW_FILTER_CHANGED_INTENT);
					listener.onShowOptionsFilter(showOptionFilter);
				}
				if (data.hasExtra(EDIT_LINEUP_INTENT) && fragment instanceof GuideOptionsOverlay.EditLineupListener)
				{
					GuideOptionsOverlay.EditLineupListener listener = (GuideOptionsOverlay.EditLineupListener)fragment;
					listener.onEditLineup(data.getBooleanExtra(EDIT_LINEUP_INTENT, false));
				}
				// The sort and station callbacks run only when both of their extras are present,
				// so the false defaults below are not used.
				if (data.hasExtra(SORT_BY_TITLE_INTENT) && data.hasExtra(SORT_ASC_INTENT) && fragment instanceof FilterOptionsOverlay.SortOptionsListener)
				{
					FilterOptionsOverlay.SortOptionsListener listener = (FilterOptionsOverlay.SortOptionsListener)fragment;
					boolean bSortByTitle = data.getBooleanExtra(SORT_BY_TITLE_INTENT, false);
					boolean bSortAsc = data.getBooleanExtra(SORT_ASC_INTENT, false);
					listener.onSort(bSortByTitle, bSortAsc);
				}
				if (data.hasExtra(STATION_HD_INTENT) && data.hasExtra(STATION_FAV_INTENT) && fragment instanceof FilterOptionsOverlay.StationOptionsListener)
				{
					FilterOptionsOverlay.StationOptionsListener listener = (FilterOptionsOverlay.StationOptionsListener)fragment;
					boolean bHD = data.getBooleanExtra(STATION_HD_INTENT, false);
					boolean bFav = data.getBooleanExtra(STATION_FAV_INTENT, false);
					listener.onStationFilter(bHD, bFav);
				}
			}
		}
	}

	@Override
	public void updateActiveTabCategory()
	{
		updateActiveTabCategory(getContentFragment());
	}

	/**
	 * Maps a tab class to a category stored under "active_tab", e.g. GuideTab stores "guide.tab";
	 * null and non-tab fragments leave the stored value unchanged.
	 */
	private void updateActiveTabCategory(Fragment newContent)
	{
		String category = null;
		if (newContent instanceof DashboardTab)
			category = "dashboard.tab";
		else if (newContent instanceof GuideTab)
			category = "guide.tab";
		else if (newContent instanceof RecordedTVTab)
			category = "dvr.tab";
		else if (newContent instanceof SearchTab)
			category = "search.tab";
		else if (newContent instanceof RemoteTab)
			category = "remote.tab";
		else if (newContent instanceof AppsTab)
			category = "apps.tab";
		else if (newContent instanceof VODTab)
			category = "vod.tab";

		if (category != null)
			MoxiSharedPreferences.getInstance().putString("active_tab", category);
	}

    private void doBindLoggerService()
    {
        _loggerServiceConnection = new ServiceConnection() {

            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // getLoggerService returns null until this runs and again after a disconnect.
                _loggerService = ((LoggerService.LoggerBinder)service).getService();
            }

            public void onServiceDisconnected(ComponentName className)
            {
                // The binding stays active after a disconnect, so the connection is kept for
                // doUnbindLoggerService to unbind.
                _loggerService = null;
            }            
        } ;
        Intent serviceIntent = new Intent(this, LoggerService.class);
        bindService(serviceIntent, _loggerServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    private void doUnbindLoggerService()
    {
        // Unbinds only if a bind was attempted.
        if (_loggerServiceConnection != null)
            unbindService(_loggerServiceConnection);
    }

    public LoggerService getLoggerService()
    {
        return _loggerService;
    }

	/**
	 * Finishing means back from the login screen does not return to this activity.
	 */
	protected void startLogin()
	{
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

    // Lets only one overlay fragment be requested until an "OnCreateBroadcast" is received
    private static class OnClickManager extends BroadcastReceiver
    {
        /**
         * True from a granted request until the next "OnCreateBroadcast".
         */
        private boolean mWaitingForCreation = false;

        public OnClickManager(Context context)
        {
            // Listens through LocalBroadcastManager, so only broadcasts sent within this app clear
            // the flag.
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("OnCreateBroadcast"));
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            synchronized (this)
            {
                mWaitingForCreation = false;
            }
        }

        /**
         * The first call returns true and sets the flag; later calls return false until onReceive
         * clears it.
         */
        public synchronized boolean allowFragmentCreation()
        {
            if (mWaitingForCreation) return false;
            else
            {
                mWaitingForCreation = true;
                return true;
            }
        }
    }

	/**
	 * Static and synchronized so the shared manager is created only once, even when several
	 * activities call at the same time.
	 */
	public synchronized static boolean allowFragmentCreation(Context context)
	{
		if (s_onClickManager == null) s_onClickManager = new OnClickManager(context);
		return s_onClickManager.allowFragmentCreation();
	}
}
