package com.brivivik.whs.util.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;

/**
 * Singleton that keeps the closed caption settings. On releases older than KitKat the settings are
 * loaded from the preferences, falling back to the default resources; on newer releases the
 * system captioning style is used.
 */
public class ClosedCaption extends BroadcastReceiver {

    private static ClosedCaption s_instance;

    private final static String TAG = ClosedCaption.class.getName();


    private ClosedCaptionArrisStyle _customStatus; //Variable that keeps in memory what was the current active setting
    private ClosedCaptionArrisStyle _defaultStatus; //Variable that keeps in memory what is the setting for default CC

    public static final int CC_TEXT_SIZE = 1;
    public static final int CC_TEXT_COLOR = 2;
    public static final int CC_TEXT_BACKGROUND_COLOR = 3;
    public static final int CC_TEXT_BACKGROUND_OPACITY = 4;
    public static final int CC_TEXT_EDGE_TYPE = 5;
    public static final int CC_TEXT_EDGE_COLOR = 6;
    public static final int CC_TEXT_HIGHLIGHT_OPACITY = 7;
    public static final int CC_TEXT_HIGHLIGHT_COLOR = 8;
    public static final int CC_TEXT_FONT_FAMILY = 9;
    public static final int CC_CUSTOM_STYLE = 10;
    public static final int CC_TEXT_OPACITY = 11;

    public final static int EDGE_TYPE_NONE = 0;
    public final static int EDGE_TYPE_OUTLINE = 1;
    public final static int EDGE_TYPE_DROP_SHADOW = 2;

    //Android KitKat 4.4 constant
    private static int KITKAT_CODE = 19;
    private Boolean _isOlderKitKat = false;//expected API is older than KitKat



    /**
     * Created lazily. On releases before KitKat the first call reads resources and preferences, so
     * the app context must be ready.
     */
    public static ClosedCaption getInstance() {
        if(s_instance == null) {
            s_instance = new ClosedCaption();
        }
        return s_instance;
    }

    /**
     * Constructor. On releases older than KitKat, subscribes to the event sent when the CC settings change.
     */
    private ClosedCaption() {
        // Below API 19 this class keeps its own settings. From KitKat on, every getter hands out
        // the system captioning style instead.
        if(Build.VERSION.SDK_INT < KITKAT_CODE){//is older than kitkat
            initOlderKitKat();
            _isOlderKitKat = true;
        }
    }

    private void initOlderKitKat() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("closed_caption_settings_changed");
        // The receiver is registered only on releases before KitKat.
        BaseApplication.registerNotificationReceiver(this, intentFilter);

        // Defaults must load first because reloadSettings uses _defaultStatus as its fallback
        // values and would fail if it were null.
        reloadDefaultSettings();
        // false here means no finish notification is sent on the first load.
        reloadSettings(false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("closed_caption_settings_changed")) {

            MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
            // The style is flagged as customized before the reload, so isStyleChanged returns true
            // from then on.
            prefs.putBoolean("closed_caption_custom_style", true);

            reloadSettings(true);
        }
    }


    /**
     * Read from the configuration all the settings needed to build the closed caption.
     * When the CC settings are not found in the configuration default settings kick in.
     */
    private void reloadSettings(Boolean notifyFinished) {
        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        if (_customStatus == null) {
            // The same instance is reused, so a reference already returned by getCustomStatus sees
            // later reloads.
            _customStatus = new ClosedCaptionArrisStyle();
        }

        _customStatus.set_index_textSize(prefs.getInt("closed_caption_text_size", _defaultStatus.get_index_textSize()));
        _customStatus.set_index_textColor(prefs.getInt("closed_caption_text_color", _defaultStatus.get_index_textColor()));
        _customStatus.set_index_backgroundColor(prefs.getInt("closed_caption_background_color", _defaultStatus.get_index_backgroundColor()));
        _customStatus.set_index_backgroundOpacity(prefs.getInt("closed_caption_background_opacity", _defaultStatus.get_index_backgroundOpacity()));
        _customStatus.set_index_edgeType(prefs.getInt("closed_caption_text_edge_type", _defaultStatus.get_index_edgeType()));
        _customStatus.set_index_edgeColor(prefs.getInt("closed_caption_text_edge_color", _defaultStatus.get_index_edgeColor()));
        _customStatus.set_index_textHColor(prefs.getInt("closed_caption_text_highlight_color", _defaultStatus.get_index_textHColor()));
        _customStatus.set_index_textHOpacity(prefs.getInt("closed_caption_text_highlight_opacity", _defaultStatus.get_index_textHOpacity()));
        _customStatus.setFontFamily(prefs.getString("closed_caption_font_family", _defaultStatus.getFontFamily()));

        if(notifyFinished) {
            // Sent after every field is updated, so listeners read the new values.
            sendNotification("finish_closed_caption_settings");
        }


    }

    /**
     * Sends a notification to all the subscribers of the notification.
     * @param action
     */
    public void sendNotification(String action) {
        Log.i(TAG, String.format("Preference sending notification %s",action));
        BaseApplication.sendNotification(new Intent(action));
    }

    private void reloadDefaultSettings(){
        _defaultStatus = new ClosedCaptionArrisStyle();

        // Defaults come only from resources and never from preferences.
        _defaultStatus.set_index_textSize(BaseApplication.getAppContext().getResources().getInteger(R.integer.closed_caption_default_text_size));
        _defaultStatus.set_index_textColor(BaseApplication.getAppContext().getResources().getInteger(R.integer.closed_caption_default_text_color));
        _defaultStatus.set_index_backgroundColor(BaseApplication.getAppContext().getResources().getInteger(R.integer.closed_caption_default_background_color));
        _defaultStatus.set_index_backgroundOpacity(BaseApplication.getAppContext().getResources().getInteger(R.integer.closed_caption_default_background_opacity));
        _defaultStatus.set_index_edgeType(BaseApplication.getAppContext().getResources().getInteger(R.integer.closed_caption_default_edge_type));
        _defaultStatus.set_index_edgeColor(BaseApplication.getAppContext().getResources().getInteger(R.integer.closed_caption_default_edge_color));
        _defaultStatus.set_index_textHColor(BaseApplication.getAppContext().getResources().getInteger(R.integer.closed_caption_default_text_highlight_color));
        _defaultStatus.set_index_textHOpacity(BaseApplication.getAppContext().getResources().getInteger(R.integer.closed_caption_default_text_highlight_opacity));
        _defaultStatus.setFontFamily(BaseApplication.getAppContext().getResources().getString(R.string.closed_caption_default_font_family));
    }

    /**
     * Unsubscribes from the notification center when the settings change notifications are no longer needed.
     */
    public void shutdown() {
        BaseApplication.unregisterNotificationReceiver(this);
    }

    public IClosedCaptionStyle getCustomStatus() {
        // From KitKat on, a new wrapper is returned each time, and it reads the current system
        // settings on every getter call.
        if(_isOlderKitKat) {
            return _customStatus;
        } else {
            return new ClosedCaptionAndroidStyle();
        }


    }

    public IClosedCaptionStyle getDefaultStatus(){

        if (_isOlderKitKat) {
            return _defaultStatus;
        } else {
            return new ClosedCaptionAndroidStyle();
        }
    }

    public Boolean isStyleChanged(){
        if(_isOlderKitKat) {
            return (MoxiSharedPreferences.getInstance().getBoolean("closed_caption_custom_style", false));
        } else {
            // From KitKat on this is always true, so callers always apply the system style.
            return (true);
        }
    }

}
