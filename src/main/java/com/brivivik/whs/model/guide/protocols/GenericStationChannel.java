/*
 * Models one guide station (a channel) and holds its identity, its display and user flags and its
 * streaming attributes. Identity is the id string joined with the channel number, for example
 * "12345 (7.1)", and isEqualToStation matches stations by that text. Three orderings are provided:
 * channel number then name, name then channel number, or whatever GuideManager applies. A
 * per-station attribute row is saved to a local SQLite table keyed by id and major channel.
 * Streamability combines shared-preference entitlements, development overrides, the platform
 * string, a registered streaming service and network reachability.
 */
package com.brivivik.whs.model.guide.protocols;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.model.guide.img.StationIconRequestProvider;
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.util.StringFormatters;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.network.Reachability;
import com.brivivik.whs.util.player.StreamingServiceManager;
import com.brivivik.whs.util.preferences.Development;

import java.util.Locale;

public abstract class GenericStationChannel implements IGenericStationChannelBase
{
    /**
     * Null until a subclass assigns it; nothing in this class sets it.
     */
    protected IStationBase.EStationAccess _access;
    /**
     * Starts as the basic tier, so isPPV stays false until a subclass changes the tier.
     */
    protected IStationBase.EStationServiceTier _serviceTier = IStationBase.EStationServiceTier.STATION_SERVICETIER_BASIC;
    /**
     * Numeric form of _tmsidString, parsed in the public constructors; the protected constructor
     * sets it to -1.
     */
    protected int _tmsid;
    protected String _tmsidString;
    /**
     * Only the three-argument constructor builds this; isEqualToStation compares it as text, so
     * stations with the same id and channel number count as equal.
     */
    protected String _identity;
    protected String _name;
    /**
     * Filled lazily by getSortableName from _visibleName and then kept; it is not recomputed if
     * _visibleName changes later.
     */
    protected String _sortableName;
    protected String _visibleName;
    protected String _affiliation;
    protected String _countries;
    /**
     * Channel number parts; a minor of 0 means "no sub-number" when formatting, so 7 with minor 0
     * prints as "7".
     */
    protected int _majorChannelNumber;
    protected int _minorChannelNumber;
    protected String _callsign;
    protected boolean _favorite;
    protected boolean _tunable;
    protected boolean _userHidden;
    protected boolean _typeHidden;
    protected boolean _subscribed;
    /**
     * Backs isHD and setHD.
     */
    protected boolean _hdShowings;
    protected boolean _suspended;
    protected boolean _visible;
    protected boolean _blocked;

    protected String _streamUrl;
    /**
     * Read as an ordinal of IStreamable.EStreamableGeoRestrictions in isLocationValid, where -1
     * means no restriction is known and the location check fails.
     */
    protected int _streamable;
    /**
     * Searched by substring in isPlatformSupported for "androidphone" or "androidtablet".
     */
    protected String _platforms;
    /**
     * Three WAN flags, each tri-state: -1 defers to a shared preference, 1 allows, any other value
     * denies.
     */
    protected int _canStreamWanLive;
    protected int _canStreamWanDvrInprogress;
    protected int _canStreamWanDvrComplete;

    /**
     * Sets neutral defaults for subclasses. The public constructors do not chain here, so they
     * leave _visible false and the three WAN flags at 0 instead of -1.
     */
    protected GenericStationChannel()
    {
        _tmsid = -1;
        _tmsidString = null;
        _identity = null;
        _majorChannelNumber = -1;
        _minorChannelNumber = 0;
        _callsign = null;
        _tunable = false;
        _subscribed = false;
        _visible = true;
        _canStreamWanLive = -1;
        _canStreamWanDvrInprogress = -1;
        _canStreamWanDvrComplete = -1;
    }

    /**
     * Integer.parseInt throws NumberFormatException for a null or non-numeric id. This constructor
     * leaves _identity and the channel numbers unset.
     */
    public GenericStationChannel(String tmsidString)
    {
        _tmsidString = tmsidString;
        _tmsid = Integer.parseInt(tmsidString);
    }

    /**
     * For example ("12345", 7, 1) stores 12345, 7 and 1 and builds the identity "12345 (7.1)";
     * with minor 0 the identity is "12345 (7)".
     */
    public GenericStationChannel(String tmsidString, int majorChannelNumber, int minorChannelNumber)
    {

        _tmsidString = tmsidString;
        _tmsid = Integer.parseInt(tmsidString);
        _majorChannelNumber = majorChannelNumber;
        _minorChannelNumber = minorChannelNumber;
        _identity = stationIdentity(_tmsidString, majorChannelNumber, minorChannelNumber);
    }

    /**
     * Builds a one-line summary: the channel number, then callsign and visible name only when
     * non-null, then four state words, for example "7.1 tunable hidden non-favorite accessible".
     */
    public String getDescription()
    {
        StringBuffer buffer = new StringBuffer(100);

        buffer.append(getFullChannelNumber());
        if (_callsign != null)
        {
            buffer.append(String.format(" %s", _callsign));
        }
        if (_visibleName != null)
        {
            buffer.append(String.format(" %s", _visibleName));
        }
        buffer.append(_tunable ? " tunable" : " untunable");
        buffer.append(_visible ? " visible" : " hidden");
        buffer.append(_favorite ? " favorite" : " non-favorite");
        buffer.append(_blocked ? " blocked" : " accessible");

        return buffer.toString();
    }

    @Override
    public boolean isEqualToStation(IStationBase other)
    {
        // Matching the same instance returns early; otherwise the two identity texts must be
        // equal.
        return other == this || _identity.contentEquals(other.getIdentity());
    }
    /* ------------------- Comparing -------------------*/
    /**
     * Comparison using the guide's current station sort setting.
     *
     * @param other The other station to be compared with.
     * @return The comparison result.
     */
    @Override
    public int compareWithSetting(IStationBase other)
    {
        // Defers to GuideManager so that every station is ordered by the same guide-wide sort
        // setting.
        return GuideManager.compareStation(this, other);
    }

    /**
     * @param other the other station to be compared.
     * @return A negative integer, zero, or a positive integer as this object is less than,
     * equal to, or greater than the specified object.
     */
    @Override
    public int compare(IStationBase other)
    {
        // Channel number decides first; names break ties only between equal numbers.
        int result = 0;
        if (other != this)
        {
            result = compareChannelNumber(other);

            if (result == 0)
            {
                // A station with no sortable name ranks after one that has a name, and two
                // nameless stations compare equal.
                if (getSortableName() == null && other.getSortableName() == null)
                {
                    result = 0;
                } else if (getSortableName() == null)
                {
                    result = 1;
                } else if (other.getSortableName() == null)
                {
                    result = -1;
                } else
                {
                    // Both names are lower-cased in the default locale, so "news" and "News" tie.
                    result = getSortableName().toLowerCase(Locale.getDefault()).compareTo(other.getSortableName().toLowerCase(Locale.getDefault()));
                }
            }
        }
        return result;
    }

    /**
     * This will grab the channel number and form a comparison based on that. The major number is
     * compared first; the minor number decides only when the major numbers are equal.
     *
     * @param other The other station object to compare.
     * @return 1 if this station's number is lower, -1 if it is higher, 0 if the same.
     */
    @Override
    public int compareChannelNumber(IStationBase other)
    {
        int result = 0;
        if (this != other)
        {
            int minorResult = 0;
            // The minor result is worked out up front but only used when the majors match. For
            // example, 7.1 against 5.2 gives -1 because 7 > 5, and 7.1 against 7.2 gives 1.
            minorResult = _minorChannelNumber < other.getMinorChannelNumber() ? 1 : minorResult;
            minorResult = _minorChannelNumber > other.getMinorChannelNumber() ? -1 : minorResult;
            // A positive result means this station sorts after the other. With this method as the
            // comparator, channel 7 therefore comes before channel 5.
            if (_majorChannelNumber < other.getMajorChannelNumber())
            {
                result = 1;
            } else if (_majorChannelNumber > other.getMajorChannelNumber())
            {
                result = -1;
            } else
            {
                result = minorResult;
            }
        }
        return result;
    }

    /**
     * This compares the name, if the names are the same, it will compare the channel.
     *
     * @param other the other station to be compared.
     * @return A negative integer, zero, or a positive integer as this object is less than,
     * equal to, or greater than the specified object.
     */
    @Override
    public int compareByName(IStationBase other)
    {
        // Mirror of compare: name first (case-insensitive, nameless last), then
        // compareChannelNumber when the names tie. For example "News" on 9 against "news" on 4
        // ties on name and falls to the channel rule.
        int result = 0;

        if (this != other)
        {
            if (getSortableName() == null && other.getSortableName() == null)
            {
                result = 0;
            } else if (getSortableName() == null)
            {
                result = 1;
            } else if (other.getSortableName() == null)
            {
                result = -1;
            } else
            {
                result = getSortableName().toLowerCase(Locale.getDefault()).compareTo(other.getSortableName().toLowerCase(Locale.getDefault()));
            }

            if (result == 0)
            {
                result = compareChannelNumber(other);
            }

        }
        return result;
    }

    /* ------------------- Accessing -------------------*/
    @Override
    public String getIdentity()
    {
        return _identity;
    }

    @Override
    public int getTmsid()
    {
        return _tmsid;
    }

    @Override
    public String getTmsidString()
    {
        return _tmsidString;
    }

    @Override
    public int getMajorChannelNumber()
    {
        return _majorChannelNumber;
    }

    @Override
    public int getMinorChannelNumber()
    {
        return _minorChannelNumber;
    }

    @Override
    public String getCallsign()
    {
        return _callsign;
    }

    @Override
    public void setCallsign(String callsign)
    {
        this._callsign = callsign;
    }

    @Override
    public String getFullChannelNumber()
    {
        // Formats through the same helper as identity building, so display and identity agree on
        // "7" against "7.1".
        return fullNumberForMajor(_majorChannelNumber, _minorChannelNumber);
    }

    @Override
    public IStationBase.EStationServiceTier getServiceTier()
    {
        return _serviceTier;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public void setName(String name)
    {
        this._name = name;
    }

    @Override
    public String getSortableName()
    {
        // Computed once from _visibleName through StringFormatters.stripArticles. A subclass that
        // changes _visibleName must also clear this cache, or the sort keeps using the old name.
        if (_sortableName == null)
        {
            _sortableName = StringFormatters.stripArticles(_visibleName);
        }
        return _sortableName;
    }

    @Override
    public String getVisibleName()
    {
        return _visibleName;
    }

    @Override
    public String getAffiliation()
    {
        return _affiliation;
    }

    @Override
    public IStationBase.EStationAccess getAccess()
    {
        return _access;
    }

    @Override
    public boolean isTunable()
    {
        return _tunable;
    }

    @Override
    public void setTunable(boolean tunable)
    {
        this._tunable = tunable;
    }

    @Override
    public void setSubscribed(boolean subscribed)
    {
        this._subscribed = subscribed;
    }

    @Override
    public boolean isSuspended()
    {
        return _suspended;
    }

    @Override
    public void setSuspended(boolean suspended)
    {
        this._suspended = suspended;
    }

    @Override
    public boolean isVisible()
    {
        return _visible;
    }

    @Override
    public void setVisible(boolean visible)
    {
        this._visible = visible;
    }

    @Override
    public boolean isBlocked()
    {
        return _blocked;
    }

    @Override
    public void setBlocked(boolean blocked)
    {
        this._blocked = blocked;
    }

    @Override
    public boolean isHD()
    {
        return _hdShowings;
    }

    @Override
    public void setHD(boolean isHD)
    {
        this._hdShowings = isHD;
    }

    @Override
    public boolean isPPV()
    {
        // Pay-per-view status comes only from the service tier, not from a separate flag.
        return _serviceTier == IStationBase.EStationServiceTier.STATION_SERVICETIER_PAYPERVIEW;
    }

    @Override
    public boolean isFavorite()
    {
        return _favorite;
    }

    @Override
    public void setFavorite(boolean favorite)
    {
        this._favorite = favorite;
    }

    /* Typesetting - determine hide or not based on certain properties -- this can be used to filter a specific type or types of stations */
    @Override
    public boolean isTypeHidden()
    {
        return _typeHidden;
    }

    @Override
    public void setTypeHidden(boolean isTypeHidden)
    {
        this._typeHidden = isTypeHidden;
    }

    @Override
    public boolean isUserHidden()
    {
        return _userHidden;
    }

    @Override
    public void setUserHidden(boolean hidden)
    {
        _userHidden = hidden;
    }

    @Override
    public boolean isHidden()
    {
        // Either flag hides the station. setHidden changes only the user flag, so a type-hidden
        // station stays hidden.
        return _userHidden || _typeHidden;
    }

    @Override
    public void setHidden(boolean hidden)
    {
        setUserHidden(hidden);
    }


    @Override
    public void setStreamable(int streamable)
    {
        _streamable = streamable;
    }

    @Override
    public int getStreamable()
    {
        return _streamable;
    }

    @Override
    public void setStreamUrl(String streamUrl)
    {
        _streamUrl = streamUrl;
    }

    @Override
    public String getStreamUrl(boolean overrideChannel)
    {
        // With override on, a missing URL is replaced by the live-TV template from preferences.
        // "%tmsid%" and "%channel%" are then substituted, and the result is written back to
        // _streamUrl. For example "live/%channel%" with major 7 becomes "live/7"; the minor number
        // is never used. A later call with override off returns that substituted value.
        if (overrideChannel)
        {
            if (_streamUrl == null)
                _streamUrl = MoxiSharedPreferences.getInstance().getString("webservice_url_livetv_stream", null);
            if (_streamUrl != null)
            {
                if (_streamUrl.contains("%tmsid%"))
                    _streamUrl = _streamUrl.replace("%tmsid%", _tmsidString);
                if (_streamUrl.contains("%channel%"))
                    _streamUrl = _streamUrl.replace("%channel%", String.valueOf(_majorChannelNumber));
            }
        }
        return _streamUrl;
    }

    @Override
    public void setPlatforms(String platforms)
    {
        _platforms = platforms;
    }

    @Override
    public void setCountries(String countries)
    {
        this._countries = countries;
    }

    @Override
    public void setStreamWanLive(int streamWanLive)
    {
        _canStreamWanLive = streamWanLive;
    }

    @Override
    public int getStreamWanLive()
    {
        return _canStreamWanLive;
    }

    @Override
    public boolean isStreamableWanLive()
    {
        // -1 means the channel gives no answer, so the shared preference decides (false if
        // absent); otherwise only 1 means streamable.
        if (_canStreamWanLive == -1)
            return MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_wan_live", false);
        else
            return _canStreamWanLive == 1;
    }

    @Override
    public void setStreamWanDvrInprogress(int streamWanDvrInprogress)
    {
        _canStreamWanDvrInprogress = streamWanDvrInprogress;

    }

    @Override
    public int getStreamWanDvrInprogress()
    {
        return _canStreamWanDvrInprogress;
    }

    @Override
    public boolean isStreamableWanDvrInprogress()
    {
        // Same tri-state rule as isStreamableWanLive, using the in-progress recording preference.
        if (_canStreamWanDvrInprogress == -1)
            return MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_wan_dvr_inprogress", false);
        else
            return _canStreamWanDvrInprogress == 1;
    }

    @Override
    public void setStreamWanDvrComplete(int streamWanDvrComplete)
    {
        _canStreamWanDvrComplete = streamWanDvrComplete;
    }

    @Override
    public int getStreamWanDvrComplete()
    {
        return _canStreamWanDvrComplete;
    }

    @Override
    public boolean isStreamableWanDvrComplete()
    {
        // Same tri-state rule, using the completed recording preference.
        if (_canStreamWanDvrComplete == -1)
            return MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_wan_dvr_complete", false);
        else
            return _canStreamWanDvrComplete == 1;
    }

    /* ------------------- Static -------------------*/
    public static String fullNumberForMajor(int major, int minor)
    {
        // Locale.ROOT keeps the digits and the dot independent of the device locale: (7, 1) gives
        // "7.1" and (7, 0) gives "7".
        return minor != 0 ? String.format(Locale.ROOT, "%d.%d", major, minor) : String.valueOf(major);
    }

    public static String stationName(String name, int major, int minor)
    {
        // Display label such as "Name (7.1)"; the builder capacity is only an initial size.
        return new StringBuilder(12).append(name).append(" (").append(fullNumberForMajor(major, minor)).append(")").toString();
    }

    public static String stationIdentity(String tmsid, int major, int minor)
    {
        // Builds the same form the three-argument constructor stores, for example "12345 (7)" when
        // minor is 0.
        return new StringBuilder(12).append(tmsid).append(" (").append(fullNumberForMajor(major, minor)).append(")").toString();
    }

    /**
     * Text variant for callers holding strings. A null minor gives "12345 (7)", but a minor of "0"
     * gives "12345 (7.0)", which will not match the integer form.
     */
    public static String stationIdentity(String tmsid, String major, String minor)
    {
        StringBuilder bob = new StringBuilder(20);
        bob.append(tmsid).append(" (").append(major);
        if (minor != null)
            bob.append(".").append(minor);
        bob.append(")");
        return bob.toString();
    }

    /* ------------------- Bitmaps -------------------*/
    @Override
    public Bitmap getLogo()
    {
        return getStationLogo();
    }

    @Override
    public Bitmap getStationLogo()
    {
        // The icon key uses only the id and major number, so sub-channels 7.1 and 7.2 of the same
        // id share one cached bitmap.
        return ImageCache.getInstance().getBitmap(StationIconRequestProvider.getStationIconId(getTmsidString(), String.valueOf(getMajorChannelNumber())),
                ImageCache.ImageType.STATION);
    }

    /**
     * Local table of per-station attributes. The minor channel is not a column, so rows are keyed
     * by station id and major channel only.
     */
    public static final String DB_TABLE_NAME = "station_major_attribute";
    public static final String DB_COLUMN_STATION_ID = "station_id";
    public static final String DB_COLUMN_MAJOR_CHANNEL = "major_channel";
    public static final String DB_COLUMN_HIDDEN = "hidden";
    public static final String DB_COLUMN_USER_HIDDEN = "user_hidden";
    public static final String DB_COLUMN_FAVORITE = "favorite";
    public static final String DB_COLUMN_BLOCKED = "blocked";
    public static final String DB_COLUMN_SUSPENDED = "suspended";
    public static final String DB_COLUMN_VISIBLE = "visible";
    public static final String DB_COLUMN_TUNABLE = "tunable";

    /**
     * ON CONFLICT IGNORE silently drops a second row for the same id and major channel instead of
     * raising an error.
     */
    private static final String DB_TABLE_CREATE = "CREATE TABLE "
            + DB_TABLE_NAME
            + " (" + DB_COLUMN_STATION_ID + " TEXT NOT NULL,"  //station_id
            + DB_COLUMN_MAJOR_CHANNEL + " INTEGER NOT NULL,"  //major_channel
            + DB_COLUMN_HIDDEN + " INTEGER,"  //hidden
            + DB_COLUMN_USER_HIDDEN + " INTEGER,"  //user_hidden
            + DB_COLUMN_FAVORITE + " INTEGER,"  //favorite
            + DB_COLUMN_BLOCKED + " INTEGER,"  //blocked
            + DB_COLUMN_SUSPENDED + " INTEGER,"  //suspended
            + DB_COLUMN_VISIBLE + " INTEGER,"  //visible
            + DB_COLUMN_TUNABLE + " INTEGER,"  //tunable
            + "UNIQUE" + " (" + DB_COLUMN_STATION_ID + ", " + DB_COLUMN_MAJOR_CHANNEL + ") ON CONFLICT IGNORE)";  //unique
    /**
     * Index on major_channel alone, separate from the unique pair.
     */
    public static final String DB_INDEX_STATION_MAJOR_NAME = "ik_sma_" + DB_COLUMN_MAJOR_CHANNEL;
    public static final String DB_INDEX_STATION_MAJOR_CREATE = "CREATE INDEX " + DB_INDEX_STATION_MAJOR_NAME + " ON " + DB_TABLE_NAME + " (" + DB_COLUMN_MAJOR_CHANNEL + ")";

    private static final String DB_TABLE_DROP = "DROP TABLE IF EXISTS " + DB_TABLE_NAME;
    private static final String DB_INDEX_STATION_MAJOR_DROP = "DROP INDEX IF EXISTS " + DB_INDEX_STATION_MAJOR_NAME;

    /**
     * Nine placeholders in table column order; insertDB supplies values in exactly that order, so
     * adding a column means changing both.
     */
    public static final String DB_INSERT =
            "INSERT OR IGNORE INTO " + DB_TABLE_NAME + " VALUES (?,?,?,?,?,?,?,?,?)";

    public static final String DB_SELECT_ALL =
            "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + DB_COLUMN_STATION_ID + " = ? " + " AND " + DB_COLUMN_MAJOR_CHANNEL + " = ? ";

    /**
     * Does not touch blocked; that column is written only by an insert or by DB_UPDATE_PC_STATUS.
     */
    public static final String DB_UPDATE =
            "UPDATE " + DB_TABLE_NAME + " SET " + DB_COLUMN_HIDDEN + " = ?, " + DB_COLUMN_USER_HIDDEN + " = ?, " + DB_COLUMN_FAVORITE + " = ?, " + DB_COLUMN_SUSPENDED + " = ?, " + DB_COLUMN_VISIBLE + " = ?, " + DB_COLUMN_TUNABLE + " = ? " + " WHERE " + DB_COLUMN_STATION_ID + " = ?" + " AND " + DB_COLUMN_MAJOR_CHANNEL + " = ? ";

    public static final String DB_UPDATE_PC_STATUS =
            "UPDATE " + DB_TABLE_NAME + " SET " + DB_COLUMN_BLOCKED + " = ? " + " WHERE " + DB_COLUMN_STATION_ID + " = ?" + " AND " + DB_COLUMN_MAJOR_CHANNEL + " = ? ";

    /**
     * Prefix only: the caller appends one or more value tuples in column order.
     */
    public static final String DB_BULK_INSERT = "INSERT OR IGNORE INTO " + DB_TABLE_NAME + " VALUES ";
    /**
     * Ends at the station id column, so the caller must append the condition (for example an IN
     * list) and bind the blocked value first.
     */
    public static final String DB_BULK_UPDATE_PC_STATUS = "UPDATE " + DB_TABLE_NAME + " SET " + DB_COLUMN_BLOCKED + " = ?" + " WHERE " + DB_COLUMN_STATION_ID;

    public static final String COLUMN_TUNABLE = "attr_tunable";
    public static final String COLUMN_VISIBLE = "attr_visible";
    public static final String COLUMN_HIDDEN = "attr_hidden";
    public static final String COLUMN_USER_HIDDEN = "attr_user_hidden";
    public static final String COLUMN_FAVORITE = "attr_favorite";
    public static final String COLUMN_ACCOUNT_SUBSCRIBED = "attr_subscribed";
    public static final String COLUMN_BLOCKED = "attr_blocked";
    public static final String COLUMN_SUSPENDED = "attr_suspended";
    public static final String COLUMN_PLATFORMS = "attr_platforms";
    public static final String COLUMN_STREAM_URL = "attr_stream_url";
    public static final String COLUMN_STREAMABLE = "attr_streamable";
    public static final String COLUMN_STREAM_LIVE = "attr_stream_wan_live";
    public static final String COLUMN_STREAM_COMPLETE = "attr_stream_wan_dvr_complete";
    public static final String COLUMN_STREAM_INPROGRESS = "attr_stream_wan_dvr_inprogress";

    /**
     * The table comes before the index because the index refers to it.
     */
    public static String[] getCreateTableDB()
    {
        return new String[]{DB_TABLE_CREATE, DB_INDEX_STATION_MAJOR_CREATE};
    }

    public static String[] getDropTableDB()
    {
        return new String[]{DB_TABLE_DROP, DB_INDEX_STATION_MAJOR_DROP};
    }

    /**
     * Checks for an existing row by id and major channel and then inserts or updates. Either
     * branch returns _identity. A null cursor is treated as "not found", and the INSERT OR IGNORE
     * then does nothing if the row does exist.
     */
    @Override
    public String upsertLocalDB(ISQLiteManager db)
    {
        String identity = _identity;
        boolean found = false;

        // Arguments are bound as strings, including the major number.
        Cursor cursor = db.query(ISQLiteManager.DatabaseSelector.DatabaseLocal, DB_SELECT_ALL, new String[]{_tmsidString, String.valueOf(_majorChannelNumber)});

        if (cursor != null)
        {
            found = cursor.moveToFirst();
            cursor.close();
        }

        if (!found)
        {
            identity = insertDB(db);
        } else
        {
            identity = updateDB(db);
        }

        return identity;
    }

    private String insertDB(ISQLiteManager db)
    {
        // The hidden column stores the combined isHidden result, while user_hidden stores only the
        // user flag. Booleans are stored as 1 or 0.
        db.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, DB_INSERT, new Object[]{_tmsidString, _majorChannelNumber, (this.isHidden() ? 1 : 0), (_userHidden ? 1 : 0), (_favorite ? 1 : 0), (_blocked ? 1 : 0), (_suspended ? 1 : 0), (_visible ? 1 : 0), (_tunable ? 1 : 0)});
        return _identity;
    }

    private String updateDB(ISQLiteManager db)
    {
        // Value order follows DB_UPDATE's placeholders: six flags, then the two key values.
        db.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, DB_UPDATE, new Object[]{(this.isHidden() ? 1 : 0), (_userHidden ? 1 : 0), (_favorite ? 1 : 0), (_suspended ? 1 : 0), (_visible ? 1 : 0), (_tunable ? 1 : 0), _tmsidString, _majorChannelNumber});
        return _identity;
    }

    /**
     * Parental-control save. A missing row is inserted whole, which also stores blocked. An
     * existing row has only its blocked column changed, leaving the other attributes as stored.
     */
    @Override
    public String updatePCStatusDB(ISQLiteManager db)
    {
        String identity = _identity;
        boolean found = false;

        Cursor cursor = db.query(ISQLiteManager.DatabaseSelector.DatabaseLocal, DB_SELECT_ALL, new String[]{_tmsidString, String.valueOf(_majorChannelNumber)});

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                found = true;
            }
            cursor.close();
        }

        if (!found)
        {
            identity = insertDB(db);
        } else
        {
            // Values are the blocked flag, then the id and major channel for the WHERE clause.
            db.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, DB_UPDATE_PC_STATUS, new Object[]{(_blocked ? 1 : 0), _tmsidString, _majorChannelNumber});
        }

        return identity;
    }

    @Override
    public boolean isStreamable()
    {
        // && binds tighter than ||. Entitlement, subscription and a streaming service are always
        // required, and then either the development override or both platform and location must
        // pass.
        return isEntitled() && isSubscribed() && hasStreamingService()
                && (MoxiSharedPreferences.getInstance().isDevelopment() && Development.getInstance().getDisableStreamingCheck()
                || isPlatformSupported() && isLocationValid());
    }

    @Override
    public boolean isEntitled()
    {
        // Entitlement is app-wide, read from a preference that defaults to false; it does not vary
        // by station.
        return MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_android", false);
    }

    @Override
    public boolean isPlatformSupported()
    {
        boolean result = false;
        // In development mode with the streaming check disabled, every platform passes.
        if (MoxiSharedPreferences.getInstance().isDevelopment() && Development.getInstance().getDisableStreamingCheck())
        {
            result = true;
        } else
        {
            String platforms = getPlatforms();
            if (!TextUtils.isEmpty(platforms))
            {
                // A substring test on the platform list. For example "androidphone,ios" passes on
                // a phone but fails on a tablet, and an empty or null list always fails.
                if (MoxiDefaults.defaults().isPhone())
                {
                    result = platforms.contains("androidphone");
                } else
                {
                    result = platforms.contains("androidtablet");
                }
            }
        }
        return result;
    }

    @Override
    public boolean isLicensed()
    {
        return true;
    }

    @Override
    public String getPlatforms()
    {
        return _platforms;
    }

    @Override
    public boolean hasStreamingService()
    {
        return getStreamingService() != null;
    }

    @Override
    public IStreamingService getStreamingService()
    {
        return StreamingServiceManager.getInstance().serviceForStation(this);
    }

    @Override
    public boolean isLocationValid()
    {
        boolean result = false;
        // In development mode, either the on-network or the streaming override skips the whole
        // location check.
        boolean disableCheck = MoxiSharedPreferences.getInstance().isDevelopment() && (Development.getInstance().getDisableOnNetworkCheck() || Development.getInstance().getDisableStreamingCheck());
        Reachability reachability = Reachability.getInstance();
        boolean reachable = reachability.isReachable();

        if (disableCheck)
        {
            result = true;
        } else if (getStreamable() != -1 && reachable)
        {
            // The stored value is used as the enum ordinal, so any value outside the enum's range
            // throws ArrayIndexOutOfBoundsException.
            IStreamable.EStreamableGeoRestrictions type = IStreamable.EStreamableGeoRestrictions.values()[this.getStreamable()];

            switch (type)
            {
                case STREAMABLE_IN_COUNTRY:
                {
                    String geoCountry = reachability.getCountry();
                    String countries = getCountries();

                    boolean geoCheck;
                    // The country list is searched for a comma followed by the current country, so
                    // each entry needs a leading comma. For example ",US,CA" matches "CA". If
                    // either string is empty, reachability's own in-country test is used instead.
                    if (countries != null && countries.length() > 0 && geoCountry != null && geoCountry.length() > 0)
                    {
                        geoCheck = this.getCountries().contains("," + geoCountry);
                    } else
                    {
                        geoCheck = reachability.isInCountry();
                    }

                    if (geoCheck)
                    {
                        result = true;
                    }
                }
                break;

                case STREAMABLE_IN_HOME_OR_ON_NETWORK:
                {
                    // Home or network presence is enough. Otherwise the isOnMGWiFi check applies
                    // only when the "mobile_mp_supported" preference is on.
                    if (reachability.isInHome() || reachability.isInNetwork())
                    {
                        result = true;
                    } else if (MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false))
                    {
                        if (reachability.isOnMGWiFi())
                        {
                            result = true;
                        }
                    }
                }
                break;

                // A value matching none of these three cases leaves result false.
                case STREAMABLE_ANYWHERE:
                {
                    result = true;
                }
                break;
            }
        }
        return result;
    }

    @Override
    public Integer getGeoRestrictions()
    {
        // Returns the same raw value isLocationValid uses as the restriction ordinal.
        return _streamable;
    }

    @Override
    public String getCountries()
    {
        return _countries;
    }

    @Override
    public String getStreamUrl()
    {
        // The no-argument form always applies the override, so it may fill and substitute the
        // template.
        return getStreamUrl(true);
    }

    @Override
    public String getDrmType()
    {
        // No DRM type at this level, and hasDrmTypeValidation below reports no validation.
        return null;
    }

    @Override
    public boolean hasDrmTypeValidation()
    {
        return false;
    }

    @Override
    public boolean isSubscribed()
    {
        // A tunable station counts as subscribed even when the subscribed flag is false.
        return _tunable || _subscribed;
    }

    @Override
    public boolean isRecordable()
    {
        // This level treats every station as recordable and, below, as subscribable.
        return true;
    }

    @Override
    public boolean isSubscribable()
    {
        return true;
    }

    /**
     * This is used to bind the object to a cursor and will initialize the object with the data. The function
     * here is left blank so that if the Station is used as a base class, then the base class
     * has a method to run the function against.
     *
     * @param cursor The cursor containing the data.
     */
    @Override
    public void bind(Cursor cursor)
    {
    }

    @Override
    public String upsertDB(ISQLiteManager db)
    {
        // Returns null and writes nothing; local attribute saving goes through upsertLocalDB
        // instead.
        return null;
    }

    @Override
    public int getStationChannelId()
    {
        // -1 is returned by default when no station-channel id exists.
        return -1;
    }
}
