/*
 * Fragment for a single live stream: a play button starts or stops one lazily built stream Song
 * through a PlayerHater binding made in onResume and released in onPause. It registers itself as
 * the player's listener, so the stop, pause and playing callbacks keep the button icon in step
 * with the player. A click to play sets loading and shows the activity's indeterminate spinner,
 * and the first onPlaying for this stream hides it again and clears the flag. The host activity
 * must be MainActivity, and the arguments must carry the section number that newInstance puts
 * there.
 */
package com.meldedex.noagendroid.fragment;

import android.app.Activity;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.meldedex.noagendroid.R;
import com.meldedex.noagendroid.activity.MainActivity;
import com.meldedex.noagendroid.util.Constants;

import org.prx.playerhater.PlayerHater;
import org.prx.playerhater.PlayerHaterListener;
import org.prx.playerhater.Song;
import org.prx.playerhater.plugins.PlayerHaterListenerPlugin;

public class LiveStreamPlayerFragment extends Fragment implements PlayerHaterListener {
    
	
	/**
	 * Bound in onResume and released in onPause, so the click handler and callbacks rely on it
	 * being bound between those two calls.
	 */
	private PlayerHater player;
    private ImageButton playButton;
    /**
     * Built once by getSong and then reused, because onPlaying matches the player's current song
     * against this same object.
     */
    private Song song;
    /**
     * True from a play click until the first onPlaying for the stream, which is the time the
     * spinner is showing.
     */
    private boolean loading;
    


	/**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static LiveStreamPlayerFragment newInstance(int sectionNumber) {
        LiveStreamPlayerFragment fragment = new LiveStreamPlayerFragment();
        Bundle args = new Bundle();
        args.putInt(Constants.ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
    	
    	super.onResume();
    	
    	// Binds again on every resume, since onPause releases the previous binding and its
    	// listener plugin.
    	player = PlayerHater.bind(getActivity());
        player.setTransportControlFlags(
        		RemoteControlClient.FLAG_KEY_MEDIA_PLAY 
        		| RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE 
        		| RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);
        player.setLocalPlugin(new PlayerHaterListenerPlugin(this));
    	
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	player.release();
    }
    
    /**
     * Picks the icon from the player's state alone: pause while anything is playing, play
     * otherwise.
     */
    private void checkPlayButton() {
    	
    	if ( player.isPlaying() )
    		playButton.setImageResource(R.drawable.ic_action_playback_pause_gold);
    	else
    		playButton.setImageResource(R.drawable.ic_action_playback_play_gold);
    	
    }
    

    public LiveStreamPlayerFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the host is not MainActivity, and needs the arguments that
        // newInstance sets.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(
                getArguments().getInt(Constants.ARG_SECTION_NUMBER));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_live_stream_player, container, false);
        
        playButton = (ImageButton) rootView.findViewById(R.id.fragment_live_stream_player_button);
        playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Stops only when the stream itself is playing; if another episode is playing, the
				// click switches to the stream instead.
				if ( player.isPlaying() && nowPlayingThisTrack() ) {
					
					//Stop the output
					player.stop();
					playButton.setImageResource(R.drawable.ic_action_playback_play_gold); //and then we'll change the button
					
				}
				else {
					
					loading = true;
					MainActivity activity = (MainActivity) getActivity();	
					activity.setSupportProgressBarIndeterminateVisibility(true);

					// Passing the cached instance is what lets onPlaying recognise this stream
					// later.
					player.play(getSong());
					playButton.setImageResource(R.drawable.ic_action_playback_pause_gold); //and then we'll change the button
					
				}
			
			}
        	
        });
        
        return rootView;
    }
    
    /**
     * Check if the player's current song is the live stream, whose
     * "episodeId" extra is 0.
     */
    private boolean nowPlayingThisTrack() {
    	
    	boolean isPlaying = false;
    	
    	if ( player.nowPlaying() != null ) {
    		// StreamSong returns an empty Bundle, so getInt falls back to its default of 0; any
    		// song without this key also reads as the stream.
    		int episodeId = player.nowPlaying().getExtra().getInt(Constants.EX_EPISODE_NUMBER);
    		if ( episodeId == 0 ) isPlaying = true;
    	}
    	
    	return isPlaying;
    }

	@Override
	public void onStopped() {
		playButton.setImageResource(R.drawable.ic_action_playback_play_gold);
	}

	@Override
	public void onLoading(Song song) {
	
	}

	@Override
	public void onPaused(Song song) {
		playButton.setImageResource(R.drawable.ic_action_playback_play_gold);
	}

	@Override
	public void onPlaying(Song song, int pos) {
		
		// StreamSong does not override equals, so this is an identity check against the cached
		// instance, and callbacks for other songs are ignored.
		if ( getSong().equals(player.nowPlaying()) ) {
		
			// getActivity can be null when the callback arrives while the fragment is detached.
			if (loading && getActivity() != null) {
				
				MainActivity activity = (MainActivity) getActivity();
				activity.setSupportProgressBarIndeterminateVisibility(false);
				
				//Don't stop loading more than once
				loading = false;
			}
			
			checkPlayButton();
		
		}
	}

	@Override
	public void onStreaming(Song song) {
			
	}
	
	
	
	private Song getSong() {
		
		if (song == null) {
			song = new StreamSong();
		}
		
		return song;
	}
	
	private class StreamSong implements Song {
		
		@Override
		public String getTitle() {
			return Constants.NO_AGENDROID;
		}

		@Override
		public String getArtist() {
			return Constants.STREAM_TITLE;
		}

		@Override
		public String getAlbumTitle() {
			return null;
		}

		@Override
		public Uri getAlbumArt() {		
			// Builds a resource URI from the package name and the drawable's numeric id.
			return Uri.parse("android.resource://" + Constants.PACKAGE_NAME + "/drawable/" + R.drawable.stream_cover_art);
		}

		@Override
		public Uri getUri() {
			return Uri.parse(Constants.STREAM_URL);
		}

		@Override
		public Bundle getExtra() {
			// Empty extras make nowPlayingThisTrack treat this song as episode 0.
			return Bundle.EMPTY;
		}
		
	}
	
}
