// Stand-in for the portal's main-screen services (notes/protocol.md §1.6-§1.8): the partner-app catalogue
// (JSONP ProvidersDataConfig.json and its tile images), the most-popular recommendations (series of the
// guide data), the help and web-tab pages; and the account's main-screen settings (entitlements, web tabs, subscribed stations).
package com.brivivik.whs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Base64;

public class MainScreenStandIn implements HttpHandler {
	private static final String BASE = "http://127.0.0.1:" + StandInServers.PORTAL_PORT + "/portal";
	public static final String WEB_TAB_URL = BASE + "/pages/news", HELP_URL = BASE + "/pages/help";
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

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
			StandInServers.send(x, 200, "application/javascript", "var providersData = {\"apps\":["
					+ "{\"app_title\":\"Demo Movies\",\"app_image\":\"images/movies.png\",\"android\":[{\"app_scheme_url\":\"com.example.movies://\","
					+ "\"app_store_url\":\"market://details?id=com.example.movies\"}],\"android_tablet\":[]}]};");
		else if (path.startsWith("/portal/appcatalog/images/"))
			StandInServers.send(x, 200, "image/png", PNG);
		else if (path.equals("/portal/recommendations/mostpopular/1"))
			StandInServers.send(x, 200, "application/json", "{\"series\":[{\"id\":\"SH0002\",\"type\":\"EPG\"},{\"id\":\"SH0001\",\"type\":\"EPG\"}]}");
		else if (path.startsWith("/portal/pages/"))
			StandInServers.send(x, 200, "text/html", "<html><body>" + path + "</body></html>");
		else
			StandInServers.send(x, 404, null, "");
	}
}
