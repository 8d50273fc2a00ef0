/*
 * Reacts to each broadcast by asking ConnectivityManager for the active network and treating it as
 * online if it is connected or connecting. It forwards the result to observers held in a map keyed
 * by name, then records the matching StorageEnum value in Storage. The "BaseBrowserActivity"
 * observer is called on every broadcast, while "FirebaseDBHelper" is called only if it has been
 * registered.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;

public class InternetConnectionLostReceiver extends BroadcastReceiver {

    Map<String, NativeMedAbbrevInterface> observers = new HashMap<>();

    public void addObserver(String observerName, NativeMedAbbrevInterface object) {
        // Registering under a name already present replaces the earlier observer.
        observers.put(observerName, object);
    }

    public void removeObserver(String observerName) {
        if (observers != null) {
            if (observers.containsKey(observerName))
                observers.remove(observerName);

        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();

        boolean isOnline = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());

        if (!isOnline) {
            // Observers are notified before Storage is updated, so a callback that reads
            // internetConnectionStatus still sees the previous value.
            observers.get("BaseBrowserActivity").onInternetConnectionLost();
            if (observers.containsKey("FirebaseDBHelper"))
                observers.get("FirebaseDBHelper").onInternetConnectionLost();

            Storage.getInstance().internetConnectionStatus = StorageEnum.NOT_CONNECTED_TO_INTERNET;

        } else {
            observers.get("BaseBrowserActivity").onConnectedToInternet();
            if (observers.containsKey("FirebaseDBHelper"))
                observers.get("FirebaseDBHelper").onConnectedToInternet();

            Storage.getInstance().internetConnectionStatus = StorageEnum.CONNECTED_TO_INTERNET;
        }
    }
}
