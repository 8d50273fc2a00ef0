package eu.ixtetro.UnknownAbbrevs;

/**
 * Result of FirebaseDBHelper.checkDataStateWithHttp: the database accepted the check (the item is
 * in the expected state), refused it, or could not be reached.
 */
public interface CheckDataStateCallback {
    void writeSuccess();
    /**
     * A refusal means the data was not in the expected state.
     */
    void onPermissionDenied();
    void onConnectionProblem();
}
