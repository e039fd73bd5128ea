/*
 * Binds mini-guide showings to the rows of a horizontal list, one row per channel with its number,
 * a station logo, a program image and an icon for streaming. getView reuses rows through a view
 * holder, restores the visibility of every child it may have hidden before, then hands the row to
 * checkParentalControl. A locked showing shows only a lock image; any other shows its channel
 * number, station and program image, with the current channel's number tinted in the brand colour.
 * setData keeps a full list beside the shown one, so a filter from getFilter always starts from
 * every showing, while setFilteredData replaces only what is shown.
 */
package com.brivivik.whs.views.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.player.MiniGuideShowing;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.widgets.ProgramImage;
import com.brivivik.whs.widgets.StationImage;

import java.util.ArrayList;

public class MiniGuideAdapter extends BaseAdapter {

	protected Context _ctx;
	/**
	 * The list currently shown; positions in getView and in click handlers index into this list.
	 */
	protected ArrayList<MiniGuideShowing> _data = null;
	/**
	 * The unfiltered source list, set only by setData and handed to every new filter.
	 */
	protected ArrayList<MiniGuideShowing> _fullData = null;
	/**
	 * Major channel number whose row is tinted in the brand colour; all others are gray.
	 */
	protected int _numberCurrentChannel;

	static class ItemOverlayViewHolder {
		public TextView numChnl;
		public TextView title_imageChnl;
		

		public StationImage logoChannel;
		public ProgramImage logoProgram;
		public ImageView streamableIcon;
	}

	public MiniGuideAdapter(Context a) {
		_ctx = a;
		_data = new ArrayList<MiniGuideShowing>();

	}

	public int getCount() {
		return _data.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		ItemOverlayViewHolder holder;

		if (convertView == null) {
			LayoutInflater vii = (LayoutInflater) _ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// New rows are inflated without a parent, and the holder is stored in the row tag so
			// later calls skip the findViewById lookups.
			vi = vii.inflate(R.layout.player_item_overlay_list, null);

			holder = new ItemOverlayViewHolder();
			holder.numChnl = (TextView) vi.findViewById(R.id.player_itemoverlay_listview_numberChannel);
			holder.title_imageChnl = (TextView) vi.findViewById(R.id.player_itemoverlay_listview_image_name_channel);
			holder.logoProgram = (ProgramImage) vi.findViewById(R.id.player_itemoverlay_listview_logo_program);
			vi.setTag(holder);
			holder.logoChannel = (StationImage) vi.findViewById(R.id.player_itemoverlay_listview_logoChannel);
			holder.streamableIcon = (ImageView) vi.findViewById(R.id.streamable_icon); 
		} else {
			holder = (ItemOverlayViewHolder) vi.getTag();
			
			// A reused row may come from a locked showing whose children were set GONE, so every
			// child is made visible again and the old program bitmap is cleared.
			holder.numChnl.setVisibility(View.VISIBLE);
            holder.title_imageChnl.setVisibility(View.VISIBLE);
            holder.logoProgram.setVisibility(View.VISIBLE);
            holder.logoProgram.setImageBitmap(null); 
            holder.logoProgram.destroyDrawingCache();
            holder.streamableIcon.setVisibility(View.VISIBLE);
		}

		MiniGuideShowing channel = _data.get(position);
		
		// The icon shows only when both streaming preferences are on and this showing cannot be
		// streamed; a null showing or a disabled entitlement hides it.
		if(channel != null && isLiveStreamingEntitelmentEnabled() && !channel.isStreamable()){                           
            holder.streamableIcon.setVisibility(View.VISIBLE);                                      
        }
		else {
            holder.streamableIcon.setVisibility(View.GONE);                         
        }            


		// A null entry leaves the row with whatever texts and images the reused view already held.
		if (channel != null)
			checkParentalControl(vi, channel, holder);
		return vi;
	}

	protected void checkParentalControl(View v, MiniGuideShowing channel, ItemOverlayViewHolder holder) {

		ParentalControls pcCheck = ParentalControls.getInstance();
		ParentalControls.EPCLockType lockType = pcCheck.lockTypeForShowing(channel.getShowingRefrence(), true);

		// A locked showing keeps only the station view, filled with a colorized lock image;
		// number, title and program image are hidden.
		if (lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
			holder.logoChannel.setImageResource(R.drawable.grid_btn_lock_on);
			Drawable image = holder.logoChannel.getDrawable();
			ColorImageHelper.colorize(image, true);
			holder.numChnl.setVisibility(View.GONE);
			holder.title_imageChnl.setVisibility(View.GONE);
			holder.logoProgram.setVisibility(View.GONE);
		} else {

			String stationId = channel.getStationId();
			int majorChannelNumber = channel.getMajorChannelNumber();
			String tmsId = channel.getTmsId();
			String showingId = channel.getIdentity();
			int brandColorInt = BaseApplication.getBrandColor();

			holder.numChnl.setTextColor(brandColorInt);							
			holder.numChnl.setText(String.valueOf(majorChannelNumber));
			holder.title_imageChnl.setText(channel.getTitle());
			holder.logoProgram.setVisibility(View.VISIBLE);
			// The title view stays hidden but is passed to the program image below.
			holder.title_imageChnl.setVisibility(View.GONE);
			
			holder.logoChannel.setStationId(stationId);

			if (majorChannelNumber == _numberCurrentChannel) {
				holder.numChnl.setTextColor(brandColorInt);
			} else {
				holder.numChnl.setTextColor(_ctx.getResources().getColor(R.color.gray));
			}

			holder.logoProgram.setProgramName(holder.title_imageChnl);
			holder.logoProgram.setProgramId(tmsId);	
			if(channel.isStreamable()){
    			// The channel number and showing id are stored as tags on the program image only
    			// for streamable showings.
    			holder.logoProgram.setTag(R.id.major_channel, majorChannelNumber);
    			holder.logoProgram.setTag(R.id.showing_info, showingId);
			}
		}
	}

	public void setData(ArrayList<MiniGuideShowing> dataResult) {
		// Both fields point at the same list, so a later filter reads the list passed in here.
		_data = dataResult;
		_fullData = _data;
	}

	public void setFilteredData(ArrayList<MiniGuideShowing> dataResult) {
		_data = dataResult;
	}

	public void setNumberCurrentChannel(int numberCurrentChannel) {
		_numberCurrentChannel = numberCurrentChannel;
	}

	public int getNumberCurrentChannel() {
		return _numberCurrentChannel;
	}

	public ArrayList<MiniGuideShowing> getData() {
		return _data;
	}

	public MiniGuideFilter getFilter() {
		// Each call makes a new filter over the full list, so filter flags must be set on the
		// returned instance.
		return new MiniGuideFilter(_fullData, this);
	}
	
	private static boolean isLiveStreamingEntitelmentEnabled () { 
        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();                

        boolean mobileStreamLive = prefs.getBoolean("mobile_stream_live", false);         
        boolean mobileStreamAndroid = prefs.getBoolean("mobile_stream_android", false);         

        // Streaming counts as enabled only when both preference flags are true; each defaults to
        // false when missing.
        return (mobileStreamLive && mobileStreamAndroid);

	}
}
