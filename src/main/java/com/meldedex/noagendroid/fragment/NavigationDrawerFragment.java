/*
 * Builds the drawer list from two resource arrays, one for row labels and one for header positions
 * that cannot be selected, and reports choices to the host through NavigationDrawerCallbacks. The
 * host must implement that interface and call setUp, which wires an ActionBarDrawerToggle to the
 * DrawerLayout. mCurrentSelectedPosition is the shared state: selectItem sets it,
 * onSaveInstanceState stores it, onCreate restores it, and the toggle's onDrawerClosed passes it
 * to the host.
 */
package com.meldedex.noagendroid.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldedex.noagendroid.R;

import java.util.Arrays;

/**
 * The navigation drawer: one row per drawer position, the section headers among them select
 * nothing. A choice is reported at once and again once the drawer has closed.
 */
public class NavigationDrawerFragment extends Fragment {

	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * Implemented by the activity that holds the drawer.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);

		void onNavigationDrawerClosed(int position);
	}

	/**
	 * Null after onDetach, so every use is guarded.
	 */
	private NavigationDrawerCallbacks mCallbacks;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;
	private int mCurrentSelectedPosition = 0;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the activity does not implement
		// NavigationDrawerCallbacks.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The drawer toggle takes the action bar's home button.
		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			// Restores the row chosen before recreation; with no saved state, row 0 is selected.
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
		}
		// The drawer is still closed here, so the first section opens right away.
		selectItem(mCurrentSelectedPosition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Headers are looked up with Arrays.binarySearch, so the array must be sorted ascending.
		// For example, with headers {0, 4}, position 4 is found at index 1 and is disabled, while
		// position 2 gives a negative insertion point and stays enabled. Disabled header rows are
		// drawn in naGold.
		final int[] headers = getResources().getIntArray(R.array.drawer_headers);
		mDrawerListView = new ListView(getActivity());
		mDrawerListView.setBackgroundColor(getResources().getColor(R.color.naDkGrey));
		mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1,
				android.R.id.text1, getResources().getStringArray(R.array.drawer_items)) {
			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}

			@Override
			public boolean isEnabled(int position) {
				return Arrays.binarySearch(headers, position) < 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				row.setTextColor(getResources().getColor(isEnabled(position) ? android.R.color.white : R.color.naGold));
				return row;
			}
		});
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		// selectItem ran in onCreate before this list existed and skipped the check mark; this
		// line applies it now.
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		return mDrawerListView;
	}

	public boolean isDrawerOpen() {
		// Returns false until setUp has run, because mDrawerLayout is still null; the selectItem
		// call in onCreate depends on this.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Hooks the drawer to the action bar's toggle.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// fragmentId names the drawer's container in the activity layout; this view is the one
		// opened, closed and queried.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// isAdded guards against the close animation ending after the fragment has left
				// its activity, when getActivity would return null.
				if (isAdded()) {
					// Asks the activity to rebuild its options menu for the new drawer state.
					getActivity().supportInvalidateOptionsMenu();
					if (mCallbacks != null) {
						mCallbacks.onNavigationDrawerClosed(mCurrentSelectedPosition);
					}
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (isAdded()) {
					getActivity().supportInvalidateOptionsMenu();
				}
			}
		};
		// syncState is posted so it runs after the DrawerLayout has settled, which lets the
		// indicator match the actual open or closed drawer.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	private void selectItem(int position) {
		mCurrentSelectedPosition = position;
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position, true);
		}
		// The open state is read before the selection callback, so the branch below acts on the
		// drawer as it was when the row was clicked.
		boolean open = isDrawerOpen();
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
		// Closing an open drawer triggers the toggle's onDrawerClosed, which reports the close. A
		// drawer that is already closed fires no such event, so the close is reported here
		// directly.
		if (open) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		} else if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerClosed(position);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
	}

	private ActionBar getActionBar() {
		return ((ActionBarActivity) getActivity()).getSupportActionBar();
	}
}
