package eu.ixtetro.BillingTools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears Google Play's broadcast that the user's purchases changed and tells the listener.
 */
public class BillingReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener listener;

    /**
     * The listener may be null; the receiver then ignores every broadcast.
     */
    public BillingReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is never read; any broadcast counts as a change.
        if (listener != null) listener.receivedBroadcast();
    }
}
