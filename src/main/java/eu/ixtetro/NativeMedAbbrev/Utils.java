package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.pm.PackageManager;

import eu.ixtetro.NativeMedAbbrevLib.R;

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

	/**
	 * The version of the bundled abbreviations database, which DatabaseHelperStat compares with
	 * the installed copy.
	 */
	public static String getDBVersionFromResources(Context context) {
		return context.getString(R.string.dbver);
	}

	/**
	 * The version of the bundled ICD-10 database, which the ICDinsets helper compares with the
	 * installed copy.
	 */
	public static String getICDdbVersionFromResources(Context context) {
		return context.getString(R.string.icddbver);
	}

	/**
	 * "#AARRGGBB" as "#RRGGBB", for a colour in an HTML font tag; other values come back as they
	 * are.
	 */
	public static String removeAlphaChannel(String color) {
		return color.length() == 9 && color.startsWith("#") ? "#" + color.substring(3) : color;
	}
}
