/*
 * Sets up the grid for this controller in onCreate: it creates a ChannelListCursorAdapter and a
 * DreamGalleryChannelBarCursorAdapter and gives both grid cursor 0 if that cursor is already
 * loaded. It then restores the saved channel bar state from the bundle.
 * updateChannelBarLayoutState is overridden to do nothing, so the inherited channel bar layout
 * update never runs through it.
 */
package com.brivivik.whs.views.guide.grid;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.tabs.GuideTab;

import java.util.Calendar;

public class DreamGalleryGridGuideController extends GridGuideController {

	private static final String TAG = "DreamGalleryGridGuideController";
	
	@Override
	public void onCreate(IGridFragmentController guideTab, Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		
		_guideTab = guideTab;

		// Initialize the channel list and channel bar adapters
		Calendar startTime = getStartTime();
		_channelAdapter = new ChannelListCursorAdapter(_guideTab
						.getActivity(), this, null, 0, startTime);
		_channelBarCursorAdapter = new DreamGalleryChannelBarCursorAdapter(_guideTab.getActivity(), null, 0);

		Cursor cursor = _gridLoaderManagerHandler.getGridCursor(0);
		// Both adapters receive the same cursor instance; when no cursor is loaded yet, both start
		// empty.
		if (cursor != null) {
			_channelBarCursorAdapter.swapCursor(cursor);
			_channelAdapter.swapCursor(cursor);
		}
		if (savedInstanceState != null) {

			// The restored state is only kept in _savedChannelBarState here; it is not applied in
			// this method.
			if (savedInstanceState.containsKey(GuideTab.KEY_CHANNELBAR_STATE)) {
				_savedChannelBarState = (ChannelBarLayout.State) savedInstanceState
						.getSerializable(GuideTab.KEY_CHANNELBAR_STATE);
				if (LogManager.isDebug()) {
					Log.d(TAG, "onCreate _channelBarState=" + _savedChannelBarState.toString());
				}
			}
		}
	}
	
	@Override
	public void updateChannelBarLayoutState() {
		// do nothing
	}
}
