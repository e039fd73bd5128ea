/*
 * Abstract base for overlays that show one program, with an optional DVR recording, in a "capsule"
 * header plus an activity bar. Subclasses supply getShowing, getRecording and setRecording and
 * bind the protected view fields; the configure methods then fill the status colour and flag,
 * station logo and number, title, and activity text. The activity text comes from the recording's
 * pending DVR action, mapped to a label string and formatted with the program title. On a DVR
 * update broadcast, heedDVRUpdate checks the recording against DVRManager: it keeps it, swaps in
 * the active series for the same program and station, or removes the overlay. It then refreshes
 * the activity bar.
 */
package com.brivivik.whs.views.overlays;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.DVRRecording;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.dvr.remote.IDVRAction;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.widgets.ProgramImage;
import com.brivivik.whs.widgets.VODImage;

/*
 * Base for overlays which show details for a single program
 */
public abstract class DetailsOverlay extends BaseOverlay implements IDetailsOverlay {
    private static final String TAG = DetailsOverlay.class.getSimpleName();

    /**
     * Registered elsewhere as an ImageCache listener; onDestroy removes it.
     */
    protected ProgramImage _programImage;
    /**
     * onDestroy casts this to VODImage, so any non-null value assigned must be a VODImage.
     */
    protected ImageView _programImageButton;

    /**
     * configureStation returns early only when this layout is null and then uses the station logo
     * and number views without checks, so those must be bound whenever this is.
     */
    protected LinearLayout _capsuleStationLayout;
    protected ImageView _capsuleBackgroundImageView;
    protected ImageView _capsuleStatusImageView;
    protected ImageView _capsuleFlagImageView;
    protected ImageView _capsuleFlagImageView2;
    protected TextView _capsuleTitle;
    protected TextView _capsuleStationNumber;
    protected ImageView _capsuleStationLogo;
    protected ImageView _capsuleStationLogoBackgroundImageView;

    protected View _buttonsView;
    protected View _detailsView;
    protected View _capsuleView;

    protected ImageView _programShineImage;
    protected ImageView _imageAiring;

    protected RelativeLayout _recordingStatus;

    /**
     * setActivity reads this and _activityLabel without a null check, so they must be bound before
     * configureActivity or any heed callback runs.
     */
    protected View _activityView;
    protected TextView _activityLabel;
    protected View _activityIndicator;

    // slides the activity bar up a little; only built when pTooltip is set
    protected TranslateAnimation adjustForActivity(int offset, boolean pTooltip) {
        // Returns null when the activity view is missing or no tooltip is wanted; otherwise it
        // moves 10 pixels up over 500 ms after the given delay.
        TranslateAnimation translateAnimation = null;

        if (null != _activityView) {
            if (pTooltip) {
                int translateBy = -10;
                translateAnimation = new TranslateAnimation(0, 0, 0, translateBy);
                translateAnimation.setDuration(500);
                translateAnimation.setStartOffset(offset);
            }

        } else {
            Log.e(TAG, "Activity view not initialized");
        }

        return translateAnimation;

    }

    /**
     * Neither this nor adjustForActivity starts an animation; callers attach the returned object
     * to a view.
     */
    protected android.view.animation.AlphaAnimation fadeActivity(float toAlpha, int startOffset) {

        // The fade always starts at alpha 0 and ends at toAlpha. startOffset only delays the start; the
        // fade itself always lasts 350 ms.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, toAlpha);

        alphaAnimation.setDuration(350);
        alphaAnimation.setStartOffset(startOffset);
        return alphaAnimation;
    }


    // show or hide the activity bar for the current recording's pending action
    protected boolean configureActivity() {
        // Returns true when the bar now shows text, false when it was hidden or left hidden.
        return setActivity(activityTextForRecording(getRecording()));
    }

    /**
     * Maps a pending DVR action to its label; DVR_ACTION_NONE and unlisted actions leave the
     * message null, which hides the activity bar.
     */
    protected String activityTextForAction(IDVRAction.EDVRAction action) {
        String message = null;
        switch (action) {
            case DVR_ACTION_UPDATING_SHOW:
                message = getString(R.string.dvr_action_updating_show_label);
                break;
            case DVR_ACTION_SCHEDULING_SHOW:
                message = getString(R.string.dvr_action_scheduling_show_label);
                break;
            case DVR_ACTION_CANCELING_SHOW:
                message = getString(R.string.dvr_action_canceling_show_label);
                break;
            case DVR_ACTION_DELETING_SHOW:
                message = getString(R.string.dvr_action_deleting_show_label);
                break;

            case DVR_ACTION_SCHEDULING_SERIES:
                message = getString(R.string.dvr_action_scheduling_series_label);
                break;
            case DVR_ACTION_UPDATING_SERIES:
                message = getString(R.string.dvr_action_updating_series_label);
                break;
            case DVR_ACTION_CANCELING_SERIES:
                message = getString(R.string.dvr_action_canceling_series_label);
                break;
            case DVR_ACTION_DELETING_SERIES:
                message = getString(R.string.dvr_action_deleting_series_label);
                break;
            case DVR_ACTION_PURCHASING_PPV:
                message = getString(R.string.dvr_action_purchasing_ppv_label);
                break;
            case DVR_ACTION_SERIES_PRIORITY:
                message = getString(R.string.dvr_action_series_priority_label);
                break;
            case DVR_ACTION_NONE:
            default:
                break;
        }


        // Only labels containing the %1$s placeholder are formatted; for example, a label
        // "Scheduling %1$s" with the title "News" becomes "Scheduling News".
        if (!TextUtils.isEmpty(message) && message.contains("%1$s")) {
            IDVRRecording recording = getRecording();
            // Falls back to the showing's title when there is no recording, so getShowing must be
            // non-null in that case.
            String programTitle = (recording != null ? recording.getTitle() : getShowing().getTitle());
            message = String.format(message, programTitle);
        }

        return message;
    }

    public String activityTextForRecording(IDVRShowRecording recording) {
        IDVRAction.EDVRAction action = null;
        // The action is asked of the recording's own DVR; with no recording, or a null answer, it
        // becomes DVR_ACTION_NONE, giving null text.
        if (getRecording() != null) {
            action = getRecording().getDvr().actionForShowing(getRecording());
        }

        // no pending action maps to DVR_ACTION_NONE
        if (action == null) {
            action = IDVRAction.EDVRAction.DVR_ACTION_NONE;
        }

        return activityTextForAction(action);
    }

    @Override
    public boolean setActivity(String text) {
        // Four cases: text with the bar visible only updates the label; no text with the bar
        // visible hides it; text with the bar hidden shows it and sets the label; no text with the
        // bar hidden changes nothing.
        boolean hasText = !TextUtils.isEmpty(text);
        boolean barVisible = _activityView.getVisibility() == View.VISIBLE;

        if (hasText && barVisible) {
            _activityLabel.setText(text);
        } else if (!hasText && barVisible) {
            _activityView.setVisibility(View.GONE);

        } else if (hasText) {
            _activityView.setVisibility(View.VISIBLE);
            _activityLabel.setText(text);
        }

        return hasText;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners are removed after the base teardown so the image cache no longer calls back
        // into this overlay's views.
        ImageCache.getInstance().removeListener(_programImage);
        ImageCache.getInstance().removeListener((VODImage) _programImageButton);
    }

    // set capsule status to match the recording
    protected void configureCapsuleStatus() {

        // With no recording the status stays None, so statusColor stays 0 and both the status bar
        // and the flag are hidden.
        IDVRRecording.DVRShowingStatus eStatus = IDVRRecording.DVRShowingStatus.DVRShowingStatusNone;
        if (null != getRecording()) {
            eStatus = getRecording().getDisplayStatus();

        }
        configureCapsuleStatus(eStatus);

    }

    protected void configureCapsuleStatus(IDVRRecording.DVRShowingStatus dvrShowingStatus) {
        // 0 marks "no colour", since a valid resource id is never 0.
        int statusColor = 0;
        Drawable flag = null;
        switch (dvrShowingStatus) {
            case DVRShowingStatusInProgress:
                statusColor = R.color.recording_flag_recording;
                flag = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_recording, R.color.recording_flag_neutral);
                break;
            case DVRShowingStatusFuture:
                statusColor = R.color.recording_flag_scheduled;
                flag = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_scheduled, R.color.recording_flag_neutral);
                break;
            case DVRShowingStatusComplete:
                // A completed recording whose keep option is "forever" shows as protected,
                // otherwise as recorded; this reads getRecording, so a Complete status needs a
                // non-null recording.
                if (getRecording().getOptions().getKeep().getValue() == IDVRRecordingOptions.DVRRecordingKeepOption.DVRRecordingKeepForever.getValue()) {
                    statusColor = R.color.recording_flag_protected;
                    flag = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_protected, R.color.recording_flag_neutral);
                } else {
                    statusColor = R.color.recording_flag_recorded;
                    flag = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_recorded, R.color.recording_flag_neutral);
                }
                break;
            case DVRShowStatusForever:
                statusColor = R.color.recording_flag_protected;
                flag = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_protected, R.color.recording_flag_neutral);
                break;
            default:
                break;
        }
        // Both views are optional; the status view turns INVISIBLE and keeps its space, while the
        // flag turns GONE and collapses.
        if (null != _capsuleStatusImageView) {
            if (0 == statusColor) {
                _capsuleStatusImageView.setVisibility(View.INVISIBLE);
            } else {
                _capsuleStatusImageView.setBackgroundResource(statusColor);
                _capsuleStatusImageView.setVisibility(View.VISIBLE);
            }
        }

        if (null != _capsuleFlagImageView) {
            if (flag != null) {
                _capsuleFlagImageView.setImageDrawable(flag);
                _capsuleFlagImageView.setVisibility(View.VISIBLE);
            } else {
                _capsuleFlagImageView.setVisibility(View.GONE);
            }
        }
    }


    protected void configureStation() {

        if (_capsuleStationLayout == null) {
            return;
        }

        IStationBase station = getShowing().getStation();

        // With no station nothing is updated, so any earlier logo and number stay on screen.
        if ((null != station)) {

            // The logo can be missing until it loads; heedLogosUpdate reruns this method so it is
            // filled in later.
            if (null != station.getStationLogo()) {

                _capsuleStationLogo.setImageBitmap(station.getStationLogo());
            }

            _capsuleStationNumber.setText(String.valueOf(station.getMajorChannelNumber()));
            // The click listener is set only when a station exists, so handleStationButton always
            // sees a non-null station when triggered from here.
            _capsuleStationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleStationButton(view);
                }
            });
        }

    }

    /**
     * Fetches fresh channel details from the guide by the station's tmsid and major channel
     * number; returns null when the showing has no station.
     */
    protected IStationBase getUpdatedStation() {
        IStationBase stationBase = getShowing().getStation();
        if (stationBase != null) {
            return GuideManager.getInstance().getChannelDetails(stationBase.getTmsid(), stationBase.getMajorChannelNumber());
        }

        return null;
    }

    protected void configureProgramTitle() {
        if (_capsuleTitle == null) {
            return;
        }
        // Assumes getShowing and its program are non-null.
        _capsuleTitle.setText(getShowing().getProgram().getTitle());

    }

    private void handleStationButton(View pView) {
        IStationBase stationBase = getShowing().getStation();
        // An unsubscribed station shows an alert instead of opening, unless the
        // "mobile_filter_unsubscribed" preference, which defaults to true, is turned off.
        if (stationBase != null && !stationBase.isSubscribed()
                && MoxiSharedPreferences.getInstance().getBoolean("mobile_filter_unsubscribed", true)) {
            MoxiSharedPreferences.displayAlert("alert_display_untunable_station", null, "alert_ok");
        } else {
            addOverlayFragment(StationOverlay.newInstance(stationBase.getTmsid(), stationBase.getMajorChannelNumber()), true);
        }
    }

    protected void handleProgramButton() {
        // A showing that is itself a DVRRecording opens series airings by its own identity; any
        // other showing passes both the program identity and the showing identity.
        if (getShowing() instanceof DVRRecording) {
            addOverlayFragment(SeriesAiringsOverlay.newInstanceRecording(getShowing().getIdentity()), true);

        } else {
            addOverlayFragment(SeriesAiringsOverlay.newInstanceProgram(getShowing().getProgram().getIdentity(), getShowing().getIdentity()), true);
        }
    }

    @Override
    public void heedMessageAdd() {
        configureActivity();
    }

    @Override
    public void heedLogosUpdate(String station) {
        // Guarded because configureStation dereferences the showing and only checks the station
        // itself.
        if (null != getShowing() && null != getShowing().getStation()) {
            configureStation();
        }

    }

    @Override
    public void heedMessageRemove() {
        configureActivity();
    }

    @Override
    public void heedDVRUpdate() {
        if (LogManager.isDebug()) {
            Log.d(TAG, "heedDVRUpdate");
        }


        // A null recording skips the lookup and goes straight to refreshing the activity bar.
        IDVRRecording recording = getRecording();
        if (recording != null) {

            // If DVRManager still knows this identity, the current recording object is applied
            // again so subclasses can refresh from it.
            if (DVRManager.getInstance().recordingForIdentity(recording.getIdentity()) != null) {
                setRecording(recording);
            } else {
                IDVRSeriesRecording update = null;
                // A series recording that vanished may have been replaced; the active series for
                // the same program and station is then used instead.
                if (recording instanceof DVRSeriesRecording) {

                    IDVRSeriesRecording seriesRecording = (IDVRSeriesRecording) recording;

                    IDVRManager dvr = DVRManager.getInstance();

                    IStationBase stationBase = seriesRecording.getStation();

                    update = dvr.activeSeriesForProgramID(seriesRecording.getProgram(), stationBase);

                    if (update != null) {
                        Log.d(TAG, "New Series found:" + update.getIdentity());
                    }
                }

                if (update != null) {
                    setRecording(update);
                } else {
                    // recording no longer exists
                    safeRemoveOverlay(true);
                }
            }
        }

        // The fragment may no longer be added, for example after safeRemoveOverlay, and getString
        // used by configureActivity needs an attached fragment.
        if (isAdded()) {
            configureActivity();
        }
    }

    /**
     * May return null when the showing has no recording; callers above check for that.
     */
    public abstract IDVRRecording getRecording();

    public abstract void setRecording(IDVRRecording recording);

    public abstract IShowingBase getShowing();

}
