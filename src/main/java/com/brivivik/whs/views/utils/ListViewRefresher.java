/*
 * Runs a list's reload callback, either at once or 100 ms later on the list's message queue.
 * Before each reload it records the first visible position and the list's top. When a restore is
 * pending, it reapplies that position with setSelectionFromTop after the callback.
 */
package com.brivivik.whs.views.utils;

import android.widget.ListView;

/**
 * Hands a list's data reloads to a Runnable and remembers the scroll position taken before each
 * reload.
 */
public class ListViewRefresher
{
  private ListView _listView;

  private boolean _ignoreReloads;

  // scroll position restore state
  private boolean _scrollToTopOnReload;
  private int _previousPosition;
  private int _previousTopOffset;

  private Runnable _reloadDataRunnable;

  public ListViewRefresher(ListView listView)
  {
    _listView = listView;
  }

  public void refreshCells(boolean immediate)
  {
    if (_ignoreReloads)
      return;

    if (immediate)
    {
      reloadData();
    }
    else
    {
      // The delayed reload checks _ignoreReloads again when it runs, so a reload that is ignored
      // by then is dropped.
      _listView.postDelayed(new Runnable()
      {
        @Override public void run()
        {
          reloadData();
        }
      }, 100);
    }
  }


  /**
   * Remembers the scroll position, then runs the reload callback.
   */
  private void reloadData()
  {
    if (!_ignoreReloads)
    {
      // These are read before the callback changes the data, so a restore returns to the rows seen
      // before this reload.
      _previousPosition = _listView.getFirstVisiblePosition();
      _previousTopOffset = _listView.getTop();

      if (_reloadDataRunnable != null)
      {
        _reloadDataRunnable.run();
      }

      if (_scrollToTopOnReload)
      {
        _scrollToTopOnReload = false;
        scrollToTop(false);
      }
    }
  }

  private void scrollToTop(boolean animated)
  {
    try
    {
      _listView.setSelectionFromTop(_previousPosition, _previousTopOffset);
    }
    catch (Exception ex)
    {
      // A failed restore sets the flag again, so the next reload retries with the position
      // recorded then.
      _scrollToTopOnReload = true;
    }
  }

  public void setReloadDataRunnable(Runnable reloadDataRunnable)
  {
    _reloadDataRunnable = reloadDataRunnable;
  }
}
