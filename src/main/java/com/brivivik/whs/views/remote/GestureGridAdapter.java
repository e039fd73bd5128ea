/*
 * Fills a grid of eight gesture help cells from a string array stored in preferences under
 * "trackpad_gestures". For each position, getView inflates gesture_item, reads an image name, a
 * header and a text through getArrayString, and then resolves the image name to a drawable in the
 * app's own package.
 */
package com.brivivik.whs.views.remote;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;

public class GestureGridAdapter extends BaseAdapter implements ListAdapter {
	private Context _context;

	private LayoutInflater _inflater;
	
	/**
	 * Read once in the constructor and passed as is to getArrayString. It is null when the
	 * preference is absent.
	 */
	private String[] _gestureKeys;

	public GestureGridAdapter(Context context) {
		_context = context;
		_inflater = LayoutInflater.from(context);
		_gestureKeys = MoxiSharedPreferences.getInstance().getStringArray("trackpad_gestures", null);
	}

	public int getCount() {
		// The cell count is fixed and does not follow the length of _gestureKeys, so positions 0
		// to 7 are always asked for.
		return 8;
	}

	public Object getItem(int pos) {
		return null;
	}

	public long getItemId(int pos) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) { 
		View view = _inflater.inflate(R.layout.gesture_item, parent, false);
		ImageView imageView = (ImageView) view.findViewById(R.id.trackpad_help_image);
		TextView headerView = (TextView) view.findViewById(R.id.gesture_header);
		TextView textView = (TextView) view.findViewById(R.id.gesture_text);
		String imageName = MoxiSharedPreferences.getInstance().getArrayString(_gestureKeys, position,
				"image", "unknown");
		String headerText = MoxiSharedPreferences.getInstance().getArrayString(_gestureKeys, position,
				"header", "unknown");
		String text = MoxiSharedPreferences.getInstance().getArrayString(_gestureKeys, position,
				"text", "unknown");
		
		// The stored image name is looked up by name as a drawable resource, so it has to match a
		// drawable file. When an entry has no image, the name "unknown" is looked up instead.
		int imageResource = view.getResources().getIdentifier(imageName, "drawable", _context.getPackageName());
		Drawable image = imageView.getResources().getDrawable(imageResource);
		imageView.setImageDrawable(image);
		headerView.setText(headerText);
		textView.setText(text);
		return view;
	}
}
