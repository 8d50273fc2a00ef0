/*
 * Checks that a fresh launch lists every entry of the bundled abbreviation data in the launcher's
 * list.
 */
package eu.ixtetro.NativeMedAbbrevFR;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import eu.ixtetro.NativeMedAbbrevLib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.rtdb.RtdbServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private RtdbServer server;

    @Before
    public void startHost() throws Exception {
        // Null when a server already answers, so the @After method only stops a server this class
        // started.
        server = AppHost.startDatabase();
        AppHost.offerBilling();
    }

    @After
    public void stopHost() {
        if (server != null) server.stop();
    }

    @Test
    public void theLauncherListsEveryAbbreviationOfTheBundledDatabase() throws Exception {
        Activity activity = AppHost.launch().get();
        RecyclerView list = activity.findViewById(R.id.rvItemsGrid);
        // BrowserJobsTest expects the same 38 entries after a search is cleared.
        assertEquals(38, list.getAdapter().getItemCount());
    }
}
