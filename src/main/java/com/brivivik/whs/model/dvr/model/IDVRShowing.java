/*
 * Adds DVR scheduling details to a guide showing: schedule flags, integer premiere and TV rating
 * codes, live status and advisory flags, each with a getter and setter.
 */
package com.brivivik.whs.model.dvr.model;

import com.brivivik.whs.model.guide.protocols.IShowingBase;

public interface IDVRShowing extends IShowingBase, IDVRRoot {

    void setFlags(EScheduleFlags match);
    EScheduleFlags getFlags();

    int getPremiere();
    void setPremiere(int premiere);

    int getTvRating();
    void setTvRating(int tvRating);

    boolean isLive();
    void setLive(boolean match);

    IShowingBase.ESuitabilityFlags getAdvisoryFlags();
    void setAdvisoryFlags(IShowingBase.ESuitabilityFlags match);
}
