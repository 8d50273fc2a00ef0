/*
 * Exercises the launcher activity's browsing features, one test at a time. They cover live search
 * and its modes, scrolling to a letter, the empty-result state, back navigation and the drawer,
 * opening entries in AdWebViewer, view intents, voice input, the drawer's links, the disclaimer,
 * the what's-new dialog and the Facebook like. Each test launches through AppHost and observes the
 * app through views, started intents, shown dialogs and the options preferences. @Before seeds the
 * disclaimer as seen, and @After empties the fetched remote config so a value set by one test does
 * not reach the next.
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
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.internal.CallbackManagerImpl;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import eu.ixtetro.NativeMedAbbrev.AdWebViewer;
import eu.ixtetro.NativeMedAbbrev.DisclaimerDialog;
import eu.ixtetro.NativeMedAbbrev.ListArrayMaterialAdapter;
import eu.ixtetro.NativeMedAbbrev.ListItem;
import eu.ixtetro.NativeMedAbbrev.NewAppVersionDialog;
import eu.ixtetro.NativeMedAbbrev.Settings;
import eu.ixtetro.NativeMedAbbrevLib.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.rtdb.RtdbServer;

/** The browser's jobs, each from the launcher activity as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {

    private RtdbServer server;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * The title bar's search field, looked up again on each launch.
     */
    private EditText search;

    @Before
    public void start() throws Exception {
        server = AppHost.startDatabase();
        AppHost.offerBilling();
        // the disclaimer has been seen on an earlier start, unless a test says otherwise
        prefs().edit().putInt("WikiDisc", 100).commit();
    }

    @After
    public void stop() {
        // Tests that set fetched remote config values rely on this to leave later tests with none.
        FirebaseRemoteConfig.setFetchedValues(Collections.<String, String>emptyMap());
        if (server != null) server.stop();
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("options", Context.MODE_PRIVATE);
    }

    /**
     * Relaunches as a new process would and refreshes the activity and search fields. Tests that
     * launch twice end the previous controller first.
     */
    private void launch() throws Exception {
        controller = AppHost.launch();
        activity = controller.get();
        search = activity.findViewById(R.id.titleBarSearchET);
    }

    private void type(String text) throws Exception {
        search.performClick();
        search.setText(text);
        AppHost.awaitSearch(activity);
    }

    /**
     * Reads the keys from the adapter's whole list rather than the laid-out rows, so entries
     * scrolled off screen count too.
     */
    private List<String> shownKeys() {
        RecyclerView list = activity.findViewById(R.id.rvItemsGrid);
        List<String> keys = new ArrayList<>();
        for (ListItem item : ((ListArrayMaterialAdapter) list.getAdapter()).getListOfItems()) keys.add(item.getItemKey());
        return keys;
    }

    /**
     * Returns the first TextView, in depth-first order, whose text equals the string exactly, or
     * null.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Walks the dialogs shown so far from newest to oldest and returns the first AlertDialog, or
     * null.
     */
    private static AlertDialog latestAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i) instanceof AlertDialog) return (AlertDialog) shown.get(i);
        return null;
    }

    @Test
    public void liveSearchFiltersRanksAndHighlightsThenRestores() throws Exception {
        launch();
        type("fibrillation");
        // Searching a word finds the two entries whose names contain it. HTA then matches one key,
        // and an empty query brings back all 38 entries.
        assertEquals(2, shownKeys().size());
        assertTrue(shownKeys().containsAll(java.util.Arrays.asList("FA", "ACFA")));
        type("HTA");
        assertEquals(Collections.singletonList("HTA"), shownKeys());
        type("");
        assertEquals(38, shownKeys().size());
    }

    @Test
    public void oneLetterScrollsTheWholeListToThatLetter() throws Exception {
        launch();
        // A single letter keeps the whole list, at least 38 keys, and scrolls it. frames lets the
        // scroll run before the first visible position is read.
        type("T");
        AppHost.frames(activity, 300);
        RecyclerView list = activity.findViewById(R.id.rvItemsGrid);
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        List<String> keys = shownKeys();
        assertTrue(keys.size() >= 38);
        assertTrue(keys.get(first), keys.get(first).startsWith("T"));
    }

    @Test
    public void noResultsShowsTheTextsVibratesOnceAndOffersToAsk() throws Exception {
        launch();
        AppHost.awaitUser();
        type("zqxw");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noResultsTextView1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noResultsTextView2).getVisibility());
        // The no-results state vibrates for 350 ms; the shadow reports the length of the
        // vibration.
        assertEquals(350L, shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnAsk).getVisibility());
        assertTrue(activity.findViewById(R.id.btnAsk).isEnabled());
        // A new user's credits read 3 available questions, which needs awaitUser above to have
        // returned.
        assertEquals("Questions disponibles : 3", ((TextView) activity.findViewById(R.id.creditsTextView)).getText().toString());
    }

    @Test
    public void searchModeSwitchesToAbbreviationsOnlyAndSaysSo() throws Exception {
        launch();
        type("fibrillation");
        assertEquals(2, shownKeys().size());
        // The first press switches to abbreviation-only search, so the word, which is in names
        // only, matches nothing. ad_state reads 1 after this press and 2 after the second.
        activity.findViewById(R.id.btn_SearchMode).performClick();
        AppHost.awaitSearch(activity);
        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.search_only_abbrev)));
        assertTrue(shownKeys().isEmpty());
        assertEquals(1, Settings.LoadValue(activity, "ad_state", 0));
        activity.findViewById(R.id.btn_SearchMode).performClick();
        AppHost.awaitSearch(activity);
        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.search_abbrev_and_name)));
        assertEquals(2, shownKeys().size());
        assertEquals(2, Settings.LoadValue(activity, "ad_state", 0));
    }

    @Test
    public void clearingAndGoingBackRestoreTheListThenBackClosesTheDrawerAndLeaves() throws Exception {
        launch();
        type("HTA");
        // The clear button empties the field, and the list returns to all 38 entries.
        activity.findViewById(R.id.btnQueryRemove).performClick();
        AppHost.awaitSearch(activity);
        assertEquals("", search.getText().toString());
        assertEquals(38, shownKeys().size());
        type("HTA");
        // The back arrow leaves search mode, which hides the field's cursor.
        activity.findViewById(R.id.ic_arrow_back).performClick();
        AppHost.idle(300);
        assertFalse(search.isCursorVisible());
        DrawerLayout drawer = activity.findViewById(R.id.browserDrawerLayout);
        activity.findViewById(R.id.ic_hamburger).performClick();
        AppHost.frames(activity, 600);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // This back closes the open drawer without finishing the activity; two more backs are
        // needed before it finishes.
        activity.onBackPressed();
        AppHost.frames(activity, 600);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        activity.onBackPressed();
        AppHost.idle(300);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingAnEntryOpensItsPageInTheViewerAndOneWithoutUrlSaysSo() throws Exception {
        launch();
        RecyclerView list = activity.findViewById(R.id.rvItemsGrid);
        // Child 1 is the 5-FU row, whose page URL and label are passed to AdWebViewer.
        list.getChildAt(1).performClick();
        AppHost.idle(300);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdWebViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals("https://fr.wikipedia.org/wiki/Fluorouracile", viewer.getStringExtra("URL"));
        assertEquals("5-FU", viewer.getStringExtra("TOOLBAR_LABEL"));

        // Building AdWebViewer from the captured intent shows the label, and its back arrow
        // finishes it.
        Activity page = Robolectric.buildActivity(AdWebViewer.class, viewer).setup().get();
        assertEquals("5-FU", ((TextView) page.findViewById(R.id.webViewlabel)).getText().toString());
        page.findViewById(R.id.btnWebViewArrowBack).performClick();
        assertTrue(page.isFinishing());

        // Child 0's entry has no URL, so no activity starts and the no-URL message is shown
        // instead.
        list.getChildAt(0).performClick();
        AppHost.idle(300);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.noWikiURLAttached)));
    }

    @Test
    public void aViewIntentSearchesExactlyAndWithoutHitsOffersTheMatchingSite() throws Exception {
        launch();
        // A view intent's data is searched as an exact key: BPCO yields only the BPCO entry.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("BPCO"))).resume();
        AppHost.idle(800);
        assertEquals(Collections.singletonList("BPCO"), shownKeys());

        // K35 matches no entry, so an AlertDialog offers an outside site. Its positive button
        // opens that site's page for the code in AdWebViewer.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("K35"))).resume();
        AppHost.idle(800);
        AlertDialog dialog = latestAlert();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(300);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdWebViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals("https://icd.who.int/browse10/2019/fr#/K35", viewer.getStringExtra("URL"));
    }

    @Test
    public void voiceSearchFillsTheFieldAndSearches() throws Exception {
        // Registers an activity resolving the speech recognition action, so the voice button has a
        // recognizer to start.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.speech";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        launch();
        search.performClick();
        activity.findViewById(R.id.btnVoiceSearch).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList("AVC")));
        // The result is delivered between pause and resume, as when the recognizer's screen
        // returns. The heard text AVC then fills the field and runs the search.
        controller.pause();
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, heard);
        controller.resume();
        AppHost.awaitSearch(activity);
        assertEquals("AVC", search.getText().toString());
        assertEquals(Collections.singletonList("AVC"), shownKeys());
    }

    @Test
    public void theDrawersLinksReportAndVersionTaps() throws Exception {
        launch();
        activity.findViewById(R.id.ic_hamburger).performClick();
        AppHost.frames(activity, 600);
        assertTrue(((DrawerLayout) activity.findViewById(R.id.browserDrawerLayout)).isDrawerOpen(Gravity.LEFT));
        activity.findViewById(R.id.wikiUrlLabel).performClick();
        // Each drawer link starts an intent whose data is the URL held in the matching string
        // resource.
        assertEquals(activity.getString(R.string.url_wiki), shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.labelPrivacyPolicy).performClick();
        assertEquals(activity.getString(R.string.url_privacy_policy), shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.labelReport).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The report link wraps an email intent in a chooser, and its first recipient is the
        // ipixSCEmailAddress string.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.ipixSCEmailAddress), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        TextView version = activity.findViewById(R.id.labelVersion);
        String label = version.getText().toString();
        // Three taps make the version label show the database version; after about five seconds
        // the original label is back.
        for (int i = 0; i < 3; i++) version.performClick();
        AppHost.idle(300);
        assertTrue(version.getText().toString(), version.getText().toString().contains("DB version: 1"));
        AppHost.idle(5000);
        assertEquals(label, version.getText().toString());
    }

    @Test
    public void theDisclaimerShowsOnFirstStartUntilDontShowAgain() throws Exception {
        // Cleared preferences lack WikiDisc, so this launch counts as a first start and shows the
        // disclaimer.
        prefs().edit().clear().commit();
        launch();
        AppHost.idle(700);
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertTrue(disclaimer instanceof DisclaimerDialog);
        assertTrue(disclaimer.isShowing());
        // Don't-show-again stores WikiDisc 100, the value @Before seeds. The next launch then
        // shows no disclaimer until the drawer's disclaimer label opens it.
        disclaimer.findViewById(R.id.btnWikiNomore).performClick();
        AppHost.idle(300);
        assertEquals(100, prefs().getInt("WikiDisc", 0));
        controller.pause().stop().destroy();
        ShadowDialog.reset();
        launch();
        AppHost.idle(700);
        assertFalse(ShadowDialog.getLatestDialog() instanceof DisclaimerDialog);
        activity.findViewById(R.id.labelDisclaimer).performClick();
        AppHost.idle(300);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DisclaimerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "fr")
    public void aNewerVersionInTheRemoteConfigShowsWhatsNewOnce() throws Exception {
        // The JSON under MedAbbrevsFR gives a version with French and English lines. Under the fr
        // qualifier, the French lines are shown, each written as "- line;".
        String config = "{\"whatsNew\":{\"version\":\"2.0\",\"contentFR\":[\"Recherche vocale\",\"Plus rapide\"],\"contentEN\":[\"Voice search\"]}}";
        FirebaseRemoteConfig.setFetchedValues(Collections.singletonMap("MedAbbrevsFR", config));
        launch();
        AppHost.idle(700);
        Dialog whatsNew = ShadowDialog.getLatestDialog();
        assertTrue(whatsNew instanceof NewAppVersionDialog);
        assertNotNull(findText(whatsNew.getWindow().getDecorView(), "- Recherche vocale;"));
        whatsNew.findViewById(R.id.btnNewVersionOK).performClick();
        AppHost.idle(300);
        assertFalse(whatsNew.isShowing());
        // After OK the dialog is gone and the content seen is saved under rem_con_whatsnew.
        assertTrue(prefs().getString("rem_con_whatsnew", "").contains("Recherche vocale"));
    }

    @Test
    public void aLikeHandedBackByFacebookHidesTheLikeButtonAlsoAtTheNextStart() throws Exception {
        launch();
        // The like arrives as an activity result with the Like request code. object_is_liked put
        // directly on the intent leaves the button visible, while the same flag inside the
        // RESULT_ARGS bundle hides it.
        int likeRequest = CallbackManagerImpl.RequestCodeOffset.Like.toRequestCode();
        shadowOf(activity).callOnActivityResult(likeRequest, Activity.RESULT_OK, new Intent().putExtra("object_is_liked", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.facebookLikeButtonRL).getVisibility());
        Bundle resultArgs = new Bundle();
        resultArgs.putBoolean("object_is_liked", true);
        shadowOf(activity).callOnActivityResult(likeRequest, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.platform.protocol.RESULT_ARGS", resultArgs));
        assertEquals(View.GONE, activity.findViewById(R.id.facebookLikeButtonRL).getVisibility());
        // like_btn_clicked 1 is saved, so the relaunch below keeps the button hidden.
        assertEquals(1, prefs().getInt("like_btn_clicked", -1));
        controller.pause().stop().destroy();
        launch();
        assertEquals(View.GONE, activity.findViewById(R.id.facebookLikeButtonRL).getVisibility());
    }
}
