/*
 * Shows EPG showings as dashboard tiles with program art and a title, driven by each showing's
 * parental-control lock type. getView creates a tile or recycles one, binds the showing's program,
 * and then calls bindParentalControlsStatus. That method uses one lock type to decide the
 * visibility of the title, the art and the lock icon.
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
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.widgets.ProgramImage;

import java.util.List;

/**
 * The dashboard showing adapter.
 */
public class DashboardShowingAdapter extends ArrayAdapter<IShowing> {

    /**
     * The Context
     */
    private Context _context;

    /**
     * Instantiates a new DashboardShowingAdapter.
     *
     * @param context   the context
     * @param showingList the showingList
     */
    public DashboardShowingAdapter(Context context, List<IShowing> showingList) {
        // Resource 0 goes unused; getView inflates dashboard_item directly.
        super(context, 0, showingList);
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

        // Only a fresh tile builds its holder; recycled tiles fetch it from the R.id.view_holder
        // tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dashboard_item, parent, false);
            holder = new ViewHolder();
            holder.lockedIcon = (ImageView) convertView.findViewById(R.id.iv_locked_icon);
            holder.programImage = (ProgramImage) convertView.findViewById(R.id.iv_program_image);
            holder.programTitle = (TextView) convertView.findViewById(R.id.tv_program_title);
            convertView.setTag(R.id.view_holder, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.view_holder);
            // Resetting to placeholder art and a transparent background clears what the tile
            // showed for its previous showing.
            holder.programImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.program_noart_fake));
            holder.programImage.setBackgroundColor(0);
        }

        final IShowing item = getItem(position);

        // Here the art is keyed by the program's TMS id.
        holder.programImage.setProgramId(item.getProgram().getTmsid());
        // An episode title that is null or empty falls back to the program's main title.
        if (!TextUtils.isEmpty(item.getProgram().getEpisodeTitle())) {
            holder.programTitle.setText(item.getProgram().getEpisodeTitle());
        } else {
            holder.programTitle.setText(item.getProgram().getTitle());
        }

        bindParentalControlsStatus(holder, item);

        return convertView;
    }

    private void bindParentalControlsStatus(ViewHolder view, IShowing showing) {
        // A locked showing hides its title and art and shows the lock icon. An unlocked one shows
        // the title and art and hides the icon. Any other lock type leaves all three hidden.
        ParentalControls.EPCLockType lockType = showing.getLockType();
        lockView(view.programTitle, lockType);
        lockView(view.programImage, lockType);
        if (view.lockedIcon != null) {
            // The icon drawable is tinted whether or not the icon ends up visible.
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
        // Null views are ignored, so a layout lacking the title or art id still works.
        if (view != null) {
            view.setVisibility(lockType == ParentalControls.EPCLockType.PCLOCK_UNLOCKED ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * View holder for views
     */
    private class ViewHolder {
        public ImageView lockedIcon;

        public ProgramImage programImage;

        public TextView programTitle;
    }

   }
