// Stand-in for the set-top box's own settings as the portal relay carries them (sync set / get with
// <setting key='dvr.default…' action='set'> and <key>dvr.default</key>): the DVR default recording
// options the app sends, kept in memory and answered back; and the box's nickname (nickname.set).
package com.brivivik.whs.stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoxSettings {
	private static final Pattern SET = Pattern.compile("<setting internalID='([^']*)' key='(dvr\\.default\\.\\w+)' action='set'><value>([^<]*)</value>");
	/** setting key → value, as the box holds them */
	public final Map<String, String> values = new ConcurrentHashMap<>();
	private static final Pattern NICKNAME = Pattern.compile("<nickname>([^<]*)</nickname>");
	public volatile String nickname = "Living room";

	/** Stores the message's settings (and nickname) and answers the dvr.default ones when it asks for them. */
	String answer(String xml) {
		for (Matcher m = SET.matcher(xml); m.find(); ) values.put(m.group(2), m.group(3));
		for (Matcher m = NICKNAME.matcher(xml); m.find(); ) nickname = m.group(1);
		StringBuilder r = new StringBuilder();
		if (xml.contains("<key>dvr.default</key>"))
			values.forEach((k, v) -> r.append("<setting key='").append(k).append("' internalID='").append(k).append("'><value>").append(v).append("</value></setting>"));
		return r.toString();
	}
}
