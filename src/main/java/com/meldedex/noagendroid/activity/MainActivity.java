package com.meldedex.noagendroid.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.meldedex.noagendroid.R;
import com.meldedex.noagendroid.fragment.EpisodeListFragment;
import com.meldedex.noagendroid.fragment.JinglesFragment;
import com.meldedex.noagendroid.fragment.LiveStreamInfoFragment;
import com.meldedex.noagendroid.fragment.LiveStreamPlayerFragment;
import com.meldedex.noagendroid.fragment.NavigationDrawerFragment;
import com.meldedex.noagendroid.util.Constants;

/**
 * Drawer positions 0 to 2 swap in-app fragments into container0 and container1; the web positions
 * open a page in a browser.
 */
public class MainActivity extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * These values are drawer positions and must follow the drawer's item order.
	 */
	private static final int PAGE_EPISODES = 0;
	private static final int PAGE_LIVE_STREAM = 1;
	private static final int PAGE_JINGLES = 2;
	private static final int PAGE_DONATE = 4;
	private static final int PAGE_NANATION = 5;
	private static final int PAGE_NANEWS = 6;
	private static final int PAGE_NAART = 7;
	private static final int PAGE_GPLUS = 9;
	private static final int PAGE_AC_TWITTER = 10;
	private static final int PAGE_JCD_TWITTER = 11;

	/**
	 * Used to store the last screen title. For use in
	 * {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;

	private Fragment fragment0, fragment1;

	// Keep track of old fragments so we can destroy their state
	private int currentPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
	}

	@Override
	protected void onResume() {
		super.onResume();
		setSupportProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Selection only removes the current fragments; the new ones are added in
	 * onNavigationDrawerClosed. Web positions leave the content and currentPage untouched.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		switch (position) {
		// Switch for website pages
		case PAGE_DONATE:
			launchUrl(Constants.DONATE_URL);
			break;
		case PAGE_NANATION:
			launchUrl(Constants.NANATION_URL);
			break;
		case PAGE_NANEWS:
			launchUrl(Constants.NANEWS_URL);
			break;
		case PAGE_NAART:
			launchUrl(Constants.NAART_URL);
			break;
		case PAGE_GPLUS:
			launchUrl(Constants.GPLUS_URL);
			break;
		case PAGE_AC_TWITTER:
			launchUrl(Constants.AC_TWITTER_URL);
			break;
		case PAGE_JCD_TWITTER:
			launchUrl(Constants.JCD_TWITTER_URL);
			break;

		default:
			// Reselecting the current page keeps its fragments.
			if (currentPage != position) {
				// About to switch pages, trigger unloading the fragments
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction tx = fragmentManager.beginTransaction();
				if (fragment0 != null) {
					tx = tx.remove(fragment0);
				}
				if (fragment1 != null) {
					tx = tx.remove(fragment1);
				}
				tx.commit();
				// Need to update title because removing fragments wipes that
				// Can't get title from a fragment
				mTitle = Constants.NO_AGENDROID;
				restoreActionBar();
			}
			break;
		}
	}

	// Called when drawer closed, that's when we actually do stuff
	@Override
	public void onNavigationDrawerClosed(int position) {
		// Switch for activities within our application
		if (position <= PAGE_JINGLES) {
			currentPage = position;

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction tx = fragmentManager.beginTransaction();
			switch (position) {
			case PAGE_LIVE_STREAM:
				fragment0 = LiveStreamPlayerFragment.newInstance(position);
				fragment1 = LiveStreamInfoFragment.newInstance(position);
				tx = tx.replace(R.id.container0, fragment0);
				tx.replace(R.id.container1, fragment1).commit();
				break;
			case PAGE_JINGLES:
				fragment1 = JinglesFragment.newInstance(position);
				tx.replace(R.id.container1, fragment1).commit();
				break;
			case PAGE_EPISODES:
				fragment1 = EpisodeListFragment.newInstance(position);
				tx.replace(R.id.container1, fragment1).commit();
				break;
			}
		}

	}

	/**
	 * Numbers outside the three pages keep the previous title but still reapply it.
	 */
	public void onSectionAttached(int number) {
		switch (number) {
		case PAGE_EPISODES:
			mTitle = getString(R.string.title_episodes);
			break;
		case PAGE_LIVE_STREAM:
			mTitle = getString(R.string.title_live_stream);
			break;
		case PAGE_JINGLES:
			mTitle = getString(R.string.title_jingles);
			break;
		}
		restoreActionBar();
	}

	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(mTitle);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh item exists only on the episodes page.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			switch (currentPage) {
			case PAGE_EPISODES:
				getMenuInflater().inflate(R.menu.episode_list, menu);
				break;
			}

			restoreActionBar();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case R.id.episode_list_refresh:
			// The cast relies on the refresh item being inflated only while currentPage is
			// PAGE_EPISODES, when fragment1 is the episode list.
			EpisodeListFragment listFragment = (EpisodeListFragment) fragment1;
			listFragment.performRequest(true);
			break;
		case R.id.action_settings:
			Intent aboutActivityIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutActivityIntent);
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	private void launchUrl(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

}
