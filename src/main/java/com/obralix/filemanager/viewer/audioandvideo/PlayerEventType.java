/*
 * Event kinds carried in BusEvent.type; subscribers compare against these constants to decide
 * which events they react to.
 */
package com.obralix.filemanager.viewer.audioandvideo;

/**
 * Define events for EventBus in player
 */

public enum  PlayerEventType {
	onQueueChanged, onSongChanged, onSongToHistory, onSongToRecentPlaylist, onSongFavoriteChanged, onPlayingMetaChanged, onPlayStateChanged, onRepeatModeChanged, onShuffleModeChanged, onMediaStoreChanged
	,onExitFullScreen
}
