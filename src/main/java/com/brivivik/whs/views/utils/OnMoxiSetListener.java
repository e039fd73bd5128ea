/*
 * Callbacks for a picked moxi or for the on-device choice.
 */
package com.brivivik.whs.views.utils;

import com.brivivik.whs.model.account.IMoxi;

public interface OnMoxiSetListener {
    public void onMoxiPicked(IMoxi moxi);
    public void onMoxiPickedOnDevice();
}
