/*
 * Options overlay for series recordings that reuses RecordedTVOptionsOverlay with its
 * streaming-only and show-filter controls hidden. It also hides the options and close menu items.
 * When its view is torn down, it reports the chosen title and ascending sort flags to an optional
 * listener.
 */
package com.brivivik.whs.views.overlays;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brivivik.whs.R;

public class SeriesRecordingOptionsOverlay extends RecordedTVOptionsOverlay {

	private FilterOptionsOverlay.SortOptionsListener _sortListenner = null;

	/**
	 * Stores the initial sort flags in the arguments under the parent class's bundle keys.
	 */
	public static SeriesRecordingOptionsOverlay newInstance(final boolean sortByTitle, final boolean sortAsc) {
		SeriesRecordingOptionsOverlay fragment = new SeriesRecordingOptionsOverlay();
		Bundle args = new Bundle();
		args.putBoolean(BUNDLE_KEY_SORT_BY_TITLE, sortByTitle);
		args.putBoolean(BUNDLE_KEY_SORT_ASC, sortAsc);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		view.findViewById(R.id.streaming_only).setVisibility(View.GONE);
		view.findViewById(R.id.show_filter).setVisibility(View.GONE);
		setHasOptionsMenu(true);
		return view;
	}
	
	public void setSortListener(FilterOptionsOverlay.SortOptionsListener sortListenner) {
		_sortListenner = sortListenner;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.findItem(R.id.options);
		// Either menu item may be absent from the menu, so each is null-checked before hiding.
		if (item != null) item.setVisible(false);
		item = menu.findItem(R.id.close);
		if (item != null) item.setVisible(false);
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onDestroyView() {
		// Reports the final sort choice when the overlay's view goes away; with no listener set,
		// nothing is reported.
		if (_sortListenner != null) {
			_sortListenner.onSort(_sortByTitle, _sortAsc);
		}
		super.onDestroyView();
	}
}
