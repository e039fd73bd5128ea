/*
 * A list adapter that serves generated rows for an overlay list: 100 entries, each a title drawn
 * at random from a fixed array of ten. Rows are inflated once and reused through a view-holder
 * tag. Even positions show only the logo and odd positions show only the title.
 * changeDataFavorites and changeDataHD replace the backing list, shrinking it to its first nine
 * entries or emptying it.
 */
package com.brivivik.whs.views.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivik.whs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DummyAdapter extends BaseAdapter
{
	
	/**
	 * Holds exactly ten entries, so the indexes 0 to 9 drawn by randInt are all in range.
	 */
	private String[] mockListNameFilms = {"Toy Story 3", "Alice in Wonderland", 
			"Shrek Forever After", "The Twilight Saga: Eclipse", "How to Train Your Dragon", 
			"Harry Potter and the Deathly Hallows  Part 1", "Harry Potter and the Deathly Hallows  Part 2",
			"Madagascar 3: Europe's Most Wanted", "Men in Black 3", "The Dark Knight Rises"};

	  /**
	   * Caches the child views found once per inflated row, so getView avoids repeated lookups.
	   */
	  static class ItemOverlayViewHolder
    {
        public TextView numChnl;
        public TextView title_imageChnl;
        public ImageView logoProgram;
    };
	
	private List<String> dummyData;
	private Context mContext;

	public DummyAdapter(Context c)
	{
		super();
		mContext = c;
		genearteDummydata();  
	}

	
	/**
	 * Calling it again replaces the list with a new random draw of 100 titles.
	 */
	public void genearteDummydata(){
		dummyData = new ArrayList<String>();
		for (int ind = 1; ind <=100; ind++){
			int numberFromLine = randInt(0, 9);
			dummyData.add(mockListNameFilms[numberFromLine] );
		}	
	}
	
	public void changeDataFavorites(){
		// The end index is exclusive, so this keeps entries 0 to 8, as a view backed by the
		// previous list.
		dummyData = dummyData.subList(0, 9);
	}
	
	public void changeDataHD(){
		dummyData = new ArrayList<String>();
	}
	
	/**
	 * Example: min 0 and max 9 give nextInt(10), which returns 0 to 9 inclusive.
	 */
	private int randInt(int min, int max) {

    // NOTE: Usually this should be a field rather than a method
    // variable so that it is not re-seeded every call.
    Random rand = new Random();

    // nextInt is normally exclusive of the top value,
    // so add 1 to make it inclusive
    int randomNum = rand.nextInt((max - min) + 1) + min;

    return randomNum;
}

	@Override
	public int getCount()
	{
		return dummyData.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself, not the title at that position.
		return position; 
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		if (rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.player_item_overlay_list, null);
			
			// configure view holder
			ItemOverlayViewHolder viewHolder = new ItemOverlayViewHolder();
			viewHolder.numChnl = (TextView) rowView.findViewById(R.id.player_itemoverlay_listview_numberChannel);
			viewHolder.title_imageChnl = (TextView) rowView.findViewById(R.id.player_itemoverlay_listview_image_name_channel);
			viewHolder.logoProgram = (ImageView) rowView.findViewById(R.id.player_itemoverlay_listview_logo_program);
			rowView.setTag(viewHolder);
		}

		// fill data
		ItemOverlayViewHolder holder = (ItemOverlayViewHolder) rowView.getTag();
		// One-based label: position 0 shows "1".
		holder.numChnl.setText(""+(position + 1));
		holder.title_imageChnl.setText(dummyData.get(position));
		
			// Both views are hidden first, then the branch shows one. Example: position 4 shows
			// the logo, and position 5 shows the title.
			holder.logoProgram.setVisibility(View.GONE);
			holder.title_imageChnl.setVisibility(View.GONE);
			if (position % 2 ==0){
				holder.logoProgram.setVisibility(View.VISIBLE);
				holder.title_imageChnl.setVisibility(View.GONE);
			} else {
				holder.logoProgram.setVisibility(View.GONE);
				holder.title_imageChnl.setVisibility(View.VISIBLE);
			}
		
		return rowView;
	}
}
