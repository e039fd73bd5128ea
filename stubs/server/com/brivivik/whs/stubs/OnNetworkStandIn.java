// Stand-in for the portal's on-network service (OnNetworkCommand): tells the
// app whether it is at home, on the operator's network and in the country, which decides where a
// stream may play. At home by default; a test may send the device away.
package com.brivivik.whs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class OnNetworkStandIn implements HttpHandler {
	public volatile boolean inHome = true;

	@Override
	public void handle(HttpExchange x) throws IOException {
		StandInServers.send(x, 200, "application/json", "{\"statusCode\":200,\"data\":{\"InHome\":" + inHome
				+ ",\"InNetwork\":" + inHome + ",\"InCountry\":true,\"Country\":\"US\"}}");
	}
}
