/*
 * Callback through which a receiver hands a matching broadcast intent to its listener.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Intent;

public interface ActivityReceiverInterface {

    void onReceivedBroadcast(Intent intent);

}
