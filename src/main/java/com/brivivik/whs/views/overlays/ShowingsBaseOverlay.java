/*
 * Base for overlays that list showings and open details from them. A subclass supplies the list
 * and its cursor adapter through the setters, then calls setOnStationLogoClickable and
 * setOnItemClickable, which use those fields directly and so require them set first. A logo click
 * opens a station overlay unless the channel is unsubscribed and the "mobile_filter_unsubscribed"
 * preference (default true) is on, which shows an alert instead. An item click reads a (type, id)
 * pair from the row and routes VOD, recording or guide-showing ids to the matching
 * ShowingDetailsOverlay factory. Locked content is opened only after a successful PIN entry.
 */
package com.brivivik.whs.views.overlays;

import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.overlays.adapters.StationShowingsCursorAdapter;

public abstract class ShowingsBaseOverlay extends BaseOverlay {
	private ListView _showingsList;
	private StationShowingsCursorAdapter _showingsListAdapter;

	protected ListView getShowingsList() {
		return _showingsList;
	}

	protected void setShowingsList(ListView list) {
		_showingsList = list;
	}

	protected StationShowingsCursorAdapter getShowingsListAdapter() {
		return _showingsListAdapter;
	}

	protected void setShowingsListAdapter(StationShowingsCursorAdapter showingsListAdapter) {
		_showingsListAdapter = showingsListAdapter;
	}

	protected void setOnStationLogoClickable() {
		_showingsListAdapter.setOnStationLogoClickedRunnable(new Runnable() {
			public void run() {
				IStationBase stationClicked = _showingsListAdapter.getClickedStation();
				// Looks up the full channel record by tmsid and major channel number; the
				// adapter's clicked station lacks the subscription flag.
				IStationChannel stationClickedDetailed = GuideManager.getInstance().getChannelDetails(stationClicked.getTmsid(), stationClicked.getMajorChannelNumber());

				// With no channel details found, the check is skipped and the station overlay
				// still opens.
				if((stationClickedDetailed!=null) && !stationClickedDetailed.isSubscribed() && MoxiSharedPreferences.getInstance().getBoolean("mobile_filter_unsubscribed", true)) {
					MoxiSharedPreferences.displayAlert("alert_display_untunable_station", null, "alert_ok");
					return;
				}

				StationOverlay stationOverlay = StationOverlay.newInstance(stationClicked.getTmsid(), stationClicked.getMajorChannelNumber());
				addOverlayFragment(stationOverlay, true);
			}
		});
	}

	protected void setOnItemClickable() {
		_showingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				Pair<String, String> data = (Pair<String, String>) view.getTag(R.id.showing_info);
				final String type = data.first;
				final String showId = data.second;

				if ("VOD".equals(type)) {
					if (VODManager.getInstance().getAssetForIdentity(showId).getLockType() == ParentalControls.EPCLockType.PCLOCK_LOCKED ) {
						// Suspending parental controls asks for the PIN; the details open only
						// when the entry succeeds, and nothing happens on failure.
						ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
							@Override
							public void onPINEntryResult(boolean success) {
								if (success) {
									openShowingDetailsOverlayVOD(showId);
								}
							}
						});
					} else {
						openShowingDetailsOverlayVOD(showId);
					}
				} else if ("REC".equals(type)) {
					IDVRManager manager = DVRManager.getInstance();
					IDVRRecording rec = manager.recordingForIdentity(String.valueOf(showId));
					if (rec.getLockType() == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
						ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {

							@Override
							public void onPINEntryResult(boolean success) {
								if (success) {
									openShowingDetailsOverlayRecording(showId);
								}
							}
						});
					} else {
						openShowingDetailsOverlayRecording(showId);
					}
				} else {
					// Any type other than "VOD" or "REC" is treated as a guide showing whose id
					// must parse as an integer; a non-numeric id throws NumberFormatException.
					if (GuideManager.getInstance().getShowingDetails(Integer.valueOf(showId)).getLockType() == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
						ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
							
							@Override
							public void onPINEntryResult(boolean success) {
								if (success) {
									openShowingDetailsOverlayShowing(Integer.valueOf(showId));
								}
							}
						});
					} else {
						openShowingDetailsOverlayShowing(Integer.valueOf(showId));
					}

				}
			}
		});
	}

	/**
	 * These helpers wrap the ShowingDetailsOverlay factories; each one adds the new overlay with
	 * the flag set to true.
	 */
	private void openShowingDetailsOverlayRecording(String showingId) {
		addOverlayFragment(ShowingDetailsOverlay.newRecordingInstance(showingId), true);
	}

	private void openShowingDetailsOverlayShowing(int showingId) {
		addOverlayFragment(ShowingDetailsOverlay.newShowingInstance(showingId), true);
	}
	
	private void openShowingDetailsOverlayVOD(String showingId) {
		addOverlayFragment(ShowingDetailsOverlay.newAssetInstance(showingId), true);
	}
}
