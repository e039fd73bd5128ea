/*
 * Action that supplies XML and a description, can be grouped, prepared, marked invalid or
 * reverted, and evaluates and handles an incoming response.
 */
package com.brivivik.whs.model.message;

import com.brivivik.whs.app.MoxiError;

public interface IExternalAction {
	void setInvalid(boolean val);
	boolean isInvalid();

	String getActionGroup();
	void setActionGroup(String actionGroup);
	
	String getDescription();
	String getActionXML();
	
	boolean prepare();
	
	MoxiError evaluateResponse(IRCCIncomingMessage response);

	void handleResponse(IRCCIncomingMessage response);
	
	void revert();
}
