// Stand-in for the operator's rental services: GET /portal/vod/{info,
// purchase,remove,bookmark,bookmarkinfo,activity}/1 for the signed-in account, rentals kept in memory
// per account. Billing answers unpaid: a purchase of a priced title is refused with 403 and makes no
// rental unless `paid` is set (only tests set it), while a title whose price in stubs/server/vod.json
// is 0 is free and granted; titles unknown to vod.json or outside their licence window are refused
// too. Replies are the rental-list JSON. /portal/vod/image/1 answers the poster images (one
// small PNG).
package com.brivivik.whs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class RentalsStandIn implements HttpHandler {
	/** Whether billing accepts purchases. */
	public volatile boolean paid;
	/** account → asset id → rental {assetid, paid, pid, position, expires} */
	private final Map<String, Map<String, JSONObject>> _rentals = new ConcurrentHashMap<>();
	private final long _started = System.currentTimeMillis() / 1000;
	private final Portal _portal;

	RentalsStandIn(Portal portal) {
		_portal = portal;
	}

	/** Adds a rental to the account, bookmarked at position, that ends at the given time (epoch seconds). */
	public void rent(String user, String assetId, long position, long expires) throws JSONException {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		_rentals.computeIfAbsent(user, u -> new ConcurrentHashMap<>()).put(assetId, new JSONObject(Map.of("assetid", assetId,
				"paid", "PA" + assetId, "pid", "standin.vod", "position", position, "expires", f.format(new Date(expires * 1000)))));
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		try {
			answer(x);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void answer(HttpExchange x) throws IOException, JSONException {
		String user = _portal.authorizedUser(x.getRequestHeaders().getFirst("Authorization"));
		String service = x.getRequestURI().getPath().replaceAll("^/portal/vod/|/1$", "");
		Map<String, String> q = StandInServers.query(x.getRequestURI().getRawQuery());
		if (user == null) {
			StandInServers.send(x, 401, null, "");
			return;
		}
		Map<String, JSONObject> mine = _rentals.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
		JSONObject rental = mine.get(q.getOrDefault("assetid", ""));
		if (service.equals("purchase")) {
			long now = System.currentTimeMillis() / 1000;
			JSONObject title = title(q.get("assetid"));
			JSONArray window = title == null ? null : title.getJSONArray("days");
			if (window == null || !paid && title.getInt("price") != 0 || now < _started + window.getLong(0) * 86400 || now > _started + window.getLong(1) * 86400) {
				StandInServers.send(x, 403, null, "");
				return;
			}
			rent(user, q.get("assetid"), 0, now + Long.parseLong(q.get("duration")));
		} else if (service.equals("remove")) {
			mine.remove(q.getOrDefault("assetid", ""));
		} else if (service.equals("bookmark") && rental != null) {
			rental.put("position", Long.parseLong(q.get("position")));
		} else if (service.equals("image")) {
			StandInServers.send(x, 200, "image/png", Portal.PNG);
			return;
		} else if (service.equals("bookmarkinfo")) {
			StandInServers.send(x, rental == null ? 404 : 200, "application/json", rental == null ? "" : rental.toString());
			return;
		} else if (!service.equals("info") && !service.equals("activity")) {
			StandInServers.send(x, 404, null, "");
			return;
		}
		StandInServers.send(x, 200, "application/json", new JSONObject().put("rentals", new JSONArray(mine.values())).toString());
	}

	/** The title of vod.json (its price and its licence window "days" [first day, last day] relative to the start), or null for an unknown one. */
	private static JSONObject title(String assetId) throws IOException, JSONException {
		JSONArray titles = new JSONObject(Files.readString(new File("stubs/server/vod.json").toPath())).getJSONArray("titles");
		for (int i = 0; i < titles.length(); i++)
			if (titles.getJSONObject(i).getString("id").equals(assetId)) return titles.getJSONObject(i);
		return null;
	}
}
