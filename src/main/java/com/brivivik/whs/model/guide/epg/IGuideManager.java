package com.brivivik.whs.model.guide.epg;

import android.database.Cursor;

import com.brivivik.whs.model.guide.epg.model.IGuideCategories;
import com.brivivik.whs.model.guide.epg.model.IProgram;
import com.brivivik.whs.model.guide.epg.model.ISeries;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.filters.IGuideFilter;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** \interface guide manager access
 * \par introduction
 * a logical collection of station, program, series, showing and filter data that is available to the guide
 */
public interface IGuideManager {
	/**
	 * Reloads the guide data from the repository.
	 */
	void reload();

	// the name of the program guide thread
	String EPG_QUEUE_NAME			= "epg";

    /** \brief
     * Get the collection of programs
     *
     * \param filter categories to use to select from the repository
     * \param the maximum number of programs
     * \param include hidden shows and stations
     * \return list of programs
     */
	List<IProgram> programsForFilter( IGuideFilter filter, int maxResults, boolean includeHidden );
    /** \brief
     * Get the collection of showings
     *
     * \param filter categories to use to select from the repository
     * \param showings [OUT] the collection of showings to add to
     * \param the maximum number of showings
     * \param include hidden shows and stations
     * \return collection of showings
     */
	Map<String, IShowing> showingsForFilter( IGuideFilter filter, Map<String, IShowing> showings, int maxResults, boolean includeHidden );
    /** \brief
     * Get the collection of showings
     *
     * \param the (minimum, inclusive) start date
     * \param the (maximum, exclusive) end date
     * \param [optional] the collection of showings to add to
     * \param filter categories to use to select from the repository
     * \param the maximum number of showings
     * \param include hidden shows and stations
     * \return collection of showings
     */
	Map<String, IShowing> showingsOnBetweenStart( Date startDate, Date endDate, Map<String, IShowing>showings, IGuideFilter filter, int maxResults, boolean includeHidden);
    /** \brief
     * Get the collection of showings
     *
     * \param the (minimum, inclusive) start date
     * \param the (maximum, exclusive) end date
     * \param [optional] the collection of showings to add to
     * \param filter categories to use to select from the repository
     * \param the maximum number of showings
     * \param include hidden shows and stations
     * \param visibleStations the stations to select from
     * \return collection of showings
     */
	Map<String, IShowing> showingsOnBetweenStart( Date startDate, Date endDate, Map<String, IShowing>showings, IGuideFilter filter, int maxResults, boolean includeHidden, Set<IStationChannel> visibleStations);

    /** \brief
     * Get the program from the specified external program id
     *
     * \param the external program id
     * \return the program
     */
	IProgramBase programWithExternalID(String externalID);
    /** \brief
     * Get the program from the specified program id
     *
     * \param the program id
     * \return the program
     */
	IProgramBase programWithID(String programID);

    /** \brief
     * Gets the series object for the program
     *
     * \param the program
     * \return the series for the program (if it's from a series)
     */
	ISeries seriesForProgram( IProgramBase program );

    /** \brief
     * Get the showing from the providers
     *
     * \param the showing to update to the current data
     * \return a copy of the showing
     */
	IShowingBase showingForShowing( IShowingBase showing );
    /** \brief
     *
     * \param seriesId the unique identifier for the series
     * \param startIndex
     * \param excludeProgramId
     * \param excludeSchedId
     * \param includeHidden
     * \return showings cursor
     */
    Cursor getShowingsWithSeriesId(String seriesId, int startIndex, int excludeProgramId, int excludeSchedId, boolean includeHidden);

    /** \brief
     *
     * \param seriesIds the string of series ids (single quoted) separated by commas
     * \param afterTime
     * \param includeHidden
     * \return showings cursor
     */
    Cursor getNextShowingsWithSeriesIds(String seriesIds, final int afterTime, boolean includeHidden);

    /** \brief
     *
     * \param programId the unique identifier for the program
     * \param startIndex
     * \param excludeSchedId
     * \param includeHidden
     * \return showings cursor
     */
    Cursor getShowingsWithProgramId(String programId, int startIndex, int excludeSchedId, boolean includeHidden);
    /** \brief
     *
     * \param external program id
     * \return showings cursor
     */
    Cursor getShowingsWithExternalId(String externalProgramId);

    /** \brief
     *
     * \param showingId
     * \return the showing
     */
    Showing getShowingDetails(int showingId);
    /** \brief
     *
     * \param stationId
     * \return the station channel
     */
    IStationChannel getStationChannelDetails(int stationId);
    /** \brief
     *
     * \param stationId
     * \param channelId
     * \return the station channel
     */
    IStationChannel getChannelDetails(int stationId, int channelId);

    /** \brief
     *
     * \param channelId
     * \return showings cursor
     */
    Cursor getShowingsWithChannelID(int channelId);

    /** \brief
     *
     * \param stationId
     * \param channelId
     * \return whether the station channel is tunable
     */
    boolean isStationChannelTunable( int stationId, int channelId );
    /** \brief
     *
     * \param stationId
     * \param channelId
     * \return whether the station channel is recordable
     */
    boolean isStationChannelRecordable( int stationId, int channelId );
    /** \brief
     *
     * \param receptionModes
     * \param tiers
     * \param sorts
     * \return stations cursor
     */
    Cursor getAllStations(List<IStationBase.EFilterTypes> receptionModes, List<IStationBase.EStationServiceTier> tiers, IStationBase.EStationSort sorts);
    /** \brief
     *
     * \return stations cursor
     */
    Cursor getAllStations();

    /** \brief
     *
     * \return visible stations cursor
     */
    Cursor getVisibleStations();
    /** \brief
     *
     * \param time
     * \return current showings cursor
     */
    Cursor getCurrentShowingsCursor(int time);
    /** \brief get current showing
     *
     * \param channelId the ID of the station channel
     * \param airTime the time the showing is on at
     * \return the current showing
     */
    IShowing getCurrentShowingWithChannelId(int channelId, int airTime);

    /** \brief get the showings of this series on this channel that come after the given season and episode
     *
     * \return upcoming episodes cursor
     */
    Cursor getUpcomingEpisodes(int majorChannel, String seriesId, int seasonNumber, String episodeNumber, int limit);

    /** \brief gets the guide categories
     *
     * @return the categories
     */
    IGuideCategories getCategories();

    /** \brief gets all stations the user has as favorite
     *
     * @return the list of favorite stations
     */
    Set<IStationBase> getFavoriteStations();
    /** \brief gets the streamable stations
     *
     * @return the streamable stations
     */
    Set<IStationBase> getStreamableStations();
    /** \brief gets the stations hidden by the user
     *
     * @return the user hidden stations
     */
    Set<IStationBase> getUserHiddenStations();

    /** \brief gets the first day
     *
     * @return first day in the repository
     */
    Calendar getFirstDay();
    /** \brief gets the last day
     *
     * @return last day in the repository
     */
    Calendar getLastDay();
    /** \brief gets the first date and time
     *
     * @return first date and time in the repository
     */
    Calendar getFirstDateTime();
    /** \brief gets the last date and time
     *
     * @return last date and time in the repository
     */
    Calendar getLastDateTime();
    /** \brief gets the first date-time hour
     *
     * @return first date-time hour in the repository
     */
    Calendar getFirstDateTimeHour();
    /** \brief gets the last date-time hour
     *
     * @return last date-time hour in the repository
     */
    Calendar getLastDateTimeHour();

    /**
     * Reports whether the guide can be searched. hasData reports whether any guide data exists at
     * all.
     */
    boolean isSearchable();
    /** \brief nearest date in range
     *
     * @param when the reference date
     * @return the nearest date in the guide range
     */
    Date nearestDateInRange( Date when );
    /** \brief gets the creation date in the provider
     *
     * @return the creation date
     */
    Calendar getCreateDateTime();

    /** \brief gets a map of the stations
     *
     * @return the lineup map
     */
    Map<String, IStationBase> getStations();

    /** \brief gets a list of stations sorted by number
     *
     * @return the lineup sorted by number
     */
    List<IStationBase> getLineupSortedByNumber();
    /** \brief gets a list of stations sorted by name
     *
     * @return the lineup sorted by name
     */
    List<IStationBase> getLineupSortedByName();
    /** \brief gets a list of stations sorted like moxi
     *
     * @return the lineup sorted like moxi
     */
    List<IStationBase> getLineupSortedLikeMoxi();
    /** \brief gets a list of sorted stations
     *
     * @return the lineup based on the current sort preference
     */
    List<IStationBase> getSortedLineup();
    /** \brief
     *
     * @return sorted list of stations
     */
    List<IStationBase> sortedLineup();
    /** \brief sets the current station service tier
     *
     * @param tier select the station tier to switch to
     */
    void setStationServiceTier(IStationBase.EStationServiceTier tier);

    /** \brief sets the root categories
     *
     * \param rootIds the root category ids
     */
    void setRootCategories(String[] rootIds);

    /** \brief user hidden type queries
     *
     * @return all types and allows visibility changes
     */
    Set<IStationBase> getTypeVisibleStations();
    /** \brief sorted user hidden arranged list
     *
     * @return the sorted user type visible lineup
     */
    List<IStationBase> getTypeVisibleSortedLineup();

    /** \brief reduces showings to visible stations
     *
     * @param the showing collection to reduce
     * @return the showings belonging to visible stations
     */
    List<IShowingBase> reduceShowingsToVisibleStations( List<IShowingBase> showings );

    /** \brief gets the station data that uniquely specifies a channel as well as a user hidden and favorite value
     *
     * @param channelId
     * @param userId
     * @param stationUserVisibility
     * @return the station channel
     */
    IStationChannel station(int channelId, int userId, int stationUserVisibility);
    /** \brief
     *
     * \param stationChannel
     * \return the new visibility
     */
    boolean toggleStationVisibility( IStationChannel stationChannel );
    /** \brief
     *
     * \param stationId
     * \param hidden
     */
    void setStationUserHidden( long stationId, boolean hidden);


    /**
     * Sets or clears the favorite flag for one station. It takes a long station id, while the
     * lookups above take int ids.
     */
    void setStationFavorite( long stationId, boolean on );
    /**
     * Flips the favorite state of one station channel. Unlike toggleStationVisibility, it does not
     * return the new state.
     */
    void toggleFavoriteStation( IStationChannel station );
    /**
     * Updates favorite state from a whole set of stations, not one id.
     */
    void updateFavoriteStations( Set<IStationBase> stations );

    /**
     * A separate setter from setStationUserHidden, although both take the station id as a long.
     */
    void setStationHidden( long stationId, boolean hidden );
    /**
     * The user hidden counterpart of updateFavoriteStations.
     */
    void updateUserHiddenStations(Set<IStationBase> stations);

    /**
     * Takes a station list together with lists of added and deleted entries. All three parameters
     * are ArrayList rather than List, so callers must pass that type.
     */
    void updatePCStatusStations(ArrayList<StationChannel> stations, ArrayList<String> toBlock, ArrayList<String> toUnblock);

    /** \brief
     * self query
     *
     * \return whether there is guide data
     */
    boolean hasData();

    /**
     * Applies one value to the favorite state of every station. The value is an int, not a
     * boolean.
     */
    void updateUserAllFavoriteStations(final int favorite_value);
    /**
     * Applies one value to the locked state of every station.
     */
    void updateUserAllLockedStations(final int locked_value);
    /**
     * Applies one value to the tunable state of every station.
     */
    void updateUserAllTunableStations(final int tunable_value);

    /**
     * The caller owns the returned Cursor and must close it.
     */
    Cursor selectScheduleHdMask();

    /**
     * Station sort orders with fixed integer codes. fromInteger maps these codes back to
     * constants, not the ordinals, so code -1 is undefined even though its ordinal is 0.
     */
    enum GuideSort {
        GuideSortStationsUndefined( -1 ),                   // undefined
        GuideSortStationsByNumber( 0 ),                   // stations by number
        GuideSortStationsByName( 1 ),                   // stations by name
        /**
         * Code 2, the third lineup order.
         */
        GuideSortStationsLikeMoxi( 2 );

        /**
         * The integer code. It is assigned only in the constructor and never changed.
         */
        private int value;

        GuideSort(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps -1, 0, 1 and 2 to undefined, by number, by name and the third order. Any other
         * value, for example 3, returns null, so callers must check for null before use.
         */
        public static GuideSort fromInteger(int ValueInGuide) {
            switch (ValueInGuide) {
                case -1:
                    return GuideSort.GuideSortStationsUndefined;
                case 0:
                    return GuideSort.GuideSortStationsByNumber;
                case 1:
                    return GuideSort.GuideSortStationsByName;
                case 2:
                    return GuideSort.GuideSortStationsLikeMoxi;
                default:
                    return null;
            }
        }
    }

}
