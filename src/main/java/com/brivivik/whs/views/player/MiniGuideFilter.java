package com.brivivik.whs.views.player;

import android.widget.Filter;

import com.brivivik.whs.model.player.MiniGuideShowing;

import java.util.ArrayList;

/**
 * Keeps showings that pass every enabled flag. The constraint text is not used.
 */
public class MiniGuideFilter extends Filter {

    private ArrayList<MiniGuideShowing> _data;

    private MiniGuideAdapter _adapter;

    private boolean _showOnlyHD;
    private boolean _showOnlyFavs;
    private boolean _showOnlyStreaming;
    
    public MiniGuideFilter(ArrayList<MiniGuideShowing> data, MiniGuideAdapter adapter) {
        _data = data;
        _adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
    	
    	//Where do the work:  Check what to show and what not
        ArrayList<MiniGuideShowing> resultData = getFilteredResults(constraint);

        FilterResults filterResults = new FilterResults();
        filterResults.values = resultData;
        filterResults.count = resultData.size();		//To notify the count of the filtered results

        return filterResults;
    }

    @SuppressWarnings("unchecked")
	@Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // The result goes to the adapter only; _data keeps the full source list so a later
        // filter on this same instance starts from every showing again.
        _adapter.setFilteredData((ArrayList<MiniGuideShowing>) results.values);
        _adapter.notifyDataSetChanged();
    }

    protected ArrayList<MiniGuideShowing> getFilteredResults(CharSequence constraint) {
        ArrayList<MiniGuideShowing> newData = new ArrayList<MiniGuideShowing>();
        
        for (int i = 0; i < _data.size(); i++) {
            MiniGuideShowing showing = _data.get(i);
            
            // Null entries are dropped from the result.
            if(showing != null){
	           	 boolean showShowing = true;  //Lets assume we will show it
	           	 // Each enabled flag is ANDed in; with no flags set, every non-null showing
	           	 // passes.
	           	 if (_showOnlyFavs){  //Favorites && not Favorite
	           		 showShowing = showing.isFavorite();
	           	 }
	           	 if (_showOnlyHD){   //Only HD && not HD
	           		 showShowing = (showShowing && showing.isHD());
	           	 }
	           	 
	           	 if(_showOnlyStreaming){    
	           		 showShowing = (showShowing && showing.isStreamable());
	           	 }
	           	             	
	        	 if(showShowing){
	        		 newData.add(showing);
	        	 }
            }
        }

        return newData;
    }
    
    public void setFilterParams(boolean showOnlyHD, boolean showOnlyFavs, boolean showOnlyStreaming) {
    	_showOnlyHD = showOnlyHD;  
    	_showOnlyFavs = showOnlyFavs; 
    	_showOnlyStreaming = showOnlyStreaming;
    }

}
