/*
 * Stacked showings adapter that passes taps on a showing's station overlay or program item to the
 * guide event delegate, with the showing's identity. Taps on any other view go to the base
 * adapter.
 */
package com.brivivik.whs.views.guide.stacked;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.views.guide.jsinterface.GuideEventDelegateFactory;

public class DreamGalleryStackedShowingsAdapter extends StackedShowingsAdapter {

	public DreamGalleryStackedShowingsAdapter(Context ctx, Cursor c, boolean autoRequery) {
		super(ctx, c, autoRequery);
	}

	public DreamGalleryStackedShowingsAdapter(Context ctx, Cursor c, int flags) {
		super(ctx, c, flags);
	}

	@Override
	public void onClick(View view) {
		IShowing showing = (IShowing) view.getTag();
		if (view.getId() == R.id.overlay_airings_station_layout) {
			GuideEventDelegateFactory.getGuideEventDelegate().showingPressed(view, Integer.valueOf(showing.getIdentity()), false);
		} else if (view.getId() == R.id.guide_stacked_program_item) {
			GuideEventDelegateFactory.getGuideEventDelegate().showingPressed(view, Integer.valueOf(showing.getIdentity()), true);
		} else {
			super.onClick(view);
		}
	}

}
