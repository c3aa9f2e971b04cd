/*
 * Checks MainActivity's navigation drawer and options menu. The drawer is tested for its row
 * count, first title and which rows are enabled. Each web row must start a browser VIEW intent for
 * its URL and then close the drawer without changing the content. The settings item must open
 * AboutActivity showing the version and app name. Every test begins from startMain, so the episode
 * list is already filled.
 */
package com.meldedex.noagendroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldedex.noagendroid.activity.AboutActivity;
import com.meldedex.noagendroid.activity.MainActivity;
import com.meldedex.noagendroid.fragment.EpisodeListFragment;
import com.meldedex.noagendroid.util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class MainActivityTest extends HostedTest {

    /**
     * The drawer fragment's root view is itself the ListView; getView is only non-null once that
     * fragment has created its view.
     */
    private static ListView drawer(MainActivity main) {
        return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    @Test
    public void startShowsDrawerRowsAndOpensEpisodes() throws Exception {
        MainActivity main = startMain();

        ListAdapter rows = drawer(main).getAdapter();
        // Positions 3 and 8 are disabled and 4 is enabled, a layout the web-row test below relies
        // on.
        assertEquals(12, rows.getCount());
        assertEquals("Episodes", rows.getItem(0));
        assertFalse(rows.isEnabled(3));
        assertFalse(rows.isEnabled(8));
        assertTrue(rows.isEnabled(4));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container1) instanceof EpisodeListFragment);
        assertEquals("Episodes", main.getSupportActionBar().getTitle());
    }

    @Test
    public void webRowsFireBrowserIntents() throws Exception {
        MainActivity main = startMain();
        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Index i maps to drawer position 4 + i, so DONATE_URL is row 4 and GPLUS_URL row 9. The
        // null entry falls on position 8, the disabled row, which is skipped.
        String[] urls = {Constants.DONATE_URL, Constants.NANATION_URL, Constants.NANEWS_URL, Constants.NAART_URL, null,
                Constants.GPLUS_URL, Constants.AC_TWITTER_URL, Constants.JCD_TWITTER_URL};
        for (int i = 0; i < urls.length; i++) {
            if (urls[i] == null) {
                continue;
            }
            // Home acts as the drawer toggle; a second of drawn frames lets the slide finish so
            // isDrawerOpen reports true.
            shadowOf(main).clickMenuItem(android.R.id.home);
            frames(main, 1000);
            assertTrue(drawerLayout.isDrawerOpen(Gravity.START));
            ListView drawer = drawer(main);
            // The view argument is null, so the list's item listener gets only the position and
            // id.
            drawer.performItemClick(null, 4 + i, 4 + i);
            Intent browser = nextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(urls[i], browser.getDataString());
            // The drawer closes by animation after the tap, so another second of frames runs
            // before the check.
            frames(main, 1000);
            assertFalse(drawerLayout.isDrawerOpen(Gravity.START));
        }
        // Web rows only fire intents; the content container still holds the episode list.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container1) instanceof EpisodeListFragment);
    }

    @Test
    public void aboutShowsVersion() throws Exception {
        MainActivity main = startMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent about = nextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // AboutActivity's content is a single TextView, the first child of the content frame.
        TextView text = (TextView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().contains(Constants.VERSION));
        assertTrue(text.getText().toString().contains("No Agendroid"));
    }
}
