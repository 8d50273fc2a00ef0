package eu.ixtetro.FirebaseUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

/**
 * Exactly one of these methods is called per read.
 */
public interface ReadFromFirebaseCallback
{
    /**
     * Method called when read connection is successful
     * @param dataSnapshot what server respond
     */
    void onReadFinished(DataSnapshot dataSnapshot);

    /**
     * Method called when read fail without connection problem
     * @param error DatabaseError information
     */
    void onReadFailed(DatabaseError error);

    /**
     * Method called when read operation fail with connection problem
     */
    void onConnectionFailed();
}
