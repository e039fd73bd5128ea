package com.brivivik.whs.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.player.Language;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Contract for a player backend. It covers view setup, playback control, language and caption
 * selection, and status callbacks to attached listeners.
 */
public interface IStreamingService {

    /**
     * Intent key for IShowingBase Object
     */
    static String ID_STREMEABLE_OBJECT = "id_stremeable_object";

    /**
     * Intent key for the station id
     */
    static String ID_STREMEABLE_STATION_ID = "id_station_major_channel";

    /**
     * Intent key for the video content type
     */
    static String ID_CONTENT_TYPE = "id_content_type";

    /**
     * Intent key for the preferred language
     */
    static String ID_PREFERRED_LANGUAGE = "id_preferred_language";

    /**
     * Intent key for the resource id
     */
    static String ID_RESOURCE_ID = "id_resource_id";

    /* Bundle keys for status notification */
    static String KEY_START_POSITION = "key_ss_start_position";
    /**
     * Listeners look up the status extras by these exact strings, so changing a value breaks any
     * sender or reader still using the old text.
     */
    static String KEY_END_POSITION = "key_ss_end_position";
    static String KEY_CURRENT_POSITION = "key_ss_current_position";
    static String KEY_LANGUAGE_LIST = "key_ss_languages";
    static String KEY_CC_AND_SUBTITLES_LIST = "key_ss_cc_and_subtitle";
    static String KEY_ERROR_SEVERITY = "key_ss_error_severity";
    static String KEY_ERROR_ALERT_KEY = "key_ss_error_alert_key";
    static String KEY_ERROR_ALERT_ARG = "key_ss_error_alert_arg";
    static String KEY_STREAM_IS_LOADING = "key_stream_is_loading";

    /**
     * Despite the KEY prefix, these values are readable reason text, so editing the text changes
     * the string passed along.
     */
    public static final String KEY_TRACKING_STREAMING_STOPPED_DISABLE_FOR_WWAN = "disabled for wwan";
    public static final String KEY_TRACKING_STREAMING_STOPPED_NOT_CONNECTED = "not connected";
    public static final String KEY_TRACKING_STREAMING_STOPPED_MGMS_CONNECTION = "ms to mg connection";
    public static final String KEY_TRACKING_STREAMING_STOPPED_MS_CONNECTION = "ms connection";
    public static final String KEY_TRACKING_STREAMING_STOPPED_BUSY = "busy";
    public static final String KEY_TRACKING_STREAMING_STOPPED_TUNER_FAILURE = "tuner failure";
    public static final String KEY_TRACKING_STREAMING_STOPPED_REGISTRATION = "registration";
    public static final String KEY_TRACKING_STREAMING_STOPPED_CONTENT_FAILURE = "content failure";
    public static final String KEY_TRACKING_STREAMING_STOPPED_NO_ERROR = "no error";

    public enum EStreamingAlerts {
        alert_stream_not_subscribed,
        alert_stream_not_subscribed_ppv,
        alert_stream_unknown_signal_loss,
        alert_stream_no_channel,
        alert_stream_no_signal,
        alert_stream_disabled_for_wwan,
        alert_stream_not_connected,
        alert_stream_mg_not_found,
        alert_stream_mg_connection_failed,
        alert_stream_content_not_found,
        alert_stream_ms_connection_failed,
        alert_stream_ms_fw_upgrading,
        alert_stream_ms_rebooting,
        alert_stream_ms_reset,
        alert_stream_failure,
        alert_stream_tuner_stolen,
        alert_stream_all_streams_used,
        alert_stream_registration_failed_lan,
        alert_stream_registration_failed_limit_reached,
        alert_stream_registration_failed_proximity,
        alert_stream_recording_deleted
    }

    /**
     * Returned by getLibraryType to tell which player library backs this service.
     */
    public enum LibraryType {
        SLING, SECURE_MEDIA
    }

    /**
     * getCode returns 200 for success and 400 for failure, so compare codes with getCode rather
     * than by ordinal.
     */
    public enum LinearDataResponseCode {
        STREAM_SUCCESS(200),
        STREAM_FAILURE(400);

        private int _statusCode;

        LinearDataResponseCode(int statusCode) {
            _statusCode = statusCode;
        }

        public int getCode() {
            return _statusCode;
        }
    }

    public enum EStreamingDebugInfoType {
        DEBUG_INFO_STREAM,
        DEBUG_INFO_EVENTS
    }

    /**
     * Passed to onStreamingStatus, together with the KEY_* extras for that event.
     */
    public enum EStreamStatus {
        STREAM_STATUS_NOT_CONNECTED,
        STREAM_STATUS_CONNECTING,
        STREAM_STATUS_CONNECTED,
        STREAM_STATUS_STARTING,
        STREAM_STATUS_STARTED,
        STREAM_STATUS_BUFFERING,
        STREAM_STATUS_OPTIMIZING,
        STREAM_STATUS_STREAMING,
    }

    /**
     * Each code doubles as a bit pattern for isStatusSet, so a code's value decides which flag
     * words report it as set.
     */
    public enum EControlStatus {
        /**
         * Zero shares no bits with anything, so isStatusSet is always false for IDLE.
         */
        CONTROL_STATUS_IDLE(0x00000000),
        CONTROL_STATUS_INITIALIZING(0x00000001),
        CONTROL_STATUS_STARTING(0x00000002),
        CONTROL_STATUS_STARTED(0x00000003),
        CONTROL_STATUS_STOPPING(0x00000004),
        CONTROL_STATUS_STOPPED(0x00000005),
        CONTROL_STATUS_SEEKING(0x00000008),
        CONTROL_STATUS_SEEKED(0x00000009),
        CONTROL_STATUS_PAUSING(0x00000010),
        CONTROL_STATUS_PAUSED(0x00000011),
        CONTROL_STATUS_RESUMING(0x00000020),
        CONTROL_STATUS_RESUMED(0x00000021),
        /**
         * 0x30 overlaps 0x10 and 0x20, so a flag word of 0x10 also reports STREAM_POSITION_UPDATED
         * as set.
         */
        STREAM_POSITION_UPDATED(0x00000030),
        CONTROL_STATUS_CHANGING_CONTENT(0x00000040),
        CONTROL_STATUS_CHANGING_LANGUAGE(0x00000080),
        CONTROL_STATUS_LANGUAGE_LOADED(0x00000081),
        CONTROL_STATUS_CHANGING_CLOSED_CAPTIONS(0x00000090),
        CONTROL_STATUS_CLOSED_CAPTIONS_LOADED(0x00000091),
        EAS_ALERT_TYPE_MESSAGE(0x00000100),
        EAS_ALERT_TYPE_MESSAGE_STOP(0x00000101),
        EAS_ALERT_TYPE_FORCED_TUNE(0x00000102),
        EAS_ALERT_TYPE_FORCED_TUNE_STOP(0x00000103),
        /**
         * 0x10000000 shares no bit with any other code here, so testing it picks out only the
         * error bit.
         */
        CONTROL_ERROR(0x10000000);

        private int status;

        EControlStatus(int _status) {
            status = _status;
        }

        public int getStatus() {
            return status;
        }

        /**
         * This is true when any bit is shared, not only on an exact match. For example, STARTED
         * (0x3) reports set for a flag word of 0x1.
         */
        public boolean isStatusSet(int statusFlags) {
            return (statusFlags & status) > 0;
        }
    }

    /**
     * Streaming service status enum
     */
    public enum EStreamingServiceStatus {
        STREAMING_SERVICE_STATUS_UNINITIALIZED,
        STREAMING_SERVICE_STATUS_INITIALIZED,
        STREAMING_SERVICE_STATUS_CONNECTED
    }

    /**
     * Streaming error severity
     */
    public enum EErrorSeverity {
        ERROR_SEVERITY_INFORMATIONAL,
        ERROR_SEVERITY_NON_FATAL,
        ERROR_SEVERITY_FATAL
    }

    public enum EEASAlertType {
        EAS_ALERT_TYPE_MESSAGE,
        EAS_ALERT_TYPE_FORCED_TUNE
    }

    /**
     * Priorities are 0, 3, 7, 11 and 15, not the ordinals 0 to 4, so compare or store them through
     * getPriority.
     */
    public enum EEASAlertPriority {
        EAS_ALERT_TEST_PRIORITY(0),
        EAS_ALERT_LOW_PRIORITY(3),
        EAS_ALERT_MEDIUM_PRIORITY(7),
        EAS_ALERT_HIGH_PRIORITY(11),
        EAS_ALERT_MAXIMUM_PRIORITY(15);

        private int _priority;

        EEASAlertPriority(int priority) {
            _priority = priority;
        }

        public int getPriority() {
            return _priority;
        }
    }

    /**
     * Video content type
     */
    public enum VideoContentType {
        NONE,
        RECORDING,
        SHOWING,
        VOD
    }

    /**
     * Codes run 0 to 13 in declaration order and MAX is 14, so a new type takes 14 and MAX moves
     * up by one. isEqual compares the stored code, not the ordinal.
     */
    public enum MetadataType {

        METADATA_TYPE_EMPTY(0), //  empty metadata
        METADATA_TYPE_PLAYBACK_INFO(1), //  information on Playback
        METADATA_TYPE_PLAYBACK_PID_INFO(2), //  Playback Pid state information
        METADATA_TYPE_PLAYBACK_MV_INFO(3), //  Playback Message Viewer information
        METADATA_TYPE_RECORDING_SIZE_BYTES(4), //  The size (in bytes) for a recording
        METADATA_TYPE_RECORDING_GROUP_INFO(5), //  Information on recording groups
        METADATA_TYPE_RECORDING_GROUP_START(6), //  Information for a group start
        METADATA_TYPE_RECORDING_GROUP_DONE(7), //  Information for a group completion
        METADATA_TYPE_CIT_INFO(8), //  The CIT information for a service
        METADATA_TYPE_APS_INFO(9), //  The APS information for a service
        METADATA_TYPE_RATINGS_INFO(10), //  The Ratings information for a service
        METADATA_TYPE_STREAM_AND_PROGRAM_START_TIMES(11), //  Stream and program start times
        METADATA_TYPE_PLATFORM_MAP(12), //  Platform Map information (Version information)
        METADATA_TYPE_EMI_INFO(13), //  EMI information on a stream
        METADATA_TYPE_MAX(14); // Insure this is the last one in the list

        private int _value;

        MetadataType(int value) {
            _value = value;
        }

        public int getMetadataType() {
            return _value;
        }

        public boolean isEqual(int metadataType) {
            return _value == metadataType;
        }
    }

    /**
     * Video Quality
     */
    public enum EStreamQuality {
        STREAM_QUALITY_UNKNOWN,
        STREAM_QUALITY_POOR,
        STREAM_QUALITY_FAIR,
        STREAM_QUALITY_GOOD,
        STREAM_QUALITY_EXCELLENT
    }

    /**
     * Zoom mode
     */
    public enum ZoomMode {
        ZOOM_NONE,
        ZOOM_WIDE
    }

    /**
     * Register the streaming service
     *
     * @param context - activity context
     */
    void register(Context context);

    /**
     * Inflates the view of a streaming service and saves
     * the reference to the base view in IStreamingService interface.
     *
     * @param layoutInflater
     * @param container
     */
    void createView(LayoutInflater layoutInflater, ViewGroup container);

    /**
     * Counterpart of createView: takes the streaming view out of its container and drops it.
     */
    void destroyView();

    /**
     * Set the inflated view of a streaming service from the host activity
     * and save the reference to the base view in IStreamingService interface.
     *
     * @param streamingView
     */
    void setFragmentView(View streamingView);

    /**
     * Returns inflated view of the streaming service
     */
    View getFragmentView();

    /**
     * Set the streaming type (Video type)
     *
     * @param contentType
     */
    void setVideoContentType(VideoContentType contentType);

    /**
     * Returns if video recording is supported
     *
     * @return true if recording is supported, false otherwise
     */
    boolean recordingSupported();

    /**
     * Returns if video player controls are supported
     *
     * @return true if controls is supported, false otherwise
     */
    boolean controlSupported();

    /**
     * Set supporting recording functionality
     *
     * @param isSupported
     */
    void setRecordingSupported(boolean isSupported);

    /**
     * Set supporting player control functionality
     *
     * @param isSupported
     */
    void setControlSupported(boolean isSupported);

    /**
     * Starts streaming the content described by extras, whose entries use the ID_* intent keys
     * above, from atOffset.
     */
    void startStreamingAtOffset(Context context, Bundle extras, long atOffset);

    /**
     * Check connection to streaming server
     *
     * @return true if connetion to streaming server is up, false otherwise
     */
    boolean isConnectionAvailable();

    /**
     * Check if streaming is in progress
     *
     * @return true if player if playing stream, false otherwise
     */
    boolean isPlaying();

    /**
     * Get the current time offset in streaming progress.
     *
     * @return current offset time in stream in milliseconds
     */
    long getCurrentOffset();

    /**
     * Stops streaming
     */
    void stopStreaming();

    /**
     * Stops streaming
     */
    void stopStreamingAtOffset(long atOffset);

    /**
     * Notifies that the operation timer has expired
     */
    void operationTimeExpired(int expiredTime);

    /**
     * Pauses streaming
     */
    void pauseStreaming();

    /**
     * Pause streaming
     */
    void pauseStreamAtOffset(long atOffset);

    /**
     * Resumes streaming at last paused position (if any)
     */
    void resumeStreaming();

    /**
     * Resume streaming
     */
    void resumeStreamAtOffset(long atOffset);

    /**
     * Replays media content from beginning
     */
    void playAgain();

    /**
     * Seeks to specific time offset in media content
     */
    void seekToOffset(long offsetMillis);

    /**
     * Check if entitlement is required
     */
    boolean isEntitlementRequired();

    /**
     * Sends stop streaming with the given status
     */
    void sendStopStreamingWithStatus(String status, String drmType);

    /**
     * Get the media content duration
     */
    int getDuration();

    /**
     * Update the stream rectangle
     */
    void updateStreamRect(Rect streamRect);

    /**
     * Update the current showing
     */
    void updateShowing(long offSetMillis);

    /**
     * Zoom-in player screen into streamed media
     */
    void setZoomMode(ZoomMode zoomMode);

    /**
     * Check if the stream is at its end
     */
    boolean isAtTheEnd();

    /**
     * Check if stream and device geo restrictions match
     *
     * @return true if match false otherwise
     */
    boolean validateGeoRestrictions();

    /**
     * Passes an Android configuration change, such as rotation, on to the player.
     */
    void configurationChanged(Configuration config);

    /**
     * Getter for current showing
     *
     * @return IShowingBase object
     */
    IShowingBase getCurrentShowing();

    /**
     * Returns current preferred language
     *
     * @return Preferred language
     */
    String getPreferredLanguage();

    /**
     * Sets current preferred language
     *
     * @param language
     */
    void setPreferredLanguage(Language language);

    /**
     * Returns list of available languages.
     *
     * @return List of languages.
     */
    List<Language> getAvailableLanguages();

    /**
     * Returns preferred closed caption currently in use.
     *
     * @return Closed Caption.
     */
    String getPreferredClosedCaption();

    /**
     * Sets preferred closed caption currently in use.
     *
     * @param closedCaption
     */
    void setPreferredClosedCaption(String closedCaption);

    /**
     * Returns list of available Closed Captions.
     *
     * @return List of Closed Captions.
     */
    List<String> getAvailableClosedCaptions();

    /**
     * Get current streaming quality
     */
    EStreamQuality streamingQuality();

    /**
     * Get current stream's info
     */

    Collection<String> getDebugInfo();

    /**
     * Get current player events
     */
    Collection<String> getDebugEvents();

    /**
     * Get validation for stream vs settop capabilities
     */
    boolean canStreamStation(IStationBase station);

    /**
     * Get validation for stream vs settop capabilities
     */
    boolean canStreamShowing(IShowingBase showing);

    /**
     * Attach status listener to streaming status events
     */
    void attach(StatusEventListener listener);

    /**
     * Detach status listener from streaming status events
     */
    void detach(StatusEventListener listener);

    /**
     * Get drm type used with content
     */
    String getDrmType();

    /**
     * Get stream's language
     */
    String getStreamLanguage();

    /**
     * Get stream's closed caption
     */
    String getStreamClosedCaption();

    /**
     * Get current streaming player's library
     */
    LibraryType getLibraryType();

    /**
     * Registered with attach and removed with detach. The extras bundles use the KEY_* names
     * declared above.
     */
    public static interface StatusEventListener {
        void onStreamingStatus(EStreamStatus streamStatus, Bundle extras);

        void onServiceStatus(EStreamingServiceStatus serviceStatus, Bundle extras);

        void onControlStatus(EControlStatus controlStatus, Bundle extras);

        void onDebugEvent(EStreamingDebugInfoType infoType, String debugEvent);

        /**
         * Overloaded on String and ArrayList, so passing a bare null to onDebugEvent is ambiguous
         * and needs a cast to pick one.
         */
        void onDebugEvent(EStreamingDebugInfoType infoType, ArrayList<String> debugEvent);
    }
}
