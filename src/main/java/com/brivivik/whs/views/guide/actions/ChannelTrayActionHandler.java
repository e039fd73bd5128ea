/*
 * Reads the value query parameter of an action url and moves the guide's channel tray to position
 * 0, 1 or 2.
 */
package com.brivivik.whs.views.guide.actions;

import android.net.Uri;
import android.util.Log;

import com.brivivik.whs.views.guide.jsinterface.IGuideControl;

public class ChannelTrayActionHandler extends IActionHandler {

	private static final String TAG = ChannelTrayActionHandler.class.getSimpleName();
	
	/**
	 * Channel tray action handler
	 */
	@Override
	public void handleAction(Uri uri, IGuideControl guideControl) throws Exception {
		Log.d(TAG, "handleAction " + uri.getQuery());
		
		// A missing parameter or any value other than those three digits is ignored, so no call is
		// made.
		String value = uri.getQueryParameter("value");
		if(value!=null) {
			if(value.equalsIgnoreCase("0")) {
				guideControl.moveChannelTrayTo(0);
			}
			else if(value.equalsIgnoreCase("1")) {
				guideControl.moveChannelTrayTo(1);
			}
			else if(value.equalsIgnoreCase("2")) {
				guideControl.moveChannelTrayTo(2);
			}
		}		
		
	}

}
