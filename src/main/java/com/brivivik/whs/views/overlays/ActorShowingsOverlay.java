/*
 * Overlay that lists an actor's showings in an expandable list. Loader -1 runs the group query
 * from ActorQuery.buildQuery(true) for the EPG and VOD actor ids, and each non-negative loader id
 * stands for one group whose rows come from getChildrenQuery. onLoadFinished sends group cursors
 * to the adapter's group slot and child cursors to the matching child slot, switching between
 * progress, list and no-match views. Scroll position and the expanded group are written to shared
 * preferences on save and read back when the view is rebuilt from saved state. A parental-controls
 * change reruns the group load and can close the overlays.
 */
package com.brivivik.whs.views.overlays;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.NamedFormatter;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.db.query.ActorQuery;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.views.tabs.adapters.RecordingGroupAdapter;
import com.brivivik.whs.views.utils.IGroupedShowingsLoader;
import com.brivivik.whs.views.utils.showings.ShowingsQueryInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ActorShowingsOverlay extends BaseOverlay implements LoaderManager.LoaderCallbacks<Cursor>, ITrackableView, IGroupedShowingsLoader {	

	private static final String TAG = "ActorShowingsOverlay";
	
	private final static String BUNDLE_KEY_EXPANDED_GROUP_POSITION = "key_expanded_group_pos";
	private final static String BUNDLE_KEY_FIRST_LIST_POSITION = "key_first_list_position";
	private final static String BUNDLE_KEY_LIST_OFFSET = "key_list_offset";
	private final static String ACTOR_NAME = "actor_name";
	
	private String _epgActorId;
	private String _vodActorId;
	private String _actorName;
	
	/**
	 * Group to re-expand after the next group load, or -1 for none; onLoadFinished uses it once
	 * and then clears it.
	 */
	private int _previousExpandedListPosition = -1;
	
	/**
	 * Set by heedParentalControlsStatus; while true, every loader reset closes all overlays, and
	 * onCreateView clears it again.
	 */
	private Boolean parentalCOntrolExpired = false;
	
	private RecordingGroupAdapter _groupAdapter;
	
	private ExpandableListView _searchResults;
	private TextView _noMatchesText;
	private LinearLayout _progress;
	private TextView _title;
	
	/**
	 * Created in onCreate on the main thread; closes the overlays when it receives message 1.
	 */
	private Handler _handler;
	
    /**
     * The three ids go into the fragment arguments, which the framework keeps across recreation;
     * onCreate reads them back with the same keys.
     */
    public static ActorShowingsOverlay newInstance(
        final String epgActorId, final String vodActorId, final String actorName) {
    	
        ActorShowingsOverlay overlay = new ActorShowingsOverlay();

        Bundle args = new Bundle();
        args.putString("epg_actor_id", epgActorId);
        args.putString("vod_actor_id", vodActorId);
        args.putString(ACTOR_NAME, actorName);
        overlay.setArguments(args);

        return overlay;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining keeps the ids, adapter and handler built here across configuration changes, so
        // onCreateView only has to rebuild the views and rebind them to the same adapter.
        setRetainInstance(true);

        Bundle bundle = getArguments();
        if (bundle != null) {
        	_epgActorId = bundle.getString("epg_actor_id");
        	_vodActorId = bundle.getString("vod_actor_id");
        	_actorName = bundle.getString(ACTOR_NAME);
        	
        	Log.d(TAG, "Showings for: " + _actorName);
        }
        
    	_groupAdapter = new RecordingGroupAdapter(getActivity(), this);

    	_groupAdapter.setBacgroundTransparent(true);
    	
    	_handler = new MessageHandler(this);
    
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        
        _progress = (LinearLayout) root.findViewById(R.id.progress);
    	_progress.setVisibility(View.VISIBLE);
    	
    	_noMatchesText = (TextView) root.findViewById(R.id.search_no_result);
    	_noMatchesText.setVisibility(View.GONE);
    	
    	_title = (TextView) root.findViewById(R.id.actor_name);
    	// The actor name fills the format argument of the title string resource.
    	String titleText = getResources().getString(R.string.showing_overlay_member_title, _actorName);
    	_title.setText(titleText);
    	
    	_searchResults = (ExpandableListView) root.findViewById(R.id.fragment_actor_showings_elv);
    	_groupAdapter.setExpandableListView(_searchResults);
    	_searchResults.setAdapter(_groupAdapter);
    	_searchResults.setFastScrollEnabled(true);
    	_searchResults.setScrollingCacheEnabled(true);
    	// The list stays hidden behind the progress view until a group load reports rows.
    	_searchResults.setVisibility(View.GONE);
        _searchResults.setOnChildClickListener(_groupAdapter.getChildClickListener());
    	_searchResults.setOnGroupClickListener(_groupAdapter.getGroupClickListener());
    	
    	// Position is restored only on recreation, and it is read from shared preferences rather
    	// than the bundle, matching where onSaveInstanceState writes it.
    	if (savedInstanceState != null) {
            _previousExpandedListPosition = MoxiSharedPreferences.getInstance().getInt(BUNDLE_KEY_EXPANDED_GROUP_POSITION, -1);
            _searchResults.setSelectionFromTop(MoxiSharedPreferences.getInstance().getInt(BUNDLE_KEY_FIRST_LIST_POSITION, 0),
                    MoxiSharedPreferences.getInstance().getInt(BUNDLE_KEY_LIST_OFFSET, 0));
    	}

    	parentalCOntrolExpired = false;
    	
    	// restartLoader discards any earlier -1 load, so the group query always runs again for the
    	// new views.
    	getLoaderManager().restartLoader(-1, null, this);

    	return root;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // -1 means no group is expanded. It is stored as well, so nothing is re-expanded later.
        int pos = _groupAdapter.getLastExpandedGroupPosition();
        if (pos != -1) {
            MoxiSharedPreferences.getInstance().putInt(BUNDLE_KEY_EXPANDED_GROUP_POSITION, pos);
        } else {
            MoxiSharedPreferences.getInstance().putInt(BUNDLE_KEY_EXPANDED_GROUP_POSITION, -1);
        }

        // The first visible row and its top pixel offset let setSelectionFromTop return the list
        // to the same scroll point; an empty list stores offset 0.
        MoxiSharedPreferences.getInstance().putInt(BUNDLE_KEY_FIRST_LIST_POSITION, _searchResults.getFirstVisiblePosition());
        View v = _searchResults.getChildAt(0);
        MoxiSharedPreferences.getInstance().putInt(BUNDLE_KEY_LIST_OFFSET, (v == null) ? 0 : v.getTop());
    }
    
    //****************************************************************************
	// Loaders
	//****************************************************************************
    
    @Override
    public ShowingsQueryInfo getChildrenQuery(String searchTitle)
    {
    	// Builds the child query for one group by filling buildQuery(false) with the current time
    	// in seconds, ascending order and a 500-row limit, e.g. 90,500 ms gives date_now "90". The
    	// positional arguments are the EPG actor id, the VOD actor id or "-1" when absent, and the
    	// group's search id.
    	String query = ActorQuery.buildQuery(false);
    	
    	Map<String,String> params = new HashMap<String,String>();
		params.put("date_now", String.valueOf(System.currentTimeMillis()/1000));
		params.put("asc_desc", "ASC");
		params.put("limit_value", "500");
		
		query = NamedFormatter.format(query, params);
    	
    	String[] args = new String[3];
    	
    	args[0] = _epgActorId;
    	args[1] = (_vodActorId == null ? String.valueOf(-1) : _vodActorId);
    	args[2] = searchTitle;
    	
    	return new ShowingsQueryInfo(
    			ISQLiteManager.DatabaseSelector.DatabaseAll, 
    			query, 
    			args);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(final int loaderId, final Bundle args) {
        if (LogManager.isDebug()) Log.d(TAG, "onCreateLoader " + loaderId);

        Loader<Cursor> loader;
        // Negative ids load the group list, and only -1 also resets the screen to the progress
        // state. Non-negative ids identify a group in the adapter whose children are loaded.
        if (loaderId < 0) {
        	
        	if(loaderId == -1) {
        		_noMatchesText.setVisibility(View.GONE);
        		_searchResults.setVisibility(View.GONE);
        		_progress.setVisibility(View.VISIBLE);
        	}
            loader = new CursorLoader(getActivity()) {
                // Runs on the loader's worker thread. It uses the same parameters as
                // getChildrenQuery but the group form of the query and only the two actor ids; any
                // exception yields a null cursor, which onLoadFinished counts as zero rows.
                @Override
                public Cursor loadInBackground() {
                    try {
                    	String query = ActorQuery.buildQuery(true);
                    	
                    	Map<String,String> params = new HashMap<String,String>();
                		params.put("date_now", String.valueOf(System.currentTimeMillis()/1000));
                		params.put("asc_desc", "ASC");
                		params.put("limit_value", "500");
                		
                		query = NamedFormatter.format(query, params);

                        String[] args = new String[2];
                    	
                    	args[0] = _epgActorId;
                    	args[1] = (_vodActorId == null ? String.valueOf(-1) : _vodActorId);
                        
                        Cursor c = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, query, null, args, null);
                        if(c !=  null) {
                        	if (LogManager.isDebug()) Log.d(TAG, "Group Count " + c.getCount());
                        	// Leaves the cursor on its first row before it is delivered.
                        	c.moveToFirst();
                        }
                    	return c;
                    } catch (Exception e) {
                        Log.w(TAG, "Exception in loadInBackground.  Probably loading EPG data.");
                    }

                    return null;
                }
            };
        } else {
            loader = new CursorLoader(getActivity()) {
                // The adapter turns this loader id into the group's search id, which becomes the
                // third query argument; failures also return null here.
                @Override
                public Cursor loadInBackground() {
                    try {
	                	String searchGroupId = _groupAdapter.getSearchGroupId(loaderId);

	                	ShowingsQueryInfo info = getChildrenQuery(searchGroupId);
	                	
	                    Cursor c = SQLiteManagerFactory.getSQLiteManager().query(info._dbType, info._query, null, info._params, null);
                        if(c !=  null) {
                        	if (LogManager.isDebug()) Log.d(TAG, "Child Count " + c.getCount());
                        	c.moveToFirst();
                        }
                        return c;

    	            } catch (Exception e) {
                       Log.w(TAG, "Exception in loadInBackground.  Probably geting new EPG data");
                    }
                    return null;
                }
            };
        }
        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        if(LogManager.isDebug()) Log.d(TAG, "onLoadFinished " + (loader != null ? loader.getId() : null));

        // Group and child results are told apart only by the sign of the loader id.
        int id = loader.getId();
        if (id >= 0) {
            try {
            	if(!data.isClosed() && data.getCount() > 1){
            		 _groupAdapter.setChildrenCursor(id, data);
            	}
            
            } catch (NullPointerException e){
            	 Log.e("TAG","failed to finish cursor load",e);
            }
      
        } else {
        	 _progress.setVisibility(View.GONE);
        	 
            // A null cursor counts as zero rows through totalRecords.
            if(totalRecords(data) > 0) {
            	_noMatchesText.setVisibility(View.GONE);
        		_searchResults.setVisibility(View.VISIBLE);
        	 } else {
        		 // With parental controls on and rows still on screen, an empty reload closes the
        		 // overlays instead of showing the no-match text; posting through the handler
        		 // makes the close run after this loader callback returns.
        		 if (ParentalControls.getInstance().getStatus() == ParentalControls.EPCStatus.PCSTATUS_ON && _searchResults.getChildCount() > 0) {
						_handler.sendEmptyMessage(1);
				 } else {
					 _noMatchesText.setVisibility(View.VISIBLE);
		        	 _searchResults.setVisibility(View.GONE);
				 }
			}

        	// The cursor is handed over even when it is empty or null, so the adapter always
        	// reflects the latest group load.
        	_groupAdapter.setGroupCursor(data);
        	_groupAdapter.notifyDataSetChanged();
        	
			int pos = _previousExpandedListPosition;
			// The saved group is expanded once and then cleared, so later reloads, such as after a
			// parental-controls change, keep the user's current expansion.
			if (pos >= 0) {
				_searchResults.expandGroup(pos);
				_previousExpandedListPosition = -1;
			}
        }
        
    }
    
    private long totalRecords(Cursor data) {
		return data !=null ? data.getCount() : 0;
	}
    
    
    /**
     * Holds the overlay weakly so queued messages do not keep a destroyed overlay alive; message 1
     * closes every overlay only if the fragment is still reachable.
     */
    static class MessageHandler extends Handler{
		WeakReference<ActorShowingsOverlay> mOverlay;
		MessageHandler(ActorShowingsOverlay f){
			mOverlay = new WeakReference<ActorShowingsOverlay>(f);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == 1){
				ActorShowingsOverlay o = mOverlay.get();
				if (o != null) {
					o.removeAllOverlays();
				}
			}
		}
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        if(LogManager.isDebug()) Log.d(TAG, "onLoaderReset " + (loader != null ? loader.getId() : null));

        // A reset loader's cursor is going away, so the matching adapter slot is emptied: a child
        // slot for non-negative ids, the group cursor otherwise.
        int id = loader.getId();
        if (id >= 0) {
        	try {
	            _groupAdapter.setChildrenCursor(id, null);

        	} catch (NullPointerException e) {
        		Log.w("TAG", "Adapter expired, try again on the next query: " + e.getMessage());
			}
        } else {
            _groupAdapter.setGroupCursor(null);
        }
    	// Once heedParentalControlsStatus has set the flag, any loader reset closes the overlays.
    	if (parentalCOntrolExpired)
    		removeAllOverlays();
    }

    /**
     * Does nothing before onCreate has built the adapter; otherwise it sets the flag and reruns
     * the group load, whose reset or empty result may then close the overlays.
     */
    @Override
    public void heedParentalControlsStatus() {
    	if (_groupAdapter != null){
	   	   parentalCOntrolExpired = true;
	   	   getLoaderManager().restartLoader(-1, null, this);
    	}
   }
    
    // *****************************************
    // ITrackableView
    // *****************************************
    @Override
	public String getTrackerIdentity() {
		return "actor.showings.overlay";
	}

	@Override
	public String getTitle() {
		return _actorName;
	}

	@Override
	public int getLayout() {
		return R.layout.fragment_actor_showings;
	}
	
}
