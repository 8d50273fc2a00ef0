/*
 * Plain holder for data about a newer app version: a version string, a list of content lines, a
 * JSON object and a raw JSON string. The constructor creates only the list; the other fields stay
 * null until set.
 */
package eu.ixtetro.NativeMedAbbrev;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewAppVersionDialogPack {

    String versionNumber = null;
    List<String> newContent = null;
    JSONObject newContentJSON = null;

    String remoteJSON = null;

    public NewAppVersionDialogPack() {
        newContent = new ArrayList<>();
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    /**
     * Returns the live list, so callers fill it by adding to it, since there is no setter.
     */
    public List<String> getNewContent() {
        return newContent;
    }

    public JSONObject getNewContentJSON() {
        return newContentJSON;
    }

    /**
     * Copies by writing obj to text and parsing it again, so later changes to obj do not reach the
     * stored copy. A parse failure is printed and leaves the previous value.
     */
    public void cloneNewContentJSON(JSONObject obj) {
        try {
            newContentJSON = new JSONObject(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getRemoteJSON() {
        return remoteJSON;
    }

    public void setRemoteJSON(String remoteJSON) {
        this.remoteJSON = remoteJSON;
    }
}
