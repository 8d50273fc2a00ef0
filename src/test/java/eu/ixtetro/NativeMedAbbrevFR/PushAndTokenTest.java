/*
 * Drives the push message and token services as Android would, against the realtime database
 * AppHost starts before each test and stops after it. deliver passes a data map to
 * MyFirebaseMessService, takes the service intent that call started, runs
 * NotificationHandleService with it and polls for a broadcast with ACTION. The message tests check
 * the broadcast extras for a complete payload, for one read from the Notifications node, for two
 * messages arriving together and for an id that is dropped. refreshToken calls onTokenRefresh,
 * checks that exactly one GetTokenJobService job is pending and runs it. The token tests then
 * check what the job writes under FR/NotifsIDs and whether it asks to be rescheduled.
 */
package eu.ixtetro.NativeMedAbbrevFR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import eu.ixtetro.FirebaseToken.GetTokenJobService;
import eu.ixtetro.NativeMedAbbrev.MyFirebaseMessService;
import eu.ixtetro.NativeMedAbbrev.TokenService;
import eu.ixtetro.UnknownAbbrevs.NotificationHandleService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.rtdb.RtdbServer;

/** The services Android starts for a push message and for a new device token. */
@RunWith(RobolectricTestRunner.class)
public class PushAndTokenTest {

    /**
     * deliver and the two-message test count only broadcasts with this action; any other broadcast
     * is ignored.
     */
    private static final String ACTION = "eu.ixtetro.NativeMedAbbrev.FIREBASE_MESSAGE_RECEIVER";
    private RtdbServer server;
    /**
     * Robolectric's application, whose shadow records the services started and the broadcasts
     * sent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = AppHost.startDatabase();
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** Delivers a push message as Android does, and returns what the app broadcast, if anything. */
    private Intent deliver(Map<String, String> data) throws Exception {
        // The RemoteMessage is built from the data map alone. The service must start
        // NotificationHandleService rather than broadcast itself, as the next lines assert.
        Robolectric.buildService(MyFirebaseMessService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // getNextStartedService gives null if no service was started, and the next line would then
        // throw.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationHandleService.class.getName(), started.getComponent().getClassName());
        // startCommand passes flags 0 and start id 1 to onStartCommand.
        Robolectric.buildService(NotificationHandleService.class, started).create().startCommand(0, 1);
        // Polls up to 100 times with AppHost.idle(20) in between, because the broadcast can come
        // only after a database read. The first broadcast with ACTION is returned.
        for (int i = 0; i < 100; i++) {
            AppHost.idle(20);
            for (Intent sent : shadowOf(app).getBroadcastIntents()) if (ACTION.equals(sent.getAction())) return sent;
        }
        // null means no matching broadcast came within the whole polling window, as
        // aMessageWhoseIdDoesNotMatchIsDropped expects.
        return null;
    }

    @Test
    public void aPushMessageIsBroadcastFromItsPayload() throws Exception {
        Map<String, String> data = new HashMap<>();
        // In these tests the ids Pr-1 and Pr-2 are broadcast, while Xy-1 is dropped.
        data.put("eu.ixtetro.NotifID", "Pr-1");
        data.put("DataPayloadComplete", "true");
        data.put("Message", "Nouvelles abréviations");
        data.put("Header", "Info");
        // Buttons come as a JSON string of named objects, each with Label and URL. The first
        // button is broadcast as Button0 whether its key is b, as here, or b1, as in the next
        // test.
        data.put("Buttons", "{\"b\":{\"Label\":\"Voir\",\"URL\":\"https://example.com/n\"}}");
        Intent sent = deliver(data);
        assertEquals("Nouvelles abréviations", sent.getStringExtra("Message"));
        assertEquals("Info", sent.getStringExtra("Header"));
        // Buttons is a Bundle of Bundles, one per button, each holding Label and URL strings.
        Bundle button = sent.getBundleExtra("Buttons").getBundle("Button0");
        assertEquals("Voir", button.getString("Label"));
        assertEquals("https://example.com/n", button.getString("URL"));
    }

    @Test
    public void anIncompletePayloadIsReadFromTheNotificationsNode() throws Exception {
        // The stored node holds the id under NotificationID and its buttons as a nested map, not
        // as a JSON string.
        Map<String, Object> stored = new HashMap<>();
        stored.put("NotificationID", "Pr-2");
        stored.put("Message", "Mise à jour");
        stored.put("Header", "Nouveau");
        Map<String, Object> button = new HashMap<>();
        button.put("Label", "Lire");
        button.put("URL", "https://example.com/m");
        stored.put("Buttons", java.util.Collections.singletonMap("b1", button));
        server.set("Notifications/n1", stored);
        Map<String, String> data = new HashMap<>();
        data.put("eu.ixtetro.NotifID", "Pr-2");
        // With DataPayloadComplete false, the message carries only its id, so Message, Header and
        // Buttons must come from the Notifications node.
        data.put("DataPayloadComplete", "false");
        Intent sent = deliver(data);
        assertEquals("Mise à jour", sent.getStringExtra("Message"));
        assertEquals("Nouveau", sent.getStringExtra("Header"));
        assertEquals("Lire", sent.getBundleExtra("Buttons").getBundle("Button0").getString("Label"));
    }

    @Test
    public void twoMessagesArrivingTogetherAreEachBroadcastWithTheirOwnData() throws Exception {
        Map<String, Object> stored = new HashMap<>();
        stored.put("NotificationID", "Pr-2");
        stored.put("Message", "Mise à jour");
        // This stored button has a Label but no URL.
        stored.put("Buttons", java.util.Collections.singletonMap("b1", java.util.Collections.singletonMap("Label", "Lire")));
        server.set("Notifications/n1", stored);
        Map<String, String> incomplete = new HashMap<>();
        incomplete.put("eu.ixtetro.NotifID", "Pr-2");
        incomplete.put("DataPayloadComplete", "false");
        Map<String, String> complete = new HashMap<>();
        complete.put("eu.ixtetro.NotifID", "Pr-1");
        complete.put("DataPayloadComplete", "true");
        complete.put("Message", "Nouvelles abréviations");
        complete.put("Buttons", "{\"b\":{\"Label\":\"Voir\",\"URL\":\"https://example.com/n\"}}");
        // One messaging service gets both messages back to back: first the incomplete Pr-2, then
        // the complete Pr-1.
        MyFirebaseMessService messaging = Robolectric.buildService(MyFirebaseMessService.class).create().get();
        messaging.onMessageReceived(new RemoteMessage(incomplete));
        messaging.onMessageReceived(new RemoteMessage(complete));
        // the second message comes in while the first one waits for the Notifications node
        NotificationHandleService service = Robolectric.buildService(NotificationHandleService.class).create().get();
        // Started services are taken in the order they were started: Pr-2 first, then Pr-1.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        Map<String, String> sentMessages = new HashMap<>();
        // Collects messages by their NotifID extra until two ids are seen or 100 rounds pass. If
        // the handler mixed up the two requests, an id would show the other message's text.
        for (int i = 0; i < 100 && sentMessages.size() < 2; i++) {
            AppHost.idle(20);
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if (ACTION.equals(sent.getAction())) sentMessages.put(sent.getStringExtra("eu.ixtetro.NotifID"), sent.getStringExtra("Message"));
            }
        }
        assertEquals("Mise à jour", sentMessages.get("Pr-2"));
        assertEquals("Nouvelles abréviations", sentMessages.get("Pr-1"));
    }

    @Test
    public void aMessageWhoseIdDoesNotMatchIsDropped() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("eu.ixtetro.NotifID", "Xy-1");
        data.put("DataPayloadComplete", "true");
        data.put("Message", "ignoré");
        data.put("Buttons", "{\"b\":{\"Label\":\"Voir\",\"URL\":\"https://example.com/n\"}}");
        // A null result here means the polling window ran out with no broadcast.
        assertNull(deliver(data));
    }

    /** Refreshes the token as Android does, then runs the job the app scheduled. */
    private GetTokenJobService refreshToken() throws Exception {
        // onTokenRefresh only schedules work; the scheduled job is then run by hand below.
        Robolectric.buildService(TokenService.class).create().get().onTokenRefresh();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        // Exactly one pending job is required, also on the second call made by
        // theJobStoresTheTokenUnderTheUserAndRemembersIt.
        assertEquals(1, jobs.size());
        assertEquals(GetTokenJobService.class.getName(), jobs.get(0).getService().getClassName());
        GetTokenJobService job = Robolectric.buildService(GetTokenJobService.class).create().get();
        // The job is given null JobParameters. Returning true means its work goes on after
        // onStartJob returns, hence the idle below.
        assertTrue(job.onStartJob(null));
        // AppHost.idle(1500) gives the job's token fetch and database write time to finish.
        AppHost.idle(1500);
        return job;
    }

    @Test
    public void theJobStoresTheTokenUnderTheUserAndRemembersIt() throws Exception {
        // The firebasekey value in the options preferences names the user that the token is stored
        // under, here user-1.
        app.getSharedPreferences("options", 0).edit().putString("firebasekey", "user-1").commit();
        refreshToken();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token must be stored at FR/NotifsIDs/user-1 and saved locally as notifidsent.
        assertEquals(token, server.get("FR/NotifsIDs/user-1"));
        assertEquals(token, app.getSharedPreferences("options", 0).getString("notifidsent", null));
        // The second run, after the token was already sent, must finish without asking to be
        // rescheduled.
        assertFalse(shadowOf(refreshToken()).getIsRescheduleNeeded());
    }

    @Test
    public void withoutAUserTheJobStoresNothingAndAsksToBeRunAgain() throws Exception {
        GetTokenJobService job = refreshToken();
        // No firebasekey was set, so nothing may appear under FR/NotifsIDs, and the job must ask
        // to run again.
        assertNull(server.get("FR/NotifsIDs"));
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
    }
}
