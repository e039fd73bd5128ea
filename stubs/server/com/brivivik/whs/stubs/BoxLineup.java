// Stand-in for the set-top box's channel lineup and favourites as the portal relay carries them
// (settings.get / sync with <key>guide.station…</key>): the stations of stubs/server/guide.json,
// with the hidden and favourite marks the app sets through sync actions kept in memory.
package com.brivivik.whs.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoxLineup {
	private static final Pattern ACTION = Pattern.compile("<station key='guide\\.station\\.(lineup|favorite)' sourceID='(\\d+)' channel='[^']*' action='(\\w+)'");
	/** source ids the user hid / marked as favourite on the box */
	public final Set<String> hidden = ConcurrentHashMap.newKeySet(), favourites = ConcurrentHashMap.newKeySet();
	private final JSONArray _stations;

	BoxLineup() {
		try {
			_stations = GuideDataStandIn.read(GuideDataStandIn.DATA_FILE).getJSONArray("stations");
		} catch (Exception e) {
			throw new IllegalStateException(GuideDataStandIn.DATA_FILE, e);
		}
	}

	/** Applies the message's station actions and answers the lineup keys it asks for. */
	String answer(String xml) {
		for (Matcher m = ACTION.matcher(xml); m.find(); ) {
			Set<String> set = m.group(1).equals("lineup") ? hidden : favourites;
			if (m.group(3).equals("hide") || m.group(3).equals("set")) set.add(m.group(2));
			else set.remove(m.group(2));
		}
		boolean all = xml.contains("<key>guide.station</key>");
		StringBuilder r = new StringBuilder();
		for (int i = 0; i < _stations.length(); i++) {
			JSONObject s = _stations.optJSONObject(i);
			String id = s.optString("id"), at = "' sourceID='" + id + "' channel='" + s.optInt("channel") + "'";
			if (all || xml.contains("<key>guide.station.lineup</key>"))
				r.append("<station key='guide.station.lineup").append(at).append(" name='").append(s.optString("name")).append("' callsign='")
						.append(s.optString("callSign")).append("' affiliation='").append(s.optString("affiliation"))
						.append("' suspended='false' visible='").append(!hidden.contains(id)).append("'/>");
			if ((all || xml.contains("<key>guide.station.favorite</key>")) && favourites.contains(id))
				r.append("<station key='guide.station.favorite").append(at).append("/>");
		}
		return r.toString();
	}
}
