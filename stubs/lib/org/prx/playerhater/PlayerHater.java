/*
 * Stand-in for the PlayerHater audio library, which no registry here serves: only the members
 * this app calls, written from its callers.
 */
package org.prx.playerhater;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import org.prx.playerhater.plugins.AbstractPlugin;

/**
 * A screen's handle on the app's playback service. A running service is reached at once; one that
 * is still starting is reached once bound, and until then the player reads as idle and commands
 * are dropped.
 */
public class PlayerHater {

    /**
     * The action of the intent filter under which the app declares its PlaybackService.
     */
    public static final String ACTION_PLAY = "org.prx.playerhater.PLAY";

    private final Context context;
    private PlaybackService service;
    private ServiceConnection connection;
    private AbstractPlugin localPlugin;

    PlayerHater(PlaybackService service) {
        this.context = service;
        this.service = service;
    }

    private PlayerHater(Context context) {
        this.context = context;
    }

    public static PlayerHater bind(Context context) {
        final PlayerHater player = new PlayerHater(context);
        ResolveInfo info = context.getPackageManager()
                .resolveService(new Intent(ACTION_PLAY).setPackage(context.getPackageName()), 0);
        Intent intent = new Intent().setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
        player.connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (player.service == null && player.connection != null) {
                    player.service = ((PlaybackService.LocalBinder) binder).getService();
                    if (player.localPlugin != null) {
                        player.service.setLocalPlugin(player.localPlugin);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                player.service = null;
            }
        };
        player.service = PlaybackService.running;
        context.bindService(intent, player.connection, Context.BIND_AUTO_CREATE);
        return player;
    }

    /**
     * Lets go of the service; the plugin this handle set stops hearing it.
     */
    public void release() {
        if (service != null && localPlugin != null) {
            service.releaseLocalPlugin(localPlugin);
        }
        localPlugin = null;
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        service = null;
    }

    /**
     * The device's media-key and lock-screen controls are not part of this stand-in.
     */
    public void setTransportControlFlags(int flags) {
    }

    public void setLocalPlugin(AbstractPlugin plugin) {
        localPlugin = plugin;
        if (service != null) {
            service.setLocalPlugin(plugin);
        }
    }

    public boolean play() {
        return service != null && service.play();
    }

    public boolean play(Song song) {
        return play(song, 0);
    }

    public boolean play(Song song, int startMillis) {
        return service != null && service.play(song, startMillis);
    }

    public boolean pause() {
        return service != null && service.pause();
    }

    public boolean stop() {
        return service != null && service.stop();
    }

    public boolean seekTo(int millis) {
        return service != null && service.seekTo(millis);
    }

    public boolean isPlaying() {
        return service != null && service.isPlaying();
    }

    public Song nowPlaying() {
        return service == null ? null : service.nowPlaying();
    }

    public int getDuration() {
        return service == null ? 0 : service.getDuration();
    }

    public int getCurrentPosition() {
        return service == null ? 0 : service.getCurrentPosition();
    }

    /**
     * The service plays one song at a time, so no songs wait behind the current one.
     */
    public boolean emptyQueue() {
        return false;
    }
}
