package org.sqlite.app.customsqlite;

public final class R {

    public static final class string {
        private string() {}

        public static final int recording_options_btn_update_show = 0x7f0e0408;
        public static final int recording_options_label_accepts = 0x7f0e0409;
        public static final int recording_options_label_episode = 0x7f0e040a;
        public static final int recording_options_label_episode_limit = 0x7f0e040b;
        public static final int recording_options_label_keep = 0x7f0e040c;
        public static final int recording_options_label_series = 0x7f0e040d;
        public static final int recording_options_label_start = 0x7f0e040e;
        public static final int recording_options_label_stop = 0x7f0e040f;
        public static final int recording_options_title_series = 0x7f0e0410;
        public static final int recording_options_title_show = 0x7f0e0411;
        public static final int recordings_column_header_background_color_description = 0x7f0e0412;
        public static final int recordings_column_header_background_color_image = 0x7f0e0413;
        public static final int recordings_column_header_background_color_type = 0x7f0e0414;
        public static final int release_year_label = 0x7f0e0415;
        public static final int remote_disabled_label = 0x7f0e0416;
        public static final int remote_menu_label = 0x7f0e0417;
        public static final int remote_options_title = 0x7f0e0418;
        public static final int remote_tab_menu_gesture = 0x7f0e0419;
        public static final int remote_tab_menu_keyboard = 0x7f0e041a;
        public static final int remote_tab_menu_remote = 0x7f0e041b;
        public static final int remote_voice_prompt_label = 0x7f0e041c;
        public static final int remote_voice_unsupported_label = 0x7f0e041d;
        public static final int remotegotomws = 0x7f0e041e;
        public static final int remotegotomwspostbody = 0x7f0e041f;
        public static final int remotegotourl = 0x7f0e0420;
        public static final int repeats = 0x7f0e0421;
        public static final int resume_button_text = 0x7f0e0422;
        public static final int sd_filter_name = 0x7f0e0423;
        public static final int search_column_header_background_color_description = 0x7f0e0424;
        public static final int search_column_header_background_color_image = 0x7f0e0425;
        public static final int search_column_header_background_color_type = 0x7f0e0426;
        public static final int search_fav_label = 0x7f0e0427;
        public static final int search_filter_by_cast_and_crew = 0x7f0e0428;
        public static final int search_filter_by_keyword = 0x7f0e0429;
        public static final int search_filter_by_title = 0x7f0e042a;
        public static final int search_hd_label = 0x7f0e042b;
        public static final int search_input_hint = 0x7f0e042c;
        public static final int search_label_searching = 0x7f0e042d;
        public static final int search_more_matches_text = 0x7f0e042e;
        public static final int search_no_result = 0x7f0e042f;
        public static final int search_options_title = 0x7f0e0430;
        public static final int search_refine_text = 0x7f0e0431;
        public static final int search_result_count = 0x7f0e0432;
        public static final int search_result_episodes = 0x7f0e0433;
        public static final int search_sort_by_label = 0x7f0e0434;
        public static final int search_sorted_by_title = 0x7f0e0435;
        public static final int search_source_all = 0x7f0e0436;
        public static final int search_source_label = 0x7f0e0437;
        public static final int search_source_live_tv = 0x7f0e0438;
        public static final int search_source_on_demand = 0x7f0e0439;
        public static final int search_source_recorded_tv = 0x7f0e043a;
        public static final int select_provider = 0x7f0e043b;
        public static final int series_breadcrumb_base = 0x7f0e043c;
        public static final int series_episodes_breadcrumb_base = 0x7f0e043d;
        public static final int series_label = 0x7f0e043e;
        public static final int series_priorities_btn_save = 0x7f0e043f;
        public static final int series_priorities_info = 0x7f0e0440;
        public static final int series_priorities_title = 0x7f0e0441;
        public static final int series_recording_breadcrumb_base = 0x7f0e0442;
        public static final int series_recording_btn_options = 0x7f0e0443;
        public static final int series_recording_filter_all = 0x7f0e0444;
        public static final int series_recording_filter_recorded = 0x7f0e0445;
        public static final int series_recording_filter_scheduled = 0x7f0e0446;
        public static final int series_recording_label_loading_episodes = 0x7f0e0447;
        public static final int series_recording_label_no_episodes = 0x7f0e0448;
        public static final int series_recording_title = 0x7f0e0449;
        public static final int short_airings_label = 0x7f0e044a;
        public static final int show_airings_breadcrumb_base = 0x7f0e044b;
        public static final int show_breadcrumb_base = 0x7f0e044c;
        public static final int show_recording_breadcrumb_base = 0x7f0e044d;
        public static final int showing_overlay_audio_label = 0x7f0e044e;
        public static final int showing_overlay_back_button = 0x7f0e044f;
        public static final int showing_overlay_cast_and_crew_button = 0x7f0e0450;
        public static final int showing_overlay_cast_label = 0x7f0e0451;
        public static final int showing_overlay_crew_label = 0x7f0e0452;
        public static final int showing_overlay_description_label = 0x7f0e0453;
        public static final int showing_overlay_details_button = 0x7f0e0454;
        public static final int showing_overlay_divider = 0x7f0e0455;
        public static final int showing_overlay_episode_label = 0x7f0e0456;
        public static final int showing_overlay_episode_label_short = 0x7f0e0457;
        public static final int showing_overlay_length_label = 0x7f0e0458;
        public static final int showing_overlay_member_title = 0x7f0e0459;
        public static final int showing_overlay_minutes_label = 0x7f0e045a;
        public static final int showing_overlay_more_airings_button = 0x7f0e045b;
        public static final int showing_overlay_more_like_this_label = 0x7f0e045c;
        public static final int showing_overlay_season_label = 0x7f0e045d;
        public static final int showing_overlay_season_label_short = 0x7f0e045e;
        public static final int showing_overlay_social_button = 0x7f0e045f;
        public static final int showing_overlay_upcoming_episodes_label = 0x7f0e0460;
        public static final int startOffset = 0x7f0e0461;
        public static final int stationlogos_theme = 0x7f0e0462;
        public static final int stopOffset = 0x7f0e0463;
        public static final int syncing_device = 0x7f0e0464;
        public static final int syncing_never = 0x7f0e0465;
        public static final int syncing_now = 0x7f0e0466;
        public static final int tab_apps = 0x7f0e0467;
        public static final int tab_dashboard = 0x7f0e0468;
        public static final int tab_dvr = 0x7f0e0469;
        public static final int tab_guide = 0x7f0e046a;
        public static final int tab_more = 0x7f0e046b;
        public static final int tab_remote = 0x7f0e046c;
        public static final int tab_search = 0x7f0e046d;
        public static final int tab_settings = 0x7f0e046e;
        public static final int tab_vod = 0x7f0e046f;
        public static final int table_column_header_background_color_description = 0x7f0e0470;
        public static final int table_column_header_background_color_image = 0x7f0e0471;
        public static final int table_column_header_background_color_type = 0x7f0e0472;
        public static final int terms_of_use_accept = 0x7f0e0473;
        public static final int testmwsurl = 0x7f0e0474;
        public static final int theme = 0x7f0e0475;
        public static final int themes_default = 0x7f0e0476;
        public static final int today = 0x7f0e0477;
        public static final int trackpad_1_swipe_down = 0x7f0e0478;
        public static final int trackpad_1_swipe_left = 0x7f0e0479;
        public static final int trackpad_1_swipe_right = 0x7f0e047a;
        public static final int trackpad_1_swipe_up = 0x7f0e047b;
        public static final int trackpad_1_touch_1_tap = 0x7f0e047c;
        public static final int trackpad_2_swipe_down = 0x7f0e047d;
        public static final int trackpad_2_swipe_left = 0x7f0e047e;
        public static final int trackpad_2_swipe_right = 0x7f0e047f;
        public static final int trackpad_2_swipe_up = 0x7f0e0480;
        public static final int trackpad_2_touch_1_tap = 0x7f0e0481;
        public static final int trackpad_3_swipe_down = 0x7f0e0482;
        public static final int trackpad_3_swipe_left = 0x7f0e0483;
        public static final int trackpad_3_swipe_right = 0x7f0e0484;
        public static final int trackpad_3_swipe_up = 0x7f0e0485;
        public static final int trackpad_3_touch_1_tap = 0x7f0e0486;
        public static final int trackpad_gesture_1_header = 0x7f0e0487;
        public static final int trackpad_gesture_1_image = 0x7f0e0488;
        public static final int trackpad_gesture_1_text = 0x7f0e0489;
        public static final int trackpad_gesture_2_header = 0x7f0e048a;
        public static final int trackpad_gesture_2_image = 0x7f0e048b;
        public static final int trackpad_gesture_2_text = 0x7f0e048c;
        public static final int trackpad_gesture_3_header = 0x7f0e048d;
        public static final int trackpad_gesture_3_image = 0x7f0e048e;
        public static final int trackpad_gesture_3_text = 0x7f0e048f;
        public static final int trackpad_gesture_4_header = 0x7f0e0490;
        public static final int trackpad_gesture_4_image = 0x7f0e0491;
        public static final int trackpad_gesture_4_text = 0x7f0e0492;
        public static final int trackpad_gesture_5_header = 0x7f0e0493;
        public static final int trackpad_gesture_5_image = 0x7f0e0494;
        public static final int trackpad_gesture_5_text = 0x7f0e0495;
        public static final int trackpad_gesture_6_header = 0x7f0e0496;
        public static final int trackpad_gesture_6_image = 0x7f0e0497;
        public static final int trackpad_gesture_6_text = 0x7f0e0498;
        public static final int trackpad_gesture_7_header = 0x7f0e0499;
        public static final int trackpad_gesture_7_image = 0x7f0e049a;
        public static final int trackpad_gesture_7_text = 0x7f0e049b;
        public static final int trackpad_gesture_8_header = 0x7f0e049c;
        public static final int trackpad_gesture_8_image = 0x7f0e049d;
        public static final int trackpad_gesture_8_text = 0x7f0e049e;
        public static final int trackpad_gesture_header_header = 0x7f0e049f;
        public static final int trackpad_gesture_header_image = 0x7f0e04a0;
        public static final int trackpad_gesture_header_text = 0x7f0e04a1;
        public static final int trackpad_gesture_help_label = 0x7f0e04a2;
        public static final int unpairurl = 0x7f0e04a3;
        public static final int visible_stations_type_educational_access_notification = 0x7f0e04a5;
        public static final int visible_stations_type_government_access_notification = 0x7f0e04a6;
        public static final int visible_stations_type_local_access_notification = 0x7f0e04a7;
        public static final int visible_stations_type_music_notification = 0x7f0e04a8;
        public static final int visible_stations_type_ppv_notification = 0x7f0e04a9;
        public static final int visible_stations_type_untunable_notification = 0x7f0e04aa;
        public static final int visible_stations_type_vod_notification = 0x7f0e04ab;
        public static final int vod_appcatalog_failure_label = 0x7f0e04ac;
        public static final int vod_appcatalog_loading_label = 0x7f0e04ad;
        public static final int vod_category_all = 0x7f0e04ae;
        public static final int vod_category_my_rentals = 0x7f0e04af;
        public static final int vod_empty_list_label = 0x7f0e04b0;
        public static final int vod_expires_annotation = 0x7f0e04b1;
        public static final int vod_menu_back = 0x7f0e04b2;
        public static final int vod_menu_root = 0x7f0e04b3;
        public static final int vod_options_button_title = 0x7f0e04b4;
        public static final int vod_options_title = 0x7f0e04b5;
        public static final int vod_purchase_label = 0x7f0e04b6;
        public static final int vod_remove_label = 0x7f0e04b7;
        public static final int watch_button_text = 0x7f0e04b8;
        public static final int watch_on_device_button_text = 0x7f0e04b9;
    }

    public static final class xml {
        private xml() {}

        public static final int network_security_config = 0x7f110000;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] ArrisSlindingDrawer = { 0x7f040001, 0x7f040002, 0x7f040008, 0x7f04000d, 0x7f040024, 0x7f04002a, 0x7f040038 };
        public static final int ArrisSlindingDrawer_allowSingleTap = 0;
        public static final int ArrisSlindingDrawer_animateOnClick = 1;
        public static final int ArrisSlindingDrawer_bottomOffset = 2;
        public static final int ArrisSlindingDrawer_content = 3;
        public static final int ArrisSlindingDrawer_handle = 4;
        public static final int ArrisSlindingDrawer_orientation = 5;
        public static final int ArrisSlindingDrawer_topOffset = 6;

        public static final int[] ColorizedImageView = { 0x7f04000c };
        public static final int ColorizedImageView_colorizeColor = 0;

        public static final int[] CompoundButton = { 16843015 };
        public static final int CompoundButton_android_button = 0;

        public static final int[] DescriptiveListPreference = { 0x7f040015, 0x7f040017 };
        public static final int DescriptiveListPreference_entryImages = 0;
        public static final int DescriptiveListPreference_entrySummaries = 1;

        public static final int[] DragSortListView = {
            0x7f04000a, 0x7f04000b, 0x7f04000f, 0x7f040010, 0x7f040011, 0x7f040012,
            0x7f040014, 0x7f040020, 0x7f040021, 0x7f040022, 0x7f040028, 0x7f04002c,
            0x7f04002d, 0x7f04002e, 0x7f040033, 0x7f040034, 0x7f040039, 0x7f04003a
        };
        public static final int DragSortListView_click_remove_id = 0;
        public static final int DragSortListView_collapsed_height = 1;
        public static final int DragSortListView_drag_enabled = 2;
        public static final int DragSortListView_drag_handle_id = 3;
        public static final int DragSortListView_drag_scroll_start = 4;
        public static final int DragSortListView_drag_start_mode = 5;
        public static final int DragSortListView_drop_animation_duration = 6;
        public static final int DragSortListView_fling_handle_id = 7;
        public static final int DragSortListView_float_alpha = 8;
        public static final int DragSortListView_float_background_color = 9;
        public static final int DragSortListView_max_drag_scroll_speed = 10;
        public static final int DragSortListView_remove_animation_duration = 11;
        public static final int DragSortListView_remove_enabled = 12;
        public static final int DragSortListView_remove_mode = 13;
        public static final int DragSortListView_slide_shuffle_speed = 14;
        public static final int DragSortListView_sort_enabled = 15;
        public static final int DragSortListView_track_drag_sort = 16;
        public static final int DragSortListView_use_default_controller = 17;

        public static final int[] HorizontalListView = { 16842976, 16843049, 16843685, 0x7f04000e };
        public static final int HorizontalListView_android_fadingEdgeLength = 0;
        public static final int HorizontalListView_android_divider = 1;
        public static final int HorizontalListView_android_requiresFadingEdge = 2;
        public static final int HorizontalListView_dividerWidth = 3;

        public static final int[] LoadingSpinner = { 0x7f040035 };
        public static final int LoadingSpinner_text = 0;

        public static final int[] MoxiCheckBoxPreference = { 0x7f040004 };
        public static final int MoxiCheckBoxPreference_backgroundMoxiCheckBoxPreference = 0;

        public static final int[] MoxiListPreference = { 0x7f040016, 0x7f040018 };
        public static final int MoxiListPreference_entryImagesMoxiListPreference = 0;
        public static final int MoxiListPreference_entrySummariesMoxiListPreference = 1;

        public static final int[] MoxiPreferenceCategory = { 0x7f040007, 0x7f040027, 0x7f04002f, 0x7f040037 };
        public static final int MoxiPreferenceCategory_bottomMarging = 0;
        public static final int MoxiPreferenceCategory_leftMarging = 1;
        public static final int MoxiPreferenceCategory_rightMarging = 2;
        public static final int MoxiPreferenceCategory_topMarging = 3;

        public static final int[] MoxiSwitchPreference = { 0x7f040005 };
        public static final int MoxiSwitchPreference_backgroundMoxiSwitchPreference = 0;

        public static final int[] MultiSelectListPreference = { 0x7f040000 };
        public static final int MultiSelectListPreference_alertTitle = 0;

        public static final int[] PCLockChannelsDialogPreference = { 0x7f040006 };
        public static final int PCLockChannelsDialogPreference_backgroundPCLockChannelsDialogPreference = 0;

        public static final int[] PCStatusSwitchComponent = { 0x7f040003 };
        public static final int PCStatusSwitchComponent_backgoundPCStatusSwitchComponent = 0;

        public static final int[] RatingListPreference = { 0x7f04002b };
        public static final int RatingListPreference_ratingType = 0;

        public static final int[] RemoteButton = { 0x7f040009, 0x7f040023, 0x7f040025, 0x7f040026, 0x7f040029 };
        public static final int RemoteButton_buttonName = 0;
        public static final int RemoteButton_gotobutton = 1;
        public static final int RemoteButton_holdbutton = 2;
        public static final int RemoteButton_identity = 3;
        public static final int RemoteButton_mwsbutton = 4;

        public static final int[] ScrollView = { 0x7f04001f };
        public static final int ScrollView_fillViewport = 0;

        public static final int[] Theme = { 0x7f040019, 0x7f04001a, 0x7f04001b, 0x7f04001c, 0x7f04001d, 0x7f04001e };
        public static final int Theme_fastScrollOverlayPosition = 0;
        public static final int Theme_fastScrollPreviewBackgroundLeft = 1;
        public static final int Theme_fastScrollPreviewBackgroundRight = 2;
        public static final int Theme_fastScrollTextColor = 3;
        public static final int Theme_fastScrollThumbDrawable = 4;
        public static final int Theme_fastScrollTrackDrawable = 5;

        public static final int[] button_preference = { 0x7f040013, 0x7f040036, 0x7f04003b, 0x7f04003c };
        public static final int button_preference_drawableBackgroundFocused = 0;
        public static final int button_preference_titleTextColor = 1;
        public static final int button_preference_widgetText = 2;
        public static final int button_preference_widgetTextGravity = 3;
    }

    public static final class style {
        private style() {}
        public static final int ActionBar = 0x7f0f0000;
        public static final int ActionBarTitleText = 0x7f0f0001;
        public static final int ActionButton = 0x7f0f0002;
        public static final int AppBaseTheme = 0x7f0f0003;
        public static final int AppTheme = 0x7f0f0004;
        public static final int AppTheme_NoActionBar = 0x7f0f0005;
        public static final int AppTheme_NoTitleBar_FullScreen = 0x7f0f0006;
        public static final int AppTheme_Overlay = 0x7f0f0007;
        public static final int Button = 0x7f0f0008;
        public static final int ButtonSignIn = 0x7f0f000c;
        public static final int ButtonUnselected = 0x7f0f000d;
        public static final int Button_Pair = 0x7f0f0009;
        public static final int Button_Retry = 0x7f0f000a;
        public static final int Button_Sync = 0x7f0f000b;
        public static final int CopyrightBuildVersion = 0x7f0f000e;
        public static final int DatePickerDialog = 0x7f0f000f;
        public static final int DateTimePickerDialog = 0x7f0f0010;
        public static final int DeviderLineSeriesOverlay = 0x7f0f0011;
        public static final int EAS_message_text = 0x7f0f0012;
        public static final int EditText = 0x7f0f0013;
        public static final int EditTextPair = 0x7f0f0014;
        public static final int FilterClearButton = 0x7f0f0015;
        public static final int GroupedCapsuleCount = 0x7f0f0016;
        public static final int HeaderButton = 0x7f0f0017;
        public static final int InfoButton = 0x7f0f0018;
        public static final int InfoButton_Highlight = 0x7f0f0019;
        public static final int InputClearButton = 0x7f0f001a;
        public static final int ListSeparator = 0x7f0f001b;
        public static final int LockChannelsButton = 0x7f0f001c;
        public static final int MenuTextAppearance = 0x7f0f001d;
        public static final int OptionsOverlay = 0x7f0f001e;
        public static final int OptionsOverlayDivider = 0x7f0f001f;
        public static final int OptionsOverlayFrame = 0x7f0f0020;
        public static final int OptionsOverlaySubtitle = 0x7f0f0021;
        public static final int OptionsOverlayText = 0x7f0f0022;
        public static final int OptionsOverlayTitle = 0x7f0f0023;
        public static final int Overlay = 0x7f0f0024;
        public static final int OverlayButton = 0x7f0f0025;
        public static final int OverlayFixSize = 0x7f0f0026;
        public static final int OverlayItemsListLayout = 0x7f0f0027;
        public static final int OverlayList = 0x7f0f0028;
        public static final int OverlayListBase = 0x7f0f0029;
        public static final int OverlayMediaButton = 0x7f0f002a;
        public static final int OverlaySaveButton = 0x7f0f002b;
        public static final int OverlayTitle = 0x7f0f002c;
        public static final int OverlayWatchButton = 0x7f0f002d;
        public static final int RecordingCapsule = 0x7f0f002e;
        public static final int RemoteBackgroundControlView = 0x7f0f002f;
        public static final int RemoteBackgroundView = 0x7f0f0030;
        public static final int RemoteCenterCircleButton = 0x7f0f0031;
        public static final int RemoteCenterCircleControlButton = 0x7f0f0032;
        public static final int RemoteCircleButton = 0x7f0f0033;
        public static final int RemoteCircleControlButton = 0x7f0f0034;
        public static final int RemoteSpecialKeysLayout = 0x7f0f0035;
        public static final int RemoteSpecialKeysRowLayout = 0x7f0f0036;
        public static final int RemoteSquareButton = 0x7f0f0037;
        public static final int RemoteSquareControlButton = 0x7f0f0038;
        public static final int Segment = 0x7f0f0039;
        public static final int SegmentCenter = 0x7f0f003a;
        public static final int SegmentLeft = 0x7f0f003b;
        public static final int SegmentRight = 0x7f0f003c;
        public static final int SeriesRecordingOverlayActionsLayout = 0x7f0f003d;
        public static final int SeriesRecordingOverlayContentLayout = 0x7f0f003e;
        public static final int SeriesRecordingOverlayItemsLayout = 0x7f0f003f;
        public static final int ShowingCapsule = 0x7f0f0040;
        public static final int ShowingDetailText = 0x7f0f0041;
        public static final int ShowingEpisodeText = 0x7f0f0042;
        public static final int ShowingParentalLock = 0x7f0f0043;
        public static final int ShowingStatusImage = 0x7f0f0044;
        public static final int ShowingTitleText = 0x7f0f0045;
        public static final int SlidePanelDividerFlatDesing = 0x7f0f0046;
        public static final int SlidePanelDividerPanelFlatDesing = 0x7f0f0047;
        public static final int Spinner = 0x7f0f0048;
        public static final int SpinnerItem = 0x7f0f0049;
        public static final int StackedCapsuleStationLayout = 0x7f0f004a;
        public static final int StationButton = 0x7f0f004b;
        public static final int Switch = 0x7f0f004c;
        public static final int SwitchTextAppearance = 0x7f0f004d;
        public static final int TermsOfUseTextView = 0x7f0f004e;
        public static final int VODCategoryCapsule = 0x7f0f004f;
        public static final int VodLeafItemAsset = 0x7f0f0050;
        public static final int conflictDialogAnimation = 0x7f0f0051;
        public static final int myBackgroundStyle = 0x7f0f0052;
    }

}
