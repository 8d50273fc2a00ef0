package eu.ixtetro.AskUsers;

/**
 * Told by AuRootRL when the user sends an abbreviation to ask the other users about.
 */
public interface IAuOut {
    /**
     * Gets only the abbreviation, unlike IAopOut, which also gets an explanation.
     */
    void onAskUsersRequest(String abbrev);
}
