package com.brivivik.whs.views.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.AlertHandler;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.vodapps.VODAppCatalog;
import com.brivivik.whs.util.vodapps.VODAppInfo;
import com.brivivik.whs.widgets.VODAppImage;

import java.util.ArrayList;
import java.util.List;

public class AppsTab extends BaseFragment {

	private static final String TAG = "AppsTab";

	/** Receiver for VOD app catalog updates */
	private BroadcastReceiver _receiver;

	/** The views displaying list of apps offered for user to choose from */
	private GridView _appsGridView;

	/** The list of apps to be displayed in grid view */
	private List<VODAppInfo> _applications;

	/** The progress view displayed while loading the apps */
	private View _progressView;

	/** The text view displayed when there are no apps */
	private TextView _noResultsView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		_receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// After onDestroy sets _receiver to null, any broadcast still delivered to this
				// object is ignored.
				if (_receiver != null &&
						intent.getAction().equals("vod_appcatalog_updated")) {
					heedVODAppsUpdate();
				}
			}
		};

		IntentFilter receiverFilters = new IntentFilter();
		receiverFilters.addAction("vod_appcatalog_updated");
		BaseApplication.registerNotificationReceiver(_receiver, receiverFilters);

		// add a menu
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");

		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_vod_apps, container, false);

		_progressView = view.findViewById(R.id.progress);
		_progressView.setVisibility(View.VISIBLE); // "getting apps"
		_noResultsView = (TextView) view.findViewById(R.id.no_apps);
		_appsGridView = (GridView) view.findViewById(R.id.grid_view);

		// onCreateView can run several times over one fragment instance, so an existing list is
		// kept and not replaced.
		if (this._applications == null) {
			this._applications = new ArrayList<VODAppInfo>();
		}

		// The list must be loaded before bindApps, which copies it into the adapter; the grid view
		// must already be found for both calls.
		loadApps();
		bindApps();
		configureGridView();

		// show the action bar without the home button
		getActivity().getActionBar().show();
		getActivity().getActionBar().setHomeButtonEnabled(false);
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);

		return view;
	}

	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView");

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState");

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");

		super.onDestroy();

		if (_receiver != null) {
			// Unregistered here rather than in onDestroyView because registration happens once in
			// onCreate, not per view.
			BaseApplication.unregisterNotificationReceiver(_receiver);
			_receiver = null;
		}
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");

		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// specify a menu XML.
		inflater.inflate(R.menu.actions_apps, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		/*
		 * Initialize with any menu item view updates that are not already specified in xml
		 */

		for (int i=0; i < menu.size(); i++) {
			updateMenuItemViews(menu.getItem(i));
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		/*
		 * Handle things that can't be done in xml
		 */

		if (item.getItemId() == R.id.help) {
			AlertHandler.handleHelp(getView().getContext());
			return true;
		}

		// allow onto any other processing
		return super.onOptionsItemSelected(item);
	}

	private void updateMenuItemViews(MenuItem item) {
		/*
		 * Handle things that can't be done in xml
		 */

		if (item.getItemId() == R.id.help) {
			ColorImageHelper.colorize(item.getIcon(), false);
		}
	}

	/***
	 * Binds _applications to _appsGridView
	 */
	private void bindApps() {
		if (null != this._applications) {
			// The adapter gets its own copy, so a later clear or replacement of _applications does
			// not change what the grid is showing.
			_appsGridView.setAdapter(
					new ImageArrayAdapter(getActivity(), new ArrayList<VODAppInfo>(this._applications))
					);

			_appsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					VODAppInfo appInfo = (VODAppInfo) parent.getItemAtPosition(position);
					launchOrInstall(appInfo);
				}
			});
		}
	}

	/***
	 * Query for apps
	 * Takes the current VOD app catalog of the active account and requests an update
	 */
	private void loadApps() {
		if (null != MoxiAccount.activeAccount()) {
			VODAppCatalog vodAppCatalog = MoxiAccount.activeAccount()
					.getVODAppCatalog();
			// The catalog's current list is shown straight away; fresher results are handled in
			// heedVODAppsUpdate when the catalog broadcast arrives.
			_applications = vodAppCatalog.getCurrentApps();
			vodAppCatalog.requestVODApps();
		}
		else if(_applications != null){
			// With no active account, any apps left from before are dropped so the grid shows
			// nothing.
			_applications.clear();
		}
	}

	
	private void heedVODAppsUpdate() {
		/*
		 * For VODApps Requests
		 * Updating UI
		 */

		// hide progress bar and check if no applications found
		_progressView.setVisibility(View.GONE);
		List<VODAppInfo> apps = MoxiAccount.activeAccount().getVODAppCatalog().getCurrentApps();

		if (!apps.isEmpty()){
			// hide no results after query is complete
			_noResultsView.setVisibility(View.GONE);			
			// An empty update never replaces the apps already bound; the previous grid stays.
			_applications = apps;
			bindApps();
		}	
		else if (_applications == null || _applications.isEmpty()) {
			_noResultsView.setVisibility(View.VISIBLE);
		}
	}

	/***
	 * After confirmation, open the store page if the app is not installed,
	 * otherwise launch the app
	 */
	private void launchOrInstall(VODAppInfo appInfo) {

		boolean isAppInstalled = isAppInstalled(appInfo.getPackageName());
		String id = isAppInstalled ? "alert_vodapp_launch" : "alert_app_catalog_not_installed";

		MoxiSharedPreferences.displayAlert(id, new MoxiSharedPreferences.OnAlertButtonListener() {

			@Override
			public void onClick(int id, int which) {

				if (which == DialogInterface.BUTTON_POSITIVE) {
					Intent intent;

					// Uses the install state checked when the alert was shown; it is not checked
					// again when the button is pressed.
					if (isAppInstalled) {
						intent = getActivity().getPackageManager()
								.getLaunchIntentForPackage(appInfo.getPackageName());
					}
					else {
						intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(appInfo.getStoreUrl()));
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
			}
		}, "alert_ok", "alert_cancel");
	}

	/***
	 * Check if an app is already installed on the device
	 * @param packageName    Package name to check
	 */
	private boolean isAppInstalled(String packageName) {
		PackageManager applicationPackageManager = getActivity().getPackageManager();

		boolean isInstalled;
		try {
			applicationPackageManager.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}

		return isInstalled;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Screen width changes on rotation, so columns and spacing are recomputed for the new
		// width.
		configureGridView();
	}

	/***
	 * Compute the number of columns from the screen width and spread the
	 * remaining width as spacing between images
	 */
	private void configureGridView() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
		.getMetrics(metrics);

		int screenWidth = metrics.widthPixels;
		int itemWidth = (int) getResources().getDimension(
				R.dimen.vodapp_column_width);
		int minColumnSpacing = (int) getResources().getDimension(
				R.dimen.vodapp_min_column_spacing);

		// Adding one spacing to the width works because n columns have only n-1 gaps between them;
		// e.g. width 1080, item 300, spacing 40, no padding gives (1080+40)/340 = 3 columns.
		int numColumns = (screenWidth + minColumnSpacing
				- _appsGridView.getPaddingLeft() - _appsGridView
				.getPaddingRight()) / (minColumnSpacing + itemWidth);

		// Leftover width is spread over the gaps between columns; with the numbers above,
		// (1080-900)/2 = 90. A single column has no gap, which also avoids dividing by zero.
		int hspacing = numColumns != 1
				? (screenWidth - (itemWidth * numColumns)) / (numColumns - 1)
				: 0;
		_appsGridView.setHorizontalSpacing(hspacing);
		_appsGridView.setNumColumns(numColumns);
	}

	/***
	 * Array adapter for the image in each item of grid view
	 */
	private class ImageArrayAdapter extends ArrayAdapter<VODAppInfo> {
		public ImageArrayAdapter(Context context, ArrayList<VODAppInfo> objects) {
			// Resource id 0 is passed because getView inflates its own item layout.
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {   // view for item in the grid view

			VODAppInfo vodAppInfo = getItem(position);

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.vod_app_item, parent, false);
			}

			// A recycled view still holds an earlier item's title and image, so both are set on
			// every call.
			TextView tvItemTitle = (TextView) convertView.findViewById(R.id.tv_app_title);
			tvItemTitle.setText(vodAppInfo.getTitle());

			// load image
			VODAppImage imageView = (VODAppImage) convertView.findViewById(R.id.iv_app_icon);
			// The title view is given as the placeholder for when the image cannot be shown.
			imageView.setPlaceholderView(tvItemTitle);
			imageView.loadWithId(vodAppInfo.getTitle());

			return convertView;
		}
	}
}
