/*
 * Models a recurring DVR recording that owns a set of episode recordings, keyed by episode
 * identity, and saves its own options and status to a SQLite table. Episodes first go into a
 * pending list through addScheduledEpisode, addScheduledEpisodes or updateFrom. Only commitUpdate
 * merges them into the scheduled map, replacing matching older episodes through the DVR manager
 * and removing unfinished episodes when the series turns complete. A recording read from a
 * database row loads its episodes lazily, on the first accessor that calls checkScheduledEpisodes.
 * Display status, start and end dates, lock type and the streaming getters are all derived from
 * the episodes, and the episode collections are guarded by synchronizing on the instance.
 */
package com.brivivik.whs.model.dvr.recordings;

import android.database.Cursor;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.model.DVRShowing;
import com.brivivik.whs.model.dvr.model.IDVRShowing;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DVRSeriesRecording extends DVRRecording implements IDVRSeriesRecording 
{
	public static final String DB_TABLE_NAME = "DVR_Series_Recording";
	/**
	 * Each selected column is aliased with this prefix so the series columns stay distinct from
	 * same-named columns, such as showing_id and status, of other tables read from one cursor row.
	 */
	public static final String DB_ALIAS_PREFIX = "DShowRec_";
	/**
	 * Table and key column written as Table(column), the shape used after REFERENCES in another
	 * table's foreign key.
	 */
	public static final String DB_FOREIGN_KEY_SERIES_RECORDING_ID = DB_TABLE_NAME + "(series_recording_id)";
	
	public static final String DB_COLUMN_SERIES_RECORDING_ID = "series_recording_id";
	public static final String DB_COLUMN_SHOWING_ID = "showing_id";
	public static final String DB_COLUMN_STATUS = "status";
	public static final String DB_COLUMN_UPDATE_STATUS = "update_status";
	public static final String DB_COLUMN_START_OFFSET = "start_offset";
	public static final String DB_COLUMN_END_OFFSET = "end_offset";
	public static final String DB_COLUMN_KEEP = "keep";
	public static final String DB_COLUMN_REPEATS = "repeats";
	public static final String DB_COLUMN_TIMESLOT_START = "timeslot_start";
	public static final String DB_COLUMN_TIMESLOT_END = "timeslot_end";
	public static final String DB_COLUMN_PRIORITY = "priority";
	/**
	 * Stored as limit_key rather than limit, which is an SQL keyword.
	 */
	public static final String DB_COLUMN_LIMIT = "limit_key";
	public static final String DB_COLUMN_DAYS = "days";
	
	public static final String DB_ALIAS_SERIES_RECORDING_ID = DB_ALIAS_PREFIX + DB_COLUMN_SERIES_RECORDING_ID;
	public static final String DB_ALIAS_SHOWING_ID = DB_ALIAS_PREFIX + DB_COLUMN_SHOWING_ID;
	public static final String DB_ALIAS_STATUS = DB_ALIAS_PREFIX + DB_COLUMN_STATUS;
	public static final String DB_ALIAS_UPDATE_STATUS = DB_ALIAS_PREFIX + DB_COLUMN_UPDATE_STATUS;
	public static final String DB_ALIAS_START_OFFSET = DB_ALIAS_PREFIX + DB_COLUMN_START_OFFSET;
	public static final String DB_ALIAS_END_OFFSET = DB_ALIAS_PREFIX + DB_COLUMN_END_OFFSET;
	public static final String DB_ALIAS_KEEP = DB_ALIAS_PREFIX + DB_COLUMN_KEEP;
	public static final String DB_ALIAS_REPEATS = DB_ALIAS_PREFIX + DB_COLUMN_REPEATS;
	public static final String DB_ALIAS_TIMESLOT_START = DB_ALIAS_PREFIX + DB_COLUMN_TIMESLOT_START;
	public static final String DB_ALIAS_TIMESLOT_END = DB_ALIAS_PREFIX + DB_COLUMN_TIMESLOT_END;
	public static final String DB_ALIAS_PRIORITY = DB_ALIAS_PREFIX + DB_COLUMN_PRIORITY;
	public static final String DB_ALIAS_LIMIT = DB_ALIAS_PREFIX + DB_COLUMN_LIMIT;
	public static final String DB_ALIAS_DAYS = DB_ALIAS_PREFIX + DB_COLUMN_DAYS;
	
	/**
	 * Select list naming every column with its alias; the cursor constructor reads only the
	 * aliased names, so a query must use this list, not SELECT *, to build a recording from a row.
	 */
	public static final String DB_SELECT_ALL_COLUMNS = "" +
			DB_TABLE_NAME + "." + DB_COLUMN_SERIES_RECORDING_ID + " AS " + DB_ALIAS_SERIES_RECORDING_ID + ", " +
			DB_TABLE_NAME + "." + DB_COLUMN_SHOWING_ID + " AS " + DB_ALIAS_SHOWING_ID + ", " +
			DB_TABLE_NAME + "." + DB_COLUMN_STATUS + " AS " + DB_ALIAS_STATUS + ", " +
			DB_TABLE_NAME + "." + DB_COLUMN_UPDATE_STATUS + " AS " + DB_ALIAS_UPDATE_STATUS + ", " +
			DB_TABLE_NAME + "." + DB_COLUMN_START_OFFSET + " AS " + DB_ALIAS_START_OFFSET + ", " +
			DB_TABLE_NAME + "." + DB_COLUMN_END_OFFSET + " AS " + DB_ALIAS_END_OFFSET + ", " +
			DB_TABLE_NAME + "." + DB_COLUMN_KEEP + " AS " + DB_ALIAS_KEEP + ", " +
			DB_TABLE_NAME + "." + DB_COLUMN_REPEATS + " AS " + DB_ALIAS_REPEATS + ", " +
			DB_TABLE_NAME + "." + DB_COLUMN_TIMESLOT_START + " AS " + DB_ALIAS_TIMESLOT_START + ", " +
			DB_TABLE_NAME + "." + DB_COLUMN_TIMESLOT_END + " AS " + DB_ALIAS_TIMESLOT_END + ", " +
			DB_TABLE_NAME + "." + DB_COLUMN_PRIORITY + " AS " + DB_ALIAS_PRIORITY + ", " +
			DB_TABLE_NAME + "." + DB_COLUMN_LIMIT + " AS " + DB_ALIAS_LIMIT + ", " +
			DB_TABLE_NAME + "." + DB_COLUMN_DAYS + " AS " + DB_ALIAS_DAYS + "";
	
	
	/**
	 * Time of the last recent-episode scan; null forces the next getRecentEpisode to rescan.
	 */
	private Calendar _recentCheck;
	/**
	 * Episode chosen by the last scan, returned as is until the 30-second cache expires or
	 * commitUpdate clears it.
	 */
	private IDVRShowRecording _recentEpisode;
	
	/**
	 * Pending episodes waiting for commitUpdate to merge them; null when nothing is pending.
	 */
	private List<IDVRShowRecording> _updateEpisodes;
	/**
	 * Committed episodes keyed by episode identity, so a later episode with the same identity
	 * replaces the earlier one.
	 */
	private Map<String, IDVRShowRecording> _scheduledEpisodes;
	/**
	 * Set only by the cursor constructor; tells checkScheduledEpisodes to reload the map from the
	 * DVR manager once.
	 */
	private boolean _episodesQueryNeeded;
	/**
	 * Station TMS id and program series id joined by " - "; fixed at construction.
	 */
	private String _seriesStationID;
	


	/**
	 * Initialises only the base fields; the episode map and station id stay unset.
	 */
	protected DVRSeriesRecording(IDVRManager manager, String identity) 
	{
		super(manager, identity);
	}	
	public DVRSeriesRecording(IDVRManager manager, String identity, IShowingBase base, IDVRRecordingOptions options, DVRShowingStatus status)
	{
		super(manager, identity, base, options);
		this._scheduledEpisodes = new HashMap<String, IDVRShowRecording>();
		this._status = status;
		this.setUpdateStatus(status);
		// For station id A and series id B this yields "A - B"; the base must have a station and a
		// program, as both are dereferenced.
		this._seriesStationID = base.getStation().getTmsidString() + " - " + base.getProgram().getSeriesID();
		// Falls back to series options filled from the shared defaults when the base class holds
		// no options after the super call.
		if(this.getOptions() == null)
		{
			this.setOptions(new DVRSeriesOptions());
			this.getOptions().copyFromOptions(MoxiSharedPreferences.getInstance().getDefaultOptions());
		}
	}
	@Override
	public void updateFrom(IDVRRecording recording) 
	{	
		// Copies the base fields first, then takes over the other recording's pending episodes;
		// the argument must be a series recording or the cast throws ClassCastException.
		super.updateFrom(recording);		
		IDVRSeriesRecording series = (IDVRSeriesRecording)recording;
		// The showing status, as it stands after the base copy, becomes the pending update status
		// that commitUpdate compares against.
		this.setUpdateStatus(this.getShowingStatus());
		this._updateEpisodes = series.getUpdateEpisodes();
		if(this._updateEpisodes != null)
		{
			// Re-parents each adopted episode so it points at this series rather than at the
			// source recording.
			for(IDVRShowRecording muEpisode : this._updateEpisodes)
			{
				muEpisode.setSeriesRecording(this);
			}
		}

	}
	
	//IDVRSeriesRecording
	@Override
	public IDVRSeriesOptions getSeriesOptions() 
	{
		// Throws ClassCastException if the options held by this recording are not series options.
		return (IDVRSeriesOptions)this.getOptions();
	}
	@Override
	public void addScheduledEpisode(IDVRShowRecording episode) 
	{
		synchronized(this)
		{
			// Episodes without an identity are dropped silently, because the map that commitUpdate
			// builds is keyed by identity.
			if(episode.getIdentity() == null)
			{
				return;
			}
			if(this._updateEpisodes == null)
			{
				this._updateEpisodes = new ArrayList<IDVRShowRecording>();
			}
			// Only queued here; the episode becomes scheduled at the next commitUpdate.
			this._updateEpisodes.add(episode);
		}
	}
	@Override
	public void addScheduledEpisodes(List<IDVRShowRecording> episodes)
	{
		synchronized(this)
		{
			// A non-null list replaces any pending episodes and is committed at once; the caller's
			// list object is stored, and commitUpdate then sets the field back to null.
			if(episodes != null)
			{
				this._updateEpisodes = episodes;
				this.commitUpdate();
				return;
			}
			// A null list only resets the pending list to empty, with no commit.
			this._updateEpisodes = new ArrayList<IDVRShowRecording>();
		}
	}
	@Override
	public void removeAllScheduledEpisodes(boolean bAll) 
	{
		//	TODO there is a whole lot of winnowing and copying here.
		synchronized(this)
		{
			// Loads the map first so a recording read from the database also reaches its stored
			// episodes.
			this.checkScheduledEpisodes(true);
			// Iterates the copy returned by getScheduledEpisodes, so the live map may change while
			// episodes are removed.
			for(IDVRShowRecording episode : this.getScheduledEpisodes().values())
			{
				// With bAll false, completed episodes are kept and every other status is removed.
				if(bAll == true || episode.getShowingStatus() != DVRShowingStatus.DVRShowingStatusComplete)
				{
					episode.remove();
				}
			}
		}
	}
	@Override
	public void removeScheduledEpisode(IDVRShowRecording episode) 
	{	
		synchronized(this)
		{
			this.checkScheduledEpisodes(true);
			// Only drops the entry from this series' map; remove is not called on the episode
			// itself.
			if(episode.getIdentity() != null)
			{
				this._scheduledEpisodes.remove(episode.getIdentity());
			}
		}
	}

	//IDVRShowRecording
	@Override
	public void remove()
	{
		// Every episode, completed ones included, is removed before the series itself.
		this.removeAllScheduledEpisodes(true);
		super.remove();
	}
	@Override
	public boolean isCancelable()
	{
		return this.getShowingStatus() != DVRShowingStatus.DVRShowingStatusComplete;
	}
	
	//DVRSeriesRecording
	public static DVRSeriesRecording seriesRecordingForShowing(IShowingBase showing, String identity, IDVRSeriesOptions options, IDVRManager dvr)
	{
		// Wraps the guide showing as a DVR showing under the same identity, then builds a series
		// with status None.
		IDVRShowing oShow = (IDVRShowing)DVRShowing.showingForShowing(showing, dvr, identity);
		DVRSeriesRecording rec = new DVRSeriesRecording(dvr, identity, oShow, options, DVRShowingStatus.DVRShowingStatusNone);
		// With null options the shared defaults are copied onto whatever options the constructor
		// left in place.
		if(options == null)
		{
			rec.getOptions().copyFromOptions(MoxiSharedPreferences.getInstance().getDefaultOptions());
		}
		return rec;
	}
	@Override
	public void commitUpdate() 
	{
		// Compared before the base commit runs, so it captures whether status and pending update
		// status differed on entry.
		boolean bChanged = this.getShowingStatus() != this.getUpdateStatus();
		super.commitUpdate();
		// The merge runs only while the recording is still valid after the base commit.
		if(this._invalid == false)
		{
			// Clears the recent-episode cache so getRecentEpisode rescans against the merged
			// episodes.
			this._recentEpisode = null;
			this._recentCheck = null;
		
			synchronized(this)
			{
				this.checkScheduledEpisodes(true);
				// A live view of the map, so each later new episode is matched against entries
				// already replaced by earlier ones.
				Collection<IDVRShowRecording> oldSet = this._scheduledEpisodes.values();	
				if(this._updateEpisodes != null)
				{
					for(IDVRShowRecording newEpisode : this._updateEpisodes)
					{			
						IDVRShowRecording oldEpisode = null;							
						int oldIndex = 0;
						// Finds old episodes whose showing compares equal to the new one; among
						// several matches the one whose identity parses to the largest integer
						// wins, e.g. identities "12" and "15" pick "15". Identities must be
						// numeric strings or Integer.parseInt throws NumberFormatException.
						for(IDVRShowRecording searchEpisode : oldSet)
						{
							if(searchEpisode.getShowing().compare(newEpisode.getShowing()) == 0)
							{
								if(oldEpisode == null)
								{
									oldEpisode = searchEpisode;
									oldIndex = Integer.parseInt(searchEpisode.getIdentity());
									continue;
								}	
								int searchIndex = Integer.parseInt(searchEpisode.getIdentity());
								if(searchIndex > oldIndex)
								{
									oldEpisode = searchEpisode;
									oldIndex = searchIndex;
								}							
							}
						}
						
						// A matched old episode leaves the map and is handed to the DVR manager
						// for replacement before the new one is stored under its own identity; an
						// unmatched episode is simply added.
						if(oldEpisode != null)
						{
							this._scheduledEpisodes.remove(oldEpisode.getIdentity());
							this.getDvr().replace(oldEpisode, newEpisode);
							this._scheduledEpisodes.put(newEpisode.getIdentity(), newEpisode);
						}
						else
						{
							this._scheduledEpisodes.put(newEpisode.getIdentity(), newEpisode);
						}
					}
				}
				// The pending list is cleared once merged, so a second commit without new episodes
				// merges nothing.
				this._updateEpisodes = null;
				//	if the series just went complete, remove any episodes represented by it that are not yet complete.
				if(bChanged && this.getShowingStatus() == DVRShowingStatus.DVRShowingStatusComplete)
				{
					// Passing false spares completed episodes.
					this.removeAllScheduledEpisodes(false);
					
					//we should remove the series recording if there are no scheduled episodes
					if (this._scheduledEpisodes.size() == 0) {
						// remove() first removes all episodes and then the base record; Java
						// monitors are reentrant, so calling it while holding the lock on this
						// does not block.
						this.remove();
					}
				}
			}
		}
	}
	@Override
	public DVRShowingStatus getDisplayStatus() 
	{
		// Starts at Complete and is promoted: any in-progress episode wins and ends the scan,
		// otherwise any future episode gives Future; an empty map gives None.
		DVRShowingStatus status = DVRShowingStatus.DVRShowingStatusComplete;
		// Stays Forever only while every completed episode seen keeps forever, because it is
		// overwritten only while still Forever, so the first other keep value sticks.
		IDVRRecordingOptions.DVRRecordingKeepOption keep = IDVRRecordingOptions.DVRRecordingKeepOption.DVRRecordingKeepForever;
		
		synchronized(this)
		{
			this.checkScheduledEpisodes(true);
			
			if (this._scheduledEpisodes.size() != 0) {
				for(IDVRShowRecording episode : this._scheduledEpisodes.values())
				{
					switch(episode.getShowingStatus())
					{
						case DVRShowingStatusInProgress:
							status =  DVRShowingStatus.DVRShowingStatusInProgress;
							break;
						case DVRShowingStatusFuture:
							if(status == DVRShowingStatus.DVRShowingStatusComplete)
								status = DVRShowingStatus.DVRShowingStatusFuture;
							break;
						case DVRShowingStatusComplete:
							if(keep == IDVRRecordingOptions.DVRRecordingKeepOption.DVRRecordingKeepForever)
							{
								keep = episode.getOptions().getKeep();
							}
							break;
						default:
							break;
					}
					if(status == DVRShowingStatus.DVRShowingStatusInProgress)
					{
						break;
					}
				}
			}
			else
				status = DVRShowingStatus.DVRShowingStatusNone;
		
			// Example: two completed episodes that both keep forever yield DVRShowStatusForever;
			// if one keeps for a limited time the result stays Complete.
			if(status == DVRShowingStatus.DVRShowingStatusComplete && keep == IDVRRecordingOptions.DVRRecordingKeepOption.DVRRecordingKeepForever)
			{
				status = DVRShowingStatus.DVRShowStatusForever;
			}
		}
		return status;		
	}
	
	//IDVRSeriesRecording
	@Override
	public IDVRShowRecording getRecentEpisode()
	{
		GregorianCalendar now = new GregorianCalendar();
		long nowInterval = now.getTimeInMillis();
		synchronized(this)
		{
			// Rescans only when no scan has run or the last one is more than 30,000 ms old;
			// otherwise the cached episode is returned.
			if(this._recentCheck == null || this._recentCheck.getTimeInMillis() - nowInterval < -30000L)
			{
				now = new GregorianCalendar();
				GregorianCalendar future = new GregorianCalendar();
				// A bound 300 years ahead exceeds the elapsed time of any real start, so the first
				// started episode always beats it.
				future.add(Calendar.YEAR, 300);
				long minElapsed = future.getTimeInMillis() - nowInterval;
				// Negative elapsed values mark future starts; the largest one, closest to zero, is
				// the nearest upcoming episode.
				long maxNegativeElapsed = 0 - nowInterval;
				IDVRShowRecording latestStarted = null;
				IDVRShowRecording nextUpcoming = null;
				
				this.checkScheduledEpisodes(true);
				for(String key : this._scheduledEpisodes.keySet())
				{
					IDVRShowRecording sRecord = this._scheduledEpisodes.get(key);
					Calendar t = sRecord.getStartDate();
					long timeFrame = 0;
					if(t != null)
					{
						timeFrame = nowInterval - t.getTimeInMillis();
					}
					else
					{
						// An episode with no start date gets the current minElapsed, which fails
						// the strict less-than test below, so it is never chosen.
						timeFrame = minElapsed;
					}
					// Example at 10:00 with starts at 09:00, 09:30 and 11:00: elapsed is 60, 30
					// and -60 minutes, so 09:30 is the latest started; with only 11:00 and 12:00
					// the 11:00 episode is returned as next upcoming.
					if(timeFrame >= 0)
					{
						if(timeFrame < minElapsed)
						{
							minElapsed = timeFrame;
							latestStarted = sRecord;
						}
					}
					else if(timeFrame > maxNegativeElapsed)
					{
						maxNegativeElapsed = timeFrame;
						nextUpcoming = sRecord;
					}
				}		
				this._recentEpisode = latestStarted;
				if(latestStarted == null)
				{
					this._recentEpisode = nextUpcoming;
				}
				// The cache timestamp is the second calendar taken, slightly after nowInterval.
				this._recentCheck = now;
			}
		}
		return this._recentEpisode;
	}
	@Override
	public Calendar getStartDate()
	{
		IDVRShowRecording episode = this.getRecentEpisode();
		// The series dates follow the recent episode, so they move as episodes start; null when
		// there are no episodes.
		return episode != null ? episode.getStartDate() : null;
	}
	@Override
	public Calendar getEndDate()
	{
		IDVRShowRecording episode = this.getRecentEpisode();
		return episode != null ? episode.getEndDate() : null;
	}
	@Override
	public long getStartTimeInterval()
	{
		if(this.getStartDate() == null)
		{
			// 0 stands for no date when the series has no recent episode.
			return 0;
		}
		return this.getStartDate().getTimeInMillis();
	}
	@Override
	public long getEndTimeInterval()
	{
		if(this.getEndDate() == null)
		{
			return 0;
		}
		return this.getEndDate().getTimeInMillis();
	}

	private void checkScheduledEpisodes(boolean futureOnly)
	{
		synchronized(this)
		{
			// Loads once: the flag is cleared before the query, and the futureOnly argument of
			// whichever call runs first decides what the map holds, since later calls with the
			// other value do not reload.
			if(this._episodesQueryNeeded)
			{
				this._episodesQueryNeeded = false;
				this._scheduledEpisodes.clear();
				// Queries the DVRManager singleton rather than the manager passed to the
				// constructor.
				List<IDVRShowRecording> episodes = DVRManager.getInstance().getEpisodesForSeries(this.getIdentity(), this, futureOnly);
				for(IDVRShowRecording episode : episodes)
				{
					this._scheduledEpisodes.put(episode.getIdentity(), episode);
				}
			}
		}
	}
	@Override
	public Map<String, IDVRShowRecording> getScheduledEpisodes() 
	{
		synchronized(this)
		{
			this.checkScheduledEpisodes(true);
			// Returns a copy, so callers can iterate or change it without touching the live map.
			return new HashMap<String, IDVRShowRecording>(this._scheduledEpisodes);
		}
	}
	@Override
	public Map<String, IDVRShowRecording> getAllEpisodes() 
	{
		synchronized(this)
		{
			// Passes false to the loader, which takes effect only if no earlier call has loaded
			// the map.
			this.checkScheduledEpisodes(false);
			return new HashMap<String, IDVRShowRecording>(this._scheduledEpisodes);
		}
	}
	
	@Override
	public String getSeriesStationID() 
	{
		return this._seriesStationID;
	}
	
	@Override
	public List<IDVRShowRecording> getUpdateEpisodes() 
	{
		synchronized(this)
		{
			// Returns the pending list itself, which updateFrom on another series adopts.
			return this._updateEpisodes;
		}
	}
	
	
	
	//DB CODE *************************************************************
	public static String[] getCreateTableDB()
	{
		// Column order here is the order DB_INSERT relies on, since it lists values without column
		// names.
		String create = "CREATE TABLE " + DVRSeriesRecording.DB_TABLE_NAME + "(";
		create += DVRSeriesRecording.DB_COLUMN_SERIES_RECORDING_ID + " TEXT PRIMARY KEY,";
		create += DVRSeriesRecording.DB_COLUMN_SHOWING_ID + " INTEGER NOT NULL,";
		create += DVRSeriesRecording.DB_COLUMN_STATUS + " INTEGER NOT NULL,";
		create += DVRSeriesRecording.DB_COLUMN_UPDATE_STATUS + " INTEGER NOT NULL,";
		create += DVRSeriesRecording.DB_COLUMN_START_OFFSET + " INTEGER NOT NULL,";
		create += DVRSeriesRecording.DB_COLUMN_END_OFFSET + " INTEGER NOT NULL,";
		create += DVRSeriesRecording.DB_COLUMN_KEEP + " INTEGER NOT NULL,";
		create += DVRSeriesRecording.DB_COLUMN_REPEATS + " INTEGER NOT NULL,";
		create += DVRSeriesRecording.DB_COLUMN_TIMESLOT_START + " INTEGER NOT NULL,";
		create += DVRSeriesRecording.DB_COLUMN_TIMESLOT_END + " INTEGER NOT NULL,";
		create += DVRSeriesRecording.DB_COLUMN_PRIORITY + " INTEGER NOT NULL,";
		create += DVRSeriesRecording.DB_COLUMN_LIMIT + " INTEGER NOT NULL,";
		create += DVRSeriesRecording.DB_COLUMN_DAYS + " INTEGER NOT NULL,";
		// Deleting or renumbering a showing row deletes or updates the series row with it.
		create += "FOREIGN KEY (showing_id) REFERENCES DVR_Showing(showing_id) ON UPDATE CASCADE ON DELETE CASCADE";
		create += ")";
		
		// The table statement comes first, as the index needs the table to exist.
		return new String[]{create, DB_INDEX_CREATE_SHOWING_ID};
	}
	private final static String DB_TABLE_DROP = "DROP TABLE IF EXISTS " + DVRSeriesRecording.DB_TABLE_NAME;

	public final static String DB_INDEX_SHOWING_ID = "dvr_index_series_showing_id";
	private final static String DB_INDEX_CREATE_SHOWING_ID = "CREATE INDEX " + DB_INDEX_SHOWING_ID + " ON " + DVRSeriesRecording.DB_TABLE_NAME + "(" + DVRSeriesRecording.DB_COLUMN_SHOWING_ID + ")";
	private final static String DB_INDEX_DROP_SHOWING_ID = "DROP INDEX IF EXISTS " + DB_INDEX_SHOWING_ID;

	public static String[] getDropTableDB()
	{
		// The index is dropped before its table; both use IF EXISTS, so running against a missing
		// schema does not fail.
		return new String[]{DB_INDEX_DROP_SHOWING_ID, DB_TABLE_DROP};
	}
	
	
	/**
	 * Thirteen placeholders, one per column; OR IGNORE silently skips a row whose identity already
	 * exists, which is why upsertDB checks first.
	 */
	public static final String DB_INSERT = "INSERT OR IGNORE INTO " + DVRSeriesRecording.DB_TABLE_NAME + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Parameters follow the SET order with the identity last, for the WHERE clause.
	 */
	public static final String DB_UPDATE = "UPDATE " + DVRSeriesRecording.DB_TABLE_NAME + " SET " + 
			DVRSeriesRecording.DB_COLUMN_SHOWING_ID + " = ?, " +
			DVRSeriesRecording.DB_COLUMN_STATUS + " = ?, " +
			DVRSeriesRecording.DB_COLUMN_UPDATE_STATUS + " = ?, " +
			DVRSeriesRecording.DB_COLUMN_START_OFFSET + " = ?, " +
			DVRSeriesRecording.DB_COLUMN_END_OFFSET + " = ?, " +
			DVRSeriesRecording.DB_COLUMN_KEEP + " = ?, " +
			DVRSeriesRecording.DB_COLUMN_REPEATS + " = ?, " +
			DVRSeriesRecording.DB_COLUMN_TIMESLOT_START + " = ?, " +
			DVRSeriesRecording.DB_COLUMN_TIMESLOT_END + " = ?, " +
			DVRSeriesRecording.DB_COLUMN_PRIORITY + " = ?, " +
			DVRSeriesRecording.DB_COLUMN_LIMIT + " = ?, " +
			DVRSeriesRecording.DB_COLUMN_DAYS + " = ? " +
			" WHERE " + DVRSeriesRecording.DB_COLUMN_SERIES_RECORDING_ID + " = ? ";
	
	public static final String DB_DELETE = "DELETE FROM " + DVRSeriesRecording.DB_TABLE_NAME + " WHERE " + DVRSeriesRecording.DB_COLUMN_SERIES_RECORDING_ID + " = ?";
	/**
	 * Selects plain column names, so its cursor suits the existence check in upsertDB but not the
	 * cursor constructor.
	 */
	public static final String DB_SELECT_ALL = "SELECT * FROM " + DVRSeriesRecording.DB_TABLE_NAME + " WHERE " + DVRSeriesRecording.DB_COLUMN_SERIES_RECORDING_ID + " = ?";
	/**
	 * Has no WHERE clause, so it sets the update status on every row of the table.
	 */
	public static final String DB_UPDATE_USTATUS = "UPDATE " + DVRSeriesRecording.DB_TABLE_NAME + " SET " + DVRSeriesRecording.DB_COLUMN_UPDATE_STATUS + " = ?";
	/**
	 * Deletes every row whose status equals the given value.
	 */
	public static final String DB_DELETE_STATUS = "DELETE FROM " + DVRSeriesRecording.DB_TABLE_NAME + " WHERE " + DVRSeriesRecording.DB_COLUMN_STATUS + " = ?";
	/**
	 * Deletes every row whose update status equals the given value.
	 */
	public static final String DB_DELETE_USTATUS = "DELETE FROM " + DVRSeriesRecording.DB_TABLE_NAME + " WHERE " + DVRSeriesRecording.DB_COLUMN_UPDATE_STATUS + " = ?";
	
	@Override
	public String upsertDB(ISQLiteManager manager) 
	{
		// The showing row is written first, since the series row stores its id and references it
		// by foreign key.
		String oShowID = this._showing.upsertDB(manager);
		
		Cursor cursor = manager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, DB_SELECT_ALL, new String[]{this._identity});
		boolean bExists = false;
		if(cursor != null)
		{
			// moveToFirst is true only when a row with this identity exists; the cursor is closed
			// before either write.
			bExists = cursor.moveToFirst();
			cursor.close();
		}
		if(bExists == false)
		{
			return this.insertDB(manager, oShowID);
		}
		else
		{
			return this.updateDB(manager, oShowID);
		}
	}
	private String insertDB(ISQLiteManager manager, String oShowID)
	{
		// Options must be DVRSeriesOptions; a null status falls back to None, a null priority to
		// 0, and repeats is stored as 1 or 0.
		IDVRSeriesOptions options = (DVRSeriesOptions)this._options;
		manager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR, DB_INSERT, new Object[]{
				this._identity,
				oShowID,
				this._status != null ? this._status.getValue() : DVRShowingStatus.DVRShowingStatusNone.getValue(),
				this._updateStatus != null ? this._updateStatus.getValue() : DVRShowingStatus.DVRShowingStatusNone.getValue(),
				options.getStartOffset().getValue(),
				options.getStopOffset().getValue(),
				options.getKeep().getValue(),
				options.getRepeats() ? 1 : 0,
				options.getTimeslotStart(),
				options.getTimeslotEnd(),
				options.getPriority() != null ? options.getPriority().getValue() : 0,
				options.getLimit().getValue(),
				options.getDays().getValue()
		});
		return this._identity;
	}
	private String updateDB(ISQLiteManager manager, String oShowID)
	{
		IDVRSeriesOptions options = (DVRSeriesOptions)this._options;
		// Same values as insertDB, but the identity moves to the end for the WHERE clause.
		manager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR, DB_UPDATE, new Object[]{
				oShowID,
				this._status != null ? this._status.getValue() : DVRShowingStatus.DVRShowingStatusNone.getValue(),
				this._updateStatus != null ? this._updateStatus.getValue() : DVRShowingStatus.DVRShowingStatusNone.getValue(),
				options.getStartOffset().getValue(),
				options.getStopOffset().getValue(),
				options.getKeep().getValue(),
				options.getRepeats() ? 1 : 0,
				options.getTimeslotStart(),
				options.getTimeslotEnd(),
				options.getPriority() != null ? options.getPriority().getValue() : 0,
				options.getLimit().getValue(),
				options.getDays().getValue(),
				this._identity
		});
		return this._identity;
	}
	
	public DVRSeriesRecording(IDVRManager dvr, Cursor cursor)
	{
		// Reads aliased columns only, and a DVRShowing is built from the same row, so the cursor
		// must come from a query selecting DB_SELECT_ALL_COLUMNS; repeats reads back as true for
		// any value above 0.
		this(dvr, cursor.getString(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_SERIES_RECORDING_ID)), new DVRShowing(dvr, cursor), new DVRSeriesOptions(
					IDVRRecordingOptions.DVRRecordingStartOption.fromInt(cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_START_OFFSET))),
					IDVRRecordingOptions.DVRRecordingStopOption.fromInt(cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_END_OFFSET))),
					IDVRRecordingOptions.DVRRecordingKeepOption.fromInt(cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_KEEP))),
					cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_REPEATS)) > 0,
					cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_TIMESLOT_START)),
					cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_TIMESLOT_END)),
					IDVRSeriesOptions.DVRSeriesPriorityOption.fromInt(cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_PRIORITY))),
					IDVRSeriesOptions.DVRSeriesLimitOption.fromValue(cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_LIMIT))),
					new IDVRSeriesOptions.DVRSeriesDOWOption(cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_DAYS)))),
					DVRShowingStatus.fromInt(cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_STATUS))));
		
		// Overwrites the update status the chained constructor set from status, restoring the
		// stored value.
		this._updateStatus = DVRShowingStatus.fromInt(cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_UPDATE_STATUS)));
		// Episodes are not read here; the flag makes the first episode accessor load them.
		this._episodesQueryNeeded = true;
	}
	

	// UI STUFF *******************
	public static Comparator<IDVRSeriesRecording> SeriesComparator = new Comparator<IDVRSeriesRecording>()
	{
        @Override
        public int compare(IDVRSeriesRecording lhs, IDVRSeriesRecording rhs) 
        {
        	IDVRSeriesOptions lhs_options = ((DVRSeriesOptions)lhs.getOptions());
        	IDVRSeriesOptions rhs_options = ((DVRSeriesOptions)rhs.getOptions());
            // Orders ascending by priority value; both options must be DVRSeriesOptions with a
            // priority set.
            return lhs_options.getPriority().getValue() - rhs_options.getPriority().getValue();
        }
	};
	@Override
	public int hashCode() 
	{
		// Same hash as the base, which stays consistent because equals ends with the base
		// comparison.
		return super.hashCode();
	}

	@Override
	public boolean equals(Object o) 
	{
		if(o == null)
			return false;
		if(o == this)
			return true;
		// Only another series recording can be equal; the final test defers to base equality.
		if(!(o instanceof DVRSeriesRecording))
			return false;
		
		return super.equals(o);
	}
	/**
	 * Row data is read by the cursor constructor, so binding does nothing.
	 */
	@Override
	public void bind(Cursor parse) 
	{
		//do nothing
	}
	@Override
	public ParentalControls.EPCLockType getLockType() 
	{
		ParentalControls.EPCLockType lockType = ParentalControls.EPCLockType.PCLOCK_UNLOCKED;
		// With parental controls off the series is unlocked; with them on it is locked unless some
		// episode, past or future, is unlocked.
		if (ParentalControls.getInstance().getStatus() == ParentalControls.EPCStatus.PCSTATUS_ON) {
			lockType = ParentalControls.EPCLockType.PCLOCK_LOCKED;
			//if any items in the series is unlocked we should pretend they are all unlocked
			Map<String, IDVRShowRecording> episodes = this.getAllEpisodes();
			// An empty episode map leaves the series locked.
			if (episodes.size() > 0) {
				Iterator<String> episodeIterator = episodes.keySet().iterator();	
				while (episodeIterator.hasNext()) {	
					String key = episodeIterator.next();
					IDVRShowRecording episode = episodes.get(key);
					ParentalControls.EPCLockType thisType = ParentalControls.getInstance().lockTypeForShowing(episode, true);
					if (thisType == ParentalControls.EPCLockType.PCLOCK_UNLOCKED) {
						lockType = ParentalControls.EPCLockType.PCLOCK_UNLOCKED;
						break;
					}
				}
			}
		}
		return lockType;
	}
	@Override
	public String getDrmType() 
	{
		return null;
	}
	@Override
	public boolean isStreamable() {
		// Streamable only when entitled and at least one episode is streamable.
		if (isEntitled()) {
			// These aggregate getters read the map as it stands without calling
			// checkScheduledEpisodes, so a recording loaded from the database sees episodes only
			// after another accessor has loaded them.
			for (IDVRShowRecording showRecording : _scheduledEpisodes.values()) {
				if (showRecording.isStreamable()) {
					return true;
				} else {
					continue;
				}
			}
			return false;
		}
		return false;
	}
	
	@Override
	public boolean isPlatformSupported() {
		boolean isSupported = false;
		for (IDVRShowRecording showRecording : _scheduledEpisodes.values()) {
			if (showRecording.isPlatformSupported()) {
				isSupported = true;
				break;
			}
		}
		return isSupported;
	}
	
	@Override
	public String getPlatforms() {
		String supportedPlatforms = null;
		// Takes the first non-null value in HashMap iteration order, which is unspecified, so the
		// result is arbitrary when episodes differ.
		for (IDVRShowRecording showRecording : _scheduledEpisodes.values()) {
			if (showRecording.getPlatforms() != null) {
				supportedPlatforms = showRecording.getPlatforms();
				break;
			}
		}
		return supportedPlatforms;
	}
	
	@Override
	public boolean hasStreamingService() {
		boolean hasStreamingService = false;
		for (IDVRShowRecording showRecording : _scheduledEpisodes.values()) {
			if (showRecording.hasStreamingService()) {
				hasStreamingService = true;
				break;
			}
		}
		return hasStreamingService;
	}
	
	@Override
	public IStreamingService getStreamingService() {
		IStreamingService streamingService = null;
		for (IDVRShowRecording showRecording : _scheduledEpisodes.values()) {
			if (showRecording.getStreamingService() != null) {
				streamingService = showRecording.getStreamingService();
				break;
			}
		}
		return streamingService;	
	}
	
	@Override
	public boolean isLocationValid() {
		boolean isLocationValid = false;
		for (IDVRShowRecording showRecoring : _scheduledEpisodes.values()) {
			if (showRecoring.isLocationValid()) {
				isLocationValid = true;
				break;
			}
		}
		return isLocationValid;
	}
	
	@Override
	public Integer getGeoRestrictions() {
		Integer geoRestrictions = null;
		for (IDVRShowRecording showRecording : _scheduledEpisodes.values()) {
			if (showRecording.getGeoRestrictions() != null) {
				geoRestrictions = showRecording.getGeoRestrictions();
				break;
			}
		}
		return geoRestrictions;
	}
	
	@Override
	public String getCountries() {
		String countries = null;
		for (IDVRShowRecording showRecording : _scheduledEpisodes.values()) {
			if (showRecording.getCountries() != null) {
				countries = showRecording.getCountries();
				break;
			}
		}
		return countries;
	}

	@Override
	public String getStreamUrl() {
		String streamUrl = null;
		for (IDVRShowRecording showRecording : _scheduledEpisodes.values()) {
			if (showRecording.getStreamUrl() != null) {
				streamUrl = showRecording.getStreamUrl();
				break;
			}
		}
		return streamUrl;
	}
	
	@Override
	public boolean isSubscribed() {
		boolean isSubscribed = false;
		for (IDVRShowRecording showRecording : _scheduledEpisodes.values()) {
			if (showRecording.isSubscribed()) {
				isSubscribed = true;
				break;
			}
		}
		return isSubscribed;
	}
	
	@Override
	public boolean isSubscribable() {
		boolean isSubscribable = false;
		for (IDVRShowRecording showRecording : _scheduledEpisodes.values()) {
			if (showRecording.isSubscribable()) {
				isSubscribable = true;
				break;
			}
		}
		return isSubscribable;
	}
	
	@Override
	public boolean hasDrmTypeValidation() 
	{
		return false;
	}
	@Override
	public boolean isDeletable() 
	{
		return true;
	}

	@Override
	public boolean isSeriesTemplate() 
	{
		return true;
	}	
	
}
