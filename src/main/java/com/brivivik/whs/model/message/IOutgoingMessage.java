/*
 * Describes one queued message: its manager, body, transaction ID, and the IURLRequest built when
 * it is sent. In MWSOutgoingMessage, send builds and stores that request, marks it sent, clears
 * cancelable, and then starts the request on a background executor.
 */
package com.brivivik.whs.model.message;

import com.brivivik.whs.util.network.IURLRequest;
import com.brivivik.whs.util.network.IURLResponseDelegate;

public interface IOutgoingMessage {
	
	public String getName();
	public String getGroup();
	public IMessageManager getQueue();
	public boolean wasSent();
	public String getBody();
	public String getTransactionID();
	public String getUserDescription();
	
	public boolean isCancelOnHalt();
	public boolean isCancelable();
	void setCancelOnHalt(boolean cancelOnHalt);
	void setCancelable(boolean cancelable);
	public boolean isIgnoreErrors();
	public void setIgnoreErrors(boolean ignoreErrors);
	
	void setName(String name);
	public void send();
	public void cancel();
	public void suspend();
	public void setRequest(IURLRequest request);
	public IURLRequest getRequest();
	public void setSent(boolean sent);
	public IURLResponseDelegate getDelegate();
	
}
