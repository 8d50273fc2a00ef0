package eu.ixtetro.NativeMedAbbrevFR;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.os.Looper;

import eu.ixtetro.NativeMedAbbrev.FirebaseDBHelper;
import eu.ixtetro.NativeMedAbbrev.Storage;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.billing.PlayBillingService;
import stubs.rtdb.RtdbServer;

/**
 * The host's part, as Android and the Play Store would play it: the database stand-in at the
 * address of firebase_database_url, Play's billing service for whoever binds to it, and the
 * launcher activity found through the manifest, taken to resumed.
 */
final class AppHost {

    private AppHost() {
    }

    /** Starts the database stand-in unless one already answers at firebase_database_url. */
    static RtdbServer startDatabase() throws IOException {
        // The database address comes from the app's own resources, so the tests reach the same
        // host and port the app would.
        URI url = URI.create(RuntimeEnvironment.getApplication().getString(R.string.firebase_database_url));
        // A successful connect means something already listens there. The caller then gets null,
        // owns no server and must not stop one.
        try (Socket ignored = new Socket(url.getHost(), url.getPort())) {
            return null;
        } catch (IOException notRunning) {
            // Only a refused connect starts a server, on the port of firebase_database_url.
            return RtdbServer.start(url.getPort());
        }
    }

    /**
     * Binding with Play's billing action and package now reaches PlayBillingService's binder
     * instead of finding no service.
     */
    static void offerBilling() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(PlayBillingService.BIND_ACTION).setPackage(PlayBillingService.PLAY_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PlayBillingService.PLAY_PACKAGE, PlayBillingService.class.getName()), PlayBillingService.binder(app));
    }

    /** Runs what the main thread has been handed, for about the given time. */
    static void idle(long millis) throws InterruptedException {
        // Both clocks move: idleFor advances the main looper by 10 ms, and the sleep lets real
        // threads, such as network calls to the database, make progress. The loop runs at least
        // once, even for 0 ms.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Starts as a new process would: the app's singletons of an earlier start are gone. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> launch() throws Exception {
        // Without these clears, singletons left from a previous launch in the same JVM would carry
        // its user, credits and connection into this one.
        Storage.getInstance().clearInstance();
        UnknownAbbrevsStorage.clearInstance();
        // Checked first, so a run that never made the helper skips clearing it.
        if (!FirebaseDBHelper.isInstanceNull()) FirebaseDBHelper.getInstance("", null, null).clearInstance();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher activity comes from the manifest. A package with no launch intent fails
        // here with a NullPointerException.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, and makes it visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        // Sent after setup, so the receivers registered while starting hear the current network
        // state.
        connectivityChanged();
        idle(500);
        return controller;
    }

    /** Waits until the list has followed what was typed (the search's spinner is gone). */
    static void awaitSearch(Activity activity) throws InterruptedException {
        // The first wait lets the search begin and show its spinner before the check.
        idle(200);
        View spinner = activity.findViewById(R.id.abbrevsListPreloaderRL);
        // This waits at most 100 rounds of about 100 ms, so roughly 10 s. It then carries on
        // without failing; the last 300 ms lets the list take the results.
        for (int i = 0; i < 100 && spinner.getVisibility() == View.VISIBLE; i++) idle(100);
        idle(300);
    }

    /** Waits, as a user would, until the app knows the user's standing in the database. */
    static void awaitUser() throws InterruptedException {
        // -1 means the standing is not known yet. The wait is capped at about 10 s and never
        // fails.
        for (int i = 0; i < 100 && UnknownAbbrevsStorage.getInstance().creditsAvailable == -1; i++) idle(100);
    }

    /** The network's state broadcast, which Android also sends as soon as a receiver registers. */
    static void connectivityChanged() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Lets the screen refresh for about the given time, so that animations run. */
    static void frames(Activity activity, long millis) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        // Before layout the root can measure 0, and createBitmap rejects a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        long end = System.currentTimeMillis() + millis;
        do {
            // 16 ms is about one frame at 60 fps. Drawing each frame is what lets animations step
            // forward.
            idle(16);
            root.draw(canvas);
        } while (System.currentTimeMillis() < end);
    }
}
