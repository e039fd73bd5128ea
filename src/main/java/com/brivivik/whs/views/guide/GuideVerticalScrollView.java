/*
 * A vertical scroll view that snaps to offsets from a SnapController once a drag or fling ends,
 * and mirrors its touches and scroll positions onto an optional partner view. A GestureDetector in
 * the touch listener marks flings. During a fling, each scroll change pushes back a delayed
 * message, so the snap runs 200 ms after the last change. When a drag is released or cancelled
 * without a fling, the listener smooth-scrolls both views to the snapped offset. Re-entrancy flags
 * stop touch events from looping when two views sync to each other, and each scroll change is
 * reported to listeners as a top and bottom edge.
 */
package com.brivivik.whs.views.guide;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brivivik.whs.util.logging.LogManager;

import java.util.Vector;

public class GuideVerticalScrollView extends GuideScrollView implements Handler.Callback {
    /**
     * The only message code sent to snapHandler, so the pending snap can be removed and re-sent by
     * code.
     */
    private static final int SNAP_AFTER_FLING = 1;
    private static String TAG = "GuideVerticalScrollView";

    /**
     * A Vector is a synchronized list; listeners are called in the order they were added.
     */
    Vector<VerticalScrollListener> scrollListeners = new Vector<>();
    GuideVerticalScrollView syncVerticalScrollView;
    private SnapController snapController;

    /**
     * Set by onFling and cleared by snapAfterFling; while true, onScrollChanged keeps rescheduling
     * the snap.
     */
    private boolean isFlinging = false;
    private boolean isOnInterceptTouchEvent = false;
    private boolean isOnTouchEvent = false;

    private Handler snapHandler;

    private GestureDetector gestureDetector;

    public GuideVerticalScrollView(Context context) {
        super(context);
        init();
    }

    public GuideVerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every message runs the snap, since SNAP_AFTER_FLING is the only code ever sent;
        // returning true marks it handled.
        snapAfterFling();
        return true;
    }

    private void snapAfterFling() {
        if (LogManager.isDebug()) Log.d(TAG, "snapAfterFling " + snapController);
        // Cleared first, so scroll changes caused by the snap itself do not schedule another snap.
        isFlinging = false;

        int newScrollY = getScrollY();

        if (snapController != null) {
            newScrollY = snapController.getVerticalSnap(newScrollY);
        }
        if (getHandler() != null) {
            final int sy = newScrollY;
            // The scroll is posted rather than done at once, and the partner view gets the same
            // offset so both stay aligned. If the view is not attached, there is no handler and no
            // scroll happens, but the fling flag is still cleared.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    GuideVerticalScrollView.this.scrollTo(0, sy);
                    if (syncVerticalScrollView != null) {
                        syncVerticalScrollView.scrollTo(0, sy);
                    }
                }
            });
        }
    }

    private void init() {
        // In the layout editor preview, no handler, gesture detector or touch listener is set up.
        if (isInEditMode()) {
            return;
        }
        snapHandler = new Handler(this);

        // Initialise and set the GestureDetector onto the ScrollView
        gestureDetector = new GestureDetector(getContext(), new MyGestureDetector());
        setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // Events consumed by the GestureDetector are left to the ScrollView
                if (gestureDetector.onTouchEvent(event)) {
                    // onFling returns true, so a fling's release returns false here and the
                    // ScrollView's own fling runs; the snap then waits for the fling to settle.
                    return false;
                }

                // On release or cancel, reset the drag state and snap to the nearest slot
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    int newScrollY = getScrollY();
                    resetDragState();
                    if (snapController != null) {
                        newScrollY = snapController.getVerticalSnap(newScrollY);
                        guideSmoothScrollTo(0, newScrollY);
                        if (syncVerticalScrollView != null) {
                            syncVerticalScrollView.guideSmoothScrollTo(0, newScrollY);
                        }
                    }
                    return true;
                }

                return false;
            }

        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Re-entered through the partner's forwarding: returning true at once stops an endless
        // loop between two views synced to each other.
        if (isOnTouchEvent) {
            return true;
        }

        isOnTouchEvent = true;
        try {
            boolean res = super.onTouchEvent(ev);
            // The event is forwarded only when this view handled it.
            if (res && syncVerticalScrollView != null) {
                syncVerticalScrollView.onTouchEvent(ev);
            }
            isOnTouchEvent = false;
            return res;
        } catch (Exception e) {
            Log.w(TAG, "onTouchEvent " + e.getMessage());
            isOnTouchEvent = false;
            // if an exception occurs then remove and re-add the scroll view
            final ViewGroup parent = (ViewGroup) getParent();
            Handler handler = getHandler();
            // The index is taken now, so the view is re-added at the same place among its
            // siblings.
            final int index = parent.indexOfChild(this);
            if (handler != null) {
                final GuideVerticalScrollView view = this;
                // Removing and re-adding is posted so that it does not change the hierarchy while
                // the touch is still being dispatched.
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
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isOnInterceptTouchEvent) {
            return true;
        }

        isOnInterceptTouchEvent = true;
        boolean res = super.onInterceptTouchEvent(ev);
        if (syncVerticalScrollView != null) {
            // create copy of motion event and offset its x position to the middle of the synced view
            MotionEvent ev2 = MotionEvent.obtain(ev);
            // Only x is moved, to the partner's horizontal centre, and y is kept. For example, a
            // partner width of 300 and an x of 40 give an offset of 110, so the copy's x is 150.
            ev2.offsetLocation(syncVerticalScrollView.getWidth() / 2f - ev.getX(), 0);
            syncVerticalScrollView.onInterceptTouchEvent(ev2);
            // The copy came from MotionEvent.obtain, so it is returned to the pool after use.
            ev2.recycle();
        }
        isOnInterceptTouchEvent = false;
        return res;
    }


    /**
     * Same effect as setSyncVerticalScrollView. The link is one-way unless the partner is also
     * pointed back at this view.
     */
    public void setSyncScroller(GuideVerticalScrollView slave) {
        syncVerticalScrollView = slave;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The bottom edge is the top plus the view height, e.g. t 500 and height 800 report 500
        // and 1300.
        notifyVerticalListeners(t, t + getHeight());

        if (isFlinging) {
            // Removing the queued message before sending a new one means only one snap stays
            // queued.
            snapHandler.removeMessages(SNAP_AFTER_FLING);
            snapHandler.sendEmptyMessageDelayed(SNAP_AFTER_FLING, 200);
        }
    }

    public void addVerticalScrollListener(VerticalScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void removeVerticalScrollListener(VerticalScrollListener listener) {
        scrollListeners.remove(listener);
    }

    private void notifyVerticalListeners(int t, int b) {
        for (VerticalScrollListener l : scrollListeners) {
            l.onVerticalScroll(t, b);
        }
    }

    public void setSnapController(SnapController snapController) {
        this.snapController = snapController;
    }

    public GuideVerticalScrollView getSyncVerticalScrollView() {
        return syncVerticalScrollView;
    }

    public void setSyncVerticalScrollView(GuideVerticalScrollView syncVerticalScrollView) {
        this.syncVerticalScrollView = syncVerticalScrollView;
    }

    // Private class to process the gesture
    // The onFling method will be overridden
    private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Returning true marks the event as consumed by the detector, which the touch
                // listener uses to skip its snap on release.
                isFlinging = true;
                return true;
            } catch (Exception e) {
                Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
                return false;
            }
        }
    }

}
