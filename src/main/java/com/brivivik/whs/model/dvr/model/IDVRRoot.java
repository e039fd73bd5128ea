/*
 * Identity, owning DVR manager and identity comparison shared by DVR model objects.
 */
package com.brivivik.whs.model.dvr.model;

import com.brivivik.whs.model.dvr.IDVRManager;

public interface IDVRRoot {

    String getIdentity();
    IDVRManager getDvr();

    int compareIdentity(DVRRoot scheduled);

}
