/*
 * Callbacks for gaining and losing an internet connection.
 */
package eu.ixtetro.NativeMedAbbrev;

/* Callbacki */
public interface NativeMedAbbrevInterface {

	public void onConnectedToInternet();
	public void onInternetConnectionLost();
	
}
