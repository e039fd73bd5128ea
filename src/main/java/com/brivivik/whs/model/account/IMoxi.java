/*
 * Declares the device contract, which also acts as a message receiver. It covers feature keys and
 * lookups, a settings lookup, a current station lineup alongside a separate loading lineup with
 * commit and clear calls, command and remote-key transport with its retry policies, activation,
 * synchronization state, DVR access and time formatting. The nested MoxiTimeFormat enum holds
 * SimpleDateFormat patterns and chooses between a 12-hour and a 24-hour clock from the system
 * setting and the default locale.
 */
package com.brivivik.whs.model.account;

import android.content.Context;
import android.text.format.DateFormat;

import com.brivivik.whs.model.account.settings.IDeviceFeature;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.message.IMessageManager;
import com.brivivik.whs.model.message.IMessageReceiver;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public interface IMoxi extends IMessageReceiver {
    String FEATURE_AV = "av";
    String FEATURE_CALLERID = "callerid";
    String FEATURE_DVR = "dvr";
    String FEATURE_FLICKR = "flickr";
    String FEATURE_GUIDE = "guide";
    String FEATURE_KEY_DVR_DEFAULTS = "dvr.default";
    String FEATURE_KEY_DVR_DEFAULT_START = "dvr.default.start";
    String FEATURE_KEY_DVR_DEFAULT_END = "dvr.default.end";
    String FEATURE_KEY_DVR_DEFAULT_KEEP = "dvr.default.keep";
    String FEATURE_KEY_DVR_DEFAULT_EPISODES = "dvr.default.episodes";
    String FEATURE_KEY_DVR_DEFAULT_REPEATS = "dvr.default.repeats";
    String FEATURE_KEY_DVR_RECORDINGS  = "dvr.recording";
    String FEATURE_KEY_DVR_OBSOLETE_STATION = "dvr.obsolete.station";
    String FEATURE_KEY_GUIDE_STATION_FAVORITE = "guide.station.favorite";
    String FEATURE_KEY_GUIDE_STATION_LINEUP = "guide.station.lineup";
    String FEATURE_KEY_TRANSCODER  = "transcoder";
    String FEATURE_LOCALE = "locale";
    String FEATURE_MENU = "menu";
    String FEATURE_MOXINET = "moxinet";
    String FEATURE_PARENTALCONTROLS = "parentalcontrols";
    String FEATURE_PLAYER = "player";
    String FEATURE_RHAPSODY = "rhapsody";
    String FEATURE_SERVICEMESSAGE = "servicemessage";
    String FEATURE_STORAGE = "storage";
    String FEATURE_TELEPHONY = "telephony";
    String FEATURE_TICKER = "ticker";
    String FEATURE_WEBSERVICE = "webservice";

    String getIdentity();

    String getMso();

    Map<String, IDeviceFeature> getFeatures();

    void addFeature(IDeviceFeature feature);

    int versionOfFeature(String key);

    String valueForSetting(String key);

    void commitLoadingLineup(boolean success);

    void clearLoadingLineup();

    void setLoadingLineup(Map<String, IStationBase> lineup);

    Map<String, IStationBase> getLoadingLineup();

    void setLineup(Map<String, IStationBase> lineup);

    Map<String, IStationBase> getLineup();

    void invokeCategoryInitializers();

    @Override
    IMessageManager getMessageQueue();

    void setProcessingInitialMessage(boolean initialMessage);

    boolean getProcessingInitialMessage();

    @Override
    IMoxiAccount getAccount();

    String getNickname();

    void setNickname(String nickname);

    String getName();

    // transport support
    URLRetryPolicy getRetryPolicy();
    URLRetryPolicy getCommandRetryPolicy();

    boolean sendCommand(String commandURL, String postData,boolean showSuccess);

    boolean sendLocalCommand(String commandName, String commandValue, String postData, boolean showSuccess);

    boolean sendRemoteControlKey(String key);

    boolean sendRemoteControlGoto(String value);

    String getLastSynced();

    String deleteLocalDB(ISQLiteManager db);

    String upsertLocalDB(ISQLiteManager db, IStationBase station);

    String liveTVKey();

    String liveTVKeyPostBody(int channel, int subchannel);

    String remoteKey();

    String remoteKeyPostBody(String value);

    String remoteGotoKey();

    String remoteGotoKeyPostBody(String value);

    String recordedTVKey();

    String recordedTVKeyPostBody(IDVRShowRecording recordedShow);

    String getTranscoder();

    void activate();

    void deactivate();

    boolean isDeactivating();

    boolean isActive();

    String getIpAddress();

    void setIpAddress(String ipAddress);

    // syncable
    void synchronize(int categories, int direction, boolean immediate);

    boolean getSyncing();

    String getLastSyncKey();

    void remove();

    boolean isLocalMWSEnabled();

    void setLocalMWSEnabled(boolean localMWSEnabled);

    boolean isHeaded();

    boolean isLocal();

    boolean isSingleRemoteKey();

    public Date now();

    void setLastSyncDate(Calendar lastSyncDate);

    Calendar getLastSyncDate();

    /**
     * Each constant wraps a java.text.SimpleDateFormat pattern. For 21:05, "h:mm a" gives "9:05
     * PM", "h:mm" gives "9:05" and "HH:mm" gives "21:05"; the AM/PM text depends on the locale.
     */
    enum MoxiTimeFormat {
        MoxiTimeFormatTime12("h:mm a"),
        MoxiTimeFormatTime12NoAmPm("h:mm"),
        MoxiTimeFormatTime24("HH:mm"),
        MoxiTimeFormatDay("EEE, MMM d"),
        /**
         * There is no space before "a", so the time part prints like "9:05PM".
         */
        MoxiTimeFormatDayTime("EEE, MMM d h:mma"),
        MoxiTimeFormatDOW("EEEE M/d"),
        /**
         * MM pads the month to two digits, so month 3 prints as "03", while the M/d patterns print
         * it without padding.
         */
        MoxiTimeFormatWeekDay("EEE, MM/d"),
        MoxiTimeFormatWeekDay2("EEEE, MMM d"),
        MoxiTimeFormatMonthDay("MMM. d"),
        MoxiTimeFormatDOW2("EEE. M/d"),
        MoxiTimeFormatDate("MMM d, yyyy"),
        MoxiTimeFormatDayTime2("M/d h:mma");

        private final String _format;

        MoxiTimeFormat(String format) {
            _format = format;
        }

        public String getFormat() {
            return _format;
        }

        /**
         * Returns MoxiTimeFormatTime24 when either the device's 24-hour setting is on or
         * is24HourLocale reports a 24-hour locale, and MoxiTimeFormatTime12 otherwise; no other
         * constant is ever returned.
         */
        public static MoxiTimeFormat getCurrentTimeFormat(Context context) {
            MoxiTimeFormat format;
            if (DateFormat.is24HourFormat(context)
                    ||  is24HourLocale()) {
                format = MoxiTimeFormatTime24;
            }
            else {
                format = MoxiTimeFormatTime12;
            }
            return format;
        }

        /**
         * Detects a 24-hour locale by parsing "12:00 AM" with a US pattern, formatting that moment
         * in the default locale's SHORT time style, and checking whether the text still contains
         * "12". A US locale gives something like "12:00 AM", so the result is false; a locale that
         * writes midnight as "00:00" or "0:00" gives true. A new pair of formatters is built on
         * every call.
         */
        public static boolean is24HourLocale() {
            java.text.DateFormat formatUS = new java.text.SimpleDateFormat("h:mm a", Locale.US);
            java.text.DateFormat formatLocal = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, Locale.getDefault());

            String time = "";

            try
            {
                // If parsing fails, time stays empty, which lacks "12", so the method returns
                // true.
                time = formatLocal.format(formatUS.parse("12:00 AM"));
            } catch (ParseException e) {
            }

            if (!time.contains("12"))
                return true;
            else
                return false;
        }
    }

    String getColorForData();

    String format(MoxiTimeFormat timeFormat, Calendar date);

    String formatStartTime(Date startDate, Date endDate);

    IDVRManager getDvr();

    void setDvr(IDVRManager dvr);

    IDVRRecordingOptions getDvrDefaultOptions();
}
