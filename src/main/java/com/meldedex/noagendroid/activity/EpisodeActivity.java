/*
 * Shows one episode: a player fragment above a three-page pager of shownotes, clips and credits,
 * plus action-bar items to download the episode's audio file and to reload its shownotes. The
 * episode number and name come from the launching intent or from the saved state. setupEpisode
 * then uses a cached episode when one loads, and otherwise starts a ShownotesRequest whose
 * listener fills the pager or shows an error. The SpiceManager and the download-complete receiver
 * are started in onStart and stopped in onStop. downloadMp3 records the enqueued download id,
 * which the receiver matches before rebuilding the menu so the download item disappears once the
 * file exists.
 */
package com.meldedex.noagendroid.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldedex.noagendroid.R;
import com.meldedex.noagendroid.fragment.ClipsFragment;
import com.meldedex.noagendroid.fragment.CreditsFragment;
import com.meldedex.noagendroid.fragment.EpisodePlayerFragment;
import com.meldedex.noagendroid.fragment.ShownotesFragment;
import com.meldedex.noagendroid.model.rss.Item;
import com.meldedex.noagendroid.model.shownotes.Episode;
import com.meldedex.noagendroid.model.shownotes.Episodes;
import com.meldedex.noagendroid.request.ShownotesRequest;
import com.meldedex.noagendroid.util.Constants;
import com.meldedex.noagendroid.util.Helper;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.UncachedSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;

public class EpisodeActivity extends ActionBarActivity {

	/**
	 * Must match the number of cases in the adapter's getItem and getPageTitle.
	 */
	private static final int NUM_PAGES = 3;

	private ViewPager viewPager;
	private EpisodePlayerFragment episodePlayerFragment;
	private ShownotesFragment shownotesFragment;
	private ClipsFragment clipsFragment;
	private CreditsFragment creditsFragment;
	/**
	 * Feed item for this episode from the Episodes singleton; when it is null, no album art link
	 * reaches the player and the download item neither hides nor starts a download.
	 */
	private Item episodeInfo;
	private LinearLayout progressLayout;
	private TextView errorTextView;
	private SpiceManager spiceManager = new SpiceManager(UncachedSpiceService.class);

	private String episodeName = null;
	private int episodeNumber;
	/**
	 * Holds the cached or fetched shownotes, or a placeholder carrying only the id while the
	 * request runs; the fragment getters read episode.id, so it must be set before
	 * populateViewPager.
	 */
	private Episode episode;

	private BroadcastReceiver downloadBroadcastReceiver;

	/**
	 * Id returned by DownloadManager.enqueue for the last download started here; the receiver
	 * ignores completions carrying any other id.
	 */
	private long downloadId;
	private DownloadManager dm;

	/**
	 * Lets the anonymous receiver and the inner listener name the activity for toasts and for
	 * assigning episode.
	 */
	private EpisodeActivity thisActivity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, since window features must be requested before content
		// is added.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_episode);
		// The hardware volume keys then adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A fresh launch reads the intent, where a missing number defaults to -1; a re-created
		// activity reads the values stored by onSaveInstanceState.
		if (savedInstanceState == null) {
			episodeNumber = getIntent().getIntExtra(Constants.TAG_EPISODE_NUMBER, -1);
			episodeName = getIntent().getStringExtra(Constants.TAG_EPISODE_NAME);
		}
		else {
			episodeNumber = savedInstanceState.getInt(Constants.TAG_EPISODE_NUMBER);
			episodeName = savedInstanceState.getString(Constants.TAG_EPISODE_NAME);
		}

		// For example, number 600 and name "Title" give "600 Title".
		getSupportActionBar().setTitle(episodeNumber + " " + episodeName);

		viewPager = (ViewPager) findViewById(R.id.pager);
		progressLayout = (LinearLayout) findViewById(R.id.progress);
		errorTextView = (TextView) findViewById(R.id.error);

		PagerTitleStrip titleStrip = (PagerTitleStrip) findViewById(R.id.pagerTitleStrip);
		titleStrip.setBackgroundColor(getResources().getColor(R.color.naDkGrey));

		// Created here but registered only in onStart, so completions that arrive while the
		// activity is stopped are not received.
		downloadBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// get the refid from the download manager
				long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

				// make sure it's our file
				if (referenceId == downloadId) {

					// get the download manager service
					DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
					DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
					myDownloadQuery.setFilterById(downloadId);

					// query the download manager about our download
					Cursor cursor = downloadManager.query(myDownloadQuery);
					// An empty cursor means the manager has no row for this id, and only an error
					// is logged.
					if (cursor.moveToFirst()) {

						// process download
						int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
						int status = cursor.getInt(columnIndex);
						if (DownloadManager.STATUS_SUCCESSFUL == status) { // successful
							int fileNameIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
							cursor.getString(fileNameIndex);
							// Re-runs onCreateOptionsMenu, which now finds the file in the
							// downloads folder and removes the download item.
							invalidateOptionsMenu();
						}
						else {
							Toast.makeText(thisActivity, "Download failed", Toast.LENGTH_SHORT).show();
							Log.e(Constants.LOG_TAG, "Download failed");
						}
					}
					else {
						Log.e(Constants.LOG_TAG, "Error downloading file.");
					}
					// Closed on both the found and the empty path.
					cursor.close();
				}
			}
		};

		// Uses the number resolved above, so a re-created activity loads the same episode.
		setupEpisode(episodeNumber);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides the action-bar spinner feature requested in onCreate.
		setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(Constants.TAG_EPISODE_NUMBER, episodeNumber);
		outState.putString(Constants.TAG_EPISODE_NAME, episodeName);
	}

	/**
	 * Called once from onCreate; the player fragment is installed whether or not shownotes are
	 * available yet.
	 */
	private void setupEpisode(int episodeNumber) {
		// Setup episode information
		episodeInfo = Episodes.instance().getEpisodeInfo(episodeNumber);

		// Load episode from file cache if we have one
		episode = Helper.loadEpisodeFromJson(this, episodeNumber);

		String artLink = null;
		if (episodeInfo != null) {
			artLink = episodeInfo.getAlbumArtLink();
		}
		// artLink stays null when the feed item is unknown; after a successful request the
		// listener passes the fetched art links to the player.
		episodePlayerFragment = EpisodePlayerFragment.newInstance(episodeNumber, artLink);
		getSupportFragmentManager().beginTransaction().replace(R.id.showPlayerLayout, episodePlayerFragment).commit();

		// On a cache hit the episode is registered with the singleton and the pager shown at once,
		// with no network request.
		if (episode != null) {
			Episodes.instance().putEpisode(episode);
			showProgress(false);
			populateViewPager();
		}
		else {
			// The placeholder carries only the id so the fragment getters work; the request
			// listener replaces it on success.
			episode = new Episode();
			episode.id = episodeNumber;
			performRequest();
		}
	}

	/**
	 * Displays progress bar and hides viewpager, or the reverse
	 */
	private void showProgress(boolean show) {
		showProgress(show, false);
	}

	/** Perform view adjustments based on params */
	private void showProgress(boolean show, boolean error) {
		// show=true leaves only the spinner visible; show=false with error hides the spinner and
		// shows the error text; show=false without error hides the spinner and shows the pager.
		if (show) {
			viewPager.setVisibility(View.GONE);
			progressLayout.setVisibility(View.VISIBLE);
			errorTextView.setVisibility(View.GONE);
		}
		else {
			progressLayout.setVisibility(View.GONE);
			if (error) {
				// Show error
				errorTextView.setVisibility(View.VISIBLE);
			}
			else {
				// Show episodes
				viewPager.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onStart() {
		// Requests run through the manager, and download completions reach the receiver, between
		// onStart and onStop.
		spiceManager.start(this);
		registerReceiver(downloadBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		super.onStart();
	}

	@Override
	public void onStop() {
		spiceManager.shouldStop();
		// Should the receiver not be registered, the IllegalArgumentException that
		// unregisterReceiver then throws is ignored.
		try {
			unregisterReceiver(downloadBroadcastReceiver);
		} catch (IllegalArgumentException e) {}
		super.onStop();
	}

	/** Populates shownotes for this episode */
	public void populateViewPager() {
		// Called from both the cached path and the request listener, each time with a new adapter.
		PagerAdapter pagerAdapter = new ShowDetailPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// Asks for the options menu to be rebuilt, so onCreateOptionsMenu runs again.
		supportInvalidateOptionsMenu();
	}

	/**
	 * Creates the fragment on first use and reuses it afterwards, pointing it at the current
	 * episode id on every call; the clips and credits getters work the same way.
	 */
	private ShownotesFragment getShownotesFragment() {
		if (shownotesFragment == null) {
			shownotesFragment = new ShownotesFragment();
		}
		shownotesFragment.setEpisode(episode.id);
		return shownotesFragment;
	}

	private ClipsFragment getClipsFragment() {
		if (clipsFragment == null) {
			clipsFragment = new ClipsFragment();
		}
		clipsFragment.setEpisode(episode.id);
		return clipsFragment;
	}

	private CreditsFragment getCreditsFragment() {
		if (creditsFragment == null) {
			creditsFragment = new CreditsFragment();
		}
		creditsFragment.setEpisode(episode.id);
		return creditsFragment;
	}

	/**
	 * Pager adapter for the shownotes, clips and credits pages, in sequence.
	 */
	private class ShowDetailPagerAdapter extends FragmentStatePagerAdapter {
		public ShowDetailPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// Position 0 is shownotes, 1 clips and 2 credits; getPageTitle follows the same order.
			switch (position) {
			case 0:
				fragment = getShownotesFragment();
				break;
			case 1:
				fragment = getClipsFragment();
				break;
			case 2:
				fragment = getCreditsFragment();
				break;

			}
			return fragment;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;
			switch (position) {
			case 0:
				title = getString(R.string.pager_title_shownotes);
				break;
			case 1:
				title = getString(R.string.pager_title_clips);
				break;
			case 2:
				title = getString(R.string.pager_title_credits);
				break;
			}
			return title;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.episode, menu);

		// Nothing is removed when the feed item or its URL is missing or storage is not mounted,
		// so the download item stays.
		if (null != episodeInfo && null != episodeInfo.enclosure.url) {
			// The name is the text after the last slash, e.g. "a/b/ep600.mp3" gives "ep600.mp3";
			// with no slash lastIndexOf returns -1, so the whole URL is used.
			String mp3Name = episodeInfo.enclosure.url.substring(episodeInfo.enclosure.url.lastIndexOf('/') + 1);
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				File mp3 = new File(downloadsFolder, mp3Name);
				// Hide option if we've already downloaded this file
				if (mp3.exists()) {
					// The file checked has the same name and folder that downloadMp3 writes to.
					menu.removeItem(R.id.episode_download);
				}
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the two items handled here; any other item goes to the superclass,
		// whose result is returned.
		boolean retVal = true;
		switch (item.getItemId()) {
		case R.id.episode_download:
			downloadMp3();
			break;
		case R.id.episode_refresh:
			refreshEpisode();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	private void refreshEpisode() {
		// The file is named after the episode id, e.g. episode 600 uses "600.json" in the app's
		// files directory; the new request shows the spinner while it runs.
		File cacheFile = new File(getFilesDir(), episode.id + ".json");
		cacheFile.delete();
		performRequest();
	}

	public void downloadMp3() {
		// A toast appears when storage is not mounted; when the episode, feed item or URL is
		// missing, nothing happens.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// External storage not available
			Toast.makeText(thisActivity, "Can't download, External Media not available", Toast.LENGTH_SHORT).show();
		}
		else if (null != episode && null != episodeInfo && null != episodeInfo.enclosure.url) {

			String mp3Name = episodeInfo.enclosure.url.substring(episodeInfo.enclosure.url.lastIndexOf('/') + 1);
			File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

			// mp3Name already has no slash in it, so this second substring leaves it unchanged.
			Toast.makeText(thisActivity, "Downloading " + mp3Name.substring(mp3Name.lastIndexOf("/") + 1) + "...",
					Toast.LENGTH_SHORT).show();

			// Set up the Download Manager
			dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

			// Set up the request
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(episodeInfo.enclosure.url));
			request.setTitle(mp3Name);
			// The download notification shows the full source URL as its description.
			request.setDescription(episodeInfo.enclosure.url);
			// save the file in the public "Downloads" folder
			request.setDestinationUri(Uri.fromFile(new File(downloadsFolder, mp3Name)));

			// Overwrites any earlier id, so only the most recent download is matched by the
			// receiver.
			downloadId = dm.enqueue(request);
		}
	}

	/*
	 * Custom request listeners
	 */

	private class ShownotesRequestListener implements RequestListener<Episode> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// The error text is set before showProgress makes it visible.
			Log.e(Constants.LOG_TAG, "ShownotesRequest failure", spiceException);
			errorTextView.setText(getResources().getString(R.string.error_shownotes));
			showProgress(false, true);
		}

		@Override
		public void onRequestSuccess(Episode resultEpisode) {
			// Replaces the placeholder so the fragment getters and later refreshes use the fetched
			// episode.
			thisActivity.episode = resultEpisode;
			Episodes.instance().putEpisode(resultEpisode);
			showProgress(false);
			// Runs after episode is assigned, because the pages read episode.id.
			populateViewPager();
			// Update episode player
			episodePlayerFragment.refreshArt(resultEpisode.albumArtLink, resultEpisode.largeAlbumArtLink);
		}
	}

	/*
	 * Private helper methods
	 */

	/** Launches the shownotes request */
	private void performRequest() {
		// Show progress indicator
		showProgress(true);

		// episodeInfo is passed as is, and may be null.
		ShownotesRequest request = new ShownotesRequest(this, episodeInfo);
		// The listener receives either the parsed Episode or a SpiceException.
		spiceManager.execute(request, Constants.PACKAGE_NAME, -1L, new ShownotesRequestListener());
	}
}
