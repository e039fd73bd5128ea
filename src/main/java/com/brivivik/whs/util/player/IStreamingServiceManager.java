/*
 * Contract for choosing the streaming service that can play a showing or station, checking whether
 * any or a named service exists, adding services and initializing them with a Context.
 */
package com.brivivik.whs.util.player;

import android.content.Context;

import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.player.IStreamingService;

public interface IStreamingServiceManager {

    public IStreamingService serviceForShowing(IShowingBase showing);
    public IStreamingService serviceForStation(IStationBase station);

    boolean hasStreamingService();
    boolean hasStreamingService(String name);
    void initializeStreamingServices(Context context);
    void registerStreamingService(IStreamingService service);

}
