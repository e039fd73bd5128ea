/*
 * Declares the common contract of DVR actions: access to the owning DVR manager and a query for
 * which action kind, if any, applies to a given showing, with NONE when none does.
 */
package com.brivivik.whs.model.dvr.remote;

import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.message.IExternalAction;

public interface IDVRAction
    extends IExternalAction {

    public static enum EDVRAction {
        DVR_ACTION_NONE,
        DVR_ACTION_GET,

        DVR_ACTION_SCHEDULING_SHOW,
        DVR_ACTION_UPDATING_SHOW,
        DVR_ACTION_CANCELING_SHOW,
        DVR_ACTION_DELETING_SHOW,

        DVR_ACTION_SCHEDULING_SERIES,
        DVR_ACTION_UPDATING_SERIES,
        DVR_ACTION_CANCELING_SERIES,
        DVR_ACTION_DELETING_SERIES,

        DVR_ACTION_PURCHASING_PPV,
        
        DVR_ACTION_SERIES_PRIORITY
    }

    public abstract IDVRManager getDvr();
    public abstract EDVRAction getActionForShowing(IShowingBase showingBase);
}
