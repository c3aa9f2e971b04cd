/*
 * Exercises MainActivity's drawer sections. These are the live stream player, which plays through
 * PlayerHater, its calendar schedule, and the Jingles list, whose buttons play and stop clips.
 * openSection taps a drawer row as a user would, opening the toggle and then tapping, with a
 * second of drawn frames on each side so the drawer animations finish. Section lists are found in
 * container1, while the live stream player sits in container0.
 */
package com.meldedex.noagendroid;

import static com.meldedex.noagendroid.EpisodeActivityTest.openEpisode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.meldedex.noagendroid.activity.MainActivity;
import com.meldedex.noagendroid.fragment.EpisodeListFragment;
import com.meldedex.noagendroid.fragment.LiveStreamPlayerFragment;

import org.prx.playerhater.PlayerHater;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;

import stubs.AppHost;

public class SectionsTest extends HostedTest {

    /** Opens the drawer with the action bar's toggle and taps the row. */
    private static void openSection(MainActivity main, int position) {
        // Home toggles the drawer; the frames let it finish opening so the row tap reaches a shown
        // list.
        shadowOf(main).clickMenuItem(android.R.id.home);
        frames(main, 1000);
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(null, position, position);
        frames(main, 1000);
    }

    private static ListView sectionList(MainActivity main) {
        return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.container1).getView().findViewById(android.R.id.list);
    }

    @Test
    public void liveStreamPlaysAndStopsAndReplacesEpisode() throws Exception {
        // An episode plays first, so PlayerHater has something now playing when the live stream
        // section opens.
        openEpisode(0).findViewById(R.id.fragment_player_play).performClick();
        advance(1_000);
        MainActivity main = startMain();
        openSection(main, 1);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container0) instanceof LiveStreamPlayerFragment);
        assertEquals("Live Stream", main.getSupportActionBar().getTitle());

        // The test reads the now-playing item and playing state through this handle. Opening the
        // section alone leaves episode 1234 as now playing.
        PlayerHater player = PlayerHater.bind(main);
        assertEquals(1234, player.nowPlaying().getExtra().getInt("episodeId"));

        ImageButton button = (ImageButton) main.findViewById(R.id.fragment_live_stream_player_button);
        // Pressing the button replaces the episode with the live stream and shows the pause icon;
        // pressing again stops it and restores the play icon.
        button.performClick();
        advance(1_000);
        assertTrue(player.isPlaying());
        assertEquals("No Agenda Live Stream", player.nowPlaying().getArtist());
        assertEquals(R.drawable.ic_action_playback_pause_gold, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        advance(1_000);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_action_playback_play_gold, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void liveStreamSectionShowsScheduleByDay() throws Exception {
        MainActivity main = startMain();
        openSection(main, 1);
        // The schedule fills after loading, so the wait needs the list both shown and holding
        // rows.
        runUntil("the schedule", () -> sectionList(main).isShown() && sectionList(main).getChildCount() > 0);

        ListView list = sectionList(main);
        // The 25 entries come from AppHost's calendar data. The first row has a day header, and
        // its time reads start and end in 12-hour form, separated by " -" and a line break.
        assertEquals(25, list.getCount());
        View first = list.getChildAt(0);
        assertNotNull(first.findViewById(R.id.listview_calendar_entry_day));
        String time = ((TextView) first.findViewById(R.id.listview_calendar_entry_time)).getText().toString();
        assertTrue(time, time.matches("\\d\\d:\\d\\d [AP]M -\\n\\d\\d:\\d\\d [AP]M"));
        // At least one visible row after the first lacks a header, so entries of the same day
        // share one header.
        boolean sameDayRow = false;
        for (int i = 1; i < list.getChildCount(); i++) {
            sameDayRow |= list.getChildAt(i).findViewById(R.id.listview_calendar_entry_day) == null;
        }
        assertTrue(sameDayRow);
    }

    @Test
    public void jinglesPlayAndStopAndLeavingStopsAll() throws Exception {
        // As on a device, a player refuses a call that its state does not allow.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT));
        MainActivity main = startMain();
        openSection(main, 2);
        assertEquals("Jingles", main.getSupportActionBar().getTitle());
        ListView list = sectionList(main);
        assertEquals(3, list.getCount());
        Button first = (Button) list.getChildAt(0).findViewById(R.id.button);
        assertEquals("Don't Panic", first.getText().toString());
        assertEquals("Shut Up & Listen", ((Button) list.getChildAt(2).findViewById(R.id.button)).getText().toString());
        // A gold background marks a playing jingle, dark grey an idle one.
        int gold = main.getResources().getColor(R.color.naGold);
        int grey = main.getResources().getColor(R.color.naDkGrey);

        // A jingle played to its end is idle already when the section is left below.
        Button second = (Button) list.getChildAt(1).findViewById(R.id.button);
        second.performClick();
        // Running past the audio length lets the second jingle finish, and its button turns grey
        // by itself.
        advance(AppHost.AUDIO_MILLIS + 1_000);
        assertEquals(grey, ((ColorDrawable) second.getBackground()).getColor());

        first.performClick();
        advance(100);
        assertEquals(gold, ((ColorDrawable) first.getBackground()).getColor());
        // A second tap stops the jingle at once, with no clock advance needed.
        first.performClick();
        assertEquals(grey, ((ColorDrawable) first.getBackground()).getColor());

        // The first jingle is left playing. Leaving for Episodes and coming back must stop it, so
        // the rebuilt row starts grey. Under ASSERT, the already finished second jingle must not
        // receive an invalid call while all players are stopped.
        first.performClick();
        advance(100);
        openSection(main, 0);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container1) instanceof EpisodeListFragment);
        openSection(main, 2);
        Button again = (Button) sectionList(main).getChildAt(0).findViewById(R.id.button);
        assertEquals(grey, ((ColorDrawable) again.getBackground()).getColor());
    }
}
