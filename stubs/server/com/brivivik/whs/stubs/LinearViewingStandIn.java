// Stand-in for the portal's linear viewing report (LinearDataCommand, account setting
// webservice.url.portal.linear.activity): keeps each report of a watched channel or recording (its
// query: startTime, stopTime, channelId, status, platform, drmtype, streamtype), newest last.
package com.brivivik.whs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinearViewingStandIn implements HttpHandler {
	public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

	@Override
	public void handle(HttpExchange x) throws IOException {
		Map<String, String> q = StandInServers.query(x.getRequestURI().getRawQuery());
		boolean ok = x.getRequestURI().getPath().endsWith("/linear/1") && q.containsKey("channelId");
		if (ok) reports.add(q);
		StandInServers.send(x, ok ? 200 : 400, null, "");
	}
}
