/*
 * Fills one showing row in the airings overlay from an IShowingBase. getPopulatedItem looks up the
 * row's child views into a ShowingItemWrapper, and populateShowing then writes the title, episode
 * title, channel number and logo, start date and time, and finally a recording status badge. Each
 * setter skips any view the layout lacks, since findViewById yields null for an id that is not
 * there. The badge status comes from the showing itself or, with useDVRStatus, from DVRManager,
 * falling back to the airing's position in time when no recording exists. setParentalLockStatus
 * should run after population, because it reads the badge and episode-title visibility that
 * population sets.
 */
package com.brivivik.whs.views.utils.showings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.widgets.StationImage;

import java.text.Collator;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ShowingContent {
    private static final String TAG = "ShowingContent";

    /**
     * Looks up the views once and fills them without a DVR lookup; the returned wrapper can be
     * passed to the other overloads to refill the same row without new lookups.
     */
    public static ShowingItemWrapper populateShowing(Context context, View parentLayout, IShowingBase showing) {
        ShowingItemWrapper wrapper = getPopulatedItem(parentLayout);
        populateShowing(context, wrapper, showing);
        return wrapper;
    }

    public  static void populateShowing(Context context, ShowingItemWrapper wrapper, IShowingBase showing) {
        populateShowing(context, wrapper, showing, false);
    }

    public  static void populateShowing(Context context, ShowingItemWrapper wrapper, IShowingBase showing, boolean useDVRStatus) {
        setTitle(wrapper.title, wrapper.episodeTitle, showing.getTitle(), showing.getSortableEpisodeTitle());
        setEpisodeTitle(wrapper.title, wrapper.episodeTitle, showing.getSortableEpisodeTitle());
        setStation(context, wrapper.stationNumber, wrapper.stationLogo, showing.getStation().getStationLogo(), showing.getStation().getMajorChannelNumber(), showing.getStation().getTmsidString());
        setDateAndTime(context, wrapper.date, wrapper.time, showing.getStartDate());
        // Status defaults to None; only an IShowing supplies its own status, and isForever starts
        // true only when that status is the forever one.
        IDVRRecording.DVRShowingStatus showingStatus = IDVRRecording.DVRShowingStatus.DVRShowingStatusNone;
        boolean isForever = false;
        if (showing instanceof IShowing) {
            showingStatus = ((IShowing)showing).getShowingStatus();
            if (showingStatus == IDVRRecording.DVRShowingStatus.DVRShowStatusForever) {
                isForever = true;
            }
        }

        if(useDVRStatus) {
            // The manager's status replaces whatever the IShowing reported, and a non-null
            // recording decides isForever from its keep option, overriding the value set above.
            Pair<IDVRRecording.DVRShowingStatus, IDVRShowRecording> dvrrecording = DVRManager.getInstance().statusForShowing(showing);
            showingStatus = dvrrecording.first;
            IDVRShowRecording recording = dvrrecording.second;
            if (recording != null) {
                isForever = recording.getOptions().getKeep() == IDVRRecordingOptions.DVRRecordingKeepOption.DVRRecordingKeepForever;
            }

            // With no recording, the status comes from where the current time falls against the
            // airing: 0 in progress, 1 future, -1 complete, and any other value keeps the
            // manager's status. An airing that ended before now returns -1 and gets the recorded
            // badge, or the protected one if the showing reported the forever status earlier.
            if (recording == null && useDVRStatus) {
                int onAirAt = showing.onAirAt(new GregorianCalendar(), null);

                switch (onAirAt) {
                    case 0:
                        showingStatus = IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress;
                        break;
                    case 1:
                        showingStatus = IDVRRecording.DVRShowingStatus.DVRShowingStatusFuture;
                        break;
                    case -1:
                        showingStatus = IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete;
                        break;
                    default: break;
                }
            }
        }

        // No background view is passed, so only the badge changes here.
        setRecordingStatus(null, wrapper.statusBadge, showingStatus, isForever);
    }

    /**
     * A field stays null when the layout has no view with that id; capsuleBkg is never looked up
     * here, so it stays null unless a caller assigns it.
     */
    public static ShowingItemWrapper getPopulatedItem(View parentLayout) {
        ShowingItemWrapper wrapper = new ShowingItemWrapper();

        wrapper.title = (TextView)parentLayout.findViewById(R.id.overlay_airings_title_tv);
        wrapper.episodeTitle = (TextView)parentLayout.findViewById(R.id.overlay_airings_episode_title_tv);
        wrapper.date = (TextView)parentLayout.findViewById(R.id.overlay_airings_date_tv);
        wrapper.time = (TextView)parentLayout.findViewById(R.id.overlay_airings_time_tv);
        wrapper.stationNumber = (TextView)parentLayout.findViewById(R.id.overlay_airings_station_number_tv);
        wrapper.stationLogo = (StationImage)parentLayout.findViewById(R.id.overlay_airings_station_logo_iv);
        wrapper.stationLayout = (LinearLayout)parentLayout.findViewById(R.id.overlay_airings_station_layout);
        wrapper.statusBadge = (ImageView)parentLayout.findViewById(R.id.overlay_airings_status_iv);
        wrapper.detailsLayout = (LinearLayout)parentLayout.findViewById(R.id.overlay_airings_details_ll);
        wrapper.parentalLock = (ImageView)parentLayout.findViewById(R.id.overlay_airings_lock_iv);
        wrapper.priorityNumber = (TextView)parentLayout.findViewById(R.id.overlay_airings_priority_tv);

        return wrapper;
    }

    /**
     * With a separate episode view, this view gets the series title and the episode goes in its
     * own view. With no episode view, the episode title is shown instead unless it is empty or
     * equal to the series title at primary collator strength, which ignores case and accent
     * differences. For example, title "News" with episode "news" shows "News".
     */
    private static void setTitle(TextView title, TextView episodeTitle, String showingTitle, String showingEpisodeTitle) {
        if (title != null) {
            boolean useTitleForEpisode = (episodeTitle != null);
            if (useTitleForEpisode) {
                title.setText(showingTitle);
            } else {
                Collator collator = Collator.getInstance();
                collator.setStrength(Collator.PRIMARY);
                if (TextUtils.isEmpty(showingEpisodeTitle) || (collator.compare(showingEpisodeTitle, showingTitle) == 0)) {
                    title.setText(showingTitle);
                } else {
                    title.setText(showingEpisodeTitle);
                }
            }
        }
    }

    /**
     * Runs after setTitle, so the title view already holds its final text. The episode line is
     * hidden when the value is empty or has the same text as that title.
     */
    private static void setEpisodeTitle(TextView title, TextView episodeTitle, String value) {
        if (episodeTitle != null) {
            boolean hideEpisodeTitle = TextUtils.isEmpty(value) || value.equals(title.getText()) || (null == value);
            if (hideEpisodeTitle) {
                episodeTitle.setVisibility(View.GONE);
            } else {
                episodeTitle.setVisibility(View.VISIBLE);
                episodeTitle.setText(value);
            }

            // The title gets weight 2 when the episode line is hidden so that it fills the freed
            // space, and 1 when both share the row. The title's layout params must be LinearLayout
            // params for this cast to work.
            LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) title.getLayoutParams();

            if (hideEpisodeTitle) {
                titleParams.weight = 2.0f;
            } else {
                titleParams.weight = 1.0f;
            }

            title.setLayoutParams(titleParams);
        }
    }

    /**
     * Maps a status to a colorized badge drawable and a background color resource. Forever and
     * complete share one branch: isForever picks the protected flag, otherwise the recorded flag.
     * None and any unlisted status set colorRes to 0 and clear the drawable, which hides both
     * views. A null status is treated as None.
     */
    private static void setRecordingStatus(ImageView background, ImageView badge, IDVRRecording.DVRShowingStatus showingStatus, boolean isForever) {

        if (showingStatus == null){
            Log.d(TAG, "setRecordingStatus status is null");
            showingStatus = IDVRRecording.DVRShowingStatus.DVRShowingStatusNone;
        }
        Drawable badgeDrawable = null;
        // The protected branch sets no color of its own, so it relies on this starting value.
        int colorRes = R.color.recording_flag_protected;
        switch (showingStatus) {
            case DVRShowingStatusInProgress:
                badgeDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_recording, R.color.recording_flag_recording);
                colorRes = R.color.recording_flag_recording;
                break;
            case DVRShowStatusForever:
                //fall through
            case DVRShowingStatusComplete:
                if (isForever) {
                    badgeDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_protected,  R.color.recording_flag_protected);
                }
                else {
                    badgeDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_recorded, R.color.recording_flag_recorded);
                    colorRes = R.color.recording_flag_recorded;
                }

                break;
            case DVRShowingStatusFuture:
                badgeDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_scheduled, R.color.recording_flag_scheduled);
                colorRes = R.color.recording_flag_scheduled;
                break;
            case DVRShowingStatusNone:

            default:
                colorRes = 0;
                badgeDrawable = null;
                break;
        }

        // INVISIBLE rather than GONE keeps the views' layout space, so the row does not shift when
        // a badge disappears.
        if (background != null) {
            if (colorRes != 0) {
                background.setBackgroundResource(colorRes);
                background.setVisibility(View.VISIBLE);
            } else {
                background.setVisibility(View.INVISIBLE);
            }
        }

        if (badge != null) {
            if (badgeDrawable != null) {
                badge.setImageDrawable(badgeDrawable);
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The channel number is shown as a plain integer. The station id is always set, but the bitmap
     * is set only when present, so a null logo leaves the image the view already held.
     */
    private static void setStation(Context context, TextView stationNumber, StationImage stationLogo, Bitmap logoBitmap, int channelNumber, String channelID) {
        if (stationNumber != null) {
            stationNumber.setText(String.valueOf(channelNumber));
        }
        if (stationLogo != null) {
            stationLogo.setStationId(channelID);
            if (null != logoBitmap) {
                stationLogo.setImageBitmap(logoBitmap);
            }
        }
    }

    /**
     * A null start date writes empty strings to both fields instead of keeping earlier text. The
     * date uses the weekday format, and the time is formatted with the context.
     */
    private static void setDateAndTime(Context context, TextView date, TextView time, Calendar startDate) {
        if (date != null) {
            String formattedDate = (startDate != null) ? DateExtensions.formatDate(startDate, IMoxi.MoxiTimeFormat.MoxiTimeFormatWeekDay) : "";
            date.setText(formattedDate);
        }

        if (time != null) {
            String timeStr = (startDate != null) ? DateExtensions.formatTime(context, startDate) : "";
            time.setText(timeStr);
        }
    }

    /**
     * Makes the item visible, then shows each content view when the lock type is PCLOCK_UNLOCKED
     * and hides it for any other type. The episode title passes ignoreIfHidden, so an episode line
     * already hidden by setEpisodeTitle stays hidden when unlocked. The lock icon and the badge
     * removal respond only to PCLOCK_LOCKED, while capsuleBkg, if present, is always hidden.
     */
    public static void setParentalLockStatus(View itemView, ShowingItemWrapper wrapper, ParentalControls.EPCLockType parentalControlLock) {
        itemView.setVisibility(View.VISIBLE);
        lockView(wrapper.stationLayout, parentalControlLock, false);
        lockView(wrapper.detailsLayout, parentalControlLock, false);
        lockView(wrapper.title, parentalControlLock, false);
        lockView(wrapper.episodeTitle, parentalControlLock, true);
        lockView(wrapper.stationLogo, parentalControlLock, false);
        lockView(wrapper.stationNumber, parentalControlLock, false);
        lockView(wrapper.date, parentalControlLock, false);
        lockView(wrapper.time, parentalControlLock, false);

        if(wrapper.parentalLock != null) {
            wrapper.parentalLock.setVisibility((parentalControlLock == ParentalControls.EPCLockType.PCLOCK_LOCKED) ? View.VISIBLE : View.GONE);
            ColorImageHelper.colorizeWithFilter(wrapper.parentalLock.getDrawable(), true);
        }

        // The badge is hidden only when it is currently visible and the row is locked; unlocking
        // does not bring it back, so populateShowing must run again to restore it.
        if ((wrapper.statusBadge != null) && (wrapper.statusBadge.getVisibility() == View.VISIBLE) && (parentalControlLock == ParentalControls.EPCLockType.PCLOCK_LOCKED)) {
            wrapper.statusBadge.setVisibility(View.GONE);
        }

        if(wrapper.capsuleBkg != null) {
            wrapper.capsuleBkg.setVisibility(View.GONE);
        }

    }

    /**
     * With ignoreIfHidden set, a view that is INVISIBLE or GONE becomes GONE rather than visible
     * on unlock.
     */
    private static void lockView(View view, ParentalControls.EPCLockType parentalControlLock, Boolean ignoreIfHidden) {
        if (view != null) {
            if (parentalControlLock == ParentalControls.EPCLockType.PCLOCK_UNLOCKED) {
                boolean hide = ignoreIfHidden && ((view.getVisibility() == View.INVISIBLE) || (view.getVisibility() == View.GONE));
                if (hide) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the views of one row, as found by getPopulatedItem; any field may be null, and every
     * helper here checks for that.
     */
    public static class ShowingItemWrapper {
        public TextView title;
        public TextView episodeTitle;
        public TextView date;
        public TextView time;
        public TextView stationNumber;
        public StationImage stationLogo;
        public ImageView statusBadge;
        public LinearLayout stationLayout;
        public LinearLayout detailsLayout;
        public ImageView parentalLock;
        public ImageView capsuleBkg;
        public TextView priorityNumber;
    }
}
