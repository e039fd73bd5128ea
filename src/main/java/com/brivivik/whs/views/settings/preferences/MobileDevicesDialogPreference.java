/*
 * Shows the active account's streaming devices in a settings dialog, sorted by nickname or UUID.
 * The user can swipe a row to delete it, tap an entitled row to disentitle it after an alert,
 * long-press a row to rename it, or press a button to entitle the current device. onBindDialogView
 * builds the adapter, button, account and current-device fields that the handlers and the
 * broadcast receiver rely on, so it must run before any of them. A receiver registered at bind
 * time refreshes the list and the button on update or error broadcasts, and it is unregistered
 * when the dialog closes.
 */
package com.brivivik.whs.views.settings.preferences;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.account.settings.StreamingDevice;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.views.settings.preferences.adapters.MobileDevicesListAdapater;
import com.brivivik.whs.views.utils.DismissCallbackIosStyle;
import com.brivivik.whs.views.utils.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MobileDevicesDialogPreference extends DialogPreference 
	implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	protected final static String TAG = MobileDevicesDialogPreference.class.getSimpleName();

	private ListView mobileDevicesList;
	private MobileDevicesListAdapater _listAdapter;
	private Button _enablePlayback;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created anew on each bind and null until the first bind; onDialogClosed checks it before
	 * unregistering.
	 */
	private MobileDevicesBroadcastReceiver _broadcastReceiver;

	private IMoxiAccount _activeAccount;
	/**
	 * Its entitlement decides whether the enable button is shown, and onClick uses its UUID to
	 * find the matching list row.
	 */
	private StreamingDevice _currentStreamingDevice;
	
    public MobileDevicesDialogPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Listens for the two streaming-device actions named in getFilter and rebuilds the dialog
     * contents from the account when either arrives.
     */
    public class MobileDevicesBroadcastReceiver extends BroadcastReceiver {
    	public IntentFilter getFilter() {
    		IntentFilter filter = new IntentFilter();
    		filter.addAction("streaming_devices_update");
    		filter.addAction("streaming_devices_update_error");
    		return filter;
    	}
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive: " + intent.getAction());
			// Success and error are handled the same way: the list is re-read from the account, so
			// it shows whatever the account currently holds.
			if(intent.getAction().equals("streaming_devices_update") || intent.getAction().equals("streaming_devices_update_error")) {
				List<StreamingDevice> devices = MoxiAccount.activeAccount().getStreamingDevices();
				ArrayList<StreamingDevice> listDevices = new ArrayList<StreamingDevice>();
				listDevices = sortDevices(devices);
				
				// Clearing before addAll replaces the rows instead of merging, so devices the
				// account dropped disappear from the list.
				_listAdapter.clear();
				_listAdapter.addAll(listDevices);
				
				// Re-read here because entitlement may have changed; the button is hidden when the
				// current device is entitled and shown when it is not.
				_currentStreamingDevice = MoxiAccount.activeAccount().getCurrentStreamingDevice();
				if(_currentStreamingDevice.isEntitled()) {
					_enablePlayback.setVisibility(View.GONE);
				} else {
					_enablePlayback.setVisibility(View.VISIBLE);
				}
			}
		}
    }
    
	@Override
    protected void onBindDialogView(View view) 
	{
		super.onBindDialogView(view);
		
		// Registration here is paired with the unregister in onDialogClosed, so updates reach the
		// list only while the dialog is open.
		_broadcastReceiver = new MobileDevicesBroadcastReceiver();
		BaseApplication.registerNotificationReceiver(_broadcastReceiver, _broadcastReceiver.getFilter());

		// Captured once per bind, and the click, delete and rename handlers all act on this
		// account object.
		_activeAccount = MoxiAccount.activeAccount();
        List<StreamingDevice> devices = _activeAccount.getStreamingDevices();
        ArrayList<StreamingDevice> listDevices = new ArrayList<StreamingDevice>();
        listDevices = sortDevices(devices);
        
        _enablePlayback = (Button) view.findViewById(R.id.enable_playback_button);
        _enablePlayback.setOnClickListener(this);
        
		// sortDevices returns a new list, so adding or removing adapter rows changes that copy,
		// not the list returned by the account.
		_listAdapter = new MobileDevicesListAdapater(getContext(), R.layout.custom_preference_layout, listDevices);
		_currentStreamingDevice = _activeAccount.getCurrentStreamingDevice();
		if(_currentStreamingDevice.isEntitled()) {
			_enablePlayback.setVisibility(View.GONE);
		} else {
			_enablePlayback.setVisibility(View.VISIBLE);
		}
		mobileDevicesList = (ListView) view.findViewById(R.id.mobile_devices_list); 
		mobileDevicesList.setAdapter(_listAdapter);

        // Disentitles the device, then deletes it from the account, then removes its row from the
        // adapter.
        DismissCallbackIosStyle.DeleteButtonPressedCallback deleteCallback = new DismissCallbackIosStyle.DeleteButtonPressedCallback(){
        	@Override
        	public void onDeleteButtonClicked(int position, View convertView) {
        		StreamingDevice device = _listAdapter.getItem(position);
        		_activeAccount.disentitleStreamingDevice(device);
        		_activeAccount.deleteStreamingDevice(device);
        		_listAdapter.remove(device);
        	}
        };
        
        DismissCallbackIosStyle.CanDismissCallback canDismissCallback = new DismissCallbackIosStyle.CanDismissCallback(){
            @Override
            public boolean canDismiss(int position, View convertView) {
            	// Every row may be swiped.
            	return true;
            }
        };
		DismissCallbackIosStyle dismisserListener = new DismissCallbackIosStyle(deleteCallback, canDismissCallback);

        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(mobileDevicesList, dismisserListener);

        // Both listeners come from the same touch listener, so swipe handling and scroll handling
        // share its state.
        mobileDevicesList.setOnTouchListener(touchListener);
        mobileDevicesList.setOnScrollListener(touchListener.makeScrollListener());
        
        mobileDevicesList.setOnItemClickListener(this);
        mobileDevicesList.setOnItemLongClickListener(this);
    }
	
	@Override
    protected void onDialogClosed(boolean positiveResult) 
	{
        super.onDialogClosed(positiveResult);
        
        if(_broadcastReceiver != null) {
        	BaseApplication.unregisterNotificationReceiver(_broadcastReceiver);
        }
    }
	
	/**
	 * Copies the devices and sorts them with the case-sensitive String.compareTo, using the UUID
	 * when a nickname is null; for nicknames "kitchen" and "Den", "Den" sorts first because
	 * uppercase letters come before lowercase.
	 */
	private ArrayList<StreamingDevice> sortDevices(List<StreamingDevice> devices) {
        ArrayList<StreamingDevice> sortedList = new ArrayList<StreamingDevice>();
        sortedList.addAll(devices);
        Collections.sort(sortedList, new Comparator<StreamingDevice>(){
			@Override
			public int compare(StreamingDevice lhs, StreamingDevice rhs) {
				String lhsNickname = lhs.getNickname() != null ? lhs.getNickname() : lhs.getUUID();
				String rhsNickname = rhs.getNickname() != null ? rhs.getNickname() : rhs.getUUID();

				return lhsNickname.compareTo(rhsNickname);
			}
        });
		
        return sortedList;
	}

	@Override
	public void onClick(View v) {
		// Only the enable-playback button is handled here.
		if(v.getId() == R.id.enable_playback_button) {
	        _activeAccount.entitleStreamingDevice();
			// The adapter row is found by the current device's UUID; when no row matches, only the
			// button and the list refresh are updated.
			StreamingDevice device = _listAdapter.getDeviceWithUuid(_currentStreamingDevice.getUUID());
			if(device != null) {
				device.setEntitled(true);
			}
			_enablePlayback.setVisibility(View.GONE);
			_listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final StreamingDevice device = _listAdapter.getItem(position);
		// Tapping a device that is not entitled does nothing.
		if(device.isEntitled()) {
			MoxiSharedPreferences.displayAlert("alert_disentitle_device", new MoxiSharedPreferences.OnAlertButtonListener(){
				@Override
				public void onClick(int id, int which) {
					// The disentitle runs on the alert's negative button, and the enable button
					// comes back only if the device just disentitled is this one.
					if(which == DialogInterface.BUTTON_NEGATIVE) {
						_activeAccount.disentitleStreamingDevice(device);
						device.setEntitled(false);
						if(device.isCurrentDevice()) {
							_enablePlayback.setVisibility(View.VISIBLE);
						}

					    _listAdapter.notifyDataSetChanged();
					}
				}				
			});
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // The input field is tinted light gray and its keyboard action is set to Done.
        final EditText input = new EditText(getContext());
        Drawable colorableDrawable = input.getBackground();
        ColorImageHelper.colorizeWithFilter(colorableDrawable, BaseApplication.getAppContext().getResources().getColor(R.color.color_light_gray_3));
        input.setBackground(colorableDrawable);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setView(input);

		builder.setPositiveButton(R.string.alert_default_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String newNickname = input.getText().toString();
				// The row is read again from the position captured at long-press time, when the
				// user confirms.
				StreamingDevice device = _listAdapter.getItem(position);
				device.setNickname(newNickname);
				// The nickname is set on the row object for display and also sent to the account.
				_activeAccount.setStreamDeviceNickname(newNickname, device);
				_listAdapter.notifyDataSetChanged();
			}
		});

		builder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.show();
		
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}

}
