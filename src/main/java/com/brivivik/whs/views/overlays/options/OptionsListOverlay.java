/*
 * Shows a list of options inside an overlay and checks one row or a run of rows according to a
 * selection mode. The caller sets the adapter, click listener, initial position, selection mode
 * and title first, because onCreateView reads those fields only while it builds the view. Later
 * calls to the setters do not change a list that has already been built. On phones it also
 * replaces the action bar with a custom layout that carries a back control and the text from
 * getTitle.
 */
package com.brivivik.whs.views.overlays.options;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.views.overlays.BaseOverlay;

public class OptionsListOverlay extends BaseOverlay implements ITrackableView
{
	/**
	 * Values for setSelectionMode. Any other value falls through to the SINGLE behaviour in
	 * onCreateView.
	 */
	public static final int SINGLE = 0;
	public static final int FILL_UP = 1;
	public static final int FILL_DOWN = 2;
	
	private ListView _listView;
	private BaseAdapter _adapter;
	private AdapterView.OnItemClickListener _listener;
	/**
	 * Stays 0 unless setInitialPosition is called, so by default the first row is checked.
	 */
	private int _initialPosition = 0;
	private int _selectionMode;
	private String _titleValue;

    public OptionsListOverlay()
    {
    }

    public static OptionsListOverlay newInstance()
    {
        return new OptionsListOverlay();
    }

	@Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
        // The base class inflates the layout from getLayout, and the list is looked up inside that
        // view.
        View v = super.onCreateView( inflater, container, savedInstanceState );

        _listView = (ListView) v.findViewById( R.id.options_list );
        // Listener and adapter are taken from the fields as they stand now. Either is null if its
        // setter was never called.
        _listView.setOnItemClickListener( _listener );
        _listView.setAdapter( _adapter );
        	
        switch( _selectionMode )
    	{
    	default:
    	case SINGLE:
    		_listView.setItemChecked( _initialPosition, true );
    		break;
    	// FILL_UP checks rows 1 through the initial position and skips row 0 unless the position
    	// itself is 0. For example, position 3 checks rows 1, 2 and 3.
    	case FILL_UP:
    		if( 0 == _initialPosition )
    			_listView.setItemChecked( _initialPosition, true );
    		else
                for( int i = 1; i <= _initialPosition;  i++ )
                {
                    _listView.setItemChecked( i, true );
                }
    		break;
    	// FILL_DOWN checks from the initial position to the adapter's last row. For example,
    	// position 2 with five rows checks rows 2, 3 and 4, while position 0 checks only row 0.
    	case FILL_DOWN:
    		if( 0 == _initialPosition )
    			_listView.setItemChecked( _initialPosition, true );
    		else
                for( int i = _initialPosition; i < _listView.getCount();  i++ )
                {
                    _listView.setItemChecked( i, true );
                }
    		break;
    	}
        
        MoxiDefaults dvc = MoxiDefaults.defaults();
        
        if (dvc.isPhone())
        {
            // Keeps this fragment instance across configuration changes, but only on phones.
            setRetainInstance( true );
            LayoutInflater inf = LayoutInflater.from(getActivity());
            View customActionBarLayout = inf.inflate(R.layout.custom_action_bar_layout, null);
            TextView tv = (TextView)customActionBarLayout.findViewById(R.id.overlay_back);
            tv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The back control in the custom action bar pops this overlay off the back
                    // stack.
                    popBackStack(true);
                }
            });
            tv = (TextView)customActionBarLayout.findViewById(R.id.overlay_title);
            tv.setText(getTitle());
            // The custom view is set first and then made visible by enabling custom display.
            getActivity().getActionBar().setCustomView(customActionBarLayout);
            getActivity().getActionBar().setDisplayShowCustomEnabled(true);
        }

        return v;
    }
    
    public void setAdapter( final BaseAdapter adapter )
    {
        _adapter = adapter;
    }
    
    public void setOnItemClickListener( AdapterView.OnItemClickListener listener )
    {
    	_listener = listener;
    }

    /**
     * Set the selection to the index provided during creation.
     */
    public void setInitialPosition( int idx )
    {
    	// Negative indices are ignored, so the earlier position is kept.
    	if( 0 <= idx )
    		_initialPosition = idx;
    }

    @Override
    public String getTitle()
    {
        // A null or empty title falls back to "Options".
        if( null == _titleValue || _titleValue.isEmpty() )
            return "Options";
        return _titleValue;
    }

    @Override
    public int getLayout()
    {
        return R.layout.options_list;
    }
    
    @Override
	public String getTrackerIdentity()
	{
		return null;
	}

	public void setTitleValue( String _title )
    {
        this._titleValue = _title;
    }

	public void setSelectionMode( int mode )
	{
		_selectionMode = mode;
	}
}
