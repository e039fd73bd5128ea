package com.brivivik.whs.views.player;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import com.brivivik.whs.views.utils.HorizontalListView;

/**
 * The mini guide's channel row. Each time the mini guide adapter's data changes it runs
 * AsyncTaskCenterList, centres the row it reports and hands the adapter the end times whose timer
 * refreshes ended showings.
 */
public class HorizontalListViewTwo extends HorizontalListView implements CenterListListener {

	private MiniGuideAdapterWithRefreshTwo _miniGuideAdapter;

	private final DataSetObserver _centerObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			startCenterList();
		}
	};

	public HorizontalListViewTwo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * In a centre list the first and last items can also scroll to the centre.
	 */
	public void setCenterList(boolean centerList) {
		setCentered(centerList);
	}

	public void centerOnItem(View view) {
		if (indexOfChild(view) >= 0)
			smoothScrollTo(scrollXFor(view));
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (_miniGuideAdapter != null)
			_miniGuideAdapter.unregisterDataSetObserver(_centerObserver);
		super.setAdapter(adapter);
		_miniGuideAdapter = adapter instanceof MiniGuideAdapterWithRefreshTwo ? (MiniGuideAdapterWithRefreshTwo) adapter : null;
		if (_miniGuideAdapter != null) {
			_miniGuideAdapter.registerDataSetObserver(_centerObserver);
			startCenterList();
		}
	}

	private void startCenterList() {
		AsyncTaskCenterList task = new AsyncTaskCenterList();
		task.setData(_miniGuideAdapter.getData());
		task.setNumChannelSelectedItem(_miniGuideAdapter.getNumberCurrentChannel());
		task.setListener(this);
		task.execute();
	}

	/**
	 * The position counts only unlocked rows (see AsyncTaskCenterList).
	 */
	@Override
	public void onGetPositionToCenter(InfoCenter infoCenter) {
		if (_miniGuideAdapter == null)
			return;
		setSelection(infoCenter.getPosition());
		_miniGuideAdapter.setArrayInfoEndTimes(infoCenter.getArrayTimes());
		// initTimer reads the head of the list, so it needs one.
		if (!infoCenter.getArrayTimes().isEmpty())
			_miniGuideAdapter.initTimer();
	}
}
