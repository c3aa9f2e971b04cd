/*
 * Fetches a GoogleCalendar through a RoboSpice SpiceManager and hands its feed entries to a
 * GoogleCalendarEntryAdapter. The manager is started in onStart and told to stop in onStop. The
 * request is issued from onActivityCreated, after onCreateView has found the progress and error
 * views. The result is cached under the key "calendar". The listener then switches between
 * spinner, list and error through showProgress.
 */
package com.meldedex.noagendroid.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldedex.noagendroid.R;
import com.meldedex.noagendroid.activity.MainActivity;
import com.meldedex.noagendroid.adapter.GoogleCalendarEntryAdapter;
import com.meldedex.noagendroid.model.calendar.GoogleCalendar;
import com.meldedex.noagendroid.request.LiveStreamInfoRequest;
import com.meldedex.noagendroid.util.Constants;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * The live stream's upcoming calendar events, grouped by day.
 */
public class LiveStreamInfoFragment extends ListFragment {

    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    private GoogleCalendarEntryAdapter adapter;

    private View progressLayout;
    private View errorView;

    public static LiveStreamInfoFragment newInstance(int sectionNumber) {
        LiveStreamInfoFragment fragment = new LiveStreamInfoFragment();
        Bundle args = new Bundle();
        args.putInt(Constants.ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(getArguments().getInt(Constants.ARG_SECTION_NUMBER));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_stream_info, container, false);
        // showProgress reads these two fields, so it must not run before onCreateView has stored
        // them.
        progressLayout = view.findViewById(R.id.progress);
        errorView = view.findViewById(R.id.error);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new GoogleCalendarEntryAdapter(getActivity());
        setListAdapter(adapter);
        performRequest();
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

    private void performRequest() {
        showProgress(true, false);
        // The constant counts minutes and is multiplied by 60000 ms per minute, so a value of 30
        // gives 1,800,000 ms. The L suffix makes the product a long, so large values cannot
        // overflow an int.
        long cacheTime = 60000L * Constants.STREAM_CALENDAR_CACHE_EXPIRY;
        spiceManager.execute(new LiveStreamInfoRequest(), "calendar", cacheTime, new CalendarRequestListener());
    }

    /**
     * The flags give three states: (true, false) shows the spinner only, (false, false) the list
     * only, and (false, true) the error only. The list is hidden whenever either flag is set.
     */
    private void showProgress(boolean show, boolean error) {
        progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        getListView().setVisibility(show || error ? View.GONE : View.VISIBLE);
        errorView.setVisibility(error ? View.VISIBLE : View.GONE);
    }

    private class CalendarRequestListener implements RequestListener<GoogleCalendar> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Log.e(Constants.LOG_TAG, "Calendar failure", spiceException);
            showProgress(false, true);
        }

        @Override
        public void onRequestSuccess(GoogleCalendar result) {
            // The entries go to the adapter before the list is made visible, so the list never
            // shows up empty after a success.
            adapter.updateEntries(result.feed.entries);
            showProgress(false, false);
        }
    }
}
