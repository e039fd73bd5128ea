// Stand-in for the operator's on-demand catalogue server: any GET (the app asks
// <webservice.url.portal.vod.metadata>/1?d_heid=<headend.id>&v=2) answers a gzip tar holding
// vodmetadata.sqlite, built on the first request from stubs/server/vod.json with licence windows
// in days relative to then. Last-Modified is the build time; an If-Modified-Since at or after it
// gets 304.
package com.brivivik.whs.stubs;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class VodDataStandIn implements HttpHandler {
	private static final String DATA = "stubs/server/vod.json";
	private static final String[] SCHEMA = {
		"CREATE TABLE vod_info (build_date INTEGER, version INTEGER)",
		"CREATE TABLE vod_service (service_id INTEGER PRIMARY KEY, type INTEGER, title TEXT, description TEXT, cmm_service_code TEXT)",
		"CREATE TABLE vod_category (category_id INTEGER PRIMARY KEY, name TEXT, is_leaf INTEGER, service_id INTEGER, parent_id INTEGER,"
			+ " channel_number INTEGER, icon_small TEXT, icon_medium TEXT, full_path TEXT, type TEXT, query TEXT, number_assets INTEGER,"
			+ " number_categories INTEGER, seachange_context_id INTEGER, service_type INTEGER, ordinal INTEGER, promotion INTEGER)",
		"CREATE TABLE vod_category_asset_map (category_id INTEGER, asset_id TEXT)",
		"CREATE TABLE vod_asset (asset_id TEXT PRIMARY KEY, adi_provider_asset_id TEXT, adi_provider_id TEXT, title TEXT, image_id TEXT,"
			+ " description TEXT, movie_rating INTEGER, movie_rating_system INTEGER, tv_rating INTEGER, tv_rating_system INTEGER,"
			+ " closed_captioning INTEGER, run_time INTEGER, year INTEGER, license_start INTEGER, license_end INTEGER, disp_new INTEGER,"
			+ " disp_last_chance INTEGER, cmm_movie_id TEXT, cmm_preview_id TEXT, cmm_collection_id TEXT, has_hd INTEGER, cmm_npid TEXT,"
			+ " cmm_provider TEXT, seachange_suspendable INTEGER, languages TEXT, subtitle_languages TEXT, rental_period INTEGER,"
			+ " price INTEGER, adi_episode_id TEXT, episode_number TEXT, episode_title TEXT, series_id INTEGER, season_number INTEGER,"
			+ " program_id INTEGER, service_id INTEGER, ref_category_id INTEGER, genres TEXT)",
		"CREATE TABLE vod_resource (resource_id TEXT PRIMARY KEY, asset_id TEXT, type INTEGER, url TEXT, is_hd INTEGER,"
			+ " cmm_request_encrypted INTEGER, trick_mode_restrict INTEGER, platforms TEXT, audio_type INTEGER, bitrate INTEGER,"
			+ " geo_restrictions INTEGER, countries TEXT, drm_type TEXT)",
		"CREATE TABLE vod_castperson (person_id INTEGER PRIMARY KEY, celebrity_id TEXT, name_first TEXT, name_last TEXT)",
		"CREATE TABLE vod_castcredit (appearance_id INTEGER PRIMARY KEY, asset_id TEXT, person_id INTEGER, title TEXT, character TEXT)",
	};
	private byte[] _tgz;
	private long _built;

	public VodDataStandIn() {
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			if (_tgz == null) {
				_built = System.currentTimeMillis() / 1000 * 1000;
				_tgz = StandInServers.tarGz("vodmetadata.sqlite", build(_built / 1000), _built / 1000);
			}
			StandInServers.sendBuilt(exchange, _built / 1000, _tgz);
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/** Writes the catalogue into a new SQLite file and returns its bytes. */
	private static byte[] build(long now) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(DATA).toPath()), StandardCharsets.UTF_8));
		File file = File.createTempFile("vodmetadata", ".sqlite");
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		try {
			db.beginTransaction();
			for (String sql : SCHEMA) {
				db.execSQL(sql);
			}
			db.execSQL("INSERT INTO vod_info VALUES (?,?)", new Object[] {now, 2});
			JSONArray services = data.getJSONArray("services"), categories = data.getJSONArray("categories"), titles = data.getJSONArray("titles");
			Map<Integer, Integer> serviceTypes = new HashMap<>();
			for (int i = 0; i < services.length(); i++) {
				JSONObject s = services.getJSONObject(i);
				serviceTypes.put(s.getInt("id"), s.getInt("type"));
				db.execSQL("INSERT INTO vod_service VALUES (?,?,?,?,?)", new Object[] {s.getInt("id"), s.getInt("type"), s.getString("title"), s.getString("title"), s.getString("code")});
			}
			Map<Integer, String> names = new HashMap<>();
			for (int i = 0; i < categories.length(); i++) {
				names.put(categories.getJSONObject(i).getInt("id"), categories.getJSONObject(i).getString("name"));
			}
			for (int i = 0; i < categories.length(); i++) {
				JSONObject c = categories.getJSONObject(i);
				int id = c.getInt("id"), children = 0, assets = 0;
				for (int j = 0; j < categories.length(); j++) {
					children += categories.getJSONObject(j).optInt("parent") == id ? 1 : 0;
				}
				for (int j = 0; j < titles.length(); j++) {
					assets += titles.getJSONObject(j).getInt("category") == id ? 1 : 0;
				}
				String path = c.has("parent") ? names.get(c.getInt("parent")) + "/" + c.getString("name") : c.getString("name");
				db.execSQL("INSERT INTO vod_category VALUES (?,?,?,?,?,0,NULL,NULL,?,'mcat',NULL,?,?,0,?,?,0)", new Object[] {id, c.getString("name"),
						children == 0 ? 1 : 0, c.getInt("service"), c.has("parent") ? c.getInt("parent") : null, path, assets, children,
						serviceTypes.get(c.getInt("service")), i});
			}
			Map<String, Integer> people = new HashMap<>();
			for (int i = 0; i < titles.length(); i++) {
				JSONObject t = titles.getJSONObject(i);
				String id = t.getString("id");
				int category = t.getInt("category"), service = categories.getJSONObject(indexOf(categories, category)).getInt("service");
				long start = now + t.getJSONArray("days").getLong(0) * 86400, end = now + t.getJSONArray("days").getLong(1) * 86400;
				db.execSQL("INSERT INTO vod_category_asset_map VALUES (?,?)", new Object[] {category, id});
				db.execSQL("INSERT INTO vod_asset VALUES (?,?,'standin.vod',?,?,?,?,?,?,?,1,?,?,?,?,?,?,NULL,NULL,NULL,?,NULL,'Stand-in Studio',1,'en','en',?,?,NULL,NULL,NULL,0,0,0,?,?,?)",
						new Object[] {id, "PA" + id, t.getString("title"), id, t.getString("description"), t.optInt("mpaa"), t.has("mpaa") ? 1 : 0,
						t.optInt("tv"), t.has("tv") ? 1 : 0, t.getInt("minutes") * 60, t.getInt("year"), start, end, now - start < 7 * 86400 ? 1 : 0,
						end - now < 7 * 86400 ? 1 : 0, t.getInt("hd"), t.getInt("hours") * 3600, t.getInt("price"), service, category, t.getString("genres")});
				db.execSQL("INSERT INTO vod_resource VALUES (?,?,0,?,?,0,0,',androidphone,androidtablet',4,3000,2,NULL,'SM')",
						new Object[] {"5" + id, id, "http://127.0.0.1:8089/stream/vod/" + id, t.getInt("hd")});
				JSONArray cast = t.getJSONArray("cast");
				for (int j = 0; j < cast.length(); j++) {
					JSONArray member = cast.getJSONArray(j);
					String name = member.getString(0) + " " + member.getString(1);
					if (!people.containsKey(name)) {
						people.put(name, people.size() + 1);
						db.execSQL("INSERT INTO vod_castperson VALUES (?,?,?,?)", new Object[] {people.get(name), "C" + people.get(name), member.getString(0), member.getString(1)});
					}
					db.execSQL("INSERT INTO vod_castcredit (asset_id, person_id, title, character) VALUES (?,?,?,?)",
							new Object[] {id, people.get(name), member.getString(2), member.getString(3)});
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			db.close();
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		file.delete();
		new File(file.getPath() + "-journal").delete();
		return bytes;
	}

	private static int indexOf(JSONArray categories, int id) throws Exception {
		int i = 0;
		while (categories.getJSONObject(i).getInt("id") != id) {
			i++;
		}
		return i;
	}
}
