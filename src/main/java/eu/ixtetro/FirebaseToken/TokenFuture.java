/*
 * Uploads the device's notification token to the Realtime Database once per token value. process
 * runs mainMethod on the instance's single worker thread and hands back its boolean as a Future.
 * The token is written under the uppercased language resource, NotifsIDs and the stored user key,
 * and the options preferences remember the sent token, so an unchanged token writes nothing and
 * still reports true.
 */
package eu.ixtetro.FirebaseToken;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import eu.ixtetro.NativeMedAbbrevLib.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TokenFuture {

	private ExecutorService executor = Executors.newSingleThreadExecutor();

	public Future<Boolean> process(final Context applicationContext)
	{
		return executor.submit(() -> mainMethod(applicationContext));
	}

	private boolean mainMethod(Context applicationContext)
	{
		boolean result = true;

		Log.d("Problem7", "Odpalenie mainMethod w TokenFuture");
		String currNotifToken = FirebaseInstanceId.getInstance().getToken();
		// A token that is null or empty yields false, which GetTokenJobService treats as a failure
		// to retry.
		if (currNotifToken == null || currNotifToken.isEmpty())
			result = false;
		else if (!applicationContext.getSharedPreferences("options", Context.MODE_PRIVATE).getString("notifidsent", "").equals(currNotifToken))
		{
			SharedPreferences prefs = applicationContext.getSharedPreferences("options", Context.MODE_PRIVATE);
			String userID = prefs.getString("firebasekey", "");
			// Without a stored user key nothing is written and false is returned. setValue is not
			// awaited, so true only means the write was requested and the token recorded as sent.
			if (!userID.isEmpty())
			{
				FirebaseDatabase.getInstance().getReference().child(applicationContext.getResources().getString(R.string.language).toUpperCase()).child("NotifsIDs").child(userID).setValue(currNotifToken);
				SharedPreferences.Editor etr = prefs.edit();
				etr.putString("notifidsent", currNotifToken);
				etr.apply();
			}
			else
				result = false;
		}

		return result;
	}
}
