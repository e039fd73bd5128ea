/*
 * Builds the More menu screen. It inflates a container, turns the action bar into a bar with a
 * centered title, and adds one row for each menu item passed in the arguments under
 * "overlay_items". Each row shows an icon, taken from a path or from a resource id, and a text.
 * Tapping a row performs a click on the activity view with that item's view id, so the menu reuses
 * the handlers those views already have.
 */
package com.brivivik.whs.views.overlays;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.BottomBarIconImageView;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.util.usage.ITrackableView;

import java.util.ArrayList;

//======================================================================

public class MoreOverlay extends BaseFragment implements ITrackableView
{
    /**
     * Holds the items that are shown; it stays empty when the arguments carry no overlay_items
     * key.
     */
    private ArrayList<MainActivity.MenuBarItem> _overlayItems = new ArrayList<MainActivity.MenuBarItem>(); 

    //----------------------------------------------------------------------

    public MoreOverlay()
    {
    }

    //----------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without attaching to the parent, because the returned view is attached by the
        // framework; the item rows are appended to this container.
        ViewGroup settingsContainer = (ViewGroup) inflater.inflate(R.layout.more_button_menu, container, false);

        // Runs on every view creation, so the action bar is set up again each time the More screen
        // is shown.
        setupActionBar(settingsContainer);

        // Render the overlay items that were passed to this fragment
        Bundle args = getArguments();
        if (args != null && args.containsKey("overlay_items"))
        {
            _overlayItems = args.getParcelableArrayList("overlay_items");
            
            for (MainActivity.MenuBarItem item : _overlayItems)
            {
                // Rows appear in list order, because addItem appends each one with addView.
                addItem(inflater, R.layout.overlay_more_item, settingsContainer, 
                        item.getIconResurceId(), item.getIconPath(),
                        item.getMenuText(), item.getViewId());
            }
        }

        return settingsContainer;
    }

    //----------------------------------------------------------------------

    private void setupActionBar(View layout)
    {
        // Shows the bar with the home icon but without up navigation or the standard title,
        // because the title comes from the custom view set next.
        getActivity().getActionBar().show();
        getActivity().getActionBar().setHomeButtonEnabled(false);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
        getActivity().getActionBar().setDisplayShowHomeEnabled(true);
        getActivity().getActionBar().setDisplayShowTitleEnabled(false);

        setUpCustomView(layout);
    }

    //----------------------------------------------------------------------

    private void setUpCustomView(View layout)
    {
        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
        // Inflated with no parent; the action bar gets its own layout params when setCustomView is
        // called below.
        View customNav = inflater.inflate(R.layout.custom_layout_actionbar_centered_title, null);

        // Custom action bar view with a centered title
        TextView txtTitle = (TextView) customNav.findViewById(R.id.title_action_bar);
        txtTitle.setText(R.string.tab_more);

        // Wrap-content size with Gravity.CENTER places the title in the middle of the bar rather
        // than at its start.
        ActionBar.LayoutParams layout_params = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);

        getActivity().getActionBar().setCustomView(customNav, layout_params);
        // The custom view is displayed only once this flag is set.
        getActivity().getActionBar().setDisplayShowCustomEnabled(true);
    }

    //----------------------------------------------------------------------

    @Override
    public String getTrackerIdentity() {
        // Fixed identity under which usage of this screen is tracked.
        return "more.overlay";
    }

    //----------------------------------------------------------------------

    private void addItem(LayoutInflater inflater, int layoutId, ViewGroup overlay,
            int iconResourceId, String iconPath, String description, final int viewId)
    {
        // Not attached here; the row is added to the container explicitly by addView further down.
        final View item = inflater.inflate(layoutId, overlay, false);

        BottomBarIconImageView icon = (BottomBarIconImageView) item.findViewById(R.id.iv_more_item);
        // A path takes priority over the resource id. For example, an item that has both loads its
        // image from the path, and the resource id is used only when the path is null.
        if (iconPath == null)
        {
            icon.setImageResource(iconResourceId);
        }
        else
        {
            icon.setImageUrl(iconPath);
        }
        
        TextView text = (TextView) item.findViewById(R.id.tv_more_item);
        text.setText(description);

        overlay.addView(item);

        // Forward the tap to the matching view in the activity
        item.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                // viewId is final so the listener can capture it, and the view is looked up in the
                // activity at tap time rather than when the row is built.
                getActivity().findViewById(viewId).performClick();
            }
        });        
    }

    //----------------------------------------------------------------------

}
