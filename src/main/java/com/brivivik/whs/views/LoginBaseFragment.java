/*
 * Base class for the login screens, giving them view helpers. These hide a view when its text is
 * empty, fade a view in, and switch the content to InvalidVersionFragment. An animation listener
 * slides one view onto another's screen position and then swaps which of the two is shown. The
 * _env field is left for subclasses to use.
 */
package com.brivivik.whs.views;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.brivivik.whs.app.BaseFragment;

public class LoginBaseFragment extends BaseFragment {
	// Timer values for animations
    public static final int ANIM_FADE_TIMER = 1000;
    public static final int ANIM_MOVE_TIMER = 1000;

    protected String _env = null;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Null and zero-length text both count as empty.
     */
    protected void hideViewIfEmpty(View view, CharSequence text) {
    	if (text == null || text.length() == 0) {
    		view.setVisibility(View.GONE);
    	} else {
    		view.setVisibility(View.VISIBLE);
    	}
    	
    }
    
    /**
     * Starts fully transparent and visible, then fades to the given alpha over ANIM_FADE_TIMER
     * milliseconds. setListener(null) drops any listener left on the view's shared property
     * animator. A null view is ignored.
     */
    protected void animateView(View view, float alpha) {
    	if (view != null) {
	        view.setAlpha(0f);
	        view.setVisibility(View.VISIBLE);
	        view.animate()
	            .setDuration(ANIM_FADE_TIMER)
	            .alpha(alpha)
	            .setListener(null);
    	}
    }

    protected void invalidVersion() {
    	replaceContentFragment(new InvalidVersionFragment());
    }

    public class MoveFromCenterAnimator implements Animation.AnimationListener {
        private View centeredView;
        private View destinationView;

        public MoveFromCenterAnimator(View centeredView, View destinationView) {
            this.centeredView = centeredView;
            this.destinationView = destinationView;
        }

        /**
         * Both views must be non-null, or nothing runs, including the end callback. The offset is
         * the difference between the two on-screen positions: a centre at (500, 800) and a
         * destination at (100, 200) give x = -400 and y = -600.
         */
        public void animate() {

            int centerLocation[] = new int[2];
            if (centeredView != null && destinationView != null) {
                centeredView.getLocationOnScreen(centerLocation);
                int swipeLocation[] = new int[2];
                destinationView.getLocationOnScreen(swipeLocation);

                // calculate the distance from center to the destination view location
                int x = swipeLocation[0] - centerLocation[0];
                int y = swipeLocation[1] - centerLocation[1];

                // set up the translate animation
                Animation translate = new TranslateAnimation(0, x, 0, y);
                translate.setDuration(ANIM_MOVE_TIMER);
                // Without fill-after the view jumps back to its place when the animation ends, so
                // onAnimationEnd hides it and shows the destination instead.
                translate.setFillAfter(false);
                translate.setAnimationListener(this);
                centeredView.startAnimation(translate);
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            centeredView.setVisibility(View.GONE);
            destinationView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

}
