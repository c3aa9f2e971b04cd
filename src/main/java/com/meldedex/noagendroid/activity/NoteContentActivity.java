/*
 * Shows one shownotes article, looked up in the Episodes singleton by the UUID passed in or saved
 * across re-creation, with its title and body rendered from HTML and their links clickable. When
 * the article has links, an options submenu lists them by title, and choosing one opens its URL in
 * another app. The up button builds an intent for EpisodeActivity with the episode number and
 * title and starts it in a fresh task.
 */
package com.meldedex.noagendroid.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.meldedex.noagendroid.R;
import com.meldedex.noagendroid.model.shownotes.Episodes;
import com.meldedex.noagendroid.model.shownotes.Link;
import com.meldedex.noagendroid.model.shownotes.NoteContent;
import com.meldedex.noagendroid.util.Constants;

import java.util.ArrayList;
import java.util.UUID;

public class NoteContentActivity extends ActionBarActivity {

	private TextView headlineTextView, contentTextView;
	/**
	 * Episode number used for the title, the saved state and up navigation; it defaults to 0 when
	 * the intent lacks it.
	 */
	private int episodeId;
	private NoteContent noteContent;
	private UUID articleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note_content);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			episodeId = getIntent().getIntExtra(Constants.TAG_EPISODE_NUMBER, 0);
			articleId = (UUID) getIntent().getSerializableExtra(Constants.TAG_ARTICLE_ID);
		}
		else {
			episodeId = savedInstanceState.getInt(Constants.TAG_EPISODE_NUMBER);
			articleId = (UUID) savedInstanceState.getSerializable(Constants.TAG_ARTICLE_ID);
		}

		// Looked up by UUID in the singleton, which must already hold the article.
		noteContent = Episodes.instance().getArticle(articleId);

		getSupportActionBar().setTitle("Episode " + episodeId);
		headlineTextView = (TextView) findViewById(R.id.activity_notecontent_title);
		contentTextView = (TextView) findViewById(R.id.activity_notecontent_text);
		
		headlineTextView.setText(Html.fromHtml(noteContent.title));
		// LinkMovementMethod makes the anchors produced by Html.fromHtml respond to taps.
		headlineTextView.setMovementMethod(LinkMovementMethod.getInstance());
		contentTextView.setText(Html.fromHtml(noteContent.text));
		contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ArrayList<Link> links = noteContent.links;
		// No menu is inflated for an article without links.
		if (links.size() > 0 ) {
			getMenuInflater().inflate(R.menu.note_content, menu);
			
			// The first item of the note_content menu holds the submenu; each link gets its index
			// as item id, e.g. the third link gets id 2, which onOptionsItemSelected turns back
			// into links.get(2).
			MenuItem linksMenu = menu.getItem(0);
			for (int i = 0; i < links.size(); i++) {
				Link link = links.get(i);
				// Group 33 marks link items
				linksMenu.getSubMenu().add(33, i, 0, link.title);
			}
		}
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both values are read back in onCreate.
		outState.putSerializable(Constants.TAG_ARTICLE_ID, articleId);
		outState.putInt(Constants.TAG_EPISODE_NUMBER, episodeId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Handle "up" press
		if (item.getItemId() == android.R.id.home) {
			// Navigate up to the episode activity in a fresh task
			Intent episodeIntent = new Intent(this, EpisodeActivity.class);
			episodeIntent.putExtra(Constants.TAG_EPISODE_NUMBER, episodeId);
			// The title comes from the feed item stored for this episode number.
			episodeIntent.putExtra(Constants.TAG_EPISODE_NAME, Episodes.instance().getEpisodeInfo(episodeId).getTitle());
			// NEW_TASK together with CLEAR_TASK clears the current task, so the episode screen
			// starts as the root of a new task.
			episodeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
					Intent.FLAG_ACTIVITY_CLEAR_TASK);

			NavUtils.navigateUpTo(this, episodeIntent);
			handled = true;
		}
		else if (item.getGroupId() == 33) {
			// handle link
			Link link = noteContent.links.get(item.getItemId());
			// Opens the link's URL in whichever app handles ACTION_VIEW for it.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link.url));
			startActivity(i);
			handled = true;
		}
		else {
			// Handle settings or any other menu item press
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
