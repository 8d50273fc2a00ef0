/*
 * Exercises search and two helper checks of BaseBrowserActivity, using an activity launched with
 * billing offered and WikiDisc set to 100 in the options preferences. typed clicks the search
 * field, sets its text, waits with AppHost.awaitSearch and returns the item keys in the order the
 * list shows them. The tests check ranking, accent folding, emoji removal, app version comparison
 * and which strings pass the abbreviation form check.
 */
package eu.ixtetro.NativeMedAbbrevFR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import eu.ixtetro.NativeMedAbbrev.BaseBrowserActivity;
import eu.ixtetro.NativeMedAbbrev.ListArrayMaterialAdapter;
import eu.ixtetro.NativeMedAbbrev.ListItem;
import eu.ixtetro.NativeMedAbbrevLib.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.rtdb.RtdbServer;

/** The rules the search jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

    private RtdbServer server;
    private BaseBrowserActivity activity;
    private EditText search;

    @Before
    public void start() throws Exception {
        server = AppHost.startDatabase();
        AppHost.offerBilling();
        // WikiDisc is written before launch, so the activity already finds it when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("options", 0).edit().putInt("WikiDisc", 100).commit();
        activity = (BaseBrowserActivity) AppHost.launch().get();
        search = activity.findViewById(R.id.titleBarSearchET);
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    private List<String> typed(String text) throws Exception {
        search.performClick();
        search.setText(text);
        // The keys below are read right after this call, so awaitSearch has to return only once
        // the search has filled the adapter.
        AppHost.awaitSearch(activity);
        List<String> keys = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.rvItemsGrid);
        // Keys are added in adapter order, so index 0 is the top result.
        for (ListItem item : ((ListArrayMaterialAdapter) list.getAdapter()).getListOfItems()) keys.add(item.getItemKey());
        return keys;
    }

    @Test
    public void aMatchInTheAbbreviationRanksBeforeOneInTheExplanationAndAccentsDoNotMatter() throws Exception {
        List<String> keys = typed("ac");
        assertEquals("ACFA", keys.get(0));
        assertTrue(keys.containsAll(java.util.Arrays.asList("AAS", "AVC")));
        // The query is typed without accents; its only match is ECG.
        assertEquals(java.util.Collections.singletonList("ECG"), typed("electrocardiogramme"));
    }

    @Test
    public void emojisAreKeptOutOfTheQuery() throws Exception {
        // With the emoji removed from the field, the query is empty, and this data then gives 38
        // items.
        assertEquals(38, typed("\uD83D\uDE00").size());
        assertEquals("", search.getText().toString());
    }

    @Test
    public void appVersionsCompareByMajorThenMinor() {
        assertTrue(activity.compareAppVersions("2.0", "1.9") > 0);
        // Parts compare as numbers, not as text: 1.10 is newer than 1.9, although "1.10" sorts
        // before "1.9" as a string.
        assertTrue(activity.compareAppVersions("1.10", "1.9") > 0);
        assertTrue(activity.compareAppVersions("1.2", "1.10") < 0);
        assertEquals(0, activity.compareAppVersions("1.0", "1.0"));
    }

    @Test
    public void anAbbreviationToAskAboutIsShortHasNoSpaceOrForbiddenSignAndNotOnlyDigits() throws Exception {
        // Each case pairs a string with the expected result, 0 for accepted and 1 for rejected. A
        // B has a space, ABCDEFGH is too long, 123 is only digits, and | and < are forbidden
        // signs.
        String[][] cases = {{"AVC", "0"}, {"β-HCG", "0"}, {"A B", "1"}, {"ABCDEFGH", "1"}, {"123", "1"}, {"A|B", "1"}, {"A<B", "1"}};
        for (String[] c : cases) {
            search.setText(c[0]);
            assertEquals(c[0], Integer.parseInt(c[1]), activity.checkFormOfAbbrevConditions(c[0]));
        }
    }
}
