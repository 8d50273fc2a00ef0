package eu.ixtetro.FirebaseUtils;

/**
 * This interface allows to get returned values from SetBusyFlag execute method.
 */
public interface BusyFlagSetCallback
{
    /**
     * Method called when busy query is created successfully
     */
    void busyFlagSetSuccess();

    /**
     * Method called when busy flag already exist
     */
    void busyFlagSetFail();
}
