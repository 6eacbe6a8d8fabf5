/*
 * EventBus message that pairs a PlayerEventType with optional untyped arguments; calling with no
 * arguments gives an empty array.
 */
package com.obralix.filemanager.viewer.audioandvideo;

/**
 * Wrapper of event
 */
public class BusEvent {
	public final PlayerEventType type;

	public final Object[] args;

	public BusEvent(PlayerEventType type, Object... args) {
		this.type = type;
		this.args = args;
	}
}
