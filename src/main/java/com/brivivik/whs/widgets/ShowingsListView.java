package com.brivivik.whs.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.brivivik.whs.views.utils.ListViewRefresher;

/**
 * List view that hands data reloads to a Runnable and remembers the scroll position taken before
 * each reload (through a ListViewRefresher).
 */
public class ShowingsListView extends ListView
{
  private final ListViewRefresher _refresher = new ListViewRefresher(this);

  public ShowingsListView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public ShowingsListView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public void refreshCells(boolean immediate)
  {
    _refresher.refreshCells(immediate);
  }

  public void setReloadDataRunnable(Runnable reloadDataRunnable)
  {
    _refresher.setReloadDataRunnable(reloadDataRunnable);
  }
}
