// Stand-in for the box's watch service: "watch this on the TV",
// sent to the box's local web service or proxied through the portal. Keeps what the box was told
// to tune (a channel "major.minor" or a recording id), newest last.
package com.brivivik.whs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class WatchStandIn implements HttpHandler {
	public final List<String> tuned = new CopyOnWriteArrayList<>();

	@Override
	public void handle(HttpExchange x) throws IOException {
		if (!x.getRequestURI().getPath().endsWith("/mws/watch")) {
			StandInServers.send(x, 404, null, "");
			return;
		}
		Map<String, String> q = StandInServers.query(x.getRequestURI().getRawQuery());
		String what = q.containsKey("channel") ? q.get("channel") : q.get("recording");
		if (what != null) tuned.add(what);
		StandInServers.send(x, what != null ? 200 : 400, "application/json", "{\"entity\":{}}");
	}
}
