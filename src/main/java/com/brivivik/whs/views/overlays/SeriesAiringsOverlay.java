/*
 * Hosts a SeriesAiringsView inside the overlay and passes events between it and the overlay stack.
 * Each factory stores one of two argument sets: a program id with a showing id, or a series
 * recording id. onCreate reads the arguments, builds the view for that case and resolves the
 * program. onCreateView attaches the view, and onActivityCreated starts its data load. Update and
 * parental-control callbacks go to the view, and the view calls back through this class, its
 * OnFragmentEventListener, to push detail overlays or remove this one.
 */
package com.brivivik.whs.views.overlays;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.IGuideManager;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.util.usage.ITrackableView;

/**
 * Displays the series airings fragment in an overlay
 */

public class SeriesAiringsOverlay extends BaseOverlay implements ITrackableView, BaseFragment.OnFragmentEventListener {

    private SeriesAiringsView _seriesAiringsView;
    private String _programId;
    private String _showingId;
    private String _seriesRecordingId;
    private IProgramBase _program;

    private IDVRManager _dvr;
    private IGuideManager _guide;

    private static final String BUNDLE_KEY_PROGRAM_ID = "program_id";
    private static final String BUNDLE_KEY_SHOWING_ID = "showing_id";
    private static final String BUNDLE_KEY_RECORDING_ID = "recording_id";

    private Boolean _shouldRemove = false;

    /**
     * Arguments for the program path; showingId may be null, and fetchData then uses a start time
     * of 0.
     */
    public static SeriesAiringsOverlay newInstanceProgram(String programId, String showingId){
        SeriesAiringsOverlay fragment = new SeriesAiringsOverlay();

        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_PROGRAM_ID, programId);
        args.putString(BUNDLE_KEY_SHOWING_ID, showingId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Arguments for the recording path; no showing id is stored, so the later fetch passes a null
     * showing id.
     */
    public static SeriesAiringsOverlay newInstanceRecording(String recordingId){
        SeriesAiringsOverlay fragment = new SeriesAiringsOverlay();

        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_RECORDING_ID, recordingId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _dvr = DVRManager.getInstance();
        _guide = GuideManager.getInstance();

        Bundle args = getArguments();
        // Without arguments no view is built, so onCreateView adds nothing and onActivityCreated
        // skips the fetch.
        if(args != null) {
            if(args.containsKey(BUNDLE_KEY_PROGRAM_ID)) {
                _programId = args.getString(BUNDLE_KEY_PROGRAM_ID);
                _showingId = args.getString(BUNDLE_KEY_SHOWING_ID);
                _seriesAiringsView = new SeriesAiringsView(getActivity(), _programId, _showingId, this);
                _program = _guide.programWithID(_programId);
            }

            if(args.containsKey(BUNDLE_KEY_RECORDING_ID)) {
                _seriesRecordingId = args.getString(BUNDLE_KEY_RECORDING_ID);
                _seriesAiringsView = new SeriesAiringsView(getActivity(), _seriesRecordingId, this);
                // The recording's program supplies the series id that onActivityCreated passes to
                // the fetch.
                _program = _dvr.recordingForIdentity(_seriesRecordingId).getProgram();

                // A program without a series id is looked up by its identity as an external id;
                // _programId becomes non-null only if a guide program is found, which is what lets
                // the airings path load.
                if(_program.getSeriesID() == null) {
                    IProgramBase programBase = _guide.programWithExternalID(_program.getIdentity());
                    if(programBase != null) {
                        // Make the found program as the primary program for
                        // the viewing series airings
                        _programId = programBase.getIdentity();
                    }
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        if (_seriesAiringsView != null) {
            FrameLayout contentLayout = (FrameLayout) ret.findViewById(R.id.content_layout);
            // The view built in onCreate goes into the content_layout frame of the layout returned
            // by the base class.
            contentLayout.addView(_seriesAiringsView);
        }

        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(_program != null && _seriesAiringsView != null) {
            // Runs after the view is attached; on the recording path showingId is null and
            // programId is set only by the external-id lookup.
            _seriesAiringsView.fetchData(_programId, _showingId, _program.getSeriesID());
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any pending load and detaches the cursor before the fragment goes away.
        _seriesAiringsView.destroyView();
        super.onDestroy();
    }

    @Override
    public void heedDVRUpdate() {
        _seriesAiringsView.heedDVRUpdate();
    }

    @Override
    public void heedLogosUpdate(String tmsid) {
        _seriesAiringsView.heedLogosUpdate(tmsid);
    }

    @Override
    public String getTrackerIdentity() {
        return "series.overlay";
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_series_overview;
    }

    @Override
    public void heedParentalControlsStatus() {
        // isVisible lets the view remove this overlay only while it is on screen and parental
        // controls have filtered out every row.
        _seriesAiringsView.heedParentalControlsStatus(isVisible());
    }

    @Override
    public String getTitle() {
        return _seriesAiringsView.getTitle();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the flag is set, hiding the overlay removes it, passing true as the back-stack
        // argument.
        if(_shouldRemove) removeOverlay(true);
    }

    @Override
    public void onRemoveFragment(boolean backstack) {
        // Called by the view when filtering leaves no rows; the flag is passed through unchanged.
        removeOverlay(backstack);
    }

    @Override
    public void onAddFragment(Fragment fragment) {
        // Pushes the detail or station overlay the view chose on top of this one, with true as the
        // second argument.
        addOverlayFragment(fragment,true);
    }
}
