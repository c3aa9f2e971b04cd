/*
 * Runs the app under Robolectric against AppHost, giving each test a clean process-wide start.
 * Before every test it nulls four static fields by reflection and only then starts AppHost. The
 * helpers cover three needs: building MainActivity and waiting until its episode rows appear,
 * moving the main looper's clock either in plain steps or in 16 ms drawn frames, and reading views
 * and started intents. Subclasses wait through startMain or runUntil before asserting on lists,
 * because rows fill in only after the activity is set up.
 */
package com.meldedex.noagendroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meldedex.noagendroid.activity.MainActivity;
import com.meldedex.noagendroid.adapter.JingleAdapter;
import com.meldedex.noagendroid.model.rss.Rss;
import com.meldedex.noagendroid.model.shownotes.Episodes;
import com.meldedex.noagendroid.ui.LinkContainerView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import stubs.AppHost;

/**
 * The app under its host: the stand-in servers run and the services are bound. The app's
 * process-wide state starts empty in each test, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {

    @Before
    public void startHost() throws Exception {
        // These statics outlive a single test. Nulling them before AppHost starts means no test
        // sees episodes, jingle entries, players or a media player left by an earlier one.
        for (Field field : new Field[] {Episodes.class.getDeclaredField("INSTANCE"),
                JingleAdapter.class.getDeclaredField("entries"), JingleAdapter.class.getDeclaredField("players"),
                LinkContainerView.class.getDeclaredField("mediaPlayer")}) {
            // setAccessible lets private fields be written. Passing null as the receiver to set
            // works only because every field listed is static.
            field.setAccessible(true);
            field.set(null, null);
        }
        // The reset comes first, so nothing AppHost starts can read values from an earlier test.
        AppHost.start();
    }

    /** The stand-in server's feed, as the app reads it. */
    protected static Rss stubFeed() throws Exception {
        // The Persister's last argument turns off strict mode, so elements the Rss model does not
        // map are skipped instead of failing the read.
        return new Persister().read(Rss.class, new File("stubs/data/rss.xml"), false);
    }

    /** The launcher activity once its episode list shows rows. */
    protected static MainActivity startMain() throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible, but the episode
        // list fills afterwards, so the wait below must pass before a test touches rows.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil("the episode rows", () -> episodeList(main).getChildCount() > 0);
        return main;
    }

    /**
     * The episode list uses the framework list id, so this finds it in any activity hosting it.
     * The cast fails if that view is not a ListView.
     */
    protected static ListView episodeList(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /**
     * Delegates to AppHost; the description names what was awaited.
     */
    protected static void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        AppHost.runUntil(what, condition);
    }

    /** Lets the given time pass on the main looper's clock: animations, delayed work. */
    protected static void advance(long millis) {
        // idleFor advances the paused main looper's clock and runs every task that falls due in
        // that window, in order, so delayed posts and timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the given time pass as the display would: drawing a frame each 16 ms drives animations. */
    protected static void frames(Activity activity, long millis) {
        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size, so the window must already be laid out; a zero
        // width or height makes createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Steps of 16 ms round up: 1000 ms gives 63 frames, which is 1008 ms of clock.
        for (long t = 0; t < millis; t += 16) {
            advance(16);
            // Drawing after each step lets animations that advance on draw, such as the drawer
            // slide, move on as they would on a screen.
            screen.draw(canvas);
        }
    }

    /** The view that holds the text view showing exactly this text: a row, a card's title bar. */
    protected static View rowWithText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (View) root.getParent();
        }
        // The search is depth-first over children in index order, so the first match in layout
        // order wins. Null means no TextView under root shows exactly that text.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = rowWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static Intent nextStartedActivity() {
        // Each call removes the intent it returns from Robolectric's record, so successive calls
        // see successive starts; it gives null once none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
