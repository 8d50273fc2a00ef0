package eu.ixtetro.NativeMedAbbrevFR;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import eu.ixtetro.NativeMedAbbrev.FirebaseDBHelper;
import eu.ixtetro.NativeMedAbbrev.Storage;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;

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
        URI url = URI.create(RuntimeEnvironment.getApplication().getString(R.string.firebase_database_url));
        try (Socket ignored = new Socket(url.getHost(), url.getPort())) {
            return null;
        } catch (IOException notRunning) {
            return RtdbServer.start(url.getPort());
        }
    }

    static void offerBilling() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(PlayBillingService.BIND_ACTION).setPackage(PlayBillingService.PLAY_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PlayBillingService.PLAY_PACKAGE, PlayBillingService.class.getName()), PlayBillingService.binder(app));
    }

    /** Runs what the main thread has been handed, for about the given time. */
    static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Starts as a new process would: the app's singletons of an earlier start are gone. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> launch() throws Exception {
        Storage.getInstance().clearInstance();
        UnknownAbbrevsStorage.clearInstance();
        if (!FirebaseDBHelper.isInstanceNull()) FirebaseDBHelper.getInstance("", null, null).clearInstance();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        idle(500);
        return controller;
    }
}
