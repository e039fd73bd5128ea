/*
 * Builds list rows for DVR conflict choices, where each row is a container holding one child view
 * per showing in that choice. getView trims surplus children, reuses the rest through the
 * ConflictShowingItemWrapper kept in each child's tag, inflates any missing children, and fills
 * each through the private populateShowing. The public populateShowing fills a single standalone
 * item view the same way. The cancel button's text and visibility depend on whether a listener was
 * given and on where the showing sits in its choice, and a click reports the whole choice to the
 * CancelOnClickListener.
 */
package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.dvr.recordings.IDVRConflictChoice;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.utils.showings.ShowingContent;

import java.util.List;

public class ConflictShowingsListAdapter extends ArrayAdapter<IDVRConflictChoice> {

    private Context _context;
    private CancelOnClickListener _onClickListener;
    /**
     * Row layout; getView casts its root to a ViewGroup and treats each of its children as a
     * showing item view.
     */
    private int _layoutResId;

    public ConflictShowingsListAdapter(Context context, int layoutResId, List<IDVRConflictChoice> objects, CancelOnClickListener onClickListener) {
        super(context, layoutResId, objects);
        _context = context;
        _onClickListener = onClickListener;
        _layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewParent) {
        IDVRConflictChoice item = getItem(position);
        LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(_layoutResId, viewParent, false);
        }
        if (item != null) {
            List<IShowingBase> showings = item.getShowings();
            ViewGroup parent = (ViewGroup)view;
            int i, size = showings.size(), childCount = parent.getChildCount();
            
            // Remove excessive views (leave 1).
            if(childCount > size) {
                // Example: with 4 children and 2 showings, 2 views are removed starting at index
                // 2. With 3 children and 0 showings, the index is max(0,1)=1, so 2 views go and
                // the first child stays.
                int firstRemoved = Math.max(size, 1);
                int removeCount = childCount - firstRemoved;
                parent.removeViews(firstRemoved, removeCount);
            }

            // Display all showings; recycle views from above if possible.
            for(i=0; i<size; i++) {
                ConflictShowingItemWrapper popItem;
                View pv = parent.getChildAt(i);
                if(null != pv) {
                    // A child added by an earlier call got its wrapper from getPopulatedItem, so
                    // the wrapper is read back instead of repeating the view lookups.
                    popItem = (ConflictShowingItemWrapper)pv.getTag();
                } else {
                    // Inflated against viewParent only for layout params, with attachToRoot false,
                    // then added to the row container explicitly.
                    pv = inflater.inflate(R.layout.overlay_conflict_item, viewParent, false);
                    popItem = getPopulatedItem(pv);
                    parent.addView(pv);
                }

                // The row's whole choice is passed so that the cancel button can tell whether this
                // showing is the first of several.
                populateShowing(_context, popItem, showings.get(i), _onClickListener, item, true);
                ParentalControls.EPCLockType lockType = showings.get(i).getLockType();
                ShowingContent.setParentalLockStatus(view, popItem.showingItem, lockType);
            }
        }
        return(view);
    }

    /**
     * Finds the showing fields and the cancel button in an item view, then stores the wrapper as
     * the view's tag so getView can reuse it.
     */
    private static ConflictShowingItemWrapper getPopulatedItem(View v)
    {
        ConflictShowingItemWrapper ret = new ConflictShowingItemWrapper();
        ret.showingItem = ShowingContent.getPopulatedItem(v);
        ret.cancel = (Button)v.findViewById(R.id.btn_conflict_cancel);

        v.setTag(ret);
        return(ret);
    }

    /**
     * Builds a new wrapper on each call, which replaces any wrapper already in the view's tag.
     */
    public static void populateShowing(Context context, View v, IShowingBase showing, CancelOnClickListener onClickListener, IDVRConflictChoice conflictChoice, boolean showDate) {
        populateShowing(context, getPopulatedItem(v), showing, onClickListener, conflictChoice, showDate);
    }

    /**
     * With no listener, the cancel button is GONE. With a choice of one showing, it reads "cancel
     * this". In a choice of several, only the showing that is the same object as the first one
     * reads "cancel these", and the others are INVISIBLE so they keep their space. With no choice
     * on a phone, the button is GONE; otherwise its visibility is left unchanged. For example, a
     * choice of three showings gets one button, on its first row.
     */
    private static void populateShowing(Context context, ConflictShowingItemWrapper item, IShowingBase showing, CancelOnClickListener onClickListener, IDVRConflictChoice conflictChoice, boolean showDate) {
        ShowingContent.populateShowing(context, item.showingItem, showing, showDate);

        if(null != item.cancel) {
            if(null == onClickListener) {
                item.cancel.setVisibility(View.GONE);
            } else {
                if (null != conflictChoice) {
                    item.cancel.setVisibility(View.VISIBLE);
                    List<IShowingBase> showings = conflictChoice.getShowings();
                    if(showings.size() == 1) {
                        item.cancel.setText(context.getString(R.string.conflicts_btn_cancel_this));
                    } else if(showings.get(0) == showing) {
                        item.cancel.setText(context.getString(R.string.conflicts_btn_cancel_these));
                    } else {
                        item.cancel.setVisibility(View.INVISIBLE);
                    }
                }
                else if(MoxiDefaults.defaults().isPhone()) {
                    item.cancel.setVisibility(View.GONE);
                }

                // The click reports the whole conflict choice rather than the single showing. That
                // choice is null when none was passed.
                item.cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickListener.onClick(conflictChoice);
                    }
                });
            }
        }
    }
    /**
     * Holds the views of one showing item and is stored as that item view's tag.
     */
    public static class ConflictShowingItemWrapper
    {
        public ShowingContent.ShowingItemWrapper showingItem;
        public Button cancel;
    }

    /**
     * Receives the conflict choice whose cancel button was tapped.
     */
    public interface CancelOnClickListener {
        public void onClick(IDVRConflictChoice conflictChoice);

    }

}
