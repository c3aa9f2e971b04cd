/*
 * Player screen for one episode: play/pause, skip back, a navigation dialog, an elapsed or
 * remaining time readout, and album art that opens a full-screen zoom dialog. onCreate reads the
 * episode from the Episodes singleton by the "id" argument. onResume binds PlayerHater and
 * registers this fragment as a listener plugin, so onPlaying, onPaused and onStopped keep the
 * buttons and time in step; onPause releases the binding. Playback starts from a position stored
 * in SharedPreferences under the episode number. The Song handed to the player is built once by
 * getSong, which prefers a matching file in the public Downloads folder. Album art loads through a
 * SpiceManager that is created on the first image request and stopped in onDestroy.
 */
package com.meldedex.noagendroid.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldedex.noagendroid.R;
import com.meldedex.noagendroid.activity.EpisodeActivity;
import com.meldedex.noagendroid.model.rss.Item;
import com.meldedex.noagendroid.model.shownotes.Episode;
import com.meldedex.noagendroid.model.shownotes.Episodes;
import com.meldedex.noagendroid.request.ImageLoaderRequestFactory;
import com.meldedex.noagendroid.service.ImageLoaderSpiceService;
import com.meldedex.noagendroid.ui.FadeInImageView;
import com.meldedex.noagendroid.util.Constants;
import com.meldedex.noagendroid.util.Helper;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;

import org.prx.playerhater.PlayerHater;
import org.prx.playerhater.PlayerHaterListener;
import org.prx.playerhater.Song;
import org.prx.playerhater.plugins.PlayerHaterListenerPlugin;

public class EpisodePlayerFragment extends Fragment implements PlayerHaterListener {

    /**
     * Set when this fragment starts a new track. The first onPlaying callback clears it, hides the
     * activity's progress spinner and shows the time.
     */
    private boolean loading;
    private EpisodeActivity episodeActivity;
    private TextView timeDisplay;
    private ImageButton skipbackButton;
    private ImageButton playButton;
    private ImageButton navButton;
    private ImageView albumArt;
    private String albumArtUrl;
    private String largeAlbumArtUrl;
    private Item episodeInfo;
    private Song song;
    /**
     * Chooses between a countdown and elapsed time. Tapping the time display flips it.
     */
    private boolean timeRemaining;
    private PlayerHater player;
    private AlphaAnimation timeBlinkAnim;
    private Handler osHandler =  Helper.getHandler();

    /**
     * Both are created together on the first image request, so they stay null until art is loaded.
     */
    private ImageLoaderRequestFactory imageLoaderRequestFactory;
    private SpiceManager spiceManager;

    /**
     * The "id" and "art" keys written here are read back in onCreate.
     */
    public static EpisodePlayerFragment newInstance(int epNumber, String iconUrl) {
        EpisodePlayerFragment f = new EpisodePlayerFragment();

        // Add some arguments to the bundle
        Bundle args = new Bundle();
        args.putInt("id", epNumber);
        args.putString("art", iconUrl);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set up the connection to the player
        episodeActivity = (EpisodeActivity)getActivity();
        osHandler =  Helper.getHandler();
        // The player is bound again on every resume and released in onPause, so the binding only
        // exists while the fragment is visible.
        player = PlayerHater.bind(episodeActivity);
        // Remote and lock-screen controls are limited to play, play/pause and pause.
        player.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);
        player.setLocalPlugin(new PlayerHaterListenerPlugin(this));

        // Playback may have changed while the fragment was paused, so the controls are resynced
        // with the player.
        checkPlayButton();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the bind in onResume.
        player.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The image manager exists once an image was requested.
        if (spiceManager != null) {
            spiceManager.shouldStop();
        }
    }

    /**
     * Compares the episode number stored in the current song's extras with this fragment's
     * episode. It is false when nothing is loaded. For example, extras holding 512 while
     * episodeInfo is episode 512 gives true.
     */
    private boolean nowPlayingThisTrack() {
        boolean nowPlayingThisEpisode = false;
        if (player.nowPlaying() != null) {
            int playerEpisodeNumber = player.nowPlaying().getExtra().getInt(Constants.EX_EPISODE_NUMBER);

            if (playerEpisodeNumber == episodeInfo.getEpisodeNumber()) {
                nowPlayingThisEpisode = true;
            }
        }

        return nowPlayingThisEpisode;
    }

    /**
     * The pause icon and the enabled skip and nav buttons appear only while this episode is
     * playing. Otherwise the play icon shows and both buttons are disabled, while the time
     * display's visibility is left as it was.
     */
    private void checkPlayButton() {
        if (player.isPlaying() && nowPlayingThisTrack()) {
            playButton.setImageResource(R.drawable.ic_action_playback_pause_gold);
            timeDisplay.setVisibility(View.VISIBLE);
            navButton.setEnabled(true);
            skipbackButton.setEnabled(true);
        } else {
            playButton.setImageResource(R.drawable.ic_action_playback_play_gold);
            navButton.setEnabled(false);
            skipbackButton.setEnabled(false);
        }
    }

    private void blinkTimeDisplay(boolean blink) {
        // Built once and reused: it fades from full to zero alpha over 600 ms after a 20 ms
        // offset, then reverses endlessly, which produces the blink shown while paused.
        if (timeBlinkAnim == null) {
            timeBlinkAnim = new AlphaAnimation(1, 0);
            timeBlinkAnim.setDuration(600);
            timeBlinkAnim.setStartOffset(20);
            timeBlinkAnim.setRepeatMode(Animation.REVERSE);
            timeBlinkAnim.setRepeatCount(Animation.INFINITE);
        }

        if (blink) {
            timeDisplay.startAnimation(timeBlinkAnim);
        } else {
            timeDisplay.clearAnimation();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // The art URL from the arguments is a fallback. It is replaced by the episode's own small
        // and large links when the singleton has the Episode.
        int episodeId = bundle.getInt("id");
        albumArtUrl = bundle.getString("art");

        Episode episode = Episodes.instance().getEpisode(episodeId);
        if (episode != null) {
            albumArtUrl = episode.albumArtLink;
            largeAlbumArtUrl = episode.largeAlbumArtLink;
        }

        episodeInfo = Episodes.instance().getEpisodeInfo(episodeId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Set up the interface for the player fragment
        View rootView = inflater.inflate(R.layout.fragment_episode_player, container, false);

        timeDisplay = (TextView) rootView.findViewById(R.id.fragment_player_time);
        timeDisplay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the flag changes here; the text switches format on the next onPlaying
                // callback.
                timeRemaining = !timeRemaining;
            }
        });

        playButton = (ImageButton) rootView.findViewById(R.id.fragment_player_play);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Four cases: playing this episode pauses it; playing another episode starts this
                // one from its saved position; paused on this episode resumes; anything else
                // starts this episode from its saved position.
                if (player.isPlaying()) {
                    if (nowPlayingThisTrack()) {
                        player.pause();
                    } else {
                        loading = true;
                        episodeActivity.setSupportProgressBarIndeterminateVisibility(true);
                        player.play(getSong(), getLastSavedTrackPosition());
                        blinkTimeDisplay(false);
                        playButton.setImageResource(R.drawable.ic_action_playback_pause_gold);
                    }
                } else {
                    if (player.nowPlaying() != null && nowPlayingThisTrack()) {
                        player.play();
                    } else {
                        loading = true;
                        episodeActivity.setSupportProgressBarIndeterminateVisibility(true);
                        player.play(getSong(), getLastSavedTrackPosition());
                    }
                }
            }
        });

        skipbackButton = (ImageButton) rootView.findViewById(R.id.fragment_player_skipback);
        skipbackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves back by the skip length in milliseconds, clamped at the track start. For
                // example, with a 30 s skip, position 12,000 ms gives -18,000, so playback seeks
                // to 0.
                int itemPos = player.getCurrentPosition();
                int newPos = itemPos - Constants.SKIPBACK_LENGTH_SEC * 1000;

                player.seekTo(newPos > 0 ? newPos : 0);
            }
        });
        // Stays disabled until checkPlayButton sees this episode playing, as does the nav button
        // below.
        skipbackButton.setEnabled(false);

        navButton = (ImageButton) rootView.findViewById(R.id.fragment_player_navigate);
        navButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                NavDialogFragment newFragment = new NavDialogFragment();
                newFragment.show(getActivity().getSupportFragmentManager(), Constants.TAG_NAV_DIALOG);
            }
        });
        navButton.setEnabled(false);

        // Set up the zoomable dialog for the album art
        View albumArtZoomLayout = inflater.inflate(R.layout.dialog_albumart, null, false);
        final FadeInImageView albumArtZoomView = (FadeInImageView) albumArtZoomLayout.findViewById(R.id.albumArtZoom);

        // A translucent, title-less dialog shows the zoomed art. A tap anywhere on its layout
        // dismisses it.
        final Dialog albumArtZoomDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        albumArtZoomDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        albumArtZoomDialog.setContentView(albumArtZoomLayout);

        albumArtZoomLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                albumArtZoomDialog.dismiss();
            }
        });

        albumArt = (ImageView) rootView.findViewById(R.id.fragment_player_image);
        albumArt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The large image is preferred, then the small one. With neither, the default
                // cover is shown without any request.
                String imageUrl = largeAlbumArtUrl != null ? largeAlbumArtUrl : albumArtUrl;
                if (imageUrl != null) {
                    executeImageRequest(imageUrl, albumArtZoomView, false);
                } else {
                    albumArtZoomView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_cover_art));
                }
                albumArtZoomDialog.show();
            }
        });
        // Loads the inline art once the views exist, since refreshArt needs albumArt to be
        // assigned.
        refreshArt(albumArtUrl, largeAlbumArtUrl);

        return rootView;
    }

    /**
     * Positions are stored in the package-named preferences under the episode number as a string,
     * for example "512". A missing entry gives 0, the start of the track.
     */
    private int getLastSavedTrackPosition() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(Constants.PACKAGE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(String.valueOf(episodeInfo.getEpisodeNumber()), 0);
    }

    /**
     * Creates the request factory and starts the image SpiceManager on first use. With cached set,
     * it only reads the cache; otherwise it runs the request. When the factory returns no request,
     * the target view keeps its current image.
     */
    private void executeImageRequest(String url, ImageView targetView, boolean cached) {
        if (imageLoaderRequestFactory == null) {
            imageLoaderRequestFactory = new ImageLoaderRequestFactory(getActivity());

            spiceManager = new SpiceManager(ImageLoaderSpiceService.class);
            spiceManager.start(getActivity());
        }

        CachedSpiceRequest<Bitmap> imageRequest = imageLoaderRequestFactory.create(url);

        if (imageRequest != null) {
            BitmapRequestListener bitmapRequestListener = new BitmapRequestListener(targetView);
            if (cached) {
                spiceManager.getFromCache(imageRequest.getResultType(), imageRequest.getRequestCacheKey(),
                        imageRequest.getCacheDuration(), bitmapRequestListener);
            } else {
                spiceManager.execute(imageRequest, bitmapRequestListener);
            }
        }
    }

    /**
     * Stores both URLs for the zoom dialog and loads the small one inline. When there is no small
     * URL, it falls back to the RSS item's art link and also uses that link as the large image.
     * With neither available, the default cover is shown.
     */
    public void refreshArt(String smallImage, String largeImage) {
        albumArtUrl = smallImage;
        largeAlbumArtUrl = largeImage;

        if (albumArtUrl != null) {
            executeImageRequest(albumArtUrl, albumArt, false);
        } else if (episodeInfo != null && episodeInfo.getAlbumArtLink() != null) {
            executeImageRequest(episodeInfo.getAlbumArtLink(), albumArt, false);
            largeAlbumArtUrl = episodeInfo.getAlbumArtLink();
        } else {
            albumArt.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_cover_art));
        }
    }

    /**
     * Writes the loaded bitmap into the given view. A failure or a null bitmap shows the default
     * cover art instead.
     */
    private class BitmapRequestListener implements RequestListener<Bitmap> {

        private final ImageView target;

        public BitmapRequestListener(ImageView target) {
            this.target = target;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            target.setImageResource(R.drawable.default_cover_art);
        }

        @Override
        public void onRequestSuccess(Bitmap result) {
            if (result == null) {
                target.setImageResource(R.drawable.default_cover_art);
            } else {
                target.setImageBitmap(result);
            }
        }
    }

    // Callback functions for the PlayerHaterListener
    @Override
    public void onStopped() {
        // Stopping hides the time and disables skip and nav until playback starts again.
        playButton.setImageResource(R.drawable.ic_action_playback_play_gold);
        navButton.setEnabled(false);
        skipbackButton.setEnabled(false);
        timeDisplay.setVisibility(View.INVISIBLE);
        blinkTimeDisplay(false);
    }

    @Override
    public void onPaused(Song song) {
        // The time blinks while paused. The controls that only make sense during playback are
        // disabled.
        blinkTimeDisplay(true);
        navButton.setEnabled(false);
        skipbackButton.setEnabled(false);
        playButton.setImageResource(R.drawable.ic_action_playback_play_gold);
    }

    @Override
    public void onLoading(Song song) {
    }

    @Override
    public void onPlaying(Song song, int elapsedTime) {
        if (loading) {
            episodeActivity.setSupportProgressBarIndeterminateVisibility(false);
            timeDisplay.setVisibility(View.VISIBLE);
            loading = false;
        }

        // When the player reports zero duration for a song whose extras carry a nonzero episode
        // number, the queue is emptied instead of updating the display.
        if (player.getDuration() == 0 && player.nowPlaying() != null &&
                player.nowPlaying().getExtra().getInt(Constants.EX_EPISODE_NUMBER) != 0) {
            player.emptyQueue();
        } else {
            blinkTimeDisplay(false);
            checkPlayButton();

            if (timeRemaining) {
                long songLength = player.getDuration();
                // Remaining time is duration minus elapsed. For example, a 3,600,000 ms track at
                // 600,000 ms elapsed shows "-" followed by the format of 3,000,000 ms.
                timeDisplay.setText("-" + Helper.millisToShortHMS(songLength - elapsedTime));
            } else {
                timeDisplay.setText(Helper.millisToShortHMS(elapsedTime));
            }
        }
    }

    @Override
    public void onStreaming(Song song) {
    }

    /**
     * One Song is created lazily and reused for every play call. Its title is the show constant,
     * and its artist is "number - title" from episodeInfo.
     */
    private Song getSong() {
        if (song == null) {
            song = new Song() {
                private Uri albumArtUri;
                private Uri uri;

                @Override
                public String getTitle() {
                    return Constants.NO_AGENDA;
                }

                @Override
                public String getArtist() {
                    return episodeInfo.getEpisodeNumber() + " - " + episodeInfo.getTitle();
                }

                @Override
                public String getAlbumTitle() {
                    return null;
                }

                @Override
                public Uri getAlbumArt() {
                    if (albumArtUri == null) {
                        // Points the player at the bundled default cover through an
                        // android.resource URI built from the resource id.
                        albumArtUri = Uri.parse("android.resource://" + Constants.PACKAGE_NAME + "/drawable/" + R.drawable.default_cover_art);
                    }
                    return albumArtUri;
                }

                @Override
                public Uri getUri() {
                    // Only the stream URL is cached in uri. A local file match is returned without
                    // caching, so the Downloads folder is scanned again on each call until no
                    // match is found.
                    if (uri == null) {
                        // Look in local storage first - if it exists, use that URI
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            File localStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            // mkdirs creates Downloads when it is missing, and isDirectory covers
                            // the case where it already exists. Either way the folder can be
                            // listed.
                            if (localStorage != null && (localStorage.mkdirs() || localStorage.isDirectory())) {
                                // The local name is the enclosure URL's last path segment. For
                                // example, ".../ep512.mp3" gives "ep512.mp3".
                                String filename = episodeInfo.enclosure.url.substring(episodeInfo.enclosure.url.lastIndexOf('/') + 1);
                                for (File localFile : localStorage.listFiles()) {
                                    if (localFile.getName().equals(filename)) {
                                        Log.d(Constants.LOG_TAG, "Getting MP3 from local storage");
                                        return Uri.fromFile(localFile);
                                    }
                                }
                            }
                        }

                        uri =  Uri.parse(episodeInfo.enclosure.url);
                    }
                    return uri;
                }

                @Override
                public Bundle getExtra() {
                    // A fresh bundle is built on every call. nowPlayingThisTrack and onPlaying
                    // read the episode number from it.
                    Bundle songInfo = new Bundle();
                    songInfo.putInt(Constants.EX_EPISODE_NUMBER, episodeInfo.getEpisodeNumber());
                    return songInfo;
                }
            };
        }
        return song;
    }

}
