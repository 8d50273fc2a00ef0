package eu.ixtetro.FirebaseUtils;

//Enum for the timeout of the write operation in the WriteToFirebase class
enum WriteTimeoutEnum {
    /**
     * A single state moves away from BASIC_STATE exactly once, under TimeoutGuard.
     */
    BASIC_STATE,
    WRITE_CALLBACK_FIRED,
    TIMEOUT_REACHED
}
