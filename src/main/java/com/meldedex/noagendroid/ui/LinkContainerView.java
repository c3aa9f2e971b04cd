/*
 * Builds a collapsible card for one link container: a title bar that shows or hides a list of link
 * rows, or a fixed empty message when there are no links. Each row gets its own click listener.
 * Rows whose url ends in "mp3" play through one MediaPlayer shared by every instance of this view;
 * other rows open their url with an ACTION_VIEW intent. The static player and the static icon
 * together track which row is playing, so a pause, a finished track or a later tap on any card
 * updates that same row's image. The shared player is released when any instance leaves the
 * window.
 */
package com.meldedex.noagendroid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldedex.noagendroid.R;
import com.meldedex.noagendroid.model.shownotes.Link;
import com.meldedex.noagendroid.model.shownotes.LinkContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class LinkContainerView extends LinearLayout implements MediaPlayer.OnCompletionListener {

    /*********************************************************************
     * Fields
     ********************************************************************/

    private Context context;
    /**
     * Holds the separators and link rows. It stays null when the container has no links, which is
     * how CategoryClickListener knows there is nothing to expand.
     */
    private LinearLayout dropdown;
    /**
     * May be null; the constructor then shows the title "**NULL**" and the empty message.
     */
    private LinkContainer container;
    /**
     * Rotated by the expand and collapse animations to show whether the list is open.
     */
    private ImageButton expandButton;
    /**
     * Static, so one player is shared by every LinkContainerView. It is created lazily in
     * getMediaPlayer() and released in onDetachedFromWindow().
     */
    private static MediaPlayer mediaPlayer;

    /**
     * Loaded once per view in the constructor and started by CategoryClickListener on each toggle.
     */
    private Animation expandRotation;
    private Animation collapseRotation;
    private Animation expandSlideDown;
    private Animation collapseSlideUp;

    /**
     * The row the shared player plays, whichever view started it; static like the player.
     */
    private static ImageView icon;

    /*********************************************************************
     * Constructors
     ********************************************************************/

    public LinkContainerView(Context context, LinkContainer c) {
        super(context);
        this.context = context;
        container = c;
        setOrientation(VERTICAL);
        // The context must be an Activity, because it is cast to one to get the inflater; any
        // other Context throws ClassCastException here.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // One listener instance serves the title bar, its text and the expand button, so a tap on
        // any of them toggles the same list.
        CategoryClickListener catClickListener = new CategoryClickListener();
        /**
         * First inflate the image and title and and clickable button
         */
        View titleBarLayout = inflater.inflate(R.layout.listview_notecontainer_title, this, false);
        titleBarLayout.setOnClickListener(catClickListener);

        TextView cardCategory = (TextView) titleBarLayout.findViewById(R.id.cardTitle);
        // Upper-casing uses Locale.ENGLISH, so the title does not change with the device language,
        // as it would for the letter i under a Turkish locale.
        cardCategory.setText(container == null ? "**NULL**" : Html.fromHtml(container.name.toUpperCase(Locale.ENGLISH)));
        cardCategory.setOnClickListener(catClickListener);
        expandButton = (ImageButton) titleBarLayout.findViewById(R.id.cardExpandButton);
        expandButton.setOnClickListener(catClickListener);

        addView(titleBarLayout);

        /**
         * Now add the actual individual tiles
         */
        ArrayList<Link> links = new ArrayList<Link>();
        // A null container leaves the empty list in place, so the code falls through to the empty
        // message below.
        if (container != null) {
            links = container.links;
        }

        if (!links.isEmpty()) {
            dropdown = new LinearLayout(context);
            dropdown.setOrientation(VERTICAL);
            // Starts collapsed; the first tap on the title bar makes it visible.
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
            for (Link link : links) {
                // Separators go only between rows: three links give title separator, row,
                // separator, row, separator, row.
                if (firstRowAdded) {
                    /**
                     * Add a separator
                     */
                    View separator = inflater.inflate(R.layout.listview_notecontainer_headline_separator, dropdown, false);
                    dropdown.addView(separator);
                }
                View clipView = inflater.inflate(R.layout.listview_notecontainer_headline, dropdown, false);
                TextView clip = (TextView) clipView.findViewById(R.id.listview_notecontainer_headline_textview);
                clip.setText(link.title);
                ImageView icon = (ImageView) clipView.findViewById(R.id.listview_notecontainer_headline_icon);
                icon.setVisibility(View.VISIBLE);
                // The test is case-sensitive, so a url ending in ".MP3" gets the document icon,
                // and the click listener opens it as a plain link.
                if (link.url != null && link.url.endsWith("mp3")) {
                    icon.setImageResource(R.drawable.ic_action_playback_play);
                } else {
                    icon.setImageResource(R.drawable.ic_action_document);
                }
                // The listener captures the url rather than the Link, so a link with a null url
                // yields a row that ignores taps.
                clipView.setOnClickListener(new LinkContainerClickListener(context, link.url));
                dropdown.addView(clipView);
                firstRowAdded = true;
            }
            addView(dropdown);
        } else {
            /**
             * Show the empty message if there are no links
             */
            final View noShownotesMessage = inflater.inflate(R.layout.listview_notecontainer_empty, this, false);
            // No dropdown is created in this branch, so taps on the title bar do nothing.
            addView(noShownotesMessage);
        }

        // Loaded even for an empty card, although only a card with a dropdown ever starts them.
        expandRotation = AnimationUtils.loadAnimation(getContext(), R.anim.button_rotate_open);
        collapseRotation = AnimationUtils.loadAnimation(getContext(), R.anim.button_rotate_close);
        expandSlideDown = AnimationUtils.loadAnimation(getContext(), R.anim.card_slide_down);
        collapseSlideUp = AnimationUtils.loadAnimation(getContext(), R.anim.card_slide_up);
    }

    /*********************************************************************
     * MediaPlayer Stuff
     ********************************************************************/

    @Override
    public void onCompletion(MediaPlayer mp) {
        // icon is the row started last, as set in LinkContainerClickListener.onClick.
        icon.setImageResource(R.drawable.ic_action_playback_play);
    }

    /**
     * Creates the shared player on first use and registers the view that made it as the completion
     * listener; later views reuse both the player and that listener. Because icon is static, the
     * listener resets whichever row played last, not a row on its own card.
     */
    private MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
        }
        return mediaPlayer;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The shared player goes with the screen that shows its rows, so it holds none of them.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            // Both statics are cleared together. The next tap creates a fresh player that is not
            // playing, so it takes the play branch, which sets icon again before using it.
            icon = null;
        }
    }


    /*********************************************************************
     * Inner Classes
     ********************************************************************/

    private class LinkContainerClickListener implements OnClickListener {
        /**
         * Holds the same context the view was built with; startActivity below uses this copy.
         */
        Context context;
        String url;

        public LinkContainerClickListener(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        /**
         * Tapping an mp3 row acts on the player's state, not on the row. Tap A and A starts with a
         * pause icon. Tap B while A plays and A pauses with its play icon restored. Tap B again
         * and the player resets and starts B from the beginning.
         */
        @Override
        public void onClick(View v) {
            // Links without a url have nothing to open
            if (url == null) {
                return;
            }
            if (url.endsWith("mp3")) {
                if (!getMediaPlayer().isPlaying()) {
                    // Keep this row's icon so a later pause or onCompletion() can reset it.
                    icon = (ImageView) v.findViewById(R.id.listview_notecontainer_headline_icon);
                    try {
                        // reset() returns the player to idle so setDataSource() can be called
                        // again after an earlier track or a pause.
                        getMediaPlayer().reset();
                        getMediaPlayer().setDataSource(url);
                        getMediaPlayer().prepare();
                        getMediaPlayer().start();
                        // The pause image is set only after start() returns, so if any step throws
                        // IOException the row keeps its play image.
                        icon.setImageResource(R.drawable.ic_action_playback_pause);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    getMediaPlayer().pause();
                    icon.setImageResource(R.drawable.ic_action_playback_play);
                }
            } else {
                // Any other url goes to whatever app handles ACTION_VIEW for it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                context.startActivity(i);

            }
        }
    }

    private class CategoryClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // dropdown is null for a card with no links, so its toggle does nothing.
            if (dropdown != null) {
                if (dropdown.getVisibility() == View.GONE) {
                    expandButton.startAnimation(expandRotation);
                    dropdown.setVisibility(View.VISIBLE);
                    dropdown.startAnimation(expandSlideDown);
                } else {
                    // Collapsing hides the list at once and only the button rotates, while
                    // expanding also slides the list down.
                    expandButton.startAnimation(collapseRotation);
                    dropdown.setVisibility(View.GONE);
                }
                // Asks the view to refresh its drawables' state after the visibility change.
                drawableStateChanged();
            }
        }
    }
}
