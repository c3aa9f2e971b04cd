/*
 * Shows an episode's clips as a vertical stack of cards, or a placeholder layout when the episode
 * has none. The host calls setEpisode before the view is built, and that call pulls the clip list
 * from the shared Episodes singleton. Only the episode number goes into the saved state. After
 * recreation, onCreateView reads that number back and repeats the lookup before it inflates
 * anything.
 */
package com.meldedex.noagendroid.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.meldedex.noagendroid.R;
import com.meldedex.noagendroid.model.shownotes.Episode;
import com.meldedex.noagendroid.model.shownotes.Episodes;
import com.meldedex.noagendroid.model.shownotes.LinkContainer;
import com.meldedex.noagendroid.ui.LinkContainerView;
import com.meldedex.noagendroid.util.Constants;

import java.util.ArrayList;

public class ClipsFragment extends Fragment {

    /**
     * The number is kept only so onSaveInstanceState can write it out. The clip list itself is
     * never saved.
     */
    private int episodeId;
    private ArrayList<LinkContainer> clips;

    /**
     * Looks the episode up in the Episodes singleton and keeps a reference to its clips list. On a
     * fresh fragment this must run before onCreateView, or clips stays null and the placeholder
     * layout is shown.
     */
    public void setEpisode(int epNumber) {
        episodeId = epNumber;
        Episode episode = Episodes.instance().getEpisode(episodeId);
        clips = episode.clips;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A recreated fragment starts with empty fields, so the episode is re-read from the number
        // stored by onSaveInstanceState.
        if (savedInstanceState != null) {
            int episodeId = savedInstanceState.getInt(Constants.TAG_EPISODE_NUMBER);
            setEpisode(episodeId);
        }

        View view;

        // A null list and an empty list both fall back to the no_clips layout.
        if (clips == null || clips.isEmpty()) {
            view = inflater.inflate(R.layout.no_clips, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_clips, container, false);
            LinearLayout listLayout = (LinearLayout) view.findViewById(R.id.fragment_clips_list);

            // Add a card for each clip
            for (LinkContainer clip : clips) {
                // The card is inflated without a parent because addView below attaches it to the
                // list.
                ViewGroup card = (ViewGroup) inflater.inflate(R.layout.card_blank, null, false);

                LinearLayout cardContents = (LinearLayout) card.findViewById(R.id.card_blank_contents);
                // Each clip is rendered by a LinkContainerView placed inside the card's contents
                // area.
                cardContents.addView(new LinkContainerView(this.getActivity(), clip));

                listLayout.addView(card);
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(Constants.TAG_EPISODE_NUMBER, episodeId);
    }
}
