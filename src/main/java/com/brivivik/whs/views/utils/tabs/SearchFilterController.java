/*
 * Adds a search-source choice to the filter controls of FilterController. The constructor builds
 * the option list once and wraps it in an adapter: "all" is always at position 0, and each further
 * source is added only if its preference flag is on. attach() tags the source row with that
 * adapter and a title, and onClick adds the current position before handing the click to the
 * superclass. Picking a row from the source adapter writes the source into _showingFilter and
 * updates the label. The position survives instance-state saves, and reset returns it to "all".
 */
package com.brivivik.whs.views.utils.tabs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.filters.GuideFilter;
import com.brivivik.whs.model.guide.filters.SourceFilter;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.db.query.SearchQuery.SearchSource;

import java.util.ArrayList;

public abstract class SearchFilterController extends FilterController {
    private static final String TAG = "SearchFilterController";
    private static final String BUNDLE_KEY_SOURCE = TAG + ".source";

    private View _sourceView;
    private TextView _sourceSelection;
    /**
     * Positions shift with the preference flags: with only the DVR flag on, recorded TV sits at 1,
     * but with EPG, VOD and DVR all on it sits at 3.
     */
    private ArrayList<GuideFilter> _sourceFilters;
    /**
     * Kept in step with _sourceSelected; position 0 is always ALL.
     */
    private int _sourceSelectedPos = 0;
    private SearchSource _sourceSelected = SearchSource.ALL;
    private FilterItemAdapter _sourceAdapter;

    public SearchFilterController(Context context) {
        super(context);
        MoxiSharedPreferences sharedPrefs = MoxiSharedPreferences.getInstance();
        _sourceFilters = new ArrayList<GuideFilter>();
        _sourceFilters.add(new SourceFilter(context.getString(R.string.search_source_all), 0, SearchSource.ALL));
        if(sharedPrefs.getBoolean("mobile_epg_supported", false)) {
            _sourceFilters.add(new SourceFilter(context.getString(R.string.search_source_live_tv) , 0, SearchSource.TV));
        }
        if (sharedPrefs.getBoolean("mobile_vod_supported_dev", false)) {
            _sourceFilters.add(new SourceFilter(context.getString(R.string.search_source_on_demand), 0, SearchSource.ON_DEMAND));
        }
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_supported", false)) {
            _sourceFilters.add(new SourceFilter(context.getString(R.string.search_source_recorded_tv) , 0, SearchSource.RECORDINGS));
        }
        _sourceAdapter = new FilterItemAdapter(context, android.R.layout.simple_spinner_item, _sourceFilters);
    }

    @Override
    public void attach(Context context, View parent, Bundle savedInstanceState, View.OnClickListener mainButtonHandler) {
        super.attach(context, parent, savedInstanceState, mainButtonHandler);
        _sourceView = parent.findViewById(R.id.ll_source);
        _sourceView.setTag(R.id.options_adapter_tag, _sourceAdapter);
        _sourceView.setTag(R.id.options_title_tag, context.getResources().getString(R.string.search_source_label));
        _sourceView.setOnClickListener(this);
        _sourceSelection = (TextView)parent.findViewById(R.id.current_source);
    }

    @Override
    public void detach() {
        super.detach();
        _sourceView.setOnClickListener(null);
        _sourceView = null;
    }

    @Override
    public void onClick(View view) {
        int vid = view.getId();

        if (vid == _sourceView.getId()) {
            // The position is put on the view's tag before super.onClick(view) runs, so it is
            // present when the superclass handles the same view.
            view.setTag(R.id.options_list_selected_pos_tag, _sourceSelectedPos);
        }

        super.onClick(view);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View spinner, int p, long id) {

        Adapter adapter1 = adapter.getAdapter();

        // Only clicks from the source adapter are handled here; every click, source or not, still
        // reaches super.onItemClick.
        if (adapter1 == _sourceAdapter) {
            SourceFilter filter = (SourceFilter) this._sourceAdapter.getItem(p);
            this._showingFilter.setSource(filter.getSourceType());
            _sourceSelected = filter.getSourceType();
            // The index is looked up by type rather than taken from p; both give the same row
            // because the list holds each type at most once.
            _sourceSelectedPos = getIndexOfSource(filter.getSourceType());
            _sourceSelection.setText(_sourceFilters.get(_sourceSelectedPos).getName());
        }
        super.onItemClick(adapter, spinner, p, id);
    }

    public SearchSource getSourceSelection() {
        return _sourceSelected;
    }

    @Override
    public void resetFilter() {
        // A change is reported only when a source other than "all" was selected, and that flag is
        // passed on to the superclass reset.
        boolean someFilterChanged = _sourceSelectedPos != 0;
        _sourceSelectedPos=0;
        _sourceSelected = SearchSource.ALL;
        setSelectedSource(0);
        super.resetFilter(someFilterChanged);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_KEY_SOURCE, _sourceSelectedPos);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // The saved position is read against a list rebuilt from the current preference flags,
            // so it maps to the same source only while those flags are unchanged.
            _sourceSelectedPos = savedInstanceState.getInt(BUNDLE_KEY_SOURCE);
            _sourceSelected = ((SourceFilter) _sourceFilters.get(_sourceSelectedPos)).getSourceType();
            setSelectedSource(_sourceSelectedPos);
        }
    }

    /**
     * Does nothing, not even storing pos, until attach() has found the label view.
     */
    public void setSelectedSource(int pos) {
        if (_sourceSelection != null) {
            _sourceSelection.setText(_sourceFilters.get(pos).getName());
            _sourceSelectedPos = pos;
        }
    }

    @Override
    public void updateSelectionsFromFilter(ShowingFilter showingFilter, boolean setupTextView)
    {
        super.updateSelectionsFromFilter(showingFilter, setupTextView);
        _sourceSelected = showingFilter.getSource();
        _sourceSelectedPos = getIndexOfSource(_sourceSelected);
        // Requires attach() to have run, since the label is updated unconditionally.
        _sourceSelection.setText(_sourceFilters.get(_sourceSelectedPos).getName());
    }
    // helper methods

    private int getIndexOfSource(SearchSource sourceType) {
        // Returns the first row whose type matches, or 0 ("all") when the source is not in the
        // list because its preference flag was off.
        int pos=0;
        for(int i=0;i<_sourceFilters.size();i++) {
            SourceFilter sourcef=(SourceFilter)_sourceFilters.get(i);
            if(sourcef.getSourceType().ordinal()==sourceType.ordinal()) {
                pos=i;
                break;
            }
        }
        return pos;
    }
}
