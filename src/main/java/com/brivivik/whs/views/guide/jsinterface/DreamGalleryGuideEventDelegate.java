/*
 * Turns guide events into calls to JavaScript functions in a WebView. Each function is named by
 * the handler object set with setHandler, followed by the event name. Each call is posted to the
 * UI thread of the activity given to setup, with its arguments turned into strings. Until a
 * handler is set, no JavaScript call is made.
 */
package com.brivivik.whs.views.guide.jsinterface;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DreamGalleryGuideEventDelegate implements IGuideEventDelegate {
    private static final String TAG = DreamGalleryGuideEventDelegate.class.getSimpleName();
    private WebView _webView;
    private Activity _activity;
    private String _handler;
    private Calendar currentDateTime;

    DreamGalleryGuideEventDelegate() {}

    @Override
    public void setup(Activity activity, WebView webView) {
        _activity = activity;
        _webView = webView;
    }

    /**
     * On success, it first notifies the shared guide control and then passes the path to
     * JavaScript. On failure, the exception's message goes along as an extra argument.
     */
    public void epgSQLiteLoaded (String path, Exception e) {
        if (e == null) {
            Log.d(TAG, "epgSQLiteLoaded " + path);
            GuideControlFactory.getGuideControl().epgSQLiteLoaded();
            handleCallback("epgSQLiteLoaded", path);
        } else {
            Log.e(TAG, "epgSQLiteLoaded " + path, e);
            handleCallback("epgSQLiteLoaded", path, e.getMessage());
        }
    }

    /**
     * Sends only the showing id and always reports the press as handled.
     */
    public boolean showingPressed(View row, int showingId, boolean needsPin) {
        handleCallback("showingPressed", String.valueOf(showingId));
        return true;
    }

    /**
     * Once a handler is set, setup must already have run, because the posted call uses the
     * activity and WebView stored there.
     */
    private void handleCallback(String functionName, String... params) {
        if (_handler != null)
            _activity.runOnUiThread(new JavascriptCallbackExecutorThread(_webView, _handler + "." + functionName, params));
    }

    @Override
    public void guideStartDate(long ms) {
        handleCallback("startDate", String.valueOf(ms));
    }

    @Override
    public void guideEndDate(long ms) {
        handleCallback("endDate", String.valueOf(ms));
    }

    @Override
    public void guideCurrentDate(long ms) {
        handleCallback("currentDate", String.valueOf(ms));
    }

    /**
     * The first value is always stored and sent. Later values are sent, and stored, only when
     * their day of month or month differs from the stored one. A stored 5 March with a later time
     * on 5 March is dropped, while 5 April is sent and becomes the new stored value.
     */
    @Override
    public void currentDateUpdated(long ms) {
        if (currentDateTime == null) {
            currentDateTime = new GregorianCalendar();
            currentDateTime.setTimeInMillis(ms);
        } else {
            Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(ms);
            if (calendar.get(Calendar.DAY_OF_MONTH) != currentDateTime.get(Calendar.DAY_OF_MONTH)
                    || calendar.get(Calendar.MONTH) != currentDateTime.get(Calendar.MONTH)) {
                currentDateTime.setTimeInMillis(ms);
            } else {
                return;
            }
        }

        handleCallback("currentDateUpdated", String.valueOf(ms));
    }

    @Override
    public void favoriteChannelAdded(int stationId) {
        handleCallback("favoriteChannelAdded", String.valueOf(stationId));
    }

    @Override
    public void favoriteChannelRemoved(int stationId) {
        handleCallback("favoriteChannelRemoved", String.valueOf(stationId));
    }

    @Override
    public void hiddenChannelAdded(int stationId) {
        handleCallback("hiddenChannelAdded", String.valueOf(stationId));
    }

    @Override
    public void hiddenChannelRemoved(int stationId) {
        handleCallback("hiddenChannelRemoved", String.valueOf(stationId));
    }

    public void setHandler(String handler) {
        _handler = handler;
    }
}
