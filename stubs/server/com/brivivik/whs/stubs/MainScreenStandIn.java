// Stand-in for the portal's main-screen services: the partner-app catalogue
// (JSONP ProvidersDataConfig.json from stubs/server/apps.json, and its tile images), the most-popular
// recommendations (the series of the guide data, most airings a day first), the help and web-tab pages;
// and the account's main-screen settings (entitlements, web tabs, subscribed stations).
package com.brivivik.whs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainScreenStandIn implements HttpHandler {
	public static final String APPS_FILE = "stubs/server/apps.json";
	private static final String BASE = "http://127.0.0.1:" + StandInServers.PORTAL_PORT + "/portal";
	public static final String WEB_TAB_URL = BASE + "/pages/news", HELP_URL = BASE + "/pages/help";

	/** The settings the account reply carries for the main screen (web tab quotes escaped as the operator sends them). */
	static void appendSettings(StringBuilder r) {
		String[][] settings = {{"mobile_dashboard_supported_dev", "true"}, {"mobile_applauncher_supported", "true"},
				{"mobile_recommendation_supported", "true"}, {"mobile_webtabs_supported", "true"},
				{"mobile_webtabs", ("[{'path':'" + WEB_TAB_URL + "','name':'News','icon_path':''}]").replace("'", "&amp;amp;quot;")},
				{"mobile_help_url", HELP_URL}, {"webservice.url.portal.vod.appcatalog", BASE + "/appcatalog/"}};
		for (String[] s : settings)
			r.append("<setting key='").append(s[0]).append("' internalID='").append(s[0]).append("'><value>").append(s[1]).append("</value></setting>");
		// the stations of the guide data the account subscribes to (the dashboard's rows list only these)
		for (int station = 10001; station <= 10006; station++)
			r.append("<setting key='mobile.tmsid'><value>").append(station).append("</value></setting>");
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		if (path.equals("/portal/appcatalog/ProvidersDataConfig.json"))
			StandInServers.send(x, 200, "application/javascript", "var providersData = " + Files.readString(Paths.get(APPS_FILE)).trim() + ";");
		else if (path.startsWith("/portal/appcatalog/images/"))
			StandInServers.send(x, 200, "image/png", Portal.PNG);
		else if (path.equals("/portal/recommendations/mostpopular/1"))
			StandInServers.send(x, 200, "application/json", mostPopular());
		else if (path.startsWith("/portal/pages/"))
			StandInServers.send(x, 200, "text/html", "<html><body>" + path + "</body></html>");
		else
			StandInServers.send(x, 404, null, "");
	}

	/** The series of the guide data, most airings a day first: each station repeats its programme list end to end. */
	private static String mostPopular() throws IOException {
		try {
			JSONObject guide = GuideDataStandIn.read(GuideDataStandIn.DATA_FILE);
			JSONArray programmes = guide.getJSONArray("programmes"), stations = guide.getJSONArray("stations");
			Map<String, Double> airings = new LinkedHashMap<>();
			for (int s = 0; s < stations.length(); s++) {
				JSONArray list = stations.getJSONObject(s).getJSONArray("programmes");
				int minutes = 0;
				for (int i = 0; i < list.length(); i++) minutes += programmes.getJSONObject(list.getInt(i)).getInt("minutes");
				for (int i = 0; i < list.length(); i++) {
					JSONObject p = programmes.getJSONObject(list.getInt(i));
					if (p.has("series")) airings.merge(p.getString("series"), 1440.0 / minutes, Double::sum);
				}
			}
			List<String> ranked = new ArrayList<>(airings.keySet());
			ranked.sort((a, b) -> Double.compare(airings.get(b), airings.get(a)));
			JSONArray series = new JSONArray();
			for (String id : ranked) series.put(new JSONObject().put("id", id).put("type", "EPG"));
			return new JSONObject().put("series", series).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
