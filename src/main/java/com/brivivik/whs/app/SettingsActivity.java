/*
 * Presents settings as a PreferenceActivity whose header list depends on feature flags in shared
 * preferences, and it remembers and restores the last opened header. Without an active account it
 * sends the user to login and finishes at once. Otherwise it binds a logging service, closes
 * itself on an account deauthorization broadcast, and acts as the parental-controls PIN dialog
 * handler while resumed. A PIN dialog that is visible when state is saved is dismissed and shown
 * again later. Resources are wrapped lazily in MoxiResources, and a custom adapter draws the
 * headers tinted with the brand color.
 */
package com.brivivik.whs.app;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.logging.LoggerService;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.usage.ITrackerCategoryProvider;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.parentalcontrols.PINEntryDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SettingsActivity extends PreferenceActivity implements ITrackerCategoryProvider,
																	ParentalControls.ParentalControlsPINEntryDialogHandler {
	private static final String BUNDLE_KEY_PC_PIN_DIALOG_SHOWING = "pc_pin_dialog_showing";
	private static final String TAG = "SettingsActivity";

	/**
	 * Non-null from registration in onCreate until onDestroy unregisters and clears it. It stays
	 * null when onCreate returned early, which the null check in onDestroy relies on.
	 */
	private BroadcastReceiver _deauthorizationReceiver;
	/**
	 * The filtered list built by onBuildHeaders. While it is null, onGetInitialHeader defers to
	 * the superclass.
	 */
	private List<Header> 	_headers;
	private long 			_activationTime = 0;
	
	private AlertHandler _alertHandler;
	/**
	 * Volatile so that the double-checked creation in getResources hands a fully built object to
	 * other threads.
	 */
	private volatile MoxiResources _moxiResources;
	private AlertDialog _pcPINEntryDialog = null;
	/**
	 * Set when onSaveInstanceState had to dismiss a PIN dialog, so that onResume on this same
	 * instance shows it again.
	 */
	private boolean _showPinEntry;

	/**
	 * Used in place of isChangingConfigurations on SDK versions below 11.
	 */
	private boolean mConfigurationChange = false;
	private LoggerService _loggerService;
	private ServiceConnection _loggerServiceConnection; 
    
    /**
     * Equals the KitKat API level; the closed-caption header is only offered below it.
     */
    private static int KITKAT_CODE = 19;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Returning here skips the service binding and receiver registration. After a finish in
		// onCreate, Android goes straight to onDestroy, whose null checks cover the fields left
		// unset.
		if (MoxiAccount.activeAccount() == null) {
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
            finish();
            return;
        }
		
    	doBindLoggerService();
		synchronized (this) {
			_moxiResources = null;
		}
		
		_deauthorizationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(TAG, "onReceive: " + intent.getAction());
				// Once onDestroy has unregistered the receiver and cleared the field, a late
				// delivery no longer finishes the activity.
				if (_deauthorizationReceiver != null)
				{
					finish();
				}
			}
		};

        IntentFilter intentFilter = new IntentFilter("account.deauthorized");
        BaseApplication.registerNotificationReceiver(_deauthorizationReceiver, intentFilter);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle(getResources().getString(R.string.showing_overlay_back_button));
        actionBar.setBackgroundDrawable(new ColorDrawable(BaseApplication.getAppContext().getResources().getColor(R.color.header_footer_bar)));
        
        setTitle(R.string.tab_settings);
        
        if( null != savedInstanceState )
        {
        	boolean showPcPinDialog = savedInstanceState.getBoolean(BUNDLE_KEY_PC_PIN_DIALOG_SHOWING);
        	// A recreated activity reopens the PIN dialog that onSaveInstanceState dismissed in
        	// the previous instance.
        	if( showPcPinDialog)
	        {
	        	onShowPinEntryDialog();
	        } 
        }
        _alertHandler = new AlertHandler(this);
    }
    
    @Override
    protected void onPostResume() {
    	super.onPostResume();
		getWindow().getDecorView().setBackgroundColor(BaseApplication.getAppContext().getResources().getColor(R.color.setting_bg_color_screen));
		
		ListView listView = getListView();
		
		// Set large divider
		if (listView != null) {
				// Adds 50 pixels of top padding above the header list and uses the divider color
				// resource as the divider drawable.
				listView.setPadding(0, 50, 0, 0);
				listView.setDivider(getResources().getDrawable(R.color.background_divider_left_panel));
			}
    }
    

	@Override
    public void onBuildHeaders(List<Header> target) {
    	// Headers are loaded into a scratch list and copied into target only when their fragment's
    	// condition holds; fragments not named below are always kept. For example, with
    	// mobile_dvr_supported false the DVRSettings header is dropped and every later header
    	// moves up one position.
    	List<Header> list = new ArrayList<Header>(6);
    	loadHeadersFromResource(R.xml.preferences_headers, list);
    	
    	//@formatter:off
    	for(Header h : list) {
    		if(h.fragment.contentEquals("com.brivivik.whs.views.settings.GuideSettings")) {
    			if( MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false) == true )
    				target.add(h);
    		} else
    		if(h.fragment.contentEquals("com.brivivik.whs.views.settings.SyncSettings")) {
    			if( MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false) == true )
    				target.add(h);
    		} else
    		if(h.fragment.contentEquals("com.brivivik.whs.views.settings.DVRSettings")) {
    			if( MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_supported", false) == true )
    				target.add(h);
    		} else
    		if(h.fragment.contentEquals("com.brivivik.whs.views.settings.LogsSettings")) {
    			// The logs header is kept if log upload is enabled or the build is marked as
    			// development.
    			if( MoxiSharedPreferences.getInstance().getBoolean("mobile_log_upload", false) == true || MoxiSharedPreferences.getInstance().isDevelopment() == true )
    				target.add(h);
    		} else
    		if(h.fragment.contentEquals("com.brivivik.whs.views.settings.DevelopmentSettings")){
    			if( MoxiSharedPreferences.getInstance().isDevelopment()	)	
    				target.add(h);
    		}else
    		if(h.fragment.contentEquals("com.brivivik.whs.views.settings.ClosedCaptionSetting")){
    		// The closed-caption header is kept only on SDK levels below 19.
    		if(Build.VERSION.SDK_INT < KITKAT_CODE)
    			target.add(h);
    		}
			else
			{
				target.add(h);
			}
    	}
    	//@formatter:on
    	
    	_headers = target;
    }
	
	@Override
	public Header onGetInitialHeader() {
		if(_headers!=null)
		{
			// A one-shot request: the index of the ParentalControlsSettings header becomes the
			// saved screen and the flag is cleared, so later openings return to the last clicked
			// header. If that header was filtered out, the saved index is left unchanged.
			if (MoxiSharedPreferences.getInstance().getBoolean("show_pc_view_on_settings", false)) 
			{
				for (Header header : _headers)
				{
					if(header.fragment.contentEquals("com.brivivik.whs.views.settings.ParentalControlsSettings"))
					{
						MoxiSharedPreferences.getInstance().putInt("settings_active_screen", _headers.indexOf(header));					
					}
				}
				MoxiSharedPreferences.getInstance().putBoolean("show_pc_view_on_settings", false);
			}
			// For example, a saved index of 5 with only four headers present returns header 0.
			int activeScreen = MoxiSharedPreferences.getInstance().getInt("settings_active_screen", 0);
			// The saved index may lie beyond a header list that shrank since it was saved.
			return _headers.get(activeScreen < _headers.size() ? activeScreen : 0);
		}else
		{
			return super.onGetInitialHeader();
		}
	}
	
	 @Override
	public void onHeaderClick(Header header, int position) {
    	// Stored so that onGetInitialHeader reopens this header next time. The position is an
    	// index into the filtered list.
    	MoxiSharedPreferences.getInstance().putInt("settings_active_screen", position);
    	super.onHeaderClick(header, position);
    	
    	ListView listView = getListView();
    	// Marks the clicked row as checked so the list shows it as selected.
    	listView.setItemChecked(position, true);
    }

	 @Override
	public void onStart() {
		super.onStart();
		
        BaseApplication.ForegroundCheck();
        // Rebuilds the headers through onBuildHeaders, so flag changes made while the activity was
        // stopped take effect.
        invalidateHeaders();
    }

	@Override
    public void onResume() {
        super.onResume();
        
        _alertHandler.enableAlerts();
       
        // Runs before sendView, so the view is reported as "settings.tab".
        updateActiveTabCategory();	        
        
        ParentalControls.getInstance().setDialogHandler(this);
        
        if (_activationTime == 0)
        {
        	UsageTracker.getSharedTracker().sendView(MoxiSharedPreferences.getInstance().getString("active_tab", null));
        	_activationTime = Calendar.getInstance().getTimeInMillis();
        }

        MoxiSharedPreferences.hideKeyboardWithDelay(getParent(), 500L);
        
		// Reopens a PIN dialog that onSaveInstanceState dismissed on this same instance. The flag
		// is cleared so the dialog appears only once.
		if (_showPinEntry)
		{
			onShowPinEntryDialog();
			_showPinEntry = false;
		}	
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        _alertHandler.disableAlerts();
        
        // Reports the time since onResume. Resetting _activationTime to 0 lets the next resume
        // start a new period.
        UsageTracker.getSharedTracker().sendTimingWithCategory("tab", Calendar.getInstance().getTimeInMillis() - _activationTime,
        		MoxiSharedPreferences.getInstance().getString("active_tab", null), null);
        _activationTime = 0;
    }
	
    @Override
	public Object onRetainNonConfigurationInstance() {
		// Nothing is retained; the call only records that the coming stop comes from a
		// configuration change.
		mConfigurationChange = true;
		return null;
	}
	
	@Override
    public void onStop() {
        super.onStop();
        // isChangingConfigurations exists only from SDK 11, so older devices use the flag set in
        // onRetainNonConfigurationInstance instead. BackgroundCheck is told whether this stop is a
        // configuration change.
        BaseApplication.BackgroundCheck(Build.VERSION.SDK_INT < 11 ? mConfigurationChange : isChangingConfigurations());
    }	

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (_deauthorizationReceiver != null)
        {
            BaseApplication.unregisterNotificationReceiver(_deauthorizationReceiver);
            _deauthorizationReceiver = null;
        }
        
        doUnbindLoggerService();
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
    	// Dismisses a visible PIN dialog before state is saved and sets _showPinEntry and the bundle
    	// flag so onResume or a recreated activity shows it again.
    	if( null != _pcPINEntryDialog && _pcPINEntryDialog.isShowing() ) 
    	{
    		_pcPINEntryDialog.dismiss();
			_pcPINEntryDialog = null;
			_showPinEntry = true;
			savedInstanceState.putBoolean(BUNDLE_KEY_PC_PIN_DIALOG_SHOWING, true);
    	}
    	super.onSaveInstanceState(savedInstanceState);
    }



	@Override
	public boolean onIsMultiPane() {
		// Two panes are used unless the device defaults report a phone.
		return !MoxiDefaults.defaults().isPhone();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.settings, menu);
        MenuItem item = menu.findItem(R.id.help);
        // Help is visible only when the help URL is non-null and non-empty.
        item.setVisible(AlertHandler.getHelpUrl() != null && !AlertHandler.getHelpUrl().isEmpty());
        
		return true;
	}
	
	@Override
	public void showBreadCrumbs(CharSequence title, CharSequence shortTitle) {
		// The framework's breadcrumb view is looked up by its android id name and hidden. If no
		// view matches, nothing changes.
		View breadcrumbView = findViewById(Resources.getSystem().getIdentifier("breadcrumb_section", "id", "android"));
		if (breadcrumbView != null)
			breadcrumbView.setVisibility(View.GONE);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
        }
		else if (item.getItemId() == R.id.help)
		{
			AlertHandler.handleHelp(this);
			return true;
		}
		else if (item.getItemId() == R.id.remote)
		{
			Intent i = new Intent(this, RemoteActivity.class);
			startActivity(i);
			return true;
		}
		// Home and any unlisted item are also reported as handled, without calling the superclass.
		return true;
	}	
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	for (int i = 0; i < menu.size(); i++) {
			updateMenuItemViews(menu.getItem(i));
    	}
    	
		return true;
    }
	
	@Override
	public Resources getResources() {
		// Double-checked creation: the unlocked check skips the lock once the wrapper exists, and
		// the second check under the lock stops two threads from both building one.
		if (_moxiResources == null) {
			synchronized (this) {
				if (_moxiResources == null) {
					Resources res = super.getResources();
					_moxiResources = new MoxiResources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration(), this.getPackageName());
				}
			}
		}
		
		return _moxiResources;
	}
	
	@Override
	public void updateActiveTabCategory() {
		MoxiSharedPreferences.getInstance().putString("active_tab", "settings.tab");
	}
	
	private void doBindLoggerService() {
    	_loggerServiceConnection = new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// The binding stays active after a disconnect, so the connection is kept for
				// onDestroy to unbind.
				_loggerService = null;
				
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The connection arrives asynchronously after bindService. Until then, and again
				// after a disconnect, getLoggerService returns null.
				_loggerService = ((LoggerService.LoggerBinder)service).getService();
				
			}
		};
				
		bindService(new Intent(this, LoggerService.class), _loggerServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void doUnbindLoggerService() {
		// Null when onCreate returned early for a missing account, in which case nothing was
		// bound.
		if (_loggerServiceConnection != null) {
		    unbindService(_loggerServiceConnection);
		}
	}
	
	public LoggerService getLoggerService() {
		return _loggerService;
	}
	
	private void updateMenuItemViews(MenuItem m) {
		if (m.getItemId() == R.id.remote || m.getItemId() == R.id.help)
		{
			// Both the remote and help icons are tinted with the icon_not_selected color.
			ColorImageHelper.colorize(m.getIcon(), BaseApplication.getAppContext().getResources().getColor(R.color.icon_not_selected));
		}
		
    }	
	
	@Override
	public void onShowPinEntryDialog() {
		// Uses the suspend-PIN message. The dialog is stored so onSaveInstanceState can dismiss
		// it.
		_pcPINEntryDialog = PINEntryDialog.createDialog(this, R.string.parental_controls_enter_pin_suspend);
		_pcPINEntryDialog.show();
	}

	@Override
	public void onShowPinEntryDialog(int message) {
		_pcPINEntryDialog = PINEntryDialog.createDialog(this, message);
		_pcPINEntryDialog.show();
	}

	@Override
    public void setListAdapter(ListAdapter adapter) {
        // The framework's adapter is replaced by a HeaderAdapter holding the same items in the
        // same order. Positions passed to onHeaderClick therefore still match _headers.
        if (adapter == null) {
            super.setListAdapter(null);
        } else {
            List<Header> headers = new ArrayList<Header>();
            for (int i = 0; i < adapter.getCount(); i++) {
                headers.add ((Header)adapter.getItem(i));
            }
            super.setListAdapter(new HeaderAdapter(this, headers));
        }
    }
    
    @Override
    protected boolean isValidFragment(String fragmentName) {
    	// Only fragment names listed in preferences_headers are accepted, and null is rejected.
    	// The unfiltered list is read, so a header that onBuildHeaders hid still validates.
    	if (fragmentName == null) {
    		return false;
    	}
    	List<Header> headers = new ArrayList<Header>();
    	loadHeadersFromResource(R.xml.preferences_headers, headers);
    	for (Header header : headers) {
    		if (fragmentName.equals(header.fragment)) {
    			return true;
    		}
    	}
    	return false;
    }
    
	private static class HeaderAdapter extends ArrayAdapter<Header> {
		private static class HeaderViewHolder {
	        ImageView icon;
	        TextView title;
	        TextView summary;
	    }

	    private LayoutInflater mInflater;

	    public HeaderAdapter(Context context, List<Header> objects) {
	        // Resource id 0 is passed because getView inflates its own layout and never uses the
	        // ArrayAdapter default view.
	        super(context, 0, objects);
	        
	        mInflater = (LayoutInflater)context.getSystemService(
	                Context.LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        HeaderViewHolder holder;
	        View view;

	        if (convertView == null) {
	            view = mInflater.inflate(R.layout.preference_header_item, parent,
	                    false);
	            
	            // Only newly inflated views are tinted; recycled views keep the tint they received
	            // here.
	            setBrandColorTabButtons(view);
	            
	            // Set up the ViewHolder
	            holder = new HeaderViewHolder();
	            holder.icon = (ImageView) view.findViewById(R.id.icon);
	            holder.title = (TextView) view.findViewById(R.id.pref_title);
	            holder.summary = (TextView) view.findViewById(R.id.pref_summary);
	            view.setTag(holder);
	        } else {
	            view = convertView;
	            holder = (HeaderViewHolder) view.getTag();
	        }

	        // All view fields must be updated every time, because the view may be recycled
	        Header header = getItem(position);
	        holder.icon.setImageResource(header.iconRes);
	        holder.title.setText(header.getTitle(getContext().getResources()));
	        CharSequence summary = header.getSummary(getContext().getResources());
	        // The summary row is hidden when the summary is null or empty, so a recycled view does
	        // not keep showing an earlier header's text.
	        if (!TextUtils.isEmpty(summary)) {
	            holder.summary.setVisibility(View.VISIBLE);
	            holder.summary.setText(summary);
	        } else {
	        	holder.summary.setVisibility(View.GONE);
	        }
	        
	        return view;
	        
	    }
	    
	    // Applies the brand color to the first layer of both selector states
	    private void setBrandColorTabButtons(View layout) {
			// Expects a StateListDrawable background with at least two states, each a
			// LayerDrawable whose first layer is a GradientDrawable. Any other structure throws
			// ClassCastException at these casts.
			StateListDrawable bgSelectorDrawable= (StateListDrawable)layout.getBackground();
			Drawable[] drawableStates = ((DrawableContainer.DrawableContainerState)bgSelectorDrawable.getConstantState()).getChildren();
			LayerDrawable sourceDrawable = (LayerDrawable)drawableStates[0];
			LayerDrawable targetDrawable = (LayerDrawable)drawableStates[1];
			
			GradientDrawable shape1 = (GradientDrawable)sourceDrawable.getDrawable(0);
			GradientDrawable shape2 = (GradientDrawable)targetDrawable.getDrawable(0);
			shape1.setColor(BaseApplication.getBrandColor());
			shape2.setColor(BaseApplication.getBrandColor());
	    }
	}
}
