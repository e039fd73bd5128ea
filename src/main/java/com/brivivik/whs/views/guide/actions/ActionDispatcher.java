package com.brivivik.whs.views.guide.actions;

import android.net.Uri;
import android.util.Log;

import com.brivivik.whs.views.guide.jsinterface.IGuideControl;

import java.util.HashMap;

/**
 * Routes an action URL to the handler keyed by the URL's last path segment. The full URI is passed
 * on, so handlers read their own query parameters.
 */
public class ActionDispatcher {

	//logging
	private static final String TAG = ActionDispatcher.class.getSimpleName();
	
	//parent controller
	private  IGuideControl       guideControl = null;
	
	//action handlers
	private HashMap<String,IActionHandler> _actionHandlers;

	
	public ActionDispatcher(IGuideControl guideControl) {
		this.guideControl = guideControl;
		
		//load handlers
		loadActionHandlers();
	}
	
	
	private void loadActionHandlers() {
		_actionHandlers = new HashMap<String, IActionHandler>();
		// Keys must equal the last path segment exactly, because HashMap lookup is case-sensitive.
		_actionHandlers.put("guide", 			new GuideActionHandler());
		_actionHandlers.put("filter", 			new FiltersActionHandler());
		_actionHandlers.put("channeltray", 		new ChannelTrayActionHandler());
		_actionHandlers.put("parentalcontrol", 	new ParentalControlActionHandler());
	}
	
	/**
	 * Process fake action url
	 * @param str the action url
	 * @return true if a handler was found for the url
	 */
	public boolean processActionUrl(String str) {
		//parse string to uri
		Uri uri = Uri.parse(str);

		//get last url segment to get action handler
		String actionHandlerName = uri.getLastPathSegment();
		// A URL with no path has no last segment and is reported as unhandled.
		if(actionHandlerName!=null) {
			
			//find the handler
			IActionHandler actionHandler = _actionHandlers.get(actionHandlerName);
			if(actionHandler!=null) {
				
				//process action
				try {
					actionHandler.handleAction(uri, guideControl);
				}
				catch(Exception e) {
					Log.e(TAG, "processActionUrl", e);
				}
				// Returns true once a handler is found, even if it threw; the exception is only
				// logged.
				return true;
			}
		}
		return false;
	}

}
