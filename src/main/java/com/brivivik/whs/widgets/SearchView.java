/*
 * Search panel that combines a text field, three filter choices (title, keyword, cast and crew),
 * two sort buttons (time, title) and an expandable result list with progress, no-match and limit
 * notices. Clicks update the filter and sort state held here, report it to the ChangeListener,
 * then run performSearch. performSearch compares the field's text with the last remembered value
 * and asks the listener to reload. The host reports loading through progressStart and progressEnd.
 * The text field is either this layout's own field, used before Honeycomb, or one passed to
 * setAlternateSearchText; without either, searches only trigger reload.
 */
package com.brivivik.whs.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.db.query.SearchQuery;
import com.brivivik.whs.views.tabs.adapters.SearchAdapter;

public class SearchView extends LinearLayout implements View.OnClickListener
{
  /**
   * Every call is skipped while no listener is set, so state changed before setChangeListener is
   * not reported.
   */
  public interface ChangeListener
  {
    void sortAsc(boolean sortAsc);

    void sortByTitle(boolean sortTitle);

    void searchValue(String searchValue);

    void searchValueBy(SearchQuery.SearchValueBy searchValueBy);

    void searchValueClear();

    void reload(boolean force);

    void searchSource(SearchQuery.SearchSource searchSource, String provider);
  }

  private LinearLayout _progress;
  private ExpandableListView _searchResults;
  private RadioButtonCenter _alphaButton;
  private RadioButtonCenter _timeButton;
  private RadioGroup _sortGroup;
  private TextView _sortLabel;
  private TextView _countText;
  private View _searchResultsHeader;
  private TextView _noMatchesText;
  private RadioButton _searchFilterByTitle;
  private RadioButton _searchFilterByKeyword;
  private RadioButton _searchFilterByCastAndCrew;
  private Context _context;
  /**
   * Last value reported through searchValue or passed to setSearchValue; an unforced search with
   * the same text is not reported again.
   */
  private String _originalValue;
  /**
   * Null until setupEditArea runs; getSearchString returns null in that case.
   */
  private SearchText _searchEditText;
  private LinearLayout _limitText;
  /**
   * Null until setSearchValueBy or a filter click; updateSearchValueBy calls equals on it, so it
   * must be set first.
   */
  private SearchQuery.SearchValueBy _searchValueBy;

  private ChangeListener _changeListener;

  /**
   * Default sort is by title, ascending.
   */
  private boolean _sortByTitle = true;
  private boolean _sortAsc = true;

  public SearchView(Context context)
  {
    this(context, null);
  }

  public SearchView(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    _context = context;
    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = layoutInflater.inflate(R.layout.search_view, this, true);

    // Before Honeycomb the built-in field is used; later versions hide it and expect a field
    // through setAlternateSearchText.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    {
      setupEditArea(view);
    }
    else
    {
      // hide layout that contains edit text
      view.findViewById(R.id.search_input_layout).setVisibility(GONE);
    }

    _searchFilterByTitle = (RadioButton) view.findViewById(R.id.search_filter_by_title);
    _searchFilterByTitle.setTextColor(getColorStateListRadio());
    _searchFilterByTitle.setOnClickListener(this);

    _searchFilterByKeyword = (RadioButton) view.findViewById(R.id.search_filter_by_keyword);
    _searchFilterByKeyword.setTextColor(getColorStateListRadio());
    _searchFilterByKeyword.setOnClickListener(this);

    _searchFilterByCastAndCrew = (RadioButton) view.findViewById(R.id.search_filter_by_cast_and_crew);
    _searchFilterByCastAndCrew.setTextColor(getColorStateListRadio());
    _searchFilterByCastAndCrew.setOnClickListener(this);

    _searchResultsHeader = view.findViewById(R.id.search_results_header);
    _searchResultsHeader.setVisibility(GONE); // wait until we have a searchValue
    _countText = (TextView) view.findViewById(R.id.search_size_count);

    _sortGroup = (RadioGroup) view.findViewById(R.id.search_sort_toggleGroup);
    _sortLabel = (TextView) view.findViewById(R.id.search_sorted_by_title);

    _timeButton = (RadioButtonCenter) view.findViewById(R.id.search_sort_time_rb);
    _timeButton.setOnClickListener(this);

    _alphaButton = (RadioButtonCenter) view.findViewById(R.id.search_sort_alpha_rb);
    _alphaButton.setOnClickListener(this);

    _progress = (LinearLayout) view.findViewById(R.id.progress);
    _progress.setVisibility(GONE);

    _noMatchesText = (TextView) view.findViewById(R.id.search_no_result);
    _noMatchesText.setVisibility(GONE);

    _limitText = (LinearLayout) view.findViewById(R.id.search_too_many_results);
    _limitText.setVisibility(GONE);

    _searchResults = (ExpandableListView) view.findViewById(R.id.search_results_view);
    ColorImageHelper.colorizeFastScrollThumb(_searchResults);
  }

  /**
   * Builds a new list on each call. The checked state is listed first because a ColorStateList
   * uses the first state set that matches.
   */
  private ColorStateList getColorStateListRadio()
  {
    Resources resources = BaseApplication.getAppContext().getResources();
    int unselectedColor = resources.getColor(R.color.overlay_tab_unselected_text_color);

    // Brand color when checked, unselected color otherwise (text color only)
    int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{-android.R.attr.state_checked}};
    int[] colors = new int[]{BaseApplication.getBrandColor(), unselectedColor};
    return new ColorStateList(states, colors);
  }

  @Override public void onClick(View v)
  {
    int id = v.getId();

    if (id == R.id.search_sort_time_rb
        || id == R.id.search_sort_alpha_rb)
    {
      // Check to see if the sort option changed
      boolean sortByTitle = _sortByTitle;

      // Example: sorted by title ascending and the title button is clicked, so the key stays true
      // and _sortAsc flips to false. If the time button is clicked instead, the key becomes false
      // and the direction stays ascending.
      _sortByTitle = id == R.id.search_sort_alpha_rb;

      // Direction flips only when the clicked key matches the previous sort key. Otherwise
      // the current direction is kept.
      if (_sortByTitle == sortByTitle)
      {
        _sortAsc = !_sortAsc;
      }

      // Runs before the search, so the listener has the new sort before reload is called.
      updateSortFilterButtons();

      // Forced, so the listener reloads even though the text is unchanged; the list then scrolls
      // to the top.
      performSearch(true);
      _searchResults.setSelectionAfterHeaderView();
    }
    else if (id == R.id.search_filter_by_title
             || id == R.id.search_filter_by_keyword
             || id == R.id.search_filter_by_cast_and_crew)
    {
      if (id == R.id.search_filter_by_title)
      {
        _searchValueBy = SearchQuery.SearchValueBy.TITLE;
      }
      else if (id == R.id.search_filter_by_keyword)
      {
        _searchValueBy = SearchQuery.SearchValueBy.KEYWORD;
      }
      else if (id == R.id.search_filter_by_cast_and_crew)
      {
        _searchValueBy = SearchQuery.SearchValueBy.CAST_AND_CREW;
      }

      // Reports the new filter and hides or shows the sort controls before the forced search.
      updateSearchValueBy();
      performSearch(true);
    }
  }

  /**
   * @param view the inflated view containing a search edit text with the following id's set:
   *             R.id.search_input_edit
   *             R.id.search_clear_input_btn
   */
  public void setAlternateSearchText(View view)
  {
    // Calling this again moves searching to the new field and adds new listeners to it.
    setupEditArea(view);
  }

  public void setAdapter(SearchAdapter adapterExpandable)
  {
    // The adapter supplies its own group and child click listeners and receives a reference to the
    // list.
    _searchResults.setAdapter(adapterExpandable);
    _searchResults.setOnGroupClickListener(adapterExpandable.getGroupClickListener());
    _searchResults.setOnChildClickListener(adapterExpandable.getChildClickListener());
    adapterExpandable.setExpandableListView(_searchResults);
    adapterExpandable.notifyDataSetChanged();

    _searchResults.setFastScrollEnabled(true);
    _searchResults.setScrollingCacheEnabled(true);
  }

  public void setChangeListener(ChangeListener changeListener)
  {
    _changeListener = changeListener;
  }

  /**
   * Every result view is hidden; with show false the panel shows nothing until progressEnd.
   */
  public void progressStart(boolean show)
  {
    _limitText.setVisibility(GONE);

    // always start the progress with no results
    _noMatchesText.setVisibility(GONE);
    _searchResultsHeader.setVisibility(GONE);
    _searchResults.setVisibility(GONE);

    _progress.setVisibility(show ? VISIBLE : GONE);
  }

  /**
   * @param hasData is the data only there, or is it ok to show the listview
   * @param limitReached is the event cursor limit reached
   * @param showNoData should the 'no results' string be shown
   * @param searchResultCount how many results were actually loaded
   */
  public void progressEnd(boolean hasData, boolean limitReached, boolean showNoData, long searchResultCount)
  {
    _progress.setVisibility(GONE);
    if (hasData)
    {
      _noMatchesText.setVisibility(GONE);
      _searchResultsHeader.setVisibility(VISIBLE);
      _searchResults.setVisibility(VISIBLE);
      // search_result_count is formatted with a long, so its placeholder must accept one, such as
      // %d.
      _countText.setText(String.format(_context.getString(R.string.search_result_count), searchResultCount));
      _limitText.setVisibility(limitReached ? VISIBLE : GONE);
    }
    else
    {
      // With no data the no-match text appears only when showNoData is true; the header, list and
      // limit notice are hidden.
      _noMatchesText.setVisibility(showNoData ? VISIBLE : GONE);
      _searchResultsHeader.setVisibility(GONE);
      _searchResults.setVisibility(GONE);
      _limitText.setVisibility(GONE);
    }
  }

  /**
   * Also remembers the value, so an unchanged value does not trigger a new search
   */
  public void setSearchValue(String searchValue)
  {
    if (_searchEditText != null)
    {
      // Setting the text fires the TextWatcher, which updates the clear button.
      _searchEditText.setText(searchValue);
    }

    _originalValue = searchValue;
  }

  public void setSearchValueBy(SearchQuery.SearchValueBy searchValueBy)
  {
    // Switching on a null value throws NullPointerException, so the argument must not be null.
    switch (searchValueBy)
    {
      case TITLE:
        _searchFilterByTitle.setChecked(true);
        break;

      case KEYWORD:
        _searchFilterByKeyword.setChecked(true);
        break;

      case CAST_AND_CREW:
        _searchFilterByCastAndCrew.setChecked(true);
        break;

      // Any other value checks the title button, but _searchValueBy still keeps the value passed
      // in.
      default:
        _searchFilterByTitle.setChecked(true);
        break;
    }

    _searchValueBy = searchValueBy;

    // Unlike setSort, this does not start a search.
    updateSearchValueBy();
  }

  public void setSort(boolean sortByTitle, boolean sortAsc)
  {
    // The listener receives the new sort, and then a forced reload follows.
    _sortAsc = sortAsc;
    _sortByTitle = sortByTitle;

    updateSortFilterButtons();

    performSearch(true);
    _searchResults.setSelectionAfterHeaderView();
  }

  public boolean getSortAsc()
  {
    return _sortAsc;
  }

  public boolean getSortByTitle()
  {
    return _sortByTitle;
  }

  private void hideSoftKeyboard()
  {
    if (this.getContext() != null)
    {
      InputMethodManager inputMethodManager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

      if (inputMethodManager != null)
      {
        // Uses this view's window token, so nothing is hidden while the view is not attached.
        inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
      }
    }
  }

  private void setupEditArea(View inflatedEditView)
  {
    _searchEditText = (SearchText) inflatedEditView.findViewById(R.id.search_input_edit);
    _searchEditText.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

    Drawable searchIcon = getResources().getDrawable(R.drawable.search_icon_left);
    // setCompoundDrawables uses the drawable's current bounds, so they are set to its intrinsic
    // size first.
    searchIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());

    Drawable coloredImage = ColorImageHelper.colorize(searchIcon, false);

    // set the search icon colored
    _searchEditText.setCompoundDrawables(coloredImage, null, null, null);

    _searchEditText.addOnKeyPreImeListener(new SearchText.OnKeyPreImeListener()
    {
      @Override public boolean onKeyPreIme(int keyCode, KeyEvent event)
      {
        // the back key closes the keyboard, search with the current text
        performSearch(false);

        // SearchText ignores this return value.
        return false;
      }
    });

    _searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {

      @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        boolean handled = false;

        // Other editor actions return false and keep their default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH)
        {
          performSearch(false);
          handled = true;
        }
        return handled;
      }
    });

    // Final so that the anonymous TextWatcher below can use it.
    final ImageButton clearBtn = (ImageButton) inflatedEditView.findViewById(R.id.search_clear_input_btn);
    Resources resources = BaseApplication.getAppContext().getResources();
    int ivColor = resources.getColor(R.color.gray);
    clearBtn.setColorFilter(ivColor);
    clearBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View view)
      {
        clearSearchValue();
      }
    });

    _searchEditText.addTextChangedListener(new TextWatcher()
    {
      @Override public void beforeTextChanged(CharSequence s, int i, int i2, int i3)
      {

      }

      @Override public void onTextChanged(CharSequence s, int i, int i2, int i3)
      {
        // The clear button is visible only while the field has text.
        if (s.length() > 0)
        {
          clearBtn.setVisibility(VISIBLE);
        }
        else
        {
          clearBtn.setVisibility(GONE);
        }
      }

      @Override public void afterTextChanged(Editable editable)
      {

      }
    });
  }

  /**
   * The active sort button shows a direction arrow and the inactive one a plain icon. The group's
   * checked button follows the key, and then the listener is told the key first, then the
   * direction.
   */
  private void updateSortFilterButtons()
  {
    if (_sortByTitle)
    {
      _timeButton.setButtonDrawable(R.drawable.sort_btn_time);
      _alphaButton.setButtonDrawable(_sortAsc ? R.drawable.sort_btn_a_up : R.drawable.sort_btn_a_down);
      _sortGroup.check(R.id.search_sort_alpha_rb);
    }
    else
    {
      _alphaButton.setButtonDrawable(R.drawable.sort_btn_a);
      _timeButton.setButtonDrawable(_sortAsc ? R.drawable.sort_btn_time_up : R.drawable.sort_btn_time_down);
      _sortGroup.check(R.id.search_sort_time_rb);
    }

    if (_changeListener != null)
    {
      _changeListener.sortByTitle(_sortByTitle);
      _changeListener.sortAsc(_sortAsc);
    }
  }

  private void hideSortGroup(boolean hide)
  {
    // INVISIBLE keeps the space, so the layout does not move when the controls are hidden.
    _sortGroup.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
    _sortLabel.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
  }

  private void updateSearchValueBy()
  {
    if (_changeListener != null)
    {
      _changeListener.searchValueBy(_searchValueBy);
    }

    // Cast-and-crew searches hide the sort controls; the other filters show them.
    boolean isCast = _searchValueBy.equals(SearchQuery.SearchValueBy.CAST_AND_CREW);

    hideSortGroup(isCast);
  }

  public String getSearchString()
  {
    if (_searchEditText != null && _searchEditText.getText() != null)
    {
      return _searchEditText.getText().toString();
    }

    // Null only when no text field has been set up.
    return null;
  }

  private void clearSearchValue()
  {
    // Also stores "" as the remembered value, so a later unforced search with an empty field is
    // not reported as a change. This method does not reload.
    setSearchValue("");

    if (_changeListener != null)
    {
      _changeListener.searchValueClear();
    }
  }

  private void performSearch(boolean forceSearch)
  {
    hideSoftKeyboard();

    String searchValue = getSearchString();
    // An empty string counts as a value; only a missing field gives false.
    boolean hasSearchValue = searchValue != null;
    boolean changedSearchValue = hasSearchValue && !searchValue.equals(_originalValue);

    // Example: remembered "news", field "news", unforced, so there is no searchValue call and
    // reload(false). If the field holds "sport", searchValue("sport") is called and then
    // reload(true).
    if (hasSearchValue && (forceSearch || changedSearchValue))
    {
      forceSearch = true;

      _originalValue = searchValue;

      if (_changeListener != null)
      {
        _changeListener.searchValue(searchValue);
      }
    }

    if (_changeListener != null)
    {
      // Reload is requested even when there is no field, using the original force flag.
      _changeListener.reload(forceSearch);
    }
  }

  public void expandGroup(int position)
  {
    // Expands only a collapsed group; collapseGroup below does not check the state.
    if (!_searchResults.isGroupExpanded(position))
    {
      _searchResults.expandGroup(position);
    }
  }

  public void collapseGroup(int position)
  {
    _searchResults.collapseGroup(position);
  }
}
