/*
 * A horizontal scroll view that snaps to a position chosen by a SnapController when a touch ends
 * or once a fling settles, and can mirror its touch, key and snap scrolling onto a second
 * GuideHorizontalView. A touch listener feeds each event to a GestureDetector whose fling callback
 * only sets isFlinging. While that flag is set, onScrollChanged re-arms a delayed message on each
 * scroll step, so handleMessage runs snapAfterFling only after scrolling pauses. Each scroll
 * change is also reported to the registered HorizontalScrollListeners, and reentrancy flags keep
 * two views synced to each other from forwarding events back and forth endlessly.
 */
package com.brivivik.whs.views.guide;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.brivivik.whs.util.logging.LogManager;

import java.util.Iterator;
import java.util.Vector;

/**
 * @class GuideHorizontalView
 * @brief HorizontalScroll view to support smooth automatic scrolling between
 *        program boundaries
 * 
 *        Notes: This view when is scrolled notify its listeners. In case where
 *        has to execute a scroll smooth as in response to the end of a fling
 *        it uses SnapController if has been defined. The SnapController
 *        determines the boundaries to scroll This view also has an option to
 *        sync its scroll mechanism with another horizontal view
 * 
 */

public class GuideHorizontalView extends HorizontalScrollView implements
        Handler.Callback {
    /**
     * Created in init and fed from the touch listener; only its fling callback is overridden.
     */
    private GestureDetector gestureDetector;
    private SnapController snapController;
    /**
     * Peer view that receives copies of touch, intercept and key events and the same snap target;
     * null means no syncing.
     */
    private GuideHorizontalView syncHorizontalView;
    private Vector<HorizontalScrollListener> scrollListeners;
    /**
     * Bound to this view as its Callback, so every message it delivers lands in handleMessage.
     */
    private Handler snapHandler;
    /**
     * Set by onFling and cleared when the snap runs; while true, each scroll change postpones the
     * snap.
     */
    private boolean isFlinging = false;
    /**
     * Reentrancy guards: when two views are synced to each other, forwarding to the peer calls
     * back into this view, and the guard returns true at once to break the cycle.
     */
    private boolean isOnInterceptTouchEvent = false;
    private boolean isOnTouchEvent = false;
    private static final int SNAP_AFTER_FLING = 1;
    private static final String TAG = "GuideHorizontalView";

    public GuideHorizontalView(Context context) {
        super(context);
        // The listener list must exist before init, because scroll changes notify it.
        scrollListeners = new Vector<HorizontalScrollListener>();
        init();
    }

    public GuideHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollListeners = new Vector<HorizontalScrollListener>();
        init();
    }

    public GuideHorizontalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scrollListeners = new Vector<HorizontalScrollListener>();
        init();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The message is not inspected, so any message sent to snapHandler triggers a snap.
        snapAfterFling();
        return true;
    }

    private void snapAfterFling() {
        if (LogManager.isDebug()) {
            Log.d(TAG, "snapAfterFling");
        }
        isFlinging = false;
        // For example, with scrollX 430 and a controller returning 400, both views smooth-scroll
        // to 400; without a controller both scroll to 430, which only realigns the peer.
        int snapX = getScrollX();
        if (snapController != null)
            snapX = snapController.getHorizontalSnap(snapX);
        smoothScrollTo(snapX, 0);
        if (syncHorizontalView != null) {
            syncHorizontalView.smoothScrollTo(snapX, 0);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys consumed by the superclass stop here; otherwise the peer gets the same key, and
        // this view's executeKeyEvent decides the result.
        boolean handled = super.dispatchKeyEvent(event);
        if (handled)
            return handled;
        if (syncHorizontalView != null) {
            syncHorizontalView.executeKeyEvent(event);
        }
        return executeKeyEvent(event);
    }

    /**
     * Run the onTouchEvent of the super and forward a copy of the event to the
     * synced view. If handling fails, the view is removed and re-added to its
     * parent.
     */

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (isOnTouchEvent) {
            return true;
        }
        isOnTouchEvent = true;
        try {
            boolean flag = super.onTouchEvent(e);
            if (syncHorizontalView != null) {
                // The peer gets its own copy, which is recycled once it has been handled.
                MotionEvent motionEvent = MotionEvent.obtain(e);
                syncHorizontalView.onTouchEvent(motionEvent);
                motionEvent.recycle();
            }
            isOnTouchEvent = false;
            return flag;
        } catch (Exception ex) {
            Log.w(TAG, "onTouchEvent " + ex.getMessage());
        }
        // Reached only when the superclass or the peer threw; the index is captured now so the
        // view returns to its old place among its siblings.
        isOnTouchEvent = false;

        final ViewGroup parent = (ViewGroup) getParent();
        final Handler handler = getHandler();
        final int index = parent.indexOfChild(this);
        final GuideHorizontalView view = this;
        // getHandler is null when the view is not attached, and then nothing is posted.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        parent.removeView(view);
                        parent.addView(view, index);
                    } catch (Exception e) {
                        Log.w(TAG, "failed to remove and add view", e);
                    }
                }

            });
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (isOnInterceptTouchEvent) {
            return true;
        }
        isOnInterceptTouchEvent = true;
        boolean flag = super.onInterceptTouchEvent(e);

        if (syncHorizontalView != null) {
            MotionEvent motionEvent = MotionEvent.obtain(e);
            // Moves the copy's y to the peer's vertical middle while keeping x: with a peer height
            // of 200 and a touch at y 30, the offset is 70 and the new y is 100.
            motionEvent.offsetLocation(
                    0,
                    syncHorizontalView.getHeight() / 2.0f
                            - e.getY());
            // The peer's intercept result is ignored; only this view's result is returned.
            syncHorizontalView.onInterceptTouchEvent(motionEvent);
            motionEvent.recycle();
        }
        isOnInterceptTouchEvent = false;

        return flag;
    }

    private class MyGestureDetector extends
            GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            try {
                // Only records the fling; the snap waits for scrolling to settle through
                // onScrollChanged.
                isFlinging = true;
                return true;
            } catch (Exception e) {
                Log.e("Fling", "There was an error processing the Fling event:"
                        + e.getMessage());
            }
            return false;
        }
    }

    /**
     * One-directional; mutual syncing needs this called on both views.
     */
    public void setSyncScroller(GuideHorizontalView guideHorizontalView) {
        syncHorizontalView = guideHorizontalView;
    }

    private void init() {
        // In the layout editor no handler, detector or touch listener is set up.
        if (this.isInEditMode()) {
            return;
        }

        snapHandler = new Handler(this);
        gestureDetector = new GestureDetector(getContext(),
                new MyGestureDetector());

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the scroll view's own onTouchEvent still run, so a detected
                // fling actually starts scrolling.
                if (gestureDetector.onTouchEvent(event)) {
                    return false;
                }
                // Only an up or cancel that the detector did not handle leads to a snap.
                if (event.getAction() != MotionEvent.ACTION_UP
                        && event.getAction() != MotionEvent.ACTION_CANCEL) {
                    return false;
                }
                int snapX = getScrollX();
                // Without a controller nothing scrolls, but the event is still consumed.
                if (snapController != null) {
                    snapX = snapController.getHorizontalSnap(snapX);
                    smoothScrollTo(snapX, 0);
                    if (syncHorizontalView != null) {
                        syncHorizontalView.smoothScrollTo(snapX, 0);
                    }
                }
                // Returning true keeps this up or cancel from reaching the view's own
                // onTouchEvent.
                return true;
            }
        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Listeners receive the new left offset, getRight() plus that offset, and the previous
        // left offset.
        notifyHorizontalListeners(l, getRight() + l, oldl);
        if (isFlinging) {
            // Restart the delay so the snap happens once scrolling settles
            snapHandler.removeMessages(SNAP_AFTER_FLING);
            snapHandler.sendEmptyMessageDelayed(SNAP_AFTER_FLING, 200L);
        }
    }

    private void notifyHorizontalListeners(int startRange, int endRange,
            int oldX) {
        Iterator<HorizontalScrollListener> it = scrollListeners.iterator();
        HorizontalScrollListener scrollListener;
        while (it.hasNext()) {
            scrollListener = it.next();
            scrollListener.onHorizontalScroll(startRange, endRange,
                    oldX);
        }
    }

    public void addHorizontalScrollListener(HorizontalScrollListener listener) {
        // Duplicates are allowed, and a listener added twice is notified twice.
        scrollListeners.add(listener);
    }

    public void removeHorizontalScrollListener(HorizontalScrollListener listener) {
        // Vector.remove drops only the first matching entry.
        scrollListeners.remove(listener);
    }

    /**
     * With null, touch releases no longer snap, and a settled fling only realigns the peer.
     */
    public void setSnapController(SnapController snapHelper) {
        this.snapController = snapHelper;
    }

}
