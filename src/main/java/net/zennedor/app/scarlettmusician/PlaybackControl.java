package net.zennedor.app.scarlettmusician;

/**
 * Callbacks a player implements so callers can start and stop playback.
 */
public interface PlaybackControl {
	void onStart();
	void onStop();
}
