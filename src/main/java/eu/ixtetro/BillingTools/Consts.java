package eu.ixtetro.BillingTools;

/**
 * Signs the search takes out of an entry's key before it counts how much of the key a query
 * covers.
 */
public class Consts {
    /**
     * The list includes the space, so spaces in a key are dropped too.
     */
    public static final String[] SIGNS_TO_REMOVE = {"-", ".", ",", "/", "(", ")", "'", "\"", ":", ";", " "};
}
