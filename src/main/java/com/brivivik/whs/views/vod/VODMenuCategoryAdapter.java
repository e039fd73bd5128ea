/*
 * Backs a list of VOD categories that always starts with a synthetic "all" category at position 0,
 * followed by whatever categories are supplied. Each row shows the category name, gets the brand
 * color when it is the selected row, and shows a child indicator for non-leaf categories. A click
 * records the row's position as the selection, redraws the list, and forwards the category to the
 * listener passed to the constructor.
 */
package com.brivivik.whs.views.vod;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.vod.model.IVODCategory;
import com.brivivik.whs.model.vod.model.VODCategory;

import java.util.List;

public class VODMenuCategoryAdapter extends ArrayAdapter<IVODCategory> implements View.OnClickListener
{
    private IVODMenuListener _vodMenuListener;
    private final IVODCategory _allCategory;
    /**
     * -1 means no explicit selection; getView then highlights row 0 instead.
     */
    private int selectedIndex = -1; 

    public VODMenuCategoryAdapter(Context context, IVODMenuListener listener)
    {
        super(context, 0);
        _vodMenuListener = listener;
        // Built once per adapter, so every setCategories call re-adds this same object, and
        // getView and the controller compare categories against it.
        _allCategory = new VODCategory(context.getString(R.string.vod_category_all));
    }
    
    public IVODCategory getAllCategory()
    {
    	return _allCategory;
    }
    
    /**
     * A null list leaves only the "all" entry. Resetting the selection to 0 highlights "all" after
     * every refresh.
     */
    public void setCategories(List<IVODCategory> categories)
    {
        clear();
        add(_allCategory);
        if (categories != null)
        {
            addAll(categories);
        }
        
        setSelectedIndex(0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        IVODCategory category = getItem(position);

        // Rows are recycled, so a non-null convertView is reused as is. That is why the
        // background, indicator, tags and click listener below are set on every call and not only
        // when a row is inflated.
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.vod_category_item, parent, false);
        }
        TextView textView = (TextView)convertView.findViewById(R.id.category_text);

        textView.setText(category.getName());

        ImageView childImageView = (ImageView)convertView.findViewById(R.id.category_has_child_image);
        // Example: selectedIndex 2 highlights row 2 only, while selectedIndex -1 highlights row 0.
        if (selectedIndex != -1 && position == selectedIndex) {
        	convertView.setBackgroundColor(BaseApplication.getBrandColor());
        } else if (selectedIndex == -1 && position == 0) {
        	convertView.setBackgroundColor(BaseApplication.getBrandColor());
        } else {
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.setting_bg_color_item_list));
        }
        
        // The "all" row never shows the child indicator, whatever its isLeaf returns.
        if(category.equals(_allCategory))
        {
            childImageView.setVisibility(View.INVISIBLE);
        }
        else
        {
            childImageView.setVisibility(category.isLeaf() ? View.INVISIBLE : View.VISIBLE);
        }
        
        // The category and its position are stored on the row view so that onClick can recover
        // both from the clicked view alone. The position is stored under its own resource-id key,
        // apart from the plain tag.
        convertView.setTag(category);
        convertView.setTag(R.id.view_holder, position);
        convertView.setOnClickListener(this);
        
        return convertView;
    }

    @Override
    public void onClick(View v)
    {
        IVODCategory category = (IVODCategory)v.getTag();
        int idx = (Integer)v.getTag(R.id.view_holder);
        // The selection is updated before the listener runs. A listener that calls setCategories,
        // which resets the selection to 0, therefore overrides this index.
        setSelectedIndex(idx);
        if ( _vodMenuListener != null ) {
        	_vodMenuListener.onVODCategoryClicked(category);
        }
    }
    
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        notifyDataSetChanged();
    }
}
