/*
 * Collects the string constants for the remote XML message format: element names, attribute names,
 * subject and action values, and String.format templates for common bodies. Since the interface
 * declares only constants, implementing classes reach them without qualification. Several
 * constants share one string, so a lookup by value cannot tell them apart, and changing one
 * constant leaves its twins unchanged.
 */
package com.brivivik.whs.model.message;

public interface IRemoteCCMessage {
	
	//
	// Message Types
	//
	
	public static final String MESSAGEXML_TAG_ACCOUNT = "account";
	/**
	 * Element names. TAG_CONFLICT shares "conflict" with SUBJECT_CONFLICT, and TAG_NAME shares
	 * "name" with ATTR_STATION_NAME.
	 */
	public static final String MESSAGEXML_TAG_CALL = "call";
	public static final String MESSAGEXML_TAG_CONFLICT = "conflict";
	public static final String MESSAGEXML_TAG_CREDENTIALS = "credentials";
	public static final String MESSAGEXML_TAG_DEVICE = "device";
	public static final String MESSAGEXML_TAG_FEATURE = "feature";
	public static final String MESSAGEXML_TAG_MESSAGE = "message";
	/**
	 * mobiledevice is a single lowercase word, distinct from the device element above.
	 */
	public static final String MESSAGEXML_TAG_MOBILE_DEVICE = "mobiledevice";
	public static final String MESSAGEXML_TAG_PARTNERID = "partnerid";
	public static final String MESSAGEXML_TAG_RECORD = "record";
	public static final String MESSAGEXML_TAG_RECORDING = "recording";
	public static final String MESSAGEXML_TAG_SERIES = "series";
	public static final String MESSAGEXML_TAG_SETTING = "setting";
	public static final String MESSAGEXML_TAG_NUMBER = "number";
	public static final String MESSAGEXML_TAG_SHOW = "show";
	public static final String MESSAGEXML_TAG_STATION = "station";
	public static final String MESSAGEXML_TAG_STREAM_STATION = "streamstation";
	/**
	 * Same "station" value as MESSAGEXML_TAG_STATION, so both constants match the same element
	 * name.
	 */
	public static final String MESSAGEXML_TAG_STREAM_STATION_STATION = "station";
	public static final String MESSAGEXML_TAG_STREAM_STATION_PLATFORMS= "platforms";
	public static final String MESSAGEXML_TAG_STREAM_STATION_URL= "url";
	public static final String MESSAGEXML_TAG_STREAM_STATION_STREAMABLE= "streamable";
	public static final String MESSAGEXML_TAG_STREAM_STATION_TUNABLE = "tunable";
	public static final String MESSAGEXML_TAG_STREAM_STATION_STREAM_LIVE = "allow_wan_live";
	public static final String MESSAGEXML_TAG_STREAM_STATION_STREAM_DVR_COMPLETE = "allow_wan_dvr_complete";
	public static final String MESSAGEXML_TAG_STREAM_STATION_STREAM_DVR_INPROGRESS = "allow_wan_dvr_inprogress";

	public static final String MESSAGEXML_TAG_DATE = "date";
	public static final String MESSAGEXML_TAG_USERNAME = "username";
	public static final String MESSAGEXML_TAG_USER = "user";
	
	public static final String MESSAGEXML_TAG_VALUE = "value";
	public static final String MESSAGEXML_TAG_NICKNAME = "nickname";
	public static final String MESSAGEXML_TAG_PASSWORD = "password";
	public static final String MESSAGEXML_TAG_NAME = "name";
	
	//
	// Message Attributes
	//
	
	public static final String MESSAGEXML_ATTR_VERSION = "version";
	/**
	 * XML names are case sensitive: partnerID and internalID use mixed case, while
	 * MESSAGEXML_TAG_PARTNERID is the lowercase element name partnerid.
	 */
	public static final String MESSAGEXML_ATTR_PARTNERID = "partnerID";
	public static final String MESSAGEXML_ATTR_MESSAGE_SUBJECT = "subject";
	/**
	 * Same "version" string as MESSAGEXML_ATTR_VERSION, so either constant reads the same
	 * attribute.
	 */
	public static final String MESSAGEXML_ATTR_MESSAGE_VERSION = "version";
	/**
	 * ID is uppercase and separate from the lowercase responseid below.
	 */
	public static final String MESSAGEXML_ATTR_MESSAGE_ID = "ID";
	public static final String MESSAGEXML_ATTR_MESSAGE_FROM = "from";
	public static final String MESSAGEXML_ATTR_MESSAGE_TO = "to";
	public static final String MESSAGEXML_ATTR_MESSAGE_STATUS = "responsestatus";
	public static final String MESSAGEXML_ATTR_MESSAGE_RESPONSEID = "responseid";
	public static final String MESSAGEXML_ATTR_MESSAGE_RESPONSEURL = "responseurl";
	public static final String MESSAGEXML_ATTR_INTERNALID = "internalID";
	/**
	 * The station attributes reuse short names: "name" equals MESSAGEXML_TAG_NAME, and "channel"
	 * equals MESSAGEXML_ATTR_DVR_CHANNEL.
	 */
	public static final String MESSAGEXML_ATTR_STATION_NAME = "name";
	public static final String MESSAGEXML_ATTR_STATION_CHANNEL = "channel";
	public static final String MESSAGEXML_ATTR_STATION_SOURCEID = "sourceid";
	public static final String MESSAGEXML_ATTR_STATION_CALLSIGN = "callsign";
	public static final String MESSAGEXML_ATTR_STATION_AFFILIATION = "affiliation";
	public static final String MESSAGEXML_ATTR_MOBILE_DEVICE_UUID = "uuid";
	public static final String MESSAGEXML_ATTR_MOBILE_DEVICE_DEVICE_TYPE = "devicetype";
	public static final String MESSAGEXML_ATTR_MOBILE_DEVICE_ENTITLED = "entitled";
	/**
	 * Equals MESSAGEXML_ATTR_INTERNALID, so both read the same internalID attribute.
	 */
	public static final String MESSAGEXML_ATTR_MOBILE_DEVICE_INTERNAL_ID = "internalID";
	public static final String MESSAGEXML_ATTR_STATUS = "status";
	public static final String MESSAGEXML_ATTR_DVR_TITLE = "title";
	public static final String MESSAGEXML_ATTR_DVR_DESCRIPTION = "description";
	/**
	 * The DVR_ prefix only groups these constants in code; the XML carries only the bare value,
	 * such as start_time.
	 */
	public static final String MESSAGEXML_ATTR_DVR_STARTTIME = "start_time";
	public static final String MESSAGEXML_ATTR_DVR_ORIGINAL_AIRDATE = "org_airdate";
	public static final String MESSAGEXML_ATTR_DVR_ENDTIME = "end_time";
	public static final String MESSAGEXML_ATTR_DVR_START_OFFSET = "start_offset";
	public static final String MESSAGEXML_ATTR_DVR_END_OFFSET = "end_offset";
	public static final String MESSAGEXML_ATTR_DVR_MPAA_RATING = "mpaa_rating";
	public static final String MESSAGEXML_ATTR_DVR_TV_RATING = "tv_rating";
	public static final String MESSAGEXML_ATTR_DVR_STAR_RATING = "star_rating";
	public static final String MESSAGEXML_ATTR_DVR_RELEASE_YEAR = "year";
	public static final String MESSAGEXML_ATTR_DVR_GUIDE_SERIESID = "guide_series";
	public static final String MESSAGEXML_ATTR_DVR_SERIESID = "seriesID";
	public static final String MESSAGEXML_ATTR_DVR_EPISODENUMBER = "episode_number";
	public static final String MESSAGEXML_ATTR_DVR_EPISODETITLE = "episode_title";
	/**
	 * A bare "type" attribute name, which is generic despite the PROGRAMMING_TYPE constant name.
	 */
	public static final String MESSAGEXML_ATTR_DVR_PROGRAMMING_TYPE = "type";
	/**
	 * DVR_STATION and DVR_CHANNEL repeat the values of TAG_STATION and ATTR_STATION_CHANNEL.
	 */
	public static final String MESSAGEXML_ATTR_DVR_STATION = "station";
	public static final String MESSAGEXML_ATTR_DVR_CHANNEL = "channel";
	public static final String MESSAGEXML_ATTR_DVR_SERIES = "series";
	public static final String MESSAGEXML_ATTR_DVR_PROGRAM = "program";
	public static final String MESSAGEXML_ATTR_DVR_DAYS = "days";
	public static final String MESSAGEXML_ATTR_DVR_PRIORITY = "priority";
	public static final String MESSAGEXML_ATTR_DVR_LIMIT = "limit";
	public static final String MESSAGEXML_ATTR_DVR_FLAGS = "flags";
	public static final String MESSAGEXML_ATTR_DVR_ADVISORY_FLAGS = "advisory_flags";
	public static final String MESSAGEXML_ATTR_DVR_KEEP = "keep";
	public static final String MESSAGEXML_ATTR_DVR_REPEATS = "repeats";
	public static final String MESSAGEXML_ATTR_DVR_MAKEROOM = "makeroom";
	public static final String MESSAGEXML_ATTR_DVR_DELAY = "delay";
	public static final String MESSAGEXML_ATTR_DVR_TIME_WINDOW_START = "time_window_start";
	public static final String MESSAGEXML_ATTR_DVR_TIME_WINDOW_END = "time_window_end";
	public static final String MESSAGEXML_ATTR_KEY = "key";
	public static final String MESSAGEXML_ATTR_ACTION = "action";
	
	//
	// Message Values
	//
	public static final String MESSAGEXML_SUBJECT_CONFLICT = "conflict";
	public static final String MESSAGEXML_SUBJECT_GET = "get";
	public static final String MESSAGEXML_SUBJECT_RESET = "reset";
	public static final String MESSAGEXML_SUBJECT_SET = "set";
	public static final String MESSAGEXML_SUBJECT_STATE = "state";
	public static final String MESSAGEXML_SUBJECT_REMOTE = "remote";
	public static final String MESSAGEXML_SUBJECT_SCHEDULE = "schedule";
	/**
	 * ACTION_SET equals SUBJECT_SET ("set"). The action values match the action='set' and
	 * action='delete' literals written into the templates below.
	 */
	public static final String MESSAGEXML_ACTION_SET = "set";
	public static final String MESSAGEXML_ACTION_STOP = "stop";
	public static final String MESSAGEXML_ACTION_DELETE = "delete";
	
	//
	// Message Formats
	//
	public static final String MESSAGEXML_SET_SETTING = "<setting internalID='%= ' key='%= ' action='set'><name>%= </name><value>%= </value></setting>";
	/**
	 * A String.format template with three %s slots, filled in order as internalID, key and value.
	 * For example, the arguments "a", "b", "c" yield internalID='a' key='b' and <value>c</value>.
	 * Arguments are inserted as given, with no XML escaping.
	 */
	public static final String MESSAGEXML_SET_SETTING_NONAME = "<setting internalID='%s' key='%s' action='set'><value>%s</value></setting>";
	/**
	 * Same as above, but the value slot is %d, so it needs an integer argument; a String there
	 * makes String.format throw IllegalFormatConversionException.
	 */
	public static final String MESSAGEXML_SET_SETTING_NONAME_INT = "<setting internalID='%s' key='%s' action='set'><value>%d</value></setting>";
	/**
	 * One %s slot wrapped in a key element; for example, "x" gives <key>x</key>.
	 */
	public static final String MESSAGEXML_GET_KEY = "<key>%s</key>";
	public static final String MESSAGEXML_SET_CDATA = "<%= >%= </%= >";
	public static final String MESSAGEXML_DELETE_SETTING = "<setting internalID='%= ' key='%= ' action='delete' />";
	public static final String MESSAGEXML_SET_CREDENTIALS = "<credentials internalID='%= ' key='%= ' action='set'><nickname>%= </nickname><password>%= </password></credentials>";
	public static final String MESSAGEXML_DELETE_CREDENTIALS = "<credentials internalID='%= ' key='%= ' action='delete' />";
	public static final String MESSAGEXML_SET_DVR = "<%=  internalID='%= ' action='stop' />";
	
}
