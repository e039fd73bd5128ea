/*
 * Models one Moxi device on an account, keeping its features, settings, nickname, IP address and
 * station lineup, and tracking which single instance is active through the static s_active.
 * activate() makes this Moxi the active one, then activates the account and tells the guide and,
 * when enabled, the DVR managers. initializeMessages() queues a settings request through the
 * lazily built MessageManager. handleResponse() parses each reply, lets the outgoing message's
 * action fill the loading lineup, and then commitLoadingLineup() writes that lineup to the
 * moxi_stations table. setIpAddress() probes the device directly and, once the probe reports back,
 * starts the LocalCommandQueue that sendLocalCommand() and sendCommand() depend on.
 */
package com.brivivik.whs.model.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.commands.ILocalCommandDelegate;
import com.brivivik.whs.model.account.commands.LocalCommand;
import com.brivivik.whs.model.account.commands.LocalCommandQueue;
import com.brivivik.whs.model.account.commands.MoxiVersionCommand;
import com.brivivik.whs.model.account.commands.SendMoxiVersionCommandAsync;
import com.brivivik.whs.model.account.commands.SendTestMWSCommandAsync;
import com.brivivik.whs.model.account.commands.TestMWSCommand;
import com.brivivik.whs.model.account.settings.IDeviceFeature;
import com.brivivik.whs.model.account.settings.IValueSetting;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.DVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.message.IMessageManager;
import com.brivivik.whs.model.message.IMessageReceiver;
import com.brivivik.whs.model.message.IOutgoingMessage;
import com.brivivik.whs.model.message.IRCCIncomingMessage;
import com.brivivik.whs.model.message.IRCCOutgoingMessage;
import com.brivivik.whs.model.message.MessageManager;
import com.brivivik.whs.model.message.RCCIncomingMessage;
import com.brivivik.whs.model.message.SyncAction;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.commands.GotoCommand;
import com.brivivik.whs.util.commands.KeyCommand;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLRequest;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLDataDelegate;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as the device model, the message receiver for its own queue, the URL response delegate for
 * that queue's requests, and the delegate for local command results.
 */
public class Moxi implements IMoxi, IMessageReceiver, IURLResponseDelegate, ILocalCommandDelegate {
    private static final String TAG = "Moxi";
    /** Columns for local database */
    public static final String DB_COLUMN_MOXI_ID = "moxi_id";
    public static final String DB_COLUMN_STATION_ID = "station_id";
    public static final String DB_COLUMN_MAJOR_CHANNEL = "major_channel";
    public static final String DB_COLUMN_FAVORITE = "favorite";
    public static final String DB_COLUMN_VISIBLE = "visible";
    /**
     * Each row links one Moxi identity to one station and major channel; getLineup() joins these
     * rows with station_major_attribute on station id and major channel.
     */
    public static final String DB_TABLE_NAME = "moxi_stations";

    /**
     * Create table command for local database.
     */
    private static final String DB_TABLE_CREATE =
        "CREATE TABLE " + DB_TABLE_NAME + " (" +
            DB_COLUMN_MOXI_ID + " TEXT NOT NULL, " +
            DB_COLUMN_STATION_ID + " TEXT NOT NULL, " +
            DB_COLUMN_MAJOR_CHANNEL + " INTEGER NOT NULL, " +
            DB_COLUMN_FAVORITE + " INTEGER, " +
            DB_COLUMN_VISIBLE + " INTEGER, " +
            "UNIQUE (" + DB_COLUMN_MOXI_ID + ", " + DB_COLUMN_STATION_ID + ", " +
            DB_COLUMN_MAJOR_CHANNEL + ") ON CONFLICT IGNORE)";

    /**
     * Drop table command for local database.
     */
    private static final String DB_TABLE_DROP =
        "DROP TABLE IF EXISTS " + DB_TABLE_NAME;

    /**
     * SQL statement to perform a select of all fields for a given Moxi; this
     * includes the arguments, each of which will be retrieved from the station
     *  to ensure the database has the most up-to-date information about the station.
     */
    public static final String DB_SELECT_ALL =
        "SELECT *" +
            " FROM " + DB_TABLE_NAME +
            " WHERE " + Moxi.DB_COLUMN_MOXI_ID + " = ? " +
            "AND " + Moxi.DB_COLUMN_STATION_ID + " = ? " +
            "AND " + Moxi.DB_COLUMN_MAJOR_CHANNEL + " = ? ";

    /** SQL statement to perform an update of all fields for a given Moxi. */
    public static final String DB_UPDATE =
        "UPDATE " + DB_TABLE_NAME +
            " SET " +
            DB_COLUMN_FAVORITE + " = ?, " +
            DB_COLUMN_VISIBLE + " = ? " +
            "WHERE " + DB_COLUMN_MOXI_ID + " = ? " +
            "AND " + DB_COLUMN_STATION_ID + " = ? " +
            "AND " + DB_COLUMN_MAJOR_CHANNEL + " = ? ";

    /** SQL statement to perform an insert of all fields into local database. */
    public static final String DB_INSERT =
        "INSERT OR IGNORE INTO " + DB_TABLE_NAME + " VALUES (?,?,?,?,?)";

    /**
     * Removes every lineup row of one Moxi; setLineup() runs it before re-inserting the new lineup
     * in the same transaction.
     */
    public static final String DB_DELETE =
        "DELETE FROM " + DB_TABLE_NAME  + " WHERE " +
            DB_COLUMN_MOXI_ID + " = ? ";
    /**
     * The one Moxi currently active across the app, or null; activate() and deactivate() are the
     * only shown writers, and isActive() compares against it by reference.
     */
    private static IMoxi s_active = null;
    private IMoxiAccount _account;
    private Map<String, IDeviceFeature> _features;
    private boolean _valid;
    private boolean _deactivating;
    private String _identity;
    private String _nickname;
    private String _ipAddress;
    /**
     * Stations collected while a response is parsed; commitLoadingLineup() copies it into the
     * database and then resets it to null, so the next getLoadingLineup() starts with an empty
     * map.
     */
    private Map<String, IStationBase> _loadingLineup;
    private boolean _syncing;
    private KeyCommand _keyCommand = null;
    private GotoCommand _gotoCommand = null;
    private Map<String, IValueSetting> _settings;
    /**
     * True only after the MWS test callback reports MWS for the current address; it picks the MWS
     * or URL variants of the goto key and the post bodies.
     */
    private boolean _localMWSEnabled;

    /**
     * Set when the settings.get request is queued and cleared after a 200 response has been
     * handled, whether parsing succeeded, failed or was cancelled.
     */
    private boolean _processingIntialMessage;
    private LocalCommandQueue _localCommandQueue;

    /**
     * Fair lock that keeps two 200 responses from being parsed at once; handleResponse() uses
     * tryLock(), which does not wait and ignores the fairness setting, so a response that arrives
     * while another is being handled is skipped.
     */
    private ReentrantLock _handlingResponseLock = new ReentrantLock(true);

    /**
     * Receiver for transcoder updates, registered only on the account's DVR Moxi and unregistered
     * in deactivate().
     */
    private BroadcastReceiver _receiver;
    /**
     * Set from the version reply in setIpAddress(); it stays false until that reply arrives.
     */
    private boolean _singleRemoteKey;

    /**
     * Created on first use in getMessageQueue() under this object's monitor; handleResponse() and
     * messageQueueStateChanged() read the field directly, since they are only called by a queue
     * that already exists.
     */
    private IMessageManager _messageQueue;

    /**
     * Creates a Moxi with the given identity on the given account.
     * @param identity
     * @param account
     */
    public Moxi(String identity, IMoxiAccount account) {
        super();
        _identity = identity;
        _valid = true;
        _account = account;
        _features = new HashMap<String, IDeviceFeature>();
        // The nickname is read from preferences under the environment and identity key, so a
        // stored name survives new instances for the same device in the same environment.
        _nickname = MoxiSharedPreferences.getInstance().getString(getKeyForNickname(), null);
        _settings = new HashMap<String, IValueSetting>();

    }

    /**
     * Factory method to create a dummy Moxi.
     */
    public static IMoxi dummyMoxiOnAccount(IMoxiAccount account) {
        // The dummy instance uses the identity "dummy", so it shares preference keys and database
        // rows with any other Moxi of that identity.
        IMoxi retVal = null;

        retVal = new Moxi("dummy", account);

        return retVal;
    }

    public static IMoxi activeMoxi() {
        return s_active;
    }

    public static List<IMoxi> getMoxis() {
        // Returns null, not an empty list, when no Moxi is active, because the account is reached
        // only through the active one.
        List<IMoxi> moxis = null;

        if (s_active != null) {
            moxis = s_active.getAccount().getSortedHeadedMoxis();
        }

        return moxis;
    }

    private String getKeyForNickname() {
        // Key has the form environment name, colon, identity; for an environment named "prod" and
        // identity "A1" it is "prod:A1".
        return String.format("%s:%s", _account.getEnvironment().getName(), _identity);
    }
    public void invokeCategoryInitializers() {
        // Queues the initial settings request first and then registers the transcoder receiver;
        // both apply only to the account's DVR Moxi.
        initializeMessages();
    }
    private void invokeCategoryRemovers() {
        removeMessages();
    }

    @Override
    public Map<String, IDeviceFeature> getFeatures() {
        return _features;
    }

    public void remove() {
        // Deactivation runs while _account is still set; then queued messages are cancelled. Once
        // _valid is false, activate() and handleResponse() do nothing, and getAccount() logs a
        // warning and returns null.
        deactivate();
        invokeCategoryRemovers();
        _account = null;
        _valid = false;
        _settings = null;
    }

    public void activate() {
        // A removed Moxi cannot become active again, and activating the active one again is a
        // no-op, so the managers are not notified twice.
        if (_valid) {
            if (s_active != this) {
                if (s_active != null) {
                    s_active.deactivate();
                }
                // s_active is set before the account and managers are told, so activeMoxi()
                // already returns this Moxi during those calls, and the previous Moxi has already
                // sent its deactivate notification.
                s_active = this;

                // Activate the account first
                this.getAccount().activate();
                GuideManager.moxiActivation(this);
                // DVR activation happens only when the "mobile_dvr_supported" preference is true;
                // the guide is always notified.
                if (MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_supported", false)) {
                    DVRManager.moxiActivation(this);
                }
                //update the current gateway in account
                _account.setLastActiveMoxi(getIdentity());
                // The broadcast goes out last, after the account's last active Moxi has been
                // updated, so listeners see the new state.
                BaseApplication.sendNotification(new Intent("moxi.activate"));
            }
        }
    }

    public void deactivate() {
        if (isActive()) {
            // During the notification isActive() is still true and isDeactivating() returns true,
            // so receivers can tell a Moxi that is leaving from one that is running.
            _deactivating = true;
            /** Send a notification that the Moxi is being deactivated. */
            Intent intent = new Intent("moxi.deactivate");
            BaseApplication.sendNotification(intent);
            // Deactivate the Moxi after the notification is sent.
            s_active = null;
            _deactivating = false;
        }

        // The receiver is dropped even when this Moxi was not active, which covers remove() on an
        // inactive DVR Moxi.
        if (_receiver != null) {
            BaseApplication.unregisterNotificationReceiver(_receiver);
            _receiver = null;
        }
    }

    public boolean isActive() {
        return (this == s_active);
    }

    public String getName() {
        // Falls back to the identity when no nickname is set, so the result is never null while
        // the identity is set.
        return _nickname == null ? getIdentity() : _nickname;
    }

    public void setNickname(String nickname) {
        // A null argument is ignored. An empty string clears the nickname: for example, with
        // _nickname "Den", setNickname("") stores null and getName() then returns the identity.
        if (nickname != null) {
            if ((_nickname == null) || (!nickname.contentEquals(_nickname))) {
                _nickname = (nickname.length() > 0) ? nickname : null;
                MoxiSharedPreferences.getInstance().putString(getKeyForNickname(), _nickname);
                BaseApplication.sendNotification(new Intent("moxi_name_updated"));
            }
        }
    }

    public String getNickname() {
        //if it is headed, return the moxi nickname
        if (isHeaded()) {
            // Headed devices (those with a "menu" feature) report their own nickname, which may be
            // null; the others report the gateway nickname from preferences, defaulting to
            // "unknown".
            return _nickname;
        } else {
        //if it is headless,should return the gateway nickname
            return MoxiSharedPreferences.getInstance().getString("gateway_nickname", "unknown");
        }

    }

    public String format(MoxiTimeFormat timeFormat, Calendar calendar) {
        // The Moxi argument is not used; formatting depends only on the calendar and the requested
        // format.
        return DateExtensions.formatDate(calendar, timeFormat);
    }

    public String formatStartTime(Date startDate, Date endDate) {
        // Both dates are converted to calendars in the default time zone before being handed to
        // the shared start-time formatter.
        Calendar from = Calendar.getInstance();
        Calendar to = Calendar.getInstance();
        from.setTime(startDate);
        to.setTime(endDate);
        return DateExtensions.formatStartTime(BaseApplication.getAppContext(), from, to);
    }

    public void deactivateFields() {
    }

    /**
     * Sets the Moxi's ipAddress.
     * @param ipAddress
     */
    public void setIpAddress(String ipAddress) {
        // Assigning the same non-null address again repeats only the version request and the
        // notification; the MWS test runs only on a change.
        Log.d(TAG, "setIpAddress " + ipAddress);
        // Clearing the address also stops and drops the local queue, so sendLocalCommand() and
        // sendCommand() return false and isLocal() is false until a new address arrives.
        if (ipAddress == null) {
            _ipAddress = null;
            _localMWSEnabled = false;
            if (_localCommandQueue != null) {
                _localCommandQueue.stop();
                _localCommandQueue = null;
            }
        } else {
            if (!ipAddress.contains(":")) {
                ipAddress = ipAddress.concat(":8080");
            }

            // The old value is kept so the test below can compare it with the normalized new
            // address.
            String oldIP = null;
            if (_ipAddress != null) {
                oldIP = new String(_ipAddress);
            }
            _ipAddress = ipAddress;
            /** Test for MWS only when the address has changed. */
            if ((oldIP == null) || (!ipAddress.equals(oldIP))) {
                // The test runs asynchronously; until its callback fires, _localMWSEnabled keeps
                // its previous value and no new queue exists.
                TestMWSCommand mwsCmd = new TestMWSCommand();
                mwsCmd.setIP(this.getIpAddress());
                mwsCmd.setBlockChangeListener(new TestMWSCommand.OnBlockChangeListener() {
                    /**
                     * Called with the result of the MWS test.
                     * @param ip represents the local ip of the moxi
                     * @param isMWS represents the mws is enabled or not
                     */
                    public void onBlockChange(String ip, boolean isMWS) {
                        // a result for an address cleared or replaced meanwhile would start the queue on it
                        if (!ip.equals(_ipAddress)) return;
                        // The queue is started whatever the test result; only the key names and
                        // post bodies depend on the MWS flag.
                        _localMWSEnabled = isMWS;
                        Log.d(TAG, "setIpAddress _localMWSEnabled=" + _localMWSEnabled);
                        BaseApplication.sendNotification(new Intent("moxi_mws_test"));
                        // startLocalCommandQueue() reuses an existing queue, so a second
                        // successful test restarts that queue rather than creating another.
                        startLocalCommandQueue();
                    }
                });
                SendTestMWSCommandAsync sendTestMWSAsync = new SendTestMWSCommandAsync(mwsCmd);
                sendTestMWSAsync.execute();
            }
            // The version request runs on every non-null address, unlike the MWS test.
            MoxiVersionCommand moxiVersionCmd = new MoxiVersionCommand();
            moxiVersionCmd.setIP(this.getIpAddress());
            moxiVersionCmd.setBlockChangeListener(new MoxiVersionCommand.OnBlockChangeListener() {
                /**
                 * Called with the version reported by the Moxi.
                 * @param currentMoxiVersion represents the version of the moxi
                 */
                public void onBlockChange(String currentMoxiVersion) {
                    // String.compareTo compares character by character, and any value of zero or
                    // more marks the device version as at least the configured one; for "2.1"
                    // against "2.0" the result is positive, so single-key mode is enabled.
                    int ret = currentMoxiVersion.compareTo(MoxiSharedPreferences.getInstance().getString("UseSingleRemoteKeyVersion", ""));
                    _singleRemoteKey = false;
                    // Reset first, then set, so a lower version reported later turns single-key
                    // mode back off.
                    if (ret > -1) {
                        _singleRemoteKey = true;
                    }
                }
            });
            SendMoxiVersionCommandAsync sendMoxiVersion = new SendMoxiVersionCommandAsync(moxiVersionCmd);
            sendMoxiVersion.execute();
        }
        // Sent on every call, including when the address is cleared or unchanged.
        BaseApplication.sendNotification(new Intent("moxi_ip_updated"));
    }

    @Override
    public boolean isSingleRemoteKey() {
        return _singleRemoteKey;
    }

    private void startLocalCommandQueue() {
        // The delegate is set each time because the queue may have been built before; start() is
        // then called on the same instance.
        if (_localCommandQueue == null) {
            _localCommandQueue = new LocalCommandQueue(this);
        }
        _localCommandQueue.setLocalCommandDelegate(this);
        _localCommandQueue.start();
    }

    private void registerReceiver() {
        // Only the account's DVR Moxi listens for transcoder updates, so only its transcoder cache
        // is refreshed by heedTranscoderUpdate().
        if (getAccount().getMoxiWithDVR().equals(this)) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("dvr_transcoder_update");
            // The anonymous receiver holds this Moxi, which is why deactivate() unregisters it and
            // drops the reference.
            _receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    heedTranscoderUpdate();
                }
            };
            BaseApplication.registerNotificationReceiver(_receiver, filter);
        }
    }

    public String getIpAddress() {
        return _ipAddress;
    }

    public boolean isLocal() {
        return (_ipAddress != null);
    }

    public String remoteKey() {
        return null;
    }
    public String remoteGotoKey() {
        // The returned strings are preference keys chosen by the MWS flag, not URLs.
        return _localMWSEnabled ? "RemoteGotoMWS" : "RemoteGotoURL";
    }

    public String remoteGotoKeyPostBody(String gotoValue) {
        // Without MWS there is no post body. With MWS the "RemoteGotoMWSPostBody" preference is a
        // format string whose single %s receives the goto value; if the preference is missing, the
        // empty default yields an empty body.
        return _localMWSEnabled ? String.format(MoxiSharedPreferences.getInstance().getString("RemoteGotoMWSPostBody",""),gotoValue) : null;
    }

    public String remoteKeyPostBody(String keyValue) {
        // Same scheme as the goto body but using the "RemoteKeyMWSPostBody" preference.
        return isLocalMWSEnabled() ? String.format(MoxiSharedPreferences.getInstance().getString("RemoteKeyMWSPostBody",""),keyValue) : null;
    }

    public String liveTVKey() {
        return null;
    }

    public String liveTVKeyPostBody(int major, int minor) {
        return "";
    }

    public String recordedTVKey() {
        return null;
    }

    public String recordedTVKeyPostBody(IDVRShowRecording recording) {
        return null;
    }

    public void addFeature(IDeviceFeature feature) {
        if (feature != null) {
            // Features are keyed by their own identity, so adding a second feature with the same
            // identity replaces the first; null is ignored.
            _features.put(feature.getIdentity(), feature);
        }
    }

    public boolean isHeaded() {
        // Being headed is decided only by the presence of a "menu" feature, which also changes
        // what getNickname() returns.
        return _features.containsKey("menu");
    }

    public String valueForSetting(String key) {
        // When no setting is stored for the key, calling getValue() on null throws, and the catch
        // then asks the account; a stored setting whose value is null returns null without asking
        // the account.
        IValueSetting setting = _settings.get(key);
        String value = null;
        try {
            value = setting.getValue();
        } catch (Exception e) {
            // Inside the catch the value is still unset, so the account lookup always runs here.
            if (TextUtils.isEmpty(value)) {
                value = _account.getSettingValue(key);
            }
        }
        return value;
    }

    public int versionOfFeature(String key) {
        // The key must be present among the features; this method does not check for a missing
        // entry.
        return _features.get(key).getVersion();
    }

    public String getMso() {
        if (_account != null) {
            return _account.getMso();
        }
        return null;
    }

    public boolean isLocalMWSEnabled() {
        return _localMWSEnabled;
    }

    public void setLocalMWSEnabled(boolean enabled) {
        _localMWSEnabled = enabled;
    }

    public String getColorForData() {
        String colorForData = null;
        if (isLocal()) {
            // Returns resource names, not colors; local devices, that is those with an IP address,
            // get the highlight name.
            colorForData = "text_highlight_color";
        } else {
            colorForData = "text_neutral_color";
        }
        return colorForData;
    }

    /**
     * Implements <code>IMoxi.getIdentity</code>
     */
    public String getIdentity() {
        return _identity;
    }

    /**
     * Implements <code>IMoxi.getAccount</code>
     */
    public IMoxiAccount getAccount() {
        // The account is null after remove().
        if (_account == null) {
            // Callers must still handle the null return; the warning only makes the case visible
            // in the log.
            Log.w(TAG, "getAccount: No Account");
        }
        return _account;
    }

    public Date now() {
        return new Date();
    }

    /**
     * Implements <code>IMoxi.isDeactivating</code>
     */
    public boolean isDeactivating() {
        // True only between the two assignments in deactivate(), which is while the
        // "moxi.deactivate" notification is being sent.
        return _deactivating;
    }

    /**
     * Implements <code>IMoxi.getDvr</code>
     */
    public IDVRManager getDvr() {
        // The DVR manager comes from its shared instance, not from a per-Moxi field.
        return DVRManager.getInstance();
    }

    /**
     * Implements <code>IMoxi.setDvr</code>
     */
    public void setDvr(IDVRManager dvr) {

    }

    public IDVRRecordingOptions getDvrDefaultOptions() {
        // A new options object is returned on each call, so changes to it are not kept by this
        // Moxi.
        return new DVRRecordingOptions();
    }

    /**
     * Implements <code>IMoxi.getLineup</code>
     */
    public Map<String, IStationBase> getLineup() {

        // A new map is built on every call from the database; changing it does not alter the
        // stored lineup.
        Map<String, IStationBase> stations = new HashMap<String, IStationBase>();

        // The left outer join keeps stations that have no attribute row, whose attribute columns
        // are then null; the WHERE clause restricts the rows to this Moxi's identity.
        String sql = String.format("SELECT DISTINCT %s.%s AS sc_station_id, %s.%s AS sc_major_channel, %s.%s AS attr_favorite, %s.%s AS attr_visible, attr.user_hidden AS attr_user_hidden, attr.blocked AS attr_blocked, attr.suspended AS attr_suspended, attr.hidden AS attr_hidden, attr.tunable AS attr_tunable FROM %s LEFT OUTER JOIN station_major_attribute attr ON %s.%s = attr.station_id AND %s.%s = attr.major_channel  WHERE %s = ?",
                DB_TABLE_NAME, DB_COLUMN_STATION_ID,
                DB_TABLE_NAME, DB_COLUMN_MAJOR_CHANNEL,
                DB_TABLE_NAME, DB_COLUMN_FAVORITE,
                DB_TABLE_NAME, DB_COLUMN_VISIBLE,
                DB_TABLE_NAME,
                DB_TABLE_NAME, DB_COLUMN_STATION_ID, DB_TABLE_NAME, DB_COLUMN_MAJOR_CHANNEL,
                DB_COLUMN_MOXI_ID);
        // If the query returns no cursor, the result is an empty map rather than null.
        Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseLocal, sql, new String[] {_identity});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                StationChannel stationChannel= new StationChannel();
                stationChannel.bind(cursor);
                // The key uses the tmsid and major channel with a zero third part, so two rows
                // with the same station and major channel collapse into one map entry, and the
                // later row wins.
                String identity = StationChannel.stationIdentity(stationChannel.getTmsidString(),
                        stationChannel.getMajorChannelNumber(), 0);
                stations.put(identity, stationChannel);
            }
            cursor.close();
        }

        return stations;
    }

    /**
     * @param lineup
     *            - the stations to store for this Moxi.
     */
    @Override
    public synchronized void setLineup(Map<String, IStationBase> lineup) {
        // The method is synchronized so two lineup writes for this Moxi cannot interleave their
        // delete and insert steps; a null lineup changes nothing and sends no notification.
        if (LogManager.isDebug()) Log.d(TAG, "setLineup:" + getName());

        if (lineup != null) {
            ISQLiteManager db = SQLiteManagerFactory.getSQLiteManager();

            try {
                // The delete and the inserts share one transaction, so on failure the old rows
                // remain; without the finally block the transaction would stay open.
                db.beginTransaction(ISQLiteManager.DatabaseSelector.DatabaseLocal);
                // Because the rows were just removed, the upsert below finds an existing row only
                // when two stations in the map share the same tmsid and major channel, and the
                // later one then updates it.
                deleteLocalDB (db);
                // Insert the stations into the database.
                for (IStationBase station : lineup.values()) {
                    upsertLocalDB(db, station);
                }
                db.setTransactionSuccessful(ISQLiteManager.DatabaseSelector.DatabaseLocal);
            } finally {
                db.endTransaction(ISQLiteManager.DatabaseSelector.DatabaseLocal);
            }

            try {
                // A separate transaction lets each station write its own attribute data, after
                // this Moxi's rows are already committed.
                db.beginTransaction(ISQLiteManager.DatabaseSelector.DatabaseLocal);
                /*
                 * Let each station update its own station / major attribute data in the database.
                 */
                for (IStationBase station : lineup.values()) {
                    // Each station writes its own data through its upsertLocalDB(db), which is a
                    // different method from the Moxi's upsertLocalDB(db, station) used above.
                    station.upsertLocalDB(db);
                }
                db.setTransactionSuccessful(ISQLiteManager.DatabaseSelector.DatabaseLocal);
            } finally {
                db.endTransaction(ISQLiteManager.DatabaseSelector.DatabaseLocal);
            }
            // The update notification is sent only after both transactions have ended.
            BaseApplication.sendNotification(new Intent("moxi_lineup_update"));
        }
    }

    /**
     * Restore attributes from guide manager station database and copy to
     * new lineup.
     *
     * @param lineup
     */
    private void restoreLocalAttributes(Map<String, IStationBase> lineup) {
        // Matching is by station identity; stations missing from the guide keep the attribute
        // values they were parsed with.
        Map<String, IStationBase> stationsDB = GuideManager.getInstance().getStations();
        for (IStationBase station : lineup.values()) {
            IStationBase stationDB = stationsDB.get(station.getIdentity());
            if (stationDB != null) {
                // Only favorite, user-hidden and type-hidden flags are copied; every other field
                // of the new station is kept as parsed.
                station.setFavorite(stationDB.isFavorite());
                station.setUserHidden(stationDB.isUserHidden());
                station.setTypeHidden(stationDB.isTypeHidden());
            }
        }
    }

    /**
     * Implements <code>IMoxi.clearLoadingLineup</code>
     */
    public void clearLoadingLineup() {
        // Empties the map in place, so any caller holding the map returned by getLoadingLineup()
        // sees it emptied too.
        if (_loadingLineup != null) {
            _loadingLineup.clear();
        }
    }

    /**
     * Implements <code>IMoxi.getLoadingLineup</code>
     */
    public Map<String, IStationBase> getLoadingLineup() {
        // Built lazily so response handlers can add stations without checking for null.
        if (_loadingLineup == null) {
            _loadingLineup = new HashMap<String, IStationBase>();
        }
        return _loadingLineup;
    }

    /**
     * Implements <code>IMoxi.setLoadingLineup</code>
     */
    public void setLoadingLineup(Map<String, IStationBase> loadingLineup) {
        // Replaces the map without copying it; later changes to the caller's map affect what
        // commitLoadingLineup() stores.
        _loadingLineup = loadingLineup;
    }

    public URLRetryPolicy getRetryPolicy() {
        // The two policies differ only in their first argument, 1 here and 0 for commands; both
        // use 180, 1 and linear fallback.
        return new URLRetryPolicy(1, 180, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
    }

    public URLRetryPolicy getCommandRetryPolicy() {
        return new URLRetryPolicy(0, 180, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
    }

    // Remote message setup.
    public void remoteGetInitialSettings() {
        // Only the account's DVR Moxi requests settings and recordings; for other Moxis the call
        // does nothing.
        if (getAccount() != null && this == getAccount().getMoxiWithDVR()) {
            /** Progress title for the settings request. */
            String messageGetDeviceSettingTemplate = MoxiSharedPreferences.getInstance().getString("message_get_settings", null);
            // The "message_get_settings" preference must hold a format string with one placeholder
            // for the device name.
            String progressTitle = String.format(messageGetDeviceSettingTemplate, getName());

            // Checking by name keeps a second settings.get from being queued while one is pending,
            // for example when the queue state changes again.
            if (getMessageQueue().messageForName("settings.get") == null) {
                getMessageQueue().message(
                        "settings.get",
                        "get", 1, "<key>guide.station</key>", this, progressTitle, getRetryPolicy(), true,
                        false, true);
                // The processing flag is raised only when a new request is queued, and
                // handleResponse() clears it after a 200 reply.
                setProcessingInitialMessage(true);
            }

            IDVRManager dvr = getDvr();
            // Recordings are requested only when no recordings request is pending, with false as
            // the argument.
            if (!dvr.hasRecordingsRequest()) {
                dvr.requestRecordings(false);
            }

        }
    }

    /**
     * Performs all of the message handling logic required for a given
     * incoming message.
     *
     * @param request
     *            Delegate for the URL request.
     */
    @Override
    public void handleResponse(IURLRequestDelegate request) {
        // Replies that arrive after remove() or for cancelled requests are dropped without
        // touching the queue.
        if (_valid && (request.getRequest()).getStatus() != IURLRequest.URLRequestStatus.URLRequestStatusCancelled) {
            // The queue's active message is taken to be the one this reply answers; error and
            // success handling both remove it from the queue.
            IRCCOutgoingMessage activeMessage = (IRCCOutgoingMessage) _messageQueue.getActiveMessage();
            if (request.getError() != null) {
                // The name is only used in the log line.
                String message = (request.getRequest() != null) ? request.getRequest().getName() : "unknown";
                Log.e(TAG, "Moxi+messages error: " + request.getError().getErrorString() + " : " + message);
                if (activeMessage != null && !activeMessage.isIgnoreErrors()) {
                    // Alerts are shown only when the active message does not ignore errors. A 502
                    // on a sync that will not retry shows the sync alert; any other 502 falls
                    // through to the 504 case, which shows the DVR alert once retries are
                    // exhausted; every other code uses the request's own error display.
                    switch (request.getStatusCode()) {
                    case 502:
                        if(activeMessage.getName().equals("sync") && !request.getRequest().willRetry()) {
                            //There was a sync error. Display alert.
                            IMoxi moxiWithDVR = getDvr().getMoxi();
                            MoxiSharedPreferences.displayAlert("alert_portal_sync_error",
                                    null, moxiWithDVR!=null ? moxiWithDVR.getNickname() : null, String.valueOf(request.getStatusCode()));

                            break;
                        }
                    case 504:
                        if (!request.getRequest().willRetry()) {
                            IMoxi moxiWithDVR = getDvr().getMoxi();
                            MoxiSharedPreferences.displayAlert("alert_portal_dvr_error",
                                    null, moxiWithDVR!=null ? moxiWithDVR.getNickname() : null, String.valueOf(request.getStatusCode()));
                        }
                        break;
                    default:
                        request.displayError();
                    }
                }

                // A request that will retry keeps its message in the queue; otherwise the message
                // is removed even though the error alert may have been suppressed.
                if (!request.getRequest().willRetry()) {
                    getMessageQueue().removeMessage(activeMessage);
                }
            } else if (request.getStatusCode() == 200) {
                /** Don't remove the active message if it's a sync request. */
                if (!activeMessage.getName().equals("sync")) {
                    /**
                     * Remove the active message.
                     */
                    _messageQueue.removeMessage(activeMessage);
                }

                // In the 200 branch non-sync messages were removed above; sync messages stay
                // queued while their reply is parsed, so getSyncing() still reports true during
                // handling.
                if(LogManager.isDebug()) Log.d(TAG, "Trying to get _handlingResponseLock");
                // If another reply is already being handled, this one is not parsed and its
                // stations are not committed, but its message is still removed below.
                if (_handlingResponseLock.tryLock()) {
                    try {
                        if (LogManager.isDebug()) Log.d(TAG, "_handlingResponseLock aquired");

                        IRCCIncomingMessage incomingMessage = null;
                        // A 200 reply is expected to be a data delegate carrying the response
                        // buffer that the incoming message parses.
                        URLDataDelegate requestData = (URLDataDelegate) request;

                        // Create the incoming message.
                        incomingMessage = new RCCIncomingMessage(requestData.getBuffer(), activeMessage, true);

                        // Three outcomes follow: a cancelled parse commits nothing, a parser error
                        // shows an alert and commits nothing, and a clean parse runs the action
                        // and commits the lineup.
                        IMoxiError moxiError = incomingMessage.getParserError();
                        if (incomingMessage.isCancelled()) {
                            Log.w(TAG, "Failed to parse (Cancelled). The changes will not be commited.");
                        } else if (moxiError != null) {
                            // The parser's error code is shown in the alert, while the log prefers
                            // the request's own error string when one exists.
                            String error = String.valueOf(incomingMessage.getParserError().getErrorCode());
                            moxiError = request.getError();
                            if (moxiError != null) {
                                Log.e(TAG, String.format("%s", moxiError.getErrorString()));
                            } else {
                                Log.e(TAG, "moxi Error " + error);
                            }
                            MoxiSharedPreferences.displayAlert("alert_portal_parsing_error", null, error);
                        } else {
                            /** Perform handling of the Result */
                            if (incomingMessage.getOutgoingMessage().getAction() != null) {
                                // The action is run before the lineup commit so stations it adds
                                // to the loading lineup are written in the same pass.
                                incomingMessage.getOutgoingMessage().getAction().handleResponse(incomingMessage);
                            }

                            // Passing true copies favorite and hidden flags from the guide's
                            // stations, so local choices survive a new lineup from the portal.
                            commitLoadingLineup(true);
                        }
                        setProcessingInitialMessage(false);
                    } finally {
                        if (LogManager.isDebug()) Log.d(TAG, "Releasing _handlingResponseLock");
                        _handlingResponseLock.unlock();
                    }
                } else {
                    // The skipped reply is lost; only the log records it.
                    if (LogManager.isDebug()) Log.d(TAG, "_handlingResponseLock is locked because another settings.get response is being processed. Avoiding the process of this response.");
                }

                // Reached for every 200 reply, parsed or skipped, so sync messages are also
                // removed once their reply has been handled.
                _messageQueue.removeMessage(activeMessage);
            } else {
                // Non-200 replies without an error object are only logged; the active message
                // stays in the queue.
                Log.e(TAG, String.format("Moxi+messages error: %d", request.getStatusCode()));
            }
        }
    }

    /*
     * Implements <code>IMessageReceiver.getMessageFrom</code>
     */
    @Override
    public String getMessageFrom() {
        // Sender address comes from the account, so this fails if called after remove() has
        // cleared it.
        return getAccount().getMessageFrom();
    }

    /*
     * Implements <code>IMessageReceiver.getMessageTo</code>
     */
    @Override
    public String getMessageTo() {
        // Messages are addressed as "device." followed by the identity, for example "device.A1".
        return "device." + getIdentity();
    }

    @Override
    public IMessageManager getMessageQueue() {
        // Creation happens under the object monitor so concurrent first calls share one
        // MessageManager.
        synchronized (this) {
            if (_messageQueue == null) {
                _messageQueue = new MessageManager(this);
            }

            return _messageQueue;
        }
    }

    public void initializeMessages() {
        // Order matters only in that both steps apply to the DVR Moxi; the settings request does
        // not depend on the receiver.
        remoteGetInitialSettings();
        registerReceiver();
    }

    private void removeMessages() {
        // Cancelling with true is what stops pending settings and sync requests when the Moxi is
        // removed.
        getMessageQueue().cancelMessages(true);
    }

    @Override
    public void messageQueueStateChanged() {
        // Each time the queue stops being halted, the initial settings request is tried again; the
        // name check in remoteGetInitialSettings() keeps it from being queued twice.
        if(!_messageQueue.isHalted()) {
            remoteGetInitialSettings();
        }
    }

    /* Stores the loading lineup as the current lineup and clears it.
     */
    public void commitLoadingLineup(boolean restoreLocalAttributes) {
        // Does nothing when no loading lineup exists, so a reply that added no stations leaves the
        // stored lineup intact.
        if (_loadingLineup != null) {
            // The copy is what setLineup() receives, so clearing the loading map afterwards cannot
            // affect what is stored.
            Map<String, IStationBase> newLineup = new HashMap<String, IStationBase>(_loadingLineup);
            if (restoreLocalAttributes) {
                // Attribute restoring changes the copied stations, which are the same station
                // objects as in the loading map.
                restoreLocalAttributes(newLineup);
            }
            setLineup(newLineup);
            // The field is reset rather than cleared, so a map obtained earlier by a caller keeps
            // its contents.
            _loadingLineup = null;
        }
    }

    @Override
    public void setProcessingInitialMessage(boolean value) {
        // The flag is only stored here; this class reads it nowhere else.
        _processingIntialMessage = value;
    }

    @Override
    public boolean getProcessingInitialMessage() {
        return _processingIntialMessage;
    }

    /**
     * This method runs a remote command on local queue
     */
    @Override
    public boolean sendLocalCommand(String commandName, String commandValue, String postData, boolean showSuccess) {
        // Without a local queue, which means no address was set or no MWS test has reported back,
        // the command is not sent and false is returned.
        if (_localCommandQueue != null) {
            LocalCommand localCommand = new LocalCommand();
            // The command name is looked up as a preference key; when missing, the name itself is
            // used as the format string.
            String gotoBaseURL = MoxiSharedPreferences.getInstance().getString(commandName, commandName);
            String gotoURL = String.format(gotoBaseURL, this.getIpAddress(), commandValue);
            localCommand.setRequest(gotoURL);
            localCommand.setPostData(postData);
            localCommand.setShowSuccess(showSuccess);
            return _localCommandQueue.sendLocalCommand(localCommand);
        }
        return false;
    }

    /**
     * This method runs a remote command on local queue
     */
    @Override
    public boolean sendCommand(String commandURL, String postData, boolean showSuccess) {
        // Unlike sendLocalCommand(), the URL is used as given, with no preference lookup or
        // address formatting.
        if (_localCommandQueue != null) {
            LocalCommand localCommand = new LocalCommand();
            localCommand.setRequest(commandURL);
            localCommand.setShowSuccess(showSuccess);
            localCommand.setPostData(postData);
            return _localCommandQueue.sendLocalCommand(localCommand);
        }
        return false;
    }

    /**
     * When a local command is received successfully.
     */
    @Override
    public void handleLocalCommandSuccess() {
    }

    public String getLastSyncKey() {
        // The key combines the identity with a fixed suffix, for example "A1_last_sync_date".
        return String.format("%s_last_sync_date", getIdentity());
    }

    public Calendar getLastSyncDate() {
        String lastSyncKey = getLastSyncKey();
        // A stored zero, which is also the default for a missing key, means never synced and
        // yields null.
        long time = MoxiSharedPreferences.getInstance().getLong(lastSyncKey, 0);
        // A non-zero value gives a calendar in the default time zone set to that instant.
        Calendar date = (time != 0) ? Calendar.getInstance() : null;
        if (date != null) {
            date.setTimeInMillis(time);
        }
        return date;
    }

    @Override
    public void setLastSyncDate(Calendar date) {
        String lastSyncKey = getLastSyncKey();
        // The date must not be null; it is stored as milliseconds since the epoch.
        long time = date.getTimeInMillis();
        MoxiSharedPreferences.getInstance().putLong(lastSyncKey, time);
    }

    public String getLastSynced() {
        String label = "";

        // The "syncing now" label depends only on the field, not on getSyncing(); otherwise the
        // label is "never" or the formatted last sync date.
        if (_syncing) {
            label = BaseApplication.getAppContext().getString(R.string.syncing_now);
        } else {
            Calendar date = getLastSyncDate();
            if (date == null) {
                label = BaseApplication.getAppContext().getString(R.string.syncing_never);
            } else {
                label = format(IMoxi.MoxiTimeFormat.MoxiTimeFormatDayTime,
                        date);
            }
        }

        return label;
    }

    /**
     * Implements <code>IMoxi.getSyncing</code>
     */
    public boolean getSyncing() {
        // A queued message named "sync" in this Moxi's own queue is enough to report syncing.
        IOutgoingMessage message = getMessageQueue().messageForName("sync");
        boolean syncing = (message != null);
        /**
         * For Moxis other than the DVR Moxi, look for a pending sync in the DVR Moxi's queue.
         */
        if (!syncing && this != getAccount().getMoxiWithDVR()) {
            // Other Moxis have their DVR-default syncs queued on the DVR Moxi, so its queue is
            // scanned for a SyncAction whose target is this instance.
            for (IOutgoingMessage theMessage : getAccount().getMoxiWithDVR().getMessageQueue().getQueue()) {
                if (theMessage instanceof IRCCOutgoingMessage) {
                    IRCCOutgoingMessage rccMessage = (IRCCOutgoingMessage) theMessage;
                    // The match is by reference on getMP(), which is the Moxi passed as the fourth
                    // SyncAction argument in synchronize().
                    if (rccMessage.getAction() instanceof SyncAction && ((SyncAction) rccMessage.getAction()).getMP() == this) {
                        syncing = true;
                        break;
                    }
                }
            }
        }

        return syncing;
    }

    @Override
    public String getTranscoder() {
        String theTranscoder = null;
        // Without mobile DVR support no transcoder is reported, even when one is cached.
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_supported", false)) {
            String developmentFinder = MoxiSharedPreferences.getInstance().getString("development.finder.id", "");
            // A development finder id overrides the cached transcoder; ids longer than 32
            // characters are cut to their first 32.
            if (developmentFinder.length() >= 32) {
                theTranscoder = developmentFinder.substring(0, 32);
            } else if (developmentFinder.length() > 0) {
                // Left-pad with zeros to 32 characters
                StringBuilder padded = new StringBuilder();
                // Shorter ids are left-padded with zeros; "abc" becomes 29 zeros followed by
                // "abc", 32 characters in all.
                for (int i = developmentFinder.length(); i < 32; i++) {
                    padded.append('0');
                }
                theTranscoder = padded.append(developmentFinder).toString();
            } else {
                // With no development id, the value cached by heedTranscoderUpdate() under
                // "<identity>.transcoder" is used, or null when none was cached.
                String transcoderKey = String.format("%s.transcoder", getIdentity());
                theTranscoder = MoxiSharedPreferences.getInstance().getString(transcoderKey, null);
            }
        }

        return theTranscoder;
    }

    /**
     * Implements <code>IMoxi.synchronize</code>
     */
    @Override
    public void synchronize(int categories, int direction, boolean immediate) {
        // Category 4 (DVR default options) is sent as its own SyncAction through the DVR Moxi. Only bits 1
        // and 2 are then kept for this Moxi. For example, 7 sends 4 through the DVR Moxi and 3
        // here, and 6 sends 4 there and 2 here.
        if ((categories & SyncAction.SYNCFLAG_DVR_DEFAULTS) != 0) {
            /**
             * DVR default options are synced through the Moxi with the DVR.
             */
            new SyncAction(SyncAction.SYNCFLAG_DVR_DEFAULTS, direction, getAccount().getMoxiWithDVR(), this).send(immediate);
            /*
             * Keep only the remaining categories.
             */
            categories = categories & 3;
        }
        // After the mask only the two low bits can remain, so a request with just the DVR-defaults
        // bit sends nothing further here.
        if (categories != 0) {
            new SyncAction(categories, direction, this, this).send(immediate);
        }
    }

    public static String[] getCreateTableDB() {
        // Returned as an array so callers can run table creation and drop statements the same way.
        return new String[] { DB_TABLE_CREATE };
    }

    public static String[] getDropTableDB() {
        return new String[] { DB_TABLE_DROP };
    }

    public String upsertLocalDB(ISQLiteManager db, IStationBase station) {
        boolean found = false;
        // The row is looked up by identity, tmsid and major channel, the same three columns the
        // table keeps unique.
        Cursor cursor = db.query(ISQLiteManager.DatabaseSelector.DatabaseLocal, DB_SELECT_ALL, new String[] {_identity, station.getTmsidString(), String.valueOf(station.getMajorChannelNumber())});
        if (cursor != null) {
            found = cursor.moveToFirst();
            cursor.close();
        }

        // Returns this Moxi's identity whether a row was inserted or updated.
        return (!found) ? insertDB(db, station) : updateDB(db, station);
    }

    public String deleteLocalDB(ISQLiteManager db) {
        // Removes every station row of this Moxi in one statement; other Moxis' rows stay.
        db.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, DB_DELETE, new Object[] {_identity});

        return _identity;
    }

    private String insertDB(ISQLiteManager db, IStationBase station) {
        // Values are passed in table column order; favorite and visible are stored as 1 or 0, and
        // on a unique conflict the insert is ignored.
        db.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, DB_INSERT, new Object[] {
                _identity
                , station.getTmsidString()
                , String.valueOf(station.getMajorChannelNumber())
                , station.isFavorite() ? 1 : 0
                , station.isVisible() ? 1 : 0
        });
        return _identity;
    }

    private String updateDB(ISQLiteManager db, IStationBase station) {
        // The parameter order follows DB_UPDATE: the two flags first, then the three key columns
        // of the WHERE clause.
        db.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, DB_UPDATE, new Object[] {
                station.isFavorite() ? 1 : 0
                , station.isVisible() ? 1 : 0
                , _identity, station.getTmsidString()
                , String.valueOf(station.getMajorChannelNumber())
        });

        return _identity;
    }

    @Override
    public boolean sendRemoteControlKey(String key) {
        boolean retValue = false;
        // The key command is built once and reused for every later key sent by this Moxi.
        if (_keyCommand == null) {
            _keyCommand = new KeyCommand(this);
        }
        retValue = _keyCommand.sendRemoteControlKey(key);

        return retValue;
    }

    @Override
    public boolean sendRemoteControlGoto(String URL) {
        boolean retValue = false;
        // Created lazily like the key command and kept for later goto requests.
        if (_gotoCommand == null) {
            _gotoCommand = new GotoCommand(this);
        }
        retValue = _gotoCommand.sendRemoteControlGoto(URL);

        return retValue;

    }

    /**
     * The service sent a bad response for a remote message.
     */
    @Override
    public void handleLocalResponseError(int code) {
        String [] params = {Integer.toString(code)};
        // Code 0x0f picks the not-authorized alert; every other code uses the generic response
        // alert, and both receive the code as text.
        if (code != 0x0f) {
            MoxiSharedPreferences.displayAlert("alert_moxi_response_error", null, params);
        } else {
            MoxiSharedPreferences.displayAlert("alert_moxi_not_authorized_error", null, params);
        }
    }

    @Override
    public void handleLocalHttpResponseError(int code) {
        String [] params = {Integer.toString(code)};
        // Code 0 gives the no-response alert, 400 and 404 give the request alert, 500 gives the
        // server alert, and any other code gives the generic response alert.
        switch (code) {
            case 0:
                MoxiSharedPreferences.displayAlert("alert.moxi.no.response.error", null, params);
                break;
            case 400:
            case 404:
                MoxiSharedPreferences.displayAlert("alert.moxi.request.error", null, params);
                break;
            case 500:
                MoxiSharedPreferences.displayAlert("alert.moxi.server.error",
                        null, params);
                break;
            default:
                MoxiSharedPreferences.displayAlert("alert.moxi.response.error",
                        null, params);
                break;
        }
    }

    private void heedTranscoderUpdate() {
        Log.d(TAG, "heedTranscoderUpdate(), Moxi: " + getIdentity());
        // The finder id is read through valueForSetting(), so it comes from the Moxi's own setting
        // or, failing that, from the account.
        String finderID = valueForSetting("sling_finder_id");
        // The sentinel values "not_entitled" and "not_found" become null, so getTranscoder() then
        // reports no transcoder.
        String theTranscoder = "not_entitled".equals(finderID)
                || "not_found".equals(finderID) ? null
                : finderID;
        /**
         * Update our cache too.
         */
        String key = String.format("%s.transcoder", getIdentity());
        // Caching under the identity key is what getTranscoder() reads when no development finder
        // id is set.
        MoxiSharedPreferences.getInstance().putString(key, theTranscoder);
        // Listeners are told after the cache is written, so reading getTranscoder() in response
        // sees the new value.
        BaseApplication.sendNotification(new Intent("dvr_transcoder_updated"));
    }

}
