/*
 * Parses one purchase data JSON string into three read-only fields; BillingService builds one only
 * after the signature verifies.
 */
package eu.ixtetro.BillingTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play describes it in its purchase data JSON.
 */
public class Purchase {

    private final String sku;
    private final String token;
    private final String developerPayload;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.optString("productId");
        // Takes "token" if it is present, otherwise "purchaseToken"; with neither, optString
        // yields an empty string.
        token = o.optString("token", o.optString("purchaseToken"));
        developerPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
