package eu.ixtetro.NativeMedAbbrevFR;

import android.os.Bundle;

import eu.ixtetro.NativeMedAbbrev.BaseBrowserActivity;
import eu.ixtetro.NativeMedAbbrevLib.R;

/**
 * The French edition's browser, as the store edition runs it: AdMob ads and Google Play billing.
 */
public class BrowserActivityFR extends BaseBrowserActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate so the base onCreate already sees billing enabled.
        setGoogleIabEnabled();
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getAdNetworkAppId(AdNetworkType adNetworkType) {
        // Only AdMob has an app ID here; every other network gets an empty string.
        return adNetworkType == AdNetworkType.antAdmob ? getString(R.string.appID) : "";
    }
}
