/*
 * Drives the question-and-answer feature end to end, reading the server's FR subtree to check what
 * the app wrote. Each test launches the app several times as different installs on one shared
 * database server, and each install asks about unknown abbreviations, answers, votes or rates.
 * startAs resets the options preferences to the given install, deletes the local SQLite cache and
 * relaunches. One test can therefore switch users and return to an earlier one by replaying a map
 * captured with install(). The helpers wait by polling AppHost.idle, and snackbarSays allows up to
 * about twenty seconds for the app's asynchronous writes to show.
 */
package eu.ixtetro.NativeMedAbbrevFR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.AskingDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.rtdb.RtdbServer;

/**
 * Users asking, answering and rating through the database
 * stand-in. Each user is an install of the app (its own preferences and local cache) on the same
 * database.
 */
@RunWith(RobolectricTestRunner.class)
public class AskingJobsTest {

    private RtdbServer server;
    /**
     * The current install's activity controller; startAs ends its lifecycle before the next
     * launch, so one activity is live at a time.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void start() throws Exception {
        server = AppHost.startDatabase();
        AppHost.offerBilling();
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * The app's options preferences file, which the tests seed and read to play one install at a
     * time.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("options", Context.MODE_PRIVATE);
    }

    /** Starts the app as a new install: no user yet, an empty local cache. */
    private String newUser() throws Exception {
        return startAs(new HashMap<String, Object>());
    }

    /** Starts the app on the install whose preferences are given; returns the user's id. */
    private String startAs(Map<String, ?> install) throws Exception {
        // Ends the previous user's activity as closing the app would, before the next install
        // starts.
        if (controller != null) controller.pause().stop().destroy();
        // Forgets the dialogs of earlier launches, so getLatestDialog in lookUpAndGoBack only sees
        // one shown since this launch.
        ShadowDialog.reset();
        // clear() drops the previous install's values, including its firebasekey, so without one
        // in install the app starts as a new user. WikiDisc 100 is the value the disclaimer's
        // don't-show-again button stores, so the disclaimer stays away.
        SharedPreferences.Editor editor = prefs().edit().clear().putInt("WikiDisc", 100);
        // Only String, Integer and Boolean values are copied back; a preference of any other type
        // in install is dropped.
        for (Map.Entry<String, ?> en : install.entrySet()) {
            if (en.getValue() instanceof String) editor.putString(en.getKey(), (String) en.getValue());
            if (en.getValue() instanceof Integer) editor.putInt(en.getKey(), (Integer) en.getValue());
            if (en.getValue() instanceof Boolean) editor.putBoolean(en.getKey(), (Boolean) en.getValue());
        }
        // commit writes synchronously, so the launch below already reads these values.
        editor.commit();
        // Each install has its own local cache; deleting it makes this launch fill it afresh from
        // the server.
        RuntimeEnvironment.getApplication().deleteDatabase("FirebaseLocalDB.db");
        controller = AppHost.launch();
        activity = controller.get();
        // Waits until the app knows the user's credits from the database, then lets the rest of
        // start-up run.
        AppHost.awaitUser();
        AppHost.idle(1500);
        // The id the app saved under firebasekey, which the tests use to address Users/<id> on the
        // server.
        return prefs().getString("firebasekey", null);
    }

    /**
     * Captures the current install's preferences, including its firebasekey, so startAs can later
     * start as this same user again.
     */
    private Map<String, ?> install() {
        return new HashMap<>(prefs().getAll());
    }

    /**
     * Clicks the field before setting the text, as a user tapping and typing would, then waits
     * until the search spinner is gone.
     */
    private void type(String text) throws Exception {
        EditText search = activity.findViewById(R.id.titleBarSearchET);
        search.performClick();
        search.setText(text);
        AppHost.awaitSearch(activity);
    }

    /** The user looks something up and goes back: the app may then ask them something. */
    private AskingDialog lookUpAndGoBack() throws Exception {
        type("hta");
        AppHost.idle(1500);
        activity.findViewById(R.id.ic_arrow_back).performClick();
        AppHost.idle(500);
        // Returns null unless the latest dialog shown since the reset is an AskingDialog still on
        // screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AskingDialog && dialog.isShowing() ? (AskingDialog) dialog : null;
    }

    /**
     * Polls the whole view tree up to 200 times, about 100 ms apart, for a TextView whose text
     * equals the string resource; this is how the snackbar's message is found.
     */
    private boolean snackbarSays(int text) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (findText(activity.getWindow().getDecorView(), activity.getString(text))) return true;
            AppHost.idle(100);
        }
        return false;
    }

    /**
     * Depth-first search of the view tree for an exact text match, returning at the first hit.
     */
    private static boolean findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (findText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Types the abbreviation and presses the ask button shown on the no-results screen. The
     * outcome is not awaited here; callers check it through snackbarSays.
     */
    private String ask(String abbrev) throws Exception {
        type(abbrev);
        activity.findViewById(R.id.btnAsk).performClick();
        return abbrev;
    }

    /**
     * Confirms the user knows the abbreviation, types the explanation and submits it. With an
     * empty explanation nothing is stored, as the second test checks.
     */
    private void answer(AskingDialog dialog, String explanation) throws Exception {
        dialog.findViewById(R.id.askingAbbrevYes).performClick();
        ((EditText) dialog.findViewById(R.id.askingAbbrevEditText)).setText(explanation);
        dialog.findViewById(R.id.askingAbbrevAdd).performClick();
    }

    /**
     * Reads a node under the app's FR root: a Map for an object node, a String for a leaf, and
     * null when the node is absent.
     */
    private Object node(String path) {
        return server.get("FR/" + path);
    }

    @Test
    public void askingStoresTheQuestionSpendsACreditAndSaysSo() throws Exception {
        String a = newUser();
        ask("xyzq");
        // A new user is shown 3 available questions, so Credits reads 2 after one question.
        assertTrue(snackbarSays(R.string.askingAbbrevAdded));
        assertEquals(a, ((Map<?, ?>) node("Abbrevs/xyzq")).get("QueryAuthor"));
        assertEquals("2", node("Users/" + a + "/Credits"));
        assertEquals("xyzq", node("Users/" + a + "/AbbrevName"));
        // Once the write is done, the busy flag's creator is cleared and the asking user is
        // recorded under BusyFlagRelease.
        assertNull(node("BusyFlag/CreatorID"));
        assertEquals(a, node("BusyFlagRelease"));

        // A second new install asking the same abbreviation is told it is already in the database.
        newUser();
        ask("xyzq");
        assertTrue(snackbarSays(R.string.askingAbbrevAlreadyInDB));

        // Stopping the server makes the next ask fail to connect. Setting the field to null keeps
        // @After from stopping the server again.
        server.stop();
        server = null;
        ask("wqzy");
        assertTrue(snackbarSays(R.string.askingConnectionFail));
    }

    @Test
    public void anotherUserAnswersAndTheAskerIsToldAndVotes() throws Exception {
        newUser();
        ask("xyzq");
        assertTrue(snackbarSays(R.string.askingAbbrevAdded));
        // Keeps the asker's preferences so that user can be started again once the question has an
        // answer.
        Map<String, ?> asker = install();

        String b = newUser();
        // the local cache holds the question read from the database
        Cursor cached = RuntimeEnvironment.getApplication().openOrCreateDatabase("FirebaseLocalDB.db", 0, null)
                .rawQuery("SELECT Name FROM Abbrevs", null);
        assertTrue(cached.moveToFirst());
        assertEquals("xyzq", cached.getString(0));
        cached.close();
        // The cached question is what the app offers this user when they go back after a search.
        AskingDialog dialog = lookUpAndGoBack();
        assertNotNull(dialog);
        assertEquals("xyzq", ((TextView) dialog.findViewById(R.id.askingAbbrevName)).getText().toString());
        // an empty explanation blinks the hint and stores nothing
        answer(dialog, "");
        AppHost.idle(500);
        assertNull(((Map<?, ?>) node("Abbrevs/xyzq")).get("AnswerContent"));
        // An empty submit vibrates for 300 ms. The same dialog is then reused for the real answer
        // without pressing Yes again.
        assertEquals(300L, shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        ((EditText) dialog.findViewById(R.id.askingAbbrevEditText)).setText("explication de test");
        dialog.findViewById(R.id.askingAbbrevAdd).performClick();
        assertTrue(snackbarSays(R.string.askingExplanationAdded));
        assertEquals("explication de test", ((Map<?, ?>) node("Abbrevs/xyzq")).get("AnswerContent"));
        assertEquals(b, ((Map<?, ?>) node("Abbrevs/xyzq")).get("AnswerAuthor"));

        // the asker's next start shows the answer, and their vote is stored
        startAs(asker);
        // Replaying the asker's install makes the latest dialog the notice of the answer to their
        // question.
        Dialog notify = ShadowDialog.getLatestDialog();
        assertTrue(notify instanceof AskingDialog && notify.isShowing());
        assertEquals("explication de test", ((TextView) notify.findViewById(R.id.askingNotifyExplanation)).getText().toString());
        notify.findViewById(R.id.askingNotifyCorrect).performClick();
        assertTrue(snackbarSays(R.string.askingVoted));
        // The asker's correct vote is stored as VotesFor 1.
        assertEquals("1", ((Map<?, ?>) node("Abbrevs/xyzq")).get("VotesFor"));
    }

    @Test
    public void losingTheNetworkDisablesAskingAndRegainingItEnablesIt() throws Exception {
        newUser();
        type("zqxw");
        View ask = activity.findViewById(R.id.btnAsk);
        assertTrue(ask.isEnabled());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the broadcast below makes the app disable asking and show the
        // connection message in place of the credits.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppHost.connectivityChanged();
        AppHost.idle(300);
        assertFalse(ask.isEnabled());
        assertEquals(activity.getString(R.string.askingDatabaseConnectionProblem), ((TextView) activity.findViewById(R.id.creditsTextView)).getText().toString());
        // Restoring a connected Wi-Fi network and broadcasting again enables the ask button.
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        AppHost.connectivityChanged();
        AppHost.idle(300);
        assertTrue(ask.isEnabled());
    }

    /** A new user who becomes an editor (who rates sync candidates) by typing the remote config's secret. */
    private void newEditor() throws Exception {
        // The text typed below must equal the fetched value under sss. The fetched values are
        // emptied afterwards so later launches see no secret.
        FirebaseRemoteConfig.setFetchedValues(Collections.singletonMap("sss", "editeur-7"));
        newUser();
        type("editeur-7");
        FirebaseRemoteConfig.setFetchedValues(Collections.<String, String>emptyMap());
    }

    /** The current user asks about xyzq and a new user answers it; returns the answerer. */
    private String askedAndAnswered() throws Exception {
        ask("xyzq");
        assertTrue(snackbarSays(R.string.askingAbbrevAdded));
        String answerer = newUser();
        answer(lookUpAndGoBack(), "explication de test");
        assertTrue(snackbarSays(R.string.askingExplanationAdded));
        return answerer;
    }

    /**
     * Fails the test unless the next lookup shows the rating view holding the stored answer.
     */
    private AskingDialog rateDialog() throws Exception {
        AskingDialog dialog = lookUpAndGoBack();
        assertNotNull(dialog);
        assertEquals("explication de test", ((TextView) dialog.findViewById(R.id.askingAnswerExplanation)).getText().toString());
        return dialog;
    }

    @Test
    public void votesMoveAnAnswerOnToASyncCandidateWhichIsThenAccepted() throws Exception {
        String a = newUser();
        String b = askedAndAnswered();

        newUser();
        // A don't-know leaves VotesFor at 0.
        rateDialog().findViewById(R.id.askingAnswerDontKnow).performClick();
        AppHost.idle(500);
        assertEquals("0", ((Map<?, ?>) node("Abbrevs/xyzq")).get("VotesFor"));

        newUser();
        rateDialog().findViewById(R.id.askingAnswerCorrect).performClick();
        assertTrue(snackbarSays(R.string.askingVoted));
        assertEquals("1", ((Map<?, ?>) node("Abbrevs/xyzq")).get("VotesFor"));
        // One correct vote is not yet enough to make a sync candidate.
        assertNull(node("SyncCandidates/xyzq"));

        newUser();
        rateDialog().findViewById(R.id.askingAnswerCorrect).performClick();
        assertTrue(snackbarSays(R.string.askingVoted));
        // The second correct vote moves xyzq to SyncCandidates, resets the asker's HasQuestion to
        // 0 and sets the answerer's Ranking to 2.
        assertEquals("0", node("SyncCandidates/xyzq"));
        assertEquals("0", node("Users/" + a + "/HasQuestion"));
        assertEquals("2", node("Users/" + b + "/Ranking"));

        // An editor's correct vote accepts the candidate, which moves from SyncCandidates to
        // SyncAbbrevs.
        newEditor();
        rateDialog().findViewById(R.id.askingAnswerCorrect).performClick();
        assertTrue(snackbarSays(R.string.askingVoted));
        assertEquals("0", node("SyncAbbrevs/xyzq"));
        assertNull(node("SyncCandidates/xyzq"));
    }

    @Test
    public void twoVotesAgainstSendTheQuestionBackAndPenaliseTheAnswerer() throws Exception {
        newUser();
        String b = askedAndAnswered();

        newUser();
        rateDialog().findViewById(R.id.askingAnswerIncorrect).performClick();
        assertTrue(snackbarSays(R.string.askingVoted));
        // The first vote against is only counted.
        assertEquals("1", ((Map<?, ?>) node("Abbrevs/xyzq")).get("VotesAgainst"));

        newUser();
        rateDialog().findViewById(R.id.askingAnswerIncorrect).performClick();
        assertTrue(snackbarSays(R.string.askingVoted));
        // The second vote against removes the answer and its timestamps and puts xyzq back among
        // the open questions' timestamps. It also sets the answerer's ServiceAvailable to 0 and
        // AdFreq to 1.
        assertNull(((Map<?, ?>) node("Abbrevs/xyzq")).get("AnswerContent"));
        assertNull(node("AnswersTimestamps"));
        assertTrue(String.valueOf(node("AbbrevsTimestamps")).contains("xyzq"));
        assertEquals("0", node("Users/" + b + "/ServiceAvailable"));
        assertEquals("1", node("Users/" + b + "/AdFreq"));
    }

    @Test
    public void anEditorRejectsASyncCandidateWhichGoesBackToTheOpenQuestions() throws Exception {
        newUser();
        String b = askedAndAnswered();
        // Two correct votes from two more installs make xyzq a sync candidate, as in the votes
        // test above.
        for (int i = 0; i < 2; i++) {
            newUser();
            rateDialog().findViewById(R.id.askingAnswerCorrect).performClick();
            assertTrue(snackbarSays(R.string.askingVoted));
        }
        assertEquals("0", node("SyncCandidates/xyzq"));

        newEditor();
        // An editor's vote against removes the candidate and its timestamps, reopens the question
        // and sets the answerer's ServiceAvailable to 0.
        rateDialog().findViewById(R.id.askingAnswerIncorrect).performClick();
        assertTrue(snackbarSays(R.string.askingVoted));
        assertNull(node("SyncCandidates/xyzq"));
        assertNull(node("SyncCandidatesTimestamps"));
        assertTrue(String.valueOf(node("AbbrevsTimestamps")).contains("xyzq"));
        assertEquals("0", node("Users/" + b + "/ServiceAvailable"));
    }

    /**
     * Returns the first column of the first row as an int from the current install's cache; the
     * query must return at least one row.
     */
    private static int count(String sql) {
        Cursor c = RuntimeEnvironment.getApplication().openOrCreateDatabase("FirebaseLocalDB.db", 0, null).rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void noAnotherAndDontAskAgainInTheAbbrevDialog() throws Exception {
        newUser();
        ask("xyzq");
        assertTrue(snackbarSays(R.string.askingAbbrevAdded));

        newUser();
        AskingDialog first = lookUpAndGoBack();
        // A user with no earlier don't-know sees no don't-ask-again checkbox; the install seeded
        // with ask_dtknow 3 below does see it.
        assertEquals(View.GONE, first.findViewById(R.id.askingCheckBoxLayout).getVisibility());
        first.findViewById(R.id.askingAbbrevNo).performClick();
        AppHost.idle(300);
        // No removes xyzq from this install's cache and counts one don't-know in ask_dtknow.
        assertEquals(0, count("SELECT COUNT(*) FROM Abbrevs WHERE Name = 'xyzq'"));
        assertEquals(1, prefs().getInt("ask_dtknow", 0));

        newUser();
        lookUpAndGoBack().findViewById(R.id.askingAbbrevAnother).performClick();
        AppHost.idle(500);
        // This query returns the entry's Locrefnum rather than a count; after Another, xyzq stays
        // cached with Locrefnum 1.
        assertEquals(1, count("SELECT Locrefnum FROM Abbrevs WHERE Name = 'xyzq'"));

        Map<String, Object> saidDontKnowThrice = new HashMap<>();
        saidDontKnowThrice.put("ask_dtknow", 3);
        String c = startAs(saidDontKnowThrice);
        AskingDialog dialog = lookUpAndGoBack();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.askingCheckBoxLayout).getVisibility());
        // Ticking don't-ask-again disables Yes, so No is what remains. Pressing No then sets
        // unknown_abbrevs_avail to 0 locally and ServiceAvailable to 0 on the server.
        dialog.findViewById(R.id.askingAbbrevDontAsk).performClick();
        assertFalse(dialog.findViewById(R.id.askingAbbrevYes).isEnabled());
        dialog.findViewById(R.id.askingAbbrevNo).performClick();
        AppHost.idle(1500);
        assertEquals(0, prefs().getInt("unknown_abbrevs_avail", -1));
        assertEquals("0", node("Users/" + c + "/ServiceAvailable"));
    }
}
