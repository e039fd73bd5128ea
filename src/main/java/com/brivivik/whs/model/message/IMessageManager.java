/*
 * Declares the queue that owns outgoing messages: callers create messages through the message()
 * overloads, the manager holds them in a LinkedBlockingDeque, and sendNextMessage drives sending.
 * A message reaches its manager through IOutgoingMessage.getQueue, and the account behind it
 * through getReceiver().getAccount(). MWSOutgoingMessage.send uses that account to authenticate
 * its HTTP request. Once a response is final, MWSOutgoingMessage.handleResponse checks isCancelled
 * and then calls removeMessage on itself, so removal happens from the response path.
 */
package com.brivivik.whs.model.message;

import com.brivivik.whs.util.network.IURLRequest;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;

import java.util.concurrent.LinkedBlockingDeque;

public interface IMessageManager {
	public LinkedBlockingDeque <IOutgoingMessage> getQueue();
	public boolean isSuspended();
	void setSuspended(boolean suspended);
	public boolean isHalted();
	void setHalted(boolean halted);
	
	/**
	 * MWSOutgoingMessage.handleResponse reads this once its request will not retry; true turns any
	 * outcome into a request-cancelled error.
	 */
	public boolean isCancelled();
	
	public void setNotificationReceiverEnabled(boolean enabled);
	
	/**
	 * Every queued message is cancelled either way; permanently also makes later message() calls
	 * queue nothing.
	 */
	public void cancelMessages(boolean permanently);
	public void cancelMessagesInGroup(String group);
	
	public void queueMessage(IOutgoingMessage message, boolean first);
	public void removeMessage(IOutgoingMessage message);
	public void sendNextMessage();
	public IMessageReceiver getReceiver();
	
	public IOutgoingMessage getActiveMessage();
	
	public IOutgoingMessage messageForName(String name);
	public IOutgoingMessage messageForTransactionID(String transactionID);
	/**
	 * With onlyIfFailure, a request with no error and status 200 leaves its message queued and
	 * null is returned.
	 */
	public IOutgoingMessage removeMessageForRequest(IURLRequest request, boolean onlyIfFailure);
	
	public void message(String name, String subject, int version, 
			String url, 
			String body, IURLResponseDelegate delegate,
			String userDescription, IURLRetryPolicy retries,
			boolean insert, boolean cancelable, boolean ignoreErrors);			
	
	public void message(String name, String subject, int version, 
			String body,  IURLResponseDelegate delegate,			
			String userDescription,IURLRetryPolicy retries,
			boolean insert, boolean cancelable, boolean ignoreErrors);

	
	/**
	 * The RCC overloads return the message they create; the url argument is optional.
	 */
	public IRCCOutgoingMessage message(String name, String subject,int version, 								  
			  IExternalAction action, IURLResponseDelegate delegate, IURLRetryPolicy retries, 
			  boolean insert, boolean cancelable);

	public IRCCOutgoingMessage message(String name, String subject,int version, 	
			  String url, 
			  IExternalAction action, IURLResponseDelegate delegate, IURLRetryPolicy retries, 
			  boolean insert, boolean cancelable);
	
	/**
	 * The parameters match MWSOutgoingMessage's constructor: a group, later reported by getGroup;
	 * a bodyType, posted with the body; and an MWSResponseDelegate. The ignoreErrors and
	 * cancelOnHalt flags correspond to setters on IOutgoingMessage.
	 */
	public void message(String name, String group, String body, String bodyType, String userDescription, 
			IMWSOutgoingMessage.MWSResponseDelegate delegate, IURLRetryPolicy retries,
			boolean insert, boolean ignoreErrors, boolean cancelOnHalt);

	/**
	 * Same as above, plus an explicit url, which MWSOutgoingMessage.send posts the body to.
	 */
	public void message(String name, String group, String url, String body, String bodyType, String userDescription,
			IMWSOutgoingMessage.MWSResponseDelegate delegate, IURLRetryPolicy retries,
			boolean insert, boolean ignoreErrors, boolean cancelOnHalt);
}
