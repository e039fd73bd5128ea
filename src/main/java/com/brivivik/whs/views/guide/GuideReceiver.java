/*
 * Passes guide reload, activate and load-failure events to the grid and stacked controllers, which
 * it reaches through one IGridFragmentController. Each entry point first checks that this
 * controller reference is set. After onDestroy clears it, every later call does nothing. Full
 * reloads and activation only act on the view that is currently shown, stacked or grid, while
 * channel reloads refresh both views.
 */
package com.brivivik.whs.views.guide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivivik.whs.views.guide.grid.GuideView;
import com.brivivik.whs.views.guide.grid.IGridFragmentController;
import com.brivivik.whs.views.guide.stacked.StackedGuideController;

import java.util.GregorianCalendar;

/**
 * Forwards guide events to the grid and stacked guide controllers
 */
public class GuideReceiver extends BroadcastReceiver implements IGuideEventListener {

    private static final String TAG = GuideReceiver.class.getSimpleName();
    /**
     * Shared by every handler and set to null by onDestroy, which is why each handler checks it
     * first.
     */
    private IGridFragmentController _guideTab;

    public GuideReceiver(IGridFragmentController guideTab) {
        _guideTab = guideTab;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // After onDestroy, broadcasts that still arrive are ignored.
        if (_guideTab == null) {
            return;
        }
        if (intent.getAction().equals("epg_load_failed")) {
            Log.i(TAG, "onReceive: " + intent.getAction());
            _guideTab.dismissLoadingProgress();
        }
    }

    @Override
    public void guideReloadChannels() {
        Log.d(TAG, "guideReloadChannels");
        if (_guideTab == null) {
            return;
        }

        StackedGuideController stackedGuideController = _guideTab.getStackedController();

        // Loader counts are reset before each reload, so the reload starts counting active loaders
        // from zero.
        _guideTab.getGridController().resetActiveLoaderCount();
        _guideTab.getGridController().reloadChannels();
        stackedGuideController.resetActiveLoaderCount();
        stackedGuideController.reload();
    }

    @Override
    public void guideReloadChannelList() {
        Log.d(TAG, "guideReloadChannelList");
        if (_guideTab == null) {
            return;
        }
        StackedGuideController stackedGuideController = _guideTab.getStackedController();

        // Only the grid's loader count is reset here, unlike guideReloadChannels, which also
        // resets the stacked count.
        _guideTab.getGridController().resetActiveLoaderCount();
        _guideTab.getGridController().reload();
        stackedGuideController.reload();
    }

    @Override
    public void guideReloadAll(boolean scrollGuideView) {
        Log.d(TAG, "guideReloadAll");
        if (_guideTab == null) {
            return;
        }

        GuideView guideView = _guideTab.getGuideView();
        StackedGuideController stackedGuideController = _guideTab.getStackedController();

        // Only the visible view is reloaded. The stacked controller is stopped and started again
        // before its reload.
        if (!_guideTab.isStackedVisible()) {
            _guideTab.htcFix();
            _guideTab.getGridController().reloadAll();
        } else {
            stackedGuideController.onStop();
            stackedGuideController.onStart();
            stackedGuideController.reload();
        }

        // Only the grid view's scroll to the current time depends on the flag. The stacked
        // controller is always scrolled to now, even when it is hidden.
        if (scrollGuideView && guideView != null) {
            GregorianCalendar now = new GregorianCalendar();
            guideView.scrollTo(now);
        }
        GregorianCalendar now = new GregorianCalendar();
        stackedGuideController.scrollTo(now);
    }

    @Override
    public void guideActivate() {
        if (_guideTab == null) {
            return;
        }
        // Activation follows the same visibility choice as guideReloadAll: the grid is activated,
        // or the stacked controller is restarted.
        if (!_guideTab.isStackedVisible()) {
            _guideTab.getGridController().activate();
        } else {
            _guideTab.getStackedController().onStart();
        }
    }

    /**
     * The argument is not used. Clearing the reference makes every later callback return early.
     */
    public void onDestroy(Object object) {
        _guideTab = null;
    }
}
