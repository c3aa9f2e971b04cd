/*
 * Robolectric tests of the three pages of an opened episode, each reached by moving the pager and
 * idling the main looper. Shownote cards expand and collapse, open pins as view intents and open
 * articles in NoteContentActivity. Clip cards play and pause mp3 links on the MediaPlayer that
 * LinkContainerView shares, and open other links externally. The credits page renders HTML with
 * clickable links. openEpisode and pager come from EpisodeActivityTest.
 */
package com.meldedex.noagendroid;

import static com.meldedex.noagendroid.EpisodeActivityTest.openEpisode;
import static com.meldedex.noagendroid.EpisodeActivityTest.pager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.view.menu.MenuBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldedex.noagendroid.activity.EpisodeActivity;
import com.meldedex.noagendroid.activity.NoteContentActivity;
import com.meldedex.noagendroid.model.shownotes.Link;
import com.meldedex.noagendroid.model.shownotes.LinkContainer;
import com.meldedex.noagendroid.ui.LinkContainerView;

import java.lang.reflect.Field;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.AppHost;

public class EpisodePagesTest extends HostedTest {

    /**
     * The page switches without smooth scrolling, and the looper is idled so the page's fragment
     * has built its view before the lookup.
     */
    private static View cardList(EpisodeActivity activity, int page, int listId) {
        pager(activity).setCurrentItem(page, false);
        shadowOf(activity.getMainLooper()).idle();
        return activity.findViewById(listId);
    }

    @Test
    public void shownoteCardsExpandAndOpenArticlesAndPins() throws Exception {
        EpisodeActivity activity = openEpisode(0);
        ViewGroup cards = (ViewGroup) cardList(activity, 0, R.id.fragment_shownotes_list);
        assertEquals(2, cards.getChildCount());

        View titleBar = rowWithText(cards, "ECONOMY");
        // The card's second child is the dropdown below its title bar; it starts collapsed.
        View dropdown = ((ViewGroup) titleBar.getParent()).getChildAt(1);
        assertEquals(View.GONE, dropdown.getVisibility());
        titleBar.findViewById(R.id.cardTitle).performClick();
        assertEquals(View.VISIBLE, dropdown.getVisibility());

        rowWithText(cards, "Pin: the budget").performClick();
        // A pin opens its link directly, with the URL as the intent's data.
        assertEquals("http://news.example.org/budget", nextStartedActivity().getDataString());

        rowWithText(cards, "Central bank prints more money").performClick();
        Intent article = nextStartedActivity();
        assertEquals(NoteContentActivity.class.getName(), article.getComponent().getClassName());
        // The article intent carries episode number 1234.
        assertEquals(1234, article.getIntExtra("epNumber", 0));

        NoteContentActivity note = Robolectric.buildActivity(NoteContentActivity.class, article).setup().get();
        assertEquals("Central bank prints more money",
                ((TextView) note.findViewById(R.id.activity_notecontent_title)).getText().toString());
        // trim removes whitespace around the article text, while paragraphs keep a blank line
        // between them.
        assertEquals("The bank announced a new program.\n\nCritics were not impressed.",
                ((TextView) note.findViewById(R.id.activity_notecontent_text)).getText().toString().trim());
        MenuBuilder menu = new MenuBuilder(note);
        note.onCreateOptionsMenu(menu);
        // The article's links sit in a submenu of the first menu item.
        MenuItem link = menu.getItem(0).getSubMenu().getItem(0);
        assertEquals("The source", link.getTitle());
        note.onOptionsItemSelected(link);
        assertEquals("http://news.example.org/bank", nextStartedActivity().getDataString());

        // The up button starts EpisodeActivity again for the same episode number.
        note.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = nextStartedActivity();
        assertEquals(EpisodeActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(1234, up.getIntExtra("epNumber", 0));

        // A second click on the title collapses the card.
        titleBar.findViewById(R.id.cardTitle).performClick();
        assertEquals(View.GONE, dropdown.getVisibility());
    }

    @Test
    public void clipCardPlaysMp3AndOpensOtherLinks() throws Exception {
        EpisodeActivity activity = openEpisode(0);
        ViewGroup cards = (ViewGroup) cardList(activity, 1, R.id.fragment_clips_list);
        assertEquals(1, cards.getChildCount());
        rowWithText(cards, "AUDIO").performClick();

        View clip = rowWithText(cards, "Clip: the speech");
        ImageView icon = (ImageView) clip.findViewById(R.id.listview_notecontainer_headline_icon);
        clip.performClick();
        // Clicking a clip swaps its icon to pause while it plays, and a second click swaps it back
        // to play.
        assertEquals(R.drawable.ic_action_playback_pause, shadowOf(icon.getDrawable()).getCreatedFromResId());
        clip.performClick();
        assertEquals(R.drawable.ic_action_playback_play, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // A non-mp3 link opens its URL through an intent.
        rowWithText(cards, "Report (PDF)").performClick();
        assertEquals("http://docs.example.org/report.pdf", nextStartedActivity().getDataString());

        // A document opened while the clip plays leaves the clip's row to show its end.
        clip.performClick();
        View pdf = rowWithText(cards, "Report (PDF)");
        pdf.performClick();
        // Running one second past AppHost.AUDIO_MILLIS lets the clip finish. Its icon returns to
        // play, while the PDF row keeps its document icon.
        advance(AppHost.AUDIO_MILLIS + 1_000);
        assertEquals(R.drawable.ic_action_playback_play, shadowOf(icon.getDrawable()).getCreatedFromResId());
        ImageView pdfIcon = (ImageView) pdf.findViewById(R.id.listview_notecontainer_headline_icon);
        assertEquals(R.drawable.ic_action_document, shadowOf(pdfIcon.getDrawable()).getCreatedFromResId());

        // Closing the episode releases the clip player.
        ActivityController<EpisodeActivity> closing = Robolectric.buildActivity(EpisodeActivity.class,
                new Intent(activity, EpisodeActivity.class).putExtra("epNumber", 1234)).setup();
        rowWithText(cardList(closing.get(), 1, R.id.fragment_clips_list), "Clip: the speech").performClick();
        // mediaPlayer is a private static field of LinkContainerView, so it is read by reflection
        // with a null instance.
        Field shared = LinkContainerView.class.getDeclaredField("mediaPlayer");
        shared.setAccessible(true);
        MediaPlayer player = (MediaPlayer) shared.get(null);
        // After destroy, the shadow player must be in END, the state a MediaPlayer enters after
        // release.
        closing.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    private static View clipCard(EpisodeActivity activity, String title) {
        // Builds a one-link LinkContainerView outside the pager, with an mp3 URL under episode
        // 1234's clips, and returns the row for that link.
        LinkContainer clips = new LinkContainer();
        clips.name = title;
        Link link = new Link();
        link.title = title;
        link.url = "http://1234.noagendanotes.com/clips/" + title + ".mp3";
        clips.links.add(link);
        return rowWithText(new LinkContainerView(activity, clips), title);
    }

    @Test
    public void clipOfAnotherCardShowsItsOwnEnd() throws Exception {
        EpisodeActivity activity = openEpisode(0);
        View first = clipCard(activity, "first");
        View second = clipCard(activity, "second");
        // first is started and paused, then second starts on the shared player. After the clip's
        // length has passed, second's own icon must be back on play.
        first.performClick();
        first.performClick();
        second.performClick();
        advance(AppHost.AUDIO_MILLIS + 1_000);

        ImageView icon = (ImageView) second.findViewById(R.id.listview_notecontainer_headline_icon);
        assertEquals(R.drawable.ic_action_playback_play, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void creditsShowHtmlWithLinks() throws Exception {
        EpisodeActivity activity = openEpisode(0);
        TextView credits = (TextView) cardList(activity, 2, R.id.fragment_credits_textview);

        String text = credits.getText().toString();
        assertTrue(text.contains("Executive producers: Sir Placeholder"));
        assertTrue(text.contains("Art by Dame Example"));
        // The text "track()" from the HTML is absent from the rendered credits.
        assertFalse(text.contains("track()"));
        URLSpan[] links = ((Spanned) credits.getText()).getSpans(0, text.length(), URLSpan.class);
        // The first URLSpan is the art credit's link, and LinkMovementMethod makes the spans
        // respond to taps.
        assertEquals("http://art.example.org", links[0].getURL());
        assertTrue(credits.getMovementMethod() instanceof LinkMovementMethod);
    }
}
