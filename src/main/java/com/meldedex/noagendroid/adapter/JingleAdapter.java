/*
 * Lists the audio clips in the app's jingles asset folder as buttons and plays a clip on each
 * click. Clips and their players sit in static arrays shared by every adapter instance, so loading
 * happens only while the static list is still null, and a clip keeps playing when its row is
 * recycled or the adapter is recreated. Each clip's id indexes the players array: a player is
 * created on first click, prepared, started from its prepared callback and returned to idle when
 * it completes. onPause stops and resets every player.
 */
package com.meldedex.noagendroid.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.meldedex.noagendroid.R;
import com.meldedex.noagendroid.util.Constants;

import java.io.IOException;
import java.util.Arrays;

public class JingleAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Static and therefore shared across instances; null until the first successful load.
     */
    private static Jingle[] entries = null;
    private final Context context;
    /**
     * Indexed by Jingle.id in step with entries; a null slot is a clip that has never been
     * clicked.
     */
    private static MediaPlayer[] players = null;

    public JingleAdapter(Context context) {
        this.context = context;
        loadJingles();
    }

    private void loadJingles() {
        if (entries == null) {
            try {
                String[] files = context.getResources().getAssets().list("jingles");
                int n = files.length;

                Jingle[] jingles = new Jingle[n];
                for (int i = 0; i < n; ++i) {
                    Jingle j = new Jingle();

                    String file = files[i];
                    j.id = i;
                    // Remove file ending and turn the encoded file name into a readable label
                    j.name = file.substring(0, file.indexOf('.')).replace("_apos_", "\'").replace("_amp_", " & ").replace('_', ' ');
                    // The descriptor stays open and is used by onClick each time the clip is
                    // played.
                    j.file = context.getResources().getAssets().openFd("jingles/" + file);
                    jingles[i] = j;
                }

                // Reset players
                players = new MediaPlayer[n];
                updateEntries(jingles);
            } catch (IOException e) {
                Log.e(Constants.LOG_TAG, "Error loading Jingles", e);
            }
        }
    }

    private void updateEntries(Jingle[] entries) {
        JingleAdapter.entries = entries;
        notifyDataSetChanged();
    }

    // -- BaseAdapter methods
    @Override
    public int getCount() {
        return entries.length;
    }

    @Override
    public Jingle getItem(int position) {
        return entries[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.listview_jingle, parent, false);
        }
        Button button = (Button) convertView.findViewById(R.id.button);
        button.setText(entries[position].name);
        button.setOnClickListener(this);
        // The tag carries the Jingle so that onClick can find its clip and player.
        button.setTag(entries[position]);

        // A jingle has to be played the whole time, however the listview reorders views. Therefore it is necessary to keep track of the state; playing: yes/no.
        MediaPlayer player = players[entries[position].id];
        setButtonColor(button, player != null && player.isPlaying());
        return convertView;
    }

    @Override
    public void onClick(View v) {
        final Button button = (Button) v;
        final Jingle j = (Jingle) v.getTag();
        final AssetFileDescriptor afd = j.file;

        MediaPlayer player = players[j.id];
        // Players are created lazily, one per clip, and kept for later clicks.
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // stop then reset returns the player to idle, so the next click can set a data
                    // source again. The list recolours whichever button now shows this jingle.
                    mp.stop();
                    mp.reset();
                    notifyDataSetChanged();
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback begins here once preparation has finished.
                    mp.start();
                }
            });
            players[j.id] = player;
        }

        try {
            // A click toggles playback. Stop and reset return a playing clip to idle; otherwise
            // the clip is loaded and prepared.
            if (player.isPlaying()) {
                player.stop();
                player.reset();

                setButtonColor(button, false);
            } else {
                // The offset and length are needed because the asset descriptor points into the
                // packaged file that holds all the assets.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                player.prepare();

                setButtonColor(button, true);
            }
        } catch (Exception e) {
            Log.e(Constants.LOG_TAG, "Error playing jingle", e);
        }
    }

    /**
     * A gold background with dark text marks a playing clip, and the colours are swapped when it
     * is not playing.
     */
    private void setButtonColor(Button button, boolean playing) {
        if (playing) {
            button.setBackgroundColor(context.getResources().getColor(R.color.naGold));
            button.setTextColor(context.getResources().getColor(R.color.naDkGrey));
        } else {
            button.setBackgroundColor(context.getResources().getColor(R.color.naDkGrey));
            button.setTextColor(context.getResources().getColor(R.color.naGold));
        }
    }

    public void onPause() {
        // Stops and resets every player created so far. Slots never clicked stay null, and a
        // player that finished is already idle, where only reset is allowed.
        for (int i = 0; i < players.length; i++) {
            MediaPlayer mp = players[i];
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.stop();
                }
                mp.reset();
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + Arrays.toString(entries);
    }

    /**
     * id is the clip's index in the asset listing and also its index in players.
     */
    public class Jingle {

        public AssetFileDescriptor file;
        public String name;
        public int id;

        public Jingle() {
        }

        @Override
        public String toString() {
            return name + " " + file;
        }
    }
}
