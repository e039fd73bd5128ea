// Stands in for the operator's servers and the set-top box: one process,
// all on 127.0.0.1 — the portal on PORTAL_PORT, the box's local web service on BOX_PORT (80: the
// pairing screen formats the box URLs with the bare host) and its SSDP answer on SSDP_PORT.
package com.brivivik.whs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class StandInServers {
	public static final int PORTAL_PORT = 8089, BOX_PORT = 80, SSDP_PORT = 1900;
	/** The box's identity at the portal; the last 12 characters of its SSDP uuid. */
	public static final String BOX_ID = "0000a1b2c3d4";
	public static final String MSO = "demo";

	public final Portal portal = new Portal(this);
	public final Box box = new Box(this);
	public final OnNetworkStandIn onNetwork = new OnNetworkStandIn();
	public final WatchStandIn watch = new WatchStandIn();
	public final LinearViewingStandIn linearViewing = new LinearViewingStandIn();
	public final BoxLineup lineup = new BoxLineup();
	public final BoxSettings boxSettings = new BoxSettings();
	public final DvrStandIn dvr = new DvrStandIn();
	public final RentalsStandIn rentals = new RentalsStandIn(portal);
	public final AccountServices accountServices = new AccountServices(portal);
	private HttpServer _portalServer, _boxServer;
	private DatagramSocket _ssdp;

	public static StandInServers start() throws IOException {
		StandInServers s = new StandInServers();
		InetAddress lo = InetAddress.getLoopbackAddress();
		s._portalServer = HttpServer.create(new InetSocketAddress(lo, PORTAL_PORT), 16);
		s._portalServer.createContext("/portal", s.portal);
		s._portalServer.createContext("/staging", s.portal);
		s._portalServer.createContext("/portal/guide", new GuideDataStandIn());
		s._portalServer.createContext("/portal/vod/metadata", new VodDataStandIn());
		s._portalServer.createContext("/portal/onnetwork", s.onNetwork);
		s._portalServer.createContext("/portal/mws", s.watch);
		s._portalServer.createContext("/portal/linear", s.linearViewing);
		for (String c : new String[] {"/portal/appcatalog", "/portal/recommendations", "/portal/pages"}) s._portalServer.createContext(c, new MainScreenStandIn());
		for (String images : new String[] { "/portal/logo", "/portal/posterart" }) s._portalServer.createContext(images, new GuideImages());
		s._portalServer.createContext("/portal/vod", s.rentals);
		s._portalServer.createContext("/portal/account", s.accountServices);
		s._portalServer.start();
		s._boxServer = HttpServer.create(new InetSocketAddress(lo, BOX_PORT), 16);
		s._boxServer.createContext("/box", s.box);
		s._boxServer.createContext("/box/mws/watch", s.watch);
		s._boxServer.start();
		// bound to 127.0.0.1 itself, so it and not the app's wildcard sockets on the same port gets the M-SEARCH
		s._ssdp = new DatagramSocket(null);
		s._ssdp.setReuseAddress(true);
		s._ssdp.bind(new InetSocketAddress(lo, SSDP_PORT));
		Thread t = new Thread(s::answerSearches, "ssdp-stand-in");
		t.setDaemon(true);
		t.start();
		return s;
	}

	public void stop() {
		_portalServer.stop(0);
		_boxServer.stop(0);
		_ssdp.close();
	}

	/** Answers each M-SEARCH with the box's LOCATION. The reply goes to 127.0.0.2, another loopback
	 * address, because a reply to 127.0.0.1:1900 would come back to this socket. */
	private void answerSearches() {
		byte[] buf = new byte[1024];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				_ssdp.receive(p);
				String m = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
				if (!m.startsWith("M-SEARCH") || !box.discoverable) continue;
				byte[] reply = ("HTTP/1.1 200 OK\r\nCache-Control: max-age=1800\r\nST: upnp:rootdevice\r\n"
						+ "USN: uuid:1acd26b0-6c19-4dee-8000-" + BOX_ID + "::upnp:rootdevice\r\n"
						+ "Location: http://127.0.0.1:" + BOX_PORT + "/box/description.xml\r\n"
						+ "Server: Linux/5 UPnP/1.0 box/1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
				_ssdp.send(new DatagramPacket(reply, reply.length, InetAddress.getByName("127.0.0.2"), p.getPort()));
			}
		} catch (SocketException closed) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static String body(HttpExchange x) throws IOException {
		try (InputStream in = x.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static Map<String, String> query(String q) {
		Map<String, String> m = new HashMap<>();
		if (q == null) return m;
		for (String pair : q.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) m.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		if (type != null) x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	/** A gzip tar (ustar) holding one file, the form of the guide and catalogue downloads. */
	static byte[] tarGz(String name, byte[] data, long builtSeconds) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(bytes));
		TarEntry entry = new TarEntry(name);
		entry.setUSTarFormat();
		entry.setSize(data.length);
		entry.setModTime(builtSeconds * 1000);
		tar.putNextEntry(entry);
		tar.write(data);
		tar.closeEntry();
		tar.close();
		return bytes.toByteArray();
	}

	/** Sends a download built at builtSeconds: Last-Modified always, 304 to an If-Modified-Since not before it. */
	static void sendBuilt(HttpExchange x, long builtSeconds, byte[] body) throws IOException {
		x.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochSecond(builtSeconds).atZone(ZoneOffset.UTC)));
		String since = x.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() >= builtSeconds)
			send(x, 304, null, new byte[0]);
		else
			send(x, 200, "application/x-gzip", body);
	}

	static void send(HttpExchange x, int status, String type, String body) throws IOException {
		send(x, status, type, body.getBytes(StandardCharsets.UTF_8));
	}
}
