/*
 * From construction on, listens for the "new_mso_terms_of_service" notification and opens
 * TermsOfUseActivity for each one, passing along the broadcast's extras. The receiver stays
 * registered until the caller calls unregisterBroadcastReceiver. The EULA source is a plain held
 * value.
 */
package com.brivivik.whs.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class TermsOfUseController {
 	private static final String TAG = "TermsOfUseController";
	private Context _context;
    private String _eulaSource;
 	private BroadcastReceiver _receiver;

	public TermsOfUseController(Context context)
    {
        _context = context;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("new_mso_terms_of_service");
        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The null check stops deliveries once the field is cleared; the action is checked
                // again even though the filter holds only that one.
                if (_receiver !=null && intent.getAction().equals("new_mso_terms_of_service")) {
                    Log.i(TAG, "onReceive: " + intent.getAction());
					Intent myIntent = new Intent(_context, TermsOfUseActivity.class);
					// Copies the broadcast's extras, so an EULA_PATH value it carries picks the
					// page that TermsOfUseActivity loads.
					myIntent.putExtras(intent);
                    _context.startActivity(myIntent);
                }
            }
        };
        BaseApplication.registerNotificationReceiver(_receiver, intentFilter);
    }
    
    public void unregisterBroadcastReceiver() {
        BaseApplication.unregisterNotificationReceiver(_receiver);
    }

    public String getEulaSource() {
        return _eulaSource;
    }

    public void setEulaSource(String eulaSource) {
        this._eulaSource = eulaSource;
    }
}
