/*
 * Hosts the grid program guide. It wires together the channel list, channel bar, time bar, fast
 * scroll and scroll views found in the fragment's layout. It converts between guide times and
 * horizontal pixel offsets for snapping and scrolling, and it applies hide and favorite toggles
 * from the channel bar. onCreateView must run before other calls, since most methods go through
 * _guideTab or the views it looks up. onDestroyView unregisters this view from those views and
 * from the grid controller. Horizontal scrolls of the main grid are forwarded to each ShowingList
 * row.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.guide.GuideHorizontalView;
import com.brivivik.whs.views.guide.GuideVerticalScrollView;
import com.brivivik.whs.views.guide.HorizontalScrollListener;
import com.brivivik.whs.views.guide.SnapController;
import com.brivivik.whs.views.guide.jsinterface.GuideEventDelegateFactory;
import com.brivivik.whs.views.utils.settings.GuideHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class GuideView extends FrameLayout 
						 implements HorizontalScrollListener, SnapController, Handler.Callback, 
						 ChannelBarLayout.ChannelBarStateChangeListener, IChannelBarController
{
	//region Constants
    private static final String TAG = "GuideView";
    //endregion

    //region Members
    private int _pixelsPerHour;
	private GuideHorizontalView _horizontalScroll; // Main Grid
	private GuideHorizontalView _horizontalTimebarScroll;//Time Grid        
    private GuideVerticalScrollView _verticalChannelBarScroll; // Channel Bar
    private GuideVerticalScrollView _verticalScroll;//All Grids (channelList listView, mainGrid and ChannelBar Grid)
    private ChannelList _channelList;//Channel List ListView
    private ChannelListCursorAdapter _channelAdapter;//Channel List adapter
    private GuideFastScroll _guideFastScroll;//FastScroll view    
    private TextView _noResultText;
    private ChannelBarLayout _channelBar;
    private ChannelBarGrid _channelBarGrid;
    private IGridFragmentController _guideTab;
    private LinearLayout _timeBarContainer;
    //endregion

    //region Constructors
    public GuideView(Context context)
    {
        super(context);
        init(context, null);
    }

    @SuppressWarnings("UnusedDeclaration")
    public GuideView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    @SuppressWarnings("UnusedDeclaration")
    public GuideView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    //endregion

    //region IGridControllerListener
    private void init(Context context, AttributeSet attrs)
    {
        Log.i(TAG, "init");
        _pixelsPerHour = MoxiDefaults.defaults().getGuideGridPixelsPerHour();        		
        // The channel list is created here rather than found in the layout; onCreateView adds it
        // as a child of this view.
        _channelList = new ChannelList(context, null);        
    }

    @Override
    public void onStateChanged(ChannelBarLayout.State newState)
    {
        // Hidden channels are included only while the channel bar is fully expanded; the reload
        // rebuilds the grid with that setting.
        _guideTab.getGridController().setShowHidden(newState == ChannelBarLayout.State.Expand);
        _guideTab.updateChannelBarLayoutState();
        _guideTab.getGridController().reload();

        // set it to margin initial
        int margin = getContext().getResources()
                                 .getDimensionPixelSize(R.dimen.guide_channel_strip_margin_left_initial);
        // Math.abs keeps the padding positive even if the dimension is defined as a negative
        // margin.
        margin = Math.abs(margin);


        int marginPartial = getContext().getResources()
                                        .getDimensionPixelSize(R.dimen.guide_channel_strip_margin_left_partial);
        marginPartial = Math.abs(marginPartial);

        // The time bar's left padding follows the channel bar state: the initial margin when
        // expanded, the partial margin when semi-collapsed and none when fully collapsed.
        switch (newState)
        {
            case Expand:
                _timeBarContainer.setPadding(margin, 0, 0, 0);
                break;
            case SemiCollapse:
                _timeBarContainer.setPadding(marginPartial, 0, 0, 0);
                break;
            case FullCollapse:
                _timeBarContainer.setPadding(0, 0, 0, 0);
                break;
        }

    }

    @Override
	public void onHiddenChanged(int stationId, boolean isHidden)
    {
        // The change is saved to the local database first, then sent to the guide event delegate,
        // applied to both the channel bar list and the channel list, and recorded as a usage event
        // under the active tab's name.
        final IStationBase info = GuideManager.getInstance().getStationChannelDetails(stationId);
        info.setHidden(isHidden);
        info.upsertLocalDB(SQLiteManagerFactory.getSQLiteManager());

        if(isHidden)
        {
            GuideEventDelegateFactory.getGuideEventDelegate().hiddenChannelAdded(stationId);
        }
        else
        {
            GuideEventDelegateFactory.getGuideEventDelegate().hiddenChannelRemoved(stationId);
        }

        _channelBarGrid.getChannelBarList().setHidden(stationId, isHidden);
        _channelList.setHidden(stationId, isHidden);
        UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),
                                                                    isHidden ? "hide.channel" : "show.channel", null, null);        
        // Hiding changes which rows pass the FILTER_VISIBLE filter, so the whole grid is reloaded
        // and then the station's own row.
        _guideTab.getGridController().reload();
        _guideTab.getGridController().reloadChannel(stationId);
    }

    @Override
    public void onFavoriteChanged(int stationId, boolean isFavorite)
    {
        // Same sequence as onHiddenChanged but without any grid reload; only the two lists get the
        // new favorite flag.
        final IStationBase info = GuideManager.getInstance().getStationChannelDetails(stationId);
        info.setFavorite(isFavorite);
        info.upsertLocalDB(SQLiteManagerFactory.getSQLiteManager());

        if(isFavorite)
        {
            GuideEventDelegateFactory.getGuideEventDelegate().favoriteChannelAdded(stationId);
        }
        else
        {
            GuideEventDelegateFactory.getGuideEventDelegate().favoriteChannelRemoved(stationId);
        }

        UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),
                                                                    isFavorite ? "set.favorite" : "clear.favorite", null, null);        
        _channelBarGrid.getChannelBarList().setFavorite(stationId, isFavorite);
        _channelList.setFavorite(stationId, isFavorite);
    }

    @Override
    public boolean handleMessage(Message message)
    {
        // Hides the fast scroll overlay and returns true so the message counts as handled; the
        // null check covers messages before onCreateView has found the overlay.
        if(_guideFastScroll != null)
        {
            _guideFastScroll.setVisibility(View.GONE);
        }

        return true;
    }

    //endregion

    //region HorizontalScrollListener
    @Override
    public void onHorizontalScroll(int scrollX, int right, int oldX)
    {
    	// Returns without work once onDestroyView has cleared _channelList. Every child of the
    	// channel list is cast to ShowingList, and each row updates its visible showings for the
    	// new window.
    	if(_channelList != null)
		{
			int columnCount = _channelList.getChildCount();
            for(int column = 0; column < columnCount; ++column)
            {
                ShowingList showingList = (ShowingList)_channelList.getChildAt(column);
                showingList.onHorizontalScroll(scrollX, right, oldX);
            }
		}
  }
    //endregion

    //region SnapController
    private int calendarToPixels(Calendar cal)
    {
        // A null calendar maps to offset 0, the grid's start.
        if(cal == null)
        {
            return 0;
        }

        Calendar startTime = _guideTab.getGridController().getStartTime();

        // Offset is the time since the grid controller's start time, scaled by _pixelsPerHour. At
        // 300 pixels per hour, 90 minutes gives 300 * 5400000 / 3600000 = 450 pixels; times before
        // the start come out negative.
        long time = cal.getTimeInMillis() - startTime.getTimeInMillis();
        int val = (int)(_pixelsPerHour * time / 3600000L);
        Log.d(TAG, "calendarToPixels time=" + time + " scrollX=" + val + " calendar=" + cal.getTime() + ", start time=" + startTime.getTime());
        return val;
    }

    private GregorianCalendar pixelsToCalendar(long scrollX)
    {
        // Inverse of calendarToPixels: at 300 pixels per hour, scrollX 450 gives 450 * 3600000 /
        // 300 = 5400000 ms, that is 90 minutes after the start time.
        long time = scrollX * 3600 * 1000 / _pixelsPerHour;
        time += _guideTab.getGridController().getStartTime().getTime().getTime();
        GregorianCalendar val = new GregorianCalendar();
        val.setTime(new Date(time));
        return val;
    }

    @Override
    public int getHorizontalSnap(int scrollX)
    {
        // Snaps the time under scrollX to a half hour: minutes above 45 go to the next hour, 16 to
        // 45 go to :30 and 0 to 15 go to :00. So 10:47 becomes 11:00 and 10:20 becomes 10:30, and
        // the result is converted back to pixels.
        int hour = 0;
        int minute = 0;
        GregorianCalendar cal = pixelsToCalendar(scrollX);
        minute = cal.get(Calendar.MINUTE);
        if(minute > 45)
        {
            hour = 1;
            minute = 0;
        }
        else if(minute > 15)
        {
            minute = 30;
        }
        else
        {
            minute = 0;
        }

        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);

        if(hour > 0)
        {
            // Adding to HOUR_OF_DAY carries into the date, so 23:50 snaps to 00:00 of the next
            // day.
            cal.add(Calendar.HOUR_OF_DAY, hour);
        }

        return calendarToPixels(cal);
    }
    
    public Calendar roundToGuideHalfHour(Calendar calendar)
    {
        // The calendar passed in is modified and returned, not copied. The cut points differ from
        // getHorizontalSnap: 0 to 24 go to :00, 25 to 54 go to :30 and 55 or more go to the next
        // hour, so 10:54 becomes 10:30 and 10:55 becomes 11:00.
        Calendar cal = calendar;
        int minute = 0;
        int hour = 0;
        minute = cal.get(Calendar.MINUTE);
        if(minute < 25)
        {
            minute = 0;
        }
        else if(minute < 55)
        {
            minute = 30;
        }
        else
        {
            minute = 0;
            hour = 1;
        }

        if(hour > 0)
        {
            cal.add(Calendar.HOUR_OF_DAY, hour);
        }

        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }


    @Override
    public int getVerticalSnap(int scrollY)
    {
        // Vertical snapping is delegated to the channel list; after onDestroyView releases the
        // list, offset 0 is returned.
        if(_channelList == null)
		{
			return 0;
		}
		
		return _channelList.getVerticalSnap(scrollY);
    }
    //endregion

    //region Support Methods
    public void onCreateView(IGridFragmentController guideTab, View view)
    {
        Log.i(TAG, "onCreateView");

        // Called once the fragment view exists: it attaches the channel list and its adapter,
        // finds the other views in the root and registers this view as their snap controller,
        // scroll listener and state listener.
        View root = view;

        addView(_channelList);        
        _guideTab = guideTab;
        _channelAdapter = guideTab.getChannelListCursorAdapter();  
        _channelList.setAdapter(_channelAdapter);        
        _channelList.setFragment(_guideTab);

        _verticalScroll = (GuideVerticalScrollView) root.findViewById(R.id.GuideVerticalScroll);
        _verticalScroll.setSnapController(this);
        
        _timeBarContainer = (LinearLayout) root.findViewById(R.id.time_bar_container);
        
        _verticalChannelBarScroll = (GuideVerticalScrollView) root.findViewById(R.id.GuideChannelBarVerticalScroll);
        
        _verticalChannelBarScroll.setSnapController(this);
        
        _horizontalScroll = (GuideHorizontalView) root.findViewById(R.id.GuideHorizontalScroll);
        _horizontalScroll.addHorizontalScrollListener(this);
        _horizontalScroll.setSnapController(this);        
        
        _horizontalTimebarScroll = (GuideHorizontalView) root.findViewById(R.id.GuideSlotsHorizontalScroll);        
        _horizontalTimebarScroll.setSnapController(this);                                      
        	 
        _channelBarGrid = (ChannelBarGrid) root.findViewById(R.id.GuideChannelBarGrid);        
        _channelBarGrid.getChannelBarList().setAdapter(_guideTab.getGridController().getChannelBarCursorAdapter());        
        _noResultText = (TextView) root.findViewById(R.id.grid_no_result);

        _guideFastScroll = (GuideFastScroll) root.findViewById(R.id.GuideVerticalFastScroll);

        // The fast scroll is linked three ways: the list drives the overlay, the overlay gets the
        // list's scroller, and vertical grid scrolls are reported to it.
        _channelList.setFastScrollEnabled(true, _guideFastScroll);
        _guideFastScroll.setFastScroller(_channelList.getFastScroller());
        _verticalScroll.addVerticalScrollListener(_guideFastScroll);

        _channelBar = (ChannelBarLayout) root.findViewById(R.id.GuideChannelLayout);        
        _channelBar.addStateChangeListener(this);

        // Registration with the grid controller comes last, after every field above has been set.
        _guideTab.getGridController().setChannelBarController(this);        
    }

    public void onDestroyView()
    {
        Log.i(TAG, "onDestroyView");
        // Undoes the registrations from onCreateView so the scroll views, channel bar and grid
        // controller stop calling into this view. The fields set to null afterwards make the
        // null-checked methods return early.
        _guideTab.getGridController().setChannelBarController(null);
        _horizontalScroll.setSnapController(null);
        _verticalScroll.setSnapController(null);
        _verticalChannelBarScroll.setSnapController(null);
        _horizontalTimebarScroll.setSnapController(null);
        _horizontalScroll.removeHorizontalScrollListener(this);
        _channelBar.clearListeners();
        _channelList.detach();

        _horizontalScroll = null;
        _verticalScroll = null;
        _verticalChannelBarScroll = null;
        _channelList = null;
        _channelBar = null;
    }

    public TextView getNoResultText()
    {
        return _noResultText;
    }

    private boolean isHDFilter()
    {
        return _guideTab.isShowOnlyHD();
    }

    private boolean isFavoriteFilter()
    {
        return _guideTab.isShowOnlyFavs();
    }

    public List<IStationBase.EFilterTypes> getFilterTypes(boolean forceShowAll)
    {
        // An empty list means no filtering, which is what forceShowAll returns. Otherwise the HD
        // and favorite filters are added when the tab has them on, and FILTER_VISIBLE always comes
        // last; with only HD on, the result is HIGH_DEFINITION then VISIBLE.
        List<IStationBase.EFilterTypes> filterTypes = new ArrayList<>();

        // Include all channels
        if(forceShowAll)
        {
            return filterTypes;
        }

        if(isHDFilter())
        {
            filterTypes.add(IStationBase.EFilterTypes.FILTER_HIGH_DEFINITION);
        }

        if(isFavoriteFilter())
        {
            filterTypes.add(IStationBase.EFilterTypes.FILTER_FAVORITE);
        }

        filterTypes.add(IStationBase.EFilterTypes.FILTER_VISIBLE);

        return filterTypes;
    }
    //endregion
    
    //region ChannelBarController
    public void scrollTo(Calendar calenderTime)
    {   
    	// Rounding also changes the caller's calendar. The main grid and the time bar are moved to
    	// the same x so their time columns line up.
    	int scrollX = calendarToPixels(roundToGuideHalfHour(calenderTime));

        _horizontalScroll.scrollTo(scrollX, 0);
        _horizontalTimebarScroll.scrollTo(scrollX, 0);        
    }

    public Calendar getScrollTime()
    {
    	// Converts the main grid's current x offset to a time, without rounding.
    	return pixelsToCalendar(_horizontalScroll.getScrollX());
    }

    public void applyFilters(boolean showOnlyFavs, boolean showOnlyHD)
    {
        // Only triggers a grid reload; getFilter reads the HD and favorite state from _guideTab.
        _guideTab.getGridController().reload();
    }

    public void showDatePicker(Calendar calendar)
    {
        _guideTab.showDatePicker(calendar);
    }

    public String getFilter()    
    {
    	// Builds the selection from the current filters and channel types and never forces all
    	// channels; getStationFilter does the same through calcStationSelection.
    	return StationChannel.calcSelection(getFilterTypes(false), //forceShowAll
                GuideHelper.getChannelTypes(), //type
                false);
    }
    
    public String getStationFilter() {
		return StationChannel.calcStationSelection(getFilterTypes(false), //forceShowAll
                GuideHelper.getChannelTypes()); //type
	}
        
    public GuideVerticalScrollView getVerticalScroll() {
		return _verticalScroll;
	}

    /**
     * Replaces the reference only; the snap controller set in onCreateView stays on the view found
     * there.
     */
    public void setVerticalScroll(GuideVerticalScrollView verticalView) {
        this._verticalScroll = verticalView;
    }

	public GuideVerticalScrollView getVerticalChannelBarScroll() {
		return _verticalChannelBarScroll;
	}            
    
    public ChannelList getChannelList() {
		return _channelList;
	}

    public ChannelBarGrid getChannelBarList() {
        return _channelBarGrid;
    }

    public GuideFastScroll getGuideFastScroll() {
        return _guideFastScroll;
    }

    //endregion
}
