/*
 * List preference for picking the active Moxi among the active account's Moxis. Each time the view
 * is created, the title becomes the active Moxi's nickname, and the widget text is the last-sync
 * summary unless explicit text was set. Opening the dialog rebuilds the entries from the account
 * and preselects the active Moxi, using the _activeMoxi that onCreateView captured, so
 * onCreateView must run first. The dialog list is an ImageListAdapter with optional images. A
 * choice is written to shared preferences and set as the value only when the change listener
 * accepts it. Optional per-entry summaries, read from XML in init, appear under the title.
 */
package com.brivivik.whs.views.settings.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.ImageListAdapter;
import com.brivivik.whs.util.preferences.MoxiPlayer;

import java.text.Collator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoxiListPreference extends ListPreference {

    /**
     * Re-read in both onCreateView and onCreateDialogView, so it follows changes in the account.
     */
    private List<IMoxi> _moxiList;
    private Context _context;
    private TextView _widgetButton;
    private String _widgetText;
    /**
     * Once true, onCreateView keeps the caller's text instead of replacing it with the last-sync
     * summary.
     */
    private boolean _widgetTextExplicit;
    private IMoxi _activeMoxi;
    protected Drawable[] _entryImages;
    protected CharSequence[] _entrySummaries;
    /**
     * Maps an entry's label to its summary text; filled in init and read in onBindView.
     */
    protected Map<CharSequence, CharSequence> _mapEntriesSummary = new HashMap<CharSequence, CharSequence>();
    /**
     * Row shown as checked when the dialog opens; onCreateDialogView sets it before
     * onPrepareDialogBuilder reads it.
     */
    protected int _checkedIndex = 0;
    
    public MoxiListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        _context = context;
		_moxiList = null;
        
        init(attrs);
	}

	@Override
	public View onCreateView(ViewGroup parent){
		// The dialog later compares each Moxi's identity against this object.
		_activeMoxi = Moxi.activeMoxi();
		setTitle(_activeMoxi.getNickname());

		if (!_widgetTextExplicit){
			// The last-synced value of the active Moxi fills the format string from resources.
			String widgetValue = String.format(_context.getString(R.string.pref_sync_summary_media_player), _activeMoxi.getLastSynced());
			_widgetText = widgetValue;
		}
		else{
			setWidgetTitle(_widgetText);
		}

		_moxiList = MoxiPlayer.getMoxisForAccount(MoxiAccount.activeAccount());

		//No selectable if there is only one Moxi
		if (_moxiList.size() == 1){
			setSelectable(false);		
		}
		else{
			setSelectable(true);
		}
		
		setDialogTitle(_context.getResources().getString(R.string.pref_account_category_active_media_player));
		
		return super.onCreateView(parent);
	}

 
    @Override 
    protected View onCreateDialogView(){

        // Fetched again so that the dialog reflects the account at the moment it opens.
        _moxiList = MoxiPlayer.getMoxisForAccount(MoxiAccount.activeAccount());
    	
        if (_moxiList != null){
            String[] entries = new String[_moxiList.size()];
            String[] entryValues = new String[_moxiList.size()];

            // Primary strength also ignores accents, so identities such as "ABC" and "abc" compare
            // as equal.
            Collator localeCollator = Collator.getInstance();
            //Ignore uppercase
            localeCollator.setStrength(Collator.PRIMARY);

            // Stays 0 when no identity matches, which preselects the first entry.
            int indexActiveMoxi = 0;
            for (int i=0; i<_moxiList.size(); i++){
                entries[i] = _moxiList.get(i).getNickname();
                entryValues[i] = _moxiList.get(i).getIdentity();
                
                // If several identities match, the last one wins.
                if (localeCollator.compare(_moxiList.get(i).getIdentity(), _activeMoxi.getIdentity()) == 0 ){
                	indexActiveMoxi = i;
                }
            }

            setEntries(entries);
            setEntryValues(entryValues);
            // The active Moxi's identity becomes the stored value before the dialog is shown.
            setValueIndex(indexActiveMoxi);
            
            _checkedIndex = indexActiveMoxi;
        }
        
        return super.onCreateDialogView();
    }
    
    @Override
    protected void showDialog(Bundle state) 
    {
    	super.showDialog(state);
    	Dialog dialog = getDialog();
    	
        // The platform title view is looked up by resource name and recolored only when it exists.
        TextView tvtitle = (TextView) dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null) );
        if (tvtitle!=null)
        	tvtitle.setTextColor(dialog.getContext().getResources().getColor(R.color.header_title_color));
        
        View tvDivlane = dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null) );
        if (tvDivlane!=null)
        	tvDivlane.setBackgroundColor(dialog.getContext().getResources().getColor(R.color.header_title_color));
    }

    protected void init(AttributeSet attrs) {
    	
        // Attribute index 0 holds an array resource of images, and index 1 holds the summary
        // texts.
        TypedArray arrayAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.DescriptiveListPreference);
        int drawablesId = arrayAttrs.getResourceId(0, 0); 
        if (drawablesId != 0) {
	        TypedArray imageDrawables = getContext().getResources().obtainTypedArray(drawablesId);
	        if (imageDrawables.length() > 0) {
		        _entryImages = new Drawable[imageDrawables.length()];
		        for (int i = 0; i < imageDrawables.length(); i++) {
		        	_entryImages[i] = imageDrawables.getDrawable(i);
		        }
	        }
	        imageDrawables.recycle();
        }
        _entrySummaries = arrayAttrs.getTextArray(1);
        arrayAttrs.recycle();
        
        if (_entrySummaries != null){
        	CharSequence[] entries = this.getEntries();
        	
	        // Entries are paired with summaries by position, so the summary array needs one item
	        // per entry.
	        for (int i = 0; i < entries.length; i++){
	        	_mapEntriesSummary.put(entries[i], _entrySummaries[i]);
	        }
        }
    }
    
    
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) 
    {
    	super.onPrepareDialogBuilder(builder);  	
    	
    	// The adapter receives the labels, values, optional images and the preselected row.
    	final ImageListAdapter listAdapter = new ImageListAdapter(getContext(),
	                 R.layout.list_preference_single_choice_with_image, getEntries(), getEntryValues(), _entryImages, _checkedIndex)
              {
    			 //Set preference when setting the value in the adapter
    			 @Override
    			 public void setSelectedItem(int position) {
    				super.setSelectedItem(position);
    				
    				// The value is committed to storage and setValue runs only if the change
    				// listener accepts it.
  	        	    if (MoxiListPreference.this.callChangeListener(_itemValues[position].toString())) 
  	        	    {
  	        	    	// The value is saved under this preference's key, and setValue then
  	        	    	// updates the preference itself.
  	        	    	SharedPreferences.Editor editor = MoxiListPreference.this.getSharedPreferences().edit();
  	        	    	editor.putString(MoxiListPreference.this.getKey(), _itemValues[position].toString());
  	        	    	editor.commit();
  	        	    	MoxiListPreference.this.setValue(_itemValues[position].toString());
  	        	    }
    			 }

    			@Override
    			public void setCheckHigherValues() {
    				super.setCheckHigherValues();
    				
    				// Forces checking of higher values only when the title matches the TV-ratings
    				// or movie-ratings title string.
    				if (MoxiListPreference.this.getTitle() != null
    					&& (MoxiListPreference.this.getTitle().equals(getContext().getResources().getString(R.string.filters_tv_ratings_title)) 
    					|| MoxiListPreference.this.getTitle().equals(getContext().getResources().getString(R.string.filters_movie_ratings_title))))
						_checkHigherValues = true;
    			}
    	    };
    	    
    	    // A single tap both applies the choice through the adapter and closes the dialog.
    	    builder.setSingleChoiceItems(listAdapter, _checkedIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
              listAdapter.setSelectedItem(which);
              
	          dialog.dismiss();
             }
            });
    }
    
    @Override
	public void onBindView(View view) {
        super.onBindView(view);
        
		TextView summaryView = (TextView)view.findViewById(android.R.id.summary);
		if (summaryView != null && this._entrySummaries != null){
			// The summary is looked up by the current entry label and is null when that label has
			// no summary.
			summaryView.setText(_mapEntriesSummary.get(this.getEntry()));
		}
		
		_widgetButton = (TextView)view.findViewById(R.id.widget_button);
		if (_widgetButton != null){
			// Widget text style, single-line ellipsizing and gray color are applied on every bind.
			_widgetButton.setTextAppearance(_context, android.R.style.TextAppearance_Medium);
			_widgetButton.setEllipsize(TextUtils.TruncateAt.END);
			_widgetButton.setHorizontallyScrolling(false);
			_widgetButton.setSingleLine(true);
			_widgetButton.setTextColor(_context.getResources().getColor(R.color.setting_gry_color_text));
			
			if (_widgetText != null){
				_widgetButton.setText(_widgetText);
			}
		}
	}
	
	
	/**
	 * Marks the text as explicit so that onCreateView shows it instead of the last-sync summary.
	 */
	public void setWidgetTitle(CharSequence text) {
		_widgetText = text.toString();
		_widgetTextExplicit = true;
	}
	public void setWidgetTitle(int resId) {
		setWidgetTitle(_context.getResources().getString(resId));
	}
	
}
