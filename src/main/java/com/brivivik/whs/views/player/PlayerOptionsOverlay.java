/*
 * Shows the player's language and closed caption or subtitle choices as a top-right overlay built
 * on the filter options dialog, hiding the filter rows that do not apply. newInstance packs the
 * offset, lists and current selections into the arguments, onCreate turns them into fields, and
 * onCreateView builds the two rows, whose adapters share the overlay's lists. Picks go to a static
 * PlayerOptionsSelectionListener shared by all instances, which receives the overlay in
 * onActivityCreated. Once a streaming service is registered, its current data and later
 * control-status events refill the lists in place and refresh the labels. EAS statuses are
 * forwarded to the listener and close the overlay.
 */
package com.brivivik.whs.views.player;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.player.Language;
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.views.overlays.FilterOptionsOverlay;
import com.brivivik.whs.views.overlays.adapters.LanguageOptionsArrayAdapter;
import com.brivivik.whs.views.overlays.adapters.OptionsArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class PlayerOptionsOverlay extends FilterOptionsOverlay implements ITrackableView, IStreamingService.StatusEventListener {
    private static final String TAG = PlayerOptionsOverlay.class.getSimpleName();

    /**
     * Argument keys shared by newInstance and onCreate, so the value types must match on both
     * sides; KEY_SELECTED_LANGUAGE_INDEX, for example, is written with putString and read with
     * getString.
     */
    public static final String KEY_HEIGHT_ABOVE_COMPONENT = "key_height_above_component";
    public static final String KEY_AVAILABLE_LANGUAGES = "key_available_languages";
    public static final String KEY_AVAILABLE_CC_SUBTITLES = "key_available_cc_subtitles";
    public static final String KEY_SELECTED_LANGUAGE_INDEX = "key_selected_language_index";
    public static final String KEY_SELECTED_CC_SUBTITLE_INDEX = "key_selected_cc_subtitle_index";
    public static final String KEY_IS_MINIGUIDE_SUPPORTED_FOR_SHOWING = "key_is_miniguide_supported_for_showing";
    /**
     * onCreateDialog adds this to the dialog window's y position, pushing the top-anchored overlay
     * down by this many pixels.
     */
    private int _heightAboveComponent;
    /**
     * After onCreate assigns them, these lists are only cleared and refilled in place, because the
     * adapters created in onCreateView are given these same objects.
     */
    private ArrayList<Language> _availableLanguages = new ArrayList<Language>();
    private ArrayList<String> _availableClosedCaptionsOrSubtitles = new ArrayList<String>();
    /**
     * Decides whether the base layout's show_filter row is visible.
     */
    private boolean _isMiniGuideSupported;

    /**
     * Label for the current language, rewritten by populateLanguages and updateLanguageLabel.
     */
    private TextView _languageSelection;
    private LanguageOptionsArrayAdapter _languageAdapter;
    private View _languageView;

    /**
     * Label for the current caption or subtitle, rewritten by populateClosedCaptionsAndSubtitles
     * and updateCCLabel.
     */
    private TextView _ccSelection;
    private OptionsArrayAdapter _ccAdapter;
    private View _ccView;

    /**
     * Static, so one listener is shared by every instance: newInstance overwrites it, and
     * onDestroy may clear it for whichever instance is destroyed.
     */
    private static PlayerOptionsSelectionListener _mpListener;
    /**
     * Static close request: closeOverlay sets it, only newInstance clears it, and onResume acts on
     * it by dismissing the overlay.
     */
    private static boolean _needClose = false;
    /**
     * Positions into _availableLanguages and _availableClosedCaptionsOrSubtitles; onClick puts the
     * matching one on the clicked row before delegating to the base class.
     */
    private int _selectedLanguageIndex;
    private int _selectedClosedCaptionOrSubtitleIndex;

    /**
     * Does not dismiss anything right away; it only marks the request, which takes effect the next
     * time an overlay instance resumes.
     */
    public static void closeOverlay(){
        _needClose = true;
    }

    public PlayerOptionsOverlay() {
    }

    /**
     * selectedLanguageIso holds a language code matched against getIso3Language, not a position.
     * onCreate converts it to a position.
     */
    public static PlayerOptionsOverlay newInstance(int heightAboveComponent, ArrayList<Language> availableLanguages, String selectedLanguageIso, ArrayList<String> availableClosedCaptionsOrSubtitles, int selectedClosedCaptionOrSubtitleIndex, PlayerOptionsSelectionListener selectionListener, boolean isHd, boolean isStreaming,boolean isFavorite, boolean isMiniGuideSupported) {
        PlayerOptionsOverlay ret = new PlayerOptionsOverlay();
        Bundle b = new Bundle();
        b.putInt(KEY_HEIGHT_ABOVE_COMPONENT, heightAboveComponent);
        b.putParcelableArrayList(KEY_AVAILABLE_LANGUAGES, availableLanguages);
        b.putStringArrayList(KEY_AVAILABLE_CC_SUBTITLES, availableClosedCaptionsOrSubtitles);
        b.putString(KEY_SELECTED_LANGUAGE_INDEX, selectedLanguageIso);
        b.putInt(KEY_SELECTED_CC_SUBTITLE_INDEX, selectedClosedCaptionOrSubtitleIndex);
        // The favourite, HD and streaming flags use the base class's keys.
        b.putBoolean(BUNDLE_KEY_FAV, isFavorite);
        b.putBoolean(BUNDLE_KEY_HD, isHd);
        b.putBoolean(BUNDLE_KEY_STREAMING, isStreaming);
        b.putBoolean(KEY_IS_MINIGUIDE_SUPPORTED_FOR_SHOWING, isMiniGuideSupported);
        ret.setArguments(b);
        // The listener is kept in a static field rather than in the arguments, and any earlier
        // close request is cleared for the new overlay.
        _mpListener = selectionListener;
        _needClose = false;
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With null arguments every field keeps its default.
        Bundle b = getArguments();
        if (b != null) {

            if (b.containsKey(KEY_HEIGHT_ABOVE_COMPONENT)) {
                _heightAboveComponent = b.getInt(KEY_HEIGHT_ABOVE_COMPONENT);
            }

            if (b.containsKey(KEY_AVAILABLE_LANGUAGES)) {
                _availableLanguages = b.getParcelableArrayList(KEY_AVAILABLE_LANGUAGES);
            }

            // Must run after the language list is read, because the code is resolved against
            // _availableLanguages; with no list the loop sees the empty default and the index
            // stays 0.
            if (b.containsKey(KEY_SELECTED_LANGUAGE_INDEX)) {
                String currentlySelectedLanguageIso = b.getString(KEY_SELECTED_LANGUAGE_INDEX);
                _selectedLanguageIndex = findItemIndexInLanguageCollection(_availableLanguages, currentlySelectedLanguageIso);
            }

            // Unlike the language, the caption selection already arrives as a position and is
            // taken as given.
            if (b.containsKey(KEY_SELECTED_CC_SUBTITLE_INDEX)) {
                _selectedClosedCaptionOrSubtitleIndex = b.getInt(KEY_SELECTED_CC_SUBTITLE_INDEX);
            }

            if (b.containsKey(KEY_AVAILABLE_CC_SUBTITLES)) {
                _availableClosedCaptionsOrSubtitles = b.getStringArrayList(KEY_AVAILABLE_CC_SUBTITLES);
            }

            if (b.containsKey(KEY_IS_MINIGUIDE_SUPPORTED_FOR_SHOWING)) {
                _isMiniGuideSupported = b.getBoolean(KEY_IS_MINIGUIDE_SUPPORTED_FOR_SHOWING);
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // The base class supplies the dialog layout; this overlay's own rows are inflated
        // separately and appended into its containerFilters container.
        View baseView = super.onCreateView(inflater, container, savedInstanceState);
        View myView = inflater.inflate(R.layout.fragment_player_option, container, false);
        LinearLayout baseContainer = (LinearLayout) baseView.findViewById(R.id.containerFilters);
        baseContainer.addView(myView);

        // Hides the parts of the filter overlay that do not apply to player options; of the three,
        // only _guideView is null-checked.
        View headerView = baseView.findViewById(R.id.header_filter);
        headerView.setVisibility(View.GONE);
        _recordedTvOptions.setVisibility(View.GONE);
        if (_guideView != null)
            _guideView.setVisibility(View.GONE);


        // The streaming-only row appears only when both stored preference flags are true, and
        // either flag defaults to false when missing.
        boolean mobileStreamEnabled = MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_android", false);
        boolean mobileLiveStreamEnabled = MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_live", false);
        boolean shouldBeDisplayed = (mobileStreamEnabled && mobileLiveStreamEnabled);

        headerView = baseView.findViewById(R.id.streaming_only);
        if(shouldBeDisplayed) {
            headerView.setVisibility(View.VISIBLE);
        }
        else{
            headerView.setVisibility(View.GONE);
            // When the row is hidden, the inherited streaming-only flag is also forced off, so no
            // hidden toggle stays on.
            _isStreamingOnly = false;
        }

        headerView = baseView.findViewById(R.id.show_filter);
        headerView.setVisibility(_isMiniGuideSupported ? View.VISIBLE : View.GONE);

        TextView textView = (TextView) baseView.findViewById(R.id.cc_title);
        textView.setTextColor(BaseApplication.getBrandColor());
        textView = (TextView) baseView.findViewById(R.id.language_title);
        textView.setTextColor(BaseApplication.getBrandColor());
        // Both methods look up views inside baseView, so they must run after myView has been added
        // to it.
        initLanguages(baseView);
        initClosedCaptioning(baseView);
        return baseView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog ret = super.onCreateDialog(savedInstanceState);
        Window window = ret.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Anchors the dialog top-right with no dimming; the offset passed to newInstance then
        // moves it down from the top edge.
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        params.y += _heightAboveComponent;
        window.setAttributes(params);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return ret;
    }

    /**
     * The label starts at the first language, not at _selectedLanguageIndex, until
     * populateLanguages or a selection changes it. With a null or empty list the row is disabled
     * and gets no click listener here.
     */
    private void initLanguages(View parentView) {
        _languageSelection = (TextView) parentView.findViewById(R.id.current_language);
        _languageSelection.setTextColor(BaseApplication.getBrandColor());
        _languageAdapter = new LanguageOptionsArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, _availableLanguages);
        _languageView = parentView.findViewById(R.id.ll_languages);
        // The adapter and title go onto the row as tags, and onClick passes this row on to the
        // base class's onClick.
        _languageView.setTag(R.id.options_adapter_tag, _languageAdapter);
        _languageView.setTag(R.id.options_title_tag, getActivity().getResources().getString(R.string.player_options_title_language));
        if (_availableLanguages != null && _availableLanguages.size() > 0) {
            _languageSelection.setText(_availableLanguages.get(0).getDisplayName());
            _languageView.setOnClickListener(this);
        } else {
            _languageView.setEnabled(false);
        }
    }

    /**
     * Works like initLanguages, except that captions need at least two entries to be selectable; a
     * list with a single entry leaves the row disabled.
     */
    private void initClosedCaptioning(View parentView) {
        _ccSelection = (TextView) parentView.findViewById(R.id.current_closed_captioning);
        _ccSelection.setTextColor(BaseApplication.getBrandColor());
        _ccAdapter = new OptionsArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, _availableClosedCaptionsOrSubtitles);
        _ccView = parentView.findViewById(R.id.ll_closed_captioning);
        _ccView.setTag(R.id.options_adapter_tag, _ccAdapter);
        _ccView.setTag(R.id.options_title_tag, getActivity().getResources().getString(R.string.player_options_title_cc_sub));
        if (_availableClosedCaptionsOrSubtitles != null && _availableClosedCaptionsOrSubtitles.size() > 1) {
            _ccSelection.setText(_availableClosedCaptionsOrSubtitles.get(0));
            _ccView.setOnClickListener(this);
            _ccView.setEnabled(true);
        } else {
            _ccView.setEnabled(false);
        }
    }

    /**
     * Rows are told apart by view id, so both row fields must already be set by onCreateView. The
     * stored position is attached under options_list_selected_pos_tag before the base class
     * handles the click.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == _languageView.getId()) {
            v.setTag(R.id.options_list_selected_pos_tag, _selectedLanguageIndex);
        } else if (v.getId() == _ccView.getId()) {
            v.setTag(R.id.options_list_selected_pos_tag, _selectedClosedCaptionOrSubtitleIndex);
        }
        super.onClick(v);
    }

    /**
     * Lists are told apart by adapter identity. The listener gets the picked item first, then the
     * label is recomputed from the streaming service, and finally the base class handles the
     * click.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getAdapter() == _languageAdapter) {
            if(_mpListener != null)
                _mpListener.onLanguageSelected(_availableLanguages.get(position));
            updateLanguageLabel(position);
        } else if (parent.getAdapter() == _ccAdapter) {
            if(_mpListener != null)
                _mpListener.onCloseCaptionOrSubtitleSelected(position, _availableClosedCaptionsOrSubtitles.get(position));
            updateCCLabel(position);
        }
        super.onItemClick(parent, view, position, id);
    }

    /**
     * On phones the hosting activity must be the filter listener. Otherwise the target fragment is
     * used if one is set, and nothing is assigned if it is not. A wrong type becomes a
     * ClassCastException that names the activity in both cases.
     */
    @Override
    public void onAttach(Activity activity) {
        Log.i(TAG, "onAttach");
        super.onAttach(activity);
        try {
            if (MoxiDefaults.defaults().isPhone()) {
                _filterOptionsListener = (FilterOptionsListener) activity;
            } else {
                Fragment parent = getTargetFragment();
                if (parent != null)
                    _filterOptionsListener = (FilterOptionsListener) parent;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FilterOptionsListener");
        }
    }

    @Override
    public void onDestroy() {
        // The close callback and the clearing of both lists happen only when a listener exists and
        // both lists are non-null.
        if (_mpListener != null && _availableClosedCaptionsOrSubtitles != null && _availableLanguages != null) {
            _mpListener.onCloseDialog();
            _availableClosedCaptionsOrSubtitles.clear();
            _availableLanguages.clear();
        }
        // kept while an overlay activity is re-created, which needs it again
        if (getActivity() == null || !getActivity().isChangingConfigurations())
            _mpListener = null;
        super.onDestroy();
    }

    @Override
    public void dismissOptions(){
        // Tells the listener the dialog is closing, then lets the base class dismiss it; the EAS
        // path skips this by calling the base method directly.
        _mpListener.onCloseDialog();
        super.dismissOptions();
    }

    @Override
    public String getOverlayTitle() {
        return getString(R.string.player_options_title);
    }

    @Override
    public String getTrackerIdentity() {
        // Fixed identifier reported through ITrackableView.
        return "player.header.options";
    }

    @Override
    public int getLayout() {
        // Base layout whose containerFilters view receives fragment_player_option in onCreateView.
        return R.layout.options_filter;
    }

    /**
     * Callbacks from this overlay: selections come from onItemClick, closing from dismissOptions
     * and onDestroy, the overlay itself from onActivityCreated, and EAS control statuses arrive as
     * their numeric code.
     */
    public interface PlayerOptionsSelectionListener {
        void onLanguageSelected(Language language);

        void onCloseCaptionOrSubtitleSelected(int position, String closedCaptionOrSubtitle);

        void onCloseDialog();

        void onPlayerOptionsFragmentAttached(PlayerOptionsOverlay playerOptionsOverlay);
        void onEASeventHappened(int status, Bundle bundle);
    }

    /**
     * Only onControlStatus reacts to the streaming service; this and the other status and debug
     * callbacks are empty.
     */
    @Override
    public void onStreamingStatus(IStreamingService.EStreamStatus status, Bundle bundle) {

    }

    /**
     * Stays null until registerStreamingService; the populate and label-update methods read
     * preferred values from it, so it must be registered before selections are made.
     */
    IStreamingService _streamingService = null;

    @Override
    public void onServiceStatus(IStreamingService.EStreamingServiceStatus status, Bundle bundle) {

    }

    @Override
    public void onDebugEvent(IStreamingService.EStreamingDebugInfoType type, String bundle) {

    }

    @Override
    public void onDebugEvent(IStreamingService.EStreamingDebugInfoType type, ArrayList<String> bundle) {

    }

    /**
     * A null service is ignored. Otherwise the overlay subscribes for status events and fills both
     * lists at once from the service's current data, so the views and adapters from onCreateView
     * must already exist.
     */
    public void registerStreamingService(IStreamingService ss){
        if(ss != null){
            _streamingService = ss;
            _streamingService.attach(this);
            populateClosedCaptionsAndSubtitles(_streamingService.getAvailableClosedCaptions());
            populateLanguages(_streamingService.getAvailableLanguages());
        }
    }

    /**
     * Refills the shared list in place, then selects the service's preferred caption, falling back
     * to 0 when it is absent. For example, entries Off, CC1, CC2 with preferred CC2 give index 2
     * and label CC2. Unlike initClosedCaptioning, the label follows the preferred entry rather
     * than the first one.
     */
    private void populateClosedCaptionsAndSubtitles(List<String> availableClosedCaptions) {
        _availableClosedCaptionsOrSubtitles.clear();
        _availableClosedCaptionsOrSubtitles.addAll(availableClosedCaptions);
        _selectedClosedCaptionOrSubtitleIndex = findItemIndexInCollection(availableClosedCaptions, _streamingService.getPreferredClosedCaption());
        if (_availableClosedCaptionsOrSubtitles != null && _availableClosedCaptionsOrSubtitles.size() > 1) {
            _ccSelection.setText(_availableClosedCaptionsOrSubtitles.get(_selectedClosedCaptionOrSubtitleIndex));
            _ccView.setOnClickListener(this);
            _ccView.setEnabled(true);
        } else {
            _ccView.setEnabled(false);
        }
        _ccAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the position of the first equal entry, or 0 when there is none, so an unknown value
     * selects the first entry; looking for CC3 in Off, CC1 gives 0.
     */
    private int findItemIndexInCollection(List<String> collection, String itemToFind) {
        int result = collection.indexOf(itemToFind);
        return result > -1? result: 0;
    }

    /**
     * Compares ISO3 codes ignoring case and keeps scanning, so the last match wins: searching eng,
     * spa, ENG for eng gives 2. No match, a null code or an empty list gives 0.
     */
    private int findItemIndexInLanguageCollection(List<Language> collection, String itemToFind) {
        int result = 0;
        for(int i=0; i< collection.size(); ++i){
            if(collection.get(i).getIso3Language().equalsIgnoreCase(itemToFind))
                result = i;
        }
        return result;
    }

    /**
     * Refills the list in place like the caption version, but updates only the label and adapter;
     * the row's enabled state and click listener stay as initLanguages left them.
     */
    private void populateLanguages(List<Language> availableLanguages) {
        _availableLanguages.clear();
        _availableLanguages.addAll(availableLanguages);
        _selectedLanguageIndex = findItemIndexInLanguageCollection(availableLanguages, _streamingService.getPreferredLanguage());
        if (_availableLanguages != null && _availableLanguages.size() > 0) {
            _languageSelection.setText(_availableLanguages.get(_selectedLanguageIndex).getDisplayName());
        }
        _languageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Hands this overlay to the shared listener once the hosting activity exists.
        super.onActivityCreated(savedInstanceState);
        if(_mpListener != null)
            _mpListener.onPlayerOptionsFragmentAttached(this);
    }

    @Override
    public void onControlStatus(IStreamingService.EControlStatus status, Bundle b) {
        // Events that arrive while detached are dropped, because the populate methods touch views.
        // The loaded statuses refill a list from the bundle, and a missing list is ignored. The
        // four EAS statuses are forwarded and close the overlay; any other status does nothing.
        if(getActivity() != null) {
            if (IStreamingService.EControlStatus.CONTROL_STATUS_LANGUAGE_LOADED == status) {
                ArrayList<Language> languages = b.getParcelableArrayList("key_ss_languages");
                if(languages != null)
                    populateLanguages(languages);
            } else if (IStreamingService.EControlStatus.CONTROL_STATUS_CLOSED_CAPTIONS_LOADED == status) {
                ArrayList<String> ccsub = b.getStringArrayList("key_ss_cc_and_subtitle");
                if(ccsub != null)
                    populateClosedCaptionsAndSubtitles(ccsub);
            } else if (IStreamingService.EControlStatus.EAS_ALERT_TYPE_MESSAGE == status) {
                sendNotificationEAStoListener(status, b);
            } else if (IStreamingService.EControlStatus.EAS_ALERT_TYPE_MESSAGE_STOP == status) {
                sendNotificationEAStoListener(status, b);
            } else if (IStreamingService.EControlStatus.EAS_ALERT_TYPE_FORCED_TUNE == status) {
                sendNotificationEAStoListener(status, b);
            } else if (IStreamingService.EControlStatus.EAS_ALERT_TYPE_FORCED_TUNE_STOP == status) {
                sendNotificationEAStoListener(status, b);
            }
        }
    }

    private void sendNotificationEAStoListener(IStreamingService.EControlStatus status, Bundle b) {
        // Calls the base dismissOptions directly, so on this path the listener gets
        // onEASeventHappened but not onCloseDialog.
        _mpListener.onEASeventHappened(status.getStatus(), b);
        super.dismissOptions();
    }

    private void updateCCLabel(int index){
        // The index argument is overwritten: the label follows the service's preferred caption and
        // changes only when that maps to a position other than the stored one.
        String selectedCCT = _streamingService.getPreferredClosedCaption();
        index = findItemIndexInCollection(_availableClosedCaptionsOrSubtitles, selectedCCT);
        if (_selectedClosedCaptionOrSubtitleIndex != index) {
            _selectedClosedCaptionOrSubtitleIndex = index;
            _ccSelection.setText(_availableClosedCaptionsOrSubtitles.get(index));
        }
    }

    private void updateLanguageLabel(int index){
        // As with captions, the clicked position is ignored here. The service's preferred language
        // code is looked up again, and the stored index and label change only when the result
        // differs.
        String selectedLanguage = _streamingService.getPreferredLanguage();
        index = findItemIndexInLanguageCollection(_availableLanguages, selectedLanguage);
        if (_selectedLanguageIndex != index) {
            _selectedLanguageIndex = index;
            _languageSelection.setText(_availableLanguages.get(index).getDisplayName());
        }
    }

    @Override
    public void onResume(){
        // Applies a pending closeOverlay request. The static flag is not cleared here, so any
        // instance that resumes before the next newInstance is dismissed as well.
        if(_needClose)
            dismissAll();
        super.onResume();
    }
}
