package eu.ixtetro.UnknownAbbrevs;

/**
 * Observer of FirebaseDBHelper: each method reports how one of its jobs ended. The helper keeps
 * observers by name and calls the one a job belongs to.
 */
public interface IFirebaseDBHelper {
    /**
     * An observer must implement all nine methods, even for jobs it never starts.
     */
    void onNewExplanationAdded(boolean isSuccess);
    void onVotedFor(boolean isSuccess);
    void onVotedAgainst(boolean isSuccess);
    void onSyncCandAccepted(boolean isSuccess);
    void onSyncCandRejected(boolean isSuccess);
    void onNewAnswerPresent();
    void abbrevAlreadyInDB();
    void abbrevAddedToDB(boolean isSuccess);
    void onAskingDataLoadRequest();
}
