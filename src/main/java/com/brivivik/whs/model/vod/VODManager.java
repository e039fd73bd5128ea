/*
 * Manages video-on-demand data for the active account: a downloaded catalogue database of
 * services, categories and assets, a local store of rentals and subscription codes, and HTTP calls
 * to portal endpoints for rental info, purchase, removal, bookmarks and activity tracking. One
 * shared instance listens for app notifications. Account activation and the load-complete notice
 * call loadDb, which sets _hasVodDb and rebuilds in-memory service and category caches on a
 * background executor; catalogue queries return null while that flag is false. Portal requests are
 * named by action plus asset id and started on a single-thread executor. Their replies come back
 * through handleResponse, which dispatches on the name prefix to rewrite rental rows,
 * subscriptions and bookmarks, broadcast change notices and re-arm a Timer for the earliest
 * pending rental expiry.
 */
package com.brivivik.whs.model.vod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.guide.protocols.ProgramBase;
import com.brivivik.whs.model.vod.filters.IVODFilter;
import com.brivivik.whs.model.vod.model.IVODAsset;
import com.brivivik.whs.model.vod.model.IVODCategory;
import com.brivivik.whs.model.vod.model.IVODRental;
import com.brivivik.whs.model.vod.model.VODAsset;
import com.brivivik.whs.model.vod.model.VODAssetCache;
import com.brivivik.whs.model.vod.model.VODCastCrew;
import com.brivivik.whs.model.vod.model.VODCategory;
import com.brivivik.whs.model.vod.model.VODMyRentalCategory;
import com.brivivik.whs.model.vod.model.VODRental;
import com.brivivik.whs.model.vod.model.VODResource;
import com.brivivik.whs.model.vod.model.VODService;
import com.brivivik.whs.model.vod.queries.VODQuery;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.network.IURLRequest;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IURLResponseDelegate so that portal replies can be routed back into handleResponse.
 * The constructor is private, so every caller reaches the same instance through getInstance, and
 * the notification receiver is registered once.
 */
public class VODManager
    implements IVODManager, IURLResponseDelegate
{
    /**
     * Rental rows live in the local database and are keyed by asset_id. paid and pid give a second
     * way to match a rental to a catalogue asset. expires is compared by the queries below against
     * the current time in Unix seconds, and invalidateRentalWithAssetId writes "0" into it.
     */
    public static final String DB_TABLE_CREATE_RENTAL =
        "CREATE TABLE IF NOT EXISTS rental (asset_id TEXT PRIMARY KEY, paid TEXT, pid TEXT, position INTEGER, expires TEXT)"; //$NON-NLS-1$

    public static final String DB_TABLE_DROP_RENTAL =
        "DROP TABLE IF EXISTS rental"; //$NON-NLS-1$

    public static final String DB_TABLE_NAME_RENTAL =
        "rental"; //$NON-NLS-1$

    public static final String DB_COLUMN_RENTAL_ASSET_ID =
        "asset_id"; //$NON-NLS-1$

    public static final String DB_COLUMN_RENTAL_PAID =
        "paid"; //$NON-NLS-1$

    public static final String DB_COLUMN_RENTAL_PID =
        "pid"; //$NON-NLS-1$

    public static final String DB_COLUMN_RENTAL_POSITION =
        "position"; //$NON-NLS-1$

    public static final String DB_COLUMN_RENTAL_EXPIRES =
        "expires"; //$NON-NLS-1$

    public static final String DB_TABLE_NAME_RENTAL_CREDIT =
        "rental_credit"; //$NON-NLS-1$

    /**
     * Holds one service code per row under an autoincrement id; the codes feed the subscription
     * test in getMyRentalCategoryAssets.
     */
    public static final String DB_TABLE_CREATE_RENTAL_SUBSCRIPTION =
        "CREATE TABLE IF NOT EXISTS rental_subscription (id INTEGER PRIMARY KEY AUTOINCREMENT, service_code TEXT NOT NULL)"; //$NON-NLS-1$

    public static final String DB_TABLE_DROP_RENTAL_SUBSCRIPTION =
        "DROP TABLE IF EXISTS rental_subscription"; //$NON-NLS-1$

    /**
     * The id is never supplied, so each call adds a new row rather than replacing one;
     * service_code has no unique constraint, so a code sent twice is stored twice, which the IN
     * (...) lookup in getMyRentalCategoryAssets tolerates.
     */
    public static final String DB_TABLE_SET_RENTAL_SUBSCRIPTION =
        "INSERT OR REPLACE INTO rental_subscription(service_code) VALUES (?)"; //$NON-NLS-1$

    public static final String DB_TABLE_TRUNCATE_RENTAL_SUBSCRIPTION =
        "DELETE FROM rental_subscription"; //$NON-NLS-1$

    public static final String DB_TABLE_NAME_RENTAL_SUBSCRIPTION =
        "rental_subscription"; //$NON-NLS-1$

    public static final String DB_COLUMN_RENTAL_SUBSCRIPTION_ID =
        "id"; //$NON-NLS-1$

    public static final String DB_COLUMN_RENTAL_SUBSCRIPTION_SERVICE_CODE =
        "service_code"; //$NON-NLS-1$

    /**
     * Parameters follow the column list: asset id, paid, pid, position, expires, which is the
     * order setRentals builds its array in. Because asset_id is the primary key, a rental sent
     * again for the same asset overwrites its earlier row instead of adding one.
     */
    public static final String DB_TABLE_SET_RENTAL =
        "INSERT OR REPLACE INTO rental(asset_id,paid,pid,position,expires) VALUES (?,?,?,?,?)"; //$NON-NLS-1$

    public static final String DB_TABLE_TRUNCATE_RENTAL =
        "DELETE FROM rental"; //$NON-NLS-1$

    /**
     * Both update statements take the new value first, then paid, pid and asset id. A row matches
     * on the paid/pid pair or on asset_id alone, so a rental is found even when only one of the
     * two keys agrees. An update that matches no row changes nothing and raises no error.
     */
    public static final String DB_TABLE_UPDATE_RENTAL_BOOKMARK =
        "UPDATE OR IGNORE rental SET position=? WHERE (paid=? AND pid=?) OR asset_id=?"; //$NON-NLS-1$

    public static final String DB_TABLE_UPDATE_RENTAL_EXPIRY =
        "UPDATE OR IGNORE rental SET expires=? WHERE (paid=? AND pid=?) OR asset_id=?"; //$NON-NLS-1$

    /**
     * Covers the rental.pid/rental.paid join condition used by every asset query that joins the
     * rental table.
     */
    public static final String DB_INDEX_CREATE_RENTAL_PID_PAID =
        "CREATE INDEX IF NOT EXISTS ik_rental_pid_paid ON rental(pid,paid)"; //$NON-NLS-1$

    public static final String DB_INDEX_NAME_RENTAL_PID_PAID =
        "ik_rental_pid_paid"; //$NON-NLS-1$

    public static final String DB_INDEX_CREATE_RENTAL_SUBSCRIPTION_CODE =
        "CREATE INDEX IF NOT EXISTS ik_rental_sub_code ON rental_subscription(service_code)"; //$NON-NLS-1$

    public static final String DB_INDEX_NAME_RENTAL_SUBSCRIPTION_CODE =
        "ik_rental_sub_code"; //$NON-NLS-1$

    public static final String DB_INDEX_DROP_RENTAL_PID_PAID =
        "DROP INDEX IF EXISTS ik_rental_pid_paid"; //$NON-NLS-1$

    /**
     * Covers the expiry filters and the ORDER BY rental.expires in getNextExpiredRental.
     */
    public static final String DB_INDEX_CREATE_RENTAL_EXPIRES =
        "CREATE INDEX IF NOT EXISTS ik_rental_expires ON rental(expires)"; //$NON-NLS-1$

    public static final String DB_INDEX_NAME_RENTAL_EXPIRES =
        "ik_rental_expires"; //$NON-NLS-1$

    public static final String DB_INDEX_DROP_RENTAL_EXPIRES =
        "DROP INDEX IF EXISTS ik_rental_expires"; //$NON-NLS-1$

    public static final String DB_INDEX_DROP_RENTAL_SUBSCRIPTION_CODE =
        "DROP INDEX IF EXISTS ik_rental_sub_code"; //$NON-NLS-1$

    private static final String TAG =
        "VODManager"; //$NON-NLS-1$

    /**
     * Sent as the v parameter of the catalogue download URL built in createRequest; it is
     * formatted with %s, so it prints as 2.
     */
    private static final Object VOD_VERSION =
        "2"; //$NON-NLS-1$

    /**
     * Gate for all portal traffic and database loading. It stays false until heedAccountActivate
     * reads it from shared preferences, so queryPortal and loadDb do nothing before an account
     * activation notice arrives.
     */
    private boolean _vodSupported =
        false;

    /**
     * Set only by loadDb once the VOD database file is found; the catalogue and rental queries
     * check it and return null while it is false.
     */
    private boolean _hasVodDb;

    /**
     * A single thread starts portal requests one at a time, in submission order, away from the
     * caller's thread, which is often holding this object's lock.
     */
    private ScheduledExecutorService _executorRequests =
        Executors.newSingleThreadScheduledExecutor();

    /**
     * A separate single thread runs buildCaches, so a catalogue scan never waits behind request
     * starts and request starts never wait behind a scan.
     */
    private ScheduledExecutorService _executorCaches =
        Executors.newSingleThreadScheduledExecutor();

    /**
     * Concurrent maps because buildCaches fills them on the cache thread while getCategory,
     * getServiceForIdentity and getCategoriesBase read from and add to them on other threads;
     * iterating them during a rebuild does not throw ConcurrentModificationException.
     */
    private Map<String, VODService> _servicesCache =
        new ConcurrentHashMap<String, VODService>();

    private Map<String, VODCategory> _categoriesCache =
        new ConcurrentHashMap<String, VODCategory>();

    /**
     * Filled by getCategoryAssetsForIds and addAssetToCache and emptied at the start of each
     * buildCaches; its constructor receives 1024 * 200 = 204,800.
     */
    private VODAssetCache _assetsCache =
        new VODAssetCache(1024 * 200);

    /**
     * Loaded lazily from vod_info by getInfoBuildDate and reset to null by every loadDb, so a
     * newly downloaded database is read again.
     */
    private Calendar _infoBuildDate;

    /**
     * Loaded lazily by getInfoVersion and reset by loadDb, like the build date above.
     */
    private Integer _infoVersion;

    /**
     * Cached subscription codes; null means the next getSubscriptions call re-reads the
     * rental_subscription table, which setSubscriptions forces after every write.
     */
    private List<String> _subscriptions;

    /**
     * The one pending expiry timer; updateExpiryTimer cancels and replaces it on every call, so at
     * most one is scheduled at a time.
     */
    private Timer _expiryTimer;

    /**
     * Created lazily by getInstance. It is public and assignable, so any code that sets it changes
     * the instance every later caller receives.
     */
    public static IVODManager s_manager =
        null;

    /**
     * Registered by the constructor for exactly the five actions tested below; each action maps to
     * one heed method, and any other action only produces the log line.
     */
    private BroadcastReceiver _broadcastReceiver =
        new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.i(TAG, "onReceive: " + action); //$NON-NLS-1$
            if (intent.getAction().equals("account.activate")) //$NON-NLS-1$
            {
                heedAccountActivate(intent);
            }
            else if (action.contentEquals("vod_credit_change")) //$NON-NLS-1$
            {
                heedCreditChange(intent);
            }
            else if (action.contentEquals("vod_subscription_change")) //$NON-NLS-1$
            {
                heedSubscriptionChange(intent);
            }
            else if (action.contentEquals("vod_load_complete")) //$NON-NLS-1$
            {
                heedLoadComplete(intent);
            }
            else if (intent.getAction().equals("enter.foreground")) //$NON-NLS-1$
            {
                heedEnterForeground(intent);
            }
        }
    };

    /**
     * Order matters: the supported flag must be read first because loadDb and queryPortal both do
     * nothing while it is false. loadDb then uses whatever VOD database is already on disk, and
     * queryPortal starts a fresh download plus the rental info request.
     */
    private void heedAccountActivate(Intent intent)
    {
        _vodSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_vod_supported_dev", false); //$NON-NLS-1$

        loadDb();
        this.queryPortal();
    }

    private void heedCreditChange(Intent intent)
    {
        // The credit-change notice carries no data that is stored here; the manager only
        // re-broadcasts it under the update action for its listeners.
        BaseApplication.sendNotification(new Intent("vod_credit_update")); //$NON-NLS-1$
    }

    private void heedSubscriptionChange(Intent intent)
    {
        // Receives the notice setSubscriptions sends after storing new codes and re-broadcasts it
        // as the update action for listeners.
        BaseApplication.sendNotification(new Intent("vod_subscription_update")); //$NON-NLS-1$
    }

    private void heedLoadComplete(Intent intent)
    {
        // Reloads before notifying so _hasVodDb reflects the new file when listeners hear
        // vod_db_load_complete; loadDb only queues the cache rebuild, so listeners may be told
        // before buildCaches has finished.
        loadDb();
        BaseApplication.sendNotification(new Intent("vod_db_load_complete")); //$NON-NLS-1$
    }

    private void heedEnterForeground(Intent intent)
    {
        // re-query portal when brought to foreground
        this.queryPortal();
    }

    /**
     * Registers the receiver with the app notification system once, when the singleton is first
     * created; nothing here unregisters it.
     */
    private VODManager()
    {
        IntentFilter filter =
            new IntentFilter("account.activate"); //$NON-NLS-1$
        filter.addAction("vod_credit_change"); //$NON-NLS-1$
        filter.addAction("vod_subscription_change"); //$NON-NLS-1$
        filter.addAction("vod_load_complete"); //$NON-NLS-1$
        filter.addAction("enter.foreground"); //$NON-NLS-1$
        BaseApplication.registerNotificationReceiver(_broadcastReceiver, filter);
    }

    /**
     * Create statements for the local database, each table before its indexes, because CREATE
     * INDEX fails when its table does not exist yet.
     */
    public static String[] getCreateTableDB()
    {
        return new String[] {
            VODManager.DB_TABLE_CREATE_RENTAL,
            VODManager.DB_INDEX_CREATE_RENTAL_PID_PAID,
            VODManager.DB_INDEX_CREATE_RENTAL_EXPIRES,
            VODManager.DB_TABLE_CREATE_RENTAL_SUBSCRIPTION,
            VODManager.DB_INDEX_CREATE_RENTAL_SUBSCRIPTION_CODE,
        };
    }

    /**
     * SQLite drops a table's indexes together with the table, so the index drops that follow each
     * table drop usually find nothing and succeed only because of IF EXISTS.
     */
    public static String[] getDropTableDB()
    {
        return new String[] {
            VODManager.DB_TABLE_DROP_RENTAL,
            VODManager.DB_INDEX_DROP_RENTAL_PID_PAID,
            VODManager.DB_INDEX_DROP_RENTAL_EXPIRES,
            VODManager.DB_TABLE_DROP_RENTAL_SUBSCRIPTION,
            VODManager.DB_INDEX_DROP_RENTAL_SUBSCRIPTION_CODE,
        };
    }

    /**
     * Synchronized so two threads racing on first use cannot construct two managers, each of which
     * would register its own receiver.
     */
    public static synchronized IVODManager getInstance()
    {
        if (s_manager == null)
        {
            s_manager = new VODManager();
        }
        return s_manager;
    }

    /**
     * A new formatter per call, because SimpleDateFormat keeps mutable state that concurrent
     * callers would share. Locale.US keeps ASCII digits, and the UTC zone means a calendar prints
     * its UTC time regardless of the device zone, in the form yyyy-MM-dd'T'HH:mm:ss with no zone
     * suffix.
     */
    public static SimpleDateFormat getPortalDateFormatter()
    {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US); //$NON-NLS-1$
        df.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
        return df;
    }

    /**
     * Two independent steps: createRequest asks the SQLite manager to download a fresh catalogue,
     * and getVodPortalInfo queues the rental and subscription request whose reply is handled later
     * in handleResponse. Neither waits for its result.
     */
    public void queryPortal()
    {
        if (_vodSupported)
        {
            Log.i(TAG, "queryPortal"); //$NON-NLS-1$
            this.createRequest();
            this.getVodPortalInfo();
        }
    }

    private void createRequest()
    {
        ISQLiteManager sq = SQLiteManagerFactory.getSQLiteManager();
        // Skips starting another download while one is running, so repeated foreground or
        // activation notices do not start parallel catalogue downloads.
        if (!sq.isLoadingVOD())
        {
            // Creates a new VOD db download
            try {
                IMoxiAccount account =
                    MoxiAccount.activeAccount();
                if (account == null)
                {
                    Log.i(TAG, "No account information (VOD)"); //$NON-NLS-1$
                    return;
                }

                String portalUrl =
                    account.getSettingValue("webservice.url.portal.vod.metadata"); //$NON-NLS-1$

                String headEndId = account.getSettingValue("headend.id"); //$NON-NLS-1$

                if (portalUrl != null && headEndId != null) {
                    // With a portal setting of P and a head-end id of H this yields
                    // P/1?d_heid=H&v=2; the head-end id is inserted as is, without URL encoding.
                    portalUrl = String.format("%s/1?d_heid=%s&v=%s", portalUrl, headEndId, VOD_VERSION); //$NON-NLS-1$
                    // The download runs inside the SQLite manager; this method returns without
                    // waiting for it, and a malformed portal setting is only logged.
                    sq.loadVOD(new URL(portalUrl));
                }
                else
                {
                    Log.e(TAG, "No portal URL or Head End ID in account information to download VOD"); //$NON-NLS-1$
                }
            } catch (MalformedURLException e) {
                Log.e(TAG, "Error reloading VOD", e); //$NON-NLS-1$
            }
        }
    }

    public synchronized boolean hasVodDb() { return _hasVodDb; }

    /**
     * Clearing the info fields first forces the two getters to re-read from the current file. If
     * VOD is unsupported or the file is missing, _hasVodDb stays false and the old caches are left
     * in place, but every query that checks the flag returns null.
     */
    public synchronized void loadDb()
    {
        _infoBuildDate = null;
        _infoVersion = null;
        _hasVodDb = false;
        if (_vodSupported)
        {
            boolean fileExists =
                SQLiteManagerFactory.getSQLiteManager().exists(ISQLiteManager.DatabaseSelector.DatabaseVOD);

            if (fileExists == true)
            {
                // Retrieves a brief summary from the database so we can put it in the log. Helps with debugging
                _hasVodDb = true;
                // The flag is set just above because both info getters return null while it is
                // false; a missing or NULL build date logs -unknown-.
                Calendar cal = this.getInfoBuildDate();
                String buildDate = cal != null ? VODManager.getPortalDateFormatter().format(cal.getTime()) :
                                                 "-unknown-"; //$NON-NLS-1$
                Log.v(TAG, "VOD build date: " + buildDate); //$NON-NLS-1$
                Log.v(TAG, "VOD schema version: " + this.getInfoVersion()); //$NON-NLS-1$
                // The cache rebuild is handed to the cache thread so this synchronized method
                // returns without holding the lock for the whole catalogue scan.
                _executorCaches.execute(new Runnable() {
                    @Override
                    public void run() {
                        VODManager.this.buildCaches();
                    }
                });
            }
        }
    }

    /**
     * Rebuild order: empty the asset cache, close and drop old categories, load services, load
     * categories linked to their services, then wire parent and child links in a second pass,
     * because a child can be read before its parent in ordinal order. It always returns true and
     * is not synchronized, so readers can see partly filled maps while it runs.
     */
    private boolean buildCaches()
    {
        _assetsCache.evictAll();
        for (VODCategory category : _categoriesCache.values())
        {
            category.close();
        }
        _servicesCache.clear();
        _categoriesCache.clear();

        String serviceSQL =
            "SELECT vod_service.service_id AS svc_id, " +                               //$NON-NLS-1$
                   "vod_service.type AS svc_type, " +                                   //$NON-NLS-1$
                   "vod_service.title AS svc_title, " +                                 //$NON-NLS-1$
                   "vod_service.description AS svc_descr, " +                           //$NON-NLS-1$
                   "vod_service.cmm_service_code AS svc_code " +                        //$NON-NLS-1$
            "FROM vod_service";                                                         //$NON-NLS-1$

        Cursor cur =
            SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseVOD,
                                                          serviceSQL);
        // A null cursor leaves the services map empty, and every category loaded below then gets a
        // null service.
        if (cur != null)
        {
            while (cur.moveToNext())
            {
                VODService service = new VODService(cur);
                _servicesCache.put(service.getIdentity(), service);
            }
            cur.close();
        }

        String categorySQL =
            "SELECT vod_category.category_id AS cat_id, " +                             //$NON-NLS-1$
                   "vod_category.name AS cat_name, " +                                  //$NON-NLS-1$
                   "vod_category.is_leaf AS cat_is_leaf, " +                            //$NON-NLS-1$
                   "vod_category.service_id AS cat_service_id, " +                      //$NON-NLS-1$
                   "vod_category.parent_id AS cat_parent_id, " +                        //$NON-NLS-1$
                   "vod_category.channel_number AS cat_channel_number, " +              //$NON-NLS-1$
                   "vod_category.icon_small AS cat_icon_small, " +                      //$NON-NLS-1$
                   "vod_category.icon_medium AS cat_icon_medium, " +                    //$NON-NLS-1$
                   "vod_category.full_path AS cat_full_path, " +                        //$NON-NLS-1$
                   "vod_category.type AS cat_type, " +                                  //$NON-NLS-1$
                   "vod_category.query AS cat_query, " +                                //$NON-NLS-1$
                   "vod_category.number_assets AS cat_number_assets, " +                //$NON-NLS-1$
                   "vod_category.number_categories AS cat_number_categories, " +        //$NON-NLS-1$
                   "vod_category.seachange_context_id AS cat_seachange_context_id, " +  //$NON-NLS-1$
                   "vod_category.service_type AS cat_service_type, " +                  //$NON-NLS-1$
                   "vod_category.ordinal AS cat_ordinal, " +                            //$NON-NLS-1$
                   "vod_category.promotion AS cat_promotion " +                         //$NON-NLS-1$
            "FROM vod_category " +                                                      //$NON-NLS-1$
            "ORDER BY vod_category.ordinal ASC";                                        //$NON-NLS-1$

        cur =
            SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseVOD,
                                                          categorySQL);
        if (cur != null)
        {
            while (cur.moveToNext())
            {
                VODCategory category = new VODCategory(cur);
                // Services were loaded first so this lookup can succeed; an unknown service id
                // links a null service.
                category.setService(_servicesCache.get(category.getServiceId()));
                _categoriesCache.put(category.getIdentity(), category);
            }
            cur.close();
        }

        for (VODCategory category : _categoriesCache.values())
        {
            String parentId = category.getParentCategoryId();
            // A null or empty parent id marks a root. A parent id with no matching category leaves
            // the child unlinked, so getCategoriesBase treats it as a root too.
            if (!TextUtils.isEmpty(parentId))
            {
                VODCategory parent = _categoriesCache.get(parentId);
                if (parent != null)
                {
                    category.setParentCategory(parent);
                    // Links both directions; getCategoriesBase relies on getChildCategories to
                    // find which categories are children.
                    parent.addChildCategory(category);
                }
            }
        }

        return true;
    }

    /**
     * Reads build_date from the first vod_info row as Unix seconds. The result is cached, but a
     * NULL or missing value leaves the field null, so the query runs again on each call until a
     * value is found.
     */
    public synchronized Calendar getInfoBuildDate()
    {
        if (!_hasVodDb)
        {
            return null;
        }
        if (_infoBuildDate == null)
        {
            String sql =
                "SELECT build_date FROM vod_info"; //$NON-NLS-1$

            Cursor cur =
                SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseVOD, sql);
            if (cur != null)
            {
                if (cur.moveToNext())
                {
                    int col = cur.getColumnIndex("build_date"); //$NON-NLS-1$
                    if (!cur.isNull(col))
                    {
                        int unixTime = cur.getInt(col);

                        Calendar cal =
                            new GregorianCalendar();
                        // The cast to long comes before the multiply: 2,000,000,000 seconds times
                        // 1000 overflows an int, but as a long it gives 2,000,000,000,000
                        // milliseconds.
                        cal.setTimeInMillis((long) unixTime * 1000);
                        _infoBuildDate = cal;
                    }
                }
                cur.close();
            }
        }
        return _infoBuildDate;
    }

    /**
     * Cached after the first row is read; with an empty vod_info table it stays null and the query
     * is repeated on the next call. Returns null while no VOD database is loaded.
     */
    public synchronized Integer getInfoVersion()
    {
        if (!_hasVodDb)
        {
            return null;
        }
        if (_infoVersion == null)
        {
            String sql =
                "SELECT version FROM vod_info"; //$NON-NLS-1$

            Cursor cur =
                SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseVOD, sql);
            if (cur != null)
            {
                if (cur.moveToNext())
                {
                    _infoVersion = cur.getInt(cur.getColumnIndex("version")); //$NON-NLS-1$
                }
                cur.close();
            }
        }
        return _infoVersion;
    }

    /**
     * Returns the active account's head-end id, the same value createRequest puts in the download
     * URL, or null when there is no active account.
     */
    public String getIdentity()
    {
        IMoxiAccount acct =
            MoxiAccount.activeAccount();
        if (acct == null)
        {
            return null;
        }
        return acct.getSettingValue("headend.id"); //$NON-NLS-1$
    }

    /**
     * A body that is not valid JSON is dropped after its stack trace is printed: no rows change
     * and nothing is broadcast. Otherwise rentals are written first, then subscriptions, then the
     * notices go out, and finally the expiry timer is re-armed against the rewritten rental rows.
     */
    private synchronized void processPortalInfo(String httpResponse, String requestName, boolean invalidateRentals)
    {
        JSONObject json =
            null;
        try {
            json = new JSONObject(httpResponse);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (json != null)
        {
            // optJSONArray gives null for a missing or non-array key, yet setRentals still
            // truncates when asked to, so an info or remove reply without a rentals array clears
            // every stored rental.
            JSONArray list = json.optJSONArray("rentals"); //$NON-NLS-1$
            this.setRentals(list, invalidateRentals);

            list = json.optJSONArray("subscriptions"); //$NON-NLS-1$
            List<String> subscriptions = null;
            // Subscriptions change only when the reply carries a non-empty list; a missing or
            // empty list leaves the stored codes untouched, so no reply can clear them.
            if (list != null && list.length() > 0)
            {
                subscriptions = new ArrayList<String>();
                try {
                    for (int i = 0; i < list.length(); i++)
                    {
                        JSONObject off = list.getJSONObject(i);
                        // If an entry has no serviceCode the JSONException ends the loop, and the
                        // codes read before it are still saved by the call below.
                        String serviceCode = (String)off.get("serviceCode");  //$NON-NLS-1$
                        subscriptions.add(serviceCode);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing rental subscriptions"); //$NON-NLS-1$
                }
                this.setSubscriptions(subscriptions);
            }

            if (requestName.startsWith("vod_remove")) //$NON-NLS-1$
            {
                // The prefix vod_remove_ is 11 characters, so the request name vod_remove_A7
                // yields asset id A7 for the change notice.
                String assetId = requestName.substring((String.format("%s_", "vod_remove")).length()); //$NON-NLS-1$ //$NON-NLS-2$
                Intent notification = new Intent("vod_asset_change"); //$NON-NLS-1$
                notification.putExtra("vod_asset_id", assetId); //$NON-NLS-1$
                BaseApplication.sendNotification(notification);
            }

            // Sent for every reply that parses, including purchase, bookmark and activity replies,
            // so listeners can refresh rental lists.
            BaseApplication.sendNotification(new Intent("vod_rentals_change")); //$NON-NLS-1$

            // Re-armed last because the rows just written may have a new earliest expiry.
            this.updateExpiryTimer();
        }
    }

    /**
     * Writes "0" into expires instead of deleting the row, so the stored position survives.
     * Parameters follow DB_TABLE_UPDATE_RENTAL_EXPIRY: new value, paid, pid, asset id; the row is
     * matched by the paid/pid pair or by asset id.
     */
    private void invalidateRentalWithAssetId(String assetId, String paid, String pid)
    {
        Object params[] = new Object[] {"0", paid, pid, assetId}; //$NON-NLS-1$
        SQLiteManagerFactory.getSQLiteManager().execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal,
                                                        VODManager.DB_TABLE_UPDATE_RENTAL_EXPIRY,
                                                        params);
    }

    /**
     * A null rental is ignored; otherwise its identity, paid and pid select the row to invalidate.
     */
    private void invalidateRental(IVODRental rental)
    {
        if (rental != null)
        {
            this.invalidateRentalWithAssetId(rental.getIdentity(), rental.getPAID(), rental.getPID());
        }
    }

    /**
     * With invalidateAll the table is emptied first, making the reply the complete rental set;
     * otherwise rows merge by the asset_id primary key. optString turns missing fields into empty
     * strings, and position is stored from its string form. Each row written triggers a
     * vod_asset_change notice carrying its asset id.
     */
    private synchronized void setRentals(JSONArray json, boolean invalidateAll)
    {
        if (invalidateAll)
        {
            SQLiteManagerFactory.getSQLiteManager().execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal,
                                                            VODManager.DB_TABLE_TRUNCATE_RENTAL,
                                                            new Object[0]);
        }

        if (json != null)
        {
            for (int i = 0; i < json.length(); i++)
            {
                JSONObject obj = json.optJSONObject(i);
                String assetId = obj.optString("assetid"); //$NON-NLS-1$
                String paid = obj.optString("paid"); //$NON-NLS-1$
                String pid = obj.optString("pid"); //$NON-NLS-1$
                String position = obj.optString("position"); //$NON-NLS-1$
                String expires = obj.optString("expires"); //$NON-NLS-1$

                Object params[] = new Object[] {assetId, paid, pid, position, expires};
                SQLiteManagerFactory.getSQLiteManager().execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal,
                                                                VODManager.DB_TABLE_SET_RENTAL,
                                                                params);

                if (assetId != null)
                {
                    Intent notification = new Intent("vod_asset_change"); //$NON-NLS-1$
                    notification.putExtra("vod_asset_id", assetId); //$NON-NLS-1$
                    BaseApplication.sendNotification(notification);
                }
            }
        }
    }

    /**
     * Serves from the cached list when present; callers receive that cached list object itself. A
     * null cursor leaves the cache null and returns null, and rows with a null code are skipped.
     */
    public synchronized List<String> getSubscriptions()
    {
        if (_subscriptions == null)
        {
            String sql =
                "SELECT service_code FROM rental_subscription"; //$NON-NLS-1$

            Cursor cur =
                SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseLocal, sql);
            if (cur != null)
            {
                List<String> result =
                    new ArrayList<String>();
                while (cur.moveToNext())
                {
                    String serviceCode = cur.getString(cur.getColumnIndex("service_code"));  //$NON-NLS-1$
                    if (serviceCode != null)
                    {
                        result.add(serviceCode);
                    }
                }
                cur.close();
                _subscriptions = result;
            }
        }
        return _subscriptions;
    }

    /**
     * The table is emptied outside the transaction, so it is emptied even for null input. The
     * inserts share one transaction that is marked successful only after the loop finishes without
     * throwing. The cache is then cleared so getSubscriptions re-reads the table, and
     * vod_subscription_change is broadcast, which this manager's own receiver re-broadcasts as
     * vod_subscription_update.
     */
    private synchronized void setSubscriptions(List<String> subscriptions)
    {
        SQLiteManagerFactory.getSQLiteManager().execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal,
                                                        VODManager.DB_TABLE_TRUNCATE_RENTAL_SUBSCRIPTION,
                                                        new Object[0]);

        if (subscriptions != null)
        {
            ISQLiteManager manager =
                SQLiteManagerFactory.getSQLiteManager();

            manager.beginTransaction(ISQLiteManager.DatabaseSelector.DatabaseLocal);
            try
            {
                for (int i = 0; i < subscriptions.size(); i++)
                {
                    String serviceCode = subscriptions.get(i);
                    if (serviceCode != null)
                    {
                        Object params[] = new Object[] {serviceCode};
                        manager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal,
                                        VODManager.DB_TABLE_SET_RENTAL_SUBSCRIPTION,
                                        params);
                    }
                }
                manager.setTransactionSuccessful(ISQLiteManager.DatabaseSelector.DatabaseLocal);
            }
            finally
            {
                manager.endTransaction(ISQLiteManager.DatabaseSelector.DatabaseLocal);
            }

            _subscriptions = null;

            BaseApplication.sendNotification(new Intent("vod_subscription_change")); //$NON-NLS-1$
        }
    }

    /**
     * An unparsable body updates nothing and sends no notice. Otherwise the stored position is
     * updated first and listeners are told afterwards, so they read the new value.
     */
    private synchronized void processBookmarkInfo(String httpResponse,
                                                  String requestName)
    {
        JSONObject json =
            null;
        try {
            json = new JSONObject(httpResponse);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (json != null)
        {
            this.updateRentalBookmark(json);

            // vod_bookmark_info is 17 characters and the separator adds 1, giving 18, so the
            // request name vod_bookmark_info_A7 yields A7.
            int prefixLength =
                "vod_bookmark_info".length() + 1; //$NON-NLS-1$
            String assetId =
                requestName.substring(prefixLength);

            Intent notification = new Intent("vod_bookmark_change"); //$NON-NLS-1$
            notification.putExtra("vod_asset_id", assetId); //$NON-NLS-1$
            BaseApplication.sendNotification(notification);
        }
    }

    /**
     * optInt gives 0 when position is missing or not numeric, so such a reply resets the stored
     * position to 0. Rows are matched by the paid/pid pair or by asset id, like the expiry update.
     */
    private synchronized void updateRentalBookmark(JSONObject json)
    {
        String assetId = json.optString("assetid"); //$NON-NLS-1$
        String paid = json.optString("paid"); //$NON-NLS-1$
        String pid = json.optString("pid"); //$NON-NLS-1$
        int position = json.optInt("position"); //$NON-NLS-1$

        Object params[] = new Object[] {position, paid, pid, assetId};
        SQLiteManagerFactory.getSQLiteManager().execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal,
                                                        VODManager.DB_TABLE_UPDATE_RENTAL_BOOKMARK,
                                                        params);
    }

    /**
     * The old timer is cancelled first so at most one is pending. If the earliest rental has
     * already expired it is invalidated through removeExpiredRental, which calls back here; its
     * expires is now 0, which getNextExpiredRental skips, so the loop moves on until a future
     * expiry or no rental remains. A future expiry gets a one-shot Timer that re-enters this
     * method at that instant.
     */
    private synchronized void updateExpiryTimer()
    {
        if (_expiryTimer != null)
        {
            _expiryTimer.cancel();
            _expiryTimer = null;
        }

        VODRental rental =
            this.getNextExpiredRental();
        if (rental != null)
        {
            Calendar expires =
                rental.getRentalExpiry();

            // A rental expiring exactly now counts as expired; for example an expiry of 5,000 ms
            // against a clock of 5,000 ms is removed at once.
            if (expires.getTimeInMillis() <= System.currentTimeMillis())
            {
                this.removeExpiredRental(rental);
            }
            else
            {
                _expiryTimer =
                    new Timer();
                _expiryTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // Runs on the Timer's own thread; this method is synchronized, so it waits
                        // for any portal reply being processed before re-checking.
                        VODManager.this.updateExpiryTimer();
                    }
                }, expires.getTime());
            }
        }
    }

    /**
     * Invalidates locally, tells listeners the rentals changed, then lets updateExpiryTimer pick
     * the next rental; it sends no request to the portal.
     */
    private void removeExpiredRental(IVODRental rental)
    {
        this.invalidateRental(rental);
        BaseApplication.sendNotification(new Intent("vod_rentals_change")); //$NON-NLS-1$
        this.updateExpiryTimer();
    }

    /**
     * My Rentals always comes first, even without a VOD database, because getCategoryMyRentals
     * does not check _hasVodDb; base categories are appended only once the database is loaded.
     */
    public List<IVODCategory> getCategories(Context context, IVODFilter filter)
    {
        List<IVODCategory> result =
            new ArrayList<IVODCategory>();
        IVODCategory myRental =
            this.getCategoryMyRentals(context);
        if (myRental != null)
        {
            result.add(myRental);
        }

        List<IVODCategory> baseCategories =
            this.getCategoriesBase(filter);
        if (baseCategories != null)
        {
            result.addAll(baseCategories);
        }

        return result;
    }

    /**
     * Builds a new category object on each call, titled from the string resource.
     */
    public IVODCategory getCategoryMyRentals(Context context)
    {
        String title =
            context.getString(R.string.vod_category_my_rentals);
        return new VODMyRentalCategory(title);
    }

    private List<IVODCategory> getCategoriesBase(IVODFilter filter)
    {
        if (!_hasVodDb)
        {
            return null;
        }

        List<IVODCategory> result =
            new ArrayList<IVODCategory>();

        // Children detached by a single-root unwrap below lost their parent link but are still
        // listed under that root, so they are not roots.
        Set<IVODCategory> children =
            new HashSet<IVODCategory>();
        // Collects every category listed as a child so the loop below can exclude it as a root,
        // even after its parent link was cleared.
        for (VODCategory category : _categoriesCache.values())
        {
            if (category.getChildCategories() != null)
            {
                children.addAll(category.getChildCategories());
            }
        }

        for (VODCategory category : _categoriesCache.values())
        {
            // Only root categories are tested against the filter, and only when the filter reports
            // that it filters categories; a null filter accepts every root.
            if (category.getParentCategory() == null && !children.contains(category))
            {
                if (filter != null && filter.filtersCategories())
                {
                    if (filter.acceptsCategory(category))
                    {
                        result.add(category);
                    }
                }
                else
                {
                    result.add(category);
                }
            }
        }

        // Sorted by ordinal before the size check, so the single-root case below sees the final
        // set.
        Collections.sort(result, VODCategory.OrdinalSort);

        // If exactly one root survives, its children are returned instead: a lone root R with
        // children A and B gives [A, B]. Their parent links are cleared on the shared cached
        // objects, which is why the child set above must exclude them on later calls. The list
        // returned is R's own child list, and the filter is not applied to it.
        if (result.size() == 1)
        {
            IVODCategory cat =
                result.get(0);
            result = cat.getChildCategories();
            for (IVODCategory child : result)
            {
                child.setParentCategory(null);
            }
        }

        return result;
    }

    /**
     * Checks the cache first, then falls back to a single-row lookup by id that links the
     * category's service and caches the hit. Misses are not cached, so an unknown id queries on
     * every call. A category loaded this way has no parent or child links, since only buildCaches
     * wires those.
     */
    public VODCategory getCategory(String identity)
    {
        if (_hasVodDb && identity != null)
        {
            VODCategory result =
                _categoriesCache.get(identity);

            if (result == null)
            {
                String sql =
                    "SELECT vod_category.category_id AS cat_id, " +                             //$NON-NLS-1$
                           "vod_category.name AS cat_name, " +                                  //$NON-NLS-1$
                           "vod_category.is_leaf AS cat_is_leaf, " +                            //$NON-NLS-1$
                           "vod_category.service_id AS cat_service_id, " +                      //$NON-NLS-1$
                           "vod_category.parent_id AS cat_parent_id, " +                        //$NON-NLS-1$
                           "vod_category.channel_number AS cat_channel_number, " +              //$NON-NLS-1$
                           "vod_category.icon_small AS cat_icon_small, " +                      //$NON-NLS-1$
                           "vod_category.icon_medium AS cat_icon_medium, " +                    //$NON-NLS-1$
                           "vod_category.full_path AS cat_full_path, " +                        //$NON-NLS-1$
                           "vod_category.type AS cat_type, " +                                  //$NON-NLS-1$
                           "vod_category.query AS cat_query, " +                                //$NON-NLS-1$
                           "vod_category.number_assets AS cat_number_assets, " +                //$NON-NLS-1$
                           "vod_category.number_categories AS cat_number_categories, " +        //$NON-NLS-1$
                           "vod_category.seachange_context_id AS cat_seachange_context_id, " +  //$NON-NLS-1$
                           "vod_category.service_type AS cat_service_type, " +                  //$NON-NLS-1$
                           "vod_category.ordinal AS cat_ordinal, " +                            //$NON-NLS-1$
                           "vod_category.promotion AS cat_promotion " +                         //$NON-NLS-1$
                    "FROM vod_category " +                                                      //$NON-NLS-1$
                    "WHERE vod_category.category_id=?";                                         //$NON-NLS-1$

                String[] args = { identity };
                Cursor cur =
                    SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll,
                                                                  sql,
                                                                  args);
                if (cur != null)
                {
                    if (cur.moveToNext())
                    {
                        result = new VODCategory(cur);
                        result.setService(getServiceForIdentity(result.getServiceId()));
                        _categoriesCache.put(identity, result);
                    }
                    cur.close();
                }
            }

            return result;
        }

        return null;
    }

    /**
     * Same cache-then-query scheme as getCategory, for services: a hit from the database is
     * cached, a miss is queried again on the next call, and null is returned while no VOD database
     * is loaded.
     */
    public VODService getServiceForIdentity(String identity)
    {
        if (_hasVodDb && identity != null)
        {
            VODService result =
                _servicesCache.get(identity);

            if (result == null)
            {
                String sql =
                    "SELECT vod_service.service_id AS svc_id, " +                               //$NON-NLS-1$
                           "vod_service.type AS svc_type, " +                                   //$NON-NLS-1$
                           "vod_service.title AS svc_title, " +                                 //$NON-NLS-1$
                           "vod_service.description AS svc_descr, " +                           //$NON-NLS-1$
                            "vod_service.cmm_service_code AS svc_code " +                       //$NON-NLS-1$
                    "FROM vod_service " +                                                       //$NON-NLS-1$
                    "WHERE vod_service.service_id=?";                                           //$NON-NLS-1$

                String[] args = { identity };
                Cursor cur =
                    SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll,
                                                                  sql,
                                                                  args);
                if (cur != null)
                {
                    if (cur.moveToNext())
                    {
                        result =
                            new VODService(cur);
                        _servicesCache.put(identity, result);
                    }
                    cur.close();
                }
            }

            return result;
        }

        return null;
    }

    /**
     * Returns the cached asset or null; unlike the queries, it does not check _hasVodDb.
     */
    public VODAsset checkCacheForAssetId(String identifier)
    {
        return _assetsCache.get(identifier);
    }

    /**
     * Null assets are ignored; otherwise the asset is stored under its identity, replacing any
     * earlier entry.
     */
    public void addAssetToCache(VODAsset asset)
    {
        if (asset != null)
        {
            _assetsCache.put(asset.getIdentity(), asset);
        }
    }


    /**
     * Splits the ids into cached assets and ids to fetch, drops cached assets whose license has
     * ended, loads the rest in one IN query, caches the fresh rows and sorts everything by title.
     * Ids that are unknown or unlicensed are simply absent. Returns null without a database, with
     * a null or empty id list, or with a null time.
     */
    public List<IVODAsset> getCategoryAssetsForIds(List<String> assetIds, Calendar now)
    {
        if (_hasVodDb)
        {
            if (assetIds != null &&
                assetIds.size() != 0 &&
                now != null)
            {
                List<IVODAsset> result = new ArrayList<IVODAsset>(assetIds.size());
                List<String> nonCachedIds = new ArrayList<String>();

                for (String assetId : assetIds)
                {
                    VODAsset cachedAsset = this.checkCacheForAssetId(assetId);
                    if (cachedAsset != null)
                    {
                        result.add(cachedAsset);
                    }
                    else
                    {
                        nonCachedIds.add(assetId);
                    }
                }

                // Double-check assets still licensed.
                long licenseEndThreshold = now.getTimeInMillis() / 1000;
                // Cached assets are re-checked because the cache can hold an asset whose license
                // ended after it was stored. license_end is in Unix seconds, so 90,500 ms gives a
                // threshold of 90; an asset ending at 90 stays, matching the SQL's >=.
                Iterator<IVODAsset> iterator = result.iterator();
                while (iterator.hasNext())
                {
                    IVODAsset asset = iterator.next();
                    if (asset.getLicenseEnd() < licenseEndThreshold)
                    {
                        iterator.remove();
                    }
                }

                if (nonCachedIds.size() > 0)
                {
                    // One placeholder per uncached id, comma separated: three ids give ?,?,?.
                    StringBuilder questions = new StringBuilder();
                    for (int i = 0; i < nonCachedIds.size(); i++)
                    {
                        if (questions.length() != 0)
                        {
                            questions.append(","); //$NON-NLS-1$
                        }
                        questions.append("?"); //$NON-NLS-1$
                    }

                    StringBuilder sql =
                        new StringBuilder("SELECT vod_asset.asset_id AS asset_id, vod_asset.adi_provider_asset_id AS asset_provider_asset_id, " +   //$NON-NLS-1$
                                          "vod_asset.adi_provider_id AS asset_provider_id, vod_asset.title AS asset_title, " +                         //$NON-NLS-1$
                                          "vod_asset.image_id AS asset_image_id, vod_asset.description AS asset_description, " +                       //$NON-NLS-1$
                                          "vod_asset.movie_rating AS asset_movie_rating, vod_asset.movie_rating_system AS asset_movie_rating_system, " + //$NON-NLS-1$
                                          "vod_asset.tv_rating AS asset_tv_rating, vod_asset.tv_rating_system AS asset_tv_rating_system, " +           //$NON-NLS-1$
                                          "vod_asset.closed_captioning AS asset_closed_captioning, vod_asset.run_time AS asset_run_time, " +           //$NON-NLS-1$
                                          "vod_asset.year AS asset_year, vod_asset.license_start AS asset_license_start, " +                           //$NON-NLS-1$
                                          "vod_asset.license_end AS asset_license_end, vod_asset.disp_new AS asset_disp_new, " +                       //$NON-NLS-1$
                                          "vod_asset.disp_last_chance AS asset_disp_last_chance, vod_asset.cmm_movie_id AS asset_movie_id, " +         //$NON-NLS-1$
                                          "vod_asset.cmm_preview_id AS asset_preview_id, vod_asset.cmm_collection_id AS asset_collection_id, " +       //$NON-NLS-1$
                                          "vod_asset.has_hd AS asset_has_hd, vod_asset.cmm_npid AS asset_npid, " +                                     //$NON-NLS-1$
                                          "vod_asset.cmm_provider AS asset_provider, vod_asset.seachange_suspendable AS asset_suspendable, " +         //$NON-NLS-1$
                                          "vod_asset.languages AS asset_languages, vod_asset.subtitle_languages AS asset_subtitles, " +                //$NON-NLS-1$
                                          "vod_asset.rental_period AS asset_rental_period, vod_asset.price AS asset_price, " +                         //$NON-NLS-1$
                                          "vod_asset.adi_episode_id AS asset_episode_id, vod_asset.episode_number AS asset_episode_number, " +         //$NON-NLS-1$
                                          "vod_asset.episode_title AS asset_episode_title, vod_asset.series_id AS asset_series_id, " +                 //$NON-NLS-1$
                                          "vod_asset.season_number AS asset_season_number, vod_asset.program_id AS asset_program_id, " +               //$NON-NLS-1$
                                          "vod_asset.service_id AS asset_service_id, vod_asset.ref_category_id AS asset_ref_category_id, " +           //$NON-NLS-1$
                                          "vod_asset.genres AS asset_genres," +                                                                        //$NON-NLS-1$
                                          "rental.asset_id AS rental_asset_id, rental.paid AS rental_provider_asset_id, " +                            //$NON-NLS-1$
                                          "rental.pid AS rental_provider_id, rental.expires AS rental_expiry, rental.position AS rental_position" +    //$NON-NLS-1$
                                          " FROM vod_asset" +                                       //$NON-NLS-1$
                                          " LEFT OUTER JOIN rental ON (vod_asset.adi_provider_id=rental.pid AND vod_asset.adi_provider_asset_id=rental.paid)" + //$NON-NLS-1$
                                          " OR (vod_asset.asset_id=rental.asset_id)" +              //$NON-NLS-1$
                                          " WHERE vod_asset.asset_id IN (${assetIds})" +            //$NON-NLS-1$
                                          " AND vod_asset.license_end>=?" +                         //$NON-NLS-1$
                                          " ORDER BY vod_asset.title");                             //$NON-NLS-1$

                    // The ${assetIds} token is replaced textually by that placeholder list, while
                    // the ids themselves stay bound arguments.
                    int position =
                        sql.indexOf("${assetIds}"); //$NON-NLS-1$
                    sql.replace(position, position + "${assetIds}".length(), questions.toString()); //$NON-NLS-1$

                    // The threshold goes last because its ? follows the IN list in the SQL; ids
                    // [a, b] become arguments [a, b, now-in-seconds].
                    nonCachedIds.add(String.valueOf(now.getTimeInMillis() / 1000));

                    Cursor cur =
                        SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll,
                                                                      sql.toString(),
                                                                      nonCachedIds.toArray(new String[nonCachedIds.size()]));
                    if (cur != null)
                    {
                        result = new ArrayList<IVODAsset>(result);
                        while (cur.moveToNext())
                        {
                            // Fresh rows go into the asset cache so later calls for the same ids
                            // skip the query; unlike the other asset queries this one builds with
                            // the VODAsset constructor rather than assetFromCursor.
                            VODAsset asset =
                                new VODAsset(cur);
                            result.add(asset);
                            this.addAssetToCache(asset);
                        }
                        cur.close();
                    }
                }

                // Cached assets were added before the fresh ones, so the SQL ORDER BY alone would
                // not order the combined list; this final sort does.
                Collections.sort(result, ProgramBase.TitleSort);

                return result;
            }
        }

        return null;
    }

    /**
     * Lists assets the user holds a rental for: the rental must have both paid and pid, an expiry
     * still in the future or empty, the asset a license still valid, and the asset's service
     * either a type other than 2 or a service code found in rental_subscription. The inner joins
     * drop any asset whose category or service row is missing.
     */
    public List<IVODAsset> getMyRentalCategoryAssets(Calendar now)
    {
        if (_hasVodDb)
        {
            if (now != null)
            {
                String sql =
                    "SELECT vod_asset.asset_id AS asset_id, vod_asset.adi_provider_asset_id AS asset_provider_asset_id, " +   //$NON-NLS-1$
                    "vod_asset.adi_provider_id AS asset_provider_id, vod_asset.title AS asset_title, " +                         //$NON-NLS-1$
                    "vod_asset.image_id AS asset_image_id, vod_asset.description AS asset_description, " +                       //$NON-NLS-1$
                    "vod_asset.movie_rating AS asset_movie_rating, vod_asset.movie_rating_system AS asset_movie_rating_system, " + //$NON-NLS-1$
                    "vod_asset.tv_rating AS asset_tv_rating, vod_asset.tv_rating_system AS asset_tv_rating_system, " +           //$NON-NLS-1$
                    "vod_asset.closed_captioning AS asset_closed_captioning, vod_asset.run_time AS asset_run_time, " +           //$NON-NLS-1$
                    "vod_asset.year AS asset_year, vod_asset.license_start AS asset_license_start, " +                           //$NON-NLS-1$
                    "vod_asset.license_end AS asset_license_end, vod_asset.disp_new AS asset_disp_new, " +                       //$NON-NLS-1$
                    "vod_asset.disp_last_chance AS asset_disp_last_chance, vod_asset.cmm_movie_id AS asset_movie_id, " +         //$NON-NLS-1$
                    "vod_asset.cmm_preview_id AS asset_preview_id, vod_asset.cmm_collection_id AS asset_collection_id, " +       //$NON-NLS-1$
                    "vod_asset.has_hd AS asset_has_hd, vod_asset.cmm_npid AS asset_npid, " +                                     //$NON-NLS-1$
                    "vod_asset.cmm_provider AS asset_provider, vod_asset.seachange_suspendable AS asset_suspendable, " +         //$NON-NLS-1$
                    "vod_asset.languages AS asset_languages, vod_asset.subtitle_languages AS asset_subtitles, " +                //$NON-NLS-1$
                    "vod_asset.rental_period AS asset_rental_period, vod_asset.price AS asset_price, " +                         //$NON-NLS-1$
                    "vod_asset.adi_episode_id AS asset_episode_id, vod_asset.episode_number AS asset_episode_number, " +         //$NON-NLS-1$
                    "vod_asset.episode_title AS asset_episode_title, vod_asset.series_id AS asset_series_id, " +                 //$NON-NLS-1$
                    "vod_asset.season_number AS asset_season_number, vod_asset.program_id AS asset_program_id, " +               //$NON-NLS-1$
                    "vod_asset.service_id AS asset_service_id, vod_asset.ref_category_id AS asset_ref_category_id, " +           //$NON-NLS-1$
                    "vod_asset.genres AS asset_genres," +                                                                        //$NON-NLS-1$
                    "rental.asset_id AS rental_asset_id, rental.paid AS rental_provider_asset_id, " +                            //$NON-NLS-1$
                    "rental.pid AS rental_provider_id, rental.expires AS rental_expiry, rental.position AS rental_position" +    //$NON-NLS-1$
                    " FROM vod_asset" +                                                                     //$NON-NLS-1$
                    " LEFT OUTER JOIN rental ON (vod_asset.adi_provider_id=rental.pid AND vod_asset.adi_provider_asset_id=rental.paid)" + //$NON-NLS-1$
                    " OR (vod_asset.asset_id=rental.asset_id)" +                                            //$NON-NLS-1$
                    " INNER JOIN vod_category ON vod_asset.ref_category_id=vod_category.category_id" +     //$NON-NLS-1$
                    " INNER JOIN vod_service ON vod_category.service_id=vod_service.service_id" +          //$NON-NLS-1$
                    " WHERE (rental.paid IS NOT NULL AND rental.pid IS NOT NULL)" +                         //$NON-NLS-1$
                    " AND (rental.expires>? OR rental.expires IS NULL OR rental.expires='')" +              //$NON-NLS-1$
                    " AND vod_asset.license_end>=?" +                                                       //$NON-NLS-1$
                    " AND (vod_service.type<>2 OR vod_service.cmm_service_code IN (SELECT service_code from rental_subscription))" + //$NON-NLS-1$
                    " ORDER BY vod_asset.title";                                                            //$NON-NLS-1$

                // The same now-in-seconds value is bound twice, first for the rental.expires test
                // and then for license_end, matching the order of the two ? in the SQL.
                String args[] = {
                    String.valueOf(now.getTimeInMillis() / 1000),
                    String.valueOf(now.getTimeInMillis() / 1000),
                };

                Cursor cur =
                    SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll,
                                                                  sql,
                                                                  args);
                if (cur != null)
                {
                    List<IVODAsset> result =
                        new ArrayList<IVODAsset>(20);
                    while (cur.moveToNext())
                    {
                        VODAsset asset =
                            VODAsset.assetFromCursor(cur, this);

                        result.add(asset);
                    }
                    cur.close();
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * A category with a stored query runs that query after VODQuery converts it, bound to a single
     * argument, the current time in seconds; the converted SQL must therefore have exactly one
     * placeholder. Other categories list assets mapped to them in vod_category_asset_map whose
     * license has not ended, ordered by title.
     */
    public List<IVODAsset> getCategoryAssets(VODCategory category, Calendar now)
    {
        if (_hasVodDb)
        {
            if (category != null && now != null)
            {
                String sqlCategory = null;
                String args[];

                String query =
                    category.getQuery();

                if (!TextUtils.isEmpty(query))
                {
                    sqlCategory =
                        VODQuery.convertVirtualAssetQuery(query);

                    args = new String[] {
                        String.valueOf(now.getTimeInMillis() / 1000),
                    };
                }
                else
                {
                    sqlCategory =
                        "SELECT vod_asset.asset_id AS asset_id, vod_asset.adi_provider_asset_id AS asset_provider_asset_id, " +   //$NON-NLS-1$
                        "vod_asset.adi_provider_id AS asset_provider_id, vod_asset.title AS asset_title, " +                         //$NON-NLS-1$
                        "vod_asset.image_id AS asset_image_id, vod_asset.description AS asset_description, " +                       //$NON-NLS-1$
                        "vod_asset.movie_rating AS asset_movie_rating, vod_asset.movie_rating_system AS asset_movie_rating_system, " + //$NON-NLS-1$
                        "vod_asset.tv_rating AS asset_tv_rating, vod_asset.tv_rating_system AS asset_tv_rating_system, " +           //$NON-NLS-1$
                        "vod_asset.closed_captioning AS asset_closed_captioning, vod_asset.run_time AS asset_run_time, " +           //$NON-NLS-1$
                        "vod_asset.year AS asset_year, vod_asset.license_start AS asset_license_start, " +                           //$NON-NLS-1$
                        "vod_asset.license_end AS asset_license_end, vod_asset.disp_new AS asset_disp_new, " +                       //$NON-NLS-1$
                        "vod_asset.disp_last_chance AS asset_disp_last_chance, vod_asset.cmm_movie_id AS asset_movie_id, " +         //$NON-NLS-1$
                        "vod_asset.cmm_preview_id AS asset_preview_id, vod_asset.cmm_collection_id AS asset_collection_id, " +       //$NON-NLS-1$
                        "vod_asset.has_hd AS asset_has_hd, vod_asset.cmm_npid AS asset_npid, " +                                     //$NON-NLS-1$
                        "vod_asset.cmm_provider AS asset_provider, vod_asset.seachange_suspendable AS asset_suspendable, " +         //$NON-NLS-1$
                        "vod_asset.languages AS asset_languages, vod_asset.subtitle_languages AS asset_subtitles, " +                //$NON-NLS-1$
                        "vod_asset.rental_period AS asset_rental_period, vod_asset.price AS asset_price, " +                         //$NON-NLS-1$
                        "vod_asset.adi_episode_id AS asset_episode_id, vod_asset.episode_number AS asset_episode_number, " +         //$NON-NLS-1$
                        "vod_asset.episode_title AS asset_episode_title, vod_asset.series_id AS asset_series_id, " +                 //$NON-NLS-1$
                        "vod_asset.season_number AS asset_season_number, vod_asset.program_id AS asset_program_id, " +               //$NON-NLS-1$
                        "vod_asset.service_id AS asset_service_id, vod_asset.ref_category_id AS asset_ref_category_id, " +           //$NON-NLS-1$
                        "vod_asset.genres AS asset_genres," +                                                                        //$NON-NLS-1$
                        "rental.asset_id AS rental_asset_id, rental.paid AS rental_provider_asset_id, " +                            //$NON-NLS-1$
                        "rental.pid AS rental_provider_id, rental.expires AS rental_expiry, rental.position AS rental_position" +    //$NON-NLS-1$
                        " FROM vod_asset" +                                                                                 //$NON-NLS-1$
                        " LEFT OUTER JOIN rental ON (vod_asset.adi_provider_id=rental.pid AND vod_asset.adi_provider_asset_id=rental.paid)" + //$NON-NLS-1$
                        " OR (vod_asset.asset_id=rental.asset_id)" +                                                        //$NON-NLS-1$
                        " WHERE vod_asset.asset_id IN (SELECT asset_id FROM vod_category_asset_map WHERE category_id=?)" +  //$NON-NLS-1$
                        " AND vod_asset.license_end>=?" +                                                                   //$NON-NLS-1$
                        " ORDER BY vod_asset.title";                                                                        //$NON-NLS-1$

                    args = new String[] {
                        category.getIdentity(),
                        String.valueOf(now.getTimeInMillis() / 1000),
                    };
                }

                Cursor cur =
                    SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll,
                                                                  sqlCategory,
                                                                  args);
                // An empty list means the category has no licensed assets; null means no database,
                // a null argument or a failed query.
                if (cur != null)
                {
                    List<IVODAsset> result =
                        new ArrayList<IVODAsset>();
                    while (cur.moveToNext())
                    {
                        VODAsset asset =
                            VODAsset.assetFromCursor(cur, this);

                        result.add(asset);
                    }
                    cur.close();
                    return result;
                }
            }
        }

        return null;
    }


    /**
     * Looks up one asset by id with its rental columns from the outer join, which are NULL when no
     * rental matches. Unlike the list queries it applies no license check, and it returns null
     * when the row is missing.
     */
    public IVODAsset getAssetForIdentity(String identity)
    {
        if (_hasVodDb)
        {
            if (identity != null)
            {
                if (identity != null)
                {
                    String sql =
                        "SELECT vod_asset.asset_id AS asset_id, vod_asset.adi_provider_asset_id AS asset_provider_asset_id, " +   //$NON-NLS-1$
                        "vod_asset.adi_provider_id AS asset_provider_id, vod_asset.title AS asset_title, " +                         //$NON-NLS-1$
                        "vod_asset.image_id AS asset_image_id, vod_asset.description AS asset_description, " +                       //$NON-NLS-1$
                        "vod_asset.movie_rating AS asset_movie_rating, vod_asset.movie_rating_system AS asset_movie_rating_system, " + //$NON-NLS-1$
                        "vod_asset.tv_rating AS asset_tv_rating, vod_asset.tv_rating_system AS asset_tv_rating_system, " +           //$NON-NLS-1$
                        "vod_asset.closed_captioning AS asset_closed_captioning, vod_asset.run_time AS asset_run_time, " +           //$NON-NLS-1$
                        "vod_asset.year AS asset_year, vod_asset.license_start AS asset_license_start, " +                           //$NON-NLS-1$
                        "vod_asset.license_end AS asset_license_end, vod_asset.disp_new AS asset_disp_new, " +                       //$NON-NLS-1$
                        "vod_asset.disp_last_chance AS asset_disp_last_chance, vod_asset.cmm_movie_id AS asset_movie_id, " +         //$NON-NLS-1$
                        "vod_asset.cmm_preview_id AS asset_preview_id, vod_asset.cmm_collection_id AS asset_collection_id, " +       //$NON-NLS-1$
                        "vod_asset.has_hd AS asset_has_hd, vod_asset.cmm_npid AS asset_npid, " +                                     //$NON-NLS-1$
                        "vod_asset.cmm_provider AS asset_provider, vod_asset.seachange_suspendable AS asset_suspendable, " +         //$NON-NLS-1$
                        "vod_asset.languages AS asset_languages, vod_asset.subtitle_languages AS asset_subtitles, " +                //$NON-NLS-1$
                        "vod_asset.rental_period AS asset_rental_period, vod_asset.price AS asset_price, " +                         //$NON-NLS-1$
                        "vod_asset.adi_episode_id AS asset_episode_id, vod_asset.episode_number AS asset_episode_number, " +         //$NON-NLS-1$
                        "vod_asset.episode_title AS asset_episode_title, vod_asset.series_id AS asset_series_id, " +                 //$NON-NLS-1$
                        "vod_asset.season_number AS asset_season_number, vod_asset.program_id AS asset_program_id, " +               //$NON-NLS-1$
                        "vod_asset.service_id AS asset_service_id, vod_asset.ref_category_id AS asset_ref_category_id, " +           //$NON-NLS-1$
                        "vod_asset.genres AS asset_genres," +                                                                        //$NON-NLS-1$
                        "rental.asset_id AS rental_asset_id, rental.paid AS rental_provider_asset_id, " +                            //$NON-NLS-1$
                        "rental.pid AS rental_provider_id, rental.expires AS rental_expiry, rental.position AS rental_position" +    //$NON-NLS-1$
                        " FROM vod_asset" +                             //$NON-NLS-1$
                        " LEFT OUTER JOIN rental ON (vod_asset.adi_provider_id=rental.pid AND vod_asset.adi_provider_asset_id=rental.paid)" + //$NON-NLS-1$
                        " OR (vod_asset.asset_id=rental.asset_id)" +    //$NON-NLS-1$
                        " WHERE vod_asset.asset_id=?";                  //$NON-NLS-1$

                    String[] args = { identity };

                    Cursor cur =
                        SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll,
                                                                      sql,
                                                                      args);
                    if (cur != null)
                    {
                        VODAsset result = null;
                        if (cur.moveToNext())
                        {
                            result =
                                VODAsset.assetFromCursor(cur, this);
                        }
                        cur.close();
                        return result;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Maps a pid/paid pair to the catalogue asset id; only the asset_id column is read, the first
     * matching row wins, and null comes back when nothing matches or either argument is null.
     */
    public String getAssetIdWithPid(String providerId, String providerAssetId)
    {
        String assetId = null;
        if (_hasVodDb)
        {
            if (providerId != null && providerAssetId != null)
            {
                String sql =
                    "SELECT vod_asset.asset_id AS asset_id, vod_asset.adi_provider_asset_id AS asset_provider_asset_id, " +   //$NON-NLS-1$
                    "vod_asset.adi_provider_id AS asset_provider_id, vod_asset.title AS asset_title, " +                         //$NON-NLS-1$
                    "vod_asset.image_id AS asset_image_id, vod_asset.description AS asset_description, " +                       //$NON-NLS-1$
                    "vod_asset.movie_rating AS asset_movie_rating, vod_asset.movie_rating_system AS asset_movie_rating_system, " + //$NON-NLS-1$
                    "vod_asset.tv_rating AS asset_tv_rating, vod_asset.tv_rating_system AS asset_tv_rating_system, " +           //$NON-NLS-1$
                    "vod_asset.closed_captioning AS asset_closed_captioning, vod_asset.run_time AS asset_run_time, " +           //$NON-NLS-1$
                    "vod_asset.year AS asset_year, vod_asset.license_start AS asset_license_start, " +                           //$NON-NLS-1$
                    "vod_asset.license_end AS asset_license_end, vod_asset.disp_new AS asset_disp_new, " +                       //$NON-NLS-1$
                    "vod_asset.disp_last_chance AS asset_disp_last_chance, vod_asset.cmm_movie_id AS asset_movie_id, " +         //$NON-NLS-1$
                    "vod_asset.cmm_preview_id AS asset_preview_id, vod_asset.cmm_collection_id AS asset_collection_id, " +       //$NON-NLS-1$
                    "vod_asset.has_hd AS asset_has_hd, vod_asset.cmm_npid AS asset_npid, " +                                     //$NON-NLS-1$
                    "vod_asset.cmm_provider AS asset_provider, vod_asset.seachange_suspendable AS asset_suspendable, " +         //$NON-NLS-1$
                    "vod_asset.languages AS asset_languages, vod_asset.subtitle_languages AS asset_subtitles, " +                //$NON-NLS-1$
                    "vod_asset.rental_period AS asset_rental_period, vod_asset.price AS asset_price, " +                         //$NON-NLS-1$
                    "vod_asset.adi_episode_id AS asset_episode_id, vod_asset.episode_number AS asset_episode_number, " +         //$NON-NLS-1$
                    "vod_asset.episode_title AS asset_episode_title, vod_asset.series_id AS asset_series_id, " +                 //$NON-NLS-1$
                    "vod_asset.season_number AS asset_season_number, vod_asset.program_id AS asset_program_id, " +               //$NON-NLS-1$
                    "vod_asset.service_id AS asset_service_id, vod_asset.ref_category_id AS asset_ref_category_id, " +           //$NON-NLS-1$
                    "vod_asset.genres AS asset_genres," +                                                                        //$NON-NLS-1$
                    "rental.asset_id AS rental_asset_id, rental.paid AS rental_provider_asset_id, " +                            //$NON-NLS-1$
                    "rental.pid AS rental_provider_id, rental.expires AS rental_expiry, rental.position AS rental_position" +    //$NON-NLS-1$
                    " FROM vod_asset" +                             //$NON-NLS-1$
                    " LEFT OUTER JOIN rental ON (vod_asset.adi_provider_id=rental.pid AND vod_asset.adi_provider_asset_id=rental.paid)" + //$NON-NLS-1$
                    " OR (vod_asset.asset_id=rental.asset_id)" +    //$NON-NLS-1$
                    " WHERE vod_asset.adi_provider_id=? AND vod_asset.adi_provider_asset_id=?";  //$NON-NLS-1$

                String[] args = { providerId, providerAssetId };

                Cursor cur =
                        SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll,
                                                                      sql,
                                                                      args);
                if (cur != null)
                {
                    if (cur.moveToNext())
                    {
                        assetId = cur.getString(cur.getColumnIndex("asset_id")); //$NON-NLS-1$
                    }
                    cur.close();
                }
            }
        }
        return assetId;
    }

    /**
     * Returns every resource row for the asset, in no set order; an empty list when it has none,
     * and null only without a database, a null asset or a failed query.
     */
    public List<VODResource> getAssetResources(VODAsset asset)
    {
        if (_hasVodDb)
        {
            if (asset != null)
            {
                String sql =
                    "SELECT vod_resource.resource_id AS rsc_id, vod_resource.asset_id AS rsc_asset_id, " +                    //$NON-NLS-1$
                    "vod_resource.type AS rsc_type, vod_resource.url AS rsc_url, vod_resource.is_hd AS rsc_is_hd, " +        //$NON-NLS-1$
                    "vod_resource.cmm_request_encrypted AS rsc_encrypted, " +                                                 //$NON-NLS-1$
                    "vod_resource.trick_mode_restrict AS rsc_trick_mode_restrict, vod_resource.platforms AS rsc_platforms, " + //$NON-NLS-1$
                    "vod_resource.audio_type AS rsc_audio_type, vod_resource.bitrate AS rsc_bitrate, " +                     //$NON-NLS-1$
                    "vod_resource.geo_restrictions AS rsc_geo_restrict, vod_resource.countries AS rsc_countries, " +         //$NON-NLS-1$
                    "vod_resource.drm_type AS rsc_drum_type" +                                                                //$NON-NLS-1$
                    " FROM vod_resource" +                          //$NON-NLS-1$
                    " WHERE vod_resource.asset_id=?";               //$NON-NLS-1$

                String[] args = { asset.getIdentity() };

                Cursor cur =
                    SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll,
                                                                  sql,
                                                                  args);
                if (cur != null)
                {
                    List<VODResource> result =
                        new ArrayList<VODResource>();
                    while (cur.moveToNext())
                    {
                        VODResource resource =
                            new VODResource(cur);

                        result.add(resource);
                    }
                    cur.close();
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * The open cursor is handed whole to VODCastCrew, which must read every row it needs before
     * the cursor is closed just after.
     */
    public VODCastCrew getAssetCastCrew(VODAsset asset)
    {
        if (_hasVodDb)
        {
            if (asset != null)
            {
                String sql =
                    "SELECT vod_castcredit.appearance_id AS credit_appearance_id, vod_castcredit.title AS credit_title, " +  //$NON-NLS-1$
                    "vod_castcredit.character AS credit_character, vod_castperson.person_id AS person_id, " +               //$NON-NLS-1$
                    "vod_castperson.celebrity_id AS person_celebrity_id, vod_castperson.name_first AS person_name_first, " + //$NON-NLS-1$
                    "vod_castperson.name_last AS person_name_last" +                                                         //$NON-NLS-1$
                    " FROM vod_castperson" +                                                        //$NON-NLS-1$
                    " INNER JOIN vod_castcredit ON vod_castperson.person_id=vod_castcredit.person_id" + //$NON-NLS-1$
                    " WHERE vod_castcredit.asset_id=?";                                             //$NON-NLS-1$

                String[] args = { asset.getIdentity() };

                Cursor cur =
                    SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll,
                                                                  sql,
                                                                  args);
                if (cur != null)
                {
                    VODCastCrew result =
                        new VODCastCrew(cur);
                    cur.close();
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Selects rentals whose non-empty expiry lies before now, or that match no catalogue asset,
     * which the outer join shows as a NULL vod_asset.asset_id. handleResponse sends a removal
     * request for each one after every vod_info reply.
     */
    protected List<VODRental> getInvalidAndExpiredRentals()
    {
        if (!_hasVodDb)
        {
            return null;
        }

        String now =
            String.valueOf(GregorianCalendar.getInstance().getTimeInMillis() / 1000);

        String sql =
            "SELECT rental.asset_id AS rental_asset_id, rental.paid AS rental_provider_asset_id, " +                  //$NON-NLS-1$
            "rental.pid AS rental_provider_id, rental.expires AS rental_expiry, rental.position AS rental_position" + //$NON-NLS-1$
            " FROM rental LEFT OUTER JOIN vod_asset ON " +                              //$NON-NLS-1$
            "(vod_asset.adi_provider_id=rental.pid AND vod_asset.adi_provider_asset_id=rental.paid)" + //$NON-NLS-1$
            " OR (vod_asset.asset_id=rental.asset_id)" +                                //$NON-NLS-1$
            " WHERE (rental.expires IS NOT NULL AND rental.expires<>'' AND rental.expires<?)" + //$NON-NLS-1$
            " OR vod_asset.asset_id IS NULL";                                           //$NON-NLS-1$

        String[] fields = { now };

        Cursor cur =
            SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll,
                                                          sql,
                                                          fields);

        List<VODRental> list = null;

        if (cur != null)
        {
            list =
                new ArrayList<VODRental>(1);
            while (cur.moveToNext())
            {
                list.add(new VODRental(cur));
            }
            cur.close();
        }

        return list;
    }

    /**
     * Returns the rental with the lowest stored expiry, skipping null, empty and 0 values, so rows
     * already invalidated are never returned again. No arguments are bound because the SQL has no
     * placeholders; null comes back when no rental qualifies.
     */
    protected VODRental getNextExpiredRental()
    {
        if (!_hasVodDb)
        {
            return null;
        }

        VODRental rental =
            null;

        String sql =
            "SELECT rental.asset_id AS rental_asset_id, rental.paid AS rental_provider_asset_id, " +                  //$NON-NLS-1$
            "rental.pid AS rental_provider_id, rental.expires AS rental_expiry, rental.position AS rental_position" + //$NON-NLS-1$
            " FROM rental WHERE rental.expires IS NOT NULL AND rental.expires<>0 AND rental.expires<>'' " + //$NON-NLS-1$
            "ORDER BY rental.expires ASC";                                              //$NON-NLS-1$
        Cursor cur =
            SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll,
                                                          sql,
                                                          null);
        if (cur != null)
        {
            if (cur.moveToNext())
            {
                rental = new VODRental(cur);
            }
            cur.close();
        }

        return rental;
    }

    /**
     * Does nothing while a request named vod_info is still registered or no account is active. The
     * endpoint gets /1 appended, authentication is attached before the request is queued, and the
     * reply reaches handleResponse, where vod_info replaces every stored rental and then triggers
     * cleanup of invalid ones.
     */
    public synchronized void getVodPortalInfo()
    {
        IMoxiAccount account =
            MoxiAccount.activeAccount();
        IURLRequest request =
            URLRequest.requestForName("vod_info"); //$NON-NLS-1$
        if (request == null && account != null)
        {
            String endpoint =
                account.getSettingValue("webservice.url.portal.vod.info"); //$NON-NLS-1$
            if (endpoint != null)
            {
                endpoint =
                    String.format(Locale.US, "%s/1", endpoint); //$NON-NLS-1$
                if (endpoint != null)
                {
                    URLRetryPolicy policy =
                        new URLRetryPolicy(1, 90, 5, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
                    VODRentalRequestDelegate handler =
                        new VODRentalRequestDelegate(this);

                    final URLRequest getRequest =
                        new URLRequest("vod_info", //$NON-NLS-1$
                                       endpoint.toString(),
                                       null,
                                       null,
                                       handler,
                                       policy);

                    account.addAuthentication(getRequest.getRequest(), false);
                    _executorRequests.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getRequest.start();
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds per-asset request names, for example vod_purchase and A7 give vod_purchase_A7; the
     * same name both prevents duplicate requests through requestForName and later tells
     * handleResponse which asset the reply is about.
     */
    private String getRequestName(String flag, String parameter)
    {
        return String.format("%s_%s", flag, parameter); //$NON-NLS-1$
    }

    /**
     * Returns true only when an activity request for this asset is already pending; after queuing
     * a new one it returns false. Start and stop times use the UTC portal format, the text fields
     * are URL-encoded, and if encoding fails nothing is sent. The reply merges into the rental
     * table without truncating it.
     */
    public synchronized boolean trackActivityForRental(IVODAsset asset,
                                              Calendar startTime,
                                              Calendar stopTime,
                                              long startNPT,
                                              long stopNPT)
    {
        String name =
            this.getRequestName("vod_track_activity", asset.getIdentity()); //$NON-NLS-1$
        IURLRequest request =
            URLRequest.requestForName(name);
        if (request != null)
        {
            return true;
        }

        IMoxiAccount account =
            MoxiAccount.activeAccount();
        String urlFormat =
            account.getSettingValue("webservice.url.portal.vod.activity"); //$NON-NLS-1$

        SimpleDateFormat df = VODManager.getPortalDateFormatter();
        String sTime = df.format(startTime.getTime());
        String eTime = df.format(stopTime.getTime());

        if (urlFormat != null)
        {
            String urlAsString = null;
            try
            {
                urlAsString =
                    String.format(Locale.US,
                            "%s/1?paid=%s&pid=%s&startTime=%s&assetid=%s&stopTime=%s&startNPT=%d&stopNPT=%d&title=%s&provider=%s&rating=%d",
                            urlFormat,
                            URLEncoder.encode(asset.getPAID(),"utf-8"),
                            URLEncoder.encode(asset.getPID(),"utf-8"),
                            sTime, URLEncoder.encode(asset.getIdentity(),"utf-8"),
                            eTime,
                            startNPT,
                            stopNPT,
                            URLEncoder.encode(asset.getTitle(),"utf-8"),
                            URLEncoder.encode(asset.getProvider(),"utf-8"),
                            asset.getMpaaRating());
            }catch(UnsupportedEncodingException urlex)
            {
                Log.e(TAG,"trackActivityForRental",urlex);
            }

            if (urlAsString != null)
            {
                URLRetryPolicy policy =
                    new URLRetryPolicy(1, 90, 5, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
                VODRentalRequestDelegate handler =
                    new VODRentalRequestDelegate(this);

                final URLRequest getRequest =
                    new URLRequest(name,
                                   urlAsString.toString(),
                                   null,
                                   null,
                                   handler,
                                   policy);

                MoxiAccount.activeAccount()
                           .addAuthentication(getRequest.getRequest(), false);

                _executorRequests.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getRequest.start();
                    }
                });
            }
        }
        return false;
    }

    /**
     * Refuses with an alert when the rental period is shorter than the run time, returning false.
     * Otherwise it queues a purchase request and returns true, and it also returns true when a
     * purchase for this asset is already pending. It returns false when the endpoint setting is
     * missing or encoding fails.
     */
    public synchronized boolean purchaseVodAsset(VODAsset asset)
    {
        String name =
            this.getRequestName("vod_purchase", asset.getIdentity()); //$NON-NLS-1$
        IMoxiAccount account =
            MoxiAccount.activeAccount();
        IURLRequest request =
            URLRequest.requestForName(name);
        if (request == null && account != null)
        {
            int rentalPeriod =
                asset.getRentalDuration();

            // With a rental duration of 60 and a run time of 90 the alert shows and no request is
            // sent; equal values are allowed through.
            if (rentalPeriod < asset.getRunTimeInt())
            {
                MoxiSharedPreferences.displayAlert("alert_vod_purchase_window", null); //$NON-NLS-1$
                return false;
            }

            String endpoint =
                account.getSettingValue("webservice.url.portal.vod.purchase"); //$NON-NLS-1$
            if (endpoint != null)
            {
                String urlAsString = null;
                try {
                    urlAsString = String.format(Locale.US, "%s/1?assetid=%s&paid=%s&pid=%s&duration=%d", //$NON-NLS-1$
                                                endpoint,
                                                URLEncoder.encode(asset.getIdentity(),"utf-8"),
                                                URLEncoder.encode(asset.getPAID(),"utf-8"),
                                                URLEncoder.encode(asset.getPID(),"utf-8"),
                                                asset.getRentalDuration());
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG,"purchaseVodAset",e);
                }

                if (urlAsString != null)
                {
                    URLRetryPolicy policy =
                        new URLRetryPolicy(1, 90, 5, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
                    VODRentalRequestDelegate handler =
                        new VODRentalRequestDelegate(this);

                    final URLRequest getRequest =
                        new URLRequest(name,
                                       urlAsString.toString(),
                                       null,
                                       null,
                                       handler,
                                       policy);
                    account.addAuthentication(getRequest.getRequest(), false);
                    _executorRequests.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getRequest.start();
                        }
                    });
                    return true;
                }
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * True while a purchase request for this asset is still registered, which is the same name
     * check purchaseVodAsset uses to avoid sending twice.
     */
    public boolean isVodAssetPurchaseInProgress(VODAsset asset)
    {
        String name =
            this.getRequestName("vod_purchase", asset.getIdentity()); //$NON-NLS-1$
        return URLRequest.requestForName(name) != null;
    }

    /**
     * The rental is invalidated locally before any network work, even if the request is already
     * pending or cannot be built, so it drops out of expiry tracking at once. A successful reply
     * replaces every stored rental and sends an asset change notice; a final failure shows an
     * alert and sends the same notice.
     */
    public synchronized boolean removeVodRental(IVODRental rental)
    {
        this.invalidateRental(rental);
        String name =
            this.getRequestName("vod_remove", rental.getIdentity()); //$NON-NLS-1$
        IMoxiAccount account =
            MoxiAccount.activeAccount();
        IURLRequest request =
            URLRequest.requestForName(name);
        if (request == null && account != null)
        {
            String endpoint =
                account.getSettingValue("webservice.url.portal.vod.remove"); //$NON-NLS-1$
            if (endpoint != null)
            {
                String urlAsString = null;
                try {
                    urlAsString = String.format(Locale.US, "%s/1?assetid=%s&paid=%s&pid=%s", //$NON-NLS-1$
                                                endpoint,
                                                URLEncoder.encode(rental.getIdentity(),"utf-8"),
                                                URLEncoder.encode(rental.getPAID(),"utf-8"),
                                                URLEncoder.encode(rental.getPID(),"utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (urlAsString != null)
                {
                    URLRetryPolicy policy =
                        new URLRetryPolicy(1, 90, 5, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
                    VODRentalRequestDelegate handler =
                        new VODRentalRequestDelegate(this);

                    final URLRequest deleteRequest =
                        new URLRequest(name,
                                       urlAsString.toString(),
                                       null,
                                       null,
                                       handler,
                                       policy);

                    account.addAuthentication(deleteRequest.getRequest(), false);
                    _executorRequests.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            deleteRequest.start();
                        }
                    });
                    return true;
                }
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * True while a removal request for this rental is still registered under its vod_remove name.
     */
    public boolean isVodRentalRemoveInProgress(IVODRental rental)
    {
        String name =
            this.getRequestName("vod_remove", rental.getIdentity()); //$NON-NLS-1$
        return URLRequest.requestForName(name) != null;
    }

    /**
     * Sends the playback position as a whole number; the reply goes through processPortalInfo
     * without truncating rentals. Returns true when queued or already pending, false when the
     * endpoint is missing or encoding fails.
     */
    public synchronized boolean bookmarkVodRental(IVODRental rental, long position)
    {
        String name =
            this.getRequestName("vod_bookmark", rental.getIdentity()); //$NON-NLS-1$
        IMoxiAccount account =
            MoxiAccount.activeAccount();
        IURLRequest request =
            URLRequest.requestForName(name);
        if (request == null && account != null)
        {
            String endpoint =
                account.getSettingValue("webservice.url.portal.vod.bookmark"); //$NON-NLS-1$
            if (endpoint != null)
            {
                String urlAsString = null;
                try {
                    urlAsString = String.format(Locale.US, "%s/1?assetid=%s&paid=%s&pid=%s&position=%d", //$NON-NLS-1$
                                                endpoint,
                                                URLEncoder.encode(rental.getIdentity(), "utf-8"),  //$NON-NLS-1$
                                                URLEncoder.encode(rental.getPAID(), "utf-8"),      //$NON-NLS-1$
                                                URLEncoder.encode(rental.getPID(), "utf-8"),       //$NON-NLS-1$
                                                position);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG,"bookmarkVodRental",e);
                }
                if (urlAsString != null)
                {
                    URLRetryPolicy policy =
                        new URLRetryPolicy(1, 90, 5, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
                    VODRentalRequestDelegate handler =
                        new VODRentalRequestDelegate(this);

                    final URLRequest putRequest =
                        new URLRequest(name,
                                       urlAsString.toString(),
                                       null,
                                       null,
                                       handler,
                                       policy);
                    account.addAuthentication(putRequest.getRequest(), false);
                    _executorRequests.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            putRequest.start();
                        }
                    });
                    return true;
                }
            }
            return false;
        }
        else
        {
            return true;
        }
    }


    /**
     * Asks the portal for the stored bookmark; the reply is handled by processBookmarkInfo, which
     * updates the position and notifies listeners. Returns false only when the endpoint is missing
     * or encoding fails, and true when a request is queued or already pending.
     */
    public synchronized boolean updateBookmarkVodRentalInfo(IVODRental rental)
    {
        boolean result = true;
        try
        {
            String name =
                    this.getRequestName("vod_bookmark_info", rental.getIdentity()); //$NON-NLS-1$
            IMoxiAccount account =
                    MoxiAccount.activeAccount();
            IURLRequest request =
                    URLRequest.requestForName(name);
            if (request == null && account != null)
            {
                String endpoint =
                        account.getSettingValue("webservice.url.portal.vod.bookmarkinfo"); //$NON-NLS-1$
                if (endpoint != null)
                {
                    String urlAsString = String.format("%s/1?assetid=%s&paid=%s&pid=%s", endpoint,  //$NON-NLS-1$
                            URLEncoder.encode(rental.getIdentity(), "UTF-8"),  //$NON-NLS-1$
                            URLEncoder.encode(rental.getPAID(), "UTF-8"),      //$NON-NLS-1$
                            URLEncoder.encode(rental.getPID(), "UTF-8"));       //$NON-NLS-1$
                    // The third retry-policy argument is 1 here, while every other request passes
                    // 5.
                    URLRetryPolicy policy =
                            new URLRetryPolicy(1, 90, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
                    VODRentalRequestDelegate handler =
                            new VODRentalRequestDelegate(this);

                    final URLRequest getRequest =
                            new URLRequest(name, urlAsString, null, null, handler, policy);
                    account.addAuthentication(getRequest.getRequest(), false);
                    _executorRequests.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getRequest.start();
                        }
                    });
                }
                else
                {
                    result = false;
                }
            }
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e(TAG, "updateBookmarkVodRentalInfo", e);
            result = false;
        }
        return result;
    }

    // represents either the response or the error of a vod portal request
    public void handleResponse(IURLRequestDelegate handler)
    {
        // Success requires no error and a status of exactly 200; any other status, including other
        // 2xx codes, takes the failure branch.
        Log.i(TAG, String.format("%s response", handler.getRequest().getName())); //$NON-NLS-1$

        if (handler.getError() == null && handler.getStatusCode() == 200)
        {
            // parse response
            StringBuilder sb = new StringBuilder();
            try {
                BufferedReader reader =
                    new BufferedReader(new InputStreamReader(handler.getHttpResponse().getEntity().getContent(), "UTF-8"));

                String line = null;
                // Lines are joined without their separators, which JSON parsing tolerates; if
                // reading fails partway, whatever was read is still processed below.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                Log.e(TAG, "handleResponse", e); //$NON-NLS-1$
            }

            String response =
                sb.toString();

            String requestName =
                handler.getRequest().getName();

            // Bookmark info replies are checked first; every other name goes through
            // processPortalInfo. vod_info and vod_remove replies empty the rental table before
            // writing, while purchase, bookmark and activity replies merge into it.
            if (requestName.startsWith("vod_bookmark_info")) //$NON-NLS-1$
            {
                this.processBookmarkInfo(response, handler.getRequest().getName());
            }
            else
            {
                // replace all stored rentals on info and remove responses, but not on purchase.
                boolean invalidateRentals =
                    requestName.contentEquals("vod_info") || //$NON-NLS-1$
                    requestName.startsWith("vod_remove"); //$NON-NLS-1$

                this.processPortalInfo(response, handler.getRequest().getName(), invalidateRentals);

                // Cleanup runs after the rental table was rewritten so the query sees the fresh
                // rows; each invalid or expired rental gets a removal request whose own reply
                // later returns here under its vod_remove name.
                if (requestName.startsWith("vod_info")) //$NON-NLS-1$
                {
                    // clean up invalid rentals
                    List<VODRental> rentals =
                        this.getInvalidAndExpiredRentals();
                    if (rentals != null)
                    {
                        for (VODRental rental : rentals)
                        {
                            this.removeVodRental(rental);
                        }
                    }
                }
            }
        }
        else
        {
            Log.i(TAG, String.format("%s failed to receive vod data: %s", //$NON-NLS-1$
                                     handler.getRequest().getName(),
                                     handler.getError() != null ? handler.getError().getErrorString() :
                                                                  String.valueOf(handler.getStatusCode())));

            // Only the final failure acts; while the request will still retry, a failure is just
            // logged. Purchase and remove failures show their alerts, then asset change notices
            // let listeners redraw the affected asset; a failed vod_info, bookmark or activity
            // request is only logged.
            if (handler.getRequest().willRetry() == false)
            {
                if (handler.getRequest().getName().startsWith("vod_purchase")) //$NON-NLS-1$
                {
                    MoxiSharedPreferences.displayAlert("alert_vod_purchase_request_failed", null); //$NON-NLS-1$
                }
                else if (handler.getRequest().getName().startsWith("vod_remove")) //$NON-NLS-1$
                {
                    MoxiSharedPreferences.displayAlert("alert_vod_remove_request_failed", null); //$NON-NLS-1$
                }

                String requestName =
                    handler.getRequest().getName();

                if (requestName.startsWith("vod_remove")) //$NON-NLS-1$
                {
                    // Strips the 11-character prefix vod_remove_, so vod_remove_A7 yields A7.
                    String assetId = requestName.substring((String.format("%s_", "vod_remove")).length()); //$NON-NLS-1$ //$NON-NLS-2$
                    Intent notification = new Intent("vod_asset_change"); //$NON-NLS-1$
                    notification.putExtra("vod_asset_id", assetId); //$NON-NLS-1$
                    BaseApplication.sendNotification(notification);
                }
                else if (handler.getRequest().getName().startsWith("vod_purchase")) //$NON-NLS-1$
                {
                    // vod_purchase_ is 13 characters, so vod_purchase_A7 yields A7.
                    String assetId = requestName.substring((String.format("%s_", "vod_purchase")).length()); //$NON-NLS-1$ //$NON-NLS-2$
                    Intent notification = new Intent("vod_asset_change"); //$NON-NLS-1$
                    notification.putExtra("vod_asset_id", assetId); //$NON-NLS-1$
                    BaseApplication.sendNotification(notification);
                }
                else if (handler.getRequest().getName().startsWith("vod_bookmark_info")) //$NON-NLS-1$
                {
                    // vod_bookmark_info_ is 18 characters, the same length processBookmarkInfo
                    // strips, so listeners get the asset id either way.
                    String assetId = requestName.substring((String.format("%s_", "vod_bookmark_info")).length()); //$NON-NLS-1$ //$NON-NLS-2$
                    Intent notification = new Intent("vod_bookmark_change"); //$NON-NLS-1$
                    notification.putExtra("vod_asset_id", assetId); //$NON-NLS-1$
                    BaseApplication.sendNotification(notification);
                }
            }
        }
    }

}
