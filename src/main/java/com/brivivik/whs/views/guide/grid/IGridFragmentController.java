/*
 * Contract for the fragment hosting the grid guide. GuideView uses it for the grid controller, the
 * channel list adapter, the HD and favorites flags, the date picker and channel bar layout
 * updates. The other members cover date changes, scroll position, loading progress, loaders and
 * the stacked guide.
 */
package com.brivivik.whs.views.guide.grid;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.view.View;

import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.views.guide.stacked.StackedGuideController;

import java.util.Calendar;

public interface IGridFragmentController
{
    void setNewDate(Calendar newDate, boolean fromDatePicker, boolean really);
    GridGuideController getGridController();
    ChannelListCursorAdapter getChannelListCursorAdapter();
    boolean isShowOnlyHD();
    boolean isShowOnlyFavs();
    GuideView getGuideView();
    boolean isDetached();
    View getGuideRoot();
    void progressLoading();

    int getScrollY();
    void setScrollY(int scrollY);
    void afterViewsMeasured();

    LoaderManager getLoaderManager();
    Activity getActivity();
    FragmentManager getFragmentManager();
    Fragment getFragment();

    void handleFilterChanged();
    void showDatePicker(Calendar newDate);
    ShowingFilter getShowingFilter();
    StackedGuideController getStackedController();
    boolean isStackedVisible();
    void updateChannelBarLayoutState();
    void htcFix();

    void dismissLoadingProgress();
}
