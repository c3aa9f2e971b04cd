/*
 * Tests the rules of the model and helper layers. Item's episode number, title and art link are
 * derived from its XML elements. Helper's date, duration and same-day formatting is checked on
 * fixed inputs. Episodes' article index is checked by id. Running under HostedTest means the
 * Episodes singleton starts empty.
 */
package com.meldedex.noagendroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.meldedex.noagendroid.model.rss.Item;
import com.meldedex.noagendroid.model.shownotes.Episode;
import com.meldedex.noagendroid.model.shownotes.Episodes;
import com.meldedex.noagendroid.model.shownotes.NoteContainer;
import com.meldedex.noagendroid.model.shownotes.NoteContent;
import com.meldedex.noagendroid.util.Constants;
import com.meldedex.noagendroid.util.Helper;

import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.Test;
import org.simpleframework.xml.core.Persister;

public class ModelRulesTest extends HostedTest {

    private static Item item(String elements) throws Exception {
        // Wraps the given elements in an item element and parses them non-strictly, so each case
        // states only the elements it needs.
        return new Persister().read(Item.class, "<item>" + elements + "</item>", false);
    }

    @Test
    public void itemNumberTitleAndArtLink() throws Exception {
        // A title of the form "number: rest" gives the number 1234 and the title after the colon.
        // The first img with a src in the description gives the art link, and the second is
        // ignored.
        Item numbered = item("<title>1234: Placeholder</title><link>http://999.noagendanotes.com</link>"
                + "<description><![CDATA[<p>x</p><img alt=\"a\" src=\"http://art/1.png\"/><img src=\"http://art/2.png\"/>]]></description>");
        assertEquals(1234, numbered.getEpisodeNumber());
        assertEquals("Placeholder", numbered.getTitle());
        assertEquals("http://art/1.png", numbered.getAlbumArtLink());

        // Without a number prefix in the title, the number comes from the link host's leading
        // label, 1230 here.
        Item fromLink = item("<title>Special</title><link>http://1230.noagendanotes.com</link>");
        assertEquals(1230, fromLink.getEpisodeNumber());
        assertEquals("Special", fromLink.getTitle());
        assertNull(fromLink.getAlbumArtLink());

        // A host without a numeric leading label gives 0, and a missing title reads as an empty
        // string, not null.
        assertEquals(0, item("<title>Special</title><link>http://www.example.org</link>").getEpisodeNumber());
        assertEquals("", item("<link>http://77.noagendanotes.com</link>").getTitle());
        assertEquals(77, item("<link>http://77.noagendanotes.com</link>").getEpisodeNumber());

        // With no link and no img, the number is 0 and the art is null. An img without src also
        // gives null below.
        Item plain = item("<title>Special</title><description>No art here.</description>");
        assertEquals(0, plain.getEpisodeNumber());
        assertNull(plain.getAlbumArtLink());
        assertEquals(0, item("<title>Special</title><link>http://localhost</link>").getEpisodeNumber());
        assertNull(item("<description><![CDATA[<img alt=\"no source\"/>]]></description>").getAlbumArtLink());
    }

    @Test
    public void helperFormatsDatesAndTimes() {
        // Feed date text becomes day, full month name and year; text that does not parse as a date
        // comes back unchanged.
        assertEquals("10 December 2026", Helper.toDateString("Thu, 10 Dec 2026 12:00:00 +0000"));
        assertEquals("last week", Helper.toDateString("last week"));

        // Hours do not wrap at 24: 3,725,000 ms is 1 h 2 min 5 s, and 90,000,000 ms is 25 h.
        assertEquals("01:02:05", Helper.millisToShortHMS(3_725_000));
        assertEquals("25:00:00", Helper.millisToShortHMS(90_000_000));

        // sameDay compares in Constants.TIME_ZONE: from 00:30, 23 hours later is 23:30 the same
        // day, while 24 hours later is the next day.
        DateTime morning = new DateTime(2026, 12, 10, 0, 30, Constants.TIME_ZONE);
        assertTrue(Helper.sameDay(morning.toString(), morning.plusHours(23).toString()));
        assertFalse(Helper.sameDay(morning.toString(), morning.plusHours(24).toString()));
    }

    @Test
    public void episodesIndexArticlesOfEveryContainer() {
        Episode episode = new Episode();
        episode.id = 1234;
        NoteContent article = new NoteContent();
        NoteContent second = new NoteContent();
        NoteContent textLine = new NoteContent();
        // Each article sits in its own container, so both lookups pass only if every container is
        // indexed, not just the first.
        for (NoteContent line : new NoteContent[] {article, second}) {
            NoteContainer container = new NoteContainer();
            container.articleLines.add(line);
            episode.shownotes.add(container);
        }
        // A text line beside the first article, which must not be found as an article.
        episode.shownotes.get(0).textLines.add(textLine);

        Episodes.instance().putEpisode(episode);
        assertSame(episode, Episodes.instance().getEpisode(1234));
        // Lookup is by each NoteContent's id, and the two ids differ. assertSame shows the stored
        // instance itself is returned.
        assertSame(article, Episodes.instance().getArticle(article.id));
        assertSame(second, Episodes.instance().getArticle(second.id));
        // Text lines and unknown ids both give null.
        assertNull(Episodes.instance().getArticle(textLine.id));
        assertNull(Episodes.instance().getArticle(UUID.randomUUID()));
    }
}
