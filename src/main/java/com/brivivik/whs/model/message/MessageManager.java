/*
 * Keeps one deque of outgoing messages and sends its head only when no queued message reports
 * wasSent. queueMessage adds a message and calls sendNextMessage. A "remotecc_message_complete"
 * broadcast carrying a transaction id removes the matching message when its request failed, then
 * tries the next send. "enter.background" and "enter.foreground" broadcasts halt and resume the
 * queue. A counted suspend blocks sending until every suspend is matched by a resume. Most methods
 * lock on the manager, and additions and removals are announced with "message_add" and
 * "message_remove" broadcasts.
 */
package com.brivivik.whs.model.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLRequest;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;

import java.util.concurrent.LinkedBlockingDeque;

public class MessageManager implements IMessageManager
{
	public static final String TAG = MessageManager.class.getSimpleName();
	
	
	/**
	 * Set from the background broadcast. While true, sendNextMessage returns at once and
	 * removeMessageForRequest removes nothing.
	 */
	private boolean _halted = false;
	/**
	 * Set only by cancelMessages(true) and never cleared here. Once set, sending stops and the
	 * message factory methods return without queuing.
	 */
	private boolean _cancelled;
	private IMessageReceiver _receiver;
	/**
	 * A message stays in the deque while its request runs, and wasSent marks it as the one in
	 * flight.
	 */
	private LinkedBlockingDeque<IOutgoingMessage> _queue;
	/**
	 * Nesting counter for setSuspended. For example, two suspends and one resume leave it at 1, so
	 * sending stays blocked.
	 */
	private int _suspendCount;
	/**
	 * Seeded with the clock in milliseconds and incremented per id, so a seed of 1000 yields
	 * "1000", then "1001", and so on.
	 */
	private static long s_nextTransactionID = System.currentTimeMillis();
	
	/**
	 * Null means not registered. onReceive checks it, so a broadcast delivered after
	 * unregistration is ignored.
	 */
	BroadcastReceiver _notificationReceiver;
	
	public MessageManager(IMessageReceiver receiver)
	{
		_receiver = receiver;
		_queue = new LinkedBlockingDeque<IOutgoingMessage>();
		
		// Registering here means halt and completion broadcasts reach the manager from
		// construction on.
		setNotificationReceiverEnabled(true);
	}

	/**
	 * Cancels each queued message's request and empties the deque. LinkedBlockingDeque iterators
	 * are weakly consistent, so removing during the loop does not throw
	 * ConcurrentModificationException.
	 */
	public synchronized void cancelMessages(boolean permanently)
	{
		if(permanently)
			_cancelled = true;

		for(IOutgoingMessage msg : _queue)
		{
			msg.cancel();
			_queue.remove(msg);
		}
		
	}

	/**
	 * A null groupName, or a message whose group is null, matches nothing. The base
	 * OutgoingMessage always reports a null group.
	 */
	public synchronized void cancelMessagesInGroup(String groupName)
	{
		for(IOutgoingMessage msg : _queue)
		{
			String group = msg.getGroup();
			if (groupName != null && group != null && groupName.contentEquals(group))
				_queue.remove(msg);
		}		
	}
	
	/**
	 * Static synchronized locks on the class, so ids are unique across every manager in the
	 * process.
	 */
	public synchronized static String nextTransactionID()
	{
		return String.valueOf(s_nextTransactionID++);
	}

	/**
	 * Enabling twice registers only once. Disabling nulls the field, which allows a later
	 * re-enable.
	 */
	public void setNotificationReceiverEnabled(boolean registered)
	{
		if (registered)
		{
			if (_notificationReceiver == null)
			{
				_notificationReceiver = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						if (_notificationReceiver != null)
						{
							if (intent.getAction().contentEquals("enter.foreground"))
							{
								heedNotificationForeground(intent);
							}
							else if (intent.getAction().contentEquals("enter.background"))
							{
								heedNotificationBackground(intent);
							}
							else if (intent.getAction().contentEquals("remotecc_message_complete"))
							{
								heedMessageComplete(intent);
							}
						}
					}
				};

				// The filter lists the same three actions that onReceive dispatches on.
				IntentFilter filter = new IntentFilter("remotecc_message_complete");
				filter.addAction("enter.background");
				filter.addAction("enter.foreground");

				BaseApplication.registerNotificationReceiver(_notificationReceiver, filter);				
			}
		}
		else
		{
			if (_notificationReceiver != null)
			{
				BaseApplication.unregisterNotificationReceiver(_notificationReceiver);
				_notificationReceiver = null;
			}
		}		
	}
	
	/**
	 * Returns the first queued message with wasSent true, or null when nothing is in flight.
	 */
	public synchronized IOutgoingMessage getActiveMessage()
	{
		for(IOutgoingMessage msg : _queue)
		{
			if(msg.wasSent())
				return msg;
		}

		return null;
	}
	
	/**
	 * With first set, the message goes ahead of everything, but sendNextMessage still waits for
	 * any in-flight message to finish before sending it.
	 */
	public synchronized void queueMessage(IOutgoingMessage msg, boolean first)
	{
		if(first)
		{
			_queue.addFirst(msg);
		}
		else
		{
			_queue.add(msg);
		}
		BaseApplication.sendNotification(new Intent("message_add"));
		sendNextMessage();
	}

	/**
	 * Each recursive call follows a removal, so the recursion depth is bounded by the queue
	 * length.
	 */
	public synchronized void sendNextMessage()
	{
		if(_suspendCount != 0 || _cancelled || _halted)
			return;
		
		boolean activeMessage = false;

		// The whole deque is scanned, not just the head, because queueMessage(msg, true) can place
		// a new message in front of one already in flight.
		for(IOutgoingMessage msg : _queue)
		{
			if(msg.wasSent())
			{
				activeMessage = true;
				break;
			}
		}

		IOutgoingMessage nextMessage = _queue.peek();

		if(!activeMessage && nextMessage != null)
		{
			Log.i(TAG, "sendNextMessage: "
					+ getReceiver().getMessageFrom()
					+ " "
					+ nextMessage.getName()
					+ " "
					+ nextMessage.getUserDescription()
					+ " "
					+ nextMessage.getTransactionID());

			nextMessage.send();

			// send declined to start a request, so the message is dropped rather than retried.
			if(!nextMessage.wasSent())
			{
				removeMessage(nextMessage);
				sendNextMessage(); // keep going
			}
		}
	}

	/**
	 * Returns the first match by name, or null for a null name or no match.
	 */
	public synchronized IOutgoingMessage messageForName(String name)
	{
		if (name == null)
			return null;
		
		for (IOutgoingMessage msg : _queue)
		{
			if (name.contentEquals(msg.getName()))
				return msg;
		}
		
		return null;
	}
	
	public synchronized IOutgoingMessage messageForTransactionID(String transactionID)
	{
		if(transactionID == null)
			return null;
		
		for(IOutgoingMessage msg : _queue)
		{
			if(transactionID.contentEquals(msg.getTransactionID()))
				return msg;
		}

		return null;
	}
	
	/**
	 * The message_remove broadcast fires only when something was actually removed.
	 */
	public synchronized void removeMessage(IOutgoingMessage msg)
	{
		if(msg != null && _queue.contains(msg))
		{
			_queue.remove(msg);
			BaseApplication.sendNotification(new Intent("message_remove"));
		}
	}
	
	/**
	 * Matches by request identity. With onlyIfFailure, status 500 with no error removes the
	 * message, while status 200 with no error leaves it queued. Returns the removed message or
	 * null.
	 */
	public synchronized IOutgoingMessage removeMessageForRequest(IURLRequest request, boolean onlyIfFailure)
	{
		IOutgoingMessage omsg = null;

		if ((onlyIfFailure == false) ||
				(request.getError() != null) ||
				request.getStatusCode() != 200)
		{
			if(!_halted)
			{
				for(IOutgoingMessage msg : _queue)
				{
					if(request == msg.getRequest())
					{
						_queue.remove(msg);
						BaseApplication.sendNotification(new Intent("message_remove"));
						omsg = msg;
						break;
					}
				}
			}
		}

		return omsg;
	}
	
	/**
	 * Turns a transaction id into that message's request and applies the same failure rule.
	 */
	private synchronized IOutgoingMessage removeMessageForTransactionId(String transactionID, boolean onlyIfFailure)
	{
		IOutgoingMessage msg = messageForTransactionID(transactionID);

		if(msg == null)
			return null;

		return removeMessageForRequest(msg.getRequest(), onlyIfFailure);
	}
	
	public IMessageReceiver getReceiver()
	{
		return _receiver;
	}
	
	/**
	 * If a successful message is left in the queue still marked sent, the following
	 * sendNextMessage sends nothing new.
	 */
	private void heedMessageComplete(Intent intent)
	{
		String transactionID = intent.getStringExtra("transaction_id");

		Log.d(TAG, "onReceive: " + intent.getAction() +
				", id = " + transactionID);

		removeMessageForTransactionId(transactionID, true);
		
		sendNextMessage();		
	}

	@Override
	public boolean isSuspended()
	{
		return _suspendCount == 0 ? false : true;
	}

	/**
	 * A resume at count 0 is ignored, so the count never goes negative. Only the step down to 0
	 * triggers a send.
	 */
	@Override
	public synchronized void setSuspended(boolean suspended)
	{
		Log.i(TAG, String.format("suspend count %d, changing by %d", _suspendCount, suspended == true ? 1 : -1));
		
		if(suspended)
		{
			_suspendCount++;
			if (LogManager.isDebug() ) Log.d(TAG, "message queue suspend count went to " + _suspendCount);
		}
		else
		{
			if(_suspendCount > 0)
			{
				_suspendCount--;
				if (LogManager.isDebug()) Log.d(TAG, "message queue suspend count went to " + _suspendCount);
				
				if(_suspendCount <= 0)
				{
					sendNextMessage();
				}
			}
		}
	}

	@Override
	public boolean isHalted()
	{
		return _halted;
	}

	/**
	 * Does nothing when the state is unchanged. Halting cancels and removes only messages flagged
	 * cancelOnHalt. The closing sendNextMessage resumes sending after an unhalt and returns early
	 * after a halt.
	 */
	@Override
	public synchronized void setHalted(boolean state)
	{
		if (_halted != state)
		{
			Log.i(TAG, "State changed");
			_halted = state;
			IOutgoingMessage currentMessage = _queue.peek();

			if (state)
			{
				for (IOutgoingMessage msg : _queue)
				{
					if (msg.isCancelOnHalt())
					{
						msg.cancel();
						_queue.remove(msg);
					}
				}
			}

			_receiver.messageQueueStateChanged();

			sendNextMessage();
		}
	}
	
	private void heedNotificationForeground(Intent intent)
	{
		Log.i(TAG, "onReceive: " + intent.getAction());
		setHalted(false);
	}
	
	private void heedNotificationBackground(Intent intent)
	{
		Log.i(TAG, "onReceive: " + intent.getAction());
		setHalted(true);
	}

	/**
	 * Returns the live deque. Changes callers make to it bypass this manager's lock and
	 * broadcasts.
	 */
	@Override
	public LinkedBlockingDeque<IOutgoingMessage> getQueue()
	{
		return _queue;
	}
	
	public boolean isCancelled()
	{
		return _cancelled;
	}
	@Override
	public void message(String name, String subject, int version,
			String body, IURLResponseDelegate delegate,
			String userDescription, IURLRetryPolicy retries, boolean insert,
			boolean cancelable, boolean ignoreErrors) {
			// A null url makes RCCOutgoingMessage post to the account's messages URL at send time.
			message(name, subject, version, null, body, delegate, userDescription, retries, insert, cancelable, ignoreErrors);
	}
	
	public void message(String name, String subject, int version,
			String url, String body, IURLResponseDelegate delegate,
			String userDescription, IURLRetryPolicy retries, boolean insert,
			boolean cancelable, boolean ignoreErrors) {
		if(isCancelled())
			return;

		IOutgoingMessage message = new RCCOutgoingMessage(name, subject, this, version, url, body, delegate, userDescription, retries);
		message.setCancelable(cancelable);
		message.setIgnoreErrors(ignoreErrors);
		queueMessage(message, insert);
	}

	@Override
	public IRCCOutgoingMessage message(String name, String subject, int version, IExternalAction action, IURLResponseDelegate delegate,
			IURLRetryPolicy retries, boolean insert,
			boolean cancelable) {
			return message(name, subject, version, null, action, delegate, retries, insert, cancelable);
	}
	
	/**
	 * Returns the queued message so the caller can track it, or null once the manager is
	 * permanently cancelled.
	 */
	public IRCCOutgoingMessage message(String name, String subject, int version, String url, IExternalAction action, IURLResponseDelegate delegate,
			IURLRetryPolicy retries, boolean insert,
			boolean cancelable) {
		if(isCancelled())
			return null;

		IRCCOutgoingMessage message = new RCCOutgoingMessage(name, subject, this, version, url, action, delegate, retries);
		message.setCancelable(cancelable);

		queueMessage(message, insert);

		return message;
	}

	@Override
	public void message(String name, String group, String url, String body, String bodyType,
			String userDescription, IMWSOutgoingMessage.MWSResponseDelegate delegate,
			IURLRetryPolicy retries, boolean insert, boolean ignoreErrors,
			boolean cancelOnHalt) {
		if(isCancelled())
			return;

		// messages that would be cancelled on halt are not queued while halted
		if(isHalted() && cancelOnHalt)
			return;

		// MWS messages are always marked cancelable, whatever the caller passes.
		IOutgoingMessage message = new MWSOutgoingMessage(name, this, group, url, body, bodyType, userDescription, delegate, retries);
		message.setCancelable(true);
		message.setIgnoreErrors(ignoreErrors);
		message.setCancelOnHalt(cancelOnHalt);
		queueMessage(message, insert);
	}

	@Override
	public void message(String name, String group, String body, String bodyType,
			String userDescription, IMWSOutgoingMessage.MWSResponseDelegate delegate,
			IURLRetryPolicy retries, boolean insert, boolean ignoreErrors,
			boolean cancelOnHalt) 
	{
		message(name, group, null, body, bodyType, userDescription, delegate, retries, insert, ignoreErrors, cancelOnHalt);
	}
}
