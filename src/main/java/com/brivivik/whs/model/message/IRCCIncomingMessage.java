/*
 * Exposes a reply tied to both the outgoing message it answers and its receiver, in XML object and
 * string forms. Parse errors are carried through get/setParserError, and the two INCOMING_CODE
 * constants are the distinct codes 1 and 2.
 */
package com.brivivik.whs.model.message;

import com.brivivik.whs.app.IMoxiError;

import java.text.SimpleDateFormat;

public interface IRCCIncomingMessage {
		
	public static final int INCOMING_CODE_INVALID_ACCOUNT = 1;
	public static final int INCOMING_CODE_CANCELLED = 2;
	
	public int getVersion();
	public String getSubject();
	public IRCCOutgoingMessage getOutgoingMessage();
	public IMessageReceiver getReceiver();
	public String getBody();
	public String getStatus();
	public String getTransactionID();
	public java.lang.Object getXml();
	public String getXmlString();
	public SimpleDateFormat getDateFormatter();
	public void setParserError(IMoxiError error);
	public IMoxiError getParserError();
	public boolean isCancelled();
	
	public void parse();
}
