/*
 * Write callback that splits failure into permission-denied and connection-problem cases.
 */
package eu.ixtetro.UnknownAbbrevs;

public interface WriteInFirebaseExtendedCallback {
    void writeSuccess();

    void onPermissionDenied();

    void onConnectionProblem();
}
