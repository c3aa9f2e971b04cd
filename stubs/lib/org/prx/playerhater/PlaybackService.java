/*
 * Stand-in for the PlayerHater audio library, which no registry here serves: only the members
 * this app calls, written from its callers.
 */
package org.prx.playerhater;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import org.prx.playerhater.plugins.AbstractPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns the one MediaPlayer that every screen controls through PlayerHater.bind, and tells its
 * plugins what the player does. The app declares its subclass with an intent filter for
 * PlayerHater.ACTION_PLAY.
 */
public class PlaybackService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The service while it runs in this process, so a new handle sees its state at once.
     */
    static PlaybackService running;

    private final IBinder binder = new LocalBinder();
    private final List<AbstractPlugin> plugins = new ArrayList<AbstractPlugin>();
    private AbstractPlugin localPlugin;
    private MediaPlayer mediaPlayer;
    private Song song;
    private boolean prepared;
    private int startMillis;

    class LocalBinder extends Binder {
        PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        running = null;
        mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * Media keys and the lock screen are the device's: this stand-in shows no such controls, so
     * it never asks these.
     */
    protected boolean nextAllowed() {
        return true;
    }

    protected boolean previousAllowed() {
        return true;
    }

    /**
     * A plugin that hears every event for as long as the service runs.
     */
    protected void addPlugin(AbstractPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttached(this, new PlayerHater(this));
    }

    /**
     * The plugin of the screen in front; it replaces the one before.
     */
    void setLocalPlugin(AbstractPlugin plugin) {
        if (localPlugin != null) {
            releaseLocalPlugin(localPlugin);
        }
        localPlugin = plugin;
        addPlugin(plugin);
    }

    void releaseLocalPlugin(AbstractPlugin plugin) {
        if (plugin == localPlugin) {
            plugins.remove(plugin);
            localPlugin = null;
            plugin.onAttached(null, null);
        }
    }

    boolean play(Song newSong, int fromMillis) {
        mediaPlayer.reset();
        prepared = false;
        song = newSong;
        startMillis = fromMillis;
        for (AbstractPlugin plugin : pluginsNow()) {
            plugin.onSongChanged(newSong);
        }
        try {
            mediaPlayer.setDataSource(this, newSong.getUri());
        } catch (IOException e) {
            Log.e("PlayerHater", "Can't play " + newSong.getUri(), e);
            stop();
            return false;
        }
        mediaPlayer.prepareAsync();
        for (AbstractPlugin plugin : pluginsNow()) {
            plugin.onAudioLoading();
        }
        return true;
    }

    /**
     * Resumes the paused song, or starts the last one over.
     */
    boolean play() {
        if (!prepared) {
            return song != null && play(song, 0);
        }
        if (mediaPlayer.isPlaying()) {
            return false;
        }
        mediaPlayer.start();
        for (AbstractPlugin plugin : pluginsNow()) {
            plugin.onAudioResumed();
        }
        return true;
    }

    boolean pause() {
        if (!isPlaying()) {
            return false;
        }
        mediaPlayer.pause();
        for (AbstractPlugin plugin : pluginsNow()) {
            plugin.onAudioPaused();
        }
        return true;
    }

    boolean stop() {
        mediaPlayer.reset();
        prepared = false;
        for (AbstractPlugin plugin : pluginsNow()) {
            plugin.onAudioStopped();
        }
        return true;
    }

    boolean seekTo(int millis) {
        if (!prepared) {
            startMillis = millis;
            return false;
        }
        mediaPlayer.seekTo(millis);
        return true;
    }

    boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    Song nowPlaying() {
        return song;
    }

    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : startMillis;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startMillis > 0) {
            mp.seekTo(startMillis);
        }
        mp.start();
        for (AbstractPlugin plugin : pluginsNow()) {
            plugin.onAudioStarted();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Song finished = song;
        song = null;
        prepared = false;
        for (AbstractPlugin plugin : pluginsNow()) {
            plugin.onSongFinished(finished, 0);
        }
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("PlayerHater", "Player error " + what + "/" + extra);
        stop();
        return true;
    }

    /**
     * A plugin may let go of the service while it hears an event.
     */
    private List<AbstractPlugin> pluginsNow() {
        return new ArrayList<AbstractPlugin>(plugins);
    }
}
