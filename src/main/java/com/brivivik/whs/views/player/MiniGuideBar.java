/*
 * Hosts the mini-guide as a sliding drawer holding a centered horizontal list of channels.
 * initElements must run after the layout children exist; it takes the refreshing adapter, reports
 * drawer opens and closes through OnChangeViewStatus, and tunes the player when an item is
 * clicked. The drawer starts GONE: showMiniGuide and hideMiniGuide set its visibility, open and
 * close act only while it is VISIBLE, and the slide animations act only between VISIBLE and
 * INVISIBLE.
 */
package com.brivivik.whs.views.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.model.player.MiniGuideShowing;

public class MiniGuideBar extends RelativeLayout {

	private HorizontalListViewTwo _horizontalListview;
	private ArrisSlindingDrawer _playerSliderHorizontalViewLayout;
	/**
	 * Must be set through setOnMiniguideViewStatus before the drawer opens or closes, as both
	 * listeners call it without a null check.
	 */
	private OnChangeViewStatus _onChangeViewStatus;
	private MiniGuideAdapterWithRefreshTwo _miniGuideAdapter;
	/**
	 * Must be set through setTuneablePlayer before an item is clicked.
	 */
	protected ITuneablePlayer _tuneablePlayer;
	//Context
	private Context _context;

	public MiniGuideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public MiniGuideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}	

	public MiniGuideBar(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		_context = context;
	}

	public void initElements(MiniGuideAdapterWithRefreshTwo miniGuideAdapter) {

		_miniGuideAdapter = miniGuideAdapter;

		_playerSliderHorizontalViewLayout = (ArrisSlindingDrawer) findViewById(R.id.player_slider_horizontal_view);
		_playerSliderHorizontalViewLayout
				.setOnDrawerOpenListener(new ArrisSlindingDrawer.OnDrawerOpenListener() {
					@Override
					public void onDrawerOpened() {
						_onChangeViewStatus.setIsVisible(true);
					}
				});

		_playerSliderHorizontalViewLayout
				.setOnDrawerCloseListener(new ArrisSlindingDrawer.OnDrawerCloseListener() {
					@Override
					public void onDrawerClosed() {
						_onChangeViewStatus.setIsVisible(false);
					}
				});

		// The drawer stays GONE until showMiniGuide, so the open, close and slide methods below do
		// nothing until then.
		_playerSliderHorizontalViewLayout.setVisibility(View.GONE);

		_horizontalListview = (HorizontalListViewTwo) findViewById(R.id.listviewHorizontalPlayer);
		_horizontalListview.setCenterList(true);
		_horizontalListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the adapter's shown list, which matches the list on screen
				// even after filtering.
				MiniGuideShowing channel = _miniGuideAdapter.getData().get(position);
				
				String showingId = channel.getIdentity();
				int majorChannelNumber = channel.getMajorChannelNumber();
				
				_tuneablePlayer.tuneToChannel(majorChannelNumber, showingId);
				
				_horizontalListview.centerOnItem(view);

			}
		});

		_horizontalListview.setAdapter(_miniGuideAdapter);

		// The list shows this view instead of itself while the adapter holds no items.
		View empty_view = findViewById(R.id.listviewHorizontalPlayerEmpty);
		_horizontalListview.setEmptyView(empty_view);

	}

	public void openMiniGuide() {
		if ((_playerSliderHorizontalViewLayout != null) && (_playerSliderHorizontalViewLayout.getVisibility()==View.VISIBLE))
			_playerSliderHorizontalViewLayout.open();
	}

	public void closeMiniGuide() {
		if ((_playerSliderHorizontalViewLayout != null) && (_playerSliderHorizontalViewLayout.getVisibility()==View.VISIBLE))
			_playerSliderHorizontalViewLayout.close();
	}
	
	public void hideMiniGuide() {
		_playerSliderHorizontalViewLayout.setVisibility(View.GONE);
	}
	
	public void showMiniGuide() {
		_playerSliderHorizontalViewLayout.setVisibility(View.VISIBLE);
	}
	
	public void sliderStartAnimation(Animation slideIn) {
		// Slides in only from INVISIBLE; a GONE drawer has been hidden on purpose and a VISIBLE
		// one is already in place.
		if((_playerSliderHorizontalViewLayout != null) 
				&& (_playerSliderHorizontalViewLayout.getVisibility()!=View.GONE)
				&& (_playerSliderHorizontalViewLayout.getVisibility()!=View.VISIBLE))
		{
			_playerSliderHorizontalViewLayout.startAnimation(slideIn);
			_playerSliderHorizontalViewLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public void sliderStartOutAnimation(Animation slideOut) {
		// Slides out only from VISIBLE, leaving the drawer INVISIBLE so a later slide in can bring
		// it back.
		if((_playerSliderHorizontalViewLayout != null) 
				&& (_playerSliderHorizontalViewLayout.getVisibility()!=View.GONE)
				&& (_playerSliderHorizontalViewLayout.getVisibility()!=View.INVISIBLE))
		{
			_playerSliderHorizontalViewLayout.startAnimation(slideOut);
			_playerSliderHorizontalViewLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setTuneablePlayer(ITuneablePlayer tuneablePlayer) {
		_tuneablePlayer = tuneablePlayer;
	}
	
	public void setOnMiniguideViewStatus(OnChangeViewStatus onChangeViewStatus) {
		_onChangeViewStatus = onChangeViewStatus;
	}
}
