/*
 * Shows one episode's notes as a vertical list with one card per note category, or a placeholder
 * layout when there are none. The episode is looked up by id in the Episodes singleton. setEpisode
 * must be called before the view is created. The id is saved with instance state, so a recreated
 * fragment looks the episode up again.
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
import com.meldedex.noagendroid.model.shownotes.NoteContainer;
import com.meldedex.noagendroid.ui.NoteContainerView;
import com.meldedex.noagendroid.util.Constants;

import java.util.ArrayList;

public class ShownotesFragment extends Fragment {

	private ArrayList<NoteContainer> shownotes;
	private int episodeId;
	
	public void setEpisode(int id) {
		// Keeps the id for saved state and the note list for onCreateView.
		episodeId = id;
		Episode episode = Episodes.instance().getEpisode(id);
		shownotes = episode.shownotes;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// Restore the episode when the fragment is recreated
    	if ( savedInstanceState != null ) {
    		int episodeId = savedInstanceState.getInt(Constants.TAG_EPISODE_NUMBER);
    		setEpisode(episodeId); // We're going to get a new object, meaning anything set externally gets reset.
    	}
    	
    	View view;
    	
    	// Null covers a fragment shown without setEpisode, or an episode whose shownotes list is
    	// null.
    	if ( shownotes == null || shownotes.isEmpty() ) {
    		view = inflater.inflate(R.layout.no_shownotes, container, false);
    	}
    	else {    		
	    	ViewGroup group = (ViewGroup) inflater.inflate(R.layout.fragment_shownotes, container, false);
	    	view = group;
	    	LinearLayout list = (LinearLayout) group.findViewById(R.id.fragment_shownotes_list);
	    	
	        for ( NoteContainer shownoteCategory : shownotes ) {

            	// Inflated without a parent; list.addView below is what attaches the card.
            	ViewGroup card = (ViewGroup) inflater.inflate(R.layout.card_blank, null, false);	    		
            	LinearLayout cardContents = (LinearLayout) card.findViewById(R.id.card_blank_contents);	            	
            	cardContents.addView( new NoteContainerView(getActivity(), shownoteCategory) );				
            	
	            list.addView(card);
	            
	        }
	        
    	}
    	
    	return view;
        
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Saved even if setEpisode never ran, in which case it is 0.
    	outState.putInt(Constants.TAG_EPISODE_NUMBER, episodeId);
    }
}
