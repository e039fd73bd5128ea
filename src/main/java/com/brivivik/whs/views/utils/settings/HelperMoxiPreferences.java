/*
 * Recolors preference backgrounds with the app's brand color. One path tints layers inside an
 * existing view's state-list background, and the other builds a new selector from a layer
 * resource.
 */
package com.brivivik.whs.views.utils.settings;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

/**
 *
 * Helper class to update the Moxi setting PreferenceScreen.
 *
 */

public class HelperMoxiPreferences {

    public enum SelectorState {
        FOCUSED, DEFAULT, PRESSED
    }

    public static void updateCustomLayoutWithCorrectBrandColor(View prefView){
        Drawable[] layers = getChildrenDrawables(prefView);

        // The view's background must be a StateListDrawable with at least five children, and
        // children 2 to 4 must be LayerDrawables, or a ClassCastException or
        // ArrayIndexOutOfBoundsException results; children 0 and 1 keep their colors.
        LayerDrawable layer2 = (LayerDrawable) layers[2];
        LayerDrawable layer3 = (LayerDrawable) layers[3];
        LayerDrawable layer4 = (LayerDrawable) layers[4];

        applyBrandColor(layer2);
        applyBrandColor(layer3);
        applyBrandColor(layer4);
    }

    private static Drawable[] getChildrenDrawables(View view) {
        StateListDrawable selector = (StateListDrawable)view.getBackground();

        DrawableContainer.DrawableContainerState containerState =
                (DrawableContainer.DrawableContainerState) selector.getConstantState();

        return containerState.getChildren();
    }

    private static void applyBrandColor(LayerDrawable layerDrawable){
        // Only the bottom layer at index 0 is recolored, and it must be a GradientDrawable.
        GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.getDrawable(0);
        gradientDrawable.setColor(BaseApplication.getBrandColor());
    }

    public static StateListDrawable getFocusedDrawable(){
        int xml = R.drawable.focused_backgound_preference;
        LayerDrawable ld = (LayerDrawable) BaseApplication.getAppContext().getResources().getDrawable(xml);
        applyBrandColor(ld);

        StateListDrawable selector = new StateListDrawable();
        // WILD_CARD matches every state, so the tinted layer shows whether the preference is
        // focused, pressed or idle.
        selector.addState(StateSet.WILD_CARD, ld);

        return selector;
    }
}
