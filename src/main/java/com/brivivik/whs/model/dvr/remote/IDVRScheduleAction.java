/*
 * Declares the scheduling contract: XML fragments for options and conflict choices, reply
 * processing, the make-room flag, and the conflict cycle. In that cycle a conflict is created,
 * then settled either by a choice or by making room, and finally completed with resolved.
 */
package com.brivivik.whs.model.dvr.remote;

import com.brivivik.whs.model.dvr.recordings.IDVRConflict;
import com.brivivik.whs.model.dvr.recordings.IDVRConflictChoice;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.message.IRCCIncomingMessage;

public interface IDVRScheduleAction extends IDVRAction {

    public abstract String getConflictResolutionXML();
    public abstract String getOptionsXML();

    public abstract boolean processedResponse(IRCCIncomingMessage response);

    public abstract boolean makeRoom();
    public abstract void setMakeRoom(boolean makeRoom);

    public abstract IDVRRecording getRecording();

    //-- Conflict Support

    public abstract IDVRConflict createConflict(IDVRConflict.EDVRConflictStatus status);
    public abstract IDVRConflict unresolvedConflict();

    public abstract IDVRConflict getConflict();
    public abstract IDVRConflictChoice getResolution();
    public abstract void setResolution(IDVRConflictChoice resolution);
    public abstract void resolveMakingRoom();
    public abstract void resolved();
}
