/*
 * Adapts grouped search results to an expandable list. Group rows come from a group cursor, while
 * each group's children are requested by restarting a loader on the hosting fragment, keyed by
 * group position, with _groupMap recording the grouping_id at each position. A group whose _total
 * is exactly one is built with the child layout and collapsed if expanded, so a single result
 * looks like a plain row. The bind helpers share one Showing instance that is rebound to the
 * current row before recording or parental-control state is read. Tapping a station logo opens a
 * station overlay unless the station is unsubscribed and the unsubscribed filter preference is on.
 */
package com.brivivik.whs.views.tabs.adapters;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.overlays.StationOverlay;
import com.brivivik.whs.widgets.StationImage;
import com.brivivik.whs.widgets.indexers.ArticleIndexer;
import com.brivivik.whs.widgets.indexers.DateIndexer;
import com.brivivik.whs.widgets.indexers.NoEmptySectionsIndexer;

import java.util.Calendar;

public class SearchGroupAdapter extends SearchAdapter implements SectionIndexer, View.OnTouchListener, View.OnClickListener {
	
	private final static String TAG = SearchGroupAdapter.class.getSimpleName();
	
	/**
	 * No cursor is passed up; the group cursor arrives later through setGroupCursor. The
	 * title-ascending defaults set here decide which section indexer setGroupCursor builds.
	 */
	public SearchGroupAdapter(Context context, Fragment fragment) {
		super(null, context);
        _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _fragment = fragment;
        _showing = new Showing();
        _sortByTitle = true;
        _sortAscending = true;
	}
	
    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // Always returns null, so the list starts each group with no children. The group position
        // doubles as the loader id and as the _groupMap key, so a loader id leads back to its
        // grouping_id.
        int pos = groupCursor.getPosition();
        String groupId = ColumnHelper.getCursorString(groupCursor, "grouping_id", null);
        _groupMap.put(pos, groupId);
        // The fragment cast sits inside the try, so a fragment that is detached or does not
        // implement the callbacks is only logged, and that group stays empty.
        try {
        	_fragment.getLoaderManager().restartLoader(pos, null, (LoaderManager.LoaderCallbacks<Cursor>)_fragment);
        } catch (Exception e) {
        	Log.w(TAG, "cannot get loader manager, fragment not attached");
        }
        return null;
    }
    @Override
    public int getGroupTypeCount() {
      return 2;
    }
    
    @Override
    public int getGroupType(int groupPosition) {
      Cursor cursor = getGroup(groupPosition);
      long total = cursor.getLong(cursor.getColumnIndex("_total"));
      // A group holding exactly one result gets its own type (1) to match the child-style layout
      // newGroupView builds for it. Any other total defers to the superclass.
      if (total == 1) {
    	  return 1;
      }
      return super.getGroupType(groupPosition);
    }
	
    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
    	if (LogManager.isDebug()) Log.d(TAG, "bindNewView " + cursor.getPosition()); 
    	
    	// The holder was attached in newChildView, so this assumes the view came from there.
    	ChildViewHolder holder = (ChildViewHolder)view.getTag(R.id.view_holder);
    	
		// Rows with no _type are treated as recordings ("REC"). That matters because only "VOD"
		// changes the icon, date and lock rules below.
		String type = ColumnHelper.getCursorString(cursor, "_type", "REC");
		
		bindImageView(view, cursor, holder._channelImageView, "sc_station_id", "sc_major_channel", type);
		// Child rows show the episode title, falling back to the program title when ep_title is
		// null. The separate episode-title container is therefore hidden below.
		bindTextView(view, cursor, holder._titleTextView, "ep_title", "program_title");
        holder._titleTextView.setTextAppearance(context, R.style.ShowingEpisodeText);
        if (holder._episodeTitleContainer != null) {
           holder._episodeTitleContainer.setVisibility(View.GONE);
        } 
		bindDateTimeTextView(holder._dateView, holder._timeView, context, cursor, type);
		// A null status view means only the flag icon is updated for children.
		bindRecordingStatus(holder._capsuleFlagImageView,null, cursor);
		// Must follow bindRecordingStatus, because a locked row hides the flag that call may have
		// just made visible.
		bindParentalControlsStatus(view, holder, cursor, false, type);
		Button deleteButton = (Button)view.findViewById(R.id.deleteButton);
   	    if (deleteButton != null) {
   	       deleteButton.setVisibility(View.GONE);
   	    }
   	    // The (type, id) pair and the not-a-group marker are what later handlers read to tell
   	    // which showing this row stands for.
   	    String id = ColumnHelper.getCursorString(cursor, "_id", null);
   	    view.setTag(R.id.showing_info, new Pair<String,String>(type, id));
   	    view.setTag(R.id.showing_is_group, false);
    }
    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
    	if (LogManager.isDebug()) Log.d(TAG, "bindGroupView " + cursor.getPosition());
    	GroupViewHolder holder = (GroupViewHolder)view.getTag(R.id.view_holder);
    	
    	String type = ColumnHelper.getCursorString(cursor, "_type", "REC");
    	
    	bindImageView(view, cursor, holder._channelImageView, "sc_station_id", "sc_major_channel", type);
    	// Group rows split the text: the program title in the main view and the episode title in
    	// its own view.
    	bindTextView(view, cursor, holder._titleTextView, "program_title", null);
    	bindTextView(view, cursor, holder._episodeTextView, "ep_title", null);
    	
		// The episode container appears only when ep_title gave non-empty text. On non-phone
		// layouts the title's weight drops from 5 to 2 so the two texts share the row.
		if (holder._episodeTextView != null && holder._episodeTitleContainer != null) {
		if (holder._episodeTextView.getText().length() > 0) {
			holder._episodeTitleContainer.setVisibility(View.VISIBLE);
			if( !MoxiDefaults.defaults().isPhone() )
			{
			    holder._titleTextView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2f));
			}
		} else {
			holder._episodeTitleContainer.setVisibility(View.GONE);
			if( !MoxiDefaults.defaults().isPhone() )
			{
			    holder._titleTextView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 5f));
			}
		}
		}
		
    	// A transparent setting wins over the expanded or collapsed background. Otherwise an
    	// expanded group takes the child background, so it blends with the children under it.
    	if (_bgTransparent) {
    		holder._resultContainer.setBackgroundColor(BaseApplication.getAppContext().getResources().getColor(android.R.color.transparent));
    	} else {
	        if (isExpanded) {
	        	holder._resultContainer.setBackgroundResource(getChildBackground());
	        } else {
	            holder._resultContainer.setBackgroundResource(getGroupBackground());
	        }
    	}
    	// A missing _total reads as 0, which counts as a real group (not a single item) in the
    	// checks below.
    	long total = ColumnHelper.getCursorInteger(cursor, "_total", 0);
    	boolean hasEpisodes = (total > 1);
        TextView timeView = holder._timeView;
        bindDateTimeTextView(holder._dateView, timeView, context, cursor, type);
        bindEpisodeCountTextView(view, context, cursor, holder._countTextView);
        bindRecordingStatus(holder._capsuleFlagImageView, null, cursor);
        
        // Runs after bindRecordingStatus for the same reason as in bindChildView: locking may hide
        // the flag icon.
        bindParentalControlsStatus(view, holder, cursor, hasEpisodes, type);
        
       	Button deleteButton = (Button)view.findViewById(R.id.deleteButton);
   	    if (deleteButton != null) {
   	       deleteButton.setVisibility(View.GONE);
   	    }
   	    String id = ColumnHelper.getCursorString(cursor, "_id", null);
   	    view.setTag(R.id.showing_info, new Pair<String,String>(type, id));
        // A one-result group is tagged as a single showing. If the list expands it anyway, it is
        // collapsed at once so no child list opens below it.
        if (total == 1) {
        	view.setTag(R.id.showing_is_group, false);
	    	if (isExpanded) {
	    		// if there is only one episode, skip expanding, just
	    		// show the single item
	    		_expandableListView.collapseGroup(cursor.getPosition());
	    	}
        } else {
        	view.setTag(R.id.showing_is_group, true);
        }
    
    }
    
    @Override
    public void setGroupCursor(Cursor cursor) {
 	   
 	   // The outgoing ArticleIndexer is detached from its cursor before anything replaces it.
 	   if (_indexer != null && _indexer instanceof ArticleIndexer) {
 		   ((ArticleIndexer)_indexer).setCursor(null);
 	   }
        
       // The indexer is rebuilt only for a non-empty cursor. For a null or empty cursor the old
       // indexer object stays in place.
       if ( cursor != null && cursor.moveToFirst()) {
    	   
    	   // Title sorting indexes program_title in the current sort direction; otherwise sections
    	   // come from sched_start_date. Both are wrapped so that sections with no rows are left
    	   // out.
    	   if (_sortByTitle) {
    		   _indexer = new ArticleIndexer(cursor, cursor.getColumnIndex("program_title"), _sortAscending);
    		   _indexer = new NoEmptySectionsIndexer(_indexer, cursor);
    	   } else {
    		   _indexer = new DateIndexer(cursor, cursor.getColumnIndex("sched_start_date"));
    		   _indexer = new NoEmptySectionsIndexer(_indexer, cursor);
    	   }
       }
               
        // The superclass gets the cursor only after the indexer has been built to match it.
        super.setGroupCursor(cursor);

    }

	private void bindRecordingStatus(ImageView flagImageView, ImageView statusImageView, Cursor cursor) {
		
		
		if( flagImageView != null ) {
			
			// The shared Showing is rebound here, so the status read next belongs to this row and
			// not to whichever row was bound last.
			_showing.bind(cursor);
			// Starts at the recorded colour, which the Complete case keeps because it never
			// reassigns it.
			int backgroundColor = R.color.recording_flag_recorded;
			
			IDVRRecording.DVRShowingStatus status = _showing.getShowingStatus();
			
			Drawable flagDrawable = null;
			
			switch( status ) {
		    
				case DVRShowingStatusInProgress:
				    flagDrawable = ColorImageHelper.getColorizedDrawable( R.drawable.showings_flag_recording, R.color.recording_flag_recording );
				    backgroundColor = R.color.recording_flag_recording;
				    break;
				case DVRShowingStatusFuture:
					flagDrawable = ColorImageHelper.getColorizedDrawable( R.drawable.showings_flag_scheduled, R.color.recording_flag_scheduled );
					backgroundColor = R.color.recording_flag_scheduled;
					break;
				case DVRShowStatusForever:
					flagDrawable = ColorImageHelper.getColorizedDrawable( R.drawable.showings_flag_protected, R.color.recording_flag_protected );
					backgroundColor = R.color.recording_flag_protected;
					break;
				case DVRShowingStatusComplete:
					flagDrawable = ColorImageHelper.getColorizedDrawable( R.drawable.showings_flag_recorded, R.color.recording_flag_recorded );
					break;
				// Any other status leaves no flag drawable and a zero colour, so both the flag and
				// the status view end up hidden.
				default:
					backgroundColor = 0;
					break;
			}
		
			// Only runs when a status view is supplied; every caller in this class passes null.
			if (statusImageView != null) {
				if (backgroundColor != 0) {
					statusImageView.setBackgroundResource(backgroundColor);
					statusImageView.setVisibility(View.VISIBLE);
				} else {
					statusImageView.setVisibility(View.GONE);
				}
			}
			
			if(flagDrawable != null) {
				flagImageView.setImageDrawable(flagDrawable);
				flagImageView.setVisibility(View.VISIBLE);
			}
			else
				flagImageView.setVisibility( View.GONE );
		}
	}

    private void bindImageView(View view, Cursor cursor, StationImage imageView, String stationIdColumn, String majorChannelColumn, String type) {
        // VOD rows show the VOD tab icon and carry no station tags, so they cannot be tapped.
        if (type.equals("VOD")) {
            imageView.setImageResource(R.drawable.tab_vod_off);
        	imageView.setTag(R.id.station_id, null);
        	imageView.setTag(R.id.major_channel, null);
        	imageView.setOnClickListener(null);
        	imageView.setClickable(false);
        } else {
            String stationId = ColumnHelper.getCursorString(cursor, stationIdColumn, null);
            String majorChannel = ColumnHelper.getCursorString(cursor, majorChannelColumn, null);
            // With a null station id, setStationId is skipped and a recycled view keeps whatever
            // image it already showed.
            if (stationId != null) {
	            imageView.setStationId(stationId);
            }
        	imageView.setTag(R.id.station_id, stationId);
        	imageView.setTag(R.id.major_channel, majorChannel);
            // The click listener is set only when both tags are non-null, because onClick turns
            // both into ints.
            if (stationId != null && majorChannel != null) {
            	imageView.setOnClickListener(this);
            } else {
            	imageView.setOnClickListener(null);
            	imageView.setClickable(false);
            }
        }
    }
    
    private void bindTextView(View view, Cursor cursor, TextView textView, String column1, String column2) {
        if (textView != null) {
            String text = ColumnHelper.getCursorString(cursor, column1, null);
            // The fallback column is read only when the first gives null; an empty string in
            // column1 is kept as is.
            if(text == null && column2 != null) {
            	text = ColumnHelper.getCursorString(cursor, column2, null);
            }
            textView.setText(text);
        }
    }
    private void bindEpisodeCountTextView(View view, Context context, Cursor cursor, TextView textView) {
        if (textView != null) {
            // The total is read as text and joined with the localized suffix, e.g. _total 3 gives
            // "3 " followed by the episodes string.
            String text = ColumnHelper.getCursorString(cursor, "_total", null);
            text = text + " " + context.getString(R.string.search_result_episodes);
            textView.setText(text);
        }
    }

    private void bindDateTimeTextView(TextView dateView, TextView timeView, Context context, Cursor cursor, String type) {
		boolean isVod = type.equals("VOD");
		String formatted = "";
		String time = "";
		// For VOD the date slot shows the asset year and the time stays empty. Other rows format
		// sched_start_date as a day and a time, reading 0 when the column is missing.
		if (isVod) {
			formatted = ColumnHelper.getCursorString(cursor, "asset_year", "");
		} else {
			Calendar cal = ColumnHelper.getCursorCalendar(cursor, "sched_start_date", 0L);
			formatted = DateExtensions.formatDate(cal, IMoxi.MoxiTimeFormat.MoxiTimeFormatDay);
			time = DateExtensions.formatTime(context, cal);
		}
		// On non-phone layouts an italic date view gets one trailing space.
		if(!MoxiDefaults.defaults().isPhone() && dateView.getTypeface().isItalic() )
		{
			// pad the date when the date view uses an italic font
			formatted += " ";
		}
		timeView.setText(time);
		dateView.setText(formatted);
	}
    private void bindParentalControlsStatus(View view, ChildViewHolder holder, Cursor cursor, boolean hasEpisodes, String type) {
		ParentalControls.EPCLockType epcLockType = ParentalControls.EPCLockType.PCLOCK_UNLOCKED;
		_showing.bind(cursor);
		// VOD locking comes from the program's MPAA rating and the TV rating via ParentalControls.
		// Other rows take the lock type the Showing reports.
		if ("VOD".equals(type)) {
			ParentalControls parControls = ParentalControls.getInstance();
			int rating = _showing.getProgram().getMpaaRating();
			int advice = _showing.getTvRating();
			epcLockType = parControls.getLockTypeBasedOn(rating, advice);
		} else {
			epcLockType = _showing.getLockType();
		}
		
		// The row itself stays visible; locking hides its parts instead.
		view.setVisibility(View.VISIBLE);
		lockView(holder._channelImageView, epcLockType);
		lockView(holder._titleTextView, epcLockType);
		lockView(holder._timeContainer, epcLockType);
		// The flag and status icons are hidden only for PCLOCK_LOCKED, while lockView hides the
		// other parts for any state other than PCLOCK_UNLOCKED.
		if (holder._capsuleFlagImageView != null && holder._capsuleFlagImageView.getVisibility() == View.VISIBLE && epcLockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
			holder._capsuleFlagImageView.setVisibility(View.GONE);
		}
		if (holder._capsuleStatusImageView != null && holder._capsuleStatusImageView.getVisibility() == View.VISIBLE && epcLockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
			holder._capsuleStatusImageView.setVisibility(View.GONE);
		}
		
		// Only group holders have the episode and count views; for child holders these lines are
		// skipped.
		if (holder instanceof GroupViewHolder) {
			GroupViewHolder groupViewHolder = (GroupViewHolder)holder;
			lockView(groupViewHolder._episodeTextView, epcLockType);
			lockView(groupViewHolder._countTextView, epcLockType);
		}
		
		// The lock icon is colorized on every bind and shown only for PCLOCK_LOCKED.
		if (holder._parentalLockImageView != null) {
			ColorImageHelper.colorize( holder._parentalLockImageView.getDrawable(), true );
			holder._parentalLockImageView.setVisibility((epcLockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) ? View.VISIBLE : View.GONE);
		}
	}
    
    private void lockView(View view, ParentalControls.EPCLockType epcLockType) {
    	if (view != null) {
    		// Any lock type other than PCLOCK_UNLOCKED hides the view. Because the view is made
    		// visible again when unlocked, a recycled view never stays hidden.
    		view.setVisibility((epcLockType == ParentalControls.EPCLockType.PCLOCK_UNLOCKED) ? View.VISIBLE : View.GONE);
    	} 
    }
    
	@Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
    	if (LogManager.isDebug()) Log.d(TAG, "newChildView " + cursor.getPosition());
    	
    	View v = getChildView(parent);
    	ChildViewHolder holder = new ChildViewHolder();
    	
    	holder._dateView = (TextView) v.findViewById(R.id.result_date_tv);
        holder._timeView = (TextView) v.findViewById(R.id.result_time_tv);
        holder._titleTextView = (TextView) v.findViewById(R.id.result_title_tv);
        holder._episodeTitleContainer = (ViewGroup)v.findViewById (R.id.ll_episode_title_container);
        holder._channelImageView = (StationImage) v.findViewById(R.id.result_channel_iv);
        holder._capsuleFlagImageView = (ImageView) v.findViewById(R.id.result_status_iv);
        holder._parentalLockImageView = (ImageView) v.findViewById(R.id.result_lock_iv);
        holder._timeContainer = v.findViewById(R.id.rl_result_time);
        v.setTag(R.id.view_holder, holder);
        ViewGroup resultLayout = (ViewGroup)v.findViewById(R.id.result_layout);
        
        // The 70-pixel left padding indents child rows under their group header, while the right
        // padding from the layout is kept.
        resultLayout.setPadding(70, 0, resultLayout.getPaddingRight(), 0);
        if (_bgTransparent) {
        	resultLayout.setBackgroundColor(BaseApplication.getAppContext().getResources().getColor(android.R.color.transparent));
        } else {
        	resultLayout.setBackgroundResource(getChildBackground());
        }
        
        // The adapter itself takes touches on child rows.
        v.setOnTouchListener(this);
        
        return v;
    }
    
    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
    	View v = null;
        if (LogManager.isDebug()) Log.d(TAG, "newGroupView "  + cursor.getPosition());
    	
        long total = ColumnHelper.getCursorInteger(cursor, "_total", 0);
        
        GroupViewHolder holder = new GroupViewHolder();
        // A single-result group is inflated from the child layout and gets the child touch
        // listener, so it looks and responds like a child row.
        if (total == 1) {
            v = getChildView(parent);
            v.setOnTouchListener(this);
            holder._channelImageView = (StationImage) v.findViewById(R.id.result_channel_iv);   
        } else {
        	v = getGroupView(parent);
        	holder._channelImageView = (StationImage) v.findViewById(R.id.result_channel_iv);   
        }
        holder._dateView = (TextView) v.findViewById(R.id.result_date_tv);
        holder._timeView = (TextView) v.findViewById(R.id.result_time_tv);
        holder._episodeTitleContainer = (ViewGroup)v.findViewById (R.id.ll_episode_title_container);
        holder._episodeTextView = (TextView) v.findViewById(R.id.result_episode_title_tv);
        holder._titleTextView = (TextView) v.findViewById(R.id.result_title_tv);
        holder._countTextView = (TextView) v.findViewById(R.id.result_count_tv);
        holder._capsuleFlagImageView = (ImageView) v.findViewById(R.id.result_status_iv);
        holder._parentalLockImageView = (ImageView) v.findViewById(R.id.result_lock_iv);
        holder._timeContainer = v.findViewById(R.id.rl_result_time);
        ViewGroup resultLayout = (ViewGroup)v.findViewById(R.id.result_layout);
        
        if (_bgTransparent) {
        	resultLayout.setBackgroundColor(BaseApplication.getAppContext().getResources().getColor(android.R.color.transparent));
        } else {
        	resultLayout.setBackgroundResource(getGroupBackground());
        }
        resultLayout.setBackgroundResource(getGroupBackground());
        
        // Kept in the holder so bindGroupView can swap the background when the group expands or
        // collapses.
        holder._resultContainer = resultLayout;
        v.setTag(R.id.view_holder, holder);
        return v;
        
    }
 
    @Override
	public void notifyDataSetChanged() {
		// After the superclass refresh, _groupMap is refilled from every row so each position maps
		// to its current grouping_id.
		super.notifyDataSetChanged();
        Cursor cursor = getCursor();
        if (cursor != null) {
        	// The cursor's position is saved and restored after the scan, e.g. a cursor at row 4
        	// is back at row 4 afterwards. Callers reading the current row are not disturbed.
        	int pos = cursor.getPosition();
	    	cursor.moveToFirst();
	    	while (!cursor.isAfterLast()) {
	        	int cursorPos = cursor.getPosition();
	            String groupId = ColumnHelper.getCursorString(cursor, "grouping_id", null);
	            _groupMap.put(cursorPos, groupId);
	            cursor.moveToNext();
	    	}
        	cursor.moveToPosition(pos);
	     }
	}
	@Override
	public void onClick(View view) {
    	// Both tags are strings stored by bindImageView, and the listener is only attached when
    	// both are non-null.
    	int stationId = Integer.valueOf((String)view.getTag(R.id.station_id));
    	int majorChannel = Integer.valueOf((String)view.getTag(R.id.major_channel));
    	StationOverlay stationOverlay = StationOverlay.newInstance(stationId, majorChannel);
    	IStationChannel channelDetails = GuideManager.getInstance().getChannelDetails(stationId, majorChannel);
		// An unsubscribed station shows an alert instead of the overlay while the filter
		// preference is on, and it counts as on when unset. When no channel details are found, the
		// overlay opens.
		if( channelDetails != null && !channelDetails.isSubscribed() && MoxiSharedPreferences.getInstance().getBoolean("mobile_filter_unsubscribed", true ) ) {
			MoxiSharedPreferences.displayAlert("alert_display_untunable_station", null, "alert_ok" );
		} else {
			addOverlayFragment(stationOverlay);
		}
	} 

}
