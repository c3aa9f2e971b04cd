/*
 * Stand-in for the device: under Robolectric, the app's host, this does what Android would do
 * around the app. It starts the stand-in servers, mounts external storage, creates each service the
 * manifest declares and hands its binder to whoever binds it, and tells the shadow MediaPlayer how
 * long any audio lasts. The tests and the start both begin here.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public final class AppHost {

    /** How long any audio lasts, in ms: one hour. */
    public static final int AUDIO_MILLIS = 3_600_000;
    private static final int PREPARATION_MILLIS = 50;

    private AppHost() {
    }

    public static void start() throws Exception {
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source, whatever its URI, reports one hour of audio and a 50 ms preparation, where
        // a device reads the length from the audio itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AUDIO_MILLIS, PREPARATION_MILLIS));

        Application app = RuntimeEnvironment.getApplication();
        // A device calls onServiceDisconnected only when a service dies, never on unbinding.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services) {
            Intent intent = new Intent().setClassName(app, info.name);
            // Each declared service is created once here, before anything binds, whereas Android
            // creates a service only when it is first started or bound.
            Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent)
                    .create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, info.name),
                    service.onBind(intent));
        }
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper, as the device would, until the condition holds; background work such
     * as the app's requests goes on meanwhile.
     */
    public static void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper for the given real time.
     */
    public static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
