/*
 * Drives EpisodeActivity's player against AppHost's audio. It checks the play and pause icons and
 * the elapsed and remaining time text. It checks that the position is autosaved in private
 * preferences keyed by episode number, resumed from there, and cleared at the end. It also covers
 * the nav dialog's circular seek bar and the album art fallback order. Time moves only through
 * advance, so every check is tied to a known clock; native graphics mode yields real bitmaps whose
 * pixels and width can be checked.
 */
package com.meldedex.noagendroid;

import static com.meldedex.noagendroid.EpisodeActivityTest.openEpisode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.meldedex.noagendroid.activity.EpisodeActivity;
import com.meldedex.noagendroid.fragment.NavDialogFragment;
import com.meldedex.noagendroid.util.Helper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppHost;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest extends HostedTest {

    /**
     * Robolectric records the resource id a drawable was created from, so this names the icon
     * shown without comparing bitmaps.
     */
    private static int shownIcon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String time(EpisodeActivity activity) {
        return ((TextView) activity.findViewById(R.id.fragment_player_time)).getText().toString();
    }

    /**
     * Positions are stored under the episode number as a string key; -1 means nothing is saved.
     */
    private static int savedPosition(int episode) {
        return AppHost.context().getSharedPreferences("com.meldedex.noagendroid", Context.MODE_PRIVATE).getInt(String.valueOf(episode), -1);
    }

    @Test
    public void playPauseResumeSkipBackAndAutosave() throws Exception {
        EpisodeActivity activity = openEpisode(0);
        ImageButton play = (ImageButton) activity.findViewById(R.id.fragment_player_play);
        play.performClick();
        // 20.6 s takes the display past 20 s. The autosaved value trails it and must lie between
        // 15 s and 16 s.
        advance(20_600);

        assertEquals(R.drawable.ic_action_playback_pause_gold, shownIcon(play));
        assertTrue(activity.findViewById(R.id.fragment_player_time).isShown());
        assertEquals("00:00:20", time(activity));
        int saved = savedPosition(1234);
        assertTrue("autosaved " + saved, saved >= 15_000 && saved < 16_000);

        activity.findViewById(R.id.fragment_player_skipback).performClick();
        advance(500);
        assertEquals("00:00:00", time(activity));

        // Tapping the time switches it to remaining time with a leading minus; near position zero
        // it starts with -00:59:59, set by AppHost's audio length.
        activity.findViewById(R.id.fragment_player_time).performClick();
        advance(500);
        assertTrue(time(activity), time(activity).startsWith("-00:59:59"));

        // Pausing restores the play icon and disables the navigate button. The time text then
        // stays fixed through 5 s of clock.
        play.performClick();
        assertEquals(R.drawable.ic_action_playback_play_gold, shownIcon(play));
        assertFalse(activity.findViewById(R.id.fragment_player_navigate).isEnabled());
        String paused = time(activity);
        advance(5_000);
        assertEquals(paused, time(activity));

        play.performClick();
        advance(500);
        assertEquals(R.drawable.ic_action_playback_pause_gold, shownIcon(play));
    }

    @Test
    public void playResumesAtSavedPosition() throws Exception {
        // commit writes at once, so the saved 600,000 ms, which is 10 minutes and shows as
        // 00:10:00, is in place before the episode opens.
        AppHost.context().getSharedPreferences("com.meldedex.noagendroid", Context.MODE_PRIVATE).edit().putInt("1234", 600_000).commit();
        EpisodeActivity activity = openEpisode(0);
        activity.findViewById(R.id.fragment_player_play).performClick();
        advance(1_000);

        assertEquals("00:10:00", time(activity));
    }

    @Test
    public void finishedEpisodeClearsSavedPositionAndStops() throws Exception {
        EpisodeActivity activity = openEpisode(0);
        ImageButton play = (ImageButton) activity.findViewById(R.id.fragment_player_play);
        play.performClick();
        // One second before the end, the last autosave lies within 20 s of the end.
        advance(AppHost.AUDIO_MILLIS - 1_000);
        assertTrue(savedPosition(1234) > AppHost.AUDIO_MILLIS - 20_000);

        // Crossing the end stores 0 rather than removing the key, which would read as -1. It also
        // brings back the play icon and hides the time.
        advance(2_000);
        assertEquals(0, savedPosition(1234));
        assertEquals(R.drawable.ic_action_playback_play_gold, shownIcon(play));
        assertFalse(activity.findViewById(R.id.fragment_player_time).isShown());
    }

    @Test
    public void navDialogFollowsPlaybackAndSeeksOnRelease() throws Exception {
        EpisodeActivity activity = openEpisode(0);
        activity.findViewById(R.id.fragment_player_play).performClick();
        advance(5_000);
        activity.findViewById(R.id.fragment_player_navigate).performClick();
        advance(1_000);

        NavDialogFragment nav = (NavDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("navDialog");
        CircularSeekBar bar = (CircularSeekBar) nav.getDialog().findViewById(R.id.fragment_nav_seekbar);
        TextView navTime = (TextView) nav.getDialog().findViewById(R.id.fragment_nav_timedisplay);
        // The bar's maximum is the audio length less 10,000 ms. After about 5 s of play plus 1 s
        // for the dialog, progress lies between 5 and 7 s, and the dialog text shows it formatted
        // by Helper.
        assertEquals(AppHost.AUDIO_MILLIS - 10_000, bar.getMax());
        assertTrue("progress " + bar.getProgress(), bar.getProgress() >= 5_000 && bar.getProgress() < 7_000);
        assertEquals(Helper.millisToShortHMS(bar.getProgress()), navTime.getText().toString());

        // x is the middle of the padded width and y the middle of the height; touching there must
        // set progress within max/50, or 2 %, of half the maximum.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        // Progress is read between down and up, the value held at release. Playback then continues
        // from there, so one second later it must lie 900 to 1,200 ms past it.
        int released = bar.getProgress();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        advance(1_000);
        assertTrue("released at " + released, Math.abs(released - bar.getMax() / 2) < bar.getMax() / 50);
        assertTrue("now at " + bar.getProgress(), bar.getProgress() >= released + 900 && bar.getProgress() < released + 1_200);

        // In the dialog too, tapping the time flips it to remaining time with a minus.
        navTime.performClick();
        advance(200);
        assertTrue(navTime.getText().toString().startsWith("-"));

        // Back from another app, the dialog follows playback again.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Pause through resume is the lifecycle of leaving for another app and coming back;
        // progress must rise at least 900 ms over the next second, so updates restart.
        host.callActivityOnPause(activity);
        host.callActivityOnStop(activity);
        host.callActivityOnRestart(activity);
        host.callActivityOnStart(activity);
        host.callActivityOnResume(activity);
        advance(100);
        int resumed = bar.getProgress();
        advance(1_000);
        assertTrue("now at " + bar.getProgress(), bar.getProgress() >= resumed + 900);

        // Shown through a transaction of its own, it opens too.
        NavDialogFragment viaTransaction = new NavDialogFragment();
        // show(FragmentTransaction, tag) commits the given transaction itself; 200 ms lets it run
        // and the dialog appear.
        viaTransaction.show(activity.getSupportFragmentManager().beginTransaction(), "navTransaction");
        advance(200);
        assertTrue(viaTransaction.getDialog().isShowing());
    }

    @Test
    public void albumArtIsShownotesArtThenFeedArtThenDefaultAndZooms() throws Exception {
        EpisodeActivity withNotes = openEpisode(0);
        ImageView art = (ImageView) withNotes.findViewById(R.id.fragment_player_image);
        // The wait ends only when a decoded bitmap with the expected corner pixel is shown, so a
        // placeholder or default drawable shown first does not satisfy it.
        runUntil("the shownotes art", () -> art.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) art.getDrawable()).getBitmap().getPixel(0, 0) == 0xFF8E24AA);

        art.performClick();
        // Tapping the art opens a dialog, whose large image is recognised by its 400-pixel width
        // and its own corner colour.
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertTrue(zoom.isShowing());
        ImageView big = (ImageView) zoom.findViewById(R.id.albumArtZoom);
        runUntil("the large art", () -> big.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth() == 400);
        assertEquals(0xFF6A1B9A, ((BitmapDrawable) big.getDrawable()).getBitmap().getPixel(0, 0));

        // Feed index 1 falls back to the feed's art, and index 2 falls back to the default
        // drawable resource.
        EpisodeActivity feedArtOnly = openEpisode(1);
        ImageView feedArt = (ImageView) feedArtOnly.findViewById(R.id.fragment_player_image);
        runUntil("the feed art", () -> feedArt.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) feedArt.getDrawable()).getBitmap().getPixel(0, 0) == 0xFF43A047);

        EpisodeActivity noArt = openEpisode(2);
        assertEquals(R.drawable.default_cover_art, shownIcon((ImageView) noArt.findViewById(R.id.fragment_player_image)));

        // Closing the episode stops the player's image loading.
        int bound = shadowOf(AppHost.context()).getBoundServiceConnections().size();
        ActivityController<EpisodeActivity> closing = Robolectric.buildActivity(EpisodeActivity.class,
                new Intent(noArt, EpisodeActivity.class).putExtra("epNumber", 1234)).setup();
        AppHost.runFor(500);
        closing.pause().stop().destroy();
        assertEquals(bound, shadowOf(AppHost.context()).getBoundServiceConnections().size());
    }
}
