// Stand-in for the portal's account web services (notes/protocol.md §1.3): streaming-device
// entitle/disentitle/remove/rename with the device limit (493) and operation limit (494), unpair,
// and the operator's terms of service, answered with Last-Modified or 304 when unchanged.
package com.brivivik.whs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServices implements HttpHandler {
	/** uuid → entitled; a device the app entitled or the account lists */
	public final Map<String, Boolean> entitled = new ConcurrentHashMap<>();
	public final Map<String, String> nicknames = new ConcurrentHashMap<>();
	public int maxDevices = 3, maxOperations = 20, operations;
	public volatile boolean unpaired;
	/** terms checks answered 304 (the app's If-Modified-Since matched) */
	public volatile int termsNotModified;
	/** the operator's terms page and its Last-Modified; none until the operator publishes one */
	private volatile String _terms, _termsModified;
	private int _termsVersion;

	/** The operator publishes new terms: a new page with a new Last-Modified. */
	public synchronized void updateTerms(String html) {
		_terms = html;
		_termsModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).withNano(0).plusSeconds(++_termsVersion));
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath().substring(x.getHttpContext().getPath().length());
		Map<String, String> q = StandInServers.query(x.getRequestURI().getRawQuery());
		if (x.getRequestHeaders().getFirst("Authorization") == null) {
			StandInServers.send(x, 401, null, "");
		} else if (path.equals("/tos/1")) {
			if (_terms == null) {
				StandInServers.send(x, 404, null, "");
			} else if (_termsModified.equals(x.getRequestHeaders().getFirst("If-Modified-Since"))) {
				termsNotModified++;
				StandInServers.send(x, 304, null, "");
			} else {
				x.getResponseHeaders().set("Last-Modified", _termsModified);
				StandInServers.send(x, 200, "text/html", _terms);
			}
		} else if (path.equals("/unpair/1")) {
			unpaired = true;
			StandInServers.send(x, 200, null, "");
		} else if (path.startsWith("/phone/")) {
			StandInServers.send(x, phone(path, x.getRequestHeaders().getFirst("ARRIS_UUID"), q), null, "");
		} else {
			StandInServers.send(x, 404, null, "");
		}
	}

	private synchronized int phone(String path, String caller, Map<String, String> q) {
		if (operations >= maxOperations) return 494;
		String uuid = q.getOrDefault("h_mid", caller);
		switch (path) {
			case "/phone/entitle/1":
				if (entitled.values().stream().filter(e -> e).count() >= maxDevices) return 493;
				entitled.put(uuid, true);
				break;
			case "/phone/disentitle/1": entitled.put(uuid, false); break;
			case "/phone/removedevice/1": entitled.remove(uuid); nicknames.remove(uuid); break;
			case "/phone/setnickname/1": nicknames.put(uuid, q.getOrDefault("nickname", "")); break;
			default: return 404;
		}
		operations++;
		return 200;
	}

	/** Whether the account lists this device as entitled (a device seen for the first time is). */
	boolean isEntitled(String uuid) {
		return entitled.computeIfAbsent(uuid, u -> true);
	}

	String nickname(String uuid, String otherwise) {
		return nicknames.getOrDefault(uuid, otherwise);
	}
}
