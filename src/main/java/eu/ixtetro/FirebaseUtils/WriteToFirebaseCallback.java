/*
 * Receives one outcome of a WriteToFirebase write: success, database error, or connection failure.
 */
package eu.ixtetro.FirebaseUtils;

import com.google.firebase.database.DatabaseError;

public interface WriteToFirebaseCallback {
    void onWriteSuccess();
    void onWriteFailed(DatabaseError error);
    void onConnectionFailed();
}
