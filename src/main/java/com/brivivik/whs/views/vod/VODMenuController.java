/*
 * Drives a drill-down menu of VOD categories made of a header (back indicator and title) and a
 * list fed by VODMenuCategoryAdapter. A tapped row reaches selectCategory through
 * onVODCategoryClicked. Choosing a non-leaf replaces the list with its children, choosing a leaf
 * keeps the current list, and choosing null returns the list to the base categories. Tapping the
 * header moves up to the parent. _currentCategory holds the level being shown, and each
 * selectCategory call with notifyListener true passes the resolved category on to the outer
 * listener.
 */
package com.brivivik.whs.views.vod;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.vod.filters.IVODFilter;
import com.brivivik.whs.model.vod.model.IVODCategory;

import java.util.List;

public class VODMenuController implements IVODMenuListener, View.OnClickListener
{
    private View _backView;
    private TextView _vodCategoryText;
    private View _vodCategoryHeader;
    private IVODMenuListener _vodMenuListener;
    private ListView _listView;
    private VODMenuCategoryAdapter _adapter;
    /**
     * null means the root level, where the list shows _baseCategories.
     */
    private IVODCategory _currentCategory;
    private List<IVODCategory> _baseCategories;

    public VODMenuController(View view, IVODMenuListener listener, List<IVODCategory> baseCategories)
    {
        _vodMenuListener = listener;
        _baseCategories  = baseCategories;

        _backView = view.findViewById(R.id.vod_category_back);
        _vodCategoryText = (TextView) view.findViewById(R.id.vod_category_text);
        _vodCategoryHeader = view.findViewById(R.id.vod_category_label_layout);
        _vodCategoryHeader.setOnClickListener(this);

        _adapter = new VODMenuCategoryAdapter(view.getContext(), this);
        _listView = (ListView) view.findViewById(R.id.vod_category_list);
        _listView.setAdapter(_adapter);
    }

    /**
     * Re-resolves the current category against the new base list. The first base item whose find
     * returns a match wins. With no current category or no match, the menu falls back to root.
     * selectCategory is called with notifyListener true, so the outer listener hears about the
     * result.
     */
    public void updateBaseCategories(List<IVODCategory> newBase)
    {
        _baseCategories = newBase;

        IVODCategory sub = null;
        if(_currentCategory != null)
        {
            for(IVODCategory newBaseItem : newBase)
            {
                sub = newBaseItem.find(_currentCategory);

                if(sub != null)
                {
                    break;
                }
            }
        }

        selectCategory(sub, true);
    }

    public void updateVODFilter(IVODFilter filter)
    {
    }

    public void setCategories(List<IVODCategory> categories)
    {
    	_adapter.setCategories(categories);
    }
    
    public IVODCategory getCategory()
    {
        return _currentCategory;
    }

    public void selectCategory(IVODCategory category, boolean notifyListener)
    {
        IVODCategory newCategory = category;
        // Choosing "all" keeps the menu at its present level instead of descending. From root it
        // stays at root (null), from a leaf it moves to that leaf's parent, and from a non-leaf it
        // stays on that category.
        if (category != null && category.equals(_adapter.getAllCategory())) {
	    	_adapter.setSelectedIndex(0);
		    if ( _currentCategory == null ) {
		    	newCategory = null;
		    } else if ( _currentCategory.isLeaf() ) {
		    	newCategory = _currentCategory.getParentCategory();
		    } else {
		    	newCategory = _currentCategory;
		    }
        }
        
        // A leaf leaves the list untouched, so its sibling rows stay visible while the leaf is
        // current.
        if(newCategory == null)
        {
            setCategories(_baseCategories);
        }
        else if (!newCategory.isLeaf())
        {
            setCategories(newCategory.getChildCategories());
        }

        // The back indicator is hidden only at root.
        _backView.setVisibility(newCategory == null ? View.INVISIBLE : View.VISIBLE);

        if(newCategory == null)
        {
            _vodCategoryText.setText(R.string.vod_menu_root);
        }
        else
        {
            _vodCategoryText.setText(newCategory.getName());
        }

        _currentCategory = newCategory;

        if(notifyListener && _vodMenuListener != null)
        {
            // The listener receives the resolved category, which is null at root and differs from
            // the tapped one when "all" was chosen.
            _vodMenuListener.onVODCategoryClicked(newCategory);
        }
    }

    @Override
    public void onVODCategoryClicked(IVODCategory vodCategory)
    {
        selectCategory(vodCategory, true);
    }

    @Override
    public void onClick(View v)
    {
        // Only header clicks are handled, and nothing happens at root. The parent is passed as is,
        // so a null parent takes the menu back to root.
        if(v.getId() == _vodCategoryHeader.getId())
        {
            if(_currentCategory != null)
            {
                selectCategory(_currentCategory.getParentCategory(), true);
            }
        }
    }
}
