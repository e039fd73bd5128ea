/*
 * Callbacks to activate the guide and to reload all of it, its channel list or its channels.
 */
package com.brivivik.whs.views.guide;

public interface IGuideEventListener {
    public void guideActivate();

    public void guideReloadAll(boolean scrollGuideView);

    public void guideReloadChannelList();

    public void guideReloadChannels();
}
