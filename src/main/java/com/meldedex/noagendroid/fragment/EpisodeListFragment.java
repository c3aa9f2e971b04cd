/*
 * Lists episodes from the episode RSS feed and opens EpisodeActivity for the one tapped.
 * onCreateView captures the progress and list layouts, and onActivityCreated attaches the adapter
 * and calls performRequest(false). performRequest reads the feed stored on disk when there is no
 * network, or runs a RoboSpice EpisodeFeedRequest when there is. Both paths put the items into the
 * Episodes singleton and the adapter, then swap the progress layout back for the list. The
 * SpiceManager is started in onStart and told to stop in onStop.
 */
package com.meldedex.noagendroid.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.meldedex.noagendroid.R;
import com.meldedex.noagendroid.activity.EpisodeActivity;
import com.meldedex.noagendroid.activity.MainActivity;
import com.meldedex.noagendroid.adapter.EpisodeAdapter;
import com.meldedex.noagendroid.model.rss.Item;
import com.meldedex.noagendroid.model.rss.Rss;
import com.meldedex.noagendroid.model.shownotes.Episodes;
import com.meldedex.noagendroid.request.EpisodeFeedRequest;
import com.meldedex.noagendroid.util.Constants;
import com.meldedex.noagendroid.util.Helper;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.XmlSpringAndroidSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;

public class EpisodeListFragment extends ListFragment {

    /**
     * Runs the feed request through XmlSpringAndroidSpiceService. Its lifetime follows onStart and
     * onStop.
     */
    private SpiceManager spiceManager = new SpiceManager(XmlSpringAndroidSpiceService.class);
    private EpisodeAdapter adapter;

    LinearLayout progressLayout;
    LinearLayout listLayout;

    /**
     * The section number stored here is read back in onAttach and reported to MainActivity.
     */
    public static EpisodeListFragment newInstance(int sectionNumber) {
        EpisodeListFragment fragment = new EpisodeListFragment();
        Bundle args = new Bundle();
        args.putInt(Constants.ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The same adapter serves as the list's data source and its scroll listener.
        adapter = new EpisodeAdapter(getActivity());
        setListAdapter(adapter);
        getListView().setOnScrollListener(adapter);

        performRequest(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View listView = inflater.inflate(R.layout.fragment_episode_list, null);

        progressLayout = (LinearLayout)listView.findViewById(R.id.progress);
        listLayout = (LinearLayout)listView.findViewById(R.id.fragment_episode_list_layout);

        return listView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The row position indexes straight into the adapter. The episode number and title go to
        // EpisodeActivity as extras.
        Item episodeInfo = adapter.getItem(position);
        Intent episodeActivityIntent = new Intent(getActivity(), EpisodeActivity.class);
        episodeActivityIntent.putExtra(Constants.TAG_EPISODE_NUMBER, episodeInfo.getEpisodeNumber());
        episodeActivityIntent.putExtra(Constants.TAG_EPISODE_NAME, episodeInfo.getTitle());
        startActivity(episodeActivityIntent);
    }

    @Override
    public void onStart() {
        spiceManager.start(getActivity());
        super.onStart();
    }

    @Override
    public void onStop() {
        spiceManager.shouldStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        adapter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a MainActivity, and the arguments must have been set through
        // newInstance, or the cast or the lookup fails.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(getArguments().getInt(Constants.ARG_SECTION_NUMBER));
    }

    /**
     * Shows the progress layout, then fills the list either from disk or from the network. A
     * forced refresh deletes the stored feed file in the app's files directory and passes a cache
     * duration of -1, which RoboSpice treats as always expired, so the cached copy is not reused.
     */
    public void performRequest(boolean forceNetwork) {
        showProgress(true);

        if (forceNetwork) {
            File episodeFeed = new File(getActivity().getFilesDir(), Constants.FEED_JSON);
            episodeFeed.delete();
        }

        // Offline path: the stored feed is loaded synchronously. If it is null, the adapter keeps
        // its current entries and only the progress view is hidden.
        if (!Helper.isNetworkAvailable(getActivity())) {
            Rss feed = Helper.loadEpisodeFeed(getActivity());

            if (feed != null) {
                final Item[] episodeInfos = feed.channel.items.toArray(
                        new Item[0]);
                Episodes.instance().putAllEpisodeInfos(episodeInfos);
                adapter.updateEntries(episodeInfos);
            }

            showProgress(false);
        } else {
            // The expiry constant is in minutes. For example, a value of 30 gives 60000 × 30 =
            // 1,800,000 ms.
            long cacheTime = 60000L * Constants.EPISODE_FEED_CACHE_EXPIRY;

            if (forceNetwork) {
                cacheTime = -1L;
            }

            EpisodeFeedRequest feedRequest = new EpisodeFeedRequest(getActivity());
            // The package name is the cache key. The result comes back on
            // EpisodeFeedRequestListener.
            spiceManager.execute(feedRequest, Constants.PACKAGE_NAME, cacheTime, new EpisodeFeedRequestListener());
        }
    }

    /**
     * Makes the list and progress layouts mutually exclusive. It needs onCreateView to have
     * assigned both fields.
     */
    private void showProgress(boolean show) {
        if(show) {
            listLayout.setVisibility(View.GONE);

            progressLayout.setVisibility(View.VISIBLE);
        } else {
            progressLayout.setVisibility(View.GONE);

            listLayout.setVisibility(View.VISIBLE);
        }
    }

    private class EpisodeFeedRequestListener implements RequestListener<Rss> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // On failure the error is only logged and the progress view is hidden, so the list
            // keeps whatever it held before.
            Log.e(Constants.LOG_TAG, "Item List failure", spiceException);
            showProgress(false);
        }

        @Override
        public void onRequestSuccess(Rss result) {
            // Success mirrors the offline path: the singleton and the adapter get the same array.
            final Item[] episodeInfos = result.channel.items.toArray(
                    new Item[0]);
            Episodes.instance().putAllEpisodeInfos(episodeInfos);
            adapter.updateEntries(episodeInfos);
            showProgress(false);
        }
    }
}
