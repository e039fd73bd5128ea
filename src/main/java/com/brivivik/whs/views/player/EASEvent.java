/*
 * Plain holder with public fields for an event's id, type, priority, channel, message and
 * duration, and no behaviour.
 */
package com.brivivik.whs.views.player;

public class EASEvent {
	public int id;
	public int type;
	public int priority;
	public String channel;
	public String message;
	public long duration;
}
