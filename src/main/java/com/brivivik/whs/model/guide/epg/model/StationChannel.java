/*
 * Holds one station/channel row bound from a cursor, and also builds SQL WHERE fragments for
 * station queries. bind fills the ids, names, a derived visible name, the access type, the
 * attribute flags and the streaming capability values from sc_- and attr_-prefixed columns.
 * calcSelection writes its clauses with attr_ and sc_ column names. calcStationSelection builds a
 * similar clause with the bare station column names. Both read the preference and parental-control
 * singletons each time they are called, so the same arguments can give different SQL.
 * calcHiddenSums walks a cursor and moves its position, so callers must reposition the cursor
 * after it.
 */
package com.brivivik.whs.model.guide.epg.model;

import android.database.Cursor;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.protocols.GenericStationChannel;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.GuideLabels;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.db.query.SearchQuery;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

import java.util.ArrayList;
import java.util.List;

public class StationChannel extends GenericStationChannel implements IStationChannel, ICursorData {
    // Database columns
    public static final String COLUMN_STATION_CH_ID = "sc_id";
    public static final String COLUMN_STATION_ID = "sc_station_id";
    public static final String COLUMN_MAJOR_CHANNEL = "sc_major_channel";
    public static final String COLUMN_CH_NAME = "sc_channel_name";
    public static final String COLUMN_CL_SERVICE_TIER = "sc_cl_service_tier";
    public static final String COLUMN_CALL_SIGN = "sc_call_sign";
    public static final String COLUMN_AFFILIATION = "sc_channel_affiliation";
    public static final String COLUMN_HIGHDEFINITION = "sc_highdefinition";

    /**
     * Read from sc_id by bind, with -1 passed as the default.
     */
    private int _stationChannelId;
    /**
     * Set to -1 by the no-argument constructor and replaced by bind with the cursor row index.
     */
    private int _cursorPosition;

    public StationChannel(String tmsid, int majorChannel, int minorChannel) {
        super(tmsid, majorChannel, minorChannel);
    }

    @Override
    public boolean isRecordable() {
        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance(); 
        // Recordable needs the mobile_dvr_supported preference (default false), and the channel
        // must be neither VOD access nor the music service tier.
        return prefs.getBoolean("mobile_dvr_supported", false) 
               && _access != IStationBase.EStationAccess.STATION_ACCESS_VOD && _serviceTier != IStationBase.EStationServiceTier.STATION_SERVICETIER_MUSIC;
    }
    
    public StationChannel() {
        _cursorPosition = -1;
    }

    @Override
    public int getCursorPosition() {
        return _cursorPosition;
    }

    /**
     * Builds exclusive prefix sums: entry x is the total of attr_user_hidden over rows 0 to x-1.
     * Hidden values 0,1,1,0 give [0,0,1,2]. A null cursor gives an empty list.
     * getColumnIndexOrThrow throws if the column is missing, and the cursor is left on the last
     * row.
     */
    public static ArrayList<Integer> calcHiddenSums(Cursor c) {
        int hiddenSum = 0;
        ArrayList<Integer> hiddenSums = new ArrayList<Integer>();
        if (c == null) {
            return hiddenSums;
        }
        for (int x = 0; x < c.getCount(); x++) {
            // Save off the sum values for the positions
            hiddenSums.add(hiddenSum);

            // Add up the user_hidden values so we can lookup the adjusted values later
            c.moveToPosition(x);
            hiddenSum += c.getInt(c.getColumnIndexOrThrow("attr_user_hidden"));
        }

        return hiddenSums;
    }

    /**
     * Returns a WHERE clause over attr_-prefixed columns, or an empty string when nothing applies.
     * A true filterUnsubscribed adds the subscribed/tunable restriction, and ignoreUnsubscribed
     * forces it on.
     */
    public static String calcSelection(List<IStationBase.EFilterTypes> filters, List<IStationBase.EStationServiceTier> serviceTiers, boolean ignoreUnsubscribed) {
        StringBuffer buffer = new StringBuffer();

        // The preference defaults to true, so unsubscribed stations are filtered unless the user
        // turned this off.
        boolean filterUnsubscribed = MoxiSharedPreferences.getInstance().getBoolean("mobile_filter_unsubscribed", true);
        if (ignoreUnsubscribed) {
            filterUnsubscribed = true;
        }

        // Make sure we only get subscribed or tunable stations unless they have turned off this filter
        if(filterUnsubscribed) {
            buffer.append("(");
            buffer.append("attr_subscribed=1");
            buffer.append(" OR ");
            buffer.append("attr_tunable=1");
            buffer.append(")");
        }

        // With parental controls on, blocked rows are left out, and a NULL attr_blocked counts as
        // not blocked; " AND " is needed only when the subscription clause came first.
        if (ParentalControls.getInstance().getStatus() == ParentalControls.EPCStatus.PCSTATUS_ON) {
            if (filterUnsubscribed) {
                buffer.append(" AND ");
            }
            buffer.append("(");
            buffer.append("attr_blocked=0");
            buffer.append(" OR ");
            buffer.append("attr_blocked IS NULL");
            buffer.append(")");
        }

        for (IStationBase.EFilterTypes x : filters) {
            // Each filter is joined with " AND " when any clause already exists, so filters
            // combine by intersection.
            if (buffer.length() > 0) {
                buffer.append(" AND ");
            }

            switch (x) {
            case FILTER_VISIBLE:
                buffer.append("(");
                buffer.append("attr_user_hidden=0");
                buffer.append(" OR ");
                buffer.append("attr_user_hidden IS NULL");
                buffer.append(")");
                break;
            case FILTER_FAVORITE:
                buffer.append("favorite=1");
                break;
            case FILTER_STREAMING_ONLY:
                buffer.append(SearchQuery.getStationStreamableClause());
                break;
            case FILTER_HIGH_DEFINITION:
                buffer.append("sc_highdefinition=1");
                break;
            default:
                break;
            }
        }

        StringBuffer tierBuffer = new StringBuffer();
        // INVALID tiers are skipped, and " or " goes only before valid tiers after the first, so
        // tier values 3, INVALID, 5 give "sc_cl_service_tier=3 or sc_cl_service_tier=5".
        for (IStationBase.EStationServiceTier x : serviceTiers) {
            if (tierBuffer.length() > 0 && x != IStationBase.EStationServiceTier.STATION_SERVICETIER_INVALID) {
                tierBuffer.append(" or ");
            }
            if ( x != IStationBase.EStationServiceTier.STATION_SERVICETIER_INVALID ) {
            	tierBuffer.append( "sc_cl_service_tier=" + getClServiceTierValue(x));
            }
        }
        // The OR list is put in parentheses when joined to earlier clauses so that AND does not
        // split it; for example, subscribed filtering with favorites and tier 3 gives
        // "(attr_subscribed=1 OR attr_tunable=1) AND favorite=1 and ( sc_cl_service_tier=3 )".
        if (tierBuffer.length() > 0) {
            if (buffer.length() > 0) {
                buffer.append(" and ( ").append(tierBuffer).append(" )");
            } else {
                buffer.append(tierBuffer);
            }
        }

        return buffer.toString();
    }

    /**
     * Builds a selection like calcSelection, using the station column names.
     */
    public static String calcStationSelection(List<IStationBase.EFilterTypes> filters, List<IStationBase.EStationServiceTier> serviceTiers) {
        StringBuffer buffer = new StringBuffer();

        // Make sure we only get subscribed stations, unless they've unselected the setting
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_filter_unsubscribed", true)) {
            buffer.append("((").append("subscribed").append(" = 1) ");
            if (MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false)) {
            	buffer.append(" OR (").append("tunable").append(" IS NULL OR ").append("tunable").append(" = 1)");
            }
            buffer.append(")");
        }

        if (ParentalControls.getInstance().getStatus() == ParentalControls.EPCStatus.PCSTATUS_ON) {
            if (buffer.length() > 0) {
                buffer.append(" AND ");
            }
            // A leading space is added to the blocked clause, so with no subscription clause the
            // result starts with a space.
            buffer.append(" (").append("blocked").append("=0 OR ").append("blocked").append(" IS NULL").append(")");
        }

        for (IStationBase.EFilterTypes filterType : filters) {
            if (buffer.length() > 0) {
                buffer.append(" AND ");
            }

            switch (filterType) {
            // FILTER_STREAMING_ONLY is not handled here
            case FILTER_VISIBLE:
                buffer.append("(").append("user_hidden").append("=").append(0);
                buffer.append(" OR ").append("user_hidden").append(" IS NULL").append(")");
                break;
            case FILTER_FAVORITE:
                buffer.append("favorite").append("=1");
                break;
            case FILTER_HIGH_DEFINITION:
                buffer.append("highdefinition").append("=1");
                break;
            default:
                break;
            }
        }

        StringBuffer tierBuffer = new StringBuffer();

        // Valid tiers are collected as a comma list for an IN clause; tiers 3, INVALID, 5 give
        // "cl_service_tier IN (3,5)".
        for (IStationBase.EStationServiceTier tier : serviceTiers) {
            if (tierBuffer.length() > 0 && tier != IStationBase.EStationServiceTier.STATION_SERVICETIER_INVALID) {
                tierBuffer.append(",");
            }
            if (tier != IStationBase.EStationServiceTier.STATION_SERVICETIER_INVALID) {
                tierBuffer.append(getClServiceTierValue(tier));
            }
        }

        if (tierBuffer.length() > 0) {
            if (buffer.length() > 0) {
                buffer.append(" and ( ").append("cl_service_tier").append(" IN (").append(tierBuffer).append(") )");
            } else {
                buffer.append("cl_service_tier").append(" IN (").append(tierBuffer).append(")");
            }
        }

        return buffer.toString();
    }

    private static int getClServiceTierValue(IStationBase.EStationServiceTier tier) {
        // Both selection builders use the enum's own integer value in their SQL.
        return tier.getValue();
    }

    @Override
    public void bind(Cursor cursor) {
        // Id fields are read with -1 passed as the default, and the string id mirrors the integer,
        // so a missing sc_station_id gives "-1".
        _stationChannelId = ColumnHelper.getCursorInteger(cursor, COLUMN_STATION_CH_ID, -1);
        _tmsid = ColumnHelper.getCursorInteger(cursor, COLUMN_STATION_ID, -1);
        _tmsidString = String.valueOf(_tmsid);
        _majorChannelNumber = ColumnHelper.getCursorInteger(cursor, COLUMN_MAJOR_CHANNEL, -1);
        // The identity is built from the station id string and the major channel, with the minor
        // channel fixed at 0.
        _identity = GenericStationChannel.stationIdentity(_tmsidString, _majorChannelNumber, 0);
        _name = ColumnHelper.getCursorString(cursor, COLUMN_CH_NAME, null);
        _callsign = ColumnHelper.getCursorString(cursor, COLUMN_CALL_SIGN, null);
        _affiliation = ColumnHelper.getCursorString(cursor, COLUMN_AFFILIATION, null);

        // Prefix the name with the affiliate label, unless the label equals the name
        String aStationLabel = null;
        if (_affiliation != null) {
            // The search for "affiliate" ignores case, but the label is cut from the original
            // text; for "NBC Affiliate" and name "KXYZ" the visible name becomes "NBC - KXYZ",
            // while a name of "NBC" keeps just "NBC".
            int affiliateStringPos = _affiliation.toLowerCase().indexOf("affiliate");
            if (affiliateStringPos != -1) {
                aStationLabel = _affiliation.substring(0, affiliateStringPos).trim();
            }
            if (aStationLabel != null && aStationLabel.equals(_name)) {
                aStationLabel = null;
            }
        }
        _visibleName = aStationLabel != null ? String.format("%s - %s", aStationLabel, _name) : _name;
        // A visible name ending in " feed" (any case) is replaced by the call sign, which can be
        // null.
        if (_visibleName != null && _visibleName.toLowerCase().endsWith(" feed")) {
            _visibleName = _callsign;
        }

        _hdShowings = ColumnHelper.getCursorBoolean(cursor, COLUMN_HIGHDEFINITION, false);
        _serviceTier = IStationBase.EStationServiceTier.get(ColumnHelper.getCursorInteger(cursor, COLUMN_CL_SERVICE_TIER, 0));
        // Access starts as standard; list index i of GuideLabels.getAccessTypes maps to
        // EStationAccess.values()[i]. The break leaves only the inner loop, so when several groups
        // match the lowercased name, the last matching group wins.
        _access = IStationBase.EStationAccess.STATION_ACCESS_STANDARD;
        List<List<String>> supportedAccessTypes = GuideLabels.getAccessTypes();
        if (_visibleName != null) {
            String visibleName = _visibleName.toLowerCase();
            for (int i = 0; i < supportedAccessTypes.size(); i++) {
                for (String s : supportedAccessTypes.get(i)) {
                    if (visibleName.contains(s)) {
                        _access = IStationBase.EStationAccess.values()[i];
                        break;
                    }
                }
            }
        }

        // Each flag falls back to false except visible, which defaults to true.
        _userHidden = ColumnHelper.getCursorBoolean(cursor, "attr_user_hidden", false);
        _favorite = ColumnHelper.getCursorBoolean(cursor, "attr_favorite", false);
        _blocked = ColumnHelper.getCursorBoolean(cursor, "attr_blocked", false);
        _suspended = ColumnHelper.getCursorBoolean(cursor, "attr_suspended", false);
        _visible = ColumnHelper.getCursorBoolean(cursor, "attr_visible", true);
        _tunable = ColumnHelper.getCursorBoolean(cursor, "attr_tunable", false);
        _subscribed = ColumnHelper.getCursorBoolean(cursor, "attr_subscribed", false);
        // Streamable and the WAN streaming capabilities are kept as ints with -1 passed as the
        // default, so an absent column stays distinct from an explicit 0.
        _streamable = ColumnHelper.getCursorInteger(cursor, "attr_streamable", -1);
        _streamUrl = ColumnHelper.getCursorString(cursor, "attr_stream_url", null);
        _platforms = ColumnHelper.getCursorString(cursor, "attr_platforms", null);

        _canStreamWanLive = ColumnHelper.getCursorInteger(cursor, "attr_stream_wan_live", -1);
        _canStreamWanDvrInprogress = ColumnHelper.getCursorInteger(cursor, "attr_stream_wan_dvr_inprogress", -1);
        _canStreamWanDvrComplete = ColumnHelper.getCursorInteger(cursor, "attr_stream_wan_dvr_complete", -1);

        // Records the cursor row index that getCursorPosition returns.
        _cursorPosition = cursor.getPosition();
    }

    @Override
    public void setAffiliation(String affiliation) {
        _affiliation = affiliation;
    }

	@Override
	public int getStationChannelId() {
		return _stationChannelId;
	}

}
