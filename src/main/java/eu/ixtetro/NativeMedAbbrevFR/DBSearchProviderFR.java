/*
 * Reuses the shared search provider unchanged, adding only its own authority constant.
 */
package eu.ixtetro.NativeMedAbbrevFR;

import eu.ixtetro.NativeMedAbbrev.DBSearchProvider;

public class DBSearchProviderFR extends DBSearchProvider {

    public static final String AUTHORITY = "eu.ixtetro.NativeMedAbbrevFR.DBSearchProviderFR";

}
