// Stand-in for the set-top box's recorder behind the portal relay: keeps the
// recordings and series the app schedules, answers dvr.download / dvr.schedule / dvr.manage with its
// state, and refuses with a conflict reply what its tuners or its disk cannot hold.
package com.brivivik.whs.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DvrStandIn {
	private static final Pattern ELEMENT = Pattern.compile("<(record|recording|series|conflict|show)\\s([^>]*?)/?>");
	private static final Pattern ATTR = Pattern.compile("(\\w+)='([^']*)'");
	public volatile int tuners = 2;
	/** recordings the disk holds, recorded and scheduled together */
	public volatile int space = 20;
	/** the finder id of the box's transcoder (recordings stream through it), or null when it has none */
	public volatile String slingFinder = "0123456789abcdef0123456789abcdef";
	/** internalID → attributes, as the box reports them */
	public final Map<String, Map<String, String>> recordings = new LinkedHashMap<>(), series = new LinkedHashMap<>();
	private final Map<String, JSONObject> _programmes = new HashMap<>();
	private int _next = 1;

	DvrStandIn() {
		try {
			JSONArray list = GuideDataStandIn.read(GuideDataStandIn.DATA_FILE).getJSONArray("programmes");
			for (int i = 0; i < list.length(); i++) _programmes.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	private static long time(Map<String, String> a, String name) {
		try {
			return format().parse(a.get(name)).getTime();
		} catch (ParseException | NullPointerException e) {
			return 0;
		}
	}

	/** The whole reply to a recorder message for the device, or null for other messages. */
	synchronized String reply(String id, String user, String device, String subject, String xml) {
		if (!xml.contains("dvr.recording") && !xml.contains("<record")) return null;
		StringBuilder echo = new StringBuilder();
		List<Map<String, String>> elements = new ArrayList<>();
		Matcher m = ELEMENT.matcher(xml);
		while (m.find()) {
			Map<String, String> a = new LinkedHashMap<>();
			a.put("", m.group(1));
			for (Matcher at = ATTR.matcher(m.group(2)); at.find(); ) a.put(at.group(1), at.group(2));
			elements.add(a);
		}
		if (subject.equals("schedule") && !elements.isEmpty()) {
			String conflict = schedule(elements, echo);
			if (conflict != null)
				return "<message ID='" + id + "' subject='conflict' responsestatus='200'>" + conflict + "</message>";
		} else if (subject.equals("set")) {
			for (Map<String, String> a : elements) manage(a, echo);
		}
		StringBuilder r = new StringBuilder("<message ID='").append(id).append("' subject='state' responsestatus='200'><account internalID='").append(user).append("'><device internalID='")
				.append(device).append("'>").append(echo);
		if (slingFinder != null) r.append("<setting key='sling_finder_id' internalID='sling_finder_id'><value>").append(slingFinder).append("</value></setting>");
		for (Map<String, String> s : series.values()) element(r, "series", s);
		for (Map<String, String> rec : recordings.values()) element(r, "recording", rec);
		return r.append("</device></account></message>").toString();
	}

	private static void element(StringBuilder r, String tag, Map<String, String> a) {
		r.append('<').append(tag);
		for (Map.Entry<String, String> e : a.entrySet())
			if (e.getValue() != null) r.append(' ').append(e.getKey()).append("='").append(e.getValue().replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;")).append('\'');
		r.append("/>");
	}

	/** Schedules or updates; returns the conflict element when the box cannot. */
	private String schedule(List<Map<String, String>> elements, StringBuilder echo) {
		Map<String, String> record = elements.get(0);
		String existing = record.get("internalID");
		if (existing != null) {
			if (series.containsKey(existing) && record.containsKey("priority") && !record.containsKey("keep")) {
				List<String> order = seriesByPriority();
				order.remove(existing);
				order.add(Math.min(Integer.parseInt(record.get("priority")), order.size()), existing);
				for (int i = 0; i < order.size(); i++) series.get(order.get(i)).put("priority", String.valueOf(i));
			} else {
				Map<String, String> target = series.containsKey(existing) ? series.get(existing) : recordings.get(existing);
				if (target != null)
					for (String k : new String[] { "start_offset", "end_offset", "keep", "limit", "days", "repeats", "time_window_start", "time_window_end" })
						if (record.containsKey(k) && (target.containsKey(k) || k.endsWith("offset") || k.equals("keep"))) target.put(k, record.get(k));
			}
			return null;
		}
		// the user's answer to an earlier conflict: the shows of the chosen choice give way
		for (Map<String, String> a : elements)
			if (a.get("").equals("show") && recordings.remove(a.get("internalID")) != null)
				echo.append("<recording internalID='").append(a.get("internalID")).append("' action='delete' status='success'/>");
		long start = time(record, "start_time"), end = time(record, "end_time");
		if (!"true".equals(record.get("series"))) {
			List<Map<String, String>> clashes = new ArrayList<>();
			for (Map<String, String> r : recordings.values())
				if (!r.get("status").startsWith("recorded") && time(r, "start_time") < end && start < time(r, "end_time")) clashes.add(r);
			if (clashes.size() >= tuners) {
				StringBuilder c = new StringBuilder("<record status='tuner-conflict'>");
				for (Map<String, String> r : clashes) {
					c.append("<conflict internalID='c").append(r.get("internalID")).append("'>");
					element(c, "show", r);
					c.append("</conflict>");
				}
				return c.append("</record>").toString();
			}
		}
		if (recordings.size() >= space) {
			if (!"true".equals(record.get("makeroom"))) return "<record status='space-conflict'></record>";
			for (Map<String, String> r : new ArrayList<>(recordings.values()))
				if (recordings.size() >= space && r.get("status").startsWith("recorded") && !"0".equals(r.get("keep"))) {
					recordings.remove(r.get("internalID"));
					echo.append("<recording internalID='").append(r.get("internalID")).append("' action='delete' status='success'/>");
				}
			if (recordings.size() >= space) return "<record status='space-conflict'></record>";
		}
		Map<String, String> show = new LinkedHashMap<>();
		show.put("internalID", String.valueOf(_next++));
		show.put("status", start <= System.currentTimeMillis() ? "recording" : "scheduled");
		for (String k : new String[] { "station", "channel", "program", "start_time", "end_time", "start_offset", "end_offset", "keep" })
			show.put(k, record.get(k));
		JSONObject p = _programmes.get(record.get("program"));
		if (p != null) {
			show.put("title", p.optString("title"));
			if (p.has("episode")) show.put("episode_title", p.optString("episode"));
			if (p.has("series")) show.put("guide_series", p.optString("series"));
			show.put("type", String.valueOf(p.optInt("type")));
		}
		if ("true".equals(record.get("series"))) {
			Map<String, String> s = new LinkedHashMap<>(show);
			s.put("internalID", "S" + _next++);
			s.put("status", "active");
			for (String k : new String[] { "limit", "days", "repeats", "time_window_start", "time_window_end" }) s.put(k, record.get(k));
			s.put("priority", String.valueOf(series.size()));
			series.put(s.get("internalID"), s);
			show.put("seriesID", s.get("internalID"));
		}
		recordings.put(show.get("internalID"), show);
		return null;
	}

	/** A recording the box made earlier (times in ms); returns its internalID. */
	public synchronized String addRecorded(String program, String station, String channel, long start, long end) {
		Map<String, String> r = new LinkedHashMap<>();
		r.put("internalID", String.valueOf(_next++));
		r.put("status", "recorded");
		r.put("station", station);
		r.put("channel", channel);
		r.put("program", program);
		JSONObject p = _programmes.get(program);
		r.put("title", p.optString("title"));
		if (p.has("episode")) r.put("episode_title", p.optString("episode"));
		if (p.has("series")) r.put("guide_series", p.optString("series"));
		r.put("type", String.valueOf(p.optInt("type")));
		r.put("start_time", format().format(new java.util.Date(start)));
		r.put("end_time", format().format(new java.util.Date(end)));
		recordings.put(r.get("internalID"), r);
		return r.get("internalID");
	}

	/** A series the box records (scheduled from its own menu), with its next airing; returns its internalID. */
	public synchronized String addSeries(String program, String station, String channel, long start, long end) {
		Map<String, String> a = new LinkedHashMap<>();
		a.put("", "record");
		a.put("series", "true");
		a.put("station", station);
		a.put("channel", channel);
		a.put("program", program);
		a.put("start_time", format().format(new java.util.Date(start)));
		a.put("end_time", format().format(new java.util.Date(end)));
		schedule(List.of(a), new StringBuilder());
		return "S" + (_next - 1);
	}

	List<String> seriesByPriority() {
		List<String> order = new ArrayList<>(series.keySet());
		order.sort((a, b) -> Integer.parseInt(series.get(a).get("priority")) - Integer.parseInt(series.get(b).get("priority")));
		return order;
	}

	/** Stop (cancel) or delete one recording or series; the reply echoes what went. */
	private void manage(Map<String, String> a, StringBuilder echo) {
		String id = a.get("internalID"), action = a.get("action");
		if (series.remove(id) != null) {
			echo.append("<series internalID='").append(id).append("' action='delete' status='success'/>");
			for (Map<String, String> r : new ArrayList<>(recordings.values()))
				if (id.equals(r.get("seriesID")) && !r.get("status").startsWith("recorded")) manage(r, echo);
			return;
		}
		Map<String, String> r = recordings.get(id);
		if (r == null) {
			echo.append("<recording internalID='").append(id).append("' action='").append(action).append("' status='notfound'/>");
		} else if ("stop".equals(action) && time(r, "start_time") <= System.currentTimeMillis() && System.currentTimeMillis() < time(r, "end_time")) {
			r.put("status", "recorded");
			r.put("end_time", format().format(new java.util.Date()));
		} else {
			recordings.remove(id);
			echo.append("<recording internalID='").append(id).append("' action='delete' status='success'/>");
		}
	}
}
