/*
 * Pops up a small dialog that lists the active account's media players by nickname. newInstance
 * stores a vertical offset in the fragment arguments. onCreateDialog reads that offset to place
 * the window at the top-right corner, shifted down by it, without dimming what lies behind.
 * onCreateView fills the list, and a tap passes the row position to handleMPSelected and then
 * closes the options. On dismissal it tells the activity's current overlay fragment, when that is
 * a BaseFragment, that the options dialog has closed.
 */
package com.brivivik.whs.views.overlays.options;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.preferences.MoxiPlayer;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.views.overlays.BaseOptionsOverlay;
import com.brivivik.whs.views.overlays.adapters.OptionsArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class WatchOptionsOverlay extends BaseOptionsOverlay implements ITrackableView
{
	/**
	 * Argument key for the offset that onCreateDialog adds to the window's y position.
	 */
	private static final String BUNDLE_KEY_Y_OFFSET = "key_y_offset";
	
	private ListView _mpList;
	/**
	 * Kept parallel to _mpValues: entry i is the nickname of player i, so a list position indexes
	 * both lists.
	 */
	private List<String> _mpNames;
	private List<IMoxi> _mpValues;
	
	private OptionsArrayAdapter _mpAdapter;

    public WatchOptionsOverlay()
    {
    }
    
    public static WatchOptionsOverlay newInstance( final int yOffset )
    {
    	WatchOptionsOverlay dialog = new WatchOptionsOverlay();

        Bundle args = new Bundle();
        args.putInt( BUNDLE_KEY_Y_OFFSET, yOffset );
        dialog.setArguments( args );

        return dialog;
    }

	@Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
        View v = super.onCreateView( inflater, container, savedInstanceState );

        initMpSelectionView(v);

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        // With no arguments the offset stays 0, and the window keeps its default y.
        int yOffset = 0;
        
        if( null != args )
        	yOffset = args.getInt( BUNDLE_KEY_Y_OFFSET );

        Dialog d = super.onCreateDialog(savedInstanceState);

        Window wm = d.getWindow();
        WindowManager.LayoutParams lp = wm.getAttributes();

        // With TOP gravity, y is measured downward from the top edge, so adding the offset moves
        // the window down. For example, a base y of 0 and an offset of 120 puts it 120 pixels
        // below the top.
        lp.gravity = Gravity.TOP|Gravity.RIGHT;
        wm.clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
        
        lp.y += yOffset;

        wm.setAttributes( lp );
        // Window features must be requested before the window's content is set, so this is done
        // while the dialog is still being built.
        wm.requestFeature( Window.FEATURE_NO_TITLE );
        
        return d;
    }

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
        handleMPSelected( position );
        dismissOptions();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// The overlay is found through the activity, which only an attached fragment can reach.
		// The cast requires the activity to be a BaseActivity.
		if( !isDetached() )
		{
            Fragment currentOverlay = ((BaseActivity) getActivity()).getOverlayFragment();
            if( null != currentOverlay && currentOverlay instanceof BaseFragment )
            	((BaseFragment)currentOverlay).setOptionsDialogDismissed();
		}
		super.onDismiss( dialog );
	}

	private void initMpSelectionView( View v )
    {
        _mpList = (ListView) v.findViewById(R.id.watch_options_media_player_lv);
        // Players come from whichever account is active when the view is created. The nickname
        // list is then built in the same order.
        _mpValues = MoxiPlayer.getMoxisForAccount( MoxiAccount.activeAccount() );
        _mpNames = new ArrayList<String>( _mpValues.size() );

        for( IMoxi m : _mpValues )
            _mpNames.add( m.getNickname() );

        _mpAdapter = new OptionsArrayAdapter( getActivity(),
                android.R.layout.simple_spinner_item, _mpNames );
        _mpList.setAdapter( _mpAdapter );
        // This fragment handles taps itself through onItemClick.
        _mpList.setOnItemClickListener( this );
    }
	
	private void handleMPSelected( final int pos )
	{
		// TODO: pos will also correspond to the index of _mpValues (master list of MoxiPlayer's for the account).
	}
	
    /**
     * Used as the base layout for the WatchOptionsOverlay
     */
    @Override
    public int getLayout()
    {
        return R.layout.fragment_watch_options;
    }
    
    @Override
    public String getOverlayTitle()
    {
        return "Options";
    }
    
    @Override
	public String getTrackerIdentity()
	{
		return "watch.options.popover";
	}
}
