/*
 * Stand-in for Google Play's billing service: in-app billing is supported, the SKU has details
 * with a price, nothing is owned, and a purchase flow ends without a purchase (the user backs
 * out). Only a test's own call to setOwned marks a SKU owned, with the purchase data and
 * signature it gives.
 */
package stubs.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingService extends Service {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PLAY_PACKAGE = "com.android.vending";
    static final String PRICE = "2,99 €";

    private static final Map<String, String[]> owned = new LinkedHashMap<>();

    /** Marks a SKU owned: its purchase JSON and the signature of it. Tests only. */
    public static synchronized void setOwned(String sku, String purchaseJson, String signature) {
        owned.put(sku, new String[]{purchaseJson, signature});
    }

    public static synchronized void clearOwned() {
        owned.clear();
    }

    /** The binder the service hands out; the host passes it to whoever binds. */
    public static IInAppBillingService.Stub binder(final Context context) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                // Only version 3 with inapp counts as supported here, whereas Play also supports
                // later billing API versions.
                return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<>();
                // Details are made for every SKU asked for, where Play lists only SKUs defined for
                // the app.
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"" + PRICE
                            + "\",\"title\":\"Sans publicité\",\"description\":\"Supprime les publicités\"}");
                }
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putStringArrayList("DETAILS_LIST", details);
                return result;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Intent buy = new Intent(context, BuyActivity.class);
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
                return result;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
                synchronized (PlayBillingService.class) {
                    for (Map.Entry<String, String[]> en : owned.entrySet()) {
                        skus.add(en.getKey());
                        data.add(en.getValue()[0]);
                        signatures.add(en.getValue()[1]);
                    }
                }
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return result;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                synchronized (PlayBillingService.class) {
                    return owned.values().removeIf(p -> p[0].contains("\"" + purchaseToken + "\"")) ? 0 : 8;
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder(this);
    }

    /** The purchase screen: the user backs out, so it ends with RESULT_CANCELED. */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent result = new Intent();
            result.putExtra("RESPONSE_CODE", 1);
            setResult(RESULT_CANCELED, result);
            finish();
        }
    }
}
