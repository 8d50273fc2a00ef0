/*
 * Runs FirebaseDBHelper against a stub Realtime Database server and records every observer
 * callback as a string in calls. Each test starts from fresh singletons: the storage and helper
 * instances are cleared before and after each test, and the server is stopped afterwards. While
 * they wait, the helpers pump Robolectric's main looper so that work posted to it runs. The tests
 * cover storing an abbreviation with a dot under a pushed key, waiting on another user's busy
 * flag, and the checks on an answer's form.
 */
package eu.ixtetro.NativeMedAbbrev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.rtdb.RtdbServer;

@RunWith(RobolectricTestRunner.class)
public class FirebaseDBHelperTest {

    private RtdbServer server;
    /**
     * A copy-on-write list lets callbacks be added from any thread while the test thread reads its
     * size.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    /** Records what the helper reports. */
    private final IFirebaseDBHelper observer = new IFirebaseDBHelper() {
        public void onNewExplanationAdded(boolean ok) { calls.add("onNewExplanationAdded " + ok); }
        public void onVotedFor(boolean ok) { calls.add("onVotedFor " + ok); }
        public void onVotedAgainst(boolean ok) { calls.add("onVotedAgainst " + ok); }
        public void onSyncCandAccepted(boolean ok) { calls.add("onSyncCandAccepted " + ok); }
        public void onSyncCandRejected(boolean ok) { calls.add("onSyncCandRejected " + ok); }
        public void onNewAnswerPresent() { calls.add("onNewAnswerPresent"); }
        public void abbrevAlreadyInDB() { calls.add("abbrevAlreadyInDB"); }
        public void abbrevAddedToDB(boolean ok) { calls.add("abbrevAddedToDB " + ok); }
        public void onAskingDataLoadRequest() { calls.add("onAskingDataLoadRequest"); }
    };

    @Before
    public void startDatabase() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The server listens on the port of the app's database URL, so the helper's connections
        // reach it.
        server = RtdbServer.start(URI.create(app.getString(R.string.firebase_database_url)).getPort());
        UnknownAbbrevsStorage.clearInstance();
        // Guarded by isInstanceNull, so clearInstance is reached only through an instance that
        // already exists.
        if (!FirebaseDBHelper.isInstanceNull()) FirebaseDBHelper.getInstance("FR", null, null).clearInstance();
    }

    @After
    public void stopDatabase() {
        server.stop();
        if (!FirebaseDBHelper.isInstanceNull()) FirebaseDBHelper.getInstance("FR", null, null).clearInstance();
    }

    private void awaitCall(int count) throws InterruptedException {
        // Waits up to 3000 rounds of 10 ms (about 30 s) and stops once count calls are recorded.
        // On timeout it returns without failing, and the assertions that follow fail instead.
        for (int i = 0; i < 3000 && calls.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The helper of a new user, once the user is known in the database, as the app waits for it. */
    private FirebaseDBHelper helper() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        FirebaseDBHelper helper = FirebaseDBHelper.getInstance("FR", app.getSharedPreferences("options", Context.MODE_PRIVATE), app);
        helper.addObserver(observer, "BaseBrowserActivity");
        // A creditsAvailable value of -1 means the user isn't known yet; the loop waits up to 1000
        // × 10 ms.
        for (int i = 0; i < 1000 && UnknownAbbrevsStorage.getInstance().creditsAvailable == -1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return helper;
    }

    @Test
    public void anAbbreviationWithASignAKeyCannotHoldIsStoredUnderAPushedKey() throws Exception {
        FirebaseDBHelper helper = helper();
        // The dot is among the signs a database key can't hold.
        helper.initializeNewAbbrevAddition("c.r.p", false);
        awaitCall(1);
        assertEquals("abbrevAddedToDB true", calls.get(0));
        Map<?, ?> questions = (Map<?, ?>) server.get("FR/Abbrevs");
        assertEquals(1, questions.size());
        Map.Entry<?, ?> entry = questions.entrySet().iterator().next();
        // Pushed keys are 20 characters long. AbbrevKeyMap maps the pushed key back to the
        // abbreviation.
        assertEquals(20, String.valueOf(entry.getKey()).length());
        assertEquals("c.r.p", ((Map<?, ?>) entry.getValue()).get("AbbrevName"));
        assertEquals("c.r.p", ((Map<?, ?>) server.get("FR/AbbrevKeyMap")).get(entry.getKey()));
    }

    @Test
    public void aWriterWaitsWhileAnotherUsersBusyFlagStands() throws Exception {
        FirebaseDBHelper helper = helper();
        Map<String, Object> flag = new java.util.HashMap<>();
        flag.put("CreatorID", "someone-else");
        flag.put("WriterID", "someone-else");
        // The flag expires 4 s from now, and the helper must not write while it stands.
        flag.put("ExpirationStamp", System.currentTimeMillis() + 4000);
        server.set("FR/BusyFlag", flag);
        helper.initializeNewAbbrevAddition("wxyq", false);
        // After 1.5 s, with the flag still standing, nothing may have been reported or written.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
        assertNull(server.get("FR/Abbrevs/wxyq"));
        // Once the flag expires the addition goes through; awaitCall's 30 s leaves room for the
        // wait.
        awaitCall(1);
        assertEquals("abbrevAddedToDB true", calls.get(0));
        // The writer leaves its own user ID in BusyFlagRelease.
        assertEquals(helper.getUserID(), server.get("FR/BusyFlagRelease"));
    }

    @Test
    public void anAnswerMustSaySomethingOfItsOwn() throws Exception {
        FirebaseDBHelper helper = helper();
        assertTrue(helper.checkAnswerForm("accident vasculaire cérébral", "AVC"));
        // Too short to say anything.
        assertFalse(helper.checkAnswerForm("ab", "AVC"));
        // Only the abbreviation's own letters, spaced out.
        assertFalse(helper.checkAnswerForm("a v c", "AVC"));
        // Becomes "jenesaispas" once spaces and case are dropped, which is a filler word.
        assertFalse(helper.checkAnswerForm("Je ne sais pas", "AVC"));
        // Digits and signs only, with no word.
        assertFalse(helper.checkAnswerForm("12-34 56", "AVC"));
        // Contains < and >, which are forbidden signs.
        assertFalse(helper.checkAnswerForm("accident <b>vasculaire</b>", "AVC"));
        // A line break isn't accepted inside an answer.
        assertFalse(helper.checkAnswerForm("accident\nvasculaire", "AVC"));
    }
}
