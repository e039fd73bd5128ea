/*
 * Robolectric tests drive the app's horizontal list, snapping list, drag-sort list and guide
 * scroll view through real layout and synthetic touches. Each test fills a view from a Rows
 * adapter or a plain child and shows it at a fixed size with show(). It then sends one gesture
 * with touch() and advances the main looper clock with idle(). Only after that does it assert
 * child positions, scroll offsets or adapter order.
 */
package com.brivivik.whs.views.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.brivivik.whs.views.guide.GuideScrollView;
import com.brivivik.whs.widgets.dslv.DragSortListView;
import com.brivivik.whs.widgets.dslv.SimpleFloatViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScrollingViewsTest {

	private final Activity _activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Rows of a fixed size; a drop moves the row like SeriesPrioritiesArrayAdapter does. */
	private class Rows extends ArrayAdapter<String> implements DragSortListView.DropListener {
		private final ViewGroup.LayoutParams _params;

		/**
		 * The items are copied into an ArrayList because drop() calls remove() and insert(), which
		 * change the backing list, and the fixed-size list from Arrays.asList would throw
		 * UnsupportedOperationException.
		 */
		Rows(ViewGroup.LayoutParams params, String... items) {
			super(_activity, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList(items)));
			_params = params;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			view.setLayoutParams(_params);
			return view;
		}

		@Override
		public void drop(int from, int to) {
			// drop(0, 2) on A, B, C, D removes A, leaving B, C, D, then inserts it at 2, giving B,
			// C, A, D.
			String item = getItem(from);
			remove(item);
			insert(item, to);
		}
	}

	private void show(View view, int width, int height) {
		_activity.setContentView(view, new ViewGroup.LayoutParams(width, height));
		idle(0);
	}

	private static void idle(long ms) {
		// Moves the paused main looper's clock forward by ms and runs each task due by then, so
		// posted and delayed work fires within the test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void touch(View view, int action, float x, float y, long downTime, long time) {
		// Every event of one gesture shares downTime; the last argument 0 is the meta state.
		MotionEvent ev = MotionEvent.obtain(downTime, time, action, x, y, 0);
		view.dispatchTouchEvent(ev);
		ev.recycle();
	}

	private Rows items() {
		// Ten rows, each 100 px wide and as tall as the list; in a 300 px list rows 0 to 2 sit at
		// x 0, 100 and 200.
		return new Rows(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT), "0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
	}

	@Test
	public void horizontalListLaysOutItemsAndReportsTheTappedPosition() {
		HorizontalListView list = new HorizontalListView(_activity, null);
		list.setAdapter(items());
		show(list, 300, 80);
		assertEquals(3, list.getChildCount());
		assertEquals(100, list.getChildAt(1).getLeft());
		final int[] clicked = {-1};
		list.setOnItemClickListener((parent, view, position, id) -> clicked[0] = position);
		long t = SystemClock.uptimeMillis();
		touch(list, MotionEvent.ACTION_DOWN, 150, 40, t, t);
		touch(list, MotionEvent.ACTION_UP, 150, 40, t, t + 50);
		assertEquals(1, clicked[0]);
	}

	@Test
	public void snapListSettlesOnTheNearestItemAfterADragAndSelectsIt() {
		final HorizontalListViewSnap list = new HorizontalListViewSnap(_activity, null);
		list.setAdapter(items());
		list.setSnappingToCenter(true);
		final int[] selected = {-2};
		list.setSnapListener(new IHorizontalListViewSnapListener() {
			@Override
			public void onItemSelected() {
				selected[0] = list.getSelectedItemPosition();
			}

			@Override
			public void onItemUnSelected() {
				selected[0] = -1;
			}
		});
		show(list, 300, 80);
		// Item 1 starts in the centre; a drag of 130 px leaves item 2 nearest to it.
		long t = SystemClock.uptimeMillis();
		touch(list, MotionEvent.ACTION_DOWN, 250, 40, t, t);
		touch(list, MotionEvent.ACTION_MOVE, 200, 40, t, t + 20);
		touch(list, MotionEvent.ACTION_MOVE, 120, 40, t, t + 40);
		// Holding the finger still at x = 120 from 40 ms until release leaves almost no speed at
		// the up event.
		touch(list, MotionEvent.ACTION_MOVE, 120, 40, t, t + 990);
		touch(list, MotionEvent.ACTION_UP, 120, 40, t, t + 1000);
		assertEquals(-1, selected[0]);
		idle(1000);
		// The drag leaves scrollX at 130, where row 2 spans 70 to 170 (centre 120, 30 from the
		// list centre 150) and row 3 spans 170 to 270 (70 away); row 2 wins and is centred at
		// scrollX 100.
		assertEquals(100, list.getScrollX());
		assertEquals(2, selected[0]);
	}

	@Test
	public void longPressDragAndReleaseReordersThroughTheDropListener() {
		DragSortListView list = new DragSortListView(_activity, null);
		Rows rows = new Rows(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50), "A", "B", "C", "D");
		list.setAdapter(rows);
		list.setFloatViewManager(new SimpleFloatViewManager(list));
		show(list, 300, 400);
		long t = SystemClock.uptimeMillis();
		// With 50 px rows, y = 25 is on row 0 (A), and y = 125 later lies in row 2; events after
		// idle() take the advanced clock as their time.
		touch(list, MotionEvent.ACTION_DOWN, 50, 25, t, t);
		idle(1000);
		touch(list, MotionEvent.ACTION_MOVE, 50, 80, t, SystemClock.uptimeMillis());
		touch(list, MotionEvent.ACTION_MOVE, 50, 125, t, SystemClock.uptimeMillis());
		touch(list, MotionEvent.ACTION_UP, 50, 125, t, SystemClock.uptimeMillis());
		assertEquals(Arrays.asList("B", "C", "A", "D"), Arrays.asList(rows.getItem(0), rows.getItem(1), rows.getItem(2), rows.getItem(3)));
	}

	@Test
	public void guideScrollClampsToMaxScrollAndReachesItOnceTheContentGrows() {
		GuideScrollView scroll = new GuideScrollView(_activity);
		View content = new View(_activity);
		content.setMinimumHeight(300);
		scroll.addView(content);
		show(scroll, 300, 200);
		scroll.setMaxScroll(600);
		scroll.scrollTo(0, 900);
		// The expected values fit a bottom limit of min(content height, max scroll) minus the view
		// height: min(300, 600) − 200 = 100 here, and min(800, 600) − 200 = 400 after the content
		// grows, reached without a second scrollTo.
		assertEquals(100, scroll.getScrollY());
		content.setMinimumHeight(800);
		content.requestLayout();
		idle(0);
		assertEquals(400, scroll.getScrollY());
	}
}
