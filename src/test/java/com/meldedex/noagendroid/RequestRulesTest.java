/*
 * Checks the request layer against AppHost's data files. OpmlReader must turn a tab-indented OPML
 * outline into an OpmlElement tree. ShownotesRequest must build an Episode's credits, clips, art
 * links and note containers from the first feed item, and store it so Helper.loadEpisodeFromJson
 * returns it. GoogleCalendarEntryAdapter must choose correctly which rows carry a day header.
 */
package com.meldedex.noagendroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldedex.noagendroid.adapter.GoogleCalendarEntryAdapter;
import com.meldedex.noagendroid.model.calendar.GoogleCalendarEntry;
import com.meldedex.noagendroid.model.calendar.TextValue;
import com.meldedex.noagendroid.model.calendar.When;
import com.meldedex.noagendroid.model.opml.OpmlElement;
import com.meldedex.noagendroid.model.shownotes.Episode;
import com.meldedex.noagendroid.model.shownotes.LinkContainer;
import com.meldedex.noagendroid.model.shownotes.NoteContainer;
import com.meldedex.noagendroid.model.shownotes.NoteContent;
import com.meldedex.noagendroid.request.OpmlReader;
import com.meldedex.noagendroid.request.ShownotesRequest;
import com.meldedex.noagendroid.util.Helper;

import java.io.FileReader;
import java.io.StringReader;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RequestRulesTest extends HostedTest {

    @Test
    public void opmlReaderBuildsTreeFromTabsOutline() throws Exception {
        OpmlElement root = new OpmlReader().readDocument(new FileReader("stubs/data/opml/1234.opml"));

        // The root has type ROOT, carries the episode title and has three top-level children.
        assertEquals("ROOT", root.type);
        assertEquals("Episode 1234", root.text);
        assertEquals(3, root.children.size());
        assertEquals("Clips & Docs", root.children.get(1).text);
        // The path is the first section, then its third child, then that child's first: an article
        // two levels down, whose three children include a link with a URL.
        OpmlElement article = root.children.get(0).children.get(2).children.get(0);
        assertEquals("Central bank prints more money", article.text);
        assertEquals("link", article.children.get(0).type);
        assertEquals("http://news.example.org/bank", article.children.get(0).url);
        assertEquals(3, article.children.size());

        // A document with only one plain outline gives null, not an empty tree.
        assertNull(new OpmlReader().readDocument(new StringReader("<opml><body><outline text=\"a\"/></body></opml>")));
    }

    @Test
    public void shownotesRequestBuildsCreditsClipsAndShownotes() throws Exception {
        // A bare Activity serves only as the Context for the request and the adapter.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // loadDataFromNetwork runs on the test thread and returns the finished Episode, reading
        // from AppHost's server.
        Episode episode = new ShownotesRequest(activity, stubFeed().channel.items.get(0)).loadDataFromNetwork();

        // Credits keep their paragraphs and anchors as HTML.
        assertEquals("<p>Executive producers: Sir Placeholder</p><p>Art by <a href=\"http://art.example.org\">Dame Example</a></p>",
                episode.credits.text);

        // There is a single clips container named Audio whose links keep titles and URLs; the
        // small and large art links point into the episode's own art.
        assertEquals(1, episode.clips.size());
        LinkContainer audio = episode.clips.get(0);
        assertEquals("Audio", audio.name);
        assertEquals("Clip: the speech", audio.links.get(0).title);
        assertEquals("http://docs.example.org/report.pdf", audio.links.get(1).url);
        assertEquals("http://1234.noagendanotes.com/art/artsm.png", episode.albumArtLink);
        assertEquals("http://1234.noagendanotes.com/art/artbig.png", episode.largeAlbumArtLink);

        assertEquals(2, episode.shownotes.size());
        NoteContainer economy = episode.shownotes.get(0);
        assertEquals("Economy", economy.name);
        // An article joins its paragraphs into HTML and keeps its link; a line holding only a link
        // has null text.
        NoteContent article = economy.articleLines.get(0);
        assertEquals("<p>The bank announced a new program.</p><p>Critics were not impressed.</p>", article.text);
        assertEquals("The source", article.links.get(0).title);
        NoteContent pin = economy.articleLines.get(1);
        assertNull(pin.text);
        assertEquals("http://news.example.org/budget", pin.links.get(0).url);

        // The quotes container collapses its lines into one article titled Quotes, with paragraphs
        // in order.
        NoteContainer quotes = episode.shownotes.get(1);
        assertEquals(1, quotes.articleLines.size());
        assertEquals("Quotes", quotes.articleLines.get(0).title);
        assertEquals("<p>First quote of the day</p><p>Second quote of the day</p>", quotes.articleLines.get(0).text);

        // Reading episode 1234 back from JSON gives the same two containers, so the request stored
        // what it built.
        assertEquals(2, Helper.loadEpisodeFromJson(activity, 1234).shownotes.size());
    }

    /**
     * Title, start and end all hold the same timestamp text, so each row's title shows which entry
     * it came from.
     */
    private static GoogleCalendarEntry entry(String start) {
        GoogleCalendarEntry entry = new GoogleCalendarEntry();
        entry.title = new TextValue();
        entry.title.value = start;
        When when = new When();
        when.startTime = start;
        when.endTime = start;
        entry.when = new When[] {when};
        return entry;
    }

    @Test
    public void calendarAdapterPutsHeaderOnEachNewDay() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        GoogleCalendarEntryAdapter adapter = new GoogleCalendarEntryAdapter(activity);
        String day = "2026-12-10T", next = "2026-12-11T";
        // Entries are out of time order: two on one day, one on the next, then one on the first
        // day again. Headers are expected at positions 0, 2 and 3, so each row is compared with
        // the row before it, and returning to an earlier day brings a new header.
        adapter.updateEntries(new GoogleCalendarEntry[] {entry(day + "01:00:00"), entry(day + "22:00:00"),
                entry(next + "09:00:00"), entry(day + "23:00:00")});

        // getView needs a parent to inflate rows into; a bare FrameLayout is enough.
        FrameLayout parent = new FrameLayout(activity);
        boolean[] header = {true, false, true, true};
        for (int i = 0; i < header.length; i++) {
            // A null convertView forces a fresh row, so whether the header is present reflects
            // this position alone, not a recycled view.
            View row = adapter.getView(i, null, parent);
            assertEquals("row " + i, header[i], row.findViewById(R.id.listview_calendar_entry_day) != null);
            assertEquals(adapter.getItem(i).title.value,
                    ((TextView) row.findViewById(R.id.listview_calendar_entry_title)).getText().toString());
        }
        // The header text is Helper.toDayString of the entry's start, and rows without a header
        // still have a time view.
        assertEquals(Helper.toDayString(day + "01:00:00"),
                ((TextView) adapter.getView(0, null, parent).findViewById(R.id.listview_calendar_entry_day)).getText().toString());
        assertNotNull(adapter.getView(1, null, parent).findViewById(R.id.listview_calendar_entry_time));
    }
}
