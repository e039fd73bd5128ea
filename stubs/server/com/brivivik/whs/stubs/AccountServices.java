// Stand-in for the portal's account web services: each account's streaming
// devices (the calling phone and the account's devices in stubs/server/devices.json; a removed device
// stays removed) with entitle/disentitle/remove/rename, the device limit (493) and operation limit (494),
// unpair, and the operator's terms of service, answered with Last-Modified or 304 when unchanged.
package com.brivivik.whs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServices implements HttpHandler {
	/** account → its devices, uuid → entitled */
	public final Map<String, Map<String, Boolean>> entitled = new ConcurrentHashMap<>();
	/** uuid → nickname, device type (the data's devices; a phone that calls is an android_phone) */
	public final Map<String, String> nicknames = new ConcurrentHashMap<>();
	private final Map<String, String> _types = new ConcurrentHashMap<>();
	/** "account uuid" of each device removed from its account */
	private final Set<String> _removed = ConcurrentHashMap.newKeySet();
	private final Portal _portal;
	public int maxDevices = 3, maxOperations = 20, operations;
	public volatile boolean unpaired;
	/** terms checks answered 304 (the app's If-Modified-Since matched) */
	public volatile int termsNotModified;
	/** the operator's terms page and its Last-Modified; none until the operator publishes one */
	private volatile String _terms, _termsModified;
	private int _termsVersion;

	AccountServices(Portal portal) {
		_portal = portal;
	}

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
			String user = _portal.authorizedUser(x.getRequestHeaders().getFirst("Authorization"));
			StandInServers.send(x, user == null ? 401 : phone(path, user, x.getRequestHeaders().getFirst("ARRIS_UUID"), q), null, "");
		} else {
			StandInServers.send(x, 404, null, "");
		}
	}

	private synchronized int phone(String path, String user, String caller, Map<String, String> q) throws IOException {
		if (operations >= maxOperations) return 494;
		Map<String, Boolean> devices = devices(user, caller);
		String uuid = q.getOrDefault("h_mid", caller);
		switch (path) {
			case "/phone/entitle/1":
				if (devices.values().stream().filter(e -> e).count() >= maxDevices) return 493;
				_removed.remove(user + " " + uuid);
				devices.put(uuid, true);
				break;
			case "/phone/disentitle/1": devices.replace(uuid, false); break;
			case "/phone/removedevice/1": devices.remove(uuid); nicknames.remove(uuid); _removed.add(user + " " + uuid); break;
			case "/phone/setnickname/1": nicknames.put(uuid, q.getOrDefault("nickname", "")); break;
			default: return 404;
		}
		operations++;
		return 200;
	}

	/** The account's devices: at its first call the calling phone (entitled) and the account's devices of the data; later a phone that calls is added unless it was removed. */
	private synchronized Map<String, Boolean> devices(String user, String caller) throws IOException {
		Map<String, Boolean> devices = entitled.get(user);
		if (devices == null) {
			entitled.put(user, devices = Collections.synchronizedMap(new LinkedHashMap<>()));
			if (caller != null) devices.put(caller, true);
			try {
				JSONArray data = new JSONObject(Files.readString(new File("stubs/server/devices.json").toPath())).optJSONArray(user);
				for (int i = 0; data != null && i < data.length(); i++) {
					JSONObject d = data.getJSONObject(i);
					devices.put(d.getString("uuid"), d.getBoolean("entitled"));
					nicknames.put(d.getString("uuid"), d.getString("nickname"));
					_types.put(d.getString("uuid"), d.getString("devicetype"));
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
		if (caller != null && !_removed.contains(user + " " + caller)) devices.putIfAbsent(caller, true);
		return devices;
	}

	/** The account's devices as the account reply lists them; the calling phone, unnamed, is "This phone". */
	synchronized void appendDevices(StringBuilder r, String user, String caller) throws IOException {
		Map<String, Boolean> devices = devices(user, caller);
		int n = 0;
		synchronized (devices) {
			for (Map.Entry<String, Boolean> d : devices.entrySet()) {
				String uuid = d.getKey(), nickname = nicknames.getOrDefault(uuid, uuid.equals(caller) ? "This phone" : null);
				r.append("<mobiledevice internalID='m").append(++n).append("' entitled='").append(d.getValue()).append("' uuid='").append(uuid)
						.append("' devicetype='").append(_types.getOrDefault(uuid, "android_phone")).append("'>");
				if (nickname != null) r.append("<nickname>").append(nickname).append("</nickname>");
				r.append("</mobiledevice>");
			}
		}
	}
}
