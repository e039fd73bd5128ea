/*
 * An outgoing message that also carries a subject, version, XML form and IExternalAction.
 */
package com.brivivik.whs.model.message;

public interface IRCCOutgoingMessage extends IOutgoingMessage {
	
	public int getVersion();
	public String getSubject();
	public java.lang.Object getXml();
	public IExternalAction getAction();

}
