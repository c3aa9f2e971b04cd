/*
 * Shows an episode's credits as HTML with tappable links. It follows the same pattern as the clips
 * screen: setEpisode fetches the Episode from the Episodes singleton and keeps its credits, only
 * the episode number is saved, and the lookup is repeated on recreation before the text is set.
 */
package com.meldedex.noagendroid.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldedex.noagendroid.R;
import com.meldedex.noagendroid.model.shownotes.Episode;
import com.meldedex.noagendroid.model.shownotes.Episodes;
import com.meldedex.noagendroid.model.shownotes.NoteContent;
import com.meldedex.noagendroid.util.Constants;

public class CreditsFragment extends Fragment {

    private int episodeId;
    private NoteContent credits;

    /**
     * Keeps the number for the saved state and the credits object for onCreateView. On a fresh
     * fragment this must be called before the view is created.
     */
    public void setEpisode(int epNumber) {
        episodeId = epNumber;
        Episode episode = Episodes.instance().getEpisode(episodeId);
        credits = episode.credits;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Fields are empty after recreation, so the episode is looked up again from the saved
            // number.
            int episodeId = savedInstanceState.getInt(Constants.TAG_EPISODE_NUMBER);
            setEpisode(episodeId);
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_credits, container, false);
        TextView creditsText = (TextView) rootView.findViewById(R.id.fragment_credits_textview);

        // When the credits carry no text, the TextView keeps whatever the layout gave it.
        if (credits.text != null)
            creditsText.setText(Html.fromHtml(credits.text));

        // Without LinkMovementMethod, the links produced by Html.fromHtml would render but not
        // respond to taps.
        creditsText.setMovementMethod(LinkMovementMethod.getInstance());

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(Constants.TAG_EPISODE_NUMBER, episodeId);
    }
}
