package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils
{
	/**
	 * A missing package is reported through NameNotFoundException, which here means false.
	 */
	public static boolean isPackageInstalled(String packagename, Context context) {
	    PackageManager pm = context.getPackageManager();
	    try {
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    }
	    catch (PackageManager.NameNotFoundException e) { return false; }
	}
}
