/*
 * A list fragment whose rows come from a JingleAdapter. On attach it reports its section number to
 * the hosting MainActivity, it builds the adapter once the activity exists, and it passes onPause
 * on to that adapter.
 */
package com.meldedex.noagendroid.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.meldedex.noagendroid.activity.MainActivity;
import com.meldedex.noagendroid.adapter.JingleAdapter;
import com.meldedex.noagendroid.util.Constants;

/**
 * A button per jingle in the assets. Leaving the section stops every jingle.
 */
public class JinglesFragment extends ListFragment {

    private JingleAdapter adapter;

    /**
     * The section number travels in the arguments bundle so it survives recreation of the
     * fragment; onAttach reads it back from there.
     */
    public static JinglesFragment newInstance(int sectionNumber) {
        JinglesFragment fragment = new JinglesFragment();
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new JingleAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The adapter is never null here, because onActivityCreated always runs before onPause.
        adapter.onPause();
    }
}
