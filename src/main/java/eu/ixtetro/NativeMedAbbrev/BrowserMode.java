package eu.ixtetro.NativeMedAbbrev;

//Tryby pracy APLIKACJI: FAVOURITES / NORMAL / SEARCH
enum BrowserMode {
	/**
	 * The order matches the ints used by AppState.toInt and toBrowserMode.
	 */
	bmNormal,
	bmFavourite,
	bmSearch
}
