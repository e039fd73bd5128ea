// Stands in for the set-top box's local web service: the MWS probe,
// its software version and pairing with the code the box shows on the TV.
package com.brivivik.whs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

public class Box implements HttpHandler {
	/** The operator the box belongs to, the pairing provider's (Portal.PROVIDERS). */
	static final String OPERATOR = "demobox";
	private final StandInServers _servers;
	/** The code the box displays for pairing. */
	public volatile String shownCode = "12345678";
	public volatile boolean discoverable = true;
	public volatile String swVersion = "2.4.1";
	public final BoxRemote remote = new BoxRemote();

	Box(StandInServers servers) {
		_servers = servers;
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		if (path.equals("/box/mws/test")) {
			StandInServers.send(x, 200, "application/json", "{\"entity\":{\"mws_version\":\"1\",\"mws_implementation\":\"stand-in\",\"mws_title\":\"box\",\"mws_uri\":\"/box\"}}");
		} else if (path.equals("/box/mws/version")) {
			StandInServers.send(x, 200, "application/json", "{\"entity\":{\"sw_version\":\"" + swVersion + "\"}}");
		} else if (path.equals("/box/pair") && x.getRequestMethod().equals("POST")) {
			Map<String, String> form = StandInServers.query(StandInServers.body(x));
			String code = form.get("pairing_code"), uuid = form.get("uuid");
			// any other code (the app's probe sends none) is refused with 404, which the app reads as a reply and keeps the box
			if (shownCode.equals(code) && uuid != null) {
				byte[] secret = new byte[16];
				new SecureRandom().nextBytes(secret);
				_servers.portal.addPairedDevice(uuid, secret);
				StandInServers.send(x, 200, "application/json", "{\"entity\":{\"secret_key\":\""
						+ Base64.getEncoder().encodeToString(secret) + "\",\"D_MSOID\":\"" + OPERATOR + "\"}}");
			} else {
				StandInServers.send(x, 404, null, "");
			}
		} else if (path.matches("/box(/mws)?/(key|goto)")) {
			remote.handle(x);
		} else {
			StandInServers.send(x, 404, null, "");
		}
	}
}
