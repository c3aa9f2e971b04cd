/*
 * Robolectric tests of the episode list in MainActivity. They cover rows built from the stub RSS
 * feed, the feed saved through Helper and entered into Episodes, refresh from the menu, and
 * startup with no server or no network. They also cover cover art loading around list flings,
 * unbinding services on teardown, and a feed server that sends no Last-Modified header. Several
 * tests save a feed cut down to one item, so a later count of three proves the feed was fetched
 * again.
 */
package com.meldedex.noagendroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldedex.noagendroid.activity.MainActivity;
import com.meldedex.noagendroid.adapter.EpisodeAdapter;
import com.meldedex.noagendroid.model.shownotes.Episode;
import com.meldedex.noagendroid.model.rss.Rss;
import com.meldedex.noagendroid.model.shownotes.Episodes;
import com.meldedex.noagendroid.util.Constants;
import com.meldedex.noagendroid.util.Helper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.lang.reflect.Method;

import org.apache.commons.io.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.AppHost;
import stubs.StubServer;

public class EpisodeListTest extends HostedTest {

    /**
     * Only rows that have been laid out have children, so position must be a visible row.
     */
    private static String row(MainActivity main, int position, int id) {
        return ((TextView) episodeList(main).getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsFeedRowsAndSavesFeed() throws Exception {
        MainActivity main = startMain();

        // The feed has three items; row 2 is the oldest, 1232, which has no art.
        assertEquals(3, episodeList(main).getCount());
        assertEquals("1234", row(main, 0, R.id.episodeNumberLabel));
        assertEquals("Placeholder Episode", row(main, 0, R.id.titleLabel));
        assertEquals("10 DECEMBER 2026", row(main, 0, R.id.pubDateLabel));
        assertEquals("1232", row(main, 2, R.id.episodeNumberLabel));
        assertEquals(3, Helper.loadEpisodeFeed(main).channel.items.size());
        // The feed's items are also entered into Episodes.instance(), so episode info can be found
        // without the list.
        assertEquals("Without Art", Episodes.instance().getEpisodeInfo(1232).getTitle());
    }

    @Test
    public void refreshDeletesSavedFeedAndFetchesAnew() throws Exception {
        MainActivity main = startMain();
        Rss stale = stubFeed();
        // Removing items 1 and 2 leaves one saved item; three rows after the refresh show that the
        // saved copy was dropped.
        stale.channel.items.subList(1, 3).clear();
        Helper.saveEpisodeFeed(main, stale);

        shadowOf(main).clickMenuItem(R.id.episode_list_refresh);
        runUntil("the refreshed rows", () -> episodeList(main).isShown());

        assertEquals(3, episodeList(main).getCount());
        assertEquals(3, Helper.loadEpisodeFeed(main).channel.items.size());
    }

    @Test
    public void failedFeedRequestKeepsRows() throws Exception {
        MainActivity main = startMain();
        StubServer.stop();
        try {
            shadowOf(main).clickMenuItem(R.id.episode_list_refresh);
            runUntil("the failed request", () -> episodeList(main).isShown());
        } finally {
            StubServer.start();
        }
        // The refresh removed the saved feed and the failed request wrote none, yet the rows
        // already in the adapter remain.
        assertEquals(3, episodeList(main).getCount());
        assertFalse(new File(main.getFilesDir(), Constants.FEED_JSON).exists());
    }

    @Test
    public void offlineStartShowsSavedFeedOrNothing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the device look offline to the app.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, episodeList(empty).getCount());
        assertEquals(View.GONE, empty.findViewById(R.id.progress).getVisibility());

        // After the stub feed is saved, a second offline start fills both the list and Episodes
        // from the file.
        Helper.saveEpisodeFeed(app, stubFeed());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, episodeList(main).getCount());
        assertNotNull(Episodes.instance().getEpisodeInfo(1234));
        assertTrue(episodeList(main).isShown());
    }

    private static int art(ListView list, int position) {
        // Robolectric reports -1 when a drawable was not created from a resource, that is, when a
        // loaded bitmap has replaced the resource image.
        return shadowOf(((ImageView) list.getChildAt(position).findViewById(R.id.imgIcon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowArtLoadsAfterPlaceholderAndWaitsOutFlings() throws Exception {
        MainActivity main = startMain();
        ListView list = episodeList(main);
        runUntil("the art", () -> art(list, 0) == -1 && art(list, 1) == -1);
        // Episode 1232 has no art URL, so its row keeps default_cover_art.
        assertEquals(R.drawable.default_cover_art, art(list, 2));

        // A row recycled for the episode without art before its earlier art arrives keeps the default.
        EpisodeAdapter adapter = (EpisodeAdapter) list.getAdapter();
        // getView(2) reuses the view built for row 1, whose art request may still be pending; a
        // second later it must still show the default.
        View recycled = adapter.getView(2, adapter.getView(1, null, list), list);
        AppHost.runFor(1000);
        assertEquals(R.drawable.default_cover_art,
                shadowOf(((ImageView) recycled.findViewById(R.id.imgIcon)).getDrawable()).getCreatedFromResId());

        // The list reports its scroll states to its listener as a fling starts and ends.
        Method report = AbsListView.class.getDeclaredMethod("reportScrollStateChange", int.class);
        report.setAccessible(true);
        // Emptying the cache directory ensures no earlier art can fill the rows while the fling
        // lasts.
        FileUtils.cleanDirectory(main.getCacheDir());
        report.invoke(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        AppHost.runFor(1000);
        // During the fling, row 0 stays on the placeholder and row 2, which has no art, keeps the
        // default.
        assertEquals(R.drawable.placeholder_cover_art, art(list, 0));
        assertEquals(R.drawable.default_cover_art, art(list, 2));

        report.invoke(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        runUntil("the art after the fling", () -> art(list, 0) == -1 && art(list, 1) == -1);

        // Art that only the shownotes give is fetched once a fling ends, too.
        Episode notes = new Episode();
        // Putting a shownotes Episode with an albumArtLink for 1232 into Episodes gives the
        // art-less feed item an art URL.
        notes.id = 1232;
        notes.albumArtLink = "http://1232.noagendanotes.com/art/artsm.png";
        Episodes.instance().putEpisode(notes);
        FileUtils.cleanDirectory(main.getCacheDir());
        report.invoke(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        AppHost.runFor(1000);
        assertEquals(R.drawable.placeholder_cover_art, art(list, 2));
        report.invoke(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Row 2 moves from the placeholder to a loaded bitmap only after the fling ends.
        runUntil("the shownotes art after the fling", () -> art(list, 2) == -1);
    }

    @Test
    public void leavingTheListStopsItsServices() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        runUntil("the episode rows", () -> episodeList(main.get()).getChildCount() > 0);

        // After destroy, no service connections may remain bound on the app context.
        main.pause().stop().destroy();
        assertEquals(0, shadowOf(AppHost.context()).getBoundServiceConnections().size());
    }

    @Test
    public void feedWithoutLastModifiedIsDownloaded() throws Exception {
        Rss stale = stubFeed();
        stale.channel.items.subList(1, 3).clear();
        Helper.saveEpisodeFeed(AppHost.context(), stale);
        // The same RSS file as the stub is served, so the rows match the other tests.
        byte[] rss = FileUtils.readFileToByteArray(new File("stubs/data/rss.xml"));
        StubServer.stop();
        // A feed server that sends no Last-Modified.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
            // A HEAD request gets headers only, since a length of -1 tells HttpServer no body
            // follows; GET gets the full RSS bytes.
            exchange.sendResponseHeaders(200, head ? -1 : rss.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // try-with-resources closes the response body, which completes the exchange.
                out.write(head ? new byte[0] : rss);
            }
        });
        server.start();
        try {
            MainActivity main = startMain();
            // Three rows rather than the one saved item show that the feed was downloaded even
            // though the server sent no Last-Modified.
            assertEquals(3, episodeList(main).getCount());
        } finally {
            server.stop(0);
            StubServer.start();
        }
    }
}
