/*
 * Static helpers that read and write string and int values in the private "options" preferences
 * file. Every call opens the preferences itself. Exceptions are printed and swallowed, so a failed
 * load returns null or the given default.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings
{
	/**
	 * TitleBarWrapper stores its search mode under this key as 1 or 2.
	 */
	public static final String AdMode 	= "ad_state";
	private static final String xmlSet = "options";

	public static void SaveValue(Context ctx, String name, String value)
	{
		try
		{
			SharedPreferences prefs = ctx.getSharedPreferences(xmlSet, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(name, value);
			// commit() writes synchronously before returning, unlike apply().
			edit.commit();
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}

	public static String LoadValue(Context ctx, String name)
	{
		String ret = null;
		try
		{
			SharedPreferences prefs = ctx.getSharedPreferences(xmlSet, Context.MODE_PRIVATE);
			// A missing key yields null. A key holding a non-string value makes getString throw
			// ClassCastException, which is caught, also yielding null.
			if(prefs.contains(name)) ret = prefs.getString(name, null);
		}
		catch(Exception ex) { ex.printStackTrace(); }
		return ret;
	}

	public static void SaveValue(Context ctx, String name, int value)
	{
		try
		{
			SharedPreferences prefs = ctx.getSharedPreferences(xmlSet, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt(name, value);
			edit.commit();
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}

	public static int LoadValue(Context ctx, String name, int defValue)
	{
		int ret = defValue;
		try
		{
			SharedPreferences prefs = ctx.getSharedPreferences(xmlSet, Context.MODE_PRIVATE);
			// A missing key, or one holding a non-int value, leaves defValue as the result.
			if(prefs.contains(name)) ret = prefs.getInt(name, defValue);
		}
		catch(Exception ex) { ex.printStackTrace(); }
		return ret;
	}	
}
