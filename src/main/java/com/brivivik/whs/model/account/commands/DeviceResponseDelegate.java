/*
 * Handles replies to device-management requests made for an account. A reply with no error and
 * status 200 only triggers a settings refresh. A failed reply that will not be retried shows an
 * alert chosen by the prefix of the request name. It also broadcasts a
 * streaming_devices_update_error intent and refreshes settings. Failures that will still be
 * retried are ignored here.
 */
package com.brivivik.whs.model.account.commands;

import android.content.Intent;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRequest;

public class DeviceResponseDelegate implements IURLResponseDelegate {
	private static final String TAG = DeviceResponseDelegate.class.getSimpleName();
	
	MoxiAccount _account;
	
	public DeviceResponseDelegate(MoxiAccount account) {
		_account = account;
	}
	
	@Override
	public void handleResponse(IURLRequestDelegate requestDelegate) {
		IURLRequest request = requestDelegate.getRequest();
		String requestName = request.getName();
		Integer statusCode = requestDelegate.getStatusCode();
		Log.d(TAG, "handleResponse requestName=" + requestName + " statusCode=" + statusCode + " error=" + (requestDelegate.getError() == null ? "null" : requestDelegate.getError().getErrorString()) + " code=" + (requestDelegate.getError() == null ? "null" : requestDelegate.getError().getErrorCode()));
		
		// statusCode is an Integer, so comparing it with 200 unboxes it, and a null status code
		// would throw here.
		if ((requestDelegate.getError() == null) && (statusCode == 200)) {
			_account.sendRefreshSettingsMessage();
			return;
		}
		
		if (!requestDelegate.getRequest().willRetry()) {
			// Names are matched by prefix, so names with suffixes still match. A failed name that
			// matches no prefix shows no alert but still gets the broadcast and the refresh.
			if (requestName.startsWith("device_set_nickname")) {
				MoxiSharedPreferences.displayAlert("alert_settings_mobiledevice_error_nickname", null);
			} else if (requestName.startsWith("device_entitle")) { 
				// Status 493 and 494 each get their own alert; any other entitlement failure gets
				// the general entitlement alert.
				if (statusCode == 493) {
					MoxiSharedPreferences.displayAlert("alert_settings_mobiledevice_error_entitlement_max_devices", null);
				} else if (statusCode == 494) {
					MoxiSharedPreferences.displayAlert("alert_settings_mobiledevice_error_entitlement_max_operations", null);
				} else {
					MoxiSharedPreferences.displayAlert("alert_settings_mobiledevice_error_entitlement", null);					
				}
			} else if (requestName.startsWith("device_disentitle")) {
				MoxiSharedPreferences.displayAlert("alert_settings_mobiledevice_error_disentitlement", null);
			} else if (requestName.startsWith("device_delete")) {
				MoxiSharedPreferences.displayAlert("alert_settings_mobiledevice_error_delete", null);							
			}

			Intent intent = new Intent("streaming_devices_update_error");
			BaseApplication.sendNotification(intent);

			_account.sendRefreshSettingsMessage();
		}
	}
}
