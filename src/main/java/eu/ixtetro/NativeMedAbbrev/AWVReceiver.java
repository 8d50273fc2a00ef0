/*
 * Forwards broadcasts whose action equals INTENT_ACTION to whichever ActivityReceiverInterface is
 * attached at that moment. A listener attaches with setReceiverInterface and detaches with
 * removeReceiverInterface.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AWVReceiver extends BroadcastReceiver {

    public static final String INTENT_ACTION = "eu.ixtetro.NativeMedAbbrev.AWVReceiver";
    public static final String SHOW_SNACKBAR = "ShowSnack";

    private ActivityReceiverInterface receiverInterface = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is checked first; a matching broadcast that arrives while no listener is
        // attached is dropped, not queued.
        if(intent.getAction().equals(INTENT_ACTION) && receiverInterface != null)
            receiverInterface.onReceivedBroadcast(intent);
    }

    public void setReceiverInterface(ActivityReceiverInterface inter) {
        receiverInterface = inter;
    }

    public void removeReceiverInterface() {
        receiverInterface = null;
    }

}
