/*
 * Runs DVR operations through a remote control channel by posting named messages ("dvr.download",
 * "dvr.schedule", "dvr.manage") onto the account's message queue, then handling the replies that
 * the base class routes here by name prefix. Every reply first passes through handleErrorResponse.
 * A reply with no error and status 200 is wrapped in an incoming message and queued on the DVR
 * manager as a write operation, and the queue is suspended until that operation finishes.
 * handleWriteOperationCompletion then applies the parsed result: it updates recording statuses,
 * records schedule conflicts, removes the outgoing message and resumes the queue. Conflicting
 * schedule actions are kept under integer ids so callers can fetch them, mark them shown or drop
 * them.
 */
package com.brivivik.whs.model.dvr.remote;

import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.message.IExternalAction;
import com.brivivik.whs.model.message.IMessageManager;
import com.brivivik.whs.model.message.IOutgoingMessage;
import com.brivivik.whs.model.message.IRCCIncomingMessage;
import com.brivivik.whs.model.message.IRCCOutgoingMessage;
import com.brivivik.whs.model.message.RCCIncomingMessage;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLDataDelegate;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class RemoteCCV1 extends RemoteDVR implements IRemoteCCV1 {
	private static final String TAG = RemoteCCV1.class.getSimpleName();
	
	/**
	 * Holder that lets handleErrorResponse pass back the outgoing message it removed from the
	 * queue, since Java has no out parameters.
	 */
	private class RCCOutgoingMessageRef {
		private IRCCOutgoingMessage _message;
		public RCCOutgoingMessageRef() {
		}
		public IRCCOutgoingMessage getMessage() {
			return _message;
		}
		public void setMessage(IRCCOutgoingMessage message) {
			_message = message;
		}
		
	}
	
	/**
	 * Write operation queued through the DVR manager's addWrite. It parses the incoming recordings
	 * message and then reports back to the enclosing instance.
	 */
	private class DVRRecordingsOperation implements Runnable {
		private IRCCIncomingMessage _message;
		private IDVRManager _dvr;
		private boolean _fullReload;
		public DVRRecordingsOperation(IDVRManager dvr, IRCCIncomingMessage message, boolean fullReload) {
			_dvr = dvr;
			_message = message;
			_fullReload = fullReload;
		}
		public IRCCIncomingMessage getMessage() {
			return _message;
		}
		@Override
		public void run() {
			long startTime = System.currentTimeMillis();
			// The reload flag is set on the manager before parse runs, so the parse sees the
			// current value.
			_dvr.setFullReload(_fullReload);
			_message.parse();
			String msgXmlStr = _message.getOutgoingMessage().getXml() != null ? _message.getOutgoingMessage().getXml().toString() : null;
			// The transcoder broadcast happens only when the request XML mentions "transcoder". If
			// the response text then lacks the finder id key, the stored preference is overwritten
			// with "not_found", replacing any earlier value.
			if(msgXmlStr != null && msgXmlStr.indexOf("transcoder") != -1) {
				if(_message.getXmlString().indexOf("sling_finder_id") == -1) {
					MoxiSharedPreferences.getInstance().putString("sling_finder_id", "not_found");
				}
				BaseApplication.sendNotification(new Intent("dvr_transcoder_update"));	
			}
			if(LogManager.isDebug()) {
				Log.d(TAG, "total time to parse full recordings: "+ ((System.currentTimeMillis() - startTime)/1000.0));
			}
			// Must come last: it removes the outgoing message and lifts the queue suspension set
			// in handleRecordingsResponse.
			handleWriteOperationCompletion(this);
		}
	}
	/**
	 * Pairs a conflicting schedule action with whether it has been shown yet. New entries start
	 * unshown.
	 */
	private class ConflictActionState {
		private IDVRScheduleAction _action;
		private boolean _shown;
		public ConflictActionState(IDVRScheduleAction action) {
			_action = action;
			_shown = false;
		}
		public IDVRScheduleAction getAction() {
			return _action;
		}
		public void setShown() {
			_shown = true;
		}
		public boolean isShown() {
			return _shown;
		}
	}
	
	/**
	 * Next id for saveConflictAction. It only grows, so an id is never reused after
	 * removeConflictAction.
	 */
	private int savedScheduledActionsId = 0;
	private SparseArray<ConflictActionState> _savedScheduledActions = new SparseArray<ConflictActionState>();

	public RemoteCCV1(IDVRManager dvr) {
		super(dvr);
		// Construction immediately starts a full fetch of recordings, defaults and transcoder
		// data.
		fetch(EnumSet.of(IDVRGetAction.EDVRGetActionFlags.DVR_GET_RECORDINGS,IDVRGetAction.EDVRGetActionFlags.DVR_GET_DEFAULTS, IDVRGetAction.EDVRGetActionFlags.DVR_GET_TRANSCODER), true);
	}
	
	private void fetch(Set<IDVRGetAction.EDVRGetActionFlags> flags,boolean fullReload) {
		if(LogManager.isDebug()) {
			Log.d(TAG, "fetch");
		}
		IMoxi moxi = getDvr().getMoxi();
		if(moxi != null) {
			// At most one "dvr.download" message is pending at a time; while one is queued, this
			// call sends nothing and leaves _initialRequestError as it was.
			if(moxi.getMessageQueue().messageForName("dvr.download") == null) {
				_initialRequestError = null;
				String url = null;
				String dvrMode = MoxiSharedPreferences.getInstance().getString("mobile_dvr_source", "moxi");
				// The url stays null unless the "mobile_dvr_source" preference is "mr" (in any
				// case). The default source is "moxi".
				if(dvrMode.equalsIgnoreCase("mr")) {
					url = MoxiSharedPreferences.getInstance().getString("webservice_url_portal_dvr_remotecc", null);
				}
				DVRGetAction get = new DVRGetAction(flags,getDvr());
				IRCCOutgoingMessage message = moxi.getMessageQueue().message("dvr.download", "get", 1, url, get, this, moxi.getRetryPolicy(),fullReload, false);
				if(message != null) {
					// The queue may return null, hence the check. Ignoring errors means a failed
					// download raises no alert in handleErrorResponse, though its message is still
					// removed and completion is still broadcast.
					message.setIgnoreErrors(true);
				}
			}
		}
		else {
			Log.w(TAG, "Moxi is null for fetch");
		}
	}
	
	@Override
	public boolean getRecordings(boolean resetReceived, boolean fullRefresh) {
			// resetReceived only resets the received state; the queue itself is untouched. This
			// always returns true, even when fetch skips a duplicate request.
			_initialRequestError = null;
			if(resetReceived) {
				_receivedRecordings = false;
				getDvr().setHasRecordings(false);
			}
			fetch(EnumSet.of(IDVRGetAction.EDVRGetActionFlags.DVR_GET_RECORDINGS,IDVRGetAction.EDVRGetActionFlags.DVR_GET_DEFAULTS, IDVRGetAction.EDVRGetActionFlags.DVR_GET_TRANSCODER), fullRefresh);
			return true;
	}

	@Override
	public boolean schedule(IDVRScheduleAction action) {
		IMoxi moxi = getDvr().getMoxi();
		if(moxi != null) {
			// Schedule requests build their own retry policy instead of the account policy that
			// fetch uses; sendSet builds the same kind with 3 as the first argument.
			IURLRetryPolicy retryPolicy = new URLRetryPolicy(1, 120, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
			String url = null;
			String dvrMode = MoxiSharedPreferences.getInstance().getString("mobile_dvr_source", "moxi");
			if(dvrMode.equalsIgnoreCase("mr")) {
				url = MoxiSharedPreferences.getInstance().getString("webservice_url_portal_dvr_remotecc", null);
			}
			// The flag before the last one is true only when the action already carries a
			// conflict.
			moxi.getMessageQueue().message("dvr.schedule", "schedule", 1, url, action, this, retryPolicy, action.getConflict() != null, true);
			return true;
		}
		else {
			Log.w(TAG, "Moxi is null for schedule");
			return false;
		}
	}
	
	/**
	 * Shared by cancelRecordings, stopRecordings and deleteRecordings. Those callers return true
	 * even when moxi is null and nothing is sent.
	 */
	private void sendSet(IDVRAction action) {
		IMoxi moxi = getDvr().getMoxi();
		if(moxi != null) {
			IURLRetryPolicy retryPolicy = new URLRetryPolicy(3, 120, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
			String url = null;
			String dvrMode = MoxiSharedPreferences.getInstance().getString("mobile_dvr_source", "moxi");
			if(dvrMode.equalsIgnoreCase("mr")) {
				url = MoxiSharedPreferences.getInstance().getString("webservice_url_portal_dvr_remotecc", null);
			}
			moxi.getMessageQueue().message("dvr.manage", "set", 1, url, action, this, retryPolicy, false, false);
		}
		else {
			Log.w(TAG, "Moxi is null for sendSet");
		}
		
	}
	
	@Override
	public boolean cancelRecordings(List<IDVRRecording> recordings) {
		sendSet(new DVRCancelAction(recordings));
		return true;
	}

	@Override
	public boolean stopRecordings(List<IDVRRecording> recordings) {
		sendSet(new DVRCancelAction(recordings));
		return true;
	}
	
	@Override
	public boolean deleteRecordings(List<IDVRRecording> recordings) {
		sendSet(new DVRDeleteAction(recordings));
		return true;
	}
	
	/**
	 * Returns true when it consumed the response: a transport error, or a status other than 200.
	 * False means a clean 200 that the caller should go on to parse. The queued message is removed
	 * and handed back through outRequestRef only once the request will not retry. Alerts appear
	 * only if that message exists and is not marked ignore-errors; 502 and 504 get a portal alert
	 * showing the status code, and other codes use the response's own error display.
	 */
	private boolean handleErrorResponse(IURLRequestDelegate response, RCCOutgoingMessageRef outRequestRef) {
		boolean handled = true;
		if(response.getError() != null) {
			Log.e(TAG, "RemoteCC response error: "+response.getError().getErrorString()+" name="+response.getRequest().getName());
			IMoxi moxi = getDvr().getMoxi();
			if(response.getRequest().willRetry() == false) {
				IRCCOutgoingMessage outRequest = null;
				if(moxi != null && moxi.getMessageQueue() != null) {
					IOutgoingMessage oMsg = moxi.getMessageQueue().removeMessageForRequest(response.getRequest(), false);
					if(oMsg != null) {
						outRequest = (IRCCOutgoingMessage) oMsg;
					}
				}
				if(outRequestRef != null) {
					outRequestRef.setMessage(outRequest);
				}
				if(outRequest != null && !outRequest.isIgnoreErrors()) {
					int errorCode = response.getStatusCode();
					if(errorCode == 502 ||
					   errorCode == 504) {
						if(response.getRequest().willRetry() == false) {
							MoxiSharedPreferences.displayAlert("alert_portal_dvr_error", null, moxi != null ? moxi.getName() : null, String.valueOf(response.getStatusCode()));
						}
					}
					else {
						response.displayError();
					}
				}
			}
			// Broadcast on every error, including ones where a retry is still pending.
			BaseApplication.sendNotification(new Intent("dvr_request_complete"));
			
		}
		else if(response.getStatusCode() != 200) {
			Log.w(TAG,String.format("RemoteCC unexpected response: %d", response.getStatusCode()));
			// For example, a 304 with no error lands here: an alert shows "304" and the response
			// is treated as handled.
			MoxiSharedPreferences.displayAlert("alert_portal_response_error", null, String.valueOf(response.getStatusCode()));
			BaseApplication.sendNotification(new Intent("dvr_request_complete"));
			
		}
		else {
			handled = false;
		}
		return handled;
	}
	
	/**
	 * Suspends the queue before queuing the write so no further messages go out while parsing
	 * runs. The active queue message is taken as this response's request. If the manager has been
	 * collected, moxi stays null and the response is dropped.
	 */
	private void handleRecordingsResponse(IURLDataDelegate response, boolean clearCache, boolean fullRefresh) {
		if(LogManager.isDebug()) {
			Log.d(TAG, "handleRecordingsResponse");
		}
		IMoxi moxi = null;
		if(handleErrorResponse(response, null) == false) {
			IDVRManager dvr = getDvr();
			if(dvr != null) { 
				moxi = dvr.getMoxi();
			}
			if(moxi != null) {
				moxi.getMessageQueue().setSuspended(true);
				IRCCIncomingMessage inRequest = new RCCIncomingMessage(response.getBuffer(), (IRCCOutgoingMessage) moxi.getMessageQueue().getActiveMessage(),false);
				dvr.addWrite(true, new DVRRecordingsOperation(getDvr(),inRequest,fullRefresh));
			}
		}
	}
	
	@Override
	public void handleGetRecordingsResponse(IURLRequestDelegate response) {
			// Download replies are always applied as a full refresh, whatever reload flag the
			// fetch was sent with.
			handleRecordingsResponse((IURLDataDelegate) response, true, true);
	}

	@Override
	public void handleSCDResponse(IURLRequestDelegate response) {
		if(handleErrorResponse(response, null) == false) {
			handleRecordingsResponse((IURLDataDelegate) response, true, false);
		}
	}

	@Override
	public void handleScheduleResponse(IURLRequestDelegate response) {
		// When an error ends the request, the removed schedule message is used to restore the
		// recording's backed-up options and revert the action, then "dvr_update" notifies
		// listeners. If a retry is pending, the ref stays empty and nothing is reverted.
		RCCOutgoingMessageRef outRequestRef = new RCCOutgoingMessageRef();
		if(handleErrorResponse(response, outRequestRef)) {
			
			IRCCOutgoingMessage outRequest = outRequestRef.getMessage();
			if(outRequest != null) {
				// restore original options
				DVRScheduleAction action = (DVRScheduleAction) outRequest.getAction();
				IDVRRecording recording = action.getRecording();
				recording.restoreOptionsFromBackup();
				action.revert();
				BaseApplication.sendNotification(new Intent("dvr_update"));
			}
		}
		else {
			// A clean 200 goes through the same parse path as manage replies, without a full
			// refresh.
			handleRecordingsResponse((IURLDataDelegate) response, true, false);
		}
	}
	
	@Override
	public boolean hasRecordingsRequest() {
		// Scans the queue of the account's DVR-bearing moxi by name prefix. It returns false when
		// there is no moxi or no queue.
		if(getDvr().getMoxi() != null && getDvr().getMoxi().getAccount().getMoxiWithDVR().getMessageQueue() != null) {
			Iterable<IOutgoingMessage> queue = getDvr().getMoxi().getAccount().getMoxiWithDVR().getMessageQueue().getQueue();
			for(IOutgoingMessage msg : queue) {
				if(msg.getName().startsWith("dvr.download")) {
					return true;
				}
			}
			return false;
		}
		else {
			return false;
		}
	}
	
	@Override
	public boolean hasSchedulingRequest() {
		// Same scan as hasRecordingsRequest, matching the "dvr.schedule" prefix instead.
		if(getDvr().getMoxi() != null && getDvr().getMoxi().getAccount().getMoxiWithDVR().getMessageQueue() != null) {
			Iterable<IOutgoingMessage> queue = getDvr().getMoxi().getAccount().getMoxiWithDVR().getMessageQueue().getQueue();
			for(IOutgoingMessage msg : queue) {
				if(msg.getName().startsWith("dvr.schedule")) {
					return true;
				}
			}
			return false;
		}
		else {
			return false;
		}
	}
	
	private void updateDVRDefaults() {
	}
	
	private void handleWriteOperationCompletion(DVRRecordingsOperation op) {
		IMoxi moxi = getDvr().getMoxi();
		if(moxi != null) {
			IRCCIncomingMessage msg = op.getMessage();
			IMessageManager mq = moxi.getMessageQueue();
			IExternalAction action = null;
			// Starts true. A resolved schedule action can keep its message queued through
			// processedResponse's result; conflicts and parser errors still remove it.
			boolean removeOutgoingMessage = true;
			if(msg.getParserError() != null) {
				Log.e(TAG, "Remote CC write operation failed: "+msg.getParserError().getErrorString());
				// A delete-invalid error gets a delete alert naming the program title, or the
				// stored default title if the error carries none. Any other parser error shows a
				// generic alert with its code.
				if(msg.getParserError().getErrorCode() != MoxiError.ERROR_DVR_DELETE_INVALID) {
					MoxiSharedPreferences.displayAlert("alert_portal_parsing_error", null, String.valueOf(msg.getParserError().getErrorCode()));
				}
				else {
					String recTitle = msg.getParserError().getErrorParam("user_program_title");
					if(recTitle == null) {
						recTitle = MoxiSharedPreferences.getInstance().getString("default_recording_title", "");
					}
					MoxiSharedPreferences.displayAlert("alert_dvr_delete_error", null, recTitle);
				}
				BaseApplication.sendNotification(new Intent("dvr_request_complete"));
			}
			if(msg.getParserError() == null) {
				if(msg.getOutgoingMessage() != null) {
					action = msg.getOutgoingMessage().getAction();
				}
				else {
					Log.w(TAG, "no outgoing message");
				}
				if(action instanceof DVRScheduleAction) {
					IDVRScheduleAction scheduleAction = (IDVRScheduleAction) action;
					// An unresolved conflict is saved under a new id, and "dvr_conflict" carries
					// that id so a listener can look it up with getConflictAction.
					if(scheduleAction.unresolvedConflict() != null) {
						moxi.getMessageQueue().setSuspended(true);
						int actionId = saveConflictAction(scheduleAction);
						Intent i = new Intent("dvr_conflict");
						i.putExtra("scheduled_action_id", actionId);
						BaseApplication.sendNotification(i);
						BaseApplication.sendNotification(new Intent("dvr_request_complete"));
					}
					else {
						scheduleAction.resolved();
						processRecordings();
						removeOutgoingMessage = scheduleAction.processedResponse(msg);
					}
				}
				else {
					// Only reached without a parser error, so this sets the flag to true. Once
					// true it stays true.
					_receivedRecordings = _receivedRecordings || msg.getParserError() == null;
					updateDVRDefaults();
					processRecordings();
				}
			}
			if(removeOutgoingMessage) {
					mq.removeMessage(msg.getOutgoingMessage());
			}
			// Reports the operation done to the manager, then unsuspends the queue so the next
			// message can be sent.
			getDvr().operationCompleted(op);
			mq.setSuspended(false);
		}
	}

	/**
	 * Applies request statuses to all recordings, then to the manager's updated list. A recording
	 * in both lists is acted on only once, because the first pass clears its status.
	 */
	private void processRecordings() {
		List<IDVRRecording> recordings = getDvr().getAllRecordings();
		
		processRecordings(recordings);
		recordings = getDvr().updatedRecordings();
		processRecordings(recordings);
		getDvr().processRecordings();
	}
	
	/**
	 * "success" changes nothing. "beingwatched" alerts and keeps the current showing status.
	 * "ns_insufficientdisk" marks the recording deleted and alerts. "notfound" marks it deleted
	 * silently. Any other value is ignored. Every status is then cleared so it is handled only
	 * once.
	 */
	private void processRecordings(List<IDVRRecording> recordings) {
		for(IDVRRecording r : recordings) {
			String status = r.getRequestStatus();
			if(status != null) {
				if(status.contentEquals("success")) {
					
				}
				else if(status.contentEquals("beingwatched")) {
					MoxiSharedPreferences.displayAlert("alert_dvr_inuse_error", null, r.getTitle());
					r.setUpdateStatus(r.getShowingStatus());
				}
				else if(status.contentEquals("ns_insufficientdisk")) {
					r.setUpdateStatus(IDVRRecording.DVRShowingStatus.DVRShowingStatusDeleted);
					MoxiSharedPreferences.displayAlert("alert_dvr_space_error", null, r.getTitle());
				}
				else if(status.contentEquals("notfound")) {
					r.setUpdateStatus(IDVRRecording.DVRShowingStatus.DVRShowingStatusDeleted);
				}
			}
			r.setRequestStatus(null);
		}
	}
	
	@Override
	public synchronized int saveConflictAction(IDVRScheduleAction action) {
		// Ids run 0, 1, 2 and so on, so append always adds at the end of SparseArray's sorted
		// keys.
		int actionId = savedScheduledActionsId++;
		_savedScheduledActions.append(actionId, new ConflictActionState(action));
		return actionId;
	}
	
	@Override
	public synchronized IDVRScheduleAction getConflictAction(int actionId) {
		return _savedScheduledActions.get(actionId).getAction();
	}
	
	@Override
	public synchronized void removeConflictAction(int actionId) {
		_savedScheduledActions.remove(actionId);
	}
	
	@Override
	public synchronized void setConflictActionShown(int actionId) {
		_savedScheduledActions.get(actionId).setShown();
	}
	
	@Override
	public synchronized List<Integer> getUnshownConflictActions() {
		List<Integer> list = new ArrayList<Integer>();
		for(int i=0; i<_savedScheduledActions.size(); i++) {
			int actionId = _savedScheduledActions.keyAt(i); 
			if(_savedScheduledActions.get(actionId).isShown() == false) {
				list.add(actionId);
			}
		}
		return list;
	}
}
