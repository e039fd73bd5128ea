/*
 * Routes broadcast intents to a single overlay fragment. Each known action string selects the
 * matching heed callback, and an image_loaded broadcast also passes its station extra along. Once
 * destroy() clears the reference, any later broadcast is ignored.
 */
package com.brivivik.whs.views.overlays;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

//======================================================================

public class OverlayReceiver extends BroadcastReceiver
{
    private static final String TAG = "OverlayReceiver";

    //----------------------------------------------------------------------

    private BaseOverlay _overlayFragment;

    //----------------------------------------------------------------------

    public OverlayReceiver(BaseOverlay overlayFragment)
    {
        _overlayFragment = overlayFragment;
    }

    //----------------------------------------------------------------------

    public void destroy()
    {
        // After this call onReceive does nothing, and the receiver no longer holds a reference to
        // the fragment.
        _overlayFragment = null;
    }

    //----------------------------------------------------------------------

    @Override public void onReceive(Context context, Intent intent)
    {
        if (_overlayFragment != null)
        {
            Log.i(TAG, "onReceive: " + intent.getAction());

            // Actions are matched by exact string. An action outside this chain is logged and then
            // ignored.
            if (intent.getAction().equals("message_add"))
            {
                _overlayFragment.heedMessageAdd();
            }
            else if (intent.getAction().equals("message_remove"))
            {
                _overlayFragment.heedMessageRemove();
            }
            else if (intent.getAction().equals("dvr_update"))
            {
                _overlayFragment.heedDVRUpdate();
            }
            else if (intent.getAction().equals("image_loaded"))
            {
                // getStringExtra returns null when the broadcast has no station extra, and that
                // null is passed on unchanged.
                String station = intent.getStringExtra(
                        "image_extra_station");
                _overlayFragment.heedLogosUpdate(station);
            }
            else if (intent.getAction().equals("parental_controls_status"))
            {
                _overlayFragment.heedParentalControlsStatus();
            }
        }
    }

    //----------------------------------------------------------------------

}
