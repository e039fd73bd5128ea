/*
 * Declares only string constants, which Java makes public, static and final, naming events across
 * accounts, URL downloads, EPG, VOD, messages, guide, DVR, streaming devices, settings and the app
 * lifecycle, plus a few values such as asset, correlation, showing and station ids. The interface
 * has no methods, so it is one shared place for these strings. Code that compares them matches on
 * exact text, so each value has to keep its spelling and stay distinct from the others.
 */
package com.brivivik.whs.model;

public interface IBroadcastManager {
    String PLAYER_WILL_EXIT = "player_will_exit";
    String FINISH_CLOSED_CAPTION_SETTINGS = "finish_closed_caption_settings";
    String CLOSED_CAPTION_SETTINGS_CHANGED = "closed_caption_settings_changed";
    String DEVELOPMENT_SETTINGS_CHANGED = "development_settings_changed";
    String IMAGE_LOADED = "image_loaded";
    /**
     * The value is plural, "images_reload", unlike the constant's name, so anything matching on
     * the literal must use that spelling.
     */
    String IMAGE_RELOAD = "images_reload";
    String ACCOUNT_FAILURE = "account.failure";
    String ACCOUNT_PREACTIVATE = "account.preactivate";
    String ACCOUNT_ACTIVATE = "account.activate";
    String ACCOUNT_DEAUTHORIZE = "account.deauthorize";
    String ACCOUNT_DEAUTHORIZED = "account.deauthorized";
    String ACCOUNT_REFRESH = "account.refresh";
    /**
     * This value has a dot after "url", while the other URL download values use underscores
     * throughout, so the group cannot be matched by one shared prefix.
     */
    String URL_DOWNLOAD_BEGIN = "url.download_begin";
    String URL_DOWNLOAD_COMPLETE = "url_download_complete";
    String URL_DOWNLOAD_CANCEL = "url_download_cancel";
    String URL_DOWNLOAD_TIMEOUT = "url_download_timeout";
    /**
     * The value uses a camel-case "k...Notification" form rather than the snake_case style of its
     * neighbours; refer to it through the constant rather than retyping it.
     */
    String URL_AUTHORIZATION_FAILED = "kAuthorizationFailedNotification";
    String MOXI_ACTIVATE = "moxi.activate";
    String MOXI_DEACTIVATE = "moxi.deactivate";
    String EPG_LOAD_COMPLETE = "epg_load_complete";
    String EPG_LOAD_FAILED = "epg_load_failed";
    String PROVIDER_INFO_RESPONSE_SUCCESS = "provider_info_response_success";
    String PROVIDER_INFO_RESPONSE_ERROR = "provider_info_response_error";
    String VOD_RENTALS_CHANGE = "vod_rentals_change";
    String VOD_ASSET_CHANGE = "vod_asset_change";
    String VOD_ASSET_UPDATE = "vod_asset_update";
    String VOD_BOOKMARK_CHANGE = "vod_bookmark_change";
    String VOD_BOOKMARK_UPDATE = "vod_bookmark_update";
    String VOD_CREDIT_CHANGE = "vod_credit_change";
    String VOD_CREDIT_UPDATE = "vod_credit_update";
    String VOD_RENTALS_UPDATE = "vod_rentals_update";
    String VOD_DB_LOAD_COMPLETE = "vod_db_load_complete";
    String VOD_SUBSCRIPTION_UPDATE = "vod_subscription_update";
    String VOD_SUBSCRIPTION_CHANGE = "vod_subscription_change";
    String VOD_LOAD_COMPLETE = "vod_load_complete";
    String VOD_LOAD_FAILED = "vod_load_failed";
    String VOD_EXTRA_ASSET_ID = "vod_asset_id";
    String MESSAGE_ADD = "message_add";
    String MESSAGE_REMOVE = "message_remove";
    String SETTING_LOADED = "setting_loaded";
    String GUIDE_RELOAD_CHANNELS = "guide_reload_channels";
    String GUIDE_RELOAD_CHANNEL_LIST = "guide_reload_channel_list";
    String GUIDE_RELOAD_ALL = "guide_reload_all";
    String MORE_LIKE_THIS_UPDATED = "more_like_this_updated";
    String MORE_LIKE_THIS_CORRELATION_ID = "more_like_this_correlation_id";
    String MOST_POPULAR_UPDATED = "most_popular_updated";
    String MOST_POPULAR_COUNTRY_CODE = "most_popular_country_code";
    String TUNE_CONFLICT_UPDATE = "tune_conflict_update";
    String TUNE_CONFLICT_SHOWING_ID = "conflict_showing_id";
    String REMOTE_CC_MESSAGE_COMPLETE = "remotecc_message_complete";
    String UPDATE_ITEM_MINIGUIDE = "update_item_miniguide";
    String VOD_APPCATALOG_UPDATED = "vod_appcatalog_updated";
    String CHANNEL_ATTRIBUTE_CHANGED = "channel_attribute_changed";
    String STREAMING_DEVICES_UPDATE = "streaming_devices_update";
    String STREAMING_DEVICES_UPDATE_ERROR = "streaming_devices_update_error";
    String MOXI_IP_UPDATED = "moxi_ip_updated";
    String MOXI_NAME_UPDATED = "moxi_name_updated";
    String MOXI_LINEUP_UPDATE = "moxi_lineup_update";
    String NEW_MSO_TERMS_OF_SERVICE = "new_mso_terms_of_service";
    String MOBILE_SETTINGS_LOADED = "mobile_settings_loaded";
    String PARENTAL_CONTROLS_STATUS = "parental_controls_status";
    String PARENTAL_CONTROLS_SETTINGS_CHANGED = "parental_controls_settings_changed";
    String TIME_FORMAT_CHANGED = "time_format_changed";
    String DVR_REQUEST_UPDATE = "dvr_request_update";
    String DVR_UPDATE = "dvr_update";
    String DVR_REQUEST_COMPLETE = "dvr_request_complete";
    String DVR_REFRESHING = "dvr_refreshing";
    /**
     * Two literals joined with + form a compile-time constant, so the value is exactly
     * "enter.background" and still works wherever a constant expression is required, such as a
     * switch case label.
     */
    String NOTIFICATION_BACKGROUND = "enter." + "background";
    String NOTIFICATION_FOREGROUND = "enter.foreground";
    String NOTIFICATION_NETWORK_CHANGE = "on_network_change";
    String NOTIFICATION_TO_CLOSE_ALL_OVERLAYS = "notification_to_close_all_overlays";
    String RETUNE_CHANNEL = "retune_channel";
    String MOXI_MWS_TEST = "moxi_mws_test";
    String DVR_TRANSCODER_UPDATE = "dvr_transcoder_update";
    String DVR_TRANSCODER_UPDATED = "dvr_transcoder_updated";
    String DVR_CONLICT = "dvr_conflict";
    String DVR_CONLICT_EXTRA_SCHEDULED_ACTION_ID = "scheduled_action_id";
    String IMAGE_EXTRA_STATION = "image_extra_station";
}
