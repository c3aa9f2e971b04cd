/*
 * Robolectric tests that reach EpisodeActivity the way a user does: start MainActivity, tap a row
 * of the episode list, and build the activity from the intent that the tap produced. Row 0 leads
 * to episode 1234 with full shownotes, and row 1 to a failing shownotes request. The tests cover
 * the title and three pages, the JSON copy used when offline, refresh from the menu, and
 * downloading the enclosure through DownloadManager.
 */
package com.meldedex.noagendroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.meldedex.noagendroid.activity.EpisodeActivity;
import com.meldedex.noagendroid.activity.MainActivity;
import com.meldedex.noagendroid.fragment.EpisodePlayerFragment;
import com.meldedex.noagendroid.model.shownotes.Episode;
import com.meldedex.noagendroid.util.Helper;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.StubServer;

public class EpisodeActivityTest extends HostedTest {

    /** Taps the list row and starts the activity that the tap asks for. */
    static EpisodeActivity openEpisode(int position) throws Exception {
        MainActivity main = startMain();
        episodeList(main).performItemClick(episodeList(main).getChildAt(position), position, position);
        Intent intent = nextStartedActivity();
        assertEquals(EpisodeActivity.class.getName(), intent.getComponent().getClassName());
        EpisodeActivity episode = Robolectric.buildActivity(EpisodeActivity.class, intent).setup().get();
        // The position also serves as the item id. Waiting ends on either the pager or the error
        // view, so success tests and failure tests can share this helper.
        runUntil("the episode's pages or error", () -> pager(episode).isShown() || episode.findViewById(R.id.error).isShown());
        return episode;
    }

    static ViewPager pager(EpisodeActivity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    @Test
    public void openingEpisodeShowsPlayerAndPagesAndSavesJson() throws Exception {
        EpisodeActivity activity = openEpisode(0);

        assertEquals("1234 Placeholder Episode", activity.getSupportActionBar().getTitle());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.showPlayerLayout) instanceof EpisodePlayerFragment);
        assertEquals(3, pager(activity).getAdapter().getCount());
        assertEquals("Shownotes", pager(activity).getAdapter().getPageTitle(0));
        assertEquals("Clips", pager(activity).getAdapter().getPageTitle(1));
        assertEquals("Credits", pager(activity).getAdapter().getPageTitle(2));
        // Reads back the copy that the activity saved for episode 1234.
        Episode saved = Helper.loadEpisodeFromJson(activity, 1234);
        assertEquals("Placeholder Episode", saved.title);

        // The next time, the saved episode is read without the server.
        StubServer.stop();
        try {
            // epName is a throwaway value; only the pager is checked here.
            Intent again = new Intent(activity, EpisodeActivity.class).putExtra("epNumber", 1234).putExtra("epName", "x");
            // With the server stopped, this activity can fill its pager only from the JSON saved
            // above.
            EpisodeActivity offline = Robolectric.buildActivity(EpisodeActivity.class, again).setup().get();
            assertTrue(pager(offline).isShown());
            assertEquals(3, pager(offline).getAdapter().getCount());
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void failedShownotesRequestShowsError() throws Exception {
        EpisodeActivity activity = openEpisode(1);

        TextView error = (TextView) activity.findViewById(R.id.error);
        assertTrue(error.isShown());
        assertEquals(activity.getString(R.string.error_shownotes), error.getText().toString());
        assertFalse(pager(activity).isShown());
        // The progress view is gone too, so a failure ends the loading state instead of leaving
        // the spinner up.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void refreshDeletesJsonAndFetchesAnew() throws Exception {
        EpisodeActivity activity = openEpisode(0);
        Episode stale = Helper.loadEpisodeFromJson(activity, 1234);
        // Changing the saved title makes it detectable if the refresh reused the file.
        stale.title = "Stale";
        Helper.saveEpisodeToJson(activity, stale);

        shadowOf(activity).clickMenuItem(R.id.episode_refresh);
        // The pager hides right after the click, which shows that a new load has started.
        assertFalse(pager(activity).isShown());
        runUntil("the refreshed pages", () -> pager(activity).isShown());

        // The title is the server's again, so the stale JSON was not used.
        assertEquals("Placeholder Episode", Helper.loadEpisodeFromJson(activity, 1234).title);
    }

    @Test
    public void downloadEnqueuesEnclosureAndHidesItemWhenDone() throws Exception {
        EpisodeActivity activity = openEpisode(0);
        shadowOf(activity).clickMenuItem(R.id.episode_download);

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        // The request targets the episode's enclosure, and its destination is the public Downloads
        // folder under the same file name.
        assertEquals("http://mp3s.nashownotes.com/NA-1234-2026-12-10-Final.mp3", shadowOf(request).getUri().toString());
        File mp3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "NA-1234-2026-12-10-Final.mp3");
        assertEquals(Uri.fromFile(mp3), shadowOf(request).getDestination());
        assertNotNull(downloadItem(activity));

        // The download manager's part: the file is written and completion announced.
        mp3.getParentFile().mkdirs();
        mp3.createNewFile();
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast is sent by hand once the file is on disk, and the main looper
        // is idled so the receivers run.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(activity.getMainLooper()).idle();
        // Once the file exists and completion has been announced, onCreateOptionsMenu leaves the
        // download item out.
        assertNull(downloadItem(activity));
    }

    private static MenuItem downloadItem(EpisodeActivity activity) {
        // A fresh menu is built on every call, so the result reflects the activity's current
        // state.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.episode_download);
    }
}
