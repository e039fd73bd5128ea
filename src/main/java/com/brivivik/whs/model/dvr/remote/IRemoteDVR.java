/*
 * Declares the remote DVR client, which receives URL responses as a response delegate. It declares
 * a separate handler for each request kind, plus a fallback for unknown responses. Its other
 * members send schedule, stop, cancel, delete and recordings requests, track whether recordings
 * were received and any initial request error, and hold scheduling actions awaiting conflict
 * review.
 */
package com.brivivik.whs.model.dvr.remote;

import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;

import java.util.List;

/**
 * Interface for the 'remote' dvr
 */
public interface IRemoteDVR extends IURLResponseDelegate {

    public static final String REMOTEDVR_REQUEST_MATE = "mate";
    /**
     * Request names for manage, download and schedule use the dvr. prefix, while the mate request
     * name has none.
     */
    public static final String REMOTEDVR_REQUEST_SCD_NAME = "dvr.manage"; 
    public static final String REMOTEDVR_REQUEST_RECORDINGS_NAME = "dvr.download";
    public static final String REMOTEDVR_REQUEST_SCHEDULE_NAME = "dvr.schedule";

    IDVRManager getDvr();

    //-- Requests

    boolean receivedRecordings();

    //-- Request Handling

    void handleMateResponse(IURLRequestDelegate delegate);
    void handleSCDResponse(IURLRequestDelegate delegate);
    void handleGetRecordingsResponse(IURLRequestDelegate delegate);
    void handleScheduleResponse(IURLRequestDelegate delegate);
    void handleUnknownResponse(IURLRequestDelegate delegate);

    boolean hasRecordingsRequest();
    boolean hasSchedulingRequest();

    //-- Scheduling

    boolean schedule(IDVRScheduleAction action);

    //-- Conflict Review

    List<Integer> getUnshownConflictActions();
    void setConflictActionShown(int hash);
    IDVRScheduleAction getConflictAction(int hash);
    int saveConflictAction(IDVRScheduleAction action);
    void removeConflictAction(int hash);

    //-- Canceling

    boolean stopRecording(IDVRRecording recording);
    /**
     * Each operation takes either a single recording or a list of recordings.
     */
    boolean stopRecordings(List<IDVRRecording> recordings);
    boolean cancelRecording(IDVRRecording recording);
    boolean cancelRecordings(List<IDVRRecording> recordings);

    //-- Deleting

    boolean deleteRecording(IDVRRecording recording);
    boolean deleteRecordings(List<IDVRRecording> recordings);
    
    void setReceivedRecordings(boolean receivedRecordings);
    
    /**
     * The first flag only resets the received state; the second asks for a full reload.
     */
    boolean getRecordings(boolean resetReceived,boolean fullRefresh);
    
	IMoxiError getInitialRequestError();
	void setInitialRequestError(IMoxiError error);
}
