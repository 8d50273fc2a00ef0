package eu.ixtetro.FirebaseUtils;

/**
 * Receives the outcome of ReleaseBusyFlag.execute on a background thread.
 */
public interface BusyFlagReleaseCallback
{
    /**
     * Method called when busy flag release is finished
     * @param success True - release success
     *                False - release fail
     */
    void busyFlagReleaseFinished(boolean success);
}
