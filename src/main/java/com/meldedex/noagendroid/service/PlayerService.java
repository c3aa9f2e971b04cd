/*
 * Runs the playback service with position auto-saving added at creation and with next and previous
 * skipping turned off.
 */
package com.meldedex.noagendroid.service;

import org.prx.playerhater.PlaybackService;

public class PlayerService extends PlaybackService {
    @Override
    public void onCreate() {
        super.onCreate();
        addPlugin(new AutoSavePlugin());
    }

    @Override
    protected boolean nextAllowed() {
        return false;
    }

    @Override
    protected boolean previousAllowed() {
        return false;
    }
}
