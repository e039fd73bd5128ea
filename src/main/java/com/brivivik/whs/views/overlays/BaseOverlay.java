/*
 * Abstract base fragment for full-screen overlays stacked on a shared container view. In onCreate
 * it registers an OverlayReceiver, built with this fragment, for five broadcast actions, and in
 * onDestroy it unregisters it; the empty heed methods are hooks for subclasses. onCreateView
 * inflates the subclass layout, swallows touches and shows the container, while onDestroyView
 * hides the container again only once the back stack is empty. Navigation goes through the
 * back-stack helpers from BaseFragment: adding with slide animations, popping one overlay, or
 * popping all of them.
 */
package com.brivivik.whs.views.overlays;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.SearchActivity;
import com.brivivik.whs.views.utils.FragmentHelper;

public abstract class BaseOverlay
        extends BaseFragment
        implements IBaseOverlay {

    private static final String TAG = BaseOverlay.class.getSimpleName();


    /**
     * Layout resource that onCreateView inflates as the overlay's root view.
     */
    public abstract int getLayout();

    /**
     * Root view inflated in onCreateView; getOverlayLayout returns it, and onCreateAnimator hides
     * it when fragment animations are disabled.
     */
    private View _overlayParentView;
    /**
     * Container passed to onCreateView; it is made visible there and hidden in onDestroyView when
     * no overlay is left.
     */
    private ViewGroup _overlayRootView;
    /**
     * Lives from onCreate to onDestroy and is null after teardown, so repeated teardown is a
     * no-op.
     */
    private OverlayReceiver _receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate:" + this.getClass().getSimpleName());
        super.onCreate(savedInstanceState);
        registerReceiver();
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("message_add");
        intentFilter.addAction("message_remove");
        intentFilter.addAction("dvr_update");
        intentFilter.addAction("image_loaded");
        intentFilter.addAction("parental_controls_status");

        _receiver = new OverlayReceiver(this);
        BaseApplication.registerNotificationReceiver(_receiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pViewGroup, Bundle pSavedInstanceState) {
        Log.i(TAG, "onCreateView");
        _overlayRootView = pViewGroup;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        _overlayParentView = pInflater.inflate(getLayout(), pViewGroup, false);
        // swallow touches so they do not reach views below the overlay
        _overlayParentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return true;
            }
        });

        // The container can be null when the fragment has no container, so visibility is only
        // changed when it exists.
        if (_overlayRootView != null) {
            _overlayRootView.setVisibility(View.VISIBLE);
        }

        // hide app icon
        this.getActivity().getActionBar().setDisplayShowHomeEnabled(false);
        // Without this, onCreateOptionsMenu is never called and the close action would not appear.
        setHasOptionsMenu(true);


        return _overlayParentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        inflater.inflate(R.menu.actions_overlay, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Close pops every overlay and then finishes the search activity, so no overlay is left on
        // the stack.
        if (item.getItemId() == R.id.close) {
            popAllBackStack();
            SearchActivity.closeActivity();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        // Other overlays on the back stack still draw into the shared container, so it is hidden
        // only when this was the last one.
        if (this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (_overlayRootView != null) {
                _overlayRootView.setVisibility(View.INVISIBLE);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // The null guard and the reset to null keep a second onDestroy from unregistering twice.
        if (_receiver != null) {
            _receiver.destroy();
            BaseApplication.unregisterNotificationReceiver(_receiver);
            _receiver = null;
        }
    }


    public abstract String getTitle();


    @Override
    public View getOverlayLayout() {
        return _overlayParentView;
    }

    @Override
    public void removeAllOverlays() {
        // Popping is skipped while this overlay is not visible.
        if (this.isVisible()) {
            popAllBackStack();
        }
    }

    @Override
    public void removeOverlay(boolean pAnimate) {
        popBackStack(pAnimate);
    }

    @Override
    public void addOverlayFragment(Fragment pFragment, boolean pAddToBackStack) {
        // Forwards to the longer overload with both flags true and the four slide animators, so
        // every overlay added this way slides in and out the same way.
        addOverlayFragment(pFragment, true, true, R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right, pAddToBackStack);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // With the global flag set, the view is hidden and null is returned, so the transition
        // runs with no animator.
        if (FragmentHelper._disableFragmentAnimations) {
            _overlayParentView.setVisibility(View.GONE);
            return null;
        }

        // A nextAnim of 0 means the transaction set no animation; the overlay then slides in from
        // the left or out to the right instead.
        if (nextAnim == 0) {
            if (enter) {
                return AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_in_left);
            } else {
                return AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_out_right);
            }
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }


    /**
     * Set ActionBar Title.
     * On phones a custom view with a back button and the given title is shown,
     * otherwise the back button label is used as the title.
     *
     * @param title Text to display in the Title TextView
     */
    public void setTitle(String title) {
        if (MoxiDefaults.defaults().isPhone()) {
            getActivity().getActionBar().setDisplayShowHomeEnabled(false);
            getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(BaseApplication.getAppContext().getResources().getColor(R.color.options_overlay_header_color)));
            // Inflated with no parent because the view becomes the action bar's custom view, not a
            // child of this layout.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.custom_action_bar_layout, null);
            TextView backBtnTextView = (TextView) view.findViewById(R.id.overlay_back);
            backBtnTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back label pops only this overlay, animated, rather than the whole
                    // stack.
                    BaseOverlay.this.removeOverlay(true);
                }
            });
            TextView titleTextView = (TextView) view.findViewById(R.id.overlay_title);
            titleTextView.setText(title);

            getActivity().getActionBar().setCustomView(view);
            getActivity().getActionBar().setDisplayShowCustomEnabled(true);
        } else {
            getActivity().getActionBar().setTitle(getResources().getString(R.string.showing_overlay_back_button));

        }
    }

    /**
     * Empty default; subclasses override the heed hooks they need.
     */
    @Override
    public void heedMessageAdd() {
    }

    @Override
    public void heedMessageRemove() {
    }

    @Override
    public void heedDVRUpdate() {
    }

    @Override
    public void heedLogosUpdate(String station) {
    }

    @Override
    public void heedParentalControlsStatus() {
    }

    /**
     * isAdded is checked because a fragment that is not added has no fragment manager to pop from;
     * any exception is logged and swallowed.
     */
    public void safeRemoveOverlay(boolean pAnimate) {
        try {
            if (this.isAdded()) {
                removeOverlay(pAnimate);
            }
        } catch (Exception e) {
            Log.w(TAG, "could not remove overlay", e);
        }
    }
}
