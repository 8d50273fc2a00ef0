/*
 * Works like AWVReceiver but for its own action string: a matching intent is passed whole to the
 * attached listener. The listener then reads whatever extras or flags the sender put in it.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BBAReceiver extends BroadcastReceiver {

    public static final String INTENT_ACTION = "eu.ixtetro.NativeMedAbbrev.BBAReceiver";
    /**
     * Each constant is a distinct string shared by sender and listener. This class never reads
     * them itself.
     */
    public static final String NEW_ANSWER_PRESENT = "NewAnsPres";
    public static final String OPEN_APP_PAGE = "OpApPa";
    public static final String SHOW_SNACKBAR = "ShowSnack";
    public static final String NO_WIKI_URL = "NoWikiUrl";
    public static final String SHOW_NEW_VERSION_DLG = "NewVersionDlg";
    public static final String ON_OWN_PAIR_LOCAL_ADDED = "OnOwnPairLocalAdded";
    public static final String ON_DRAWER_OPENED = "DrawerOpened";
    public static final String ON_DRAWER_CLOSED = "DrawerClosed";
    public static final String DRILL_DOWN = "DrillDown";

    private ActivityReceiverInterface receiverInterface = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with other actions, or any intent arriving after removeReceiverInterface, are
        // ignored.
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
