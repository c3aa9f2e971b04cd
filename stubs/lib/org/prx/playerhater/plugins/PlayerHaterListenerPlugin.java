/*
 * Stand-in for the PlayerHater audio library, which no registry here serves: only the members
 * this app calls, written from its callers.
 */
package org.prx.playerhater.plugins;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.prx.playerhater.PlayerHater;
import org.prx.playerhater.PlayerHaterListener;

/**
 * Relays the service's events to a PlayerHaterListener, and tells it the position about twice a
 * second while audio plays.
 */
public class PlayerHaterListenerPlugin extends AbstractPlugin {

    private static final int TICK_MILLIS = 500;

    private final PlayerHaterListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            PlayerHater player = getPlayerHater();
            if (player != null && player.isPlaying()) {
                listener.onPlaying(player.nowPlaying(), player.getCurrentPosition());
                handler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    public PlayerHaterListenerPlugin(PlayerHaterListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttached(Context context, PlayerHater playerHater) {
        super.onAttached(context, playerHater);
        // A screen that joins while audio already plays is brought up to date at once.
        restartTicks();
    }

    @Override
    public void onAudioLoading() {
        listener.onLoading(getPlayerHater().nowPlaying());
    }

    @Override
    public void onAudioStarted() {
        restartTicks();
    }

    @Override
    public void onAudioResumed() {
        restartTicks();
    }

    @Override
    public void onAudioPaused() {
        handler.removeCallbacks(tick);
        listener.onPaused(getPlayerHater().nowPlaying());
    }

    @Override
    public void onAudioStopped() {
        handler.removeCallbacks(tick);
        listener.onStopped();
    }

    private void restartTicks() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }
}
