/*
 * Stand-in for the PlayerHater audio library, which no registry here serves: only the members
 * this app calls, written from its callers.
 */
package org.prx.playerhater;

/**
 * What a screen hears of the player, through a PlayerHaterListenerPlugin.
 */
public interface PlayerHaterListener {
    void onStopped();

    void onPaused(Song song);

    void onLoading(Song song);

    /**
     * Called when playback starts and about twice a second while it goes on.
     */
    void onPlaying(Song song, int elapsedMillis);

    void onStreaming(Song song);
}
