// Stands in for the operator's portal: provider list and icons,
// the app-version check, the web sign-in page and the XML message relay for the account (account.get
// / account.refresh) and for the box. Accounts, paired devices and sessions are kept in memory.
package com.brivivik.whs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Portal implements HttpHandler {
	private static final String BASE = "http://127.0.0.1:" + StandInServers.PORTAL_PORT + "/portal";
	static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
	/** Each provider is its own operator (mso); the web sign-in page hands the device its operator's name. */
	public static final String PROVIDERS = "[{\"id\":\"demo\",\"mso\":\"demo\",\"signon_type\":\"sso\",\"web_login_url\":\"\","
			+ "\"forgot_password_url\":\"" + BASE + "/forgot\",\"create_user_url\":\"" + BASE + "/create\",\"platforms\":\"androidphone,androidtablet\"},"
			+ "{\"id\":\"demoweb\",\"mso\":\"demoweb\",\"signon_type\":\"web\",\"web_login_url\":\"" + BASE + "/weblogin?hw=%1$s&redirect=%2$s&mso=demoweb\","
			+ "\"forgot_password_url\":\"\",\"create_user_url\":\"\",\"platforms\":\"androidphone,androidtablet\"},"
			+ "{\"id\":\"demobox\",\"mso\":\"" + Box.OPERATOR + "\",\"signon_type\":\"pairing\",\"web_login_url\":\"\","
			+ "\"forgot_password_url\":\"\",\"create_user_url\":\"\",\"platforms\":\"androidphone,androidtablet\"}]";

	public static final String STAGING_PROVIDERS = "[{\"id\":\"staging\",\"mso\":\"demo\",\"signon_type\":\"sso\",\"platforms\":\"androidphone,androidtablet\"}]";

	/** user name → password bytes (for a paired device: its uuid → the raw secret the box issued) */
	private final Map<String, byte[]> _accounts = new ConcurrentHashMap<>();
	private final Set<String> _paired = ConcurrentHashMap.newKeySet();
	private final Map<String, String> _sessions = new ConcurrentHashMap<>();
	/** app versions ("name_code") the version check refuses */
	public final Set<String> blockedVersions = ConcurrentHashMap.newKeySet();
	private final StandInServers _servers;

	Portal(StandInServers servers) {
		_servers = servers;
		addAccount("viewer", "letmein");
	}

	public void addAccount(String username, String password) {
		_accounts.put(username, password.getBytes(StandardCharsets.UTF_8));
	}

	void addPairedDevice(String uuid, byte[] secret) {
		_accounts.put(uuid, secret);
		_paired.add(uuid);
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		// "/portal/…" is the default environment, "/staging/…" a second one that lists other providers
		String env = x.getHttpContext().getPath(), path = x.getRequestURI().getPath().substring(env.length());
		Map<String, String> q = StandInServers.query(x.getRequestURI().getRawQuery());
		if (path.equals("/providers/1")) {
			StandInServers.send(x, 200, "application/json", env.equals("/staging") ? STAGING_PROVIDERS : PROVIDERS);
		} else if (path.matches("/providers/1/brands/images/[^/]+/android/drawable-\\w+/\\w+\\.png")) {
			// the operator's logo: a plain image in its own colour carrying its name
			String operator = path.split("/")[5];
			StandInServers.send(x, 200, "image/png", GuideImages.png(operator, 240, 120, operator));
		} else if (path.equals("/appvalid")) {
			String id = q.getOrDefault("id", "");
			String[] parts = id.split("_");
			boolean blocked = parts.length >= 2 && blockedVersions.contains(parts[0] + "_" + parts[1]);
			StandInServers.send(x, blocked ? 403 : 200, null, "");
		} else if (path.equals("/weblogin") && q.containsKey("hw") && q.containsKey("redirect")) {
			// the operator's page signs the user in and hands the device a token for its hardware id
			String token = UUID.randomUUID().toString();
			addAccount(q.get("hw"), token);
			x.getResponseHeaders().set("Location", q.get("redirect") + "?deviceToken=" + token + "&MSO="
					+ URLEncoder.encode(q.getOrDefault("mso", StandInServers.MSO), StandardCharsets.UTF_8));
			StandInServers.send(x, 302, null, "");
		} else if (path.equals("/messages/1") && x.getRequestMethod().equals("POST")) {
			relay(x, StandInServers.body(x));
		} else {
			StandInServers.send(x, 404, null, "");
		}
	}

	/** The user the Authorization header proves, or null. */
	String authorizedUser(String header) {
		if (header == null || !header.startsWith("Basic ")) return null;
		byte[] raw;
		try {
			raw = Base64.getDecoder().decode(header.substring(6));
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = 0;
		while (colon < raw.length && raw[colon] != ':') colon++;
		if (colon == raw.length) return null;
		String user = new String(raw, 0, colon, StandardCharsets.UTF_8);
		byte[] expected = _accounts.get(user);
		return expected != null && Arrays.equals(expected, Arrays.copyOfRange(raw, colon + 1, raw.length)) ? user : null;
	}

	private static String attr(String xml, String name) {
		Matcher m = Pattern.compile("<message[^>]*\\s" + name + "=['\"]([^'\"]*)['\"]").matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	private void relay(HttpExchange x, String xml) throws IOException {
		String user = authorizedUser(x.getRequestHeaders().getFirst("Authorization"));
		if (user == null) {
			String claimed = x.getRequestHeaders().getFirst("ARRIS_UUID");
			StandInServers.send(x, claimed != null && _paired.contains(claimed) ? 490 : 401, null, "");
			return;
		}
		String session = _sessions.computeIfAbsent(user, u -> UUID.randomUUID().toString());
		x.getResponseHeaders().set("ARRIS_SESSION", session);
		String to = attr(xml, "to"), id = attr(xml, "id");
		String dvr = to.startsWith("device.") ? _servers.dvr.reply(id, user, to.substring(7), attr(xml, "subject"), xml) : null;
		if (dvr != null) { StandInServers.send(x, 200, "text/xml", dvr); return; }
		StringBuilder r = new StringBuilder("<message ID='").append(id).append("' subject='state' responsestatus='200'><account internalID='")
				.append(user).append("'>");
		if (to.equals("account.%account%")) {
			if (xml.contains("<key>webservice.url.portal</key>")) {
				setting(r, "webservice.url.portal.onnetwork", BASE + "/onnetwork");
				setting(r, "webservice.url.portal.guide", BASE + "/guide");
				setting(r, "webservice.url.portal.logo", BASE + "/logo");
				setting(r, "webservice.url.portal.posterart", BASE + "/posterart");
				setting(r, "webservice.url.portal.recommendations.mostpopular", BASE + "/recommendations/mostpopular");
				setting(r, "webservice.url.portal.recommendations.morelikethis", BASE + "/recommendations/morelikethis");
				setting(r, "webservice.url.portal.phone.termsofservice", BASE + "/account/tos");
				setting(r, "webservice.url.portal.unpair", BASE + "/account/unpair");
				setting(r, "webservice.url.portal.mws", BASE + "/mws");
				setting(r, "webservice.url.portal.linear.activity", BASE + "/linear");
				setting(r, "guide.identifier", "lineup1");
				setting(r, "webservice.url.portal.vod.metadata", BASE + "/vod/metadata");
				setting(r, "headend.id", "HE1");
				for (String service : new String[] {"info", "purchase", "remove", "bookmark", "bookmarkinfo", "activity", "image"})
					setting(r, "webservice.url.portal.vod." + service, BASE + "/vod/" + service);
			}
			if (xml.contains("<key>mobile</key>")) {
				setting(r, "mobile_dvr_supported", "true");
				setting(r, "mobile_dvr_source", "moxi");
				for (String operation : new String[] { "cancel_recording", "delete_recording", "cancel_series", "delete_series" })
					setting(r, "mobile_dvr_" + operation + "_supported", "true");
				setting(r, "mobile_epg_supported", "true");
				setting(r, "mobile_mp_supported", "true");
				// the operator's features that the app gates on a mobile_* flag (the flags that restrict stay unsent)
				for (String feature : new String[] { "remote_supported", "swipe_to_play_supported", "pc_on_startup_supported", "log_upload", "setting_showpc_ppv", "setting_showcellular" })
					setting(r, "mobile_" + feature, "true");
				setting(r, "mobile_vod_supported_dev", "true");
				MainScreenStandIn.appendSettings(r);
				setting(r, "mobile_purchase_vod_android", "true");
				setting(r, "mobile_vod_remove_supported", "true");
				setting(r, "mobile_stream_android", "true");
				setting(r, "mobile_stream_vod", "true");
				setting(r, "mobile_setting_managedevices", "true");
				for (String service : new String[] { "termsofservice", "entitle", "disentitle", "removedevice", "setnickname" })
					setting(r, "webservice_url_portal_phone_" + service, BASE + "/account/" + (service.equals("termsofservice") ? "tos" : "phone/" + service));
				setting(r, "mobile_voice_input_supported_dev", "true");
				setting(r, "voice_commands", "channel,guide");
				setting(r, "voice_command_channel_pattern", ".*channel ([0-9 ]+)");
				setting(r, "voice_command_channel_action", "GOTO");
				setting(r, "voice_command_channel_value", "${1}");
				setting(r, "voice_command_guide_pattern", ".*guide.*");
				setting(r, "voice_command_guide_value", "guide");
				setting(r, "mobile_stream_live", "true");
				setting(r, "mobile_stream_dvr", "true");
				streamStations(r);
				_servers.accountServices.appendDevices(r, user, x.getRequestHeaders().getFirst("ARRIS_UUID"));
			}
			if (xml.contains("<devices>"))
				r.append("<device internalID='").append(StandInServers.BOX_ID).append("'><nickname>").append(_servers.boxSettings.nickname).append("</nickname>"
						+ "<feature internalID='menu' version='1'/><feature internalID='dvr' version='3'/></device>");
		} else {
			r.append("<device internalID='").append(to.replaceFirst("^device\\.", "")).append("'>").append(_servers.lineup.answer(xml)).append(_servers.boxSettings.answer(xml)).append("</device>");
		}
		StandInServers.send(x, 200, "text/xml", r.append("</account></message>").toString());
	}

	/** The guide data's stations with a "stream" attribute, whose keys and values are the element's: the operator streams them from here. */
	private static void streamStations(StringBuilder r) throws IOException {
		try {
			JSONArray stations = GuideDataStandIn.read(GuideDataStandIn.DATA_FILE).getJSONArray("stations");
			for (int i = 0; i < stations.length(); i++) {
				JSONObject stream = stations.getJSONObject(i).optJSONObject("stream");
				if (stream == null) continue;
				String id = stations.getJSONObject(i).getString("id");
				r.append("<streamstation station='").append(id).append("' url='").append(BASE).append("/stream/").append(id).append('\'');
				for (Iterator<String> keys = stream.keys(); keys.hasNext(); ) {
					String key = keys.next();
					r.append(' ').append(key).append("='").append(stream.get(key)).append('\'');
				}
				r.append("/>");
			}
		} catch (JSONException e) {
			throw new IOException(GuideDataStandIn.DATA_FILE, e);
		}
	}

	private static void setting(StringBuilder r, String name, String value) {
		r.append("<setting key='").append(name).append("' internalID='").append(name).append("'><value>").append(value).append("</value></setting>");
	}
}
