/*
 * Base for remote DVR back ends. It holds the DVR manager weakly, keeps the received-recordings
 * flag and the initial request error, and routes responses to typed handlers by request name
 * prefix. Each operation and handler a subclass does not override throws
 * UnsupportedOperationException. The single-recording cancel, stop and delete calls wrap the
 * recording in a one-element list and delegate to the list forms, so subclasses override only
 * those.
 */
package com.brivivik.whs.model.dvr.remote;

import android.util.Log;

import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLRequestDelegate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class RemoteDVR implements IRemoteDVR {
	private static final String TAG = RemoteDVR.class.getSimpleName();
	
	protected IMoxiError _initialRequestError;
	protected boolean _receivedRecordings;
	/**
	 * Weak reference, so this object does not keep the manager alive; getDvr returns null once the
	 * manager is collected, and callers must handle that.
	 */
	protected WeakReference<IDVRManager> _dvr;

	public RemoteDVR(IDVRManager dvr) {
		_dvr =  new WeakReference<IDVRManager>(dvr);
	}
	
	@Override
	public boolean getRecordings(boolean resetReceived, boolean fullRefresh) {
		throw new UnsupportedOperationException("getRecordings");
	}

	@Override
	public boolean schedule(IDVRScheduleAction action) {
		throw new UnsupportedOperationException("schedule");
	}

	@Override
	public boolean cancelRecording(IDVRRecording recording) {
		List<IDVRRecording> recordings = new ArrayList<IDVRRecording>(1);
		recordings.add(recording);
		return cancelRecordings(recordings);
	}

	@Override
	public boolean cancelRecordings(List<IDVRRecording> recordings) {
		throw new UnsupportedOperationException("cancelRecordings");
	}

	@Override
	public boolean stopRecording(IDVRRecording recording) {
		List<IDVRRecording> recordings = new ArrayList<IDVRRecording>(1);
		recordings.add(recording);
		return stopRecordings(recordings);
	}

	@Override
	public boolean stopRecordings(List<IDVRRecording> recordings) {
		throw new UnsupportedOperationException("stopRecordings");
	}

	@Override
	public boolean deleteRecording(IDVRRecording recording) {
		List<IDVRRecording> recordings = new ArrayList<IDVRRecording>(1);
		recordings.add(recording);
		return deleteRecordings(recordings);
	}

	@Override
	public boolean deleteRecordings(List<IDVRRecording> recordings) {
		throw new UnsupportedOperationException("deleteRecordings");
	}

	/**
	 * Prefixes are checked in order: "dvr.download" goes to get recordings, "dvr.schedule" to
	 * schedule, "dvr.manage" to SCD, "mate" to mate, and anything else to handleUnknownResponse,
	 * which throws here unless a subclass overrides it.
	 */
	@Override
	public void handleResponse(IURLRequestDelegate response) {
		if(LogManager.isDebug()) {
			Log.d(TAG, "Handling response DVR");
		}
		String name = response.getRequest().getName();
		if(name.startsWith("dvr.download")) {
			handleGetRecordingsResponse(response);
		}
		else if(name.startsWith("dvr.schedule")) {
			handleScheduleResponse(response);
		}
		else if(name.startsWith("dvr.manage")) {
			handleSCDResponse(response);
		}
		else if(name.startsWith("mate")) {
			handleMateResponse(response);
		}
		else {
			handleUnknownResponse(response);
		}
	}

	@Override
	public void handleUnknownResponse(IURLRequestDelegate response) {
		throw new UnsupportedOperationException("handleUnknownResponse");
	}

	@Override
	public void handleMateResponse(IURLRequestDelegate response) {
		throw new UnsupportedOperationException("handleMateResponse");
	}

	@Override
	public void handleSCDResponse(IURLRequestDelegate response) {
		throw new UnsupportedOperationException("handleSCDResponse");
	}

	@Override
	public void handleScheduleResponse(IURLRequestDelegate response) {
		throw new UnsupportedOperationException("handleScheduleResponse");
	}

	@Override
	public void handleGetRecordingsResponse(IURLRequestDelegate response) {
		throw new UnsupportedOperationException("handleGetRecordingsResponse");
	}

	@Override
	public IDVRManager getDvr() {
		return _dvr.get();
	}
	
	@Override
	public boolean receivedRecordings() {
		return _receivedRecordings;
	}
	
	@Override
	public void setReceivedRecordings(boolean received) {
		_receivedRecordings = received;
	}

	@Override
	public IMoxiError getInitialRequestError() {
		return _initialRequestError;
	}
	
	@Override
	public void setInitialRequestError(IMoxiError error) {
		_initialRequestError = error;
	}
	
	@Override
	public boolean hasRecordingsRequest() {
		return true;
	}
	
	@Override
	public boolean hasSchedulingRequest() {
		return true;
	}
}
