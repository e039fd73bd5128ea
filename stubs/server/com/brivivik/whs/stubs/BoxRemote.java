// Stand-in for the set-top box's remote control: the key and goto calls
// of its local web service, as form POSTs (MWS) or GETs; records what it is sent, and refuses with
// mws_error_code 15 while the sending device is not authorised.
package com.brivivik.whs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BoxRemote implements HttpHandler {
	/** The keys pressed, in order. */
	public final List<String> keys = new CopyOnWriteArrayList<>();
	/** The places (channels) the box was sent to, in order. */
	public final List<String> gotos = new CopyOnWriteArrayList<>();
	public volatile boolean authorized = true;

	@Override
	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		Map<String, String> form = StandInServers.query(x.getRequestMethod().equals("POST")
				? StandInServers.body(x) : x.getRequestURI().getRawQuery());
		boolean key = path.endsWith("/key");
		String value = form.get(key ? "key" : "url");
		if (value == null) {
			StandInServers.send(x, 400, null, "");
		} else if (!authorized) {
			StandInServers.send(x, 200, "application/json", "{\"error\":{\"mws_error_code\":15}}");
		} else {
			(key ? keys : gotos).add(value);
			StandInServers.send(x, 200, "application/json", "{\"entity\":{}}");
		}
	}
}
