/*
 * Builds a collapsible card for one note container, laid out like the link card: a title bar shows
 * or hides a list of headline rows, or an empty message appears when there are no notes. A
 * headline row is either a full note or a pin with no text. A full note opens NoteContentActivity
 * with the note's id and the container's episode id. A pin opens its first link in an outside
 * viewer. The constructor marks pins by color, underline and a visible icon, and
 * HeadlineClickListener repeats the same text-null test to choose what a tap does.
 */
package com.meldedex.noagendroid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldedex.noagendroid.R;
import com.meldedex.noagendroid.activity.NoteContentActivity;
import com.meldedex.noagendroid.model.shownotes.NoteContainer;
import com.meldedex.noagendroid.model.shownotes.NoteContent;
import com.meldedex.noagendroid.util.Constants;

import java.util.ArrayList;
import java.util.Locale;

public class NoteContainerView extends LinearLayout {
	
	/*********************************************************************
	 * Fields
	 ********************************************************************/
	
	private LinearLayout dropdown;
	/**
	 * May be null, which gives the "**NULL**" title and the empty message; when notes exist it is
	 * non-null and supplies episodeId to HeadlineClickListener.
	 */
	private NoteContainer container;
	private ImageButton expandButton;
	private boolean isPin;
	
	private Animation expandRotation;
	private Animation collapseRotation;
	private Animation expandSlideDown;
	private Animation collapseSlideUp;

	/*********************************************************************
	 * Constructors
	 ********************************************************************/
	
	public NoteContainerView(Context context, NoteContainer c) {
		super(context);
		container = c;
		setOrientation(VERTICAL);
		// The context must be an Activity; any other Context fails this cast.
		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		CategoryClickListener catClickListener = new CategoryClickListener();
		/**
		 * First inflate the image and title and and clickable button
		 */
		View titleBarLayout = inflater.inflate(R.layout.listview_notecontainer_title, this, false);
		titleBarLayout.setOnClickListener(catClickListener);

		TextView cardCategory = (TextView) titleBarLayout.findViewById(R.id.cardTitle);
		cardCategory.setText(container == null ? "**NULL**" : Html.fromHtml(container.name.toUpperCase(Locale.ENGLISH)));
		cardCategory.setOnClickListener(catClickListener);
		expandButton = (ImageButton) titleBarLayout.findViewById(R.id.cardExpandButton);
		expandButton.setOnClickListener(catClickListener);
		
		addView(titleBarLayout);
		
		/**
		 * Now add the actual individual tiles
		 */
		ArrayList<NoteContent> notes = new ArrayList<NoteContent>();
		if (container != null) {
			notes = container.articleLines;
		}
		
		// When notes are present the list starts hidden and the empty message is never added; when
		// there are none, dropdown stays null.
		if (!notes.isEmpty()) {
			dropdown = new LinearLayout(context);
			dropdown.setOrientation(VERTICAL);
			dropdown.setVisibility(View.GONE);
			/**
			 * Add a separator
			 */
			View titleSeparator = inflater.inflate(R.layout.listview_notecontainer_title_separator, dropdown, false);
			dropdown.addView(titleSeparator);
			/**
			 * Add the individual tiles 
			 */
			boolean firstRowAdded = false;
			for (NoteContent shownote : notes) {
				// Separators are placed only between headlines, never before the first or after
				// the last.
				if (firstRowAdded) {
					/**
					 * Add a separator
					 */
					View separator = inflater.inflate(R.layout.listview_notecontainer_headline_separator, dropdown, false);
					dropdown.addView(separator);
				}
				View headlineView = inflater.inflate(R.layout.listview_notecontainer_headline, dropdown, false);
				TextView headline = (TextView) headlineView.findViewById(R.id.listview_notecontainer_headline_textview);
				
				/**
				 * A note without text is a pin that opens its first link
				 */
				if (shownote.text == null) {
					// A pin must have a non-null links list, because size() is called on it here
					// and isEmpty() in the click listener.
					isPin = true;
					// Pins with a link are cyan and underlined; pins without a link are grey, and
					// tapping them does nothing.
					if (shownote.links.size() > 0) {
						headline.setTextColor(getResources().getColor(R.color.naCyan));
						headline.setPaintFlags(headline.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					} else {
						headline.setTextColor(getResources().getColor(R.color.ltGrey));
					}
					// Only pins get the icon made visible; note rows leave it as the layout
					// inflated it.
					headlineView.findViewById(R.id.listview_notecontainer_headline_icon).setVisibility(View.VISIBLE);
				}
				// Every row gets a listener, including pins without links.
				headlineView.setOnClickListener(new HeadlineClickListener(shownote));
				// The title is parsed as HTML, so entities and simple tags render instead of
				// showing as raw text.
				headline.setText(Html.fromHtml(shownote.title));
				dropdown.addView(headlineView);
				firstRowAdded = true;
			}
			addView(dropdown);
		} else {
			/**
			 * Show the empty message if there are no notes
			 */
			final View noShownotesMessage = inflater.inflate(R.layout.listview_notecontainer_empty, this, false);
			addView(noShownotesMessage);
		}
		
		expandRotation = AnimationUtils.loadAnimation(getContext(), R.anim.button_rotate_open);
		collapseRotation = AnimationUtils.loadAnimation(getContext(), R.anim.button_rotate_close);
		expandSlideDown = AnimationUtils.loadAnimation(getContext(), R.anim.card_slide_down);
		collapseSlideUp = AnimationUtils.loadAnimation(getContext(), R.anim.card_slide_up);
	}
	
	/*********************************************************************
	 * Inner Classes
	 ********************************************************************/
	
	private class HeadlineClickListener implements OnClickListener {
		private NoteContent noteContent;
		
		public HeadlineClickListener(NoteContent shownote) {
			noteContent = shownote;
		}
		
		@Override
		public void onClick(View v) {
			// This is the same test as in the constructor, so a row's look and its tap action stay
			// in step.
			if (noteContent.text == null) {
				if (!noteContent.links.isEmpty()) {
					// Only the first link is opened; any further links on the pin cannot be
					// reached from this row.
					Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(noteContent.links.get(0).url));
					getContext().startActivity(i);
				}
			} else {
				Intent noteContentIntent = new Intent(getContext(), NoteContentActivity.class);
				// The extras go under TAG_ARTICLE_ID and TAG_EPISODE_NUMBER, so they can be read
				// back only under those keys, not under EX_EPISODE_NUMBER.
				noteContentIntent.putExtra(Constants.TAG_ARTICLE_ID, noteContent.id);
				noteContentIntent.putExtra(Constants.TAG_EPISODE_NUMBER, container.episodeId);
				getContext().startActivity(noteContentIntent);
			}
		}
	}

	private class CategoryClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (dropdown != null) {
				// Expanding rotates the button, shows the list and slides it down; collapsing only
				// rotates the button and hides the list at once.
				if (dropdown.getVisibility() == View.GONE) {
					expandButton.startAnimation(expandRotation);
					dropdown.setVisibility(View.VISIBLE);
					dropdown.startAnimation(expandSlideDown);
				} else {
					expandButton.startAnimation(collapseRotation);
					dropdown.setVisibility(View.GONE);
				}
				drawableStateChanged();
			}
		}
	}


}
