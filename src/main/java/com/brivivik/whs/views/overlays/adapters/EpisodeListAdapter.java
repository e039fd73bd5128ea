/*
 * Lists upcoming episode showings. Each row shows the episode title in the brand color (or the
 * program title when the episode title is null), the description, a weekday date and a start time.
 * Rows are reused through a ViewHolder stored under the view_holder tag key. Tapping a row checks
 * the showing's parental lock at that moment. A showing that is not unlocked needs a successful
 * PIN entry through ParentalControls before a ShowingDetailsOverlay for it is handed to the
 * fragment listener. Binding also hides the text of showings that are not unlocked, and shows the
 * lock icon for a full lock.
 */
package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.overlays.ShowingDetailsOverlay;

import java.util.List;

public class EpisodeListAdapter extends ArrayAdapter<IShowing> {
    /**
     * Caches a row's child views so that recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        public TextView tvEpisodeTitle;
        public TextView tvEpisodeDescription;
        public TextView tvEpisodeAiringDescription;
        public TextView tvEpisodeAiringTime;
        public ImageView _parentalLockImageView;

        public ViewGroup layoutMain;

    }
    private Context _context;
    private List<IShowing> _episodes;
    /**
     * Receives the details overlay; when it is null, taps open nothing.
     */
    private BaseFragment.OnFragmentEventListener _listener;

    /**
     * The list is stored and read directly. getCount and getItem use _episodes, and getCount treats a
     * null list as empty.
     */
    public EpisodeListAdapter(Context context, List<IShowing> episodes, BaseFragment.OnFragmentEventListener listener) {
        super(context, 0, episodes);
        _context = context;
        _episodes = episodes;
        _listener = listener;
    }

    @Override
    public int getCount() {
        int ret = 0;
        if (null != _episodes)
            ret = _episodes.size();
        return ret;
    }

    @Override
    public IShowing getItem(int i) {
        return _episodes.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View episodeView;
        ViewHolder viewHolder;
        if (convertView == null) {
            episodeView = inflater.inflate(R.layout.upcoming_episode_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.layoutMain = (ViewGroup)episodeView.findViewById(R.id.layout_main);
            viewHolder.tvEpisodeTitle = (TextView)episodeView.findViewById(R.id.tv_showing_episode_title);
            viewHolder.tvEpisodeDescription = (TextView)episodeView.findViewById(R.id.tv_showing_description);
            viewHolder.tvEpisodeAiringDescription = (TextView)episodeView.findViewById(R.id.airing_description);
            viewHolder.tvEpisodeAiringTime = (TextView)episodeView.findViewById(R.id.airing_time);
            viewHolder._parentalLockImageView = (ImageView) episodeView.findViewById(R.id.result_lock_iv);
            // A keyed tag is used, which leaves the view's plain tag free for other uses.
            episodeView.setTag(R.id.view_holder, viewHolder);
        } else {
            episodeView = convertView;
            viewHolder = (ViewHolder) episodeView.getTag(R.id.view_holder);
        }

        final IShowing currentShowing = getItem(position);

        // For example, a showing whose program has no episode title shows the program's title
        // instead.
        String header = (null != currentShowing.getProgram().getEpisodeTitle()) ? currentShowing.getProgram().getEpisodeTitle() : currentShowing.getProgram().getTitle();
        viewHolder.tvEpisodeTitle.setText(header);
        viewHolder.tvEpisodeTitle.setTextColor(BaseApplication.getBrandColor());
        viewHolder.tvEpisodeDescription.setText(currentShowing.getProgram().getDescription());

        // The weekday-format date is set only when a start date exists; otherwise the text is
        // blank.
        String airingDescription = (null != currentShowing.getStartDate()) ? DateExtensions.formatDate(currentShowing.getStartDate(), IMoxi.MoxiTimeFormat.MoxiTimeFormatWeekDay) : "";

        // The start time text is built from the start and end dates, and only when an end date
        // exists.
        String time = (null != currentShowing.getEndDate()) ? DateExtensions.formatStartTime(_context, currentShowing.getStartDate(), currentShowing.getEndDate()) : "";
        viewHolder.tvEpisodeAiringDescription.setText(airingDescription);
        viewHolder.tvEpisodeAiringTime.setText(time);

        // The identity string is parsed to an int here, while binding. A non-numeric identity
        // throws NumberFormatException before the click listener is set.
        final int showingId = Integer.valueOf(currentShowing.getIdentity());
        viewHolder.layoutMain.setClickable(true);
        viewHolder.layoutMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ParentalControls.EPCLockType lockType = ParentalControls.EPCLockType.PCLOCK_UNLOCKED;
                // The lock is evaluated at tap time, so parental settings changed after binding
                // still apply.
                lockType = ParentalControls.getInstance().lockTypeForShowing(currentShowing, true);
                if (lockType != ParentalControls.EPCLockType.PCLOCK_UNLOCKED) {
                    // ParentalControls calls back with the PIN result; the overlay opens only on
                    // success, and a failure leaves the list as it is.
                    ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
                        @Override
                        public void onPINEntryResult(boolean success) {
                            if (success) {
                                openShowingOverlay(showingId);
                            }
                        }
                    });
                } else {
                    openShowingOverlay(showingId);
                }

            }
        });

        bindParentalControlsStatus(episodeView, viewHolder, currentShowing);

        return episodeView;
    }

    /**
     * Creates the details overlay for the showing id and passes it to the listener's
     * onAddFragment; does nothing when there is no listener.
     */
    private void openShowingOverlay(int showingId) {
        if (null != _listener) {
            ShowingDetailsOverlay overlay = ShowingDetailsOverlay.newShowingInstance(showingId);
            _listener.onAddFragment(overlay);
        }
    }

    /**
     * Any lock type other than unlocked hides all four text fields. The icon is shown only for
     * PCLOCK_LOCKED, so other lock types hide the text without showing an icon.
     */
    private void bindParentalControlsStatus(View rootView, ViewHolder holder, IShowing item) {
        ParentalControls.EPCLockType lockType = ParentalControls.EPCLockType.PCLOCK_UNLOCKED;

        lockType = ParentalControls.getInstance().lockTypeForShowing(item, true);

        lockView(holder.tvEpisodeTitle, lockType);
        lockView(holder.tvEpisodeDescription, lockType);
        lockView(holder.tvEpisodeAiringDescription, lockType);
        lockView(holder.tvEpisodeAiringTime, lockType);

        if (null != holder._parentalLockImageView) {
            // The icon drawable is recolored on every bind.
            ColorImageHelper.colorize(holder._parentalLockImageView.getDrawable(), true);
            holder._parentalLockImageView.setVisibility(lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Null views are skipped, so a layout that lacks one of these fields still binds.
     */
    private void lockView(View lockable, ParentalControls.EPCLockType lockType) {
        if (null != lockable) {
            lockable.setVisibility(lockType == ParentalControls.EPCLockType.PCLOCK_UNLOCKED ? View.VISIBLE : View.GONE);
        }
    }
}
