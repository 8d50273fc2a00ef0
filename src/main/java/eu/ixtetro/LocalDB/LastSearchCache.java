/*
 * Keeps one process-wide list of triples, each holding a Boolean, a String and a list of BaseItem
 * results. The list starts empty on first access through getInstance, and the class itself takes
 * no locks.
 */
package eu.ixtetro.LocalDB;

import eu.ixtetro.ListItem.BaseItem;
import eu.ixtetro.NativeMedAbbrev.Triple;

import java.util.ArrayList;
import java.util.List;

public class LastSearchCache {

    private static LastSearchCache instance = null;
    // obiekt chroniący tablicę ostatnich przeszukań - używaj gdy chcesz coś zapisywać, odczytywać, dorzucać, modyfikować
    public static final Object LastSearchCacheGuard = new Object();

    private List<Triple<Boolean, String, List<BaseItem>>> list = null;

    public static LastSearchCache getInstance() {
        if(instance == null)
            instance = new LastSearchCache();
        return instance;
    }

    private LastSearchCache() {
        list = new ArrayList<Triple<Boolean, String, List<BaseItem>>>();
    }

    public List<Triple<Boolean, String, List<BaseItem>>> getList() {
        return list;
    }

    /**
     * This replaces the list reference itself, so a caller still holding the result of an earlier
     * getList keeps the old list.
     */
    public void setList(List<Triple<Boolean, String, List<BaseItem>>> list) {
        this.list = list;
    }

}
