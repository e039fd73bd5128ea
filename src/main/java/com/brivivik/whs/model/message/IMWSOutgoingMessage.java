/*
 * Outgoing message with a URL and a settable body type; its nested callback processes either an
 * error or a JSON-token response for a message.
 */
package com.brivivik.whs.model.message;

import com.brivivik.whs.app.IMoxiError;

import org.json.JSONTokener;

public interface IMWSOutgoingMessage {
	public interface MWSResponseDelegate {
		boolean processErrorForMessage(IMoxiError e, IMWSOutgoingMessage message);
		boolean processResponseToMessage(JSONTokener token, IMWSOutgoingMessage message);
	}
	void setBodyType(String type);
	String getBodyType();
	String getUrl();
}
