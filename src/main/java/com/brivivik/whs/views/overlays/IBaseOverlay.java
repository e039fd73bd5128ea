/*
 * Declares what an overlay fragment provides: its layout, view and title, ways to remove itself or
 * every overlay, and heed callbacks for message, DVR, logo and parental-control changes.
 */
package com.brivivik.whs.views.overlays;

import android.view.View;

import com.brivivik.whs.app.IBaseFragment;

//======================================================================

public interface IBaseOverlay extends IBaseFragment
{
    public int           getLayout();
    public void          removeOverlay(boolean animate);
    public void          removeAllOverlays();
    public View          getOverlayLayout();
    public String        getTitle();
    public void          heedMessageAdd();
    public void          heedMessageRemove();
    public void          heedDVRUpdate();
    public void          heedLogosUpdate(String station);
    public void          heedParentalControlsStatus();
}
