/*
 * Wires Android SAX listeners under a "device" element so that parsing a device message updates
 * the account and the DVR model as each element starts. A device start selects or registers the
 * current Moxi, and the nickname, feature and station listeners then write into it. Recording and
 * series starts build or update DVR recordings and hand them to the DVR manager. Both recording
 * paths share showingForDVR, which fills a program and showing from attributes and reuses stations
 * through a per-delegate cache. The current Moxi lives in a field, so children only reach the
 * right device when they come after their device start.
 */
package com.brivivik.whs.model.message;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.util.Log;

import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.settings.DeviceFeature;
import com.brivivik.whs.model.account.settings.IDeviceFeature;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.model.DVRShowing;
import com.brivivik.whs.model.dvr.model.IDVRProgram;
import com.brivivik.whs.model.dvr.model.IDVRShowing;
import com.brivivik.whs.model.dvr.recordings.DVRRecording;
import com.brivivik.whs.model.dvr.recordings.DVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.DVRShowRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording.DVRShowingStatus;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IProgramBase.EProgrammingType;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.StringFormatters;
import com.brivivik.whs.util.logging.LogManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.xml.sax.Attributes;

public class DeviceDelegate extends SettingsDelegate implements IDeviceDelegate {
	private final static String TAG = DeviceDelegate.class.getSimpleName();
	
	private IMoxiAccount _account;
	private IDVRManager _dvr;
	private IMoxi _moxi; // current Moxi being created
	
	/**
	 * Cache for getStation, keyed "callsign-major" and kept for the life of this delegate, so
	 * repeated showings on one channel share one station object.
	 */
	private Map<String, IStationBase> _stations = new HashMap<String, IStationBase>();
	private Map<String, IDVRProgram> _programs = new HashMap<String,IDVRProgram>();
	
	/**
	 * Passes the device element to SettingsDelegate, then registers one listener per child
	 * element; nothing here reads data until a parse drives these Elements.
	 */
	public DeviceDelegate(Element root, IMoxiAccount account, IDVRManager dvr) {
		super(root.getChild("device"), account);
		_account = account;
		_dvr = dvr;
		
		Element deviceRoot = root.getChild("device");
		deviceRoot.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// Kept in a field because the nickname, feature and station listeners read _moxi
				// to know which device they belong to.
				_moxi = startDevice(attributes, _account);
			}
		});
		Element settings = deviceRoot.getChild("nickname");
		settings.setEndTextElementListener(new EndTextElementListener() {
			public void end(String value) {
				// A nickname that arrives before any device start has no target, so it is only
				// logged.
				if (_moxi != null)
					_moxi.setNickname(value);
				else
					Log.e(TAG, "No Moxi for setting nickname");
			}
		});
		deviceRoot.getChild("feature").setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				startFeature(attributes, _moxi);
			}
		});
		deviceRoot.getChild("recording").setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// startRecording returns null only when an action arrives for an identity the DVR
				// does not hold yet, so nothing is added in that case.
				DVRRecording recording = startRecording((DVRManager)_dvr, attributes);
				if (recording != null) {
					_dvr.addRecording(recording);
				}
			}
		});
		deviceRoot.getChild("series").setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// Like recordings, a series is null only for an action on an unknown identity.
				DVRSeriesRecording series = startSeries(attributes, (DVRManager)_dvr);
				if (series != null) {
					_dvr.addRecording(series);
					// Episodes already scheduled under the series are added to the DVR one by one,
					// next to the series itself.
					Map<String,IDVRShowRecording> scheduled = series.getScheduledEpisodes();
					for (IDVRShowRecording rec : scheduled.values())
						_dvr.addRecording(rec);
				}
			}
		});
		deviceRoot.getChild("station").setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				startStation(attributes, _moxi);
			}
		});
	}
	/**
	 * Maps a TV parental rating, ignoring case, to the numeric code stored on showings. The codes
	 * skip 3 and 8, and anything unrecognised yields 0. Example: "tv-pg" gives 5. The input must
	 * not be null; the caller checks this.
	 */
	private int getTvRatingInt(String tvRating) {
		if (tvRating.equalsIgnoreCase("TV-Y"))
			return 1;
		else if (tvRating.equalsIgnoreCase("TV-Y7"))
			return 2;
		else if (tvRating.equalsIgnoreCase("TV-G"))
			return 4;
		else if (tvRating.equalsIgnoreCase("TV-PG"))
			return 5;
		else if (tvRating.equalsIgnoreCase("TV-14"))
			return 6;
		else if (tvRating.equalsIgnoreCase("TV-MA"))
			return 7;
		else if (tvRating.equalsIgnoreCase("TV-NR"))
			return 9;
		else
			return 0; // unknown rating
	}
	/**
	 * Maps an MPAA rating, ignoring case, to the program's numeric code, with 0 for unknown text.
	 * Example: "pg-13" gives 3 and "NR" gives 11. The input must not be null.
	 */
	private int getMpaaRatingInt(String mpaaRating) {
		if (mpaaRating.equalsIgnoreCase("G"))
			return 1;
		else if (mpaaRating.equalsIgnoreCase("PG"))
			return 2;
		else if (mpaaRating.equalsIgnoreCase("PG-13"))
			return 3;
		else if (mpaaRating.equalsIgnoreCase("R"))
			return 4;
		else if (mpaaRating.equalsIgnoreCase("NC-17"))
			return 5;
		else if (mpaaRating.equalsIgnoreCase("NR"))
			return 11;
		else
			return 0; // unknown rating
	}
	/**
	 * Looks up the Moxi by its internalID. A known one goes through reuseMoxi and an unknown one
	 * is created by addMoxi; either way it is returned as the device for later children.
	 */
	private IMoxi startDevice(Attributes attributes, IMoxiAccount account) {
		String moxiID = attributes.getValue("internalID");
		IMoxi device = account.getMoxis().get(moxiID);
		if (device == null) {
			device = account.addMoxi(moxiID);
		}
		else
			account.reuseMoxi(device);
		return device;
	}
	/**
	 * The version goes through Integer.parseInt, so a missing or non-numeric version throws
	 * NumberFormatException before anything is attached to the device.
	 */
	private IDeviceFeature startFeature(Attributes attributes, IMoxi device) {
		DeviceFeature result = new DeviceFeature(attributes.getValue("internalID"), Integer.parseInt(attributes.getValue("version")));
		device.addFeature(result);
		return result;
	}
	/**
	 * Fills recording options in place and creates them only when none are passed. It changes
	 * start_offset, end_offset and keep only when they are present, so absent attributes keep
	 * their existing values. Each value is parsed as an int and passed to that option's fromInt.
	 */
	private static DVRRecordingOptions optionsFromAttributes(DVRRecordingOptions options, Attributes attributes) {
		if (options == null)
			options = new DVRRecordingOptions();
		String value = attributes.getValue("start_offset");
		if (value != null) {
			options.setStartOffset(IDVRRecordingOptions.DVRRecordingStartOption.fromInt(Integer.parseInt(value)));
		}	
		value = attributes.getValue("end_offset");
		if (value != null) {
			options.setStopOffset(IDVRRecordingOptions.DVRRecordingStopOption.fromInt(Integer.parseInt(value)));
		}	
		value = attributes.getValue("keep");
		if (value != null) {
			options.setKeep(IDVRRecordingOptions.DVRRecordingKeepOption.fromInt(Integer.parseInt(value)));
		}	
		return options;
	}
	/**
	 * DVRSeriesOptions is accepted by optionsFromAttributes, so the shared offsets and keep are
	 * applied first and the series-only attributes after them.
	 */
	private static DVRSeriesOptions seriesOptionsFromAttributes(DVRSeriesOptions options, Attributes attributes) {
		if (options == null)
			options = new DVRSeriesOptions();
		optionsFromAttributes(options, attributes);
		String value = attributes.getValue("priority");
		if (value != null) {
			options.setPriority(IDVRSeriesOptions.DVRSeriesPriorityOption.fromInt(Integer.parseInt(value)));
		}	
		value = attributes.getValue("limit");
		if (value != null) {
			options.setLimit(IDVRSeriesOptions.DVRSeriesLimitOption.fromValue(Integer.parseInt(value)));
		}
		value = attributes.getValue("repeats");
		if (value != null) {
			// Only the exact lowercase "true" turns repeats on. Any other value that is present,
			// "True" included, turns it off.
			if (value.contentEquals("true"))
				options.setRepeats(true);
			else
				options.setRepeats(false);
		}
		value = attributes.getValue("time_window_start");
		if (value != null) {
			options.setTimeslotStart(Integer.parseInt(value));
		}
		value = attributes.getValue("time_window_end");
		if (value != null) {
			options.setTimeslotEnd(Integer.parseInt(value));
		}
		value = attributes.getValue("days");
		if (value != null) {
			// The days value is parsed as one integer and wrapped in DVRSeriesDOWOption.
			options.setDays(new IDVRSeriesOptions.DVRSeriesDOWOption(Integer.valueOf(value)));
		}
		return options;
	}
	/**
	 * Returns the cached station for "callsign-major" and calls dvr.station only on a cache miss.
	 * Example: "ABC" and "7" use key "ABC-7". A missing callsign still forms a key, with the text
	 * null in its place.
	 */
	private IStationBase getStation(IDVRManager dvr, String callsign, String major, String minor, String sourceID) {
		String channelKey = callsign + "-" + major;
		IStationBase station = _stations.get(channelKey);
		if (station == null) {
			station = dvr.station(callsign, major, null, null);
			_stations.put(channelKey, station);
		}
		return station;
	}
	/**
	 * Builds or refreshes the showing for a recording element. Station, program and showing cached
	 * on an existing recording are reused, and whatever is missing is derived from the attributes.
	 * Program fields change only for attributes that are present, so an update that omits one
	 * keeps the earlier value. xmlEncoding controls only whether the title is XML-decoded.
	 */
	private IDVRShowing showingForDVR(IDVRManager dvr, Attributes attributes, 
			boolean xmlEncoding,
			IStationBase cachedStation, 
			IDVRProgram cachedProgram, 
			IDVRShowing cachedShowing) {
		if (cachedStation == null) {
			String value = attributes.getValue("station");
			String channel = attributes.getValue("channel");
			// The channel attribute serves as the major number in the cache key.
			cachedStation = getStation(dvr, value, channel, null, null);
		}
		IStationBase station = cachedStation;
		IDVRProgram program = cachedProgram;
		if (program == null)
			program = DeviceDelegate.basicProgramForDVR(dvr, attributes);
		String value = attributes.getValue("title");
		if (value != null) {
			program.setTitle(xmlEncoding ? StringFormatters.xmlDecode(value) : value);
		}
		value = attributes.getValue("description");
		if (value != null) {
			program.setDescription(value);
		}
		value = attributes.getValue("episode_title");
		if (value != null) {
			program.setEpisodeTitle(value);
		}
		value = attributes.getValue("episode_number");
		if (value != null) {
			program.setEpisodeNumber(value);
		}
		value = attributes.getValue("year");
		if (value != null) {
			program.setReleaseYear(Integer.parseInt(value));
		}
		value = attributes.getValue("type");
		if (value != null) {
			program.setType(IProgramBase.EProgrammingType.get(Integer.parseInt(value)));
		}
		value = attributes.getValue("guide_series");
		if (value != null) {
			program.setSeriesID(value);
		}
		// Half-star strings from "1.0" to "4.0" map to steps 1 through 7; for example "2.5" gives
		// 4. Any other text leaves the rating unchanged.
		value = attributes.getValue("star_rating");
		if (value != null) {
			if (value.contentEquals("1.0"))
				program.setStarRating(1);
			else if (value.contentEquals("1.5"))
				program.setStarRating(2);
			else if (value.contentEquals("2.0"))
				program.setStarRating(3);
			else if (value.contentEquals("2.5"))
				program.setStarRating(4);
			else if (value.contentEquals("3.0"))
				program.setStarRating(5);
			else if (value.contentEquals("3.5"))
				program.setStarRating(6);
			else if (value.contentEquals("4.0"))
				program.setStarRating(7);
		}
		value = attributes.getValue("org_airdate");
		if (value != null) {
			if (value.contains("T")) { // formatted date, otherwise seconds since epoch
				Calendar airDate = parseCalendar(dvr.getXmlFormatter(), value);
				program.setOriginalAirDate(airDate);
			}
			else {
				// Epoch seconds become milliseconds on a UTC calendar; for example "60" gives
				// 60000 ms after the epoch.
				Calendar airDate = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
				airDate.setTimeInMillis(Long.valueOf(value)*1000);
				program.setOriginalAirDate(airDate);
			}
			// A release year of 0 counts as unset, so a year attribute or an earlier value wins,
			// and otherwise the air date's UTC year fills it.
			if (program.getReleaseYear() == 0)
				program.setReleaseYear(program.getOriginalAirDate().get(Calendar.YEAR));
		}
		IDVRShowing showing = cachedShowing;
		// A new showing's identity joins the program identity, the station TMS id and, when
		// start_time parses, the start time in epoch seconds, for example "P-S-3600". Without a
		// parsable start the last part is left off.
		if (showing == null) {
			Calendar startDate = parseCalendar(dvr.getXmlFormatter(), attributes.getValue("start_time"));
			StringBuilder showingIdentity = new StringBuilder();
			showingIdentity.append(program.getIdentity());
			showingIdentity.append("-");
			showingIdentity.append(station.getTmsidString() );
			if (startDate != null) {
				showingIdentity.append("-");
				showingIdentity.append(String.valueOf(startDate.getTimeInMillis()/1000));
			}
			showing = new DVRShowing(dvr, showingIdentity.toString(), null, null, station, program);
		}
		// Start and end are written even on a reused showing, so a changed time replaces the old
		// one. A value that does not parse sets null, because parseCalendar returns null on
		// failure.
		value = attributes.getValue("start_time");
		if (value != null) {
			showing.setStartDate(parseCalendar(dvr.getXmlFormatter(), value));
		}
		value = attributes.getValue("end_time");
		if (value != null) {
			showing.setEndDate(parseCalendar(dvr.getXmlFormatter(), value));
		}
		String tvRating = attributes.getValue("tv_rating");
		String mpaaRating = attributes.getValue("mpaa_rating");
		value = attributes.getValue("delay");
		String flags = attributes.getValue("flags");
		// Only a delay of "live", in any case, marks the showing live. Any other or missing value
		// clears the flag, even on a reused showing.
		boolean isLive = (value != null) && value.equalsIgnoreCase("live");
		if (flags != null) {
			showing.setFlags(new IShowingBase.EScheduleFlags(Integer.parseInt(flags)));
		}
		if (tvRating != null)
			showing.setTvRating(getTvRatingInt(tvRating));
		// The MPAA rating is stored on the program, while the TV rating is stored on the showing.
		if (mpaaRating != null)
			program.setMpaaRating(getMpaaRatingInt(mpaaRating));
		showing.setLive(isLive);
		return showing;
	}
	/**
	 * Handles a series element. An action, or a status starting with "delete", only updates an
	 * existing series and never creates one. Without an action, a series is created or refreshed
	 * from the attributes. It returns null only for an action on an unknown series.
	 */
	private DVRSeriesRecording startSeries(Attributes attributes, DVRManager dvr) {
		String seriesID = attributes.getValue("internalID");
		String action = attributes.getValue("action");
		String status = attributes.getValue("status");
		// Treating a missing status as empty lets the contentEquals checks below run without a
		// null test.
		if (status == null)
			status = "";
		DVRSeriesRecording recording = (DVRSeriesRecording)dvr.recordingForIdentity(seriesID, false);
		DVRSeriesRecording replacement = null;

		// For an unknown active series outside a full reload, the DVR is asked for an active
		// series on the same program and station. Any match is registered as replaced once the new
		// series is built below.
		if ((recording == null) && (status.contentEquals("active")) && (!dvr.isFullReload())) {
			IStationBase station = dvr.station(attributes.getValue("station"), 
					attributes.getValue("channel"), 
					null,
					null);
			IDVRProgram program = basicProgramForDVR(dvr, attributes);
			replacement = (DVRSeriesRecording)dvr.activeSeriesForProgramID(program, station);
			if (replacement != null) 
				Log.w(TAG, "got non-null series replacement");
		}
		// A status starting with "delete" is treated as action "delete" when no action is given.
		if ((action == null) && (status != null) && (status.startsWith("delete"))) {
			action = "delete";
		}
		if (action != null) {
			if (recording != null) {
				// Action prefixes decide the status: "delete..." marks the series deleted and
				// "stop..." marks it complete. Any other action changes nothing.
				if (action.startsWith("delete"))
					recording.setUpdateStatus(IDVRRecording.DVRShowingStatus.DVRShowingStatusDeleted);
				else {
					if (action.startsWith("stop")) {
						recording.setUpdateStatus(IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete);
					}
				}
			}
		}
		else {
			// Passes true, so series titles are XML-decoded; single recordings pass false.
			IDVRShowing latestShowing = (recording != null) ? 
					showingForDVR(dvr, attributes, true, 
							recording.getStation(), 
							(IDVRProgram)recording.getProgram(), 
							(IDVRShowing)recording.getShowing()) :
					showingForDVR(dvr, attributes, true, null, null, null);
			// Any status other than exactly "active" yields complete, so an empty status marks the
			// series complete.
			DVRShowingStatus scheduledStatus = DVRShowingStatus.DVRShowingStatusComplete;
			if (status.contentEquals("active")) {
				scheduledStatus = DVRShowingStatus.DVRShowingStatusNone;
			}
			if (recording == null) {
				recording = new DVRSeriesRecording(dvr, seriesID, latestShowing, null, scheduledStatus);
				if (replacement != null)
					dvr.addReplacementForSeries(recording, replacement);
				// Attributes are read into the series' own options object, so options missing from
				// the element keep their current values.
				seriesOptionsFromAttributes((DVRSeriesOptions)recording.getOptions(), attributes);
			}
			else {
				recording.setUpdateStatus(scheduledStatus);
				seriesOptionsFromAttributes((DVRSeriesOptions)recording.getOptions(), attributes);
			}
		}
		return recording;
	}
	/**
	 * Creates a program through the DVR from the program, guide_series and type attributes. An
	 * explicit type wins. Otherwise a 14-character program ID with no series ID is classified by
	 * its two-letter prefix. For shows and episodes, the series ID becomes the eight characters
	 * after the prefix; for example, "EP" then "12345678" then four more characters gives an
	 * episode with series "12345678". With a series ID but no type, the type stays invalid.
	 */
	public static IDVRProgram basicProgramForDVR(IDVRManager dvr, Attributes attributes) {
		String programID = attributes.getValue("program");
		String seriesID = attributes.getValue("guide_series");
		String type = attributes.getValue("type");
		EProgrammingType programType = IProgramBase.EProgrammingType.PROGRAMMINGTYPE_INVALID;
		if (type != null) {
			programType = IProgramBase.EProgrammingType.get(Integer.parseInt(type));
		}
		else {
			if ((seriesID == null) && (programID != null) && (programID.length() == 14)) {
				if (programID.startsWith("SH"))
					programType = EProgrammingType.PROGRAMMINGTYPE_SHOW;
				else if (programID.startsWith("EP"))
					programType = EProgrammingType.PROGRAMMINGTYPE_EPISODE;
				else if (programID.startsWith("MV"))
					programType = EProgrammingType.PROGRAMMINGTYPE_MOVIE;
				else if (programID.startsWith("SP"))
					programType = EProgrammingType.PROGRAMMINGTYPE_SPORTS;
				else 
					programType = EProgrammingType.PROGRAMMINGTYPE_UNKNOWN;
				if ((programType == EProgrammingType.PROGRAMMINGTYPE_SHOW) ||
					(programType == EProgrammingType.PROGRAMMINGTYPE_EPISODE))
					seriesID = programID.substring(2, 2 + 8);
			}
		}
		return dvr.createProgramForIdentity(null, programID, programType, seriesID);
	}
	/**
	 * Mirrors startSeries for single recordings. A stop action marks only an in-progress recording
	 * complete and deletes any other. The request status is stored whenever a recording exists or
	 * is created. Without an action, the showing is rebuilt and the recording is linked to the
	 * series named by seriesID, if any.
	 */
	private DVRRecording startRecording(DVRManager dvr, Attributes attributes) {
		String seriesID = attributes.getValue("seriesID");
		String action = attributes.getValue("action");
		String status = attributes.getValue("status");
		String recordingID = attributes.getValue("internalID");
		DVRShowRecording recording = (DVRShowRecording)dvr.recordingForIdentity(recordingID, false);
		
		if ((action == null) && (status != null) && (status.startsWith("delete"))) {
			action = "delete";
		}
		if (action != null) {
			if (recording != null) {
				if (action.startsWith("delete"))
					recording.setUpdateStatus(IDVRRecording.DVRShowingStatus.DVRShowingStatusDeleted);
				else {
					if (action.startsWith("stop")) {
						if (recording.getShowingStatus() == DVRShowingStatus.DVRShowingStatusInProgress) {
							recording.setUpdateStatus(IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete);
						}
						else {
							recording.setUpdateStatus(IDVRRecording.DVRShowingStatus.DVRShowingStatusDeleted);
						}
					}
				}
				recording.setRequestStatus(status);
			}
		}
		else {
			IDVRShowing latestShowing = (recording != null) ? 
					showingForDVR(dvr, attributes, false, 
							recording.getStation(), 
							(IDVRProgram)recording.getProgram(), 
							(IDVRShowing)recording.getShowing()) :
					showingForDVR(dvr, attributes, false, null, null, null);
			DVRSeriesRecording series = null;

			if (seriesID != null)
				series = (DVRSeriesRecording)dvr.recordingForIdentity(seriesID, true);
			if (recording == null) {
				recording = new DVRShowRecording(dvr, recordingID, 
						(DVRShowing)latestShowing, 
						optionsFromAttributes(null, attributes), 
						series);
				recording.setRequestStatus(status);
			}
			else {
				// showingForDVR returns the recording's own showing when it has one, so a
				// different object means a new showing was built and must be attached.
				if (recording.getShowing() != latestShowing)
					recording.setShowing(latestShowing);
				recording.setUpdateOptions(optionsFromAttributes(null, attributes));
				recording.setRequestStatus(status);
				// A recording that moves to another series is pointed at it and added to that
				// series' scheduled episodes; this code does not change the previous series.
				if ((series != null) && (series != recording.getSeriesRecording())) {
					recording.setSeriesRecording(series);
					series.addScheduledEpisode(recording);
				}
			}
			// Every update without an action resets the status: a status starting with "recorded"
			// means complete, and anything else, null included, means none.
			if ((status != null) && status.startsWith("recorded"))
				recording.setUpdateStatus(IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete);
			else
				recording.setUpdateStatus(IDVRRecording.DVRShowingStatus.DVRShowingStatusNone);
			
		}
		return recording;
	}
	/**
	 * Parses with the DVR's shared formatter into a UTC calendar. A null input yields null, and so
	 * does a ParseException after its stack trace is printed. The formatter's own time zone
	 * decides how the text is read; the calendar zone only affects field access.
	 */
	private Calendar parseCalendar(SimpleDateFormat xmlFormatter, String date) {
		GregorianCalendar result = null;
		if (date == null) return null;
		result = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		try {
			result.setTime(xmlFormatter.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}
	/**
	 * Copies name, callsign and affiliation as given. Any suspended or visible value other than
	 * "false", ignoring case, counts as true. Both attributes must be present, because
	 * compareToIgnoreCase is called on them directly.
	 */
	private void setStation(IStationChannel station, Attributes attributes) {
		station.setName(attributes.getValue("name"));
		station.setCallsign(attributes.getValue("callsign"));
		station.setAffiliation(attributes.getValue("affiliation"));

		String isBlocked = attributes.getValue("suspended");
		station.setBlocked(isBlocked.compareToIgnoreCase("false") != 0);
		station.setSuspended(false);
		String isVisible = attributes.getValue("visible");
		station.setVisible(isVisible.compareToIgnoreCase("false") != 0);
		station.setTunable(true);
	}
	/**
	 * Parses channel as "major" or "major.minor"; for example "7.2" gives 7 and 2, and "7" gives 7
	 * and 0. It then finds or creates the station in the Moxi's loading lineup. A lineup key
	 * applies all station details, a favorite key only sets the favorite flag, and any other key
	 * only makes sure the station exists.
	 */
	private IMoxi startStation(Attributes attributes, IMoxi moxi) {
		String key = attributes.getValue("key");
		String sourceID = attributes.getValue("sourceID");
		String channel = attributes.getValue("channel");
		Integer channelNumber = null;
		Integer subChannel = null;
		int dot = channel.indexOf(".");
		if (dot != -1) {
			channelNumber = Integer.parseInt(channel.substring(0, dot));
			subChannel = Integer.parseInt(channel.substring(dot + 1, channel.length()));
		}
		else {
			channelNumber = Integer.parseInt(channel);
			subChannel = 0;
		}
		Map<String, IStationBase> lineup = moxi.getLoadingLineup();
		// The identity uses sourceID, the major number and 0, and a new station is built from the
		// same three values, so lookup and creation agree.
		String stationKey = StationChannel.stationIdentity(sourceID, channelNumber, 0);
		IStationChannel station = (IStationChannel)lineup.get(stationKey);
		if (station == null) {
			station = new StationChannel(sourceID, channelNumber, 0);
			lineup.put(stationKey, station);
		}
		if (key.equalsIgnoreCase("guide.station.lineup")) {
			setStation(station, attributes);
			station.setTunable(true);
		}
		else if (key.equalsIgnoreCase("guide.station.favorite")) {
			if (LogManager.isDebug())
				Log.d(TAG, "startStation setStation true major=" + station.getMajorChannelNumber());
			station.setFavorite(true);
		}	
		return moxi;
	}
}
