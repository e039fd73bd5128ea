/*
 * Shows one remote control page whose layout id is chosen by the caller. newInstance stores the id
 * in the argument bundle, and onCreate reads it back, so the id survives recreation. onCreateView
 * inflates that layout and, when the host activity's content fragment is a RemoteTab, lets that
 * tab attach its click handlers to the new view.
 */
package com.brivivik.whs.views.remote;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.views.tabs.RemoteTab;

public class RemoteFragment extends BaseFragment {
    
    private final static String TAG = "RemoteFragment";
    
    private static final String BUNDLE_KEY_LAYOUT = TAG+"_layoutId";
    
    /**
     * Stays 0 when the fragment was created without arguments.
     */
    private int _layoutResId;
    
    /** Create a new instance of RemoteFragment that will inflate
     *  the given layout.
     * @param layoutResId 
     * */
    public static RemoteFragment newInstance(int layoutResId) {
        RemoteFragment f = new RemoteFragment();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_KEY_LAYOUT, layoutResId);
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) { // robustness
            _layoutResId = b.getInt(BUNDLE_KEY_LAYOUT);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView "+_layoutResId);
        
        // Inflated without attaching, because the framework adds the returned view to container
        // itself.
        ViewGroup view = (ViewGroup) inflater.inflate(_layoutResId, container, false);
        
        // The cast means this fragment must be hosted by a BaseActivity.
        Fragment f = ((BaseActivity)getActivity()).getContentFragment();
        if (f!=null && f instanceof RemoteTab ) {
            ((RemoteTab)f).assignClickHandlers(view);
        }

        return view;
    }
    

}
