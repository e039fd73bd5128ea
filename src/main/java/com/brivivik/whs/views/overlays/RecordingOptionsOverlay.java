/*
 * Overlay fragment that lets the user edit DVR recording options through up to five spinners:
 * start, stop and keep, plus episode limit and accept for series options. The host activity gets
 * the result. A RecordingOptionsParcel in the fragment arguments is unpacked into fields in
 * onCreate. onCreateView then builds only the spinner rows allowed by the _display bit mask,
 * hiding the others and leaving their fields null. When the update button is clicked, onClick
 * copies each shown spinner's position into _newOptions, and save removes the overlay and passes
 * new and original options to the OnRecordingOptionsChangeListener captured in onAttach.
 */
package com.brivivik.whs.views.overlays;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.recordings.DVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesOptions;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.util.ColorizeBrandColorHelper;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.overlays.adapters.RecordingOptionsSpinnerAdapter;
import com.brivivik.whs.views.utils.RecordingOptionsParcel;
import com.brivivik.whs.widgets.ProgramImage;

public class RecordingOptionsOverlay extends DetailsOverlay implements View.OnClickListener,
        ITrackableView {
    /** tag for logging */
    private static final String TAG = "RecordingOptionsOverlay";

    /**
     * Bit values for the _display mask. -1 has every bit set, so each flag test in onCreateView
     * passes and every row is shown. For example, a mask of FLAG_START | FLAG_KEEP = 1 | 4 = 5
     * shows the start and keep rows and hides stop, limit and accept.
     */
    public static final int DVROPTIONS_DISPLAY_ALL = -1;
    public static final int DVROPTIONS_DISPLAY_FLAG_START = (1 << 0);
    public static final int DVROPTIONS_DISPLAY_FLAG_STOP = (1 << 1);
    public static final int DVROPTIONS_DISPLAY_FLAG_KEEP = (1 << 2);
    public static final int DVROPTIONS_DISPLAY_FLAG_LIMIT = (1 << 3);
    public static final int DVROPTIONS_DISPLAY_FLAG_ACCEPT = (1 << 4);
    public static final int DVROPTIONS_DISPLAY_FLAG_TIMES = (1 << 5);
    public static final int DVROPTIONS_DISPLAY_FLAG_PRIORITY = (1 << 6);

    public static final String DVROPTIONS_KEY_ORIGINAL = "original_options";
    public static final String DVROPTIONS_KEY_COPY = "editing_copy";
    public static final String DVROPTIONS_KEY_DISPLAY = "display_flags";
    public static final String DVROPTIONS_KEY_TITLE = "title";
    public static final String DVROPTIONS_KEY_TIMES = "time_slots";
    public static final String DVROPTIONS_KEY_SAVE = "save_title";

    public static final String DVROPTIONS_KEY_PROGRAM_ART_URL = "program_art_url";

    private static final String BUNDLE = "bundle";

    private TextView _headerTitle;

    private IDVRRecordingOptions _options;
    private IDVRRecording _recording;
    private int _display;
    private String _title;
    private String _saveTitle;
    /**
     * When true, spinner edits go to the value returned by DVRRecordingOptions.optionsFromOptions
     * rather than straight into _options; see onCreateView.
     */
    private boolean _editCopy;
    private Spinner _startSpinner;
    private Spinner _stopSpinner;
    private Spinner _keepSpinner;
    private Spinner _episodeLimitSpinner;
    private Spinner _acceptsSpinner;
    private String _programTmsid;
    /**
     * Ordinal of an IDVRRecording.DVRShowingStatus constant, turned back into the enum in
     * onCreateView, so it must be a valid index into values().
     */
    private int _recordingStatusOrdinal;
    private Button _updateButton;
    /**
     * Target of every spinner write in onClick. It is _options itself unless _editCopy is set, in
     * which case it is whatever optionsFromOptions returned.
     */
    private IDVRRecordingOptions _newOptions;
    /**
     * Set to _options in onCreateView and passed unchanged to the listener as the original. When
     * _editCopy is false it is the same object as _newOptions, so the listener receives the edited
     * object in both arguments.
     */
    private IDVRRecordingOptions _originalOptions;
    /**
     * Host activity cast in onAttach; save calls it, so the overlay must be attached before the
     * update button fires.
     */
    private OnRecordingOptionsChangeListener _callBack;

    /**
     * Stores the parcel in the argument bundle under BUNDLE, where onCreate reads it back. Without
     * these arguments every field here keeps its default value.
     */
    public static RecordingOptionsOverlay newInstance(
            RecordingOptionsParcel recordingOptionsBundle) {
        RecordingOptionsOverlay fragment = new RecordingOptionsOverlay();
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE, recordingOptionsBundle);
        fragment.setArguments(args);
        return fragment;
    }

    // For the capsule
    @Override
    public IDVRRecording getRecording() {
        return _recording;
    }

    // For the capsule
    @Override
    public void setRecording(IDVRRecording _recordingInterface) {
        // Ignores the given recording; _recording is only set from the arguments in onCreate.
        return;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {

            RecordingOptionsParcel rec = (RecordingOptionsParcel) args.getParcelable(BUNDLE);
            _programTmsid = rec._programTmsid;
            _recordingStatusOrdinal = rec._recordingStatus;
            _title = rec._title;
            _saveTitle = rec._saveTitle;
            _display = rec._visibleOptions;
            _editCopy = rec._editCopy;
            _options = rec._options;
            _recording = rec._recording;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Reset on every view creation, so with _editCopy a new value is derived from _options
        // each time the view is rebuilt.
        _originalOptions = _options;
        _newOptions = null;

        if (_editCopy) {
            _newOptions = DVRRecordingOptions.optionsFromOptions(_options);
        } else {
            _newOptions = _options;
        }

        // Each row is shown only if its bit is set in _display. The stored offset is turned into a
        // spinner position by toIndex, and a hidden row leaves its spinner null so onClick skips
        // that option.
        if ((_display & DVROPTIONS_DISPLAY_FLAG_START) != 0) {
            _startSpinner = setupSpinner(v,
                                         R.id.options_start_spinner,
                                         R.array.pref_dvr_recording_default_start,
                                         IDVRRecordingOptions.DVRRecordingStartOption.toIndex(_newOptions.getStartOffset()));
        } else {
            hideSpinnerRow(v, R.id.options_start_tr);
            _startSpinner = null;
        }

        if ((_display & DVROPTIONS_DISPLAY_FLAG_STOP) != 0) {
            _stopSpinner = setupSpinner(v,
                                        R.id.options_stop_spinner,
                                        R.array.pref_dvr_recording_default_stop,
                                        IDVRRecordingOptions.DVRRecordingStopOption.toIndex(_newOptions.getStopOffset()));
        } else {
            hideSpinnerRow(v, R.id.options_stop_tr);
            _stopSpinner = null;
        }

        if ((_display & DVROPTIONS_DISPLAY_FLAG_KEEP) != 0) {
            _keepSpinner = setupSpinner(v,
                                        R.id.options_keep_spinner,
                                        R.array.pref_dvr_recording_default_keep,
                                        IDVRRecordingOptions.DVRRecordingKeepOption.toIndex(_newOptions.getKeep()));
        } else {
            hideSpinnerRow(v, R.id.options_keep_tr);
            _keepSpinner = null;
        }

        _headerTitle = (TextView) v.findViewById(R.id.header_title);
        // Limit and accept rows apply only to series options. For any other options type both rows
        // are hidden whatever _display says, which also keeps onClick from casting a non-series
        // object to IDVRSeriesOptions.
        if (_newOptions instanceof IDVRSeriesOptions) {
            _headerTitle.setText(getString(R.string.recording_options_label_series));

            // On phones the header text is hidden, and the same label goes into a custom action
            // bar view whose back control pops the back stack.
            if (MoxiDefaults.defaults().isPhone()) {
                // Hide the Top Title
                _headerTitle.setVisibility(View.GONE);

                // Use a custom custom action bar layout to replace the defaulted one
                int layoutId = R.layout.custom_action_bar_layout;
                LayoutInflater mInflater = LayoutInflater.from(getActivity());
                View customActionBar = mInflater.inflate(layoutId, null);
                // Add the Label for the action bar
                TextView back = (TextView) customActionBar.findViewById(R.id.overlay_back);
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popBackStack(true);
                    }
                });
                TextView title = (TextView) customActionBar.findViewById(R.id.overlay_title);
                title.setText(R.string.recording_options_label_series);

                getActivity().getActionBar().setCustomView(customActionBar);
                getActivity().getActionBar().setDisplayShowCustomEnabled(true);
            }

            if ((_display & DVROPTIONS_DISPLAY_FLAG_LIMIT) != 0) {
                int ordinal = IDVRSeriesOptions.DVRSeriesLimitOption.toIndex(((IDVRSeriesOptions) _newOptions).getLimit());
                _episodeLimitSpinner = setupSpinner(v,
                                                    R.id.options_episode_limit_spinner,
                                                    R.array.pref_dvr_recording_default_episode_limits,
                                                    ordinal);
            } else {
                hideSpinnerRow(v, R.id.options_episode_limit_tr);
                _episodeLimitSpinner = null;
            }

            if ((_display & DVROPTIONS_DISPLAY_FLAG_ACCEPT) != 0) {
                // The accept spinner maps repeats to position 1 and no repeats to position 0;
                // onClick reverses this mapping.
                boolean isRepeating = ((IDVRSeriesOptions) _newOptions).getRepeats();
                _acceptsSpinner = setupSpinner(v,
                                               R.id.options_accepts_spinner,
                                               R.array.pref_dvr_recording_default_accept,
                                               isRepeating ? 1 : 0);
            } else {
                hideSpinnerRow(v, R.id.options_accepts_tr);
                _acceptsSpinner = null;
            }
        } else {
            _headerTitle.setText(getString(R.string.recording_options_label_episode));
            // Same phone action bar setup as the series branch, labelled for a single episode.
            if (MoxiDefaults.defaults().isPhone()) {
                // Hide the Top Title
                _headerTitle.setVisibility(View.GONE);

                // Use a custom custom action bar layout to replace the defaulted one
                int layoutId = R.layout.custom_action_bar_layout;
                LayoutInflater mInflater = LayoutInflater.from(getActivity());
                View customActionBar = mInflater.inflate(layoutId, null);
                // Add the Label for the action bar
                TextView back = (TextView) customActionBar.findViewById(R.id.overlay_back);
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popBackStack(true);
                    }
                });
                TextView title = (TextView) customActionBar.findViewById(R.id.overlay_title);
                title.setText(R.string.recording_options_label_episode);

                getActivity().getActionBar().setCustomView(customActionBar);
                getActivity().getActionBar().setDisplayShowCustomEnabled(true);
            }

            hideSpinnerRow(v, R.id.options_episode_limit_tr);
            _episodeLimitSpinner = null;

            hideSpinnerRow(v, R.id.options_accepts_tr);
            _acceptsSpinner = null;
        }

        // _capsuleTitle is a superclass field; it is filled only when the layout contains the
        // title view, using getTitle with its fallback text.
        _capsuleTitle = (TextView) v.findViewById(R.id.fragment_title_tv);
        if (_capsuleTitle != null) {
            _capsuleTitle.setText(getTitle());
        }

        _updateButton = (Button) v.findViewById(R.id.options_update_btn);
        // A null or empty save title keeps the button text from the layout.
        if (!TextUtils.isEmpty(_saveTitle)) {
            _updateButton.setText(_saveTitle);
        }
        _updateButton.setOnClickListener(this);

        _programImage = (ProgramImage) v.findViewById(R.id.ProgramImage);
        _capsuleFlagImageView = (ImageView) v.findViewById(R.id.iv_showing_flag);
        _capsuleStatusImageView = (ImageView) v.findViewById(R.id.iv_showing_status);
        _recordingStatus = (RelativeLayout) v.findViewById(R.id.recording_status);

        if (_programImage != null) {
            _programImage.setProgramId(_programTmsid);
        }
        if (_recordingStatus != null) {
            _recordingStatus.setVisibility(View.VISIBLE);
        }

        // Converts the parceled ordinal back to the enum; for example, ordinal 0 selects the first
        // DVRShowingStatus constant.
        configureCapsuleStatus(IDVRRecording.DVRShowingStatus.values()[_recordingStatusOrdinal]);

        // Label colouring with the brand colour happens only when the device is not a phone.
        if (!MoxiDefaults.defaults().isPhone()) {
            initLabels(v);
        }

        return v;
    }

    private void initLabels(View view) {
        ColorizeBrandColorHelper.setBrandColorText(R.id.start_label, view);
        ColorizeBrandColorHelper.setBrandColorText(R.id.stop_label, view);
        ColorizeBrandColorHelper.setBrandColorText(R.id.keep_label, view);
        ColorizeBrandColorHelper.setBrandColorText(R.id.episode_limit_label, view);
        ColorizeBrandColorHelper.setBrandColorText(R.id.accept_label, view);

    }

    /**
     * Captures the host activity as the listener. A host that does not implement the interface
     * fails here with a ClassCastException naming the activity, instead of failing later in save.
     */
    @Override
    public void onAttach(Activity activity) {
        Log.i(TAG, "onAttach");

        super.onAttach(activity);

        try {
            _callBack = (OnRecordingOptionsChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRecordingOptionsChangeListener");
        }
    }

    /**
     * Binds a spinner to a string array resource through RecordingOptionsSpinnerAdapter and
     * preselects selectedOption. The adapter is told the initial selection here and each later
     * selection through the item listener.
     */
    private Spinner setupSpinner(View v, int spinnerId, int optionsArrayId, int selectedOption) {
        Spinner dropDownSpinner = (Spinner) v.findViewById(spinnerId);

        RecordingOptionsSpinnerAdapter adapter = null;
        // Create an ArrayAdapter using the string array and a default spinner layout
        adapter = RecordingOptionsSpinnerAdapter.createFromResource(getActivity(),
                                                                    optionsArrayId,
                                                                    android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_checked);

        adapter.setInitialSelection(selectedOption);
        // Apply the adapter to the spinner
        dropDownSpinner.setAdapter(adapter);

        // A negative selectedOption skips setSelection, so the spinner stays on its default
        // position while the adapter still records the negative value as its initial selection.
        if (selectedOption >= 0) {
            dropDownSpinner.setSelection(selectedOption);
        }

        dropDownSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view,
                                       int position,
                                       long id) {
                ((RecordingOptionsSpinnerAdapter) (((Spinner) parent).getAdapter())).setCurrentSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        return dropDownSpinner;
    }

    /**
     * Hides a whole option row by id; the row must exist in the layout, because its visibility is
     * set without a null check.
     */
    private void hideSpinnerRow(View v, int rowId) {
        View row = v.findViewById(rowId);
        row.setVisibility(View.GONE);
    }

    /**
     * Copies every shown spinner's position into _newOptions through the matching fromIndex, then
     * saves only if the clicked view has the update button's id. Null spinners mark hidden rows
     * and leave their option untouched.
     */
    @Override
    public void onClick(View v) {
        if (_startSpinner != null) {
            int startIndex = _startSpinner.getSelectedItemPosition();
            _newOptions.setStartOffset(IDVRRecordingOptions.DVRRecordingStartOption.fromIndex(startIndex));
        }
        if (_stopSpinner != null) {
            int stopIndex = _stopSpinner.getSelectedItemPosition();
            _newOptions.setStopOffset(IDVRRecordingOptions.DVRRecordingStopOption.fromIndex(stopIndex));
        }
        if (_keepSpinner != null) {
            int keepIndex = _keepSpinner.getSelectedItemPosition();
            _newOptions.setKeep(IDVRRecordingOptions.DVRRecordingKeepOption.fromIndex(keepIndex));
        }

        if (_episodeLimitSpinner != null) {
            int limitIndex = _episodeLimitSpinner.getSelectedItemPosition();
            ((IDVRSeriesOptions) _newOptions).setLimit(IDVRSeriesOptions.DVRSeriesLimitOption.fromIndex(limitIndex));
        }

        if (_acceptsSpinner != null) {
            // Position 1 means repeats are accepted; any other position means they are not.
            boolean isRepeatingSelected = _acceptsSpinner.getSelectedItemPosition() == 1 ? true
                    : false;
            ((IDVRSeriesOptions) _newOptions).setRepeats(isRepeatingSelected);
        }

        if (v.getId() == _updateButton.getId()) {
            save();
        }
    }

    /**
     * Removes the overlay first, then reports new and original options to the host. It then logs a
     * usage event whose category is the stored active_tab value, or null if none is stored.
     */
    private void save() {
        removeOverlay(true);
        _callBack.onRecordingOptionsUpdated(_newOptions, _originalOptions);

        UsageTracker.getSharedTracker()
                .sendEventWithCategory(MoxiSharedPreferences.getInstance()
                                               .getString("active_tab", null),
                                       "dvroptions.overlay.save",
                                       null,
                                       null);
    }

    @Override
    public String getTitle() {
        // Falls back to the recording_options_title_show string when _title is null or empty.
        return !TextUtils.isEmpty(_title) ? _title : getString(R.string.recording_options_title_show);
    }

    /**
     * Implemented by the host activity; receives the edited options and the options the overlay
     * started with.
     */
    public static interface OnRecordingOptionsChangeListener {
        public void onRecordingOptionsUpdated(IDVRRecordingOptions newOptions,
                                              IDVRRecordingOptions originalOptions);
    }

    // ITrackableView Implementation
    @Override
    public String getTrackerIdentity() {
        return "dvroptions.overlay";
    }

    /**
     * The DVR update and message callbacks do nothing here; of the heed callbacks, only the
     * parental controls one acts, by calling removeAllOverlays.
     */
    @Override
    public void heedDVRUpdate() {
    }

    @Override
    public String activityTextForRecording(IDVRRecording rec) {
        return null;
    }

    @Override
    public void heedParentalControlsStatus() {
        removeAllOverlays();
    }

    @Override
    public IShowingBase getShowing() {
        return null;
    }

    @Override
    public void heedMessageAdd() {
    }

    @Override
    public void heedMessageRemove() {
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_recording_options;
    }

}
