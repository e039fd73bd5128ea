/*
 * Response delegate that only logs that a response arrived and takes no other action.
 */
package com.brivivik.whs.model.account.commands;

import android.util.Log;

import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;

public class LinearDataServiceResponseDelegate implements IURLResponseDelegate {
	private static final String TAG = LinearDataServiceResponseDelegate.class.getSimpleName();

	@Override
	public void handleResponse(IURLRequestDelegate urlrequestdelegate) {
		Log.d(TAG, "handleResponse");
		
	}

}
