/*
 * Stand-in for the PlayerHater audio library, which no registry here serves: only the members
 * this app calls, written from its callers.
 */
package org.prx.playerhater.plugins;

import android.content.Context;

import org.prx.playerhater.PlayerHater;
import org.prx.playerhater.Song;

/**
 * Hears the playback service's events. The service hands it its context and a player while the
 * plugin belongs to it.
 */
public abstract class AbstractPlugin {

    private Context context;
    private PlayerHater playerHater;

    /**
     * Called by the service when the plugin joins it, and with nulls when it leaves.
     */
    public void onAttached(Context context, PlayerHater playerHater) {
        this.context = context;
        this.playerHater = playerHater;
    }

    public void onSongChanged(Song song) {
    }

    public void onSongFinished(Song song, int index) {
    }

    public void onAudioLoading() {
    }

    public void onAudioStarted() {
    }

    public void onAudioResumed() {
    }

    public void onAudioPaused() {
    }

    public void onAudioStopped() {
    }

    protected Context getContext() {
        return context;
    }

    protected PlayerHater getPlayerHater() {
        return playerHater;
    }
}
