package com.brivivik.whs.util.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start, stop, add and update run as runnables on UpnpMessageQueueThread. Delegate callbacks are
 * posted through _handler to the main thread.
 */
public class UpnpDiscoveryManager implements IUpnpDiscoveryManager {

    private static final String TAG = UpnpDiscoveryManager.class
            .getSimpleName();

    private static UpnpDiscoveryManager s_sharedSingleton; // Singleton

    // The SSDP group is the setting "ssdp_host" (the multicast group 239.255.255.250 on a real
    // network); a unicast address such as 127.0.0.1 is sent to without joining a group.
    private static String ssdpHost() { return MoxiSharedPreferences.getInstance().getString("ssdp_host", null); }
    public static final int UPNP_DEVICE_SSDP_PORT_DEFAULT = 1900;
    public static final int UPNP_MSEARCH_PERIOD_DEFAULT_MS = 120000; // 120s
    public static final int UPNP_SEARCH_MX_S = 2;
    public static final int UPNP_MSEARCH_NUM_MSG_PER_POLL = 2;
    public static final int UPNP_MSEARCH_TIME_BETWEEN_MSG_MS = 50;
    public static final int UPNP_THREAD_CANCEL_POLLING_PERIOD_MS = 1000; // 1s
    public static final int UPNP_THREAD_START_RETRY_PERIOD_MS = 10000; // 10s

    public static final int UPNP_MSEARCH_BROADCAST_BUFFER_BYTES = 300;
    public static final int UPNP_MSEARCH_TTL = 2;
    /**
     * Datagrams longer than this are truncated by DatagramPacket, and the excess bytes are lost.
     */
    public static final int UPNP_RECEIVE_BUFFER_BYTES = 1024;

    private ArrayList<UpnpDevice> _devices; // The set of devices that we have
    // found.
    private IUpnpDiscoveryDelegate _delegate;
    private IReachability _reachability;
    private int _searchPeriodMS;
    private Handler _handler; // Main thread where all of the _delegate calls
    // occur.

    private boolean _started; // True if startSearch is called
    private boolean _background; // True if we've been told that the app is
    // in the background
    boolean _wifiLocalConnected = false;

    private BroadcastReceiver _receiver; // Our received object
    private String _networkID; // The ID of the currently connected network, in
    // case it changes.

    private SearchBroadcastThread _searchBroadcastThread = null;
    private SearchResponseListenerThread _searchResponseListenerThread = null;
    private NotifyListenerThread _notifyListenerThread = null;
    private UpnpMessageQueueThread _upnpMessageQueueThread = null;

    private MulticastSocket _discoverSocket = null;
    private MulticastSocket _notifyListenerSocket = null;

    private Timer _startThreadsTimer = null;

    private UpnpDiscoveryManager() {
        _devices = new ArrayList<UpnpDevice>(5);

        _reachability = Reachability.getInstance();
        _searchPeriodMS = UPNP_MSEARCH_PERIOD_DEFAULT_MS;

        // Handler on the main looper, used for all delegate callbacks.
        _handler = new Handler(BaseApplication.getAppContext().getMainLooper());
    }

    /**
     * Shared singleton getter.
     *
     * @return the shared object
     */
    public static UpnpDiscoveryManager getSharedSingleton() {
        if (s_sharedSingleton == null)
            s_sharedSingleton = new UpnpDiscoveryManager();

        return s_sharedSingleton;

    }

    //<editor-fold desc="Public Methods">
    public boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) BaseApplication.getAppContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Any network type counts here, including one still connecting. isConnected below requires
        // a fully connected Wi-Fi network.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    private String fetchNetowrkIDInfo() {

        // Get the local IP address
        WifiManager wm = (WifiManager) BaseApplication.getAppContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        int ip = info.getIpAddress();
        // The int from getIpAddress has the first octet in its low byte. Reversing it on
        // little-endian hosts puts the first octet in the high byte. Example: 0x0501A8C0 becomes
        // 0xC0A80105, that is 192.168.1.5.
        if (java.nio.ByteOrder.nativeOrder().equals(
                java.nio.ByteOrder.LITTLE_ENDIAN))
            ip = Integer.reverseBytes(ip);

        // With no address the value is 0, which toByteArray turns into a single byte. getByAddress
        // rejects that length, so the method returns null.
        byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();
        String ipString;
        try {
            ipString = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ex) {
            Log.e("WIFIIP", "Unable to get host address.");
            ipString = null;
        }

        return ipString;
    }

    public boolean isConnected() {

        ConnectivityManager connMgr = (ConnectivityManager) BaseApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null) {
            Log.d(TAG, "isConnected " + networkInfo.getType() + ", " + networkInfo.isConnected());
        } else {
            Log.d(TAG, "isConnected networkInfo is null");
        }

        // Search threads start only when this is true.
        return (networkInfo != null
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo
                .isConnected());
    }

    /**
     * <strong>Summary</strong> Start the discovery process
     * <p/>
     * <pre>
     * <br>
     * <strong>Ensures</strong>:
     * <li>
     * Searching starts on the message queue thread
     * </li>
     * <li>
     * Sets up a receiver in case we go into the background/foreground.
     * </li>
     * </pre>
     */
    public void startSearch() {

        Log.d(TAG, "UpnpDiscoveryManager:startSearch");

        // The first call creates the message queue thread. The receiver is registered on the
        // calling thread.
        startUpnpMessageQueueThread(new Runnable() {
            public void run() {
                Log.d(UpnpDiscoveryManager.TAG, "upnp startSearch");
                _started = true;
                startThreads();
            }
        });

        // Setup the receiver so we know when we get foregrounded/backgrounded
        IntentFilter filter = new IntentFilter();
        filter.addAction("enter.background");
        filter.addAction("enter.foreground");
        if (_receiver == null) {
            _receiver = new UpnpDiscoveryReceiver();
            BaseApplication.registerNotificationReceiver(_receiver, filter);
        }

        Log.d(TAG, "UpnpDiscoveryManager:startSearch completed");
    }

    /**
     * Starts the actual broadcasting and listening threads.
     * <p>
     * Starts assuming everything is in a good state to start working. If
     * unable to do so starts a timer to try it again.
     */
    private void startThreads() {

        Log.i(TAG, "UpnpDiscoveryManager: starting search");
        boolean ok;
        String curNetworkID = fetchNetowrkIDInfo();
        _wifiLocalConnected = isConnected();
        ok = true;

        // A null ID never equals the stored one, so devices are cleared on every start while no
        // address can be read.
        if (curNetworkID == null || !curNetworkID.equals(_networkID)) {

            Log.d(TAG,
                    String.format("%s: New network found (%s), clearing all devices",
                            "startThreads", curNetworkID));

            // We've switched networks, so existing devices are no longer valid.
            _networkID = curNetworkID;
            clearDevices();
        }

        Log.d(TAG, "startThreads _wifiLocalConnected=" + _wifiLocalConnected);
        // Threads start only after startSearch, in the foreground and on connected Wi-Fi.
        // Otherwise ok stays true and no retry is scheduled, so a later foreground or reachability
        // event must call startThreads again.
        if (!_started || _background || !_wifiLocalConnected) {
            Log.d(TAG, "UpnpDiscoveryManager: search not broadcast: "
                    + "started: " + _started + " background: " + _background
                    + " wifi: " + _wifiLocalConnected);
        } else {
            ok = startNotifyListener();
            if (ok) {
                // startSearchBroadcast always returns true. Only a failure to open or join the
                // notify socket schedules a retry.
                ok = startSearchBroadcast();
            }
        }

        if (!ok) {
            Log.e(TAG, "UpnpDiscoveryManager: start search error");

            // Any pending retry is cancelled before a new one is scheduled, so at most one retry
            // timer is outstanding. The next attempt comes after UPNP_THREAD_START_RETRY_PERIOD_MS
            // (10 s).
            if (_startThreadsTimer != null) {
                _startThreadsTimer.cancel();
                _startThreadsTimer = null;
            }

            // Couldn't start, will try again after the retry period
            _startThreadsTimer = new Timer();
            _startThreadsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    _upnpMessageQueueThread._handler.post(new Runnable() {
                        public void run() {
                            startThreads();
                        }
                    });
                }
            }, UPNP_THREAD_START_RETRY_PERIOD_MS);
        } else {
            Log.d(TAG, "UpnpDiscoveryManager: search started");
            if (_startThreadsTimer != null) {
                _startThreadsTimer.cancel();
                _startThreadsTimer = null;
            }
        }
    }

    private void clearDevices() {
        if (_delegate != null) {
            for (final UpnpDevice device : _devices) {
                // Each posted runnable captures its device, so clearing the list below does not
                // affect the callbacks.
                _handler.post(new Runnable() {
                    public void run() {
                        Log.d(TAG, "upnp clearDevices removing device");
                        _delegate.deviceRemoved(device);
                    }
                });
            }
        }

        _devices.clear();
    }

    /**
     * All threads are cancelled before any is joined, so they wind down together. Cancelling the
     * listeners closes the sockets they block on, so their joins return without waiting for the 1
     * s receive timeout.
     */
    private void shutdownThreads(boolean clearDevices) {

        Log.d(TAG, "UpnpDiscoveryManager: stopping search");

        if (_notifyListenerThread != null)
            _notifyListenerThread.cancel();
        if (_searchResponseListenerThread != null)
            _searchResponseListenerThread.cancel();
        if (_searchBroadcastThread != null)
            _searchBroadcastThread.cancel();

        try {

            if (_notifyListenerThread != null) {
                Log.d(TAG, "shutdownThreads notifyListenerThread");
                _notifyListenerThread.join();
                _notifyListenerThread = null;
            }
            if (_searchResponseListenerThread != null) {
                Log.d(TAG, "shutdownThreads searchResponseThread");
                _searchResponseListenerThread.join();
                _searchResponseListenerThread = null;
            }
            if (_searchBroadcastThread != null) {
                Log.d(TAG, "shutdownThreads searchBroadcastThread");
                _searchBroadcastThread.join();
                _searchBroadcastThread = null;
            }

        } catch (Exception e) {
            Log.e(TAG, "shutdownThreads ", e);
        }

        if (clearDevices) {
            clearDevices();
        }

        Log.d(TAG, "UpnpDiscoveryManager: search stopped");

    }

    /**
     * <strong>Summary</strong> Stop doing discovery
     * <p/>
     * <pre>
     * <br>
     * <strong>Ensures</strong>:
     * <li>
     * Stop searching, keeping the known devices.
     * </li>
     * </pre>
     */
    public void stopSearch() {

        Log.d(TAG, "UpnpDiscoveryManager:stopSearch");

        if(_upnpMessageQueueThread==null) {
            return;
        }

        // Nothing happens before the message queue thread exists. Both flags are reset so a later
        // startSearch starts in the foreground, and known devices are kept.
        _upnpMessageQueueThread._handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "upnp stopSearch");
                _started = false;
                _background = false;
                shutdownThreads(false); // Cancel threads, keep the devices

                Log.d(TAG, "UpnpDiscoveryManager:stopSearch completed");
            }
        });
    }

    /**
     * <strong>Summary</strong> Called to tell the manager that the state of
     * reachability has changed.
     * <p/>
     * <pre>
     * <br>
     * <strong>Ensures</strong>:
     * <li>
     * If connected to wifi, try to start searching with the new network
     * configuration
     * </li>
     * <li>
     * Otherwise stop the threads and clear the devices
     * </li>
     * </pre>
     */
    void heedReachabilityUpdate() {
        startUpnpMessageQueueThread(new Runnable() {
            public void run() {
                _wifiLocalConnected = isConnected();
                Log.d(TAG, "heedReachabilityUpdate " + _wifiLocalConnected);
                if (_wifiLocalConnected) {
                    startThreads();
                } else {
                    // Losing Wi-Fi clears devices, whereas stopSearch and backgrounding keep them.
                    shutdownThreads(true);
                }
            }
        });
    }

    public void handleChangeToForeground() {
        Log.d(TAG, "UpnpDiscoveryManager:handleChangeToForeground");
        startUpnpMessageQueueThread(new Runnable() {
            public void run() {
                // startThreads still checks _started and Wi-Fi, so coming to the foreground alone
                // does not start a search.
                _background = false;
                startThreads();

                Log.d(TAG,
                        "UpnpDiscoveryManager:handleChangeToForeground completed");
            }
        });
    }

    public void handleChangeToBackground() {
        Log.d(TAG, "UpnpDiscoveryManager:handleChangeToBackground");
        startUpnpMessageQueueThread(new Runnable() {
            public void run() {
                _background = true;
                shutdownThreads(false);

                Log.d(TAG,
                        "UpnpDiscoveryManager:handleChangeToBackground completed");
            }
        });
    }

    private boolean startNotifyListener() {

        Log.d(TAG, "startNotifyListener _notifyListenerThread="
                + _notifyListenerThread + " _notifyListenerSocket="
                + _notifyListenerSocket);

        boolean ok = true;
        // if it already exists, go with it
        if (_notifyListenerThread == null) {

            try {
                InetAddress group = InetAddress
                        .getByName(ssdpHost());
                _notifyListenerSocket = new MulticastSocket(
                        UPNP_DEVICE_SSDP_PORT_DEFAULT);
                if (group.isMulticastAddress()) _notifyListenerSocket.joinGroup(group);
                _notifyListenerSocket.setSoTimeout(UPNP_THREAD_CANCEL_POLLING_PERIOD_MS);
            } catch (IOException e) {
                ok = false;
            }
             

            if (ok) {
                _notifyListenerThread = new NotifyListenerThread();
                _notifyListenerThread.start();
            }
        }

        return ok;
    }

    public boolean startSearchBroadcast() {

        // Check to make sure they haven't already been started
        if (_searchResponseListenerThread == null
                && _searchBroadcastThread == null) {
            // start the broadcast periodic thread
            _searchBroadcastThread = new SearchBroadcastThread();
            _searchBroadcastThread.start();

            _searchResponseListenerThread = new SearchResponseListenerThread();
            _searchResponseListenerThread.start();
        }

        return true;
    }

    /**
     * <strong>Summary</strong> Adds a new device to the list if it isn't
     * already known.
     * <p/>
     * <pre>
     * <br>
     * <strong>Requires</strong> :
     * <li>
     * Being called from the message queue thread
     * </li>
     * </pre>
     *
     * @param message The raw message from the sender.
     */
    private void addDevice(String message) {

        // Messages that arrive before startSearch or after stopSearch are dropped.
        if (_started) {

            // Get the UUID of the device and lets see if we already have it.
            String uuid = getUUID(message);
            if (uuid == null) {
                return;
            }

            UpnpDevice device = findDevice(uuid);
            if (device == null) {
                // we can make and add and populate it
                final UpnpDevice addedDevice = new UpnpDevice(uuid);
                // See if we can populate it with the rest of the information.
                getUpnpDeviceInfo(addedDevice, message);
                _devices.add(addedDevice);

                if (_delegate != null) {
                    _handler.post(new Runnable() {
                        public void run() {
                            Log.d(TAG, "upnp addDevice deviceAdded "
                                    + addedDevice.getUuid());
                            _delegate.deviceAdded(addedDevice);
                        }
                    });
                }

            }
            // Updating an existing device is done in updateDevice
        }
    }

    /**
     * <strong>Summary</strong> Updates an existing device if we find it
     * based on UUID
     * <p/>
     * <p>
     * Uses the UUIDs for the comparison. If the device doesn't exist in our
     * list yet, addDevice is called instead.
     * </p>
     * <p/>
     * <pre>
     * <strong>Requires</strong>:
     * <li>
     * Being called from the message queue thread
     * </li>
     * </pre>
     *
     * @param message The raw message from the broadcaster.
     */
    private void updateDevice(String message) {

        if (_started) {
            // Get the UUID of the device and lets see if we already have it.
            String uuid = getUUID(message);
            if (uuid == null) {
                return;
            }

            final UpnpDevice device = findDevice(uuid);
            if (device != null) {
                // we do have it. Let's go update it.
                if (getUpnpDeviceInfo(device, message) == true) {
                    // Information did change, notify
                    if (_delegate != null) {
                        _handler.post(new Runnable() { public void run() {_delegate.deviceUpdated(device);} });
                    }
                }
            } else {
                // In case we missed the advertisement,
                // let's just treat this as an add.
                addDevice(message);
            }
        }
    }

    /**
     * <strong>Summary</strong> Removes the device named in the message from
     * the list of devices
     *
     * @param message The raw message from the sender.
     */
    private void removeDevice(String message) {

        String uuid = getUUID(message);
        removeDeviceWithUUID(uuid);
    }

    private void removeDeviceWithUUID(String uuid) {

        if (_started && uuid != null) {
            final UpnpDevice device = findDevice(uuid);
            if (device != null) {
                // We do have it
                _devices.remove(device);

                if (_delegate != null) {
                    _handler.post(new Runnable() { public void run() {_delegate.deviceRemoved(device);} });
                }
            }
        }

    }

    private void checkForExpiredDevices() {

        ArrayList<UpnpDevice> devicesToRemove = new ArrayList<UpnpDevice>();

        if (_started) {

            for (UpnpDevice device : _devices) {
                // A device never given a max-age has no update date and never expires. Example:
                // last update 1,800,500 ms ago gives 1800 s, so the device expires if max-age is
                // 1800 or less. abs counts a clock set backwards as elapsed time too.
                if (device.getLastUpdateDate() != null) {
                    long deltaSecs = Math.abs(device.getLastUpdateDate()
                            .getTimeInMillis()
                            - System.currentTimeMillis()) / 1000;
                    if (deltaSecs >= device.getCacheControl()) {
                        Log.d(TAG,
                                "checkForExpireDevices remove "
                                        + device.getUuid());
                        devicesToRemove.add(device);
                    }
                }
            }

            // Remove expired devices
            for (UpnpDevice device : devicesToRemove) {
                removeDeviceWithUUID(device.getUuid());
            }
        }
    }

    /**
     * <strong>Summary</strong> Finds the device with the given uuid in the
     * devices list
     *
     * @param uuid The UUID as of the form XXX-XXX-XXX-XXX
     * @return If none is found returns null.
     */
    private UpnpDevice findDevice(String uuid) {

        UpnpDevice devFound = null;
        if (uuid != null) {
            for (UpnpDevice device : _devices) {
                // Matching uses contains, so a stored UUID that contains the searched one as a
                // substring also matches.
                if (device.getUuid().contains(uuid)) {
                    devFound = device;
                    break;
                }
            }
        }
        return devFound;
    }

    /**
     * <strong>Summary</strong> Tries to extract the UUID from the raw upnp
     * device advertisement message.
     * <p/>
     * <pre>
     * <br>
     * <strong>Requires</strong>:
     * <li>
     * Not null message to parse
     * </li>
     * </pre>
     *
     * @param message the raw message
     * @return null if not found, otherwise the UUID of the device.
     */
    private String getUUID(String message) {

        String uuid = null;
        // MULTILINE lets ^ match at the start of each header line. The capture stops at "::".
        // Example: "USN: uuid:1234-abcd::upnp:rootdevice" gives "1234-abcd".
        String USNRegExUUID = "^USN\\s*:\\s*uuid:\\s*([\\w-]*)";
        Pattern p = Pattern.compile(USNRegExUUID, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(message);
        if (m.find()) {
            uuid = m.group(1);
        }
        return uuid;
    }

    /**
     * <strong>Summary</strong> Tries to get upnp device information from the raw message
     * <p/>
     * <p>
     * Attempts to get the root flag, location, cache control and server
     * information.
     * </p>
     *
     * @param device  The upnp device to update, must not be null.
     * @param message The raw message to parse, must not be null
     * @return true if the location changed
     */
    private boolean getUpnpDeviceInfo(UpnpDevice device, String message) {

        boolean changed = false;

        // The root flag is only ever set here, never cleared.
        String USNRegEx = "USN.*::upnp:rootdevice$";
        Pattern p = Pattern.compile(USNRegEx, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(message);
        if (m.find()) {
            device.setRoot(true);
        }

        // Figure out the URL
        String locationRegEx = "^Location\\s*:\\s*(.*)$";
        p = Pattern.compile(locationRegEx, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        m = p.matcher(message);
        if (m.find()) {
            String locationUrlString = m.group(1);
            URL newLocationUrl;
            try {
                newLocationUrl = new URL(locationUrlString);
            } catch (MalformedURLException e) {
                Log.e(TAG, "getUpnpDeviceInfo", e);
                // A malformed Location returns at once, so cache control and server from the same
                // message are not applied.
                return false;
            }

            // Only a changed location counts as changed. New cache control or server values do not
            // trigger deviceUpdated.
            if (!newLocationUrl.equals(device.getLocation())) {
                device.setLocation(newLocationUrl);
                changed = true;
            }
        }

        // Figure out the cache control, and last updated time
        String cacheControlRegEx = "^Cache-Control\\s*:\\s*max-age=(\\d*)$";
        p = Pattern.compile(cacheControlRegEx, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        m = p.matcher(message);
        if (m.find()) {
            String cacheControlString = m.group(1);
            try {
                device.setCacheControl(Integer.parseInt(cacheControlString));
                // The timestamp is set only with a parsed max-age, so expiry is measured from the
                // last message that carried one.
                device.setLastUpdateDate(new GregorianCalendar());
            } catch (NumberFormatException e) {
                Log.e(TAG, "getUpnpDeviceInfo invalid max-age", e);
            }
        }

        // Figure out the server
        String serverRegEx = "^Server\\s*:\\s*(.*)\\s* UPnP/(.*) \\s*(.*)$";
        p = Pattern.compile(serverRegEx, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        m = p.matcher(message);
        if (m.find()) {

            device.setServerOsVersion(m.group(1));
            device.setUpnpVersion(m.group(2));
            device.setProductNameVersion(m.group(3));
        }

        return changed;
    }

    /**
     * Processes the Notify Message, the device sends out these notify messages
     * when they are connected to our multicast ssdp group. We expect alive,
     * update, or byebye
     * <p/>
     * <pre>
     * <strong>Ensures</strong>
     * <li>
     * devices are added, updated or removed from our list of devices.
     * </li>
     * </pre>
     *
     * @param message from the upnp device
     */
    private boolean parseNotifyMessage(final String message) {

        try {

            // Matching uses exact substrings, including CRLF, case and one space after "NTS:".
            // Alive adds, update updates, byebye removes. Other headers are ignored.
            if (message.contains("NOTIFY * HTTP/1.1\r\n")) {
                if (message.contains("NTS: ssdp:alive\r\n")) {
                    _upnpMessageQueueThread._handler.post(new Runnable() { public void run() {addDevice(message);} });

                } else if (message.contains("NTS: ssdp:update\r\n")) {
                    _upnpMessageQueueThread._handler.post(new Runnable() { public void run() {updateDevice(message);} });

                } else if (message.contains("NTS: ssdp:byebye\r\n")) {
                    _upnpMessageQueueThread._handler.post(new Runnable() { public void run() {removeDevice(message);} });
                }
            }
        }
        catch(Exception e) {
            Log.e(TAG, "parseNotifyMessage", e);
        }

        // Always true, and callers ignore the result.
        return true;
    }

    /**
     * <strong>Summary</strong> Processes the Response message, in the case of a
     * unicast response we will find out about this device.
     *
     * @param message the raw header values
     */
    private boolean parseResponseMessage(final String message) {
        // Only "200 OK" replies to M-SEARCH are handled. They go through updateDevice, which adds
        // unknown devices.
        if (message.contains("HTTP/1.1 200 OK\r\n")) {
            _upnpMessageQueueThread._handler.post(new Runnable() { public void run() {updateDevice(message);} });
        }

        return true;
    }

    /**
     * @return IReachability object used
     */
    public IReachability getReachability() {
        return _reachability;
    }

    /**
     * @return IUpnpDiscoveryDelegate
     */
    public IUpnpDiscoveryDelegate getDelegate() {
        return _delegate;
    }

    /**
     * @param delegate The thing to set it to.
     */
    public void setDelegate(final IUpnpDiscoveryDelegate delegate) {

        startUpnpMessageQueueThread(new Runnable() {
            public void run() {
                Log.d(TAG, "upnp setDelegate " + String.valueOf(delegate));
                // Setting the same delegate again does nothing. A new non-null delegate is sent
                // deviceAdded for every known device, so it also sees devices found earlier.
                if (_delegate != delegate) {
                    _delegate = delegate;
                    if (_delegate != null) {
                        for (final UpnpDevice device : _devices) {
                            _handler.post(new Runnable() {
                                public void run() {
                                    Log.d(TAG, "upnp setDelegate deviceAdded" + device.getUuid());
                                    _delegate.deviceAdded(device);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * The first call creates the message queue thread with this runnable pending. Later calls post
     * to its Handler, or add to its pending queue if the thread has not yet created one. Either
     * way the runnable runs on that single thread.
     */
    private void startUpnpMessageQueueThread(Runnable runnable) {
        if(_upnpMessageQueueThread==null)
        {
            _upnpMessageQueueThread = new UpnpMessageQueueThread(runnable);
            _upnpMessageQueueThread.start();
        }
        else
        {
            if(_upnpMessageQueueThread._handler!=null) {
                _upnpMessageQueueThread._handler.post(runnable);
            }
            else {
                _upnpMessageQueueThread.postRunnable(runnable);
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Private Classes">
    // Handles all the upnp messages on a single thread to serialize access.
    private class UpnpMessageQueueThread extends Thread {

        private Handler _handler;
        private ConcurrentLinkedQueue<Runnable> _queue = new ConcurrentLinkedQueue<Runnable>();

        public UpnpMessageQueueThread(Runnable r) {
            _queue.add(r);
        }

        public void postRunnable(Runnable r) {
            _queue.add(r);
        }

        public void run() {
            try {
                // Looper.prepare must precede new Handler(), because the no-argument Handler binds
                // to the current thread's Looper and throws if there is none.
                Looper.prepare();

                _handler = new Handler();
                Runnable r = null;
                // Runnables queued before _handler existed are moved onto it in queue order before
                // the loop starts. Looper.loop then blocks and runs posted work for the life of
                // the thread.
                while((r=_queue.poll())!=null) {
                    _handler.post(r);
                }

                Looper.loop();
            } catch (Throwable e) {
                Log.e(TAG, "UpnpMessageQueueThread",e);
            }
        }
    }

    /**
     * <strong>Summary</strong> Listens for NOTIFY messages that upnp devices
     * multicast when they come up, update or go away.
     * <p/>
     * <pre>
     * <br>
     * <strong>Ensures</strong>:
     * <li>
     * If an upnp device advertises itself, we will be able to add it
     * </li>
     * </pre>
     */
    private class NotifyListenerThread extends Thread {

        boolean _isCancelled = false;

        public boolean isCancelled() {
            return _isCancelled;
        }

        /**
         * Closing the socket makes a blocked receive throw SocketException, which ends the loop at
         * once.
         */
        public void cancel() {
            _isCancelled = true;

            if (_notifyListenerSocket != null)
                _notifyListenerSocket.close();
        }

        public void run() {

            byte[] receiveData = new byte[UPNP_RECEIVE_BUFFER_BYTES];
            try {
                // loop until cancelled
                while (!isCancelled()) {
                    DatagramPacket packet;

                    // blocking call to receive
                    packet = new DatagramPacket(receiveData, receiveData.length);
                    boolean socketTimedOut = false;
                    try {
                        _notifyListenerSocket.receive(packet);
                    } catch (SocketTimeoutException ste) {
                        socketTimedOut = true;
                    }

                    // A packet that arrives after cancel is discarded. The buffer is reused, so
                    // each datagram is copied into a String before the next receive.
                    if (!isCancelled() && !socketTimedOut) {

                        // Process the response
                        String response = new String(packet.getData(), 0, packet.getLength());
                        parseNotifyMessage(response);
                    }

                } // End while loop
            } catch (SocketException se) {
                // thread cancelled ... do nothing
            } catch (IOException e) {
                Log.e(TAG, "NotifyListenerThread.run", e);
            }
            // The socket is closed and cleared on exit, so the next startNotifyListener opens a
            // fresh one.
            if (_notifyListenerSocket != null) {
                _notifyListenerSocket.close();
            }

            _notifyListenerSocket = null;
        }
    }

    /**
     * <strong>Summary</strong> Broadcasts an SSDP discover query periodically.
     * Sends several query messages in a row, then waits for the search period.
     * <p/>
     * <pre>
     * <strong>Ensures</strong>:
     * <li>
     * Queries are broadcast every search period
     * </li>
     * <li>
     * Expired devices are checked for while waiting
     * </li>
     * </pre>
     */
    private class SearchBroadcastThread extends Thread {

        boolean _isCancelled = false;
        int numMsgToSend = UPNP_MSEARCH_NUM_MSG_PER_POLL;
        long searchTime;
        long pollingTime;

        public boolean isCancelled() {
            return _isCancelled;
        }

        public void cancel() {
            _isCancelled = true;
        }

        public void run() {
            try {
                // Set up ssdp multicast socket.
                InetAddress group;

                group = InetAddress.getByName(ssdpHost());
                // The discover socket also binds 1900 and joins the SSDP group. TTL 2 keeps the
                // M-SEARCH within two hops.
                _discoverSocket = new MulticastSocket(UPNP_DEVICE_SSDP_PORT_DEFAULT);
                if (group.isMulticastAddress()) _discoverSocket.joinGroup(group);

                _discoverSocket.setBroadcast(true);
                _discoverSocket.setTimeToLive(UPNP_MSEARCH_TTL);
                _discoverSocket.setSoTimeout(UPNP_THREAD_CANCEL_POLLING_PERIOD_MS);

                byte[] buf = null;
                // Send an discovery packet.
                String discoveryMessage = "M-SEARCH * HTTP/1.1\r\n" + "Host: "
                        + group.getHostAddress() + ":"
                        + UPNP_DEVICE_SSDP_PORT_DEFAULT + "\r\n"
                        + "ST: urn:schemas-upnp-org:device:Basic:1\r\n"
                        + "Man: \"ssdp:discover\"\r\n" + "MX: "
                        + UPNP_SEARCH_MX_S + "\r\n\r\n";

                buf = discoveryMessage.getBytes();

                DatagramPacket packet = new DatagramPacket(buf, buf.length,
                        group, UPNP_DEVICE_SSDP_PORT_DEFAULT);

                // Sends UPNP_MSEARCH_NUM_MSG_PER_POLL (2) M-SEARCHes 50 ms apart, then waits
                // _searchPeriodMS (120 s) in 1 s sleeps. Example: send, wait about 50 ms, send,
                // wait 120 s, repeat. A cancel is seen within one sleep. A send that times out
                // does not count toward the burst and is retried at once.
                while (!isCancelled()) {

                    boolean socketTimedOut = false;
                    try {
                        _discoverSocket.send(packet);
                    } catch (SocketTimeoutException ste) {
                        socketTimedOut = true;
                    }

                    if (!socketTimedOut) {

                        numMsgToSend--;
                        if (numMsgToSend == 0) {
                            numMsgToSend = UPNP_MSEARCH_NUM_MSG_PER_POLL;
                            searchTime = System.currentTimeMillis() + _searchPeriodMS;
                            pollingTime = UPNP_THREAD_CANCEL_POLLING_PERIOD_MS;
                        }
                        else {
                            searchTime = System.currentTimeMillis() + UPNP_MSEARCH_TIME_BETWEEN_MSG_MS;
                            pollingTime = UPNP_MSEARCH_TIME_BETWEEN_MSG_MS;
                        }

                        long currentTime = System.currentTimeMillis();
                        while(!isCancelled() && currentTime < searchTime) {
                            Thread.sleep(pollingTime);

                            if(!isCancelled()) {
                                // Each sleep posts an expiry check to the message queue thread, so
                                // _devices is walked there and not on this thread.
                                _upnpMessageQueueThread._handler.post(new Runnable() {
                                    public void run() { checkForExpiredDevices(); }
                                });
                            }

                            currentTime = System.currentTimeMillis();
                        }
                    }
                }

            } catch (SocketException se) {
                // socket closed or network lost ... shut down

                Log.i(TAG, "Shutting down SearchBroadcasetThread");
            } catch (Exception e) {
                // The finally block always closes and nulls _discoverSocket, which also ends a
                // pending receive in the response listener.
                Log.e(TAG, "SearchBroadcastThread", e);
            } finally {
                Log.d(TAG, "SearchBroadcastThread.run closing socket");
                if (_discoverSocket != null) {
                    _discoverSocket.close();
                    _discoverSocket = null;
                }
            }
        }
    }

    private class SearchResponseListenerThread extends Thread {

        boolean _isCancelled = false;

        public boolean isCancelled() {
            return _isCancelled;
        }

        public void cancel() {
            _isCancelled = true;

            if (_discoverSocket != null)
                _discoverSocket.close();
        }

        public void run() {

            try {

                byte[] receiveData = new byte[UPNP_RECEIVE_BUFFER_BYTES];

                // loop until cancelled
                while (!isCancelled()) {
                    DatagramPacket packet;

                    // blocking call to receive
                    packet = new DatagramPacket(receiveData, receiveData.length);
                    boolean socketTimedOut = false;
                    try {
                        // the sending thread might have nulled out the socket
                        if (_discoverSocket != null) {
                            _discoverSocket.receive(packet);
                        } else {
                            Thread.sleep(UPNP_THREAD_CANCEL_POLLING_PERIOD_MS);
                            socketTimedOut = true;
                        }
                    } catch (SocketTimeoutException ste) {
                        socketTimedOut = true;
                    }

                    if (!_isCancelled && !socketTimedOut) {

                        // Process the response, should be a ok
                        String response = new String(packet.getData(), 0, packet.getLength());
                        parseResponseMessage(response);
                    }

                } // End while loop
            } catch (SocketException se) {
                // thread cancelled ... do nothing
            } catch (Exception e) {
                Log.e(TAG, "SearchRespnseListenerThread.run ", e);
            }
        }
    }

    private class UpnpDiscoveryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // These action strings must match the ones registered in startSearch.
            if (intent.getAction().equals("enter.background")) {
                Log.i(TAG, "onReceive " + intent.getAction());
                handleChangeToBackground();
            } else if (intent.getAction().equals("enter.foreground")) {
                Log.i(TAG, "onReceive " + intent.getAction());
                handleChangeToForeground();
            }
        }
    }
    //</editor-fold>
}
