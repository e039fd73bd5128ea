// Stands in for the operator's streaming engine (the secure-media library the app loads by name from
// streaming_services_available): it plays the operator's streams, a station's stream address and an
// on-demand title, not the box's recordings. The playing itself is StubStreamingService's.
package com.brivivik.whs.player;

import com.brivivik.whs.model.dvr.model.IDVRRoot;
import com.brivivik.whs.model.guide.protocols.IShowingBase;

public class MSCStreamingService extends StubStreamingService {
	@Override
	public boolean canStreamShowing(IShowingBase showing) {
		return !(showing instanceof IDVRRoot) && super.canStreamShowing(showing);
	}

	@Override
	public LibraryType getLibraryType() {
		return LibraryType.SECURE_MEDIA;
	}
}
