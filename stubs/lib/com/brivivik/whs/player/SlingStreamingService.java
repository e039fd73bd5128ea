// Stands in for the box's streaming engine (the library the app loads by name from
// streaming_services_available that streams through the set-top box's transcoder): it plays the
// box's channels and recordings, not on-demand titles, and only while the box has a transcoder.
// The playing itself is StubStreamingService's.
package com.brivivik.whs.player;

import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.vod.model.VODShowing;

public class SlingStreamingService extends StubStreamingService {
	private static boolean hasTranscoder() {
		IMoxiAccount account = MoxiAccount.activeAccount();
		return account != null && account.getMoxiWithDVR() != null && account.getMoxiWithDVR().getTranscoder() != null;
	}

	@Override
	public boolean canStreamShowing(IShowingBase showing) {
		return !(showing instanceof VODShowing) && hasTranscoder() && super.canStreamShowing(showing);
	}

	@Override
	public boolean canStreamStation(IStationBase station) {
		return hasTranscoder() && super.canStreamStation(station);
	}

	@Override
	public LibraryType getLibraryType() {
		return LibraryType.SLING;
	}
}
