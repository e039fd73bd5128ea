package com.brivivik.whs.model.message;

import com.brivivik.whs.util.network.IURLRequest;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Holds the outgoing message queue together with its suspend, halt and cancel state; each message
 * reaches back to its manager through IOutgoingMessage.getQueue.
 */
public interface IMessageManager {
	public LinkedBlockingDeque <IOutgoingMessage> getQueue();
	public boolean isSuspended();
	void setSuspended(boolean suspended);
	public boolean isHalted();
	void setHalted(boolean halted);
	
	public boolean isCancelled();
	
	public void setNotificationReceiverEnabled(boolean enabled);
	
	/**
	 * includeActive decides whether the message from getActiveMessage is cancelled as well as the
	 * waiting ones.
	 */
	public void cancelMessages(boolean includeActive);
	public void cancelMessagesInGroup(String group);
	
	public void queueMessage(IOutgoingMessage message, boolean first);
	public void removeMessage(IOutgoingMessage message);
	public void sendNextMessage();
	public IMessageReceiver getReceiver();
	
	public IOutgoingMessage getActiveMessage();
	
	public IOutgoingMessage messageForName(String name);
	public IOutgoingMessage messageForTransactionID(String transactionID);
	/**
	 * cancel selects whether the removed message is also cancelled.
	 */
	public IOutgoingMessage removeMessageForRequest(IURLRequest request, boolean cancel);
	
	public void message(String name, String group, int version, 
			String subject, 
			String url, IURLResponseDelegate delegate,
			String body, IURLRetryPolicy retries,
			boolean cancelOnHalt, boolean cancelable, boolean ignoreErrors);			
	
	/**
	 * Same as the overload above except that no url is taken.
	 */
	public void message(String name, String group, int version, 
			String subject,  IURLResponseDelegate delegate,			
			String body,IURLRetryPolicy retries,
			boolean cancelOnHalt, boolean cancelable, boolean ignoreErrors);

	
	/**
	 * The RCC overloads return the message they create; the subject argument is optional.
	 */
	public IRCCOutgoingMessage message(String name, String group,int version, 								  
			  IExternalAction action, IURLResponseDelegate delegate, IURLRetryPolicy retries, 
			  boolean cancelOnHalt, boolean cancelable);

	public IRCCOutgoingMessage message(String name, String group,int version, 	
			  String subject, 
			  IExternalAction action, IURLResponseDelegate delegate, IURLRetryPolicy retries, 
			  boolean cancelOnHalt, boolean cancelable);
	
	/**
	 * The MWS overloads carry a bodyType for the posted body and reply through an
	 * MWSResponseDelegate.
	 */
	public void message(String name, String group, String url, String body, String bodyType, 
			IMWSOutgoingMessage.MWSResponseDelegate delegate, IURLRetryPolicy retries,
			boolean cancelOnHalt, boolean cancelable, boolean ignoreErrors);

	public void message(String name, String group, String url, String body, String bodyType, String userDescription,
			IMWSOutgoingMessage.MWSResponseDelegate delegate, IURLRetryPolicy retries,
			boolean cancelOnHalt, boolean cancelable, boolean ignoreErrors);
}
