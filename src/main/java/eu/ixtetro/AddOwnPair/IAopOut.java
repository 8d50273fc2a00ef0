package eu.ixtetro.AddOwnPair;

/**
 * Told by AopRootRL when the user sends an abbreviation with its explanation.
 */
public interface IAopOut {
    /**
     * Both values arrive in one call, so the listener always receives them as a pair.
     */
    void onPairAddRequest(String abbrev, String explanation);
}
