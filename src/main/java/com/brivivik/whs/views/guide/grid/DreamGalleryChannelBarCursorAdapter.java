/*
 * Binds channel bar rows just as ChannelBarCursorAdapter does, then sets each row's visibility
 * toggle to GONE so it is hidden and takes no space.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.widgets.VisibleToggle;

public class DreamGalleryChannelBarCursorAdapter extends ChannelBarCursorAdapter {

	public DreamGalleryChannelBarCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	@Override
	protected void bindVisibleToggle(VisibleToggle visibleToggle, IStationBase channel) {
		super.bindVisibleToggle(visibleToggle, channel);
		visibleToggle.setVisibility(View.GONE);
	}
}
