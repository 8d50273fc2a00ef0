/*
 * Receives Firebase Cloud Messaging pushes and passes each message to NotificationHandleService
 * through startService. Deleted-message notices are ignored.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import eu.ixtetro.UnknownAbbrevs.NotificationHandleService;

public class MyFirebaseMessService extends FirebaseMessagingService {

    @Override
    public void onDeletedMessages() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Intent notifIntent = new Intent(getApplicationContext(), NotificationHandleService.class);
        // The whole RemoteMessage travels in the intent, and the service must read it under the
        // key "Message".
        notifIntent.putExtra("Message", remoteMessage);
        startService(notifIntent);

    }
}
