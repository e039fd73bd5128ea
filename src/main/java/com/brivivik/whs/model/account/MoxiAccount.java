package com.brivivik.whs.model.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.commands.DeviceResponseDelegate;
import com.brivivik.whs.model.account.commands.StreamDeviceDeleteCommand;
import com.brivivik.whs.model.account.commands.StreamDeviceSetEntitleCommand;
import com.brivivik.whs.model.account.commands.StreamDeviceSetNicknameCommand;
import com.brivivik.whs.model.account.commands.TermsOfServiceResponseDelegate;
import com.brivivik.whs.model.account.commands.TermsValidationCommand;
import com.brivivik.whs.model.account.settings.IDeviceFeature;
import com.brivivik.whs.model.account.settings.IValueSetting;
import com.brivivik.whs.model.account.settings.StreamingDevice;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.message.IMessageManager;
import com.brivivik.whs.model.message.IMessageReceiver;
import com.brivivik.whs.model.message.IRCCOutgoingMessage;
import com.brivivik.whs.model.message.MessageManager;
import com.brivivik.whs.model.message.RCCIncomingMessage;
import com.brivivik.whs.util.RootDeviceChecker;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.db.query.ProgramQuery;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.IUpnpDiscoveryDelegate;
import com.brivivik.whs.util.network.URLDataDelegate;
import com.brivivik.whs.util.network.URLRetryPolicy;
import com.brivivik.whs.util.network.UpnpDevice;
import com.brivivik.whs.util.network.UpnpDiscoveryManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.preferences.Development;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.util.vodapps.VODAppCatalog;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;

public class MoxiAccount implements IMoxiAccount, IURLResponseDelegate, IMessageReceiver, IUpnpDiscoveryDelegate
{
	/**
	 * Resolves the application's private files directory through the application context on every
	 * call and returns its absolute path.
	 */
	public static String filepath() {
		return BaseApplication.getAppContext().getFilesDir().getAbsolutePath();
	}

	private static final String TAG = "MoxiAccount";

	/**
	 * writeConfiguration fills these preference keys; checkAccountChange reads
	 * PREF_ACCOUNT_LAST_PORTAL_ID and PREF_ACCOUNT_LAST_ENV back to decide whether the local
	 * databases must be reset.
	 */
	public static final String PREF_ACCOUNT_USER = "account_username";
	public static final String PREF_ACCOUNT_PORTAL_ID = "account_portal_id";
	public static final String PREF_ACCOUNT_PASS = "account_password";
	public static final String PREF_ACCOUNT_MSO = "account_mso";
	public static final String PREF_ACCOUNT_TYPE = "account_type";
	public static final String PREF_ACCOUNT_PAIRED = "account_paired";
	public static final String PREF_ACCOUNT_LAST_PORTAL_ID = "account_last_portal_id";
	public static final String PREF_ACCOUNT_LAST_ENV = "account_last_environment";
	public static final String PREF_ACCOUNT_CODE = "account_code";
	public static final String PREF_ACCOUNT_ENV = "account_environment";
	public static final String PREF_ACCOUNT_ACTIVE_MOXI = "account_active_moxi";

	/**
	 * Dotted keys such as the three decrypt keys are read from the settings map through
	 * getSettingValue, because createSettings copies only undotted keys into preferences. Undotted
	 * ones, such as the terms-of-service URL used by sendTermsCheck, are also read from
	 * preferences.
	 */
	public static final String ACCOUNT_SETTING_PORTAL_DECRYPT_KEY1 = "cmap.decrypt.key1";
	public static final String ACCOUNT_SETTING_PORTAL_DECRYPT_KEY2 = "cmap.decrypt.key2";
	public static final String ACCOUNT_SETTING_PORTAL_DECRYPT_KEY3 = "cmap.decrypt.key3";
	public static final String ACCOUNT_SETTING_PORTAL_GUIDE_URL = "webservice_url_portal_guide";
	public static final String ACCOUNT_SETTING_PORTAL_GUIDE_ID = "guide_identifier";
	public static final String ACCOUNT_SETTING_PORTAL_LOCAL_TZ = "locale_timezone";
	public static final String ACCOUNT_SETTING_PORTAL_TERMS_OF_SERVICE = "webservice_url_portal_phone_termsofservice";
	public static final String ACCOUNT_SETTING_HEAD_END_ID = "headend.id";
	public static final String ACCOUNT_SETTING_PORTAL_VOD_URL = "webservice.url.portal.vod.metadata";
	public static final String ACCOUNT_SETTING_PORTAL_POSTER_ART_URL = "webservice_url_portal_posterart";
	public static final String ACCOUNT_SETTING_PORTAL_VOD_APPCATALOG_URL = "webservice_url_portal_vod_appcatalog";
	public static final String ACCOUNT_SETTING_PORTAL_VOD_INFO_URL = "webservice.url.portal.vod.info";
	public static final String ACCOUNT_SETTING_PORTAL_VOD_IMAGE_URL = "webservice.url.portal.vod.image";
	public static final String ACCOUNT_SETTING_PORTAL_VOD_BOOKMARK_INFO_URL = "webservice.url.portal.vod.bookmarkinfo";
	public static final String ACCOUNT_SETTING_PORTAL_VOD_BOOKMARK_URL = "webservice.url.portal.vod.bookmark";
	public static final String ACCOUNT_SETTING_PORTAL_VOD_ACTIVITY_URL = "webservice.url.portal.vod.activity";
	public static final String ACCOUNT_SETTING_PORTAL_LOGOS_URL = "webservice_url_portal_logos";
	public static final String ACCOUNT_SETTING_PORTAL_LOGO_URL = "webservice_url_portal_logo";
	public static final String ACCOUNT_SETTING_PORTAL_VOD_PURCHASE_URL = "webservice.url.portal.vod.purchase";
	public static final String ACCOUNT_SETTING_PORTAL_VOD_REMOVE_URL = "webservice.url.portal.vod.remove";
	public static final String ACCOUNT_SETTING_PORTAL_EXTERNAL_DVR_URL = "webservice_url_portal_dvr_remotecc";
	public static final String ACCOUNT_SETTING_PORTAL_DVR_REC_URL = "webservice_url_portal_dvr_recordings";
	public static final String ACCOUNT_SETTING_PORTAL_DEVICE_ENTITLE = "webservice_url_portal_phone_entitle";
	public static final String ACCOUNT_SETTING_PORTAL_DEVICE_DISENTITLE = "webservice_url_portal_phone_disentitle";
	public static final String ACCOUNT_SETTING_PORTAL_DEVICE_DELETE = "webservice_url_portal_phone_removedevice";
	public static final String ACCOUNT_SETTING_PORTAL_DEVICE_SET_NICKNAME = "webservice_url_portal_phone_setnickname";

	/**
	 * The station_attribute table holds one row per station, keyed by its tmsid string;
	 * commitStreamableAndTunableStations rewrites it inside one transaction.
	 */
	public static final String DB_TABLE_NAME = "station_attribute";
	public static final String DB_COLUMN_STATION_ID = "station_id";
	public static final String DB_COLUMN_STREAMABLE = "streamable";
	public static final String DB_COLUMN_STREAM_URL = "stream_url";
	public static final String DB_COLUMN_SUBSCRIBED = "subscribed";
	public static final String DB_COLUMN_PLATFORMS = "platforms";
	public static final String DB_COLUMN_STREAM_WAN_LIVE = "stream_wan_live";
	public static final String DB_COLUMN_STREAM_WAN_INPROGRERESS = "stream_wan_dvr_inprogress";
	public static final String DB_COLUMN_STREAM_WAN_COMPLETE = "stream_wan_dvr_complete";

	public static final String DB_SELECT_ALL = "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + DB_COLUMN_STATION_ID + " = ?";
	/**
	 * The eight placeholders are bound by position, so insertDB must supply values in the column
	 * order of DB_TABLE_CREATE; with OR IGNORE, a second insert for an existing station id is
	 * dropped rather than raising an error.
	 */
	public static final String DB_INSERT = "INSERT OR IGNORE INTO " + DB_TABLE_NAME + " VALUES (?,?,?,?,?,?,?,?)";
	/**
	 * The seven data columns are bound first and the station id last for the WHERE clause;
	 * updateDB builds its argument array in exactly this order.
	 */
	public static final String DB_UPDATE = "UPDATE " + DB_TABLE_NAME + " SET " + DB_COLUMN_STREAMABLE + " = ?, "
											+ DB_COLUMN_STREAM_URL + " = ?, " + DB_COLUMN_SUBSCRIBED + " = ?, "
											+ DB_COLUMN_PLATFORMS + " = ?, " + DB_COLUMN_STREAM_WAN_LIVE + " = ?, "
											+ DB_COLUMN_STREAM_WAN_INPROGRERESS + " = ?, " + DB_COLUMN_STREAM_WAN_COMPLETE + " = ?"
											+ " WHERE " + DB_COLUMN_STATION_ID + " = ?";

	public static final String DB_DELETE = "DELETE FROM " + DB_TABLE_NAME;
	
	public static final String DB_DELETE_TUNABLE = "UPDATE " + DB_TABLE_NAME + " SET " + DB_COLUMN_SUBSCRIBED + " = NULL";

	private static final String DB_TABLE_DROP = "DROP TABLE IF EXISTS " + DB_TABLE_NAME;
	/**
	 * The UNIQUE ... ON CONFLICT IGNORE clause makes the table itself discard rows with a
	 * duplicate station id, on top of the primary key.
	 */
	private static final String DB_TABLE_CREATE = "CREATE TABLE " + DB_TABLE_NAME + " (" +
            DB_COLUMN_STATION_ID + " TEXT PRIMARY KEY NOT NULL, " +
            DB_COLUMN_STREAMABLE + " INTEGER, " +
            DB_COLUMN_STREAM_URL + " TEXT, " +
            DB_COLUMN_SUBSCRIBED + " INTEGER, " +
            DB_COLUMN_PLATFORMS + " TEXT, " +
            DB_COLUMN_STREAM_WAN_LIVE + " INTEGER, " +
            DB_COLUMN_STREAM_WAN_INPROGRERESS + " INTEGER, " +
            DB_COLUMN_STREAM_WAN_COMPLETE + " INTEGER, " +
            "UNIQUE (" + DB_COLUMN_STATION_ID + ") ON CONFLICT IGNORE)";

	/**
	 * getAccountTimeZone searches the time-zone setting for the last occurrence of this segment
	 * and takes everything after it as the zone id.
	 */
	private static final String ZONEINFO = "zoneinfo/";

	/**
	 * The full constructor sets this true and remove sets it false; the UPnP callbacks ignore
	 * devices while it is false, and getStatus reports such an account as removed.
	 */
	private boolean					_valid;
	private String					_username;
	private String					_password;
	private String					_mso;
	private IPortalEnvironment		_environment;
	private String					_identity;
	private String					_portalIdentity;
	/**
	 * Keyed by moxi identity. A ConcurrentHashMap lets the UPnP callbacks iterate it while addMoxi
	 * or setup changes it, without a ConcurrentModificationException.
	 */
	private ConcurrentHashMap<String,IMoxi> _moxis;
	/**
	 * setup fills this with a snapshot of _moxis at its start. Entries still here when its cleanup
	 * loop runs are removed and deactivated; reuseMoxi takes an entry out to keep it. setup sets
	 * the field back to null when it finishes.
	 */
	private List<IMoxi>				_oldMoxis;
	/**
	 * setup rebuilds this from the moxis whose isHeaded is true; it drives the fallback choice of
	 * active moxi, moxiWithName and getSortedHeadedMoxis.
	 */
	private List<IMoxi>				_headedMoxis;
	private boolean					_paired;
	private VODAppCatalog			_vodAppCatalog;

	/**
	 * Makes activate run invokeCategoryInitializers on the moxis only the first time this account
	 * becomes active, not on every reactivation.
	 */
	private boolean					_invokedInitializers;
	private BroadcastReceiver		_broadcastReceiver;
	/**
	 * setup picks the first moxi with any "dvr" feature, getMoxiWithDVR scans lazily for a DVR at
	 * version 3 or later, and remove deactivates this moxi's DVR.
	 */
	private IMoxi					_moxiWithDVR;

	// Message Queue for Account Setup messages
	IMessageManager					_messageQueue;

	private String					_type;
	private String					_authHeader;
	private String					_accessCode;
	private String					_lastActiveMoxi;
	/**
	 * Starts at 0 and becomes 200 after a response parses. Otherwise it holds an HTTP status, a
	 * MoxiError code or a value set by setup (403, 499, 7017); getStatus and displayStatusAlert
	 * branch on it.
	 */
	private int						_requestStatusCode;
	/**
	 * getAccountTimeZone caches the zone here; clearTimeZone sets it back to null so that the next
	 * call recomputes it from the settings.
	 */
	private TimeZone                _timezone;

	private UpnpDiscoveryManager    _upnpDiscoveryManager;

	/**
	 * setup clears this at its start and addMobileSetting fills it; its key set also decides which
	 * "mobile_" preferences survive removeDeletedPreferences.
	 */
	private Map<String, IValueSetting> _mobileSettings;
	/**
	 * addSetting fills this and getSettingValue reads it; remove sets it to null, after which
	 * getSettingValue returns null for every key.
	 */
	private Map<String, IValueSetting> _settings;

	/**
	 * Staging map filled through addStreamableStation; setup clears it, and
	 * commitStreamableAndTunableStations empties it after writing it to the database.
	 */
	private Map<String, IStationChannel>    _streamableStations;
	/**
	 * Tmsids staged by addSubscribedStation, with the same lifecycle as _streamableStations;
	 * duplicates are harmless because the commit merges them into a map.
	 */
	private List<String>                    _subscribedStations;
	/**
	 * startMobileDeviceDetection appends to this list; handleRefreshSettings swaps in a fresh
	 * empty list before each refresh is parsed.
	 */
	ArrayList<StreamingDevice>              _streamingDevices;
	private StreamingDevice                 _currentStreamingDevice;

	private ParentalControls	_parentalControls;
	private Development			_developmentSettings;

	/**
	 * Together these flags coalesce refreshes: while one account.refresh message is in flight,
	 * further requests only set the pending flag, and handleRefreshSettings sends one follow-up
	 * when it is set.
	 */
	boolean _refreshSettingsMessageInProgress = false;
	boolean _pendingRefreshSettingsMessage = false;

	/**
	 * Leaves every field at its default (null, false, 0); because _valid stays false, the UPnP
	 * callbacks ignore devices for an instance built this way.
	 */
	public MoxiAccount()
	{
	}

	public MoxiAccount(String portalId, String username, String password, String mso,
			IPortalEnvironment environment, String lastActiveMoxi, boolean paired, String type)
	{
		// The identity is "<portalId> - <environment name>": portal "12345" in environment "prod"
		// gives "12345 - prod". A null portalId leaves it null, so a later setIdentity can fill it
		// once.
		_identity = (portalId != null) ?  getIdentity(portalId, environment) : null;
		_valid = true;

		// An empty or missing mso falls back to the "default_mso" preference. It is then
		// lowercased with Locale.US, so the mso header and the partner address do not depend on
		// the device locale.
		if ((mso == null) || (mso.length() == 0))
		{
			mso = MoxiSharedPreferences.getInstance().getString("default_mso", null);
		}
		mso = mso.toLowerCase(Locale.US);

		_username = username;
		_password = password;
		_environment = environment;
		_mso = mso;
		_type = type;
		_portalIdentity = portalId;
		_lastActiveMoxi = lastActiveMoxi;
		_moxis = new ConcurrentHashMap<>();
		_headedMoxis = new ArrayList<>();
		_requestStatusCode = 0;
		_messageQueue = new MessageManager(this);
		_paired = paired;
		_settings = new ConcurrentHashMap<>();
		_mobileSettings = new ConcurrentHashMap<>();
		_upnpDiscoveryManager = UpnpDiscoveryManager.getSharedSingleton();
		_vodAppCatalog = new VODAppCatalog();
		_streamableStations = new ConcurrentHashMap<>();
		_subscribedStations = new ArrayList<>();
		_streamingDevices = new ArrayList<>();

		// This prefix scopes the account's preferences: a paired account in "prod" registers
		// "prod", while an unpaired user "bob" registers "prod_bob".
		String accountPrefix = environment.getName();

		// Unpaired accounts keep their preferences per user name
		if (!_paired)
			accountPrefix += "_" + username;
		MoxiSharedPreferences.getInstance().registerCustomPrefix("%%prefix:account%%", accountPrefix);

		_parentalControls = ParentalControls.getInstance();
		_developmentSettings = Development.getInstance();

		String code = null;
		// The stored password of a paired account is already Base64, so it is decoded to raw bytes
		// and appended after "username:" before the whole is encoded once. If any step throws,
		// code stays null and string concatenation turns it into the text "null" in the header.
		if (_paired) {
			// The stored password is already Base64 encoded
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				baos.write(username.getBytes("UTF-8"));
				baos.write(":".getBytes("UTF-8"));
				baos.write(Base64.decode(password, Base64.DEFAULT));
				code = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			_authHeader = "Basic " + code;
		} else {
			// For an unpaired account, user "bob" with password "pw" gives "bob:pw". NO_WRAP
			// Base64 of that is "Ym9iOnB3", so the header is "Basic Ym9iOnB3". getBytes uses the
			// platform default charset here.
			code = String.format("%s:%s", username, password);
			_authHeader = "Basic ".concat(Base64.encodeToString(code.getBytes(), Base64.NO_WRAP));
		}

	} // constructor

	/**
	 * Sends a message to the Moxi to refresh the environment settings (mobile, mobilesettings,
	 * drm)
	 */
	public void sendRefreshSettingsMessage() {
		// Requests the mobile, mobilesettings and drm keys under the name "account.refresh";
		// handleResponse sends any reply whose request name starts with that prefix to
		// handleRefreshSettings.
		if (!_refreshSettingsMessageInProgress) {
			_pendingRefreshSettingsMessage = false;
			_refreshSettingsMessageInProgress = true;
			if (_messageQueue != null) {
				_messageQueue.message(
						"account.refresh",
						"get",
						1,
						"<key>mobile</key><key>mobilesettings</key><key>drm</key>",
						this,
						MoxiSharedPreferences.getInstance().getString("message.account.get", "get account"),
						new URLRetryPolicy(1, 15, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear),
						true,
						false, false);
			}
		} else {
			// A request made while a refresh is in flight is only remembered, so any number of
			// such calls produce a single follow-up refresh.
			_pendingRefreshSettingsMessage = true;
		}
	}

	// IMessageReceiver implementation
	@Override
	public String getMessageTo()
	{
		// The address is returned with the %account% placeholder unexpanded.
		return "account.%account%";
	}

	@Override
	public String getMessageFrom()
	{
		// The sender address is built from the mso: mso "abc" gives "partner.ABC".
		return "partner." + getMso().toUpperCase(Locale.US);
	}

	@Override
	public IMoxiAccount getAccount()
	{
		return this;
	}

	@Override
	public List<StreamingDevice> getStreamingDevices() {
		// Returns the live list, not a copy; after a refresh the field refers to a new list, so a
		// list obtained earlier no longer receives additions.
		return _streamingDevices;
	}

	@Override
	public StreamingDevice getCurrentStreamingDevice() { return _currentStreamingDevice; }

	@Override
	public void sendInitialMessage()
	{
		if (LogManager.isDebug())
			Log.d(TAG, "sendInitialMessage");

		if (_messageQueue != null)
		{
			// Asks for device features plus the guide, locale, portal URL, proxy, mobile,
			// securemedia and drm keys under "account.get". The reply takes handleResponse's
			// non-refresh branch and so goes through setup.
			String values =
				"<devices><features>true</features></devices>" +
				"<key>guide.identifier</key>" +
				"<key>guide.key</key>" +
				"<key>guide.streamstation</key>" +
				"<key>locale</key>" +
				"<key>webservice.url.portal</key>" +
				"<key>webservice.proxy</key>" +
				"<key>mobile</key>" +
				"<key>mobilesettings</key>" +
				"<key>dg.securemedia</key>" +
				"<key>drm</key>";
			// Account Settings and Features request
			_messageQueue.message(
					"account.get",
					"get",
					1,
					values,
					this,
					MoxiSharedPreferences.getInstance().getString("message_account_get", "get account"),
					new URLRetryPolicy(1, 15, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear),
					true,
					false, false);
		}
	}

	@Override
	public EAccountStatus getStatus()
	{
		// The checks run in a fixed order: any status other than 200 means FAILED, then pending
		// outranks removed, and removed outranks active. For example, a removed account whose last
		// request ended with 401 reports FAILED, not REMOVED.
		EAccountStatus status;

		if (_requestStatusCode != 200)
			status = EAccountStatus.ACCOUNT_STATUS_FAILED;
		else
		{
			if (pendingAccount() == this)
				status = EAccountStatus.ACCOUNT_STATUS_AUTHENTICATING;
			else
			{
				if (!_valid)
					status = EAccountStatus.ACCOUNT_STATUS_REMOVED;
				else
				{
					if (activeAccount() == this)
						status = EAccountStatus.ACCOUNT_STATUS_ACTIVE;
					else
						status = EAccountStatus.ACCOUNT_STATUS_UNKNOWN;
				}
			}
		}

		return status;
	}

	@Override
	public void setPendingAccount()
	{
		// Writes the application object's pending slot directly, replacing whatever account was
		// pending before.
		getBaseApplication()._pendingAccount = this;
	}

	@Override
	public void clearPendingAccount()
	{
		getBaseApplication()._pendingAccount = null;
	}

	@Override
	public void setActiveAccount()
	{
		getBaseApplication()._activeAccount = this;
	}

	@Override
	public void clearActiveAccount()
	{
		getBaseApplication()._activeAccount = null;
	}

	/**
	 * Casts the application context to BaseApplication; the pending and active slots above live on
	 * that object.
	 */
	private static BaseApplication getBaseApplication()
	{
		return (BaseApplication)BaseApplication.getAppContext();
	}

	public void setIdentity(String portalId)
	{
		// Only the first call has an effect: once an identity exists, later portal ids are
		// ignored, and _portalIdentity is left unchanged too.
		if (_identity == null)
		{
			_portalIdentity = portalId;
			_identity = identityForEnvironment(portalId, _environment);
		}
	}

	public static String identityForEnvironment(String portalId, IPortalEnvironment environment)
	{
		// Uses the same "<portalId> - <environment name>" format as the private getIdentity used
		// by the constructor, so both produce equal identities.
		return String.format("%s - %s", portalId, environment.getName());
	}

	@Override
	public void reuseMoxi(IMoxi moxi)
	{
		// During setup, removing a moxi from _oldMoxis keeps setup's cleanup loop from deleting
		// and deactivating it. Outside setup _oldMoxis is null and the call does nothing.
		if (_oldMoxis != null)
			_oldMoxis.remove(moxi);
	}

	@Override
    public IMoxi addMoxi(String identity) {
		// The map is keyed by the new Moxi's getIdentity, so adding an identity already present
		// replaces the earlier object.
		IMoxi moxi = new Moxi(identity, this);

		this._moxis.put(moxi.getIdentity(), moxi);

		return moxi;
	}

	@Override
	public synchronized void activate()
	{
		// Calling activate on the account that is already active does nothing, so the receiver and
		// the UPnP search are set up once per activation.
		Log.i(TAG, "activate");

		// Check if this account is not already active and if not then activate the account
		if (activeAccount() != this)
		{
			// Shutdown and remove any other active account (this account will become the active
			// account at the completion of this method
			if (activeAccount() != null)
			{
				// Make sure the current active account is removed
				Log.i(TAG, "Removing current active account");
				// The old account's remove tears down its queue, receiver and settings and clears
				// the active slot; setActiveAccount then fills that slot with this account.
				activeAccount().remove();
			}

			// Set this account as the active account
			setActiveAccount();

			// Should already be cleared but make sure the pending account is cleared
			if (this == pendingAccount())
				clearPendingAccount();

			// Check to see if this account has not been activated yet
			if (!_invokedInitializers)
			{
				// The flag is set before the loop, so the category initializers run at most once
				// for this account object.
				_invokedInitializers = true;
				Collection<IMoxi> moxiSet = _moxis.values();
				for (IMoxi moxi : moxiSet) {
					moxi.invokeCategoryInitializers();
				}
			}

			// Listen for account authorization broadcasts so we can deauthorize an account
			_broadcastReceiver = new BroadcastReceiver()
			{
				// receives broadcasts from the rest of the app
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// The null check skips broadcasts that arrive after remove has cleared the
					// field.
					Log.i(TAG, "onReceive: " + intent.getAction());

					// See if this is the first time through or this has been cleared
					if (_broadcastReceiver != null)
						heedAccountDeauthorize(intent.getExtras());
				}
			};
			// Any "account.deauthorize" broadcast leads through heedAccountDeauthorize to
			// deauthorize(true), which also clears the stored portal id.
			IntentFilter ii = new IntentFilter("account.deauthorize");
			BaseApplication.registerNotificationReceiver(_broadcastReceiver, ii);

			if (getMessageQueue() != null)
				getMessageQueue().setNotificationReceiverEnabled(true);

			// Setup to look for any Moxi's on the network
			_upnpDiscoveryManager.setDelegate(this);
			// From here on this account is the UPnP delegate, so deviceAdded, deviceUpdated and
			// deviceRemoved set and clear moxi IP addresses.
			_upnpDiscoveryManager.startSearch();
		}
	} // activate

	@Override
	public synchronized void remove()
	{
		Log.i(TAG, "remove");
		// Marking the account invalid first makes UPnP callbacks that arrive during teardown
		// ignore devices, and makes getStatus report REMOVED.
		_valid = false;

		if (_moxiWithDVR != null)
		{
			// The DVR is deactivated while the moxi reference still exists, before the moxi
			// collections are cleared below.
			if (_moxiWithDVR.getDvr() != null)
				_moxiWithDVR.getDvr().deactivate();
			_moxiWithDVR = null;
		}

		// Clear the message queue
		if (_messageQueue != null)
		{
			// Nulling the queue makes handleResponse and setup return early for replies still on
			// their way, and makes getMessageQueue log a warning.
			_messageQueue.cancelMessages(true);
			_messageQueue.setNotificationReceiverEnabled(false);
			_messageQueue = null;
		}

		if (_moxis != null)
			_moxis.clear();

		if (_headedMoxis != null)
			_headedMoxis.clear();

		// With the settings map gone, getSettingValue returns null for every key and
		// getEncryptionKeys returns null.
		_settings = null;
		if (_streamableStations != null)
			_streamableStations.clear();

		if (_subscribedStations != null)
			_subscribedStations.clear();

		if (_streamingDevices != null)
			_streamingDevices.clear();


		// Stop listing for account authorization broadcasts
		if (_broadcastReceiver != null)
		{
			BaseApplication.unregisterNotificationReceiver(_broadcastReceiver);
			_broadcastReceiver = null;
		}

		if (_parentalControls != null) {
			_parentalControls.shutdown();
			_parentalControls = null;
		}

		if (_developmentSettings != null) {
			_developmentSettings.shutdown();
			_developmentSettings = null;
		}

		// Check to see if removing the current account
		if (activeAccount() == this)
		{
			// Clear the active account
			Log.i(TAG, "clearing active account");
			// The active slot is cleared only while it still holds this account, so removing an
			// inactive account leaves the current one in place.
			clearActiveAccount();
		}
	} // remove

	@Override
	public synchronized void deauthorize (boolean clearAuth)
	{
		// Only the active account can be deauthorized; on any other instance the call does
		// nothing.
		if (this == activeAccount())
		{
			// Check if this is a paired account or not
			if (paired())
			{
				// A paired account first notifies the portal on a background thread; the teardown
				// then runs in onPostExecute on the main thread, whatever the response.
				SendUnpairCommandTask task = new SendUnpairCommandTask();
				task.execute(clearAuth);
			}
			else
			{
				UsageTracker.getSharedTracker().sendEventWithCategory(
						"setup", "logout", "succeeded", null);
				clearAndDeactivateAccount(clearAuth);
			}
		}
	} // deauthorize

	private void clearAndDeactivateAccount(boolean clearAuth) {
		if (clearAuth) {
			// Clearing the stored portal id happens only when clearAuth is true; the stored user
			// name and password are blanked separately by the unpair task.
			MoxiSharedPreferences.getInstance().putString(MoxiAccount.PREF_ACCOUNT_PORTAL_ID, null);
		}
		remove();

		// Clear the App Catalog data
		_vodAppCatalog.clearAppCache();

		// The account is also cleared from the pending slot, in case it was pending when it was
		// deauthorized.
		if (this == pendingAccount()) {
			clearPendingAccount();
		}

		// Notify that the account has been deauthorized
		BaseApplication.sendNotification(new Intent("account.deauthorized"));
	} // clearAndDeactivateAccount

	/**
	 * The broadcast extras are not used; every deauthorize broadcast clears the stored
	 * authorization.
	 */
	private void heedAccountDeauthorize(Bundle extras)
	{
		// Deauthorize the service account
		deauthorize(true);
	} // heedAccountDeauthorize

	// The db allows for multiple accounts and Moxis, when the account changes, reset the db
	private void checkAccountChange() {
		IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		String lastPortal = prefs.getString(PREF_ACCOUNT_LAST_PORTAL_ID, null);
		String lastEnv = prefs.getString(PREF_ACCOUNT_LAST_ENV, null);
		// Compares against the values writeConfiguration saved last time; setup calls this before
		// writeConfiguration, so the comparison still sees the previous account. For example, last
		// "111"/"prod" against current "222"/"prod" triggers a reset, and so does a first run
		// where both are null.
		if (lastPortal == null || lastEnv == null ||
				!lastPortal.contentEquals(this.getPortalIdentity()) ||
				!lastEnv.contentEquals(this.getEnvironment().getName())) {
			if (LogManager.isDebug())
				Log.d(TAG, "Account/environment changed - resetting databases.");
			SQLiteManagerFactory.getSQLiteManager().resetDatabasesAll(this.getPortalIdentity());
		}
	}

	/**
	 * Updates streamingDevices and currentStreamingDevice.
	 * <p>
	 * On success sends the "account.refresh" and "streaming_devices_update"
	 * notifications.
	 */
	private void handleRefreshSettings(IURLRequestDelegate responseDelegate) {
		IMessageManager messageManager = getMessageQueue();
		// If the queue is already gone because the account was removed, nothing is parsed and the
		// flags are left as they are.
		if (messageManager != null) {
			IMoxiError error = null;
			if (responseDelegate.getError() == null) {
				// Retrieve the response
				URLDataDelegate dataResponseDelegate = (URLDataDelegate) responseDelegate;
				byte[] responseData = dataResponseDelegate.getBuffer();
				// Parse the response
				_streamingDevices = new ArrayList<>();

				// The parser is given the queue's active message to pair the reply with its
				// request, with the same third argument as in setup.
				RCCIncomingMessage message = new RCCIncomingMessage(responseData, (IRCCOutgoingMessage) messageManager.getActiveMessage(), true);
				error = message.getParserError();
				if (null != error) Log.e(TAG, "Account setup error: " + error.getErrorString());
				// The two notifications go out only when parsing succeeds; a parse error is only
				// logged.
				if (null == error) {
					// Notify interested parties that the account information has been refreshed
					BaseApplication.sendNotification(new Intent("account.refresh"));

					// Notify interested parties that requestStreamingDevices has returned
					BaseApplication.sendNotification(new Intent("streaming_devices_update"));
				}
			}
			// The in-flight flag is cleared on both success and error, so a failed refresh does
			// not block later ones.
			_refreshSettingsMessageInProgress = false;
			if (messageManager != null) {
				// Removing the request lets the queue move on to its next message.
				messageManager.removeMessageForRequest(responseDelegate.getRequest(), false);
			}
			// a refresh asked for while this one was in flight (after a device change, say) goes now
			if (_pendingRefreshSettingsMessage) {
				sendRefreshSettingsMessage();
			}
		}
	}


	private void writeConfiguration() {
		// Stores the password as held in memory, which for a paired account is the Base64 form the
		// constructor decodes.
		IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		prefs.putString(PREF_ACCOUNT_PORTAL_ID, getPortalIdentity());
		prefs.putString(PREF_ACCOUNT_ENV, getEnvironment().getName());

		// The active moxi identity is written only when one exists; otherwise the previously
		// stored value stays.
		if (null != Moxi.activeMoxi()) {
			prefs.putString(PREF_ACCOUNT_ACTIVE_MOXI, Moxi.activeMoxi().getIdentity());
		}

		prefs.putString(PREF_ACCOUNT_MSO, getMso());
		prefs.putBoolean(PREF_ACCOUNT_PAIRED, _paired);

		prefs.putString(PREF_ACCOUNT_USER, getUsername());
		prefs.putString(PREF_ACCOUNT_PASS, getPassword());

		prefs.putString(PREF_ACCOUNT_CODE, _accessCode);
		prefs.putString(PREF_ACCOUNT_TYPE, _type);

		// Right after this, the last ids equal the current ones, so the next checkAccountChange
		// for the same account and environment does not reset the databases.
		prefs.putString(PREF_ACCOUNT_LAST_PORTAL_ID, getPortalIdentity());
		prefs.putString(PREF_ACCOUNT_LAST_ENV, getEnvironment().getName());
	}

	private void createSettings() {
		IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		// Stale "mobile_" preferences are removed before new values are written, so the removal
		// only compares existing keys against the new list.
		removeDeletedPreferences(prefs);

		// writeAccountSetting skips dotted keys, so only undotted mobile settings reach
		// preferences.
		for (String key : _mobileSettings.keySet()) {
			String value = _mobileSettings.get(key).getValue();
			writeAccountSetting(prefs, key, value);
		}
		// Sent after the mobile settings are stored but before the account settings, so listeners
		// can read the mobile values but not yet the others.
		BaseApplication.sendNotification(new Intent("mobile_settings_loaded"));

		// The same write rules apply to the account settings; dotted keys stay only in the
		// settings map.
		for (String key : getSettings().keySet())
		{
			String value = getSettingValue(key);
			writeAccountSetting(prefs, key, value);
		}

		// Writes the undotted account settings again with the same true/false rule, so the stored
		// values are unchanged by this pass.
		for (String key : getSettings().keySet()) {
			// Check if this is a global or account setting
			if (!key.contains(".")) {
				String realValue = getSettingValue(key);
				if (realValue == null) {
					realValue = "";
				}
				if (LogManager.isDebug())
					Log.d(TAG, "Adding account key: " + key + ", value size: " + realValue.length());

				if (realValue.contentEquals("true"))
					prefs.putBoolean(key, true);
				else if (realValue.contentEquals("false"))
					prefs.putBoolean(key, false);
				else
					prefs.putString(key, realValue);
			}
		} // for keyset
		BaseApplication.sendNotification(new Intent("setting_loaded"));
	} // createSettings

	private void commitStreamableAndTunableStations() {
		// The copy lets subscribed-only stations be added without touching the staging map. The
		// values are the same objects, though, so setTunable on a streamable station changes it in
		// both maps.
		Map<String, IStationChannel> stationList = new HashMap<>(_streamableStations);
		// Add tunable stations
		if (_subscribedStations.size() > 0) {
			// Example: streamable {A} and subscribed [A, B] give A marked tunable and subscribed
			// with its streaming fields kept, plus a new StationChannel B with 0, 0 marked the
			// same way.
			for (String tmsId : _subscribedStations) {
				IStationChannel station = stationList.get(tmsId);
				if (station == null) { // keep streaming state if already set
					station = new StationChannel(tmsId, 0, 0);
					station.setTunable(true);
					station.setSubscribed(true);
					stationList.put(tmsId, station);
				}
				else {
					station.setTunable(true);
					station.setSubscribed(true);
				}
			}
		}
		// With nothing staged, the table is left untouched and the staging collections are not
		// cleared.
		if (stationList.size() > 0) {
			ISQLiteManager sqlite = SQLiteManagerFactory.getSQLiteManager();
			try {
				// The delete and all upserts share one transaction. endTransaction sits in finally
				// so the transaction closes even if a write throws, and setTransactionSuccessful
				// is reached only after every write has returned.
				sqlite.beginTransaction(ISQLiteManager.DatabaseSelector.DatabaseLocal);
				// All stations received; update the local database
				deleteLocalDB(sqlite);
				for (IStationBase item : stationList.values()) {
					Log.d(TAG, "writeAccountSettings tmsid=" + item.getTmsid() + " tunnable=" + item.isTunable() + " subscribed=" + item.isSubscribed());
					upsertLocalDB(sqlite, item);
				}
				sqlite.setTransactionSuccessful(ISQLiteManager.DatabaseSelector.DatabaseLocal);
			}
			finally {
				sqlite.endTransaction(ISQLiteManager.DatabaseSelector.DatabaseLocal);
			}
			// The staging collections are emptied only after the commit, ready for the next
			// response.
			_streamableStations.clear();
			_subscribedStations.clear();
		}
	}
	// Check if this is a global or account setting
	private void writeAccountSetting(IMoxiSharedPreferences prefs, String key, String value) {
		// Keys containing a dot are treated as non-account settings and skipped. A null value
		// becomes "". Exactly "true" or "false" is stored as a boolean, so "TRUE" is stored as a
		// string.
		if (!key.contains(".")) {
			String realValue = value;
			if (realValue == null) {
				realValue = "";
			}
			if (LogManager.isDebug())
				Log.d(TAG, "Adding account key: " + key + ", value size: " + realValue.length());
			if (realValue.contentEquals("true"))
				prefs.putBoolean(key, true);
			else if (realValue.contentEquals("false"))
				prefs.putBoolean(key, false);
			else
				prefs.putString(key, realValue);
		}
	}
	// This function removes preferences that no longer exist. This can be done by examining any
	// new preferences from the environment, and checking for the availability of environment settings
	// that are present in the user preferences, removing any that are currently not present in the
	// environment.
	private void removeDeletedPreferences(IMoxiSharedPreferences prefs) {
		Log.d(TAG, "removeDeletedPreferences");
		// Get all of the existing user preferences
		ArrayList<String> oldPref = new ArrayList<>();
		Map<String, ?> existingSettings = prefs.getAll();
		for (String key: existingSettings.keySet()) {
			// Example: preferences hold mobile_a and mobile_b and the new mobile settings contain
			// mobile_a, so only mobile_b is removed. Preferences without the "mobile_" prefix are
			// never touched.
			if (key.startsWith("mobile_")) {
				Log.d(TAG, "removeDeletedPreferences old pref=" + key);
				oldPref.add(key);
			}
		}
		// Get the current preferences given in the new settings list
		Set<String> newCategory = _mobileSettings.keySet();
		Log.d(TAG, "removeDeletedPreferences new settings length=" + newCategory.size());
		// Old mobile preferences missing from the new settings are removed
		for (String old_key : oldPref) {
			if (!newCategory.contains(old_key)) {
				Log.d(TAG, "removing preference" + old_key);
				prefs.remove(old_key);
			}
		}
	}


	/*
	 * IURLResponseDelegate implementation
	 */
	@Override
	public void handleResponse(IURLRequestDelegate delegate)
	{
		IMoxiError error;
		IMessageManager mqueue = getMessageQueue();

		// Returning here also drops the reply without removing it from any queue, since the queue
		// no longer exists.
		if (mqueue == null) // either account or guide is shutting down
			return;

		// Routing is by the request name prefix: refresh replies update devices only, while every
		// other reply is treated as the account.get response and goes through setup.
		if (delegate.getRequest().getName().startsWith("account.refresh"))
		{
			handleRefreshSettings(delegate);
		}
		else
		{
			// On success the session header value becomes _accessCode before setup runs, so
			// requests made during and after setup carry it through addAuthentication.
			HttpResponse response = delegate.getHttpResponse();

			// Check if the response was a success or error
			if (delegate.getError() == null)
			{
				// Set the current access code
				_accessCode = response.getFirstHeader("ARRIS_SESSION").getValue();

				if (LogManager.isDebug())
					Log.d(TAG, "current access code received");

				// Setup based on the response data
				URLDataDelegate dataDelegate = (URLDataDelegate) delegate;
				byte[] responseData = dataDelegate.getBuffer();
				// setup returns a parser error or null; a null result covers both success and a
				// queue that disappeared mid-setup.
				error = setup(responseData);

				// Check for a error while parsing the response
				if (error != null)
				{
					// A parse failure overrides the status that setup may have set, so getStatus
					// reports FAILED and displayStatusAlert shows the portal parsing alert.
					_requestStatusCode = MoxiError.ERROR_ACCOUNT_PARSING_FAILURE; // parsing error
					// The failure notification is sent synchronously here, unlike the asynchronous
					// one in the error branch below.
					BaseApplication.sendNotificationSync(
							new Intent("account.failure"));

					// Clear the pending account and any account related response delegates
					if (this == pendingAccount())
					{
						pendingAccount().getMessageQueue().
								setNotificationReceiverEnabled(false);
						clearPendingAccount();
					}
				}

				// The queue is read again because setup can end in deauthorize and remove, which
				// null it.
				mqueue = getMessageQueue();
				if (mqueue != null)
				{
					mqueue.removeMessageForRequest(delegate.getRequest(), false);
				}
			}
			else
			{
				// Errors while the request will still retry are ignored; only the final attempt
				// updates the status and notifies.
				if (!delegate.getRequest().willRetry())
				{
					// A non-zero HTTP status such as 401 is kept. Status 0 becomes
					// ERROR_NETWORK_LOST when the error code is -1, stays 7016 when the code is
					// 7016, and otherwise becomes ERROR_NO_NETWORK.
					_requestStatusCode = delegate.getStatusCode();

					// If error then get the error code
					if (_requestStatusCode == 0)
					{
						// Set the code to something that has a bit more mean than 0
						_requestStatusCode = MoxiError.ERROR_NO_NETWORK; // connection error

						// Check if there is an error value
						if (delegate.getError() != null)
						{
							int errorCode = delegate.getError().getErrorCode();

							// Check for some special Android error codes
							if (errorCode == -1)
								_requestStatusCode = MoxiError.ERROR_NETWORK_LOST; // network
							else if (errorCode == 7016)
								_requestStatusCode = errorCode;
						}
					}

					Log.e(TAG, "Account response error: " + _requestStatusCode);
					BaseApplication.sendNotification(
							new Intent("account.failure"));

					// Clear the pending account and any account related response delegates
					if (pendingAccount() == this)
					{
						// Disabling notifications and clearing the pending slot ends this
						// authentication attempt; the same steps appear in setup's failure paths.
						mqueue = pendingAccount().getMessageQueue();
						if (mqueue != null)
							mqueue.setNotificationReceiverEnabled(false);
						clearPendingAccount();
					}
				}
			}
		}
	} // handleResponse

	@Override
	public void mobileNicknameDetected(String nickname, String mobileId) {
		// Only the first device with that UUID is renamed; an unknown mobileId changes nothing.
		for (StreamingDevice loopDev: _streamingDevices) {
			if (loopDev.getUUID().equals(mobileId)) {
				loopDev.setNickname(nickname);
				break;
			}
		}

	}

	@Override
	public void startMobileDeviceDetection(String id, String entitled, String mobileId, String mobileType) {
		// Create from parsing message
		StreamingDevice newDev = new StreamingDevice();
		// Only the exact string "true" marks the device entitled; any other value means not
		// entitled.
		newDev.setEntitled(entitled.equals("true") ? true : false);
		newDev.setUUID(mobileId);
		newDev.setType(mobileType);
		newDev.setInternalId(id);
		boolean mobileExists = false;
		// A device whose UUID is already listed is not added again, and the listed entry is left
		// unchanged.
		for (StreamingDevice searchDev: _streamingDevices) {
			if (searchDev.getUUID().equals(mobileId)) {
				mobileExists = true;
				break;
			}
		}
		if (!mobileExists) {
			_streamingDevices.add(newDev);
		}
		// The current-device check runs on the new object whether or not it was added, so
		// _currentStreamingDevice refers to that object.
		if (newDev.isCurrentDevice()) {
			_currentStreamingDevice = newDev;
		}
	}

	private IMoxiError setup(byte[] responseData)
	{
		IMoxiError responseError;

		// Setup old moxi array
		_oldMoxis = new ArrayList<>(_moxis.values());
		// Staged stations and mobile settings are cleared so that what is committed below comes
		// only from this response.
		_streamableStations.clear();
		_subscribedStations.clear();

		_mobileSettings.clear();

		// Parse the response
		IMessageManager mq = getMessageQueue();
		if (mq == null) // either account or guide is shutting down
		{
			responseError = null;
		}
		else
		{
			// The parser is paired with the queue's active message, which is the account.get
			// request this reply answers.
			RCCIncomingMessage message = new RCCIncomingMessage(responseData,
					(IRCCOutgoingMessage) mq.getActiveMessage(),
					true);
			responseError = message.getParserError();
			if (responseError != null)
				Log.e(TAG, "Account setup error: " + responseError.getErrorString());

			// If no errors then check for moxis
			if (responseError == null)
			{
				// 200 is set before the moxi checks; the failure branches below may overwrite it
				// with 403, 499 or 7017.
				_requestStatusCode = 200; //good news, everyone!

				// Settings are persisted before the active moxi is chosen, so the
				// "mobile_dvr_source" preference read below can reflect this response.
				createSettings();

				ProgramQuery.setup();

				if (_headedMoxis != null)
					_headedMoxis.clear();

				boolean isDevice = MoxiDefaults.defaults().deviceExpected();

				// Without an expected device, start over with an empty moxi list
				if (!isDevice) {
					// With no device expected, both moxi collections are emptied, so the cleanup
					// loop does nothing and the selection falls through to a synthetic moxi.
					if (_oldMoxis != null) {
						_oldMoxis.clear();
					}
					if (_moxis != null) {
						_moxis.clear();
					}
				}

				// Remove any old moxis left over
				for (IMoxi loopOldMoxi : _oldMoxis)
				{
					// Moxis still in _oldMoxis at this point, which reuseMoxi did not claim, leave
					// the account. The DVR reference is dropped if it pointed at one of them, and
					// active ones are deactivated.
					_moxis.remove(loopOldMoxi.getIdentity());
					if (loopOldMoxi == _moxiWithDVR)
						_moxiWithDVR = null;

					if (loopOldMoxi.isActive())
						loopOldMoxi.deactivate();
				}

				// Process each moxi
				for (IMoxi moxi : _moxis.values())
				{
					// Check to see if a nickname has been supplied or not
					if (moxi.getNickname() == null)
						moxi.setNickname(moxi.getIdentity());

					// Check if this moxi is headed or not
					if (moxi.isHeaded())
						_headedMoxis.add(moxi);

					// Check if this moxi has the DVR feature or not
					if ((_moxiWithDVR == null) && moxi.getFeatures().containsKey("dvr"))
						_moxiWithDVR = moxi;
				} // for loop moxis

				// Selection order: _lastActiveMoxi if it is still present and headed, else the
				// first entry of _headedMoxis. That entry follows the map's iteration order, not
				// sorted nicknames.
				IMoxi newActiveMoxi = null;

				if ( _lastActiveMoxi != null ) {
					newActiveMoxi = _moxis.get(_lastActiveMoxi);
				}
				if ( newActiveMoxi != null && !newActiveMoxi.isHeaded() ) {
					newActiveMoxi = null;
				}
				if ( newActiveMoxi == null ) {
					// use _lastActiveMoxi if it exists, is headed, and still in the
					// list.  Otherwise pick the first headed moxi.
					if (_headedMoxis != null && _headedMoxis.size() >= 1) {
						newActiveMoxi = _headedMoxis.get(0);
					}
				}

				// Choose Moxi for activation
				if (newActiveMoxi != null) {
					// do nothing
				}
				else if (!isDevice) {
					// When no device is expected, a "mobile_dvr_source" value equal to "mr"
					// ignoring case yields an "External" moxi that also serves as the DVR moxi;
					// any other value yields Moxi.dummyMoxiOnAccount.
					String mr_arg = MoxiSharedPreferences.getInstance().getString("mobile_dvr_source", "moxi");
					if (mr_arg.equalsIgnoreCase("mr")) {
						newActiveMoxi = new Moxi("External", this);
						_moxiWithDVR = newActiveMoxi;
					}
					else {
						newActiveMoxi = Moxi.dummyMoxiOnAccount(this);
					}
				}
				else {
					// With a device expected, setup fails below if no active moxi or no DVR moxi
					// was found. The status becomes 403 when there is no DVR moxi (checked first)
					// and 499 otherwise; for example, headed moxis without any "dvr" feature give
					// 403 and "alert_invalid_account_no_mg".
					Log.w(TAG, "no moxi present");
				}

				// Check if no active Moxi

				if (isDevice && ((newActiveMoxi == null) || (_moxiWithDVR == null))) {
					// Set the status code
					_requestStatusCode = (_moxiWithDVR == null) ? 403 : 499;

					// Display an alert for the unresolved active/feature issue
					displayStatusAlert();

					// Clear the pending account and any account related response delegates
					if (pendingAccount() == this) {
						mq = pendingAccount().getMessageQueue();
						if (mq != null)
							mq.setNotificationReceiverEnabled(false);
						clearPendingAccount();
					}

					// Notify interested parties that the account setup failed
					BaseApplication.sendNotification(new Intent("account.failure"));
				} else {
					// Notify interested parties that the account is about to be activated
					BaseApplication.sendNotification(new Intent("account.preactivate"));

					// Order matters: the database-reset check compares against the previous
					// configuration before writeConfiguration overwrites it, and the stations are
					// written after any reset.
					checkAccountChange();
					// newActiveMoxi is non-null on this path: with a device expected the branch
					// above handles null, and without one a synthetic moxi was created.
					newActiveMoxi.activate();

					commitStreamableAndTunableStations();

					writeConfiguration();

					// The rooted check runs only after activation and can be turned off with
					// "mobile_allow_rooted". On a rooted device the status becomes 7017, the alert
					// is shown, failure is broadcast, and the account is deauthorized.
					boolean disableRootedDeviceCheck = MoxiSharedPreferences.getInstance().getBoolean("mobile_allow_rooted", false);
					//moxi activated, now verify that mobile is not rooted
					if (!Boolean.valueOf(disableRootedDeviceCheck) && RootDeviceChecker.isDeviceRooted()) {

						_requestStatusCode = 7017;

						// Display an alert for the unresolved active/feature issue
						displayStatusAlert();

						// Clear the pending account and any account related response delegates
						if (pendingAccount() == this) {
							mq = pendingAccount().getMessageQueue();
							if (mq != null)
								mq.setNotificationReceiverEnabled(false);

							clearPendingAccount();
						}

						// Notify interested parties that the account setup failed
						BaseApplication.sendNotification(new Intent("account.failure"));

						//log out the account immediately only after received the NOTIFICATION.ACCOUNT_FAILURE
						deauthorize(true);
					} else {
						// Notify interested parties that the account has been activated
						BaseApplication.sendNotification(new Intent("account.activate"));
					}
				}

			} // if (responseError == null)

			// _oldMoxis is nulled even after a parse error, so reuseMoxi does nothing between
			// setups.
			_oldMoxis = null;
		}

		// Only a parser error is returned; device and rooted failures are reported through the
		// status code and notifications instead.
		return responseError;
	} // setup

	public void sendTermsCheck(){
		Log.i(TAG, "sendTermsCheck");
		//Check to see if the MSO terms of service has changed
		TermsOfServiceResponseDelegate _TOSDelegate = new TermsOfServiceResponseDelegate();
		TermsValidationCommand tvc = new TermsValidationCommand(_TOSDelegate);             // Terms Of Service Update
        tvc.setOnBlockChangeListener(new TermsValidationCommand.OnBlockChangeListener() {
            @Override
            public void onBlockChange(boolean isBlocked, boolean blockChanged) {
                Log.d(TAG, "onBlockChange " + isBlocked + ", " + blockChanged);
                IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
                boolean acceptMSOTOS = prefs.getBoolean("pending_accept_mso_terms_of_use", false);
                if (acceptMSOTOS) {
                    prefs.putBoolean("pending_accept_mso_terms_of_use", false);
                    Intent intent = new Intent("new_mso_terms_of_service");
                    intent.putExtra("EULA_PATH", "file://" + TermsValidationCommand.eulaFilePath());
                    BaseApplication.sendNotification(intent);
                }
            }
        });

		// The URL comes from preferences, where createSettings copied this undotted key; it is
		// null if no such setting was received.
		String termsOfServiceUrl = MoxiSharedPreferences.getInstance().getString(ACCOUNT_SETTING_PORTAL_TERMS_OF_SERVICE, null);
		tvc.sendTestForMso(_mso, termsOfServiceUrl);
	} //sendTermsCheck

	@Override
	public boolean displayStatusAlert()
	{
		// Shows the alert for the status left by the last request or setup.
		return displayStatusAlert(_requestStatusCode);
	} // displayStatusAlert

	@Override
	public boolean displayStatusAlert(int requestStatusCode)
	{
		String code;
		boolean bReturn = true;

		// Status codes 401, 490 and 491 share one alert, which differs only by whether the account
		// is paired.
		if ((requestStatusCode == 401) || (requestStatusCode == 490) || (requestStatusCode == 491)) {
			code = paired() ? "alert_unpaired_error" : "alert_invalid_account";
			MoxiSharedPreferences.displayAlert(code, null);
		}
		else if (requestStatusCode == 403) {
			code = "alert_invalid_account_no_mg";
			MoxiSharedPreferences.displayAlert(code, null);
		}
		else if (requestStatusCode == 495) {
			code = "alert_max_activated_devices";
			MoxiSharedPreferences.displayAlert(code, null);
		}
		else if (requestStatusCode == 496) {
			code = "alert_max_activation_operations";
			MoxiSharedPreferences.displayAlert(code, null);
		}
		else if (requestStatusCode == 499) {
			code = "alert_invalid_account_no_mp";
			MoxiSharedPreferences.displayAlert(code, null);
		}
		else if (requestStatusCode == MoxiError.ERROR_NO_NETWORK) {

			//
			// Check if the device is connected to the internet or not
			if (!UpnpDiscoveryManager.getSharedSingleton().isNetworkConnected()) {
				code = "alert_network_not_available_error";
				MoxiSharedPreferences.displayAlert(code, null);
			} else {
				code = "alert_network_error";
				MoxiSharedPreferences.displayAlert(code, null, String.valueOf(requestStatusCode));
			}
		}
		else if (requestStatusCode == MoxiError.ERROR_NETWORK_LOST) {
			code = "alert_network_connection_lost";
			MoxiSharedPreferences.displayAlert(code, null);
		}
		else if (requestStatusCode == MoxiError.ERROR_ACCOUNT_PARSING_FAILURE) {
			code = "alert_portal_parsing_error";
			MoxiSharedPreferences.displayAlert(code, null, String.valueOf(requestStatusCode));
		}
		else if (requestStatusCode == 7017) {
			code = "alert_rooted_device";
			// The rooted alert needs an active moxi for its mso argument; without one nothing is
			// shown, yet the method still returns true.
			if (Moxi.activeMoxi() != null) {
				MoxiSharedPreferences.displayAlertDiscardingOldOnes(code, null, Moxi.activeMoxi().getMso());
			}
		}
		else if (requestStatusCode != MoxiError.ERROR_ACCOUNT_INVALID) {
			// Fallback: ERROR_ACCOUNT_INVALID shows nothing but returns true, 0 and 200 show
			// nothing and return false, and any other code, such as 500, goes to
			// URLDataDelegate.displayError with the context "account".
			if ((requestStatusCode != 0) && (requestStatusCode != 200))
				URLDataDelegate.displayError(requestStatusCode, null, "account");
			else {
				bReturn = false;
			}
		}

		return bReturn;
	} // displayStatusAlert

	static public IMoxiAccount activeAccount()
	{
		return AccountFactory.activeAccount();
	}

	public static IMoxiAccount pendingAccount()
	{
		return AccountFactory.pendingAccount();
	}

	public void setPortalIdentity(String portalId)
	{
		this._portalIdentity = portalId;
	}

	public String valueForSetting(String key)
	{
		// Reads preferences, not the settings map, so dotted keys, which createSettings never
		// copies, return null here.
		return MoxiSharedPreferences.getInstance().getString(key, null);
	}

	@Override
	public List<String>	getEncryptionKeys() {
		// Keys are added in order 1, 2, 3 and missing ones are skipped; only key2 and key3 present
		// gives [key2, key3]. None present gives null rather than an empty list.
		ArrayList<String> buildKeys = new ArrayList<>();
		String key1 = getSettingValue(ACCOUNT_SETTING_PORTAL_DECRYPT_KEY1);
		String key2 = getSettingValue(ACCOUNT_SETTING_PORTAL_DECRYPT_KEY2);
		String key3 = getSettingValue(ACCOUNT_SETTING_PORTAL_DECRYPT_KEY3);
		if (key1 != null) buildKeys.add(key1);
		if (key2 != null) buildKeys.add(key2);
		if (key3 != null) buildKeys.add(key3);
		if (buildKeys.size() == 0) buildKeys = null;
		return buildKeys;
	}

	public boolean anyOutgoingMesssages()
	{
		// Checks the account's own queue, then each moxi's queue; once the account queue is gone,
		// the answer is false without checking the moxis.
		if (this._messageQueue != null) {
			if (this._messageQueue.getQueue().size() > 0) {
				return true;
			}
			for (IMoxi moxi : _moxis.values()) {
				if (moxi.getMessageQueue().getQueue().size() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	public void messageQueueStateChanged() {
		if (this.getMessageQueue() != null) {
			// When the queue resumes, the guide reloads, the account.get message is sent again,
			// and the active moxi's DVR refreshes.
			if (!this.getMessageQueue().isHalted() ) {
				GuideManager.getInstance().reload();
				this.sendInitialMessage();
				IMoxi activeMoxi = Moxi.activeMoxi();
				if (activeMoxi != null) {
					activeMoxi.getDvr().refresh();
				}
			}
		}
	}

	// Matches the UUID prefix against the known Moxi device types
	public static boolean deviceIsAMoxi(UpnpDevice upnpDevice) {
		boolean isDevice = false;
		try {
			// Compares the first 18 characters, ignoring case, with three fixed prefixes. UUIDs of
			// 18 characters or fewer never match, and any exception, such as a null UUID, yields
			// false.
			if (upnpDevice.getUuid().length() > 18) {
				isDevice = upnpDevice.getUuid().substring(0,18).equalsIgnoreCase("1acd26b0-6c19-4dee")
							||
						   upnpDevice.getUuid().substring(0,18).equalsIgnoreCase("fe6bc4cb-1659-42ea")
							||
						   upnpDevice.getUuid().substring(0,18).equalsIgnoreCase("c23e21b9-e14a-45ec");
			}
		} catch (Exception e) {
			 //ignore
		}
		return isDevice;
	}

	@Override
	public void addAuthentication(HttpMessage messageObj, boolean omitAuthorizationHeader) {
		if (!omitAuthorizationHeader) {
			// The authorization header can be left out, while the device UUID and mso headers are
			// always added. The session header is added only once an access code is known, and the
			// type header only when _type is set.
			messageObj.addHeader("Authorization", _authHeader);
		}

		messageObj.addHeader("ARRIS_UUID", MoxiDefaults.defaults().UUID());

		if (_accessCode != null) {
			messageObj.addHeader("ARRIS_SESSION", _accessCode);
		}

		messageObj.addHeader("ARRIS_MSO", _mso);

		if (_type != null) {
			messageObj.addHeader("SHAW_SSO_METHOD", _type);
		}
	}

	@Override
	public List<IMoxi> getSortedHeadedMoxis() {
		// PRIMARY strength ignores case and accents, so "den" and "Den" compare equal.
		// Collections.sort is stable, so equal nicknames keep their order; sorting a copy leaves
		// _headedMoxis unchanged.
		final Collator collator = Collator.getInstance();
		collator.setStrength(Collator.PRIMARY);
		List<IMoxi> moxis = new ArrayList<>(_headedMoxis);
		Collections.sort(moxis, new Comparator<IMoxi>() {
			@Override
			public int compare(IMoxi lhs, IMoxi rhs) {
				return collator.compare(lhs.getNickname(), rhs.getNickname());
			}
		});
		return moxis;
	}

	@Override
	//Use internal tmsid formatting
	public void addStreamableStation(IStationChannel station) {
		// Keyed by the tmsid string, so a later station with the same string replaces the earlier
		// one in the staging map.
		_streamableStations.put(station.getTmsidString(), station);
	}

	@Override
	public void addStreamableStation(String tmsid, Integer status, String overrideUri) {
		//N/A
	}

	@Override
	public boolean isStreamingSupported() {
		// Needs both the player preference and a transcoder on the DVR moxi. It reads _moxiWithDVR
		// directly, so getMoxiWithDVR's lazy scan is not triggered, and the result is false while
		// no DVR moxi is set.
		boolean bitmovin = MoxiSharedPreferences.getInstance().isPlayerEnabled();
		String transcoder = (this._moxiWithDVR != null) ? this._moxiWithDVR.getTranscoder() : null;
		return bitmovin && (transcoder != null);
	}

	@Override
	public IMoxi moxiWithName(String moxiName) {
		// Matches getName exactly, not the nickname, and searches only headed moxis; a null or
		// empty name returns null at once.
		if ((moxiName != null) && (moxiName.length() > 0)) {
			for (IMoxi moxiSearch : _headedMoxis) {
				if (moxiName.equals(moxiSearch.getName())) {
					return moxiSearch;
				}
			}
		}
		return null;
	}

	@Override
	public void addSubscribedStation(String tmsid) {
		_subscribedStations.add(tmsid);
	}

	private static String getIdentity(String portalId, IPortalEnvironment environment) {
		// Same format as identityForEnvironment: "<portalId> - <environment name>".
		return portalId + " - " + environment.getName();
	}

	@Override
	public String getIdentity() {
		return _identity;
	}

	@Override
	public String getMso() {
		return _mso;
	}

	@Override
	public void setMso(String mso) {
		this._mso = mso;
	}

	@Override
	public String getUsername() {
		return _username;
	}

	@Override
	public void setUsername(String username) {
		this._username = username;
	}

	@Override
	public String getPassword() {
		return _password;
	}

	@Override
	public void setPassword(String password) {
		this._password = password;
	}

	@Override
	public Map<String, IMoxi> getMoxis() {
		return _moxis;
	}

	@Override
	public IPortalEnvironment getEnvironment() {
		return _environment;
	}

	@Override
	public String getPortalIdentity() {
		return _portalIdentity;
	}

	@Override
	public TimeZone getAccountTimeZone() {
		// The zone is computed once and cached. For example, "/usr/share/zoneinfo/America/Chicago"
		// gives "America/Chicago". TimeZone.getTimeZone returns GMT for an id it does not
		// recognise, and with no setting the device zone is used.
		if (_timezone == null)
		{
			// Get the local timezone setting
			String mobileTZ = getSettingValue(ACCOUNT_SETTING_PORTAL_LOCAL_TZ);
			if (mobileTZ != null) {

				// Take the zone name after the last zoneinfo/ path segment
				int index = mobileTZ.lastIndexOf(ZONEINFO);
				// If the segment is absent, lastIndexOf returns -1 and the substring starts at
				// index 8 of the setting.
				String name = mobileTZ.substring(index + ZONEINFO.length());

				// Get the timezone information
				_timezone = TimeZone.getTimeZone(name);
			} else {

				// Use the device time zone
				_timezone = TimeZone.getDefault();
			}

			// Log the timezone id
			if (_timezone != null) {
				Log.i(TAG, "Account Time Zone ID = " + _timezone.getID());
			}
		}

		return _timezone;
	}

	@Override
	public IMoxi getMoxiWithDVR() {
		// The lazy scan accepts only a DVR feature at version 3 or later, stricter than setup,
		// which takes any "dvr" feature; the first match is cached in the field.
		if (_moxiWithDVR == null)
		{
			for (IMoxi moxiScan : _moxis.values()) {
				IDeviceFeature dvrFeature = moxiScan.getFeatures().get("dvr");
				if ((dvrFeature != null) && (dvrFeature.getVersion() >= 3)) {
					_moxiWithDVR = moxiScan;
					break;
				}
			}
		}

		if (_moxiWithDVR == null) {
			Log.w(TAG, "getMoxiWithDVR: No Moxi with DVR found");
		}

		return _moxiWithDVR;
	}

	@Override
	public void setMoxiWithDVR(IMoxi moxiWithDVR) {
		this._moxiWithDVR = moxiWithDVR;
	}

	@Override
	public List<IMoxi> getHeadedMoxis() {
		return _headedMoxis;
	}

	@Override
	public boolean paired() {
		return _paired;
	}

	@Override
	public String getSettingValue(String name) {
		String value = null;
		// A null settings map or a missing key throws inside the try; either is logged as a
		// missing key and yields null.
		try {
			IValueSetting setting = getSettings().get(name);
			value = setting.getValue();
		}
		catch (Exception e) {
			Log.w(TAG, "key does not exist on account: " + name);
		}
		return value;
	}

	@Override
	public Map<String, IValueSetting> getSettings() {
		Log.d(TAG, "getSetting");
		return _settings;
	}

	@Override
	public IValueSetting addSetting(String name, IValueSetting specification) {
		// Returns the setting previously stored under that name, or null, as Map.put does.
		return this._settings.put(name, specification);
	}


	@Override
	public IValueSetting addMobileSetting(String name, IValueSetting specification) {
		return this._mobileSettings.put(name, specification);
	}

	@Override
	public String getAccessCode() {
		return _accessCode;
	}

	@Override
	public void setAccessCode(String accessCode) {
		this._accessCode = accessCode;
	}

	@Override
	public String getLastActiveMoxi() {
		return _lastActiveMoxi;
	}

	public int getRequestStatusCode() {
		return _requestStatusCode;
	}

	@Override
	public void setLastActiveMoxi(String lastActiveMoxi) {
		this._lastActiveMoxi = lastActiveMoxi;
	}

	@Override
	public IMessageManager getMessageQueue() {
		// Null after remove; callers here check for null to tell that the account is shutting
		// down.
		if (_messageQueue == null) {
			Log.w(TAG, "getMessageQueue: returning null");
		}
		return _messageQueue;
	}

	public VODAppCatalog getVODAppCatalog() {
		return _vodAppCatalog;
	}

	public static TimeZone getTimeZone() {
		// Falls back to the device zone when no account is active.
		if (activeAccount() == null) {
			return TimeZone.getDefault();
		}
		return activeAccount().getAccountTimeZone();
	}

	public static void clearTimeZone() {
		// Casts the active account to MoxiAccount and resets its cache, so the next
		// getAccountTimeZone call reads the setting again.
		MoxiAccount account = (MoxiAccount) activeAccount();
		if (account != null) {
			account._timezone = null;
		}
	}

	/*
	 * IUpnpDiscoveryDelegate implementation
	 */
	@Override
	public void deviceAdded(UpnpDevice upnpDevice)
	{
		Log.d(TAG, "deviceAdded " + upnpDevice.getUuid());
		// Characters 24 to 36 are the last 12-character group of a standard 8-4-4-4-12 UUID. They
		// are compared with each moxi identity ignoring case, and a match stores the device
		// location's host and port as "host:port".
		boolean match = false;

		// Check if the account is valid or not
		if (_valid && deviceIsAMoxi(upnpDevice))
		{
			// Scan over the Moxi's
			for (IMoxi moxi : _moxis.values())
			{
				// Check if the device UUID matches the Moxi identity
				if (upnpDevice.getUuid().
					substring(24, 36).
					equalsIgnoreCase(moxi.getIdentity()))
				{
					// Set the IP address
					moxi.setIpAddress(String.format(Locale.ROOT, "%s:%d",
							upnpDevice.getLocation().getHost(),
							upnpDevice.getLocation().getPort()));
					match = true;

					Log.i(TAG,
								String.format("UPnP device detected: %s - Moxi %s IP: %s",
											  upnpDevice.getUuid(),
											  moxi.getIdentity(),
											  moxi.getIpAddress()));

					// Each matched device marks the usage network as "home".
					UsageTracker.getSharedTracker().updateNetwork("home");
				}
			} // for loop
		} // valid && moxi

		// Check if not a Moxi match
		if (!match)
		{
			Log.d(TAG,
						String.format("UPnP device detected: %s - not a Moxi",
									  upnpDevice.getUuid()));
		}
	} // deviceAdded

	@Override
	public void deviceUpdated(UpnpDevice upnpDevice)
	{
		Log.d(TAG, "deviceUpdated " + upnpDevice.getUuid());
		// An update is handled the same way as a new device, so the stored IP address is rewritten
		// from the latest location.
		deviceAdded(upnpDevice);
	} // deviceUpdated

	@Override
	public void deviceRemoved(UpnpDevice upnpDevice)
	{
		// Only a matching moxi that currently has an IP address is cleared; other devices are only
		// logged.
		Log.d(TAG, "deviceRemoved " + upnpDevice.getUuid());
		// Check if the account is valid or not
		if (_valid && deviceIsAMoxi(upnpDevice))
		{
			// Scan over the Moxi's
			for (IMoxi moxi : _moxis.values())
			{
				// Check if the device UUID matches the Moxi identity
				if (upnpDevice.getUuid().
					substring(24, 36).
					equalsIgnoreCase(moxi.getIdentity()))
				{
					// See if a IP Address exists then remove the device from the list
					if (moxi.getIpAddress() != null)
					{
						// log destroying of session
						Log.i(TAG,
									String.format("UPnP device removed: %s - Moxi %s IP: %s -> nil",
												  upnpDevice.getUuid(),
												  moxi.getIdentity(),
												  moxi.getIpAddress()));

						moxi.setIpAddress(null);
						boolean featherIsShowing = false;
						for (IMoxi moxiScan : _moxis.values()) {
							String moxiIPAddress = moxiScan.getIpAddress();
							if (null != moxiIPAddress) {
								featherIsShowing = true;
							}
						}
					}
				}
			} // for loop
		} // valid && moxi
	} // deviceRemoved


	// DB table create statement
	public static String[] getCreateTableDB() {
		// Returned as an array so callers receive every create statement for this table in order.
		return new String[]{DB_TABLE_CREATE};
	}

	// DB table drop statement
	public static String[] getDropTableDB() {
		return new String[]{DB_TABLE_DROP};
	}


	/* Local database operations */
	public void upsertLocalDB(ISQLiteManager sqlite, IStationBase station) {
		// See if a record exists for this station
		boolean exists = false;
		// Looks up the station by its tmsid string in the local database; a null cursor counts as
		// no row.
		Cursor cursor = sqlite.query(ISQLiteManager.DatabaseSelector.DatabaseLocal, DB_SELECT_ALL, new String[]{station.getTmsidString()});
		if (cursor != null) {
			// See if a record exists
			if (cursor.moveToFirst()) {
				exists = true;
			}
			// The cursor is closed before the write, so the lookup does not keep a read open
			// during the insert or update.
			cursor.close();
		}

		// Update or insert the station information
		if (!exists) {
			insertDB(sqlite, station);
		} else {
			updateDB(sqlite, station);
		}
	}

	public String deleteLocalDB(ISQLiteManager sqlite) {
		sqlite.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, DB_DELETE, new Object[0]);
		// Deletes every row of the table, not just this account's, and returns the account
		// identity.
		return _identity;
	}

	// Insert table data
	private void insertDB(ISQLiteManager sqlite, IStationBase station) {
		sqlite.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, DB_INSERT, new Object[]{
				station.getTmsidString(),
				station.getStreamable(),
				station.getStreamUrl(false),
				station.isSubscribed(),
				station.getPlatforms(),
				station.getStreamWanLive(),
				station.getStreamWanDvrInprogress(),
				station.getStreamWanDvrComplete()
		});
	}

	// Update table data
	private void updateDB(ISQLiteManager sqlite, IStationBase station) {
		sqlite.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, DB_UPDATE, new Object[]{
				station.getStreamable(),
				station.getStreamUrl(false),
				station.isSubscribed(),
				station.getPlatforms(),
				station.getStreamWanLive(),
				station.getStreamWanDvrInprogress(),
				station.getStreamWanDvrComplete(),
				station.getTmsidString()
		});
	}

	/**
	 * Sends the nickname change through a DeviceResponseDelegate.
	 * @param newNickname
	 * @param mobileDevice
	 */
	@Override
	public void setStreamDeviceNickname(String newNickname, StreamingDevice mobileDevice) {
		// The nickname change is sent to the portal by the command, and its reply is handled by a
		// DeviceResponseDelegate bound to this account.
		StreamDeviceSetNicknameCommand deviceCommand = new StreamDeviceSetNicknameCommand(newNickname, mobileDevice, new DeviceResponseDelegate(this));
		deviceCommand.deviceSetNickname();
	}

	void setEntitleStreamingDevice(boolean entitled, StreamingDevice mobileDevice) {
		// entitleStreamingDevice passes a null device here; disentitleStreamingDevice passes the
		// device chosen by the caller.
		StreamDeviceSetEntitleCommand deviceCommand = new StreamDeviceSetEntitleCommand(entitled, mobileDevice, new DeviceResponseDelegate(this));
		deviceCommand.deviceSetEntitle();
	}

	@Override
	public void entitleStreamingDevice() {
		setEntitleStreamingDevice(true, null);
	}

	@Override
	public void disentitleStreamingDevice(StreamingDevice mobileDevice) {
		setEntitleStreamingDevice(false, mobileDevice);
	}

	@Override
	public void deleteStreamingDevice(StreamingDevice mobileDevice) {
		// The delete request goes through its own command with a DeviceResponseDelegate bound to
		// this account.
		StreamDeviceDeleteCommand deviceCommand = new StreamDeviceDeleteCommand(mobileDevice, new DeviceResponseDelegate(this));
		deviceCommand.deviceDelete();
	}




	private class SendUnpairCommandTask extends AsyncTask<Boolean,Void,Integer> {

		boolean _clearAuth = true;
		/**
		 * Remains -1 when there is no unpair URL or the request throws, so onPostExecute reports
		 * failure in those cases.
		 */
		int _result = -1;

		@Override
		protected Integer doInBackground(Boolean... params) {
			_clearAuth = params[0];
			// The unpair URL is a dotted setting, so it comes from the settings map. If it is
			// missing, nothing is sent, the stored credentials are kept, and -1 is returned.
			String portalUrl = getSettingValue("webservice.url.portal.unpair");
			if (null != portalUrl) {
				Log.d(TAG, "To send unpair command: " + portalUrl);
				HttpURLConnection conn = null;

				try {
					// The request is the default GET of HttpURLConnection on the unpair URL with
					// "/1" appended.
					URL url = new URL(portalUrl + "/1");
					conn = (HttpURLConnection) url.openConnection();
					// Set the authorization header for identifying this phone
					conn.setRequestProperty("Authorization", _authHeader);
					// The same identifying headers as addAuthentication are set, except that the
					// session header is set here without checking whether an access code exists.
					conn.setRequestProperty("ARRIS_UUID", MoxiDefaults.defaults().UUID());
					conn.setRequestProperty("ARRIS_SESSION", _accessCode);
					conn.setRequestProperty("ARRIS_MSO", _mso);
					if (_type != null) {
						conn.setRequestProperty("SHAW_SSO_METHOD", _type);
					}
					conn.connect();
					// getResponseCode waits for the server reply; the connection is always closed
					// in finally.
					_result = conn.getResponseCode();
				} catch (Exception ex) {
					Log.d(TAG, "Unpairing Exception: " + ex.getMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}

				// The stored user name and password are blanked once an unpair was attempted,
				// whether it succeeded or not.
				MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
				prefs.putString(PREF_ACCOUNT_USER, "");
				prefs.putString(PREF_ACCOUNT_PASS, "");
			}
			return _result;

		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.d(TAG, "Unpair --> Handling response: " + result);
			UsageTracker.getSharedTracker().sendEventWithCategory(
					"setup", "unpairing", result == 200 ? "succeeded" : "failed", Long.valueOf(result));

			// Runs on the main thread, so the account teardown and the "account.deauthorized"
			// notification happen there, after the network call.
			clearAndDeactivateAccount(_clearAuth);
			super.onPostExecute(result);
		}
	}


} // class MoxiAccount
