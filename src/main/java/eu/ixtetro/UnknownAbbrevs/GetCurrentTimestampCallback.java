package eu.ixtetro.UnknownAbbrevs;

/**
 * Result of FirebaseDBHelper.getCurrentTimestampWithHttp: the server's time in milliseconds as
 * text, or the helper's error marker.
 */
public interface GetCurrentTimestampCallback {
    /**
     * Check for the helper's error marker before parsing the text as a number.
     */
    void onTimestampReceived(String timestamp);
}
