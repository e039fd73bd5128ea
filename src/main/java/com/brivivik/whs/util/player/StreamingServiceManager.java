/*
 * Keeps a lazily created singleton list of streaming services. The constructor fills the list by
 * instantiating, through reflection, each class named in the "streaming_services_available"
 * preference, and registerStreamingService can append more. Showing and station lookups walk the
 * list in order and return the first service that accepts the item, or null if none does.
 * initializeStreamingServices hands each listed service the application context.
 */
package com.brivivik.whs.util.player;

import android.content.Context;
import android.util.Log;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.player.IStreamingService;

import java.util.ArrayList;
import java.util.List;

public class StreamingServiceManager implements IStreamingServiceManager {

    /**
     * Logging tag for Streaming Service Manager related logging
     */
    private final static String TAG = StreamingServiceManager.class.getSimpleName();

    private List<IStreamingService> _allStreamingServices;

    private static IStreamingServiceManager s_manager;

    /**
     * The first call builds the instance and reads the preferences; later calls return that same
     * instance.
     */
    public static IStreamingServiceManager getInstance() {
        if (s_manager == null) {
            s_manager = new StreamingServiceManager();
        }
        return s_manager;
    }

    private StreamingServiceManager() {
        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

        _allStreamingServices = new ArrayList<IStreamingService>();

        // Returns null when the preference is absent, which leaves the list empty.
        String[] streamingServices = prefs.getStringArray("streaming_services_available", null);

        if (streamingServices != null) {
            for (String serviceName : streamingServices) {
                IStreamingService streamingService = loadStreamingLibraries(serviceName);
                if (streamingService != null) {
                    _allStreamingServices.add(streamingService);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or when loading the class, creating the instance or
     * casting it fails. The exception is only logged. For example, "a.b.FooService" logs
     * "FooService Available".
     */
    private IStreamingService loadStreamingLibraries(String className) {
        IStreamingService serviceApp = null;
        String streamingName = "[unknown]";
        try {
            if (className != null && className.length() > 0) {
                // lastIndexOf gives -1 when the name has no dot, so adding 1 keeps the whole name.
                streamingName = className.substring(className.lastIndexOf(".") + 1);
                Class serviceClass = Class.forName(className);
                serviceApp = (IStreamingService) serviceClass.newInstance();

                Log.i(TAG, streamingName + " Available");
            }
        } catch(Exception ex) {
            Log.i(TAG, streamingName + " Unavailable");
        }
        return serviceApp;
    }

    @Override
    public void registerStreamingService(IStreamingService service) {
        // There is no duplicate check, and a registered service is tried after the ones loaded
        // from preferences.
        _allStreamingServices.add(service);
    }

    @Override
    public IStreamingService serviceForShowing(IShowingBase showing) {
        IStreamingService service = null;
        // The first match wins, so list order decides which service is chosen.
        for (IStreamingService s : _allStreamingServices) {
            if (s.canStreamShowing(showing)) {
                service = s;
                break;
            }
        }
        return service;
    }

    @Override
    public IStreamingService serviceForStation(IStationBase station) {
        IStreamingService service = null;
        for (IStreamingService s : _allStreamingServices) {
            if (s.canStreamStation(station)) {
                service = s;
                break;
            }
        }
        return service;
    }

    @Override
    public void initializeStreamingServices(Context context) {
        for (IStreamingService service : _allStreamingServices) {
            // Each service receives the application context, not the caller's context.
            service.register(context.getApplicationContext());
        }
    }

    @Override
    public boolean hasStreamingService() {
        return _allStreamingServices.size() > 0;
    }

    @Override
    public boolean hasStreamingService(String name) {
        for (IStreamingService service : _allStreamingServices) {
            // Matches the simple class name ignoring case, so "fooservice" finds class FooService.
            if (service.getClass().getSimpleName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
