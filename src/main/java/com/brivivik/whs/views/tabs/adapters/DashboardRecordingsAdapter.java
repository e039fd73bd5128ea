/*
 * Shows DVR recordings as dashboard tiles, each with program art and a title, and shows or hides
 * parts of the tile according to the recording's parental-control lock type. getView inflates a
 * new tile or reuses a recycled one, then binds the item's program. bindParentalControlsStatus
 * then sets the visibility of the title, the art and the lock icon from that single lock type.
 */
package com.brivivik.whs.views.tabs.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.widgets.ProgramImage;

import java.util.List;

/**
 * The dashboard recordings adapter.
 */
public class DashboardRecordingsAdapter extends ArrayAdapter<IDVRRecording> {

    /**
     * The Context
     */
    private Context _context;

    /**
     * Instantiates a new dashboard recordings adapter.
     *
     * @param context   the context
     * @param recordingsList the recordings list
     */
    public DashboardRecordingsAdapter(Context context, List<IDVRRecording> recordingsList) {
        // The layout resource id is 0 because getView inflates dashboard_item itself instead of
        // using ArrayAdapter's default view.
        super(context, 0, recordingsList);
        _context = context;
    }


    /*
     * (non-Javadoc)
     *
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new tile gets a holder cached under R.id.view_holder; a recycled tile reads the same
        // holder back.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dashboard_item, parent, false);
            holder = new ViewHolder();
            holder.lockedIcon = (ImageView) convertView.findViewById(R.id.iv_locked_icon);
            holder.programImage = (ProgramImage) convertView.findViewById(R.id.iv_program_image);
            holder.programTitle = (TextView) convertView.findViewById(R.id.tv_program_title);
            convertView.setTag(R.id.view_holder, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.view_holder);
            // A recycled tile is reset to the placeholder art with a transparent background, so
            // the previous recording's image and colour are cleared before the new program id is
            // set.
            holder.programImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.program_noart_fake));
            holder.programImage.setBackgroundColor(0);
        }

        final IDVRRecording item = getItem(position);

        // The art is keyed by the program's identity.
        holder.programImage.setProgramId(item.getProgram().getIdentity());
        // The episode title is preferred; a null or empty episode title falls back to the program
        // title.
        if (!TextUtils.isEmpty(item.getProgram().getEpisodeTitle())) {
            holder.programTitle.setText(item.getProgram().getEpisodeTitle());
        } else {
            holder.programTitle.setText(item.getProgram().getTitle());
        }

        bindParentalControlsStatus(holder, item);
        return convertView;
    }

    private void bindParentalControlsStatus(ViewHolder view, IDVRRecording recording) {
        // With PCLOCK_LOCKED, the title and art are hidden and the lock icon is shown. With
        // PCLOCK_UNLOCKED, the title and art are shown and the icon is hidden. Any other lock type
        // hides all three.
        ParentalControls.EPCLockType lockType = recording.getLockType();
        lockView(view.programTitle, lockType);
        lockView(view.programImage, lockType);
        if (view.lockedIcon != null) {
            // Tints the icon's drawable before its visibility is chosen.
            ColorImageHelper.colorize(view.lockedIcon.getDrawable(), true);
            view.lockedIcon.setVisibility(lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Makes a view visible if a lockType allows otherwise makes them gone.
     * @param view
     * @param lockType
     */
    private void lockView(View view, ParentalControls.EPCLockType lockType) {
        // A null view is skipped, so a layout missing one of these ids still binds.
        if (view != null) {
            view.setVisibility(lockType == ParentalControls.EPCLockType.PCLOCK_UNLOCKED ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Caches the three views looked up in dashboard_item.
     */
    private class ViewHolder {
        public ImageView lockedIcon;

        public ProgramImage programImage;

        public TextView programTitle;   
    }

   }
