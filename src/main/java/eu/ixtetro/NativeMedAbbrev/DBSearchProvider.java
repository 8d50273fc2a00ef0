package eu.ixtetro.NativeMedAbbrev;

/**
 * Empty class with no fields or methods.
 */
public class DBSearchProvider {

} // koniec klasy DBSearchProvider
