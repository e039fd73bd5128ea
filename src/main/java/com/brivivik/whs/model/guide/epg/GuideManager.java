/*
 * Serves the program guide and the channel lineup from SQLite through ISQLiteManager, using a
 * singleton that getInstance creates on first use. Queries go to one of three selectors:
 * DatabaseEPG holds the downloaded guide tables, DatabaseLocal holds the per-station user flags in
 * station_major_attribute, and DatabaseAll sees both, with the local tables named through the
 * LocalDB prefix. Read methods build SQL text from shared column and join strings. They either
 * return an open Cursor, which the caller must close, or bind the first row into a model object
 * and close the cursor themselves, turning failures into defaults. Flag writes first seed a zeroed
 * attribute row, then update it, and lineup-changing writes broadcast "moxi_lineup_update".
 */
package com.brivivik.whs.model.guide.epg;

import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.guide.epg.model.GuideData;
import com.brivivik.whs.model.guide.epg.model.IGuideCategories;
import com.brivivik.whs.model.guide.epg.model.IGuideData;
import com.brivivik.whs.model.guide.epg.model.IProgram;
import com.brivivik.whs.model.guide.epg.model.ISeries;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.epg.model.Program;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.filters.IGuideFilter;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.ListExtensions;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.db.query.CategoryQuery;
import com.brivivik.whs.util.db.query.ProgramQuery;
import com.brivivik.whs.util.db.query.ShowingQuery;
import com.brivivik.whs.util.db.query.StationChannelQuery;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GuideManager implements IGuideManager {
    public static final String MOXI_GUIDE_FIELD = "guide";

    /**
     * Holds the object that getInstance returns. The field is public and not final, so other code
     * can replace it, and setting it back to null makes the next getInstance call build a fresh
     * manager.
     */
    public static IGuideManager s_manager = null;
    private static final String TAG = "GuideManager";
    
    /**
     * Sent unchanged as the V and DAYS query parameters of the guide download URL that reload
     * builds.
     */
    private static final String GUIDE_VERSION = "19";
    private static final String GUIDE_DAYS = "14";
    

    // station channel columns joined with the local station attributes
    private static final String STATION_CHANNEL_FIELDS = "Station_channel.station_channel_id as _id, Station_channel.station_channel_id as sc_id, Station_channel.major_channel as sc_major_channel, Station_channel.station_id as sc_station_id, Station_channel.name as sc_channel_name, Station_channel.affiliation as sc_channel_affiliation, Station_channel.call_sign as sc_call_sign, Station_channel.highdefinition as sc_highdefinition, Station_channel.cl_service_tier as sc_cl_service_tier, maj_attr.blocked AS attr_blocked, maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, maj_attr.favorite AS attr_favorite, maj_attr.blocked AS attr_blocked, maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, maj_attr.tunable AS attr_tunable, attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete";

    /**
     * LEFT OUTER JOINs keep every station_channel row, even when no local attribute row exists for
     * it. In that case every attr_ column selected by STATION_CHANNEL_FIELDS comes back null.
     * Major-channel attributes match on both station_id and major_channel. station_attribute
     * matches on station_id alone, so all major channels of one station share its streaming and
     * subscription values.
     */
    private static final String STATION_CHANNEL_TABLES = "FROM station_channel LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id AND station_channel.major_channel = maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON station_channel.station_id = attr.station_id";

    // showing columns (with recording state) and the tables they come from
    private static final String SHOWING_QUERY_FIELDS_TABLES = "Schedule.rowid as _id, Schedule.rowid as sched_id, Schedule.air_date as sched_start_date, Schedule.end_date as sched_end_date, Schedule.tv_rating as sched_tv_rating, Schedule.schedule_flags as sched_flags, Program.external_identifier as program_tmsid, Program_Title.title as program_title, Program.episode_title as ep_title, Program.mpaa_rating as mpaa_rating, Station_channel.major_channel as sc_major_channel, Station_channel.station_id as sc_station_id, Station_channel.highdefinition as sc_highdefinition, Station_channel.cl_service_tier as sc_cl_service_tier, Station_channel.station_channel_id as sc_id, maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, maj_attr.favorite AS attr_favorite, maj_attr.blocked AS attr_blocked, maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete, maj_attr.tunable AS attr_tunable, maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, " +
            "(SELECT DVR_Show_Recording.status FROM dvr_station INNER JOIN dvr_showing ON dvr_showing.station_id = dvr_station.station_id INNER JOIN dvr_show_recording ON dvr_showing.showing_id = dvr_show_recording.showing_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END asc, DVR_Show_Recording.status asc LIMIT 1) as rec_state, " +
            "(SELECT DVR_Show_Recording.keep FROM dvr_station INNER JOIN dvr_showing ON dvr_showing.station_id = dvr_station.station_id INNER JOIN dvr_show_recording ON dvr_showing.showing_id = dvr_show_recording.showing_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END asc, DVR_Show_Recording.status asc LIMIT 1) AS rec_keep, " +
            "(SELECT DVR_Show_Recording.start_offset FROM dvr_station INNER JOIN dvr_showing ON dvr_showing.station_id = dvr_station.station_id INNER JOIN dvr_show_recording ON dvr_showing.showing_id = dvr_show_recording.showing_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END asc, DVR_Show_Recording.status asc LIMIT 1) AS rec_start_offset, " +
            "(SELECT DVR_Show_Recording.end_offset FROM dvr_station INNER JOIN dvr_showing ON dvr_showing.station_id = dvr_station.station_id INNER JOIN dvr_show_recording ON dvr_showing.showing_id = dvr_show_recording.showing_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END asc, DVR_Show_Recording.status asc LIMIT 1) AS rec_end_offset " +
            "FROM Station_Channel LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id AND station_channel.major_channel=maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON station_channel.station_id = attr.station_id INNER JOIN Schedule ON Station_Channel.station_channel_id = Schedule.station_channel_id INNER JOIN Program ON Schedule.program_id = Program.program_id INNER JOIN Program_Title ON Program.program_title_id = Program_Title.program_title_id";
    
    /**
     * Creates the manager on the first call and hands back that same object on every later call,
     * as long as s_manager stays set.
     */
    public static IGuideManager getInstance() {
        if (s_manager == null) {
            s_manager = new GuideManager();
        }
        return s_manager;
    }

    /**
     * Private, so instances come only through getInstance.
     */
    private GuideManager() {
    }

    //
    // IGuideManager
    //
    
    @SuppressWarnings("deprecation")
	@Override
    public boolean hasData() {
        // The answer comes only from the manager's exists check on the EPG selector. No guide
        // table is queried here, so the answer says nothing about how many schedule rows are
        // present.
        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        boolean hasData = dbMgr.exists(ISQLiteManager.DatabaseSelector.DatabaseEPG);
        
        if (LogManager.isDebug())
            Log.d(TAG, "hasData:" + (hasData ? "yes" : "no"));
        
        return hasData;
    }
    
    @Override
    public Calendar getFirstDateTime() {
        // getGuideData returns null when the cursor is null, when the cursor has no first row, or
        // when binding fails. In those cases the result is a new GregorianCalendar, which holds
        // the current time rather than any guide time.
        IGuideData guideData = getGuideData();
        if (guideData == null)
            return new GregorianCalendar();
        
        return guideData.getMinAirDate();
    }
    
    /**
     * Shared by getFirstDateTime and getLastDateTime, so both values come from one aggregate query
     * over the whole schedule table. In SQL an aggregate without GROUP BY always yields exactly
     * one row, with nulls when the table is empty. So moveToFirst succeeds even on an empty
     * schedule, and handling those nulls is left to GuideData.
     */
    private IGuideData getGuideData() {
        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        Cursor temp = dbMgr.query(ISQLiteManager.DatabaseSelector.DatabaseEPG, "select min(air_date) as min_air_date, max(end_date) as max_air_date from schedule");
        
        IGuideData guideData = null;
        
        try {
            if (temp != null) {
                if (temp.moveToFirst())
                    guideData = new GuideData(temp);
            }
        }
        catch (Exception ex) {
            // fall back to the default result
        }
        finally {
            // The cursor is closed on every path, including after an exception. Any error thrown
            // by close itself is swallowed so that it cannot replace the result.
            if (temp != null) 
                try { temp.close(); } catch (Exception ex) {}
        }
        
        return guideData;
    }
    
    @Override
    public Calendar getLastDateTime() {
        // Uses the same fallback as getFirstDateTime, so when no guide data can be read, the first
        // and last times are both roughly now.
        IGuideData guideData = getGuideData();
        if (guideData == null)
            return new GregorianCalendar();
        
        return guideData.getMaxEndDate();
    }
    
    @Override
    public Map<String, IStationBase> getStations() {

        // The map is keyed by each station's getIdentity. If two rows give the same identity, the
        // later row replaces the earlier one, so the map can hold fewer entries than the query
        // returns.
        Map<String, IStationBase> dict = new HashMap<String, IStationBase>();
        
        String sqlQuery = "SELECT DISTINCT " +
                          " " + STATION_CHANNEL_FIELDS + " " +
                        STATION_CHANNEL_TABLES;
        
        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        Cursor st = dbMgr.query(ISQLiteManager.DatabaseSelector.DatabaseEPG, sqlQuery);
        
        try {
            if (st != null) {
                IMoxiSharedPreferences sp = MoxiSharedPreferences.getInstance();

                // PPV stations stay visible only when the visible_stations_type_ppv preference is
                // true (its default) and the parental PPV lock is not PCLOCK_LOCKED. VOD follows
                // the same two-part rule. The other four types depend on their preference alone,
                // and every preference defaults to true.
                boolean showPPV = sp.getBoolean("visible_stations_type_ppv", true) && ParentalControls.getInstance().lockTypeForPPV() != ParentalControls.EPCLockType.PCLOCK_LOCKED;
                boolean showMusic = MoxiSharedPreferences.getInstance().getBoolean("visible_stations_type_music", true);
                boolean showGovernment = sp.getBoolean("visible_stations_type_government_access", true);
                boolean showLocal = sp.getBoolean("visible_stations_type_local_access", true);
                boolean showEducational = sp.getBoolean("visible_stations_type_educational_access", true);
                boolean showVOD = sp.getBoolean("visible_stations_type_vod", true) && ParentalControls.getInstance().lockTypeForVOD() != ParentalControls.EPCLockType.PCLOCK_LOCKED;

                // Each row is bound into a new StationChannel, which is put into the map before
                // its type flag is set. This works because the map holds the same object, so
                // setting the flag afterwards still changes the stored entry.
                while (st.moveToNext()) {
                    IStationChannel station = new StationChannel();
                    station.bind(st);
                    dict.put(station.getIdentity(), station);
                    
                    // A station has a single service tier, so at most one branch of this chain can
                    // match. A station is only ever marked hidden here, never unhidden, which is
                    // enough because each object is new. Example: with showMusic false, a
                    // MUSIC-tier station gets setTypeHidden(true), while a BASIC-tier station is
                    // never touched.
                    if (!showPPV && station.getServiceTier() == IStationBase.EStationServiceTier.STATION_SERVICETIER_PAYPERVIEW) {
                        station.setTypeHidden(true);
                    }
                    else if (!showMusic && station.getServiceTier() == IStationBase.EStationServiceTier.STATION_SERVICETIER_MUSIC) {
                        station.setTypeHidden(true);
                    }
                    else if (!showLocal && station.getServiceTier() == IStationBase.EStationServiceTier.STATION_SERVICETIER_LOCAL) {
                        station.setTypeHidden(true);
                    }
                    else if (!showGovernment && station.getServiceTier() == IStationBase.EStationServiceTier.STATION_SERVICETIER_GOVERNMENT) {
                        station.setTypeHidden(true);
                    }
                    else if (!showEducational && station.getServiceTier() == IStationBase.EStationServiceTier.STATION_SERVICETIER_EDUCATIONAL) {
                        station.setTypeHidden(true);
                    }
                    else if (!showVOD && station.getServiceTier() == IStationBase.EStationServiceTier.STATION_SERVICETIER_VOD) {
                        station.setTypeHidden(true);
                    }
                }
            }
        }
        catch (Exception ex) {
            // return the stations read so far
        }
        finally {
            if (st != null) 
                try { st.close(); } catch (Exception ex) {}
        }

        return dict;
    }
    
    @Override
    public void updateUserHiddenStations(Set<IStationBase> userHiddenStations) {
        // Only marks the given stations as user-hidden. Stations left out of the set keep whatever
        // flag they already had. Each station costs two statements, the seeding insert and the
        // update. One lineup notification follows the loop, and it is sent even when the set is
        // empty.
        for (IStationBase station : userHiddenStations) {
            this.setStationUserHidden(station.getStationChannelId(), true);
        }

      //send notification so we can reload lineup...
        BaseApplication.sendNotification(new Intent("moxi_lineup_update"));
    }

    @Override
    public void updateFavoriteStations(Set<IStationBase> favoriteStations) {
        // Like updateUserHiddenStations, this only sets favorites to true and never clears them.
        // Unlike that method, it sends no lineup notification.
        for (IStationBase station : favoriteStations) {
            this.setStationFavorite(station.getStationChannelId(), true);
        }
    }
    
    @Override
    public void updatePCStatusStations(ArrayList<StationChannel> stations, ArrayList<String> toBlock, ArrayList<String> toUnblock) {
    	// The stations are split into lists of at most 300, and each list becomes one multi-row
    	// INSERT. Example: 650 stations give chunks of 300, 300 and 50, so three statements run
    	// inside one transaction.
    	ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
    	List<List<StationChannel>> channelChunks = ListExtensions.chopped(stations, 300);
    	// All chunks share one transaction on the local database. If any insert throws,
    	// setTransactionSuccessful is skipped before endTransaction runs in the finally block.
    	dbMgr.beginTransaction(ISQLiteManager.DatabaseSelector.DatabaseLocal);
    		try {			
	    		for (int k = 0; k < channelChunks.size(); k++){
	    			insertStationsDB(channelChunks.get(k));	    		
	    		}
    		
	    		dbMgr.setTransactionSuccessful(ISQLiteManager.DatabaseSelector.DatabaseLocal);
    		} finally {
    			dbMgr.endTransaction(ISQLiteManager.DatabaseSelector.DatabaseLocal);
    		}
    	// The block and unblock updates run after the transaction has ended, as separate
    	// statements. Blocking runs first, so an id that appears in both lists ends up unblocked.
    	// The size checks also matter because getIDsFromArray needs at least one id.
    	if (toBlock.size() > 0){    	
    		bulkPCStatusUpdate(toBlock,true);
    	}    	
    	if (toUnblock.size() > 0){    	
    		bulkPCStatusUpdate(toUnblock,false);
    	}
    }
    
    /**
     * Doubles every single quote so the value can sit inside a '...' SQL literal; for example
     * O'Brien becomes O''Brien. A null input returns null, which String.format writes into the
     * query as the text null.
     */
    private static String escapeSqlString(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Joins the ids with commas for an IN list; for example ["101","205"] gives "101,205". The
     * trailing comma is cut by shortening the builder by one, which needs at least one element,
     * and the callers check for that.
     */
    private String getIDsFromArray(ArrayList<String> stations){
		StringBuilder ids = new StringBuilder();
		for (String station : stations) {
			ids.append(station);
			ids.append(",");
		}
		ids.setLength(ids.length()-1);
		return ids.toString();
    }
    
    private void insertStationsDB(List<StationChannel> channels){
    	
        // The VALUES tuples are positional, with no column list. Each tuple must therefore match
        // the table's column order: station_id, major_channel, hidden, user_hidden, favorite,
        // blocked, suspended, visible, tunable, which is the order the seeding inserts name. OR
        // IGNORE skips any tuple that would break a table constraint, leaving that existing row
        // unchanged.
        StringBuilder bulkInsert = new StringBuilder("INSERT OR IGNORE INTO station_major_attribute VALUES ");
        for(int z = 0; z<channels.size(); z++) {
        	StationChannel channel = channels.get(z);
			int hidden = channel.isHidden() ? 1 : 0;
            int userhidden = channel.isUserHidden() ? 1 : 0;
            int favorite = channel.isFavorite() ? 1 : 0;
            int pcstatus = channel.isBlocked() ? 1 : 0;
            int suspended = channel.isSuspended() ? 1 : 0;
            int visible = channel.isVisible() ? 1 : 0;
            int tunable = channel.isTunable() ? 1 : 0;
            // Booleans are written as 1 or 0, and the tmsid string goes in unquoted. Example:
            // tmsid 10021 on major channel 7, marked favorite only, gives (10021,7,0,0,1,0,0,0,0).
            bulkInsert.append("(" + channel.getTmsidString() + "," + channel.getMajorChannelNumber() + "," + hidden + "," + userhidden + "," + favorite + "," + pcstatus + ","+ suspended + "," + visible + "," + tunable + "),");
        }
        // Cuts the trailing comma after the last tuple. With an empty list this would cut the
        // space after VALUES instead, so every chunk must contain at least one channel.
        bulkInsert.setLength(bulkInsert.length()-1);
        
        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        // The statement runs on the Local selector, so the table is named without the LocalDB
        // prefix. All values are already inlined in the text, so the argument array is empty.
        dbMgr.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, bulkInsert.toString(), new Object[]{});
    
    }

    
    private void bulkPCStatusUpdate(ArrayList<String> parentalStatusChannels, boolean blocked){

        // The blocked value is bound as a parameter, while the ids are written into the IN list.
        // The match is on station_id alone, so every major channel of a listed station gets the
        // same blocked value.
        int blockedNumber = blocked ? 1 : 0;
        StringBuilder bulkUpdate = new StringBuilder("UPDATE station_major_attribute SET blocked = ? WHERE station_id IN (" + getIDsFromArray(parentalStatusChannels) + ")");     
        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        dbMgr.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, bulkUpdate.toString(), new Object[] { blockedNumber });
    	    
    }
    

    @Override
    public Cursor getAllStations() {
        // DISTINCT together with the fixed column set drops duplicate joined rows. The query runs
        // on DatabaseAll because the joins reach the LocalDB tables.
        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        String sql = "SELECT DISTINCT " +
                " " + STATION_CHANNEL_FIELDS + " " +
              STATION_CHANNEL_TABLES;
        return dbMgr.query(ISQLiteManager.DatabaseSelector.DatabaseAll, sql);
    }
    
    @Override
    public Cursor getVisibleStations() {
        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        // A null hidden value means the LEFT JOIN found no local attribute row. Such a station
        // counts as visible, just like one whose row has hidden set to 0.
        String sql = "SELECT DISTINCT " +
                " " + STATION_CHANNEL_FIELDS + " " +
              STATION_CHANNEL_TABLES +
              " WHERE maj_attr.hidden is null OR maj_attr.hidden=0";
        return dbMgr.query(ISQLiteManager.DatabaseSelector.DatabaseAll, sql);
    }
    
    @Override
    public void setStationHidden(long stationChannelId, boolean hidden) {

        // insert the station if it doesn't exist.
        String sql = "INSERT OR IGNORE INTO station_major_attribute (station_id, major_channel, hidden, user_hidden, favorite, blocked, suspended, visible, tunable) " +
        "SELECT station_id, major_channel, 0, 0, 0, 0, 0, 0, 0 FROM station_channel WHERE station_channel_id = ?";

        // The insert copies station_id and major_channel from the given station_channel row and
        // sets every flag to 0. If the id matches no station_channel row, it inserts nothing and
        // the update below matches nothing, so the call does nothing.
        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        dbMgr.execSQL(ISQLiteManager.DatabaseSelector.DatabaseAll, sql, new Object[] { stationChannelId });
       
          // update the channel
            sql = "UPDATE LocalDB.station_major_attribute SET HIDDEN = ? " + 
                "WHERE " +
              "EXISTS (SELECT station_channel.* FROM station_channel " +
              " WHERE station_channel.station_channel_id = ? " +
              "AND station_channel.station_id = LocalDB.station_major_attribute.station_id " +
              " AND station_channel.major_channel = LocalDB.station_major_attribute.major_channel)";
        // The correlated EXISTS picks the attribute row whose station_id and major_channel equal
        // those of the given station_channel. Every station_channel row that shares that pair
        // therefore shares the new hidden value. Without the seeding insert above, a channel with
        // no attribute row would not be updated at all.
        dbMgr.execSQL(ISQLiteManager.DatabaseSelector.DatabaseAll, sql, new Object[] { hidden ? 1 : 0, stationChannelId });        
    }
    
    @Override
    public void setStationUserHidden(long stationChannelId, boolean hidden) {

        // Follows the same two-step pattern as setStationHidden: seed a zeroed attribute row when
        // none exists, then set user_hidden to 1 or 0 on the row matched through the
        // station_channel id.
        String sql = "INSERT OR IGNORE INTO station_major_attribute (station_id, major_channel, hidden, user_hidden, favorite, blocked, suspended, visible, tunable) " +
        "SELECT station_id, major_channel, 0, 0, 0, 0, 0, 0, 0 FROM station_channel WHERE station_channel_id = ?";
        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        dbMgr.execSQL(ISQLiteManager.DatabaseSelector.DatabaseAll, sql, new Object[] { stationChannelId });

        // update the channel
        sql = "UPDATE LocalDB.station_major_attribute SET USER_HIDDEN = ?" + 
            "WHERE " +
          "EXISTS (SELECT station_channel.* FROM station_channel " +
          " WHERE station_channel.station_channel_id = ? " +
          "AND station_channel.station_id = LocalDB.station_major_attribute.station_id " +
          " AND station_channel.major_channel = LocalDB.station_major_attribute.major_channel)";
        dbMgr.execSQL(ISQLiteManager.DatabaseSelector.DatabaseAll, sql, new Object[] { hidden ? 1 : 0, stationChannelId });        
    }
    
    @Override
    public void setStationFavorite(long stationChannelId, boolean favorite) {

        // insert the station if it doesn't exist.
        String sql = "INSERT OR IGNORE INTO station_major_attribute (station_id, major_channel, hidden, user_hidden, favorite, blocked, suspended, visible, tunable) " +
        "SELECT station_id, major_channel, 0, 0, 0, 0, 0, 0, 0 FROM station_channel WHERE station_channel_id = ?";

        // Same two-step pattern again: the seeding insert guarantees the FAVORITE update finds a
        // row for the channel's station and major-channel pair.
        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        dbMgr.execSQL(ISQLiteManager.DatabaseSelector.DatabaseAll, sql, new Object[] { stationChannelId });
        
        // update the channel
        sql = "UPDATE LocalDB.station_major_attribute SET FAVORITE = ? " + 
            "WHERE " +
          "EXISTS (SELECT station_channel.* FROM station_channel " +
          " WHERE station_channel.station_channel_id = ? " +
          "AND station_channel.station_id = LocalDB.station_major_attribute.station_id " +
          " AND station_channel.major_channel = LocalDB.station_major_attribute.major_channel)";
        dbMgr.execSQL(ISQLiteManager.DatabaseSelector.DatabaseAll, sql, new Object[] { favorite ? 1 : 0, stationChannelId });
       
    }
    
    @Override
    public void setStationServiceTier(IStationBase.EStationServiceTier serviceTier) {
        // The update has no WHERE clause, so every station_channel row in the EPG database gets
        // the same tier. getStations then hides or shows all of them together through that one
        // tier.
        String sql = "UPDATE station_channel SET cl_service_tier = ?";
        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        dbMgr.execSQL(ISQLiteManager.DatabaseSelector.DatabaseEPG, sql, new Object[] { serviceTier.getValue() });
    }
    
    @Override
    public void setRootCategories(String[] rootCats) {
        // The query is built with one placeholder per root category, and the strings are bound in
        // array order. An empty array gives a query built for zero placeholders.
        String sql = CategoryQuery.getUpdateRootCategoryQuery(rootCats.length);
        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        dbMgr.execSQL(ISQLiteManager.DatabaseSelector.DatabaseEPG, sql, rootCats);
    }
    
    @Override
    public void reload() {
        try {
            // With no active account, the method returns without downloading and without logging
            // anything.
            IMoxiAccount account = MoxiAccount.activeAccount();
            if (account == null)
                return;
            
            String guideURLString = account.getSettingValue("webservice_url_portal_guide");
            String guideID = account.getSettingValue("guide_identifier");
            
            // Both the portal guide URL and the guide identifier settings must be present. If
            // either is missing, nothing is loaded and nothing is logged.
            if (guideURLString != null && guideID != null) {
                // Appends D_CMAPID (the guide identifier), V (GUIDE_VERSION) and DAYS (GUIDE_DAYS)
                // to the portal URL. For example, an identifier G gives "?D_CMAPID=G&V=19&DAYS=14"
                // after the base URL. The base is assumed to carry no query string of its own.
                String loadURLString = String.format("%s?D_CMAPID=%s&V=%s&DAYS=%s", guideURLString, guideID, GUIDE_VERSION, GUIDE_DAYS);
                ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
                // MalformedURLException is a subclass of IOException, so it is caught by the first
                // handler. Both handlers only log, so callers never learn that a reload failed.
                dbMgr.loadEPG(new URL(loadURLString));
            }
        }
        catch (MalformedURLException ex) {
            Log.e(TAG, "Error reloading EPG", ex);
        }
        catch (IOException ex) {
            Log.e(TAG, "Error reloading EPG", ex);
        }
    }
    
    @Override
    public Cursor getAllStations(List<IStationBase.EFilterTypes> showFilters, List<IStationBase.EStationServiceTier> serviceFilters, IStationBase.EStationSort sortOrder) {

        if (LogManager.isDebug()) 
            Log.d(TAG, "getAllStations");
        
        // The base SQL carries no WHERE or ORDER BY clause. The filter text from calcSelection and
        // the sort text from calcOrderBy are passed as separate arguments to the manager's query
        // overload, along with a null value for the fourth parameter.
        String selection = StationChannel.calcSelection(showFilters, serviceFilters, false);
          
        String orderBy = StationChannelQuery.calcOrderBy(sortOrder);
        
        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        String sql = "SELECT DISTINCT " +
                " " + STATION_CHANNEL_FIELDS + " " +
              STATION_CHANNEL_TABLES;
        
        return dbMgr.query(ISQLiteManager.DatabaseSelector.DatabaseAll, sql, selection, null, orderBy);
    }

    @Override
    public Showing getShowingDetails(int schedId) { 
        
        if (LogManager.isDebug())
            Log.d(TAG, "getShowingdetails");

        // Always returns a Showing object and never null. When the query finds no row or binding
        // fails, the object comes back unbound, so callers cannot test for null to detect a
        // missing showing.
        String sqlQuery = String.format(ShowingQuery.DB_DETAILS_QUERY, schedId); 
        
        Showing showing = new Showing();
        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        Cursor curs = dbMgr.query(ISQLiteManager.DatabaseSelector.DatabaseAll, sqlQuery);
        
        try {
            if (curs != null) {
                if (curs.moveToFirst()) {
                    showing.bind(curs);
                }
            }
        }
        catch (Exception ex) {
            // fall back to the default result
        }
        finally {
            if (curs != null) 
                try { curs.close(); } catch (Exception ex) {}
        }
        
        return showing;
    }
    
    @Override
    public Cursor getShowingsWithChannelID(int channelId) {
        
        if (LogManager.isDebug())
            Log.d(TAG, "getShowingsWithChannelID " + channelId);

        // SHOWING_QUERY_FIELDS_TABLES ends with its FROM clause, so callers append the WHERE. Four
        // correlated subqueries each pick one recording row for a schedule entry. The row must
        // match on station tmsid, major channel, program external id and exact start and end
        // times. Rows with status 3 sort last, then lower status first, and LIMIT 1 keeps the
        // first, so all four use the same rule. A showing with no matching recording gets null
        // rec_ columns. Locale.US keeps %d as ASCII digits that SQLite can parse.
        String sqlQuery = String.format(Locale.US, "SELECT distinct " + SHOWING_QUERY_FIELDS_TABLES +
                " WHERE (Station_Channel.station_channel_id = %d) ORDER By Schedule.air_date asc", channelId);
     
        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        return dbMgr.query(ISQLiteManager.DatabaseSelector.DatabaseAll, sqlQuery);
    }
    
    @Override
    public Cursor getShowingsWithExternalId(String externalId) {

        if (LogManager.isDebug())
            Log.d(TAG, "getShowingsWithExternalId " + externalId);

        // The external id is escaped because the ShowingQuery template is expected to quote it as
        // a string literal.
        String sqlQuery = String.format(ShowingQuery.DB_SHOWING_PROGRAM_DETAILS, escapeSqlString(externalId));

        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        return dbMgr.query(ISQLiteManager.DatabaseSelector.DatabaseAll, sqlQuery);
    }
    
    
    @Override
    public IStationChannel getChannelDetails(int stid, int major) {

        // Returns null when no channel matches the station id and major-channel pair.
        // getStationChannelDetails instead returns an unbound object in that case, so callers must
        // handle each method differently.
        String sqlQuery = String.format(Locale.US, "SELECT DISTINCT  " + STATION_CHANNEL_FIELDS +
                " " + STATION_CHANNEL_TABLES + 
                " WHERE ( Station_channel.station_id = %d" +
                " AND Station_channel.major_channel = %d" + 
                " )", stid, major);

        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        Cursor curs = dbMgr.query(ISQLiteManager.DatabaseSelector.DatabaseAll, sqlQuery);
       
        if (LogManager.isDebug())
            Log.d(TAG, "getChannelDetails " + sqlQuery);
        
        StationChannel channel = null;
        try {
            if (curs != null) {
                if (curs.moveToFirst()) {
                    channel = new StationChannel();
                    channel.bind(curs);
                }
            }
        }
        catch (Exception ex) {
            // fall back to the default result
        }
        finally {
            if (curs != null) 
                try { curs.close(); } catch (Exception ex) {}
        }
        
        return channel;
    
    }
    
    @Override
    public IStationChannel getStationChannelDetails(int id) {

        String sqlQuery = String.format(Locale.US, "SELECT DISTINCT  " + STATION_CHANNEL_FIELDS +
                " " + STATION_CHANNEL_TABLES + 
                " WHERE Station_channel.station_channel_id = %d", id);

        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        Cursor curs = dbMgr.query(ISQLiteManager.DatabaseSelector.DatabaseAll, sqlQuery);
       
        if (LogManager.isDebug())
            Log.d(TAG, "getStationChannelDetails " + sqlQuery);

        // The StationChannel is created before the query runs, so an unknown id or a failed bind
        // still returns an object, just one with no row data in it.
        StationChannel channel = new StationChannel();
        try {
            if (curs != null) {
                if (curs.moveToFirst()) {
                    channel.bind(curs);
                }
            }
        }
        catch (Exception ex) {
            // fall back to the default result
        }
        finally {
            if (curs != null) 
                try { curs.close(); } catch (Exception ex) {}
        }
        
        return channel;
    
    }
    
    @Override
    public boolean isStationChannelTunable(int stid, int major) {
        
        // Runs the same channel lookup as getChannelDetails, but keeps only isTunable. An unknown
        // channel or any failure gives false.
        String sqlQuery = String.format(Locale.US, "SELECT DISTINCT  " + STATION_CHANNEL_FIELDS +
                " " + STATION_CHANNEL_TABLES + 
                " WHERE ( Station_channel.station_id = %d" +
                " AND Station_channel.major_channel = %d" + 
                " )", stid, major);

        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        Cursor curs = dbMgr.query(ISQLiteManager.DatabaseSelector.DatabaseAll, sqlQuery);
       
        boolean tunable = false;
        StationChannel channel = new StationChannel();
        
        try {
            if (curs != null) {
                if (curs.moveToFirst()) {
                    channel.bind(curs);
                    tunable = channel.isTunable();
                }
            }
        }
        catch (Exception ex) {
            // not tunable on failure
        }
        finally {
            if (curs != null) 
                try { curs.close(); } catch (Exception ex) {}
        }
        
        return tunable;
    }
    
    @Override
    public IShowing getCurrentShowingWithChannelId(int channelId, int airTime) {

        // Picks, among showings that start at or before airTime, the one that ends last. Example:
        // showings from 100 to 200 and from 200 to 300, with airTime 250, both qualify, and
        // ordering end_date descending returns the one from 200 to 300. No end bound is applied,
        // and when nothing matches, the Showing comes back unbound.
        String sqlQuery = String.format(Locale.US, "SELECT distinct %s WHERE (Station_Channel.station_channel_id = %d)" +
                " AND Schedule.air_date <= %d" +
                " ORDER By Schedule.end_date DESC",
                SHOWING_QUERY_FIELDS_TABLES,
                channelId,
                airTime);

        IShowing showing = new Showing();
        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        Cursor curs = dbMgr.query(ISQLiteManager.DatabaseSelector.DatabaseAll, sqlQuery);
        
        try {
            if (curs != null) {
                if (curs.moveToFirst()) {
                    showing.bind(curs);
                }
            }
        }
        catch (Exception ex) {
            // fall back to the default result
        }
        finally {
            if (curs != null) 
                try { curs.close(); } catch (Exception ex) {}
        }
        
        return showing;
    }
    
    @Override
    public Cursor getCurrentShowingsCursor(int time) { 

        // Only stations passing the FILTER_VISIBLE test are kept. Seven service tiers are always
        // allowed.
        List<IStationBase.EFilterTypes> showFilters = new ArrayList<IStationBase.EFilterTypes>();
        showFilters.add(IStationBase.EFilterTypes.FILTER_VISIBLE);

        List<IStationBase.EStationServiceTier> serviceFilters = new ArrayList<IStationBase.EStationServiceTier>();
        serviceFilters.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_BASIC);
        serviceFilters.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_EXTENDED_BASIC);
        serviceFilters.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_PREMIUM);
        serviceFilters.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_MUSIC);
        serviceFilters.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_LOCAL);
        serviceFilters.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_GOVERNMENT);
        serviceFilters.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_EDUCATIONAL);
        
        // The PPV and VOD tiers join the allowed list only while their parental lock is not
        // PCLOCK_LOCKED. Locked tiers are therefore absent from the now-playing results.
        if (ParentalControls.getInstance().lockTypeForPPV() != ParentalControls.EPCLockType.PCLOCK_LOCKED) {
            serviceFilters.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_PAYPERVIEW);
        }
        
        if (ParentalControls.getInstance().lockTypeForVOD() != ParentalControls.EPCLockType.PCLOCK_LOCKED) {
            serviceFilters.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_VOD);
        }
        
        String selection = StationChannel.calcSelection(showFilters, serviceFilters, false);
        // The sc1 subquery keeps schedule rows airing at the given time, using a half-open window:
        // air_date <= time and time < end_date. At a boundary time of 200, a showing from 100 to
        // 200 is left out and one from 200 to 300 is kept. Group_concat joins each program's
        // category descriptions with commas into program_bind_cat, which is null when a program
        // has no category. The selection text goes after WHERE, and the rows come out in
        // major-channel order.
        String sqlQuery = String.format(Locale.US, "SELECT   maj_attr.favorite AS attr_favorite , maj_attr.blocked AS attr_blocked, maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, " +
                "attr.streamable AS attr_streamable, attr.stream_url AS attr_stream_url, attr.subscribed AS attr_subscribed, attr.platforms AS attr_platforms, " +
                "attr.stream_wan_live AS attr_stream_wan_live, attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete, " +
                "maj_attr.tunable AS attr_tunable, maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, " +
                "Station_channel.station_channel_id AS _id, Station_channel.station_channel_id AS sc_id, Station_channel.major_channel AS sc_major_channel, " +
                "Station_channel.station_id AS sc_station_id, Station_channel.highdefinition AS sc_highdefinition, Station_channel.cl_service_tier as sc_cl_service_tier, " +
                "Program.program_id AS program_id, Program.external_identifier AS program_tmsid, Program_Title.title AS program_title, " +
                "Program.episode_title AS ep_title, Program.mpaa_rating AS mpaa_rating, " +
                "  (SELECT Group_concat(category.category_description) " +
                "      FROM category INNER JOIN program_category " + 
                "        ON category.category_id = program_category.category_id " +
                "     WHERE program_category.program_id = program.program_id " +                
                "  GROUP BY program_category.program_id) AS program_bind_cat, " +        
                "sc1.rowScid AS sched_id, sc1.air_date as air_date, sc1.tv_rating AS sched_tv_rating, sc1.end_date AS sched_end_date " +
                "FROM Station_Channel LEFT OUTER JOIN station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id " +
                "    AND station_channel.major_channel = maj_attr.major_channel " +
                "   LEFT OUTER JOIN station_attribute attr ON station_channel.station_id = attr.station_id " +
                "INNER JOIN " +
                "     (   SELECT s0.station_channel_id, s0.air_date, s0.tv_rating, s0.program_id, s0.rowid AS rowScid, s0.end_date AS end_date " +
                "         FROM Schedule s0 " +
                "         WHERE air_date <= %d AND %d < end_date " +
                "    ) AS sc1 ON sc1.station_channel_id = Station_Channel.station_channel_id " +
                "INNER JOIN Program ON Program.program_id = sc1.program_id " +                 
                "  INNER JOIN Program_Title ON Program.program_title_id = Program_Title.program_title_id " +                  
                "WHERE %s  ORDER BY Station_Channel.major_channel",
                time,
                time,
                selection);

        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        return dbMgr.query(ISQLiteManager.DatabaseSelector.DatabaseAll, sqlQuery);
    }
      
    @Override
    public Cursor getShowingsWithProgramId(String programID, int day, int excludeSchedId, boolean remember) {

        // The tunable clause from StationChannelQuery is optional. When it is not empty it gets "
        // AND " appended, so it can chain before the hidden-station test. When it is empty, the
        // WHERE starts directly with that test; for example, a clause X gives "WHERE X AND
        // (maj_attr.hidden ...".
        String tunableClause = StationChannelQuery.getTunableClaus();

        String filterClause = new String();
        if (tunableClause.length() > 0) {
            filterClause = tunableClause + " AND ";
        }

        // Stations with local hidden set to 1 are excluded. The program id is compared as a quoted
        // string, and the one schedule row whose rowid equals excludeSchedId is removed, so an id
        // matching no row removes nothing. Results are sorted by air time, then by major channel.
        // The recording subqueries repeat the rule used in SHOWING_QUERY_FIELDS_TABLES.
        String sqlQuery = String.format(Locale.US, "SELECT DISTINCT " + 
                "Schedule.rowid as _id, " +
                "Schedule.rowid as sched_id, " +
                "Schedule.air_date as sched_start_date, " +
                "Schedule.end_date as sched_end_date, " +
                "Schedule.tv_rating as sched_tv_rating, " +
                "Program.mpaa_rating as mpaa_rating, "  +
                "Program.external_identifier as program_tmsid, " +
                "Program_Title.title as program_title, " +
                "Program.episode_title as ep_title, " +
                "Program.alt_series_id as alt_series_id, " +
                "Station_channel.station_channel_id as sc_id, " +
                "Station_channel.major_channel as sc_major_channel, " +
                "Station_channel.station_id as sc_station_id, " +
                "Station_channel.name as sc_channel_name, " +
                "Station_channel.affiliation as sc_channel_affiliation, " +
                "Station_channel.call_sign as sc_call_sign, " +
                "Station_channel.highdefinition as sc_highdefinition, " +
                "Station_channel.cl_service_tier as sc_cl_service_tier, " +
                "maj_attr.blocked AS attr_blocked, " +

                "(SELECT DVR_Show_Recording.status " +
                "FROM DVR_Show_Recording " +
                "INNER JOIN DVR_Showing " +
                "ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
                "INNER JOIN DVR_Station " +
                "ON DVR_Showing.station_id = DVR_Station.station_id " +
                "WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel " +
                "AND DVR_Showing.program_id = Program.external_identifier " +
                "AND DVR_Showing.start_date = Schedule.air_date " +
                "AND DVR_Showing.end_date = Schedule.end_date " +
                "ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) as rec_state, " +

                "(SELECT DVR_Show_Recording.keep " +
                "FROM DVR_Show_Recording " +
                "INNER JOIN DVR_Showing " +
                "ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
                "INNER JOIN DVR_Station " +
                "ON DVR_Showing.station_id = DVR_Station.station_id " +
                "WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel " +
                "AND DVR_Showing.program_id = Program.external_identifier " +
                "AND DVR_Showing.start_date = Schedule.air_date " +
                "AND DVR_Showing.end_date = Schedule.end_date " +
                "ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_keep, " +

                "(SELECT DVR_Show_Recording.start_offset " +
                "FROM DVR_Show_Recording " +
                "INNER JOIN DVR_Showing " +
                "ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
                "INNER JOIN DVR_Station " +
                "ON DVR_Showing.station_id = DVR_Station.station_id " +
                "WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel " +
                "AND DVR_Showing.program_id = Program.external_identifier " +
                "AND DVR_Showing.start_date = Schedule.air_date " +
                "AND DVR_Showing.end_date = Schedule.end_date " +
                "ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_start_offset, " +

                "(SELECT DVR_Show_Recording.end_offset " +
                "FROM DVR_Show_Recording " +
                "INNER JOIN DVR_Showing " +
                "ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
                "INNER JOIN DVR_Station " +
                "ON DVR_Showing.station_id = DVR_Station.station_id " +
                "WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel " +
                "AND DVR_Showing.program_id = Program.external_identifier " +
                "AND DVR_Showing.start_date = Schedule.air_date " +
                "AND DVR_Showing.end_date = Schedule.end_date " +
                "ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_end_offset" +

                " FROM Program " +
                "INNER JOIN Program_Title ON Program.program_title_id = Program_Title.program_title_id " +
                "INNER JOIN Schedule ON Schedule.program_id = Program.program_id " +
                "INNER JOIN Station_Channel " +
                "ON Station_Channel.station_channel_id = Schedule.station_channel_id " +
                "LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id AND station_channel.major_channel=maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON station_channel.station_id = attr.station_id " +
                "WHERE %s (maj_attr.hidden IS NULL OR maj_attr.hidden = 0) " +
                " AND (Schedule.program_id = '%s') AND Schedule.rowid != %d ORDER By " +
                "Schedule.air_date asc " +
                ", Station_channel.major_channel asc",
                filterClause,
                escapeSqlString(programID),
                excludeSchedId);

        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        return dbMgr.query(ISQLiteManager.DatabaseSelector.DatabaseAll, sqlQuery);
    }
    
    @Override
    public Cursor getShowingsWithSeriesId(String seriesId, int day, int excludeProgramId, int excludeSchedId, boolean remember) {

        String tunableClause = StationChannelQuery.getTunableClaus();

        String filterClause = new String();
        if (tunableClause.length() > 0) {
            filterClause = tunableClause + " AND ";
        }

        // Matches on Program.alt_series_id as a quoted string. It also drops every schedule row of
        // program excludeProgramId, which is compared as a number, and the single row whose rowid
        // is excludeSchedId. The filter clause, the hidden test and the sort order work as in
        // getShowingsWithProgramId.
        String sqlQuery = String.format(Locale.US, "SELECT DISTINCT " + 
                "Schedule.rowid as _id, " +
                "Schedule.rowid as sched_id, " +
                "Schedule.air_date as sched_start_date, " +
                "Schedule.end_date as sched_end_date, " +
                "Schedule.tv_rating as sched_tv_rating, " +
                "Program.mpaa_rating as mpaa_rating, " +
                "Program.external_identifier as program_tmsid, " +
                "Program_Title.title as program_title, " +
                "Program.episode_title as ep_title, " +
                "Program.alt_series_id as alt_series_id, " +
                "Station_channel.station_channel_id as sc_id, " +
                "Station_channel.major_channel as sc_major_channel, " +
                "Station_channel.station_id as sc_station_id, " + 
                "Station_channel.name as sc_channel_name, " +
                "Station_channel.affiliation as sc_channel_affiliation, " + 
                "Station_channel.call_sign as sc_call_sign, " + 
                "Station_channel.highdefinition as sc_highdefinition, " +
                "Station_channel.cl_service_tier as sc_cl_service_tier, " +
                "maj_attr.blocked AS attr_blocked, " +

                "(SELECT DVR_Show_Recording.status " +
                "FROM DVR_Show_Recording " +
                "INNER JOIN DVR_Showing " +
                "ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
                "INNER JOIN DVR_Station " +
                "ON DVR_Showing.station_id = DVR_Station.station_id " +
                "WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel " +
                "AND DVR_Showing.program_id = Program.external_identifier " +
                "AND DVR_Showing.start_date = Schedule.air_date " +
                "AND DVR_Showing.end_date = Schedule.end_date " +
                "ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) as rec_state, " +

                "(SELECT DVR_Show_Recording.keep " +
                "FROM DVR_Show_Recording " +
                "INNER JOIN DVR_Showing " +
                "ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
                "INNER JOIN DVR_Station " +
                "ON DVR_Showing.station_id = DVR_Station.station_id " +
                "WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel " +
                "AND DVR_Showing.program_id = Program.external_identifier " +
                "AND DVR_Showing.start_date = Schedule.air_date " +
                "AND DVR_Showing.end_date = Schedule.end_date " +
                "ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_keep, " +

                "(SELECT DVR_Show_Recording.start_offset " +
                "FROM DVR_Show_Recording " +
                "INNER JOIN DVR_Showing " +
                "ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
                "INNER JOIN DVR_Station " +
                "ON DVR_Showing.station_id = DVR_Station.station_id " +
                "WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel " +
                "AND DVR_Showing.program_id = Program.external_identifier " +
                "AND DVR_Showing.start_date = Schedule.air_date " +
                "AND DVR_Showing.end_date = Schedule.end_date " +
                "ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_start_offset, " +

                "(SELECT DVR_Show_Recording.end_offset " +
                "FROM DVR_Show_Recording " +
                "INNER JOIN DVR_Showing " +
                "ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
                "INNER JOIN DVR_Station " +
                "ON DVR_Showing.station_id = DVR_Station.station_id " +
                "WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel " +
                "AND DVR_Showing.program_id = Program.external_identifier " +
                "AND DVR_Showing.start_date = Schedule.air_date " +
                "AND DVR_Showing.end_date = Schedule.end_date " +
                "ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_end_offset" +

                " FROM Program " +
                "INNER JOIN Program_Title ON Program.program_title_id = Program_Title.program_title_id " +
                "INNER JOIN Schedule ON Schedule.program_id = Program.program_id " +
                "INNER JOIN Station_Channel ON Station_Channel.station_channel_id = Schedule.station_channel_id " +
                "LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id AND station_channel.major_channel=maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON station_channel.station_id = attr.station_id " +
                "WHERE %s (maj_attr.hidden IS NULL OR maj_attr.hidden = 0) " +
                " AND Program.alt_series_id = '%s' AND Schedule.program_id != %d AND Schedule.rowid != %d ORDER By " +
                "Schedule.air_date asc " +
                ", Station_channel.major_channel asc",
                filterClause,
                escapeSqlString(seriesId),
                excludeProgramId,
                excludeSchedId);

        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        return dbMgr.query(ISQLiteManager.DatabaseSelector.DatabaseAll, sqlQuery);
    }
    
    @Override
    public Cursor getNextShowingsWithSeriesIds(String seriesIds, int afterTime, boolean remember) {
        
        String tunableClause = StationChannelQuery.getTunableClaus();

        String filterClause = new String();
        if (tunableClause.length() > 0) {
            filterClause = tunableClause + " AND ";
        }

          // seriesIds is placed raw after IN, so the caller must pass a full parenthesised SQL
          // list, such as ('a','b'), with its own quoting. In SQLite, when a single MIN aggregate
          // is used, the bare columns selected with * come from the row holding the minimum. So
          // each alt_series_id yields its earliest showing starting strictly after afterTime.
          String sqlQuery = String.format(Locale.US, "SELECT MIN(result.sched_start_date), * FROM ( " +
                  "SELECT DISTINCT " + 
                  "Schedule.rowid as _id, " +
                  "Schedule.rowid as sched_id, " +
                  "Schedule.air_date as sched_start_date, " +
                  "Schedule.end_date as sched_end_date, " +
                  "Schedule.tv_rating as sched_tv_rating, " +
                  "Program.mpaa_rating as mpaa_rating, " +
                  "Program.external_identifier as program_tmsid, " +
                  "Program_Title.title as program_title, " +
                  "Program.episode_title as ep_title, " +
                  "Program.alt_series_id as alt_series_id, " +
                  "Station_channel.station_channel_id as sc_id, " +
                  "Station_channel.major_channel as sc_major_channel, " +
                  "Station_channel.station_id as sc_station_id, " + 
                  "Station_channel.name as sc_channel_name, " +
                  "Station_channel.affiliation as sc_channel_affiliation, " + 
                  "Station_channel.call_sign as sc_call_sign, " + 
                  "Station_channel.highdefinition as sc_highdefinition, " +
                  "Station_channel.cl_service_tier as sc_cl_service_tier, " +
                  "maj_attr.blocked AS attr_blocked, " +

                  "(SELECT DVR_Show_Recording.status " +
                  "FROM DVR_Show_Recording " +
                  "INNER JOIN DVR_Showing " +
                  "ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
                  "INNER JOIN DVR_Station " +
                  "ON DVR_Showing.station_id = DVR_Station.station_id " +
                  "WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel " +
                  "AND DVR_Showing.program_id = Program.external_identifier " +
                  "AND DVR_Showing.start_date = Schedule.air_date " +
                  "AND DVR_Showing.end_date = Schedule.end_date " +
                  "ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) as rec_state, " +

                  "(SELECT DVR_Show_Recording.keep " +
                  "FROM DVR_Show_Recording " +
                  "INNER JOIN DVR_Showing " +
                  "ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
                  "INNER JOIN DVR_Station " +
                  "ON DVR_Showing.station_id = DVR_Station.station_id " +
                  "WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel " +
                  "AND DVR_Showing.program_id = Program.external_identifier " +
                  "AND DVR_Showing.start_date = Schedule.air_date " +
                  "AND DVR_Showing.end_date = Schedule.end_date " +
                  "ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_keep, " +

                  "(SELECT DVR_Show_Recording.start_offset " +
                  "FROM DVR_Show_Recording " +
                  "INNER JOIN DVR_Showing " +
                  "ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
                  "INNER JOIN DVR_Station " +
                  "ON DVR_Showing.station_id = DVR_Station.station_id " +
                  "WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel " +
                  "AND DVR_Showing.program_id = Program.external_identifier " +
                  "AND DVR_Showing.start_date = Schedule.air_date " +
                  "AND DVR_Showing.end_date = Schedule.end_date " +
                  "ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_start_offset, " +

                  "(SELECT DVR_Show_Recording.end_offset " +
                  "FROM DVR_Show_Recording " +
                  "INNER JOIN DVR_Showing " +
                  "ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
                  "INNER JOIN DVR_Station " +
                  "ON DVR_Showing.station_id = DVR_Station.station_id " +
                  "WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel " +
                  "AND DVR_Showing.program_id = Program.external_identifier " +
                  "AND DVR_Showing.start_date = Schedule.air_date " +
                  "AND DVR_Showing.end_date = Schedule.end_date " +
                  "ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_end_offset" +

                  " FROM Program " +
                  "INNER JOIN Program_Title ON Program.program_title_id = Program_Title.program_title_id " +
                  "INNER JOIN Schedule ON Schedule.program_id = Program.program_id " +
                  "INNER JOIN Station_Channel ON Station_Channel.station_channel_id = Schedule.station_channel_id " +
                  "LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id AND station_channel.major_channel=maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON station_channel.station_id = attr.station_id " +
                  "WHERE %s " +
                  	"(maj_attr.hidden IS NULL OR maj_attr.hidden = 0) " +
                  	"   AND Schedule.air_date > %d " + 
                  	"  AND Program.alt_series_id IN %s " +  	
                  "  ORDER By " +
                  "Schedule.air_date asc " + 
                  "  , Station_channel.major_channel asc " +
                  ") AS result GROUP BY result.alt_series_id",
                  filterClause,
                  afterTime,
                  seriesIds);

          ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
          return dbMgr.query(ISQLiteManager.DatabaseSelector.DatabaseAll, sqlQuery);
    }
    
    @Override
    public Cursor getUpcomingEpisodes(int majorChannel, String seriesId, int seasonNumber, String episodeNumber, int limit) {

        // The arguments must match the placeholder order of DB_UPCOMING_EPISODES_QUERY: series id,
        // season, episode, season again, major channel, limit. The two text values are escaped for
        // quoting.
        String sqlQuery = String.format(Locale.US, ShowingQuery.DB_UPCOMING_EPISODES_QUERY,
                                        escapeSqlString(seriesId),
                                        seasonNumber,
                                        escapeSqlString(episodeNumber),
                                        seasonNumber,
                                        majorChannel,
                                        limit);

        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        return dbMgr.query(ISQLiteManager.DatabaseSelector.DatabaseAll, sqlQuery);
    }

    @Override
    public IProgramBase programWithID(String programId) {

        // Integer.parseInt runs before the try block, so a non-numeric id throws
        // NumberFormatException to the caller instead of yielding null.
        String sqlQuery = String.format(ProgramQuery.DB_DETAILS_QUERY, Integer.parseInt(programId)); 
        
        Program program = null;

        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        Cursor curs = dbMgr.query(ISQLiteManager.DatabaseSelector.DatabaseAll, sqlQuery);
        
        try {
            if (curs != null) {
                if (curs.moveToFirst()) {
                    program = new Program();
                    program.bind(curs);
                }
            }
        }
        catch (Exception ex) {
            // fall back to the default result
        }
        finally {
            if (curs != null) 
                try { curs.close(); } catch (Exception ex) {}
        }

        // The result is null when no program row matches or binding fails. The Program is only
        // created after moveToFirst succeeds.
        return program;
    }

    @Override
    public IProgramBase programWithExternalID(String externalID) {

        // Same lookup as programWithID, but by external identifier, escaped for a quoted literal.
        // A missing row or any failure gives null.
        String sqlQuery = String.format(ProgramQuery.DB_DETAILS_EXTERNAL_ID_QUERY, escapeSqlString(externalID));
        
        Program program = null;

        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        Cursor curs = dbMgr.query(ISQLiteManager.DatabaseSelector.DatabaseAll, sqlQuery);

        try {
            if (curs != null) {
                if (curs.moveToFirst()) {
                    program = new Program();
                    program.bind(curs);
                }
            }
        }
        catch (Exception ex) {
            // fall back to the default result
        }
        finally {
            if (curs != null) 
                try { curs.close(); } catch (Exception ex) {}
        }

        return program;
    }
    
    // read each time: the settings can change the sort at any time
    public static IGuideManager.GuideSort currentStationSortOrder() {
        // When station_sort has never been stored, the default is the value of
        // GuideSortStationsByNumber.
        return IGuideManager.GuideSort.fromInteger(MoxiSharedPreferences.getInstance().getInt("station_sort", IGuideManager.GuideSort.GuideSortStationsByNumber.getValue()));
    }

    /**
     * Returns 0 at once when both arguments are the same reference. Otherwise it orders by the
     * sort mode read from preferences on every call, so sorting a list while the setting changes
     * can mix two orders.
     */
    public static int compareStation(IStationBase station1, IStationBase station2) {
        int result = 0;
    
        if (station1 != station2) {
            GuideSort sort = currentStationSortOrder();
            
            switch (sort) {
                case GuideSortStationsByName: {
                    String sortable1 = station1.getSortableName();
                    // If the first station has no sortable name, the names count as equal, so the
                    // channel number decides instead. The second station's name may be null only
                    // when the first one's is null too.
                    result = sortable1 == null ? 0 : sortable1.compareTo(station2.getSortableName());
                    if (result == 0)
                        result = station1.compareChannelNumber(station2);
                    
                    break;
                }
                
                case GuideSortStationsLikeMoxi:
                    // The arguments are swapped here, so channels come in the reverse of the
                    // by-number order. Ties are then broken by name in ascending order.
                    result = station2.compareChannelNumber(station1);
                    if (result == 0) {
                        String sortable1 = station1.getSortableName();
                        result = sortable1 == null ? 0 : sortable1.compareTo(station2.getSortableName());
                    }
                    
                    break;
                
                // Falls through, so the by-number mode and any unexpected value share the same
                // branch: channel number first, then name.
                case GuideSortStationsByNumber:
                
                default: {
                    result = station1.compareChannelNumber(station2);
                    if (result == 0) {
                        String sortable1 = station1.getSortableName();
                        result = sortable1 == null ? 0 : sortable1.compareTo(station2.getSortableName());
                    }

                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * The device argument is not read. Activation only triggers a guide reload for the active
     * account.
     */
    public static void moxiActivation(IMoxi moxiDevice) {
        IGuideManager gm = GuideManager.getInstance();
        gm.reload();
    }
    
    @Override
    public void updateUserAllTunableStations(int setTunable) {
        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        // Writes the given value to every local attribute row, without a WHERE clause. Other
        // writers store these flags as 0 or 1, and the value is stored exactly as passed.
        dbMgr.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, "UPDATE LocalDB.station_major_attribute SET tunable = ?", new Object []{setTunable});
    }
    
    @Override
    public void updateUserAllFavoriteStations(int setFavorite) {
        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        // Same whole-table write, this time to the favorite column of every local attribute row.
        dbMgr.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, "UPDATE LocalDB.station_major_attribute SET favorite = ?", new Object []{setFavorite});
    }
    
    @Override
    public void updateUserAllLockedStations(int setLocked) {
        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        // Same whole-table write to the blocked column. bulkPCStatusUpdate changes blocked only
        // for the listed station ids.
        dbMgr.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, "UPDATE LocalDB.station_major_attribute SET blocked = ?", new Object []{setLocked});
    }
    
    @Override
    public Cursor selectScheduleHdMask() {
        
        // LIKE with no wildcard characters matches the whole text. For ASCII, SQLite's LIKE
        // ignores case, so 'hd' or 'Hd' rows also match.
        String sql = "SELECT attribute_id FROM program_attribute " +
                "WHERE attribute_type LIKE 'SCHEDULE_ATTRIBUTE' AND " +
                "attribute_text LIKE 'HD'";
        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        return dbMgr.query(ISQLiteManager.DatabaseSelector.DatabaseEPG, sql);

    }
    
    @Override
    public boolean isStationChannelRecordable(int stid, int major) {
        // Runs the same channel lookup as isStationChannelTunable but reports isRecordable. An
        // unknown channel or any failure gives false.
        String sqlQuery = String.format(Locale.US, "SELECT DISTINCT  " + STATION_CHANNEL_FIELDS +
                " " + STATION_CHANNEL_TABLES + 
                " WHERE ( Station_channel.station_id = %d" +
                " AND Station_channel.major_channel = %d" + 
                " )", stid, major);

        ISQLiteManager dbMgr = SQLiteManagerFactory.getSQLiteManager();
        Cursor curs = dbMgr.query(ISQLiteManager.DatabaseSelector.DatabaseAll, sqlQuery);
        

        boolean isRecordable = false;
        StationChannel channel = new StationChannel();
        
        try {
            if (curs != null) {
                if (curs.moveToFirst()) {
                    channel.bind(curs);
                    isRecordable = channel.isRecordable();
                }
            }
        }
        catch (Exception ex) {
            // not recordable on failure
        }
        finally {
            if (curs != null) 
                try { curs.close(); } catch (Exception ex) {}
        }
        
        return isRecordable;
    }
    
    @Override
    public ISeries seriesForProgram(IProgramBase program) {
        return null;
    }

    @Override
    public IShowingBase showingForShowing(IShowingBase showing) {
        return null;
    }

    @Override
    public Calendar getFirstDateTimeHour() {
        return null;
    }

    @Override
    public Calendar getLastDateTimeHour() {
        return null;
    }

    @Override
    public Calendar getCreateDateTime() {
        return null;
    }

    @Override
    public Calendar getFirstDay() {
        return null;
    }

    @Override
    public Calendar getLastDay() {
        return null;
    }

    @Override
    public List<IStationBase> getLineupSortedByName() {
        return null;
    }

    @Override
    public List<IStationBase> getLineupSortedLikeMoxi() {
        return null;
    }

    @Override
    public List<IStationBase> getLineupSortedByNumber() {
        return null;
    }

    @Override
    public IStationChannel station(int stid, int major, int minor) {
        return null;
    }

    @Override
    public List<IStationBase> getSortedLineup() {
        return null;
    }

    @Override
    public List<IStationBase> getTypeVisibleSortedLineup() {
        return null;
    }

    @Override
    public List<IStationBase> sortedLineup() {
        return null;
    }

    @Override
    public Set<IStationBase> getTypeVisibleStations() {
        return null;
    }

    @Override
    public Set<IStationBase> getUserHiddenStations() {
        return null;
    }

    @Override
    public Set<IStationBase> getFavoriteStations() {
        return null;
    }

    @Override
    public Set<IStationBase> getStreamableStations() {
        return null;
    }

    @Override
    public void toggleFavoriteStation(IStationChannel station) {
        // Flips the flag on the object that was passed in, then writes it through upsertLocalDB.
        // No lineup notification is sent.
        station.setFavorite(!station.isFavorite());
        station.upsertLocalDB(SQLiteManagerFactory.getSQLiteManager());
    }

    @Override
    public boolean toggleStationVisibility(IStationChannel station) {
        // Flips user-hidden, saves it, then broadcasts "moxi_lineup_update" so lineups reload. The
        // return value is true when the station is now visible to the user.
        station.setUserHidden(!station.isUserHidden());
        station.upsertLocalDB(SQLiteManagerFactory.getSQLiteManager());
        BaseApplication.sendNotification(new Intent("moxi_lineup_update"));
        return !station.isUserHidden();
    }

    @Override
    public List<IShowingBase> reduceShowingsToVisibleStations(List<IShowingBase> showings) {
        return null;
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public Date nearestDateInRange(Date date) {
        return null;
    }

    @Override
    public List<IProgram> programsForFilter(IGuideFilter filter, int maxCount, boolean reverse) {
        return null;
    }

    @Override
    public Map<String, IShowing> showingsForFilter(IGuideFilter filter, Map<String, IShowing>removed, int maxCount, boolean reverse) {
        return null;
    }

    @Override
    public Map<String, IShowing> showingsOnBetweenStart(Date startAfter, Date startBefore, Map<String, IShowing>removed, IGuideFilter filter, int maxCount, boolean reverse) {
        return null;
    }

    @Override
    public Map<String, IShowing> showingsOnBetweenStart(Date startAfter, Date startBefore, Map<String, IShowing>removed, IGuideFilter filter, int maxCount, boolean reverse, Set<IStationChannel>stations) {
        return null;
    }

    
    @Override
    public IGuideCategories getCategories() {
        return null;
    }
}
