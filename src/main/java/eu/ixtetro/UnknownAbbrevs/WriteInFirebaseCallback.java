/*
 * Callback with two outcomes, reporting whether a write succeeded or failed.
 */
package eu.ixtetro.UnknownAbbrevs;

public interface WriteInFirebaseCallback {

    void writeSuccess();

    void writeFail();
}
