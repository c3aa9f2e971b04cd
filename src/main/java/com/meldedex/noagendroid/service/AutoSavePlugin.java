/*
 * Saves the playback position of the current episode to SharedPreferences, keyed by its episode
 * number, on a repeating Handler task while audio plays. The task stops on pause, stop or a song
 * change, and the position is reset to 0 when a song finishes. The live stream, which has episode
 * number 0, is never saved.
 */
package com.meldedex.noagendroid.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.meldedex.noagendroid.util.Constants;
import com.meldedex.noagendroid.util.Helper;

import org.prx.playerhater.Song;
import org.prx.playerhater.plugins.AbstractPlugin;

public class AutoSavePlugin extends AbstractPlugin {
	private SharedPreferences.Editor prefsEditor;
	private int currentEpisodeId;
	private boolean liveStream;
	private boolean autosaveRunning=false;
	private Handler osHandler;
	
	/**
	 * Reposts itself after each save, so it keeps running until stopAutoSave removes it from the
	 * handler.
	 */
	private Runnable autoSaveTask = new Runnable() {
		public void run() {
			saveTrackPosition();

			// Run this again in 15 seconds
			osHandler.postDelayed(this, Constants.AUTOSAVE_INTERVAL_SEC * 1000);
		}
	};
	
	public AutoSavePlugin () {
		osHandler = Helper.getHandler();
	}
	
	@Override
	public void onSongChanged(Song song) {
		super.onSongChanged(song);
		if (song != null) {
			// Bundle.getInt gives 0 when the extra is absent, so a song without an episode number
			// is treated as the live stream.
			currentEpisodeId = song.getExtra().getInt(Constants.EX_EPISODE_NUMBER);
			liveStream = currentEpisodeId == 0;
			// Cancels any loop left from the previous song; the next start or resume begins a new
			// one.
			stopAutoSave();
		}
	}

	@Override
	public void onSongFinished(Song song, int index) {
		if(!liveStream) {
			this.stopAutoSave();
			// A finished episode restarts from the beginning next time, since its stored position
			// is set to 0.
			clearSavedTrackPosition();
		}
		super.onSongFinished(song, index);
	}

	@Override
	public void onAudioStarted() {
		if(!liveStream) {
			startAutoSave();
		}
		super.onAudioStarted();
	}

	@Override
	public void onAudioResumed() {
		if(!liveStream) {
			startAutoSave();
		}
		super.onAudioResumed();
	}

	@Override
	public void onAudioStopped() {
		if(!liveStream) {
			stopAutoSave();
		}
		super.onAudioStopped();
	}

	@Override
	public void onAudioPaused() {
		if(!liveStream) {
			stopAutoSave();
		}
		super.onAudioPaused();
	}
	
	/**
	 * The editor is created once and reused; each save commits synchronously.
	 */
	private SharedPreferences.Editor getPrefsEditor() {
		if (prefsEditor == null) {
			SharedPreferences prefs = getContext().getSharedPreferences(Constants.PACKAGE_NAME,Context.MODE_PRIVATE);
			prefsEditor = prefs.edit();
		}
		return prefsEditor;
	}
	
	private void saveTrackPosition() {
		int position = getPlayerHater().getCurrentPosition();
		// Episode 612 is stored under the key "612".
		getPrefsEditor().putInt(String.valueOf(currentEpisodeId), position);
		getPrefsEditor().commit();
	}

	private void clearSavedTrackPosition() {
		getPrefsEditor().putInt(String.valueOf(currentEpisodeId), 0);
		getPrefsEditor().commit();
	}

	private void startAutoSave() {
		// If autosave is already running, then skip this
		// but also, don't save live stream positions
		if (!autosaveRunning && !Constants.STREAM_URL.equals(String.valueOf(currentEpisodeId))) {
			autosaveRunning = true;
			// Auto-save playback position every 15 seconds
			osHandler.postDelayed(autoSaveTask, 0);
		}
	}

	private void stopAutoSave() {
		if (autosaveRunning) {
			autosaveRunning = false;
			osHandler.removeCallbacks(autoSaveTask);
		}
	}
}
