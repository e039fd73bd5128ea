package com.brivivik.whs.model.guide.protocols;

import android.graphics.Bitmap;

import com.brivivik.whs.util.db.ISQLiteManager;

/**
 * An interface to represent the common interface for a Station object.
 */
public interface IStationBase extends IBindable, IStreamable {

	/**
	 * An enumeration to represent the access rights for the Station.
	 */
	public static enum EStationAccess {
		/**
		 * No explicit numbers are given, so ordinals follow declaration order. The last four share
		 * names with service tiers 1000-1003 but appear in a different order, so their ordinals do
		 * not map onto those tiers.
		 */
		STATION_ACCESS_STANDARD,
		STATION_ACCESS_LOCAL,
		STATION_ACCESS_GOVERNMENT,
		STATION_ACCESS_EDUCATIONAL,
		STATION_ACCESS_VOD
	}	

	/**
	 * An enumeration to represent the service tier of the Station.
	 */
	public static enum EStationServiceTier {
		/**
		 * Subscription tiers are 0-5 and the access-style tiers start at 1000. get throws
		 * IllegalArgumentException for any value between or outside these, such as 6 or 999.
		 */
		STATION_SERVICETIER_INVALID(0),
		STATION_SERVICETIER_BASIC(1),
		STATION_SERVICETIER_EXTENDED_BASIC(2),
		STATION_SERVICETIER_PREMIUM(3),
		STATION_SERVICETIER_PAYPERVIEW(4),
		STATION_SERVICETIER_MUSIC(5),
		STATION_SERVICETIER_VOD(1000),
		STATION_SERVICETIER_LOCAL(1001),
		STATION_SERVICETIER_GOVERNMENT(1002),
		STATION_SERVICETIER_EDUCATIONAL(1003);
		
		private int _value;
		
		private EStationServiceTier(int value) {
			_value = value;
		}
		
		public int getValue() {
			return _value;
		}
		
		public static EStationServiceTier get(int value) {
			for(EStationServiceTier type : EStationServiceTier.values())
				if(value == type.getValue())
					return type;
			throw new IllegalArgumentException(Integer.toString(value));
		}
	}

	
	/**
	 * This defines how you can filter the list of channels.
	 */
	public static enum EFilterTypes {
		FILTER_STREAMING_ONLY,
		FILTER_FAVORITE,
		FILTER_HIGH_DEFINITION,
		FILTER_VISIBLE
	}
	
	/**
	 * This defines how a list of channels can be sorted.
	 */
	public static enum EStationSort {
		SORT_STATIONS_BY_NUMBER, ///Returns higher values last
		SORT_STATIONS_BY_NAME, ///Sorts stations lexicographically
		SORT_STATIONS_LIKE_MOXI ///Sorts stations like the Moxi Box.
	}
	
	EStationAccess getAccess();
	/**
	 * Returns the affiliation for a station
	 * @return String Affiliation
	 */
	String getAffiliation();
	String getCallsign();
	/**
	 * getCountries, getPlatforms, getStreamUrl, isStreamable and isSubscribed are redeclared from
	 * IStreamable.
	 */
	@Override
	String getCountries();
	String getFullChannelNumber();
	@Override
	String getIdentity();
	Bitmap getLogo();
	int getMajorChannelNumber();
	int getMinorChannelNumber();
	String getName();
	@Override
	String getPlatforms();
	EStationServiceTier getServiceTier();
	String getSortableName();
	int getStationChannelId();
	Bitmap getStationLogo();
	@Override
	String getStreamUrl();
	/**
	 * Overload of the no-argument getStreamUrl that lets the caller pick the multicast form.
	 */
	String getStreamUrl(boolean isMulticast);
	/**
	 * These are the int-valued counterparts of the isStreamableWan* queries, and the matching
	 * setters take ints.
	 */
	int getStreamWanDvrComplete();
	int getStreamWanDvrInprogress();
	int getStreamWanLive();
	int getStreamable();
	/**
	 * Returns an int, while IProgramBase.getTmsid returns a String. getTmsidString is the
	 * String-typed accessor here.
	 */
	int getTmsid();
	String getTmsidString();
	String getVisibleName();
	
	/**
	 * Determines whether the station is blocked for the current user.
	 * @return Boolean value indicating whether the station is blocked.
	 */
	boolean isBlocked();
	boolean isFavorite();
	/**
	 * Determines whether the station is a High Definition Station 
	 * @return Boolean indicating whether the stations is a high definition station.
	 */
	boolean isHD();
	/**
	 * isHidden, isTypeHidden, isUserHidden and isVisible each have their own setter, and the
	 * interface states no link between them.
	 */
	boolean isHidden();
	boolean isPPV();
	boolean isRecordable();
	/**
	 * Determines whether or not this station is streamable. 
	 * @return boolean value of whether or not the station is streamable. 
	 */
	@Override
	boolean isStreamable();
	
	boolean isStreamableWanDvrComplete();
	
	boolean isStreamableWanDvrInprogress();
	
	boolean isStreamableWanLive();
	@Override
	boolean isSubscribed();
	boolean isSuspended();
	boolean isTunable();
	boolean isTypeHidden();
	boolean isUserHidden();
	boolean isVisible();
	
	void setBlocked(boolean blocked);
	void setCallsign(String callsign);
	void setCountries(String countries);
	void setFavorite(boolean favorite);
	void setHD(boolean isHD);
	void setHidden(boolean hidden);
	void setName(String name);
	void setPlatforms(String platforms);
	void setStreamUrl(String url);
	void setStreamWanDvrComplete(int isStreamableWanDvrComplete);
	void setStreamWanDvrInprogress(int isStreamableWanDvrInprogress);
	void setStreamWanLive(int isStreamableWanLive);
	void setStreamable(int streamable);
	void setSubscribed(boolean subscribed);
	void setSuspended(boolean suspended);
	void setTunable(boolean tunable);
	void setTypeHidden(boolean hidden);
	void setUserHidden(boolean hidden);
	void setVisible(boolean visible);
	
	/**
	 * Determines the relative ordering of two stations
	 * @param stationToCompare  Station to compare against
	 * @return -1, 0, 1 if left-hand station is less than, equal to, or greater than the right-hand station.
	 */
	int compare(IStationBase stationToCompare);
	int compareByName(IStationBase stationToCompare);
	int compareChannelNumber(IStationBase stationToCompare);
	
	/**
	 * Determines the relative ordering of two stations with a special sort type logic thrown in.
	 * @param stationToCompare  Station to compare against
	 * @return -1, 0, 1 if left-hand station is less than, equal to, or greater than the right-hand station.
	 */
	int compareWithSetting(IStationBase stationToCompare);
	
	/**
	 * Updates the database with the specified parental controls options from this station
	 * @param manager Database to interact with to execute the statement
	 * @return The station identity.
	 */
	String updatePCStatusDB(ISQLiteManager manager);
	
	/**
	 * Upserts the database with information from this station. This is used for everything except parental controls.
	 * @param manager Database to interact with to execute the statement
	 * @return The station identity.
	 */
	String upsertDB(ISQLiteManager manager);
	
	String upsertLocalDB(ISQLiteManager manager);
	
	/**
	 * Returns true if the supplied station is the same "station" as this one.
	 * @param station Station to compare against.
	 * @return true if station represents the same station, otherwise false
	 */
	boolean isEqualToStation(IStationBase station);
	
}
