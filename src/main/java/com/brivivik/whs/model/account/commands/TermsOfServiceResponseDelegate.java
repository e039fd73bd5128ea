/*
 * Response delegate that only logs that a request finished; it does not read the request, its
 * status or its body.
 */
package com.brivivik.whs.model.account.commands;

import android.util.Log;

import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;

public class TermsOfServiceResponseDelegate implements IURLResponseDelegate {

	private final static String TAG = TermsOfServiceResponseDelegate.class.getSimpleName();

	public TermsOfServiceResponseDelegate() {
	}

	@Override
	public void handleResponse(IURLRequestDelegate request) {
		Log.d(TAG, "handleResponse");

	}

}
