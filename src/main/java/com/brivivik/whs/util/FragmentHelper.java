/*
 * Holds public static animation fields, for a start position and a flag that disables fragment
 * animations, plus a helper that builds and shows a two-button alert dialog.
 */
package com.brivivik.whs.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class FragmentHelper {

    public static float _animationStartPositionX;
    public static float _animationStartPositionY;
    public static boolean _disableFragmentAnimations;

    /**
     * One listener serves both buttons, and it tells them apart by the "which" argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    public static void alertDialogShow(Context context, String title, String message,  String positiveButtonLabel,  String negativeButtonLabel, DialogInterface.OnClickListener listener) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonLabel, listener);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonLabel,listener );
        alertDialog.show();
    }


}
