// Stand-in for the operator's guide data server: answers GET <guide url>?D_CMAPID=..&V=19&DAYS=n
// with a gzip tar (ustar) holding epg.sqlite, built from stubs/server/guide.json with the
// schedule laid end to end from a little before now for DAYS days, each station cycling through
// its own programmes. Last-Modified is the build time; If-Modified-Since at or after it gets 304.
package com.brivivik.whs.stubs;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideDataStandIn implements HttpHandler {
	public static final String DATA_FILE = "stubs/server/guide.json";
	private static final String[] SCHEMA = {
		"CREATE TABLE station_channel (station_channel_id INTEGER PRIMARY KEY, station_id INTEGER NOT NULL, major_channel INTEGER NOT NULL, name TEXT, affiliation TEXT, call_sign TEXT, highdefinition INTEGER, cl_service_tier INTEGER)",
		"CREATE TABLE program_title (program_title_id INTEGER PRIMARY KEY, title TEXT)",
		"CREATE TABLE program (program_id INTEGER PRIMARY KEY, program_title_id INTEGER, external_identifier TEXT, program_type INTEGER, description TEXT, advisory_flags INTEGER, year INTEGER, mpaa_rating INTEGER, star_rating INTEGER, run_time INTEGER, season_episode_number TEXT, season_number INTEGER, alt_series_id TEXT, episode_title TEXT, original_air_date INTEGER, recommendation_id TEXT)",
		"CREATE TABLE schedule (station_channel_id INTEGER, program_id INTEGER, air_date INTEGER, end_date INTEGER, tv_rating INTEGER, premiere_finale INTEGER, live_tape_delay INTEGER, schedule_flags INTEGER, caption_flags INTEGER, suitability_ratings INTEGER)",
		"CREATE TABLE category (category_id INTEGER PRIMARY KEY, category_description TEXT, category_parent_id INTEGER)",
		"CREATE TABLE program_category (program_id INTEGER, category_id INTEGER)",
		"CREATE TABLE genre (genre_id INTEGER PRIMARY KEY, genre_text TEXT)",
		"CREATE TABLE program_genre (program_id INTEGER, genre_id INTEGER)",
		"CREATE TABLE cast_person (cast_person_id INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT)",
		"CREATE TABLE cast_role (cast_role_id INTEGER PRIMARY KEY, cast_role TEXT)",
		"CREATE TABLE castcredit (program_id INTEGER, cast_person_id INTEGER, cast_role_id INTEGER)",
		"CREATE TABLE program_attribute (attribute_id INTEGER, attribute_type TEXT, attribute_text TEXT)",
	};
	private static final int HD_FLAG = 0x100;
	private static final int LIVE = 2;

	private final JSONObject _data;
	private byte[] _archive;
	private int _days;
	/** Build time in whole seconds, as Last-Modified carries it. */
	private long _built;

	public GuideDataStandIn() {
		this(DATA_FILE);
	}

	/** A guide from another data file of guide.json's form (the web-page guide's example has its own). */
	public GuideDataStandIn(String dataFile) {
		_data = read(dataFile);
	}

	/** A data file of guide.json's form (the other stand-ins read their stations and programmes from DATA_FILE). */
	static JSONObject read(String dataFile) {
		try {
			return new JSONObject(new String(Files.readAllBytes(new File(dataFile).toPath()), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(dataFile, e);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			int days = 14;
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("DAYS=")) {
					days = Integer.parseInt(pair.substring(5));
				}
			}
			byte[] body;
			long built;
			synchronized (this) {
				if (_archive == null || days != _days) {
					_built = System.currentTimeMillis() / 1000;
					_archive = build(_built, days);
					_days = days;
				}
				body = _archive;
				built = _built;
			}
			StandInServers.sendBuilt(exchange, built, body);
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			exchange.close();
		}
	}

	private byte[] build(long now, int days) throws IOException, JSONException {
		File file = File.createTempFile("guide", ".sqlite");
		file.delete();
		write(file, now, days);
		byte[] sqlite = Files.readAllBytes(file.toPath());
		SQLiteDatabase.deleteDatabase(file);
		return StandInServers.tarGz("epg.sqlite", sqlite, now);
	}

	/** Writes the guide (epg.sqlite) to this file: DAYS days from a little before now, in seconds. */
	public void write(File file, long now, int days) throws JSONException {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		try {
			db.beginTransaction();
			for (String sql : SCHEMA) {
				db.execSQL(sql);
			}
			// the HD attribute's id is the flag's bit position, counted from 1
			db.execSQL("INSERT INTO program_attribute VALUES (?, ?, ?)", new Object[] { Integer.numberOfTrailingZeros(HD_FLAG) + 1, "SCHEDULE_ATTRIBUTE", "HD" });
			Map<String, Integer> titles = new HashMap<>(), categories = new HashMap<>(), genres = new HashMap<>(),
					people = new HashMap<>(), roles = new HashMap<>();
			JSONArray programmes = _data.getJSONArray("programmes");
			for (int p = 0; p < programmes.length(); p++) {
				JSONObject o = programmes.getJSONObject(p);
				int id = p + 1;
				Integer title = titles.get(o.getString("title"));
				if (title == null) {
					titles.put(o.getString("title"), title = titles.size() + 1);
					db.execSQL("INSERT INTO program_title VALUES (?, ?)", new Object[] { title, o.getString("title") });
				}
				// episodes first aired some weeks before now; movies carry only their year
				db.execSQL("INSERT INTO program VALUES (?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULL)", new Object[] {
						id, title, o.getString("id"), o.getInt("type"), o.getString("description"), o.optInt("year", 0),
						o.optInt("mpaa", 0), o.optInt("stars", 0), o.getInt("minutes"), o.optString("number", null),
						o.optInt("season", 0), o.optString("series", null), o.optString("episode", null),
						o.has("series") ? now - (p + 1) * 7 * 86400L : null });
				JSONArray list = o.getJSONArray("categories");
				for (int i = 0; i < list.length(); i++) {
					Integer parent = null;
					String path = "";
					for (String label : list.getString(i).split("/")) {
						path += "/" + label;
						Integer category = categories.get(path);
						if (category == null) {
							categories.put(path, category = categories.size() + 1);
							db.execSQL("INSERT INTO category VALUES (?, ?, ?)", new Object[] { category, label, parent });
						}
						parent = category;
					}
					db.execSQL("INSERT INTO program_category VALUES (?, ?)", new Object[] { id, parent });
				}
				list = o.getJSONArray("genres");
				for (int i = 0; i < list.length(); i++) {
					db.execSQL("INSERT INTO program_genre VALUES (?, ?)", new Object[] { id, row(db, genres, "genre", list.getString(i)) });
				}
				list = o.getJSONArray("cast");
				for (int i = 0; i < list.length(); i++) {
					String[] credit = list.getString(i).split(":", 2);
					Integer person = people.get(credit[1]);
					if (person == null) {
						people.put(credit[1], person = people.size() + 1);
						String[] name = credit[1].split(" ", 2);
						db.execSQL("INSERT INTO cast_person VALUES (?, ?, ?)", new Object[] { person, name[0], name[1] });
					}
					db.execSQL("INSERT INTO castcredit VALUES (?, ?, ?)", new Object[] { id, person, row(db, roles, "cast_role", credit[0]) });
				}
			}
			// from the last half hour but one, so something is on now on every channel
			long start = now - now % 1800 - 1800, end = start + days * 86400L;
			JSONArray stations = _data.getJSONArray("stations");
			for (int s = 0; s < stations.length(); s++) {
				JSONObject o = stations.getJSONObject(s);
				db.execSQL("INSERT INTO station_channel VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { s + 1, o.getInt("id"),
						o.getInt("channel"), o.getString("name"), o.getString("affiliation"), o.getString("callSign"),
						o.getInt("hd"), o.getInt("tier") });
				JSONArray list = o.getJSONArray("programmes");
				for (int i = s, t = 0; start + t < end; i++) {
					int p = list.getInt(i % list.length());
					JSONObject programme = programmes.getJSONObject(p);
					long air = start + t;
					t += programme.getInt("minutes") * 60;
					db.execSQL("INSERT INTO schedule VALUES (?, ?, ?, ?, ?, 0, ?, ?, 1, 0)", new Object[] { s + 1, p + 1, air,
							start + t, programme.optInt("tv", 0), programme.optInt("live", 0) == 1 ? LIVE : 0,
							o.getInt("hd") == 1 ? HD_FLAG : 0 });
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/** The id of a (id, text) row of a lookup table, added on first use. */
	private static int row(SQLiteDatabase db, Map<String, Integer> ids, String table, String text) {
		Integer id = ids.get(text);
		if (id == null) {
			ids.put(text, id = ids.size() + 1);
			db.execSQL("INSERT INTO " + table + " VALUES (?, ?)", new Object[] { id, text });
		}
		return id;
	}
}
