/*
 * Checks the premium purchase button and the ads in Robolectric tests. Before each test AppHost
 * starts the realtime database; after it, the database is stopped and the purchases
 * PlayBillingService was told are owned are cleared, so no test sees another's state. The two
 * purchase tests offer billing, launch the activity, click the buy button and let queued work run.
 * They then feed PlayBillingService.BuyActivity's result back to the activity and check that the
 * ad frame stays visible and no "Module" preference is written. The last test opens one entry four
 * times and expects only the third opening to follow an interstitial.
 */
package eu.ixtetro.NativeMedAbbrevFR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.ads.AdView;

import eu.ixtetro.NativeMedAbbrev.AdWebViewer;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.billing.PlayBillingService;
import stubs.rtdb.RtdbServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseAndAdsTest {

    private RtdbServer server;

    @Before
    public void startDatabase() throws Exception {
        server = AppHost.startDatabase();
    }

    @After
    public void stopHost() {
        // setOwned and clearOwned are called on the class, so owned purchases outlive a test.
        // Without clearing them, the next test would start already owning the ad-free product.
        PlayBillingService.clearOwned();
        // server stays null if startDatabase threw, hence the check.
        if (server != null) server.stop();
    }

    /** Plays Play's purchase screen for the flow the activity started, and hands its result back. */
    private static void answerPurchaseScreen(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // getNextStartedActivityForResult gives null when the activity started no flow for a
        // result, and reading .intent then throws a NullPointerException.
        Intent started = shadow.getNextStartedActivityForResult().intent;
        // Running BuyActivity through setup with the started intent lets it set its own result
        // code and result intent.
        Activity buy = Robolectric.buildActivity(PlayBillingService.BuyActivity.class, started).setup().get();
        // receiveResult calls the activity's onActivityResult with the request code it used, which
        // is what ends the purchase flow there.
        shadow.receiveResult(started, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
    }

    @Test
    public void withoutPlaysBillingServiceTheButtonKeepsItsGenericLabel() throws Exception {
        Activity activity = AppHost.launch().get();
        // AppHost.offerBilling is not called here, so the label is left as the string resource
        // instead of being replaced by a price.
        assertEquals(activity.getString(R.string.btnBuyPremiumLabel), ((Button) activity.findViewById(R.id.btnBuyPremium)).getText().toString());
    }

    @Test
    public void buyingRunsThePlayFlowWhichEndsUnpaidSoTheAdsStay() throws Exception {
        AppHost.offerBilling();
        Activity activity = AppHost.launch().get();
        Button buy = activity.findViewById(R.id.btnBuyPremium);
        // With billing offered, the label is replaced by the product's price in French format,
        // with a decimal comma.
        assertEquals("2,99 €", buy.getText().toString());
        ViewGroup frameAd = activity.findViewById(R.id.frameAd);
        assertEquals(View.VISIBLE, frameAd.getVisibility());
        assertTrue(frameAd.getChildAt(0) instanceof AdView);

        buy.performClick();
        // The idle lets the click's queued work start the flow before the screen is answered;
        // answering sooner would find no started flow.
        AppHost.idle(200);
        answerPurchaseScreen(activity);
        AppHost.idle(200);

        assertEquals(View.VISIBLE, frameAd.getVisibility());
        assertEquals(View.VISIBLE, buy.getVisibility());
        // A missing "Module" key in the options preferences shows that the purchase was not
        // recorded as premium.
        assertFalse(activity.getSharedPreferences("options", Context.MODE_PRIVATE).contains("Module"));
    }

    @Test
    public void anOwnedPurchaseWhoseSignatureCannotBeVerifiedLeavesTheAds() throws Exception {
        // PlayBillingService reports this product as already owned, with purchase data and a
        // signature that the app cannot verify.
        PlayBillingService.setOwned("eu.ixtetro.option.adfree",
                "{\"productId\":\"eu.ixtetro.option.adfree\",\"purchaseToken\":\"t1\",\"developerPayload\":\"\"}", "c2lnbmF0dXJl");
        AppHost.offerBilling();
        Activity activity = AppHost.launch().get();
        activity.findViewById(R.id.btnBuyPremium).performClick();
        AppHost.idle(200);
        answerPurchaseScreen(activity);
        AppHost.idle(200);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameAd).getVisibility());
        assertFalse(activity.getSharedPreferences("options", Context.MODE_PRIVATE).contains("Module"));
    }

    /** Taps the entry 5-FU, which has a page; returns whether an interstitial came before the page. */
    private static boolean openEntry(Activity activity) throws Exception {
        ((RecyclerView) activity.findViewById(R.id.rvItemsGrid)).getChildAt(1).performClick();
        // The flag is read right after the click, before AppHost.idle lets queued work run.
        boolean interstitial = UnknownAbbrevsStorage.getInstance().wikiAfterInterstitial;
        AppHost.idle(300);
        // This gives null if no page was opened, and getComponent below then throws.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdWebViewer.class.getName(), viewer.getComponent().getClassName());
        return interstitial;
    }

    @Test
    public void everyThirdEntryOpenedComesAfterAnInterstitial() throws Exception {
        AppHost.offerBilling();
        Activity activity = AppHost.launch().get();
        AppHost.idle(300);
        // The same entry is opened four times: the first two and the fourth come without an
        // interstitial and only the third after one, so the count starts over after each
        // interstitial.
        assertFalse(openEntry(activity));
        assertFalse(openEntry(activity));
        assertTrue(openEntry(activity));
        assertFalse(openEntry(activity));
    }
}
