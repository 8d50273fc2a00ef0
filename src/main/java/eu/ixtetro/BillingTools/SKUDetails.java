package eu.ixtetro.BillingTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details as Google Play lists them (one entry of DETAILS_LIST).
 */
public class SKUDetails {

    private final String itemType;
    private final String price;

    public SKUDetails(String itemType, String json) throws JSONException {
        this.itemType = itemType;
        price = new JSONObject(json).getString("price");
    }

    public String getPrice() {
        return price;
    }
}
