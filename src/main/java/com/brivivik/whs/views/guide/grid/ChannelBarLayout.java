/*
 * Lets the user drag this strip sideways between three snap points for its left margin: zero
 * (Expand), a partial margin (SemiCollapse) and the initial margin (FullCollapse).
 * onInterceptTouchEvent decides when a horizontal drag begins, onTouchEvent moves the margin while
 * dragging, and on release snapLayout animates to the nearest snap point. notifyExpandCollapse
 * turns a snap margin into a State, and listeners hear only real changes. The parent must be a
 * RelativeLayout, since the layout params are cast to RelativeLayout.LayoutParams.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.usage.UsageTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Layout that can be dragged horizontally to slide
 * and show the station list.
 */
public class ChannelBarLayout extends LinearLayout {

    private static final String TAG = ChannelBarLayout.class.getSimpleName();

    public enum State {
        Expand,
        SemiCollapse,
        FullCollapse
    }

    boolean mIsBeingDragged = false;
    boolean mDragEnabled = true;
    float mOriginalX;
    float mOriginalY;
    /**
     * Starts as FullCollapse, matching mLastSnapMargin being set to the full-collapse margin in
     * the constructor.
     */
    public State mState = State.FullCollapse;
    private int mTouchSlop;
    private int mMiddleSnapMargin;
    private int mMaxSnapMargin;
    /**
     * Margin of the last snap point reached, so a move to the middle point can tell whether it
     * came from full collapse.
     */
    private int mLastSnapMargin;

    ArrayList<ChannelBarStateChangeListener> stateChangeListeners = new ArrayList<ChannelBarStateChangeListener>();

    /**
     * @see android.view.View#View(android.content.Context, android.util.AttributeSet)
     */
    public ChannelBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Pixel distance a finger must travel before a move counts as a drag.
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        mMiddleSnapMargin = getContext().getResources().getDimensionPixelSize(R.dimen.guide_channel_strip_margin_left_partial);
        mMaxSnapMargin = getContext().getResources().getDimensionPixelSize(R.dimen.guide_channel_strip_margin_left_initial);
        mLastSnapMargin = mMaxSnapMargin;
    }

    /**
     * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = false;
        if (mDragEnabled) {
            int action = event.getActionMasked();
            float x;
            float y;

            // Once a drag has begun, every later move is taken from the children and handled in
            // onTouchEvent.
            if ((action == MotionEvent.ACTION_MOVE) && (mIsBeingDragged)) {
                result = true;
            } else if ((action == MotionEvent.ACTION_CANCEL) || (action == MotionEvent.ACTION_UP)) {
                mIsBeingDragged = false;
                result = false;
            } else {
                switch (action) {
                case MotionEvent.ACTION_MOVE:
                    x = event.getX();
                    y = event.getY();
                    // With a slop of 16, a move of 30 px across and 10 px down starts a drag. A
                    // move of 10 px across and 30 px down does not, so vertical scrolling still
                    // reaches the children.
                    int yDiff = (int) Math.abs(y - mOriginalY);
                    int xDiff = (int) Math.abs(x - mOriginalX);
                    if (xDiff > mTouchSlop && xDiff > yDiff) {
                        mIsBeingDragged = true;
                    }
                    break;

                case MotionEvent.ACTION_DOWN:
                    // The down event is never intercepted, so taps still reach the children; only
                    // the start point is stored.
                    mOriginalX = event.getX();
                    mOriginalY = event.getY();
                    break;

                }
                result = mIsBeingDragged;
            }
        }
        return result;
    }

    /**
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        if (!mDragEnabled) {
            result = false;
        } else {
            boolean shouldFinishMove;
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down event on a screen edge returns false, so this view does not take the rest
                // of that gesture.
                shouldFinishMove = event.getEdgeFlags() != 0;
                if (shouldFinishMove) {
                    result = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                // Distance is measured from the stored down position; slideLayout adds it to the
                // current margin.
                int xDiff = (int) (x - mOriginalX);
                slideLayout(xDiff);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The origin is cleared so a later gesture cannot reuse stale coordinates.
                mOriginalX = 0;
                mOriginalY = 0;

                // Snap to a position
                snapLayout();

                mIsBeingDragged = false;
                break;

            default:
                break;
            }
        }
        return result;
    }

    private void slideLayout(final int xDiff) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        int margin = params.leftMargin;
        int newMargin = margin + xDiff;

        // Keep the margin between the fully collapsed position and zero
        if (newMargin < mMaxSnapMargin) {
            newMargin = mMaxSnapMargin;
        } else if (newMargin > 0) {
            newMargin = 0;
        }

        params.leftMargin = newMargin;

        requestLayout();
    }

    private void snapLayout() {
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        final int leftMargin = lp.leftMargin;

        // If the left margin is not at one of the snap positions, choose the nearest one and animate to it
        if (leftMargin != 0 && leftMargin != mMiddleSnapMargin && leftMargin != mMaxSnapMargin) {
            int bestPosition = 0;
            int bestDistance = Integer.MAX_VALUE;
            for (int p : Arrays.asList(0, mMiddleSnapMargin, mMaxSnapMargin)) {
                int distance = Math.abs(p - leftMargin);
                if (distance < bestDistance) {
                    bestPosition = p;
                    bestDistance = distance;
                }
            }

            // Delta from current position
            final int delta = (bestPosition - leftMargin);

            Animation a = new Animation() {

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // At interpolatedTime 1 the margin equals bestPosition exactly. Intermediate
                    // frames are also passed to notifyExpandCollapse, but only exact snap margins
                    // change state.
                    lp.leftMargin = leftMargin + (int) (delta * interpolatedTime);

                    requestLayout();
                    notifyExpandCollapse(lp.leftMargin);
                }
            };
            a.setDuration(300);
            startAnimation(a);
        }
        else  {
            // Already on a snap point, so state is reported at once with no animation.
            notifyExpandCollapse(leftMargin);
        }
    }

    /**
     * Maps a margin to a state and records it as the last snap. A margin that matches no snap
     * point is ignored.
     */
    private void notifyExpandCollapse(int margin) {

        if (margin == 0) {
            if (mState != State.Expand) {
                // The expand event is tracked only when the bar was not already expanded.
                UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "favorites.channel.list.tray.expand", "favorites.channel", null);
            }
            notifyStateChanged(State.Expand);
            mLastSnapMargin = margin;
        } else if (margin == mMaxSnapMargin) {
            notifyStateChanged(State.FullCollapse);
            mLastSnapMargin = margin;
        } else if (margin == mMiddleSnapMargin) {
            // The middle event is tracked only when opening from full collapse, not when closing
            // from expanded.
            if (mLastSnapMargin == mMaxSnapMargin) {
                UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "favorites.channel.list.tray.expand", "favorites", null);
            }
            notifyStateChanged(State.SemiCollapse);
            mLastSnapMargin = margin;
        }
    }

    private void notifyStateChanged(State state) {
        // Listeners are called in the order they were added, and only when the state really
        // differs.
        if (mState != state) {
            if (LogManager.isDebug()) {
                Log.d(TAG, "State changed: " + state.toString());
            }

            mState = state;
            for (ChannelBarStateChangeListener channelBarStateChangeListener : stateChangeListeners) {
                channelBarStateChangeListener.onStateChanged(mState);
            }
        }
    }

    public State getState() {

        return mState;
    }

    /**
     * Set the channel bar state.
     * @param state This is the state the channel bar will be in.
     */
    public void setState(State state) {

        // Jumps straight to the margin for the requested state, with no animation and no usage
        // tracking.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();

        if (state == State.Expand) {
            params.leftMargin = 0;
        }
        else if (state == State.SemiCollapse) {
            params.leftMargin = mMiddleSnapMargin;
        }
        else if (state == State.FullCollapse) {
            params.leftMargin = mMaxSnapMargin;
        }

        requestLayout();
        notifyStateChanged(state);
    }

    public void addStateChangeListener(ChannelBarStateChangeListener stateChangeListener) {

        // There is no duplicate check, so a listener added twice is called twice for each change.
        stateChangeListeners.add(stateChangeListener);
    }

    public void clearListeners() {

        stateChangeListeners.clear();
    }

    public void setDragEnabled(boolean dragEnabled) {

        // While false, neither method intercepts nor handles touches, so every event goes to the
        // children.
        mDragEnabled = dragEnabled;
    }

    public interface ChannelBarStateChangeListener {
        void onStateChanged(State state);
    }
}
