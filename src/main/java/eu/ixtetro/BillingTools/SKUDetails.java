package eu.ixtetro.BillingTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details as Google Play lists them (one entry of DETAILS_LIST).
 */
public class SKUDetails {

    private final String price;

    /** itemType is the kind of item ("inapp"); only the price is read. */
    public SKUDetails(String itemType, String json) throws JSONException {
        // getString throws when "price" is missing, so such a listing is refused rather than
        // priced empty.
        price = new JSONObject(json).getString("price");
    }

    public String getPrice() {
        return price;
    }
}
