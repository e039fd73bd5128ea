/*
 * Supplies the remote control's button pages to a pager, choosing each page's layout by position
 * and orientation. Portrait has four pages: recording, player, special keys and numpad. Landscape
 * has three: control, special keys and numpad. setOrientation only changes the flag. Because
 * getItemPosition returns POSITION_NONE, a later notifyDataSetChanged rebuilds every page with the
 * new layouts.
 */
package com.brivivik.whs.views.tabs.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Parcelable;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.brivivik.whs.R;
import com.brivivik.whs.views.remote.RemoteFragment;

/**
 * The Class RemotePagerAdapter.
 */
public class RemotePagerAdapter extends FragmentStatePagerAdapter {
    
    /** The portrait mode. */
    private boolean _portraitMode;

    /**
     * Instantiates a new remote pager adapter.
     *
     * @param fm the fragment manager
     * @param portraitMode the portrait mode
     */
    public RemotePagerAdapter(FragmentManager fm, boolean portraitMode) {
        super(fm);
        _portraitMode = portraitMode;
    }

    /**
     * Sets the orientation.
     *
     * @param portraitMode the new orientation
     */
    public void setOrientation(boolean portraitMode) {
        _portraitMode = portraitMode;
    }
    
    /*
     * (non-Javadoc)
     *
     * @see android.support.v13.app.FragmentStatePagerAdapter#getItem(int)
     */
    @Override
    public Fragment getItem(int position) {
        // The numpad is the default, which covers position 3 in portrait and position 2 in
        // landscape.
        int id = R.layout.remote_buttons_numpad;
        switch(position) {
            case 0 :
                if (_portraitMode)
                    id = R.layout.remote_buttons_recording;
                else
                    id = R.layout.remote_buttons_control;
                break;
            case 1 :
                if (_portraitMode)
                    id = R.layout.remote_buttons_player;
                else
                    id = R.layout.remote_buttons_specialkeys;
                break;
            case 2 :
                // In landscape, position 2 keeps the numpad default.
                if (_portraitMode) {
                    id = R.layout.remote_buttons_specialkeys;
                }
                break;

        }
        return RemoteFragment.newInstance(id);
    }



    @Override
    public int getCount() {
        // Must agree with the switch in getItem; any position beyond the listed cases gets the
        // numpad.
        return _portraitMode ? 4 : 3;
    }


    /**
     * Nothing is restored and saveState returns null, so pages come from getItem rather than from
     * saved fragment state.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }



    @Override
    public int getItemPosition(Object objectIn) {
        // Marks every page as changed so the pager discards and recreates it; this is how an
        // orientation switch takes effect.
        return FragmentStatePagerAdapter.POSITION_NONE;
    }

}
