package net.zennedor.app.scarlettmusician;

/**
 * Callbacks a pager page implements so the host can tell it when it is shown and hidden.
 */
public interface PlaybackControl {
	void onPageShown();
	void onPageHidden();
}
