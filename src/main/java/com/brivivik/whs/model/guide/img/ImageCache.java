/*
 * Serves downloaded images by id and type from an in-memory LRU cache and fetches misses and stale
 * entries on a thread pool. getBitmap answers from memory at once and otherwise queues a
 * BitmapTask. That task checks the disk directory, then sends an HTTP GET whose status decides
 * whether the image is stored, re-dated or recorded as absent. Stored images wake matching
 * IImageChangeListener instances on the main thread, so callers can ask again. Per-type lifetimes
 * can be rewritten by server Cache-Control headers, and an images_reload broadcast wipes both
 * caches.
 */
package com.brivivik.whs.model.guide.img;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.IPortalEnvironment;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.account.PortalEnvironment;
import com.brivivik.whs.util.IImageChangeListener;
import com.brivivik.whs.util.logging.LogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * Memory and disk cache of downloadable Bitmaps.
 * <p>
 * Each Bitmap is uniquely identified by
 * imageId and imageType.  ImageType is used to
 * determine expiration time.
 * </p>
 */
public class ImageCache extends BroadcastReceiver {
    /**
     * Subdirectory of the app cache dir that holds PNG copies of disk-cached types; the file names
     * are URL-encoded internal ids.
     */
    private static final String DISK_CACHE_SUBDIR = "ext_images";

    /**
     * With a bounded queue, a ThreadPoolExecutor starts threads beyond these 5 only once 2000
     * tasks are queued. With 7 busy threads and a full queue, further submissions are rejected.
     */
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 7;
    private static final int EXECUTOR_QUEUE_MAX_SIZE = 2000;
    /**
     * Runs BitmapTask downloads; idle threads, core ones included, end after 60 seconds.
     */
    private ThreadPoolExecutor _executor;

    /**
     * API version segment placed in station logo URLs.
     */
    private static final String LOGO_API_VERSION = "1";

    private static final String TAG = "ImageCache";

    /**
     * Singleton created lazily by getInstance; BitmapTask also reaches it through getInstance.
     */
    private static ImageCache s_cache = null;

    // handles images stored in memory
    private LruCache<String, CachedBitmap> _memoryCache;

    // handles images stored on disk
    private final Object mDiskCacheLock = new Object();

    // Change listener
    Set<IImageChangeListener> _changeListeners;

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever pool thread
     * stored the image.
     */
    private Handler _handler;

    private File _cacheLocation;

    /**
     * Station logo theme, read once from preferences at construction; every BitmapTask built by
     * this instance carries it.
     */
    private String _theme;

    /**
     * Memory cache entry pairing a bitmap with the time it was last confirmed fresh. The bitmap
     * may be null, which records that the server has no image.
     */
    public class CachedBitmap {
        private Bitmap _bitmap;
        private ImageType _type;
        private long _lastFetched;

        public CachedBitmap(Bitmap bitmap, ImageType type, long lastFetched) {
            _bitmap = bitmap;
            _type = type;
            _lastFetched = lastFetched;

        }
        public Bitmap getBitmap() {
            return _bitmap;
        }
        /**
         * Reads the type's max age at call time, so a later Cache-Control change also applies to
         * entries already cached. For example, an entry fetched at 1,000 with a 10,000 ms age
         * counts as expired from 11,000 on.
         */
        public boolean isExpired() {
            long now = System.currentTimeMillis();
            if (_lastFetched + _type.getMaxAge() <= now) {
                return true;
            }
            return false;
        }
        /**
         * Lets a 304 response extend an entry's life without replacing the bitmap.
         */
        public void setLastFetched(long now) {
            _lastFetched = now;
        }

    }

    /**
     * Per-type lifetime plus whether downloads are also written to disk; the lifetime is mutable
     * and shared by every image of the type.
     */
    public static enum ImageType {
        /**
         * 86400 * 1000 = 86,400,000 ms, well inside int range.
         */
        STATION(86400 * 1000, true), // 24 hours
        PROGRAM(86400 * 1000, false), // 24 hours
        VODAPP(86400 * 1000, true), // 24 hours
        VOD(86400 * 1000, false), // 24 hours
        VOD_OVERLAY(86400 * 1000, false), // 24 hours
        WEB_TAB_ICON(86400 * 1000, true),
        HEADER_LOGO(86400 * 1000, true),
        PROVIDER_ICON(86400 * 1000, true);

        int _maxAge; // in milliseconds
        boolean _diskCache;

        ImageType(int maxAge, boolean diskCache) {
            _maxAge = maxAge;
            _diskCache = diskCache;
        }

        public int getMaxAge() {
            return _maxAge;
        }

        /**
         * Called from setMaxAge with values taken from response headers; the change applies
         * process-wide to the type.
         */
        public void setMaxAge(int maxAge) {
            _maxAge = maxAge;
        }

        /**
         * True for types whose downloads go through writeBitmapToDiskCache rather than staying in
         * memory only.
         */
        public boolean diskCach() {
            return _diskCache;
        }
    };

    private static final String PREF_STATION_LOGO_THEME = "stationlogos_theme";

    /**
     * Sets up the memory cache, main-thread handler, listener set, disk directory, reload
     * receiver, theme and executor; getInstance is the only caller.
     */
    private ImageCache() {
        // Use an eighth of the maximum memory (in KB) for the memory cache
        final int memClass = (int) ((Runtime.getRuntime().maxMemory() / 1024) / 8);
        // For example, a 256 MB heap limit gives 262,144 KB / 8 = 32,768 KB, and that is the
        // LruCache capacity because sizeOf reports kilobytes.
        Log.i(TAG, "Image Mem Cache Size: " + memClass);

        _memoryCache = new LruCache<String, CachedBitmap>(memClass) {
            @Override
            protected int sizeOf(String key, CachedBitmap picture) {
                Bitmap bitmap = picture.getBitmap();

                // Null entries mark images the server reported as absent, and they cost nothing
                // against capacity.
                if(bitmap == null){
                    return 0;
                }

                // The cache size will be measured in kilobytes rather than
                // number of items.
                int byteCount;
                // getByteCount needs API 12 and getAllocationByteCount needs API 19, so older
                // devices fall back to row bytes times height.
                if(Build.VERSION.SDK_INT < 12){
                    byteCount = bitmap.getRowBytes() * bitmap.getHeight();
                } else if(Build.VERSION.SDK_INT < 19){
                    byteCount = bitmap.getByteCount();
                } else {
                    byteCount = bitmap.getAllocationByteCount();
                }
                // Integer division: 80,000 bytes (200 x 100 pixels at 4 bytes each) counts as 78
                // KB, and a bitmap under 1,024 bytes counts as 0.
                return byteCount / 1024;
            }
        };

        _handler = new Handler(BaseApplication.getAppContext().getMainLooper());
        // Synchronized so that adds and removes from any thread are guarded; iterating still needs
        // the set's own lock, which sendNotification takes.
        _changeListeners = Collections.synchronizedSet(new HashSet<IImageChangeListener>(20));

        String cachePath = BaseApplication.getAppContext().getCacheDir().getPath();
        _cacheLocation = new File(cachePath + File.separator + DISK_CACHE_SUBDIR);
        // getBitmapLocation calls mkdir again before each file access, so a deleted directory is
        // recreated.
        _cacheLocation.mkdir();

        // Any broadcast with action images_reload reaches onReceive and clears both caches.
        BaseApplication.registerNotificationReceiver(this, new IntentFilter("images_reload"));

        // The default theme whitesmall applies when the preference is unset; a later preference
        // change does not reach this instance.
        _theme = MoxiSharedPreferences.getInstance().getString(PREF_STATION_LOGO_THEME, "whitesmall");
        Log.i(TAG, "Station Logo Theme: " + _theme);

        // LifoBlockingDeque caps pending downloads at 2000.
        _executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 60, TimeUnit.SECONDS, new LifoBlockingDeque<Runnable>(EXECUTOR_QUEUE_MAX_SIZE));
        // Lets every thread time out after 60 idle seconds, so an idle cache holds no threads.
        _executor.allowCoreThreadTimeOut(true);

    }

    /**
     * Creates the cache on the first call, which needs BaseApplication's context and preferences;
     * later calls return the same instance.
     */
    public static ImageCache getInstance() {
        if (s_cache == null) {
            s_cache = new ImageCache();
        }
        return s_cache;
    }

    /**
     * Listeners are matched to stored images by getImageId and getImageType. Null is ignored, and
     * the set drops duplicates by equals.
     */
    public void addListener(IImageChangeListener listener) {
        if (listener != null) {
            if (LogManager.isDebug()) Log.d(TAG, "addListener " + listener.getImageId());
            _changeListeners.add(listener);
        }
    }
    public void removeListener(IImageChangeListener listener) {
        if (listener != null) {
            if (LogManager.isDebug()) Log.d(TAG, "removeListener " + listener.getImageId());
            _changeListeners.remove(listener);
        }
    }

    /**
     * Key for both caches and for the disk file name; for example, STATION with id 1234 gives
     * STATION_1234.
     */
    private String getInternalId(String imageId, ImageType imageType) {
        return imageType.toString() + "_" + imageId;
    }

    /**
     * returns the bitmap associated with imageId and imageType
     * <p>
     * If the value is not in the memory cache or is expired, an asynchronous download is started.
     * </p>
     */
    public Bitmap getBitmap(String imageId, ImageType imageType) {
        if(LogManager.isDebug()) Log.d(TAG, "getBitmap imageId = " + imageId + ", type=" + imageType.toString());

        String internalId;
        Bitmap retBitmap = null;

        // A null or empty id returns null without starting a download.
        if (imageId == null || imageId.length() == 0) {
            return null;
        }

        internalId = getInternalId(imageId, imageType);

        if (LogManager.isDebug()) Log.d(TAG, "internalId = " + internalId);

        // try memory cache
        CachedBitmap cached = getBitmapFromCache(internalId);
        // A fresh entry returns at once, even a null marker for an absent image. A stale entry is
        // handed back while a refresh is queued.
        if (cached != null) {
            retBitmap = cached.getBitmap();
            if (!cached.isExpired()) {
                if (LogManager.isDebug()) Log.d(TAG, "internalId=" + internalId + " FOUND IN MEMORY CACHE");
                return retBitmap;
            }
            // The stale entry must be removed, because BitmapTask returns without downloading
            // whenever any entry for the key is in memory.
            _memoryCache.remove(internalId);
            if (LogManager.isDebug()) Log.d(TAG, "image cache entry is stale: " + internalId);
        }

        // Each miss submits a task, so repeated calls can queue several for one key; any that run
        // after the first has stored a result stop at the memory check.
        try {
            if (LogManager.isDebug()) Log.d(TAG, " internalId = " + internalId + "  start new asynchronous task to fetch logo");
            BitmapTask stationTask = new ImageCache.BitmapTask(_theme, imageId, imageType);
            _executor.submit(stationTask);
        } catch (RejectedExecutionException ex) {
            Log.e(TAG,"BitmapTask can not be submitted for " + internalId, ex);
        }

        // Null on a miss; the caller learns of the finished download through its listener.
        return  retBitmap;

    }

    /**
     * return bitmap from memory cache.
     *
     * Does not do asynchronous download.
     *
     *
     * @param internalId
     * @return bitmap or null
     */
    private CachedBitmap getBitmapFromCache(String internalId) {
        if (LogManager.isDebug()) Log.d(TAG, "getBitmapFromCache internalId=" + internalId);
        // LruCache.get also marks the entry as most recently used.
        return _memoryCache.get(internalId);
    }



    /**
     * Saved to disk cache....
     */
    private void writeBitmapToDiskCache(String internalId, Bitmap bitmap, ImageType imageType) {
        if (LogManager.isDebug()) Log.d(TAG, "writeBitmapToDiskCache internalId=" + internalId);

        // The memory copy is stored and listeners are notified before the file is written, so
        // callers see the image without waiting on disk.
        addBitmapToMemCache(internalId, bitmap, imageType, true);

        // Held while writing, so BitmapTask, which reads under the same lock, never decodes a
        // half-written file.
        synchronized(mDiskCacheLock) {
            try {
                FileOutputStream fos = new FileOutputStream(getBitmapLocation(internalId));
                try {
                    // PNG is lossless, so the quality value of 100 is ignored.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } finally {
                    // Closed in finally, so the stream is released even if compress throws.
                    fos.close();
                }
                if (LogManager.isDebug()) Log.d(TAG, "image file written to disk cache: " + internalId);
            } catch (Exception ex) {
                Log.e(TAG, "failed to write bitmap to disk for " + internalId, ex);

            }
        }
    }

    /**
     * Handles a 304 by setting both the file's modification time and the memory entry's fetch time
     * to the request time, so both count as fresh for another max age.
     */
    private void touchBitmapInDiskCache(String internalId, long now) {
        if (LogManager.isDebug()) Log.d(TAG, "touchBitmapInDiskCache for " + internalId);
        synchronized(mDiskCacheLock) {
            try {
                File f = getBitmapLocation(internalId);
                if (f != null) {
                    f.setLastModified(now);
                    if (LogManager.isDebug()) Log.d(TAG, "logo file touched in disk cache: " + internalId);
                }

            } catch (Exception ex) {
                Log.e(TAG, "failed to touch bitmap on disk for " + internalId, ex);
            }
        }
        // Done outside the disk lock; if the memory entry has been evicted, only the file is
        // re-dated.
        CachedBitmap bitmap = getBitmapFromCache(internalId);
        if(bitmap != null) {
            bitmap.setLastFetched(now);
            if (LogManager.isDebug()) Log.d(TAG, "logo file touched in memory cache: " + internalId);
        }
    }

    /**
     * Stamps the entry with the current time and replaces any entry for the key. A 204 response
     * passes notifyListeners false, so nobody is woken for an empty image.
     */
    private void addBitmapToMemCache(final String internalId, Bitmap bitmap, ImageType imageType, boolean notifyListeners) {
        _memoryCache.put(internalId, new CachedBitmap(bitmap, imageType, System.currentTimeMillis()));
        if (LogManager.isDebug()) Log.d(TAG, "logo file added to memory cache: " + internalId);

        if (notifyListeners) {
            if (LogManager.isDebug()) Log.d(TAG, "notify that logo has changed: " + internalId);
            // Callers run on pool threads, so delivery is posted to the main looper, and
            // exceptions thrown by listeners are caught and logged there.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendNotification(internalId);
                    } catch (Exception e) {
                        Log.w(TAG, "failed to send notification", e);
                    }
                }
            });
        }
    }


    /**
     * Calls imageChanged on every listener whose own type and id produce this internal id; for
     * example, a listener for PROGRAM and 42 matches PROGRAM_42.
     */
    private void sendNotification(String internalId) {
        if (internalId == null) {
            return;
        }

        if (LogManager.isDebug()) Log.d(TAG, "listener size = " + _changeListeners.size());
        // The copy is made while holding the set's lock, so concurrent adds and removes cannot
        // disturb it.
        synchronized(_changeListeners) {
            // A copy: a listener told of its image may register again, which changes the set.
            Iterator<IImageChangeListener> iterator = new ArrayList<IImageChangeListener>(_changeListeners).iterator();
            while (iterator.hasNext()) {
                IImageChangeListener listener = iterator.next();
                // Listeners with no id are skipped before their key is built.
                if (listener != null &&
                        listener.getImageId() != null &&
                        internalId.equals(getInternalId(listener.getImageId(), listener.getImageType()))) {

                    if (LogManager.isDebug()) Log.d(TAG, "sending notification id = " + internalId);
                    // Runs on the main thread through the posted Runnable.
                    listener.imageChanged();
                }
            }
        }
    }

    /**
     * URL encoding turns any id into a single flat file name, for example turning a slash into
     * %2F; UTF-8 is a charset every Java runtime must support.
     */
    private File getBitmapLocation(String internalId) throws UnsupportedEncodingException {
        _cacheLocation.mkdir();
        return new File(_cacheLocation, URLEncoder.encode(internalId, "UTF-8"));
    }

    /**
     * Used as both the connect timeout and the socket-read timeout, 30 seconds each.
     */
    private static final int IMAGE_REQUEST_TIMEOUT = 30000; // milliseconds
    /**
     * Fetches one image. It stops early if memory already holds the key, loads a disk copy and
     * stops if that copy is fresh, and otherwise downloads, adding a conditional header when a
     * stale file exists. The response status decides what is stored.
     */
    private class BitmapTask implements Runnable {

        /**
         * Theme captured at submission; only STATION URLs use it.
         */
        private String _theme;
        private String _imageId;
        private ImageType _imageType;

        public BitmapTask(String theme, String imageId, ImageType imageType) {
            _theme = theme;
            _imageId = imageId;
            _imageType = imageType;
        }

        @Override
        public void run() {
	  	  if(LogManager.isDebug()) Log.d(TAG, "BitmapTask run _imageId=" + _imageId + " _imageType=" + _imageType);

			IMoxiAccount account = MoxiAccount.activeAccount();
			// We need an account for all requests other than the provider icon
			// which is queried before logging in to show the right splash screen
			if (account == null && _imageType != ImageType.PROVIDER_ICON) {
				return;
			}

            // Stays 0 unless a stale disk file is found; a non-zero value adds If-Modified-Since
            // to the request.
            long lastFetched = 0L;

            String internalId = getInternalId(_imageId, _imageType);

            // see if it is already in memory ...
            CachedBitmap cacheBitmap = _memoryCache.get(internalId);
            // Any entry for the key ends the task here, including a null-bitmap marker left by a
            // 204.
            if (cacheBitmap != null) {
                return;
            }

            // if not, check to see if it's on disk...
            File file = null;
            try {
                file = getBitmapLocation(internalId);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Could not get location for "+internalId, e);
            }

            // Shares the lock with the disk writers, so a file is never decoded while another
            // thread writes it.
            synchronized (mDiskCacheLock) {
                if (file != null && file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    // The disk copy is shown and listeners are notified at once even when it is
                    // stale; the download below replaces it only if the server sends a new image.
                    addBitmapToMemCache(internalId, bitmap, _imageType, true);

                    lastFetched = file.lastModified();
                    long now = System.currentTimeMillis();
                    // Freshness comes from the file's modification time; for example, a file
                    // written 10,000 ms ago under the 86,400,000 ms default stops the task here.
                    if (lastFetched + _imageType.getMaxAge() > now) {
                        return;
                    }
                    if (LogManager.isDebug()) Log.d(TAG, "logo disk file is stale: " + _imageId);
                }

            }
            // If we got here we need to update it from the server
            try {
                String baseUrl = null;
                String headendId = null;
                // Provider icons and header logos take their base from the selected portal
                // environment instead of the account, which may be null for provider icons.
                if (_imageType != ImageType.PROVIDER_ICON && _imageType != ImageType.HEADER_LOGO) {
                    baseUrl = account.getSettingValue("webservice.url.portal.vod.image");
                    headendId = account.getSettingValue("headend.id");
                }

                Context app = BaseApplication.getAppContext();

                String url = null;
                // The switch covers all eight ImageType values, and each case builds the URL for
                // its own service.
                switch (_imageType) {
                    case STATION:
						// The app_mode preference picks the form of the station logo URL and
						// defaults to the first branch; any unrecognized value leaves url null.
						String appMode = MoxiSharedPreferences.getInstance().getString("app_mode", "moxi");

						if(appMode.equalsIgnoreCase("moxi")) {
							// Same form as DefaultStationIconRequestFormatter: <logo
							// base>/1?theme=<theme>&station=<id>.
							url = String.format("%s/%s?theme=%s&station=%s",
		                            account.getSettingValue("webservice_url_portal_logo"),
		                            LOGO_API_VERSION,
		                            _theme,
		                            _imageId);
						} else if(appMode.equalsIgnoreCase("DreamGallery")) {
							// Hands URL building to StationIconRequestProvider with the same id
							// and theme.
							url = StationIconRequestProvider.getIconUrl(_imageId, _theme);
						}
                        break;
                    case PROGRAM:
                        // Poster art URLs take the form <posterart base>/<id>/art/v5.
                        url = String.format("%s/%s/art/v5",
                                account.getSettingValue("webservice_url_portal_posterart"),
                                _imageId);
                        break;

                    case VODAPP:
                        // The VOD app catalog supplies the full URL for the app id.
                        url = account.getVODAppCatalog().getImageUrlForApp(_imageId);
                        break;

                    case VOD:
                        TypedValue vodAspectRatio = new TypedValue();
                        app.getResources().getValue(R.dimen.vod_image_aspect_ratio, vodAspectRatio, true);
                        float vodImageAspectRatio = vodAspectRatio.getFloat();
                        int vodImageTargetHeight = app.getResources().getDimensionPixelSize(R.dimen.vod_image_ideal_height);
                        // Width follows the configured aspect ratio and is truncated; for example,
                        // a 300 px height with ratio 0.75 requests 225 x 300.
                        int vodImageTargetWidth = (int)(vodImageTargetHeight * vodImageAspectRatio);
                        // Locale.US keeps the formatted digits ASCII whatever the device locale.
                        url = String.format(Locale.US, "%s/1?d_heid=%s&imageid=%s&width=%d&height=%d", baseUrl, headendId, _imageId, vodImageTargetWidth, vodImageTargetHeight);
                        break;

                    case VOD_OVERLAY:
                        int width = app.getResources().getDimensionPixelSize(R.dimen.vod_image_landscape_width);
                        int height = app.getResources().getDimensionPixelSize(R.dimen.vod_image_landscape_height);
                        url = String.format(Locale.US, "%s/1?d_heid=%s&imageid=%s&width=%d&height=%d", baseUrl, headendId, _imageId, width, height);
                        break;

                    case WEB_TAB_ICON:
                        // The id is itself the URL and is requested as given.
                        url = _imageId;
                        break;
                    case HEADER_LOGO:
                        url = headerUrl(_imageId);
                        Log.i(TAG, "header logo: " + url);
                        break;
                    case PROVIDER_ICON:
                        url = providerUrl(_imageId);
                        Log.i(TAG, "provider logo: " + url);
                        break;
			}

			HttpUriRequest request = new HttpGet(url);

			// Only VOD app images and provider icons go without authentication; provider icons may
			// be requested when there is no account.
			if (_imageType != ImageType.VODAPP && _imageType != ImageType.PROVIDER_ICON) {
				account.addAuthentication(request, false);
            }
            if (lastFetched > 0) {
                // HTTP-style date in GMT with English day and month names, as the
                // If-Modified-Since value.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                String ifModifiedSince = sdf.format(new Date(lastFetched));
                request.addHeader("if-modified-since", ifModifiedSince);
            }
            Log.i(TAG, "Request: " + url);
            // Taken before the request, so a 304 dates the cache entries from when the check
            // began.
            long requestTime = System.currentTimeMillis();
            // create client
            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(
            		IMAGE_REQUEST_TIMEOUT));
            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, new Integer(
            		IMAGE_REQUEST_TIMEOUT));
            HttpResponse response = null;

            try {
            response = client.execute(request);
            StatusLine status = response.getStatusLine();
            int statusCode = status.getStatusCode();

            Log.i(TAG, "Response received: " + statusCode + ", id = " + _imageId);

            // find how long we can keep this image
            setMaxAge(_imageType, response);
            // setMaxAge runs before the status is checked, so even an error reply carrying
            // Cache-Control changes the lifetime of the whole type.
            if (statusCode == HttpStatus.SC_OK) {
                // new image downloaded
                byte[] data = EntityUtils.toByteArray(response.getEntity());

                // decodeByteArray returns null for bytes it cannot decode.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Memory-only types are stored and announced here; disk types go through
                // writeBitmapToDiskCache, which stores in memory first.
                if (!_imageType.diskCach()) {
                    getInstance().addBitmapToMemCache(internalId, bitmap, _imageType, true);
                } else {
                    getInstance().writeBitmapToDiskCache(internalId, bitmap, _imageType);
                }
            } else if (HttpStatus.SC_NOT_MODIFIED == statusCode) {
                // Not modified: the existing disk and memory copies are re-dated to requestTime
                // instead of being downloaded again.
                getInstance().touchBitmapInDiskCache(internalId, requestTime);
            } else if (statusCode == HttpStatus.SC_NO_CONTENT){
                // remember that there is no image, without notifying listeners
                addBitmapToMemCache(internalId, null, _imageType, false);
            } else if (HttpStatus.SC_NOT_FOUND == statusCode) {
                // A 404 and any other error store nothing, so the next getBitmap call submits
                // another download.
                Log.w(TAG, "No image found: " + _imageId);
            } else {
                Log.e(TAG, "Download failed: " + _imageId + ", HTTP response code " + statusCode + " - " + status.getReasonPhrase());
            }
            } finally {
                // Each task builds its own client, so its connection manager is shut down whatever
                // the outcome.
                client.getConnectionManager().shutdown();
            }
        } catch (Exception ex) {
            // Any failure, including URL building or network errors, is logged and nothing more is
            // stored.
            Log.e(TAG, "failed to download logo: " + _imageId, ex);
        }
	}
    }

    /**
     * Builds the splash logo URL from the environment's provider base, the lower-cased id and a
     * density folder. Both xhdpi and xxhdpi map to hdpi, so a 480 dpi screen fetches
     * drawable-hdpi.
     */
    private String providerUrl(String imageId) {
        String baseUrl = getSelectedEnvironment().getProviderURL();
        String density = getStringDensity();

        if (density.contains("xhdpi")) {
            density = "hdpi";
        }

        return String.format("%s/1/brands/images/%s/android/drawable-%s/splash_main_logo.png",
                baseUrl, imageId.toLowerCase(), density);
    }

    /**
     * Builds a header logo URL of the same form as providerUrl but with the exact density folder;
     * for example, drawable-xxhdpi at 480 dpi.
     */
    private String headerUrl(String imageId) {
        String baseUrl = getSelectedEnvironment().getProviderURL();
        String density = getStringDensity();
        return String.format("%s/1/brands/images/%s/android/drawable-%s/header_logo.png",
                baseUrl, imageId.toLowerCase(), density);
    }

    /**
     * Reads comma-separated Cache-Control directives. no-cache sets 10,000 ms and stops, and
     * max-age=N sets N seconds in milliseconds, so 3600 gives 3,600,000. When several max-age
     * values appear the last one wins, and a missing header leaves the type unchanged.
     */
    private void setMaxAge(ImageType type, HttpResponse response) {
        if (response.getLastHeader("Cache-Control") != null) {
            String cacheControl = response.getLastHeader("Cache-Control").getValue();
            if (cacheControl != null) {
                String[] parts = cacheControl.split(",");
                for (int i=0; i < parts.length; i++) {
                    parts[i] = parts[i].trim();
                    if (parts[i].startsWith("no-cache")) {
                        // keep only for a very short time
                        type.setMaxAge(1000 * 10);
                        return;
                    }
                    if (parts[i].startsWith("max-age=")) {
                        try {
                            long maxAge = Long.parseLong(parts[i].substring("max-age=".length()));
                            // Seconds are capped at Integer.MAX_VALUE / 1000 = 2,147,483, so the
                            // millisecond value, 2,147,483,000, still fits in an int.
                            type.setMaxAge((int) (Math.min(maxAge, Integer.MAX_VALUE / 1000) * 1000));
                        } catch (Exception ex) {
                            // A non-numeric value such as max-age=abc is skipped, and later parts
                            // are still read.
                            Log.w(TAG, "unable to parse Cache-Control header max-age");
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the account_environment preference and falls back to default_environment;
     * environmentForName receives null if both are unset.
     */
    private IPortalEnvironment getSelectedEnvironment() {
        String environmentName = MoxiSharedPreferences.getInstance().getString("account_environment", null);
        if (environmentName == null) {
            environmentName = MoxiSharedPreferences.getInstance().getString("default_environment", null);
        }
        return PortalEnvironment.environmentForName(environmentName);
    }

    /**
     * Return the image density string matching the device's screen density
     * @return string value indicating image density
     */
    private String getStringDensity() {
        // Buckets by densityDpi: below 240 is mdpi, 240 to 319 hdpi, 320 to 479 xhdpi, and 480 and
        // up xxhdpi; for example, 320 gives xhdpi.
        String density = "mdpi";
        int de = BaseApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;

        if (de < 240 )
            density = "mdpi";
        else if (de >= 240 && de < 320)
            density = "hdpi";
        else if (de >= 320 && de < 480)
            density = "xhdpi";
        else if (de >= 480)
            density = "xxhdpi";

        return density;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Registered only for images_reload, so every delivery clears the caches whatever the
        // intent's extras.
        Log.i(TAG, "onReceive: " + intent.getAction());
        clearCache();
    }

    /**
     * Deletes each file in the disk directory and empties memory. Listeners are not notified, so
     * images are fetched again on the next getBitmap.
     */
    public void clearCache() {
        File dir = _cacheLocation;
        File cacheFiles[] = dir.listFiles();
        // listFiles returns null when the directory is missing or unreadable, leaving only memory
        // to clear.
        if (cacheFiles != null)
        for (File f : cacheFiles) {
            try {
                f.delete();
            } catch (Exception e) {}
        }
        _memoryCache.evictAll();
    }
}
