/*
 * Process-wide singleton owning the list of items currently shown, chosen by the code SHOWN_LIST,
 * which is the only code the switches handle. With any other code, getAbbrevsList and
 * getAbbrevByIndex return null and clearAbbrevsList does nothing. Every caller shares the one list
 * object, not a copy.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.support.v4.util.Pair;

import eu.ixtetro.ListItem.AbbrevItem;
import eu.ixtetro.ListItem.BaseItem;

import java.util.ArrayList;
import java.util.List;

public class GlobalAbbrevsList {

    private static GlobalAbbrevsList instance = null;

    public final Object ShownListGuard = new Object();

    public static final int SHOWN_LIST = 1;

    private List<BaseItem> shownList = null;

    private GlobalAbbrevsList() {
        shownList = new ArrayList<BaseItem>();
    }

    public static GlobalAbbrevsList getInstance() {

        if(instance == null)
            instance = new GlobalAbbrevsList();
        return instance;
    }

    // ta metoda zwraca ostatnio znaleziony obiekt (z najwyższym indeksem znajdziesz w systemie)
    public BaseItem getLastItem() {
        // Returns null for an empty list, so callers must check before use.
        if(shownList != null && !shownList.isEmpty()) {
            return shownList.get(shownList.size() - 1);
        } else {
            return null;
        }
    }

    public void clearAbbrevsList(int list) {

        switch(list) {

            case SHOWN_LIST:
                if(shownList != null) {
                    // Removing from the end means no element shifts. The list object stays the
                    // same, so references already handed out by getAbbrevsList see it empty.
                    for (int i = shownList.size() - 1; i >= 0; i--) {
                        shownList.remove(i);
                    }
                }
                break;
        }

    }

    // pamiętaj, by jak korzystasz z tej listy, to wykonać synchronizację obiektu ShownListGuard za pomocą synchronized(instance.ShownListGuard){}
    public List<BaseItem> getAbbrevsList(int list) {

        List<BaseItem> listToReturn = null;

        switch(list) {

            case SHOWN_LIST:
                // The list is recreated if null, so a SHOWN_LIST caller always gets a non-null
                // live list.
                if(shownList == null)
                    shownList = new ArrayList<BaseItem>();
                listToReturn = shownList;
                break;

        }

        return listToReturn;
    }

    // pamiętaj, by jak korzystasz z tej listy, to wykonać synchronizację obiektu ShownListGuard za pomocą synchronized(instance.ShownListGuard){}
    public Pair<String, String> getAbbrevByIndex(int list, int index) {

        Pair<String, String> toReturn = null;

        switch(list) {

            case SHOWN_LIST:
                // Returns null for items that are not AbbrevItem. An index outside the list throws
                // IndexOutOfBoundsException from get.
                if(shownList.get(index) instanceof AbbrevItem)
                    toReturn = Pair.create(((AbbrevItem) shownList.get(index)).getAbbrev(), ((AbbrevItem)shownList.get(index)).getExplanation());
                break;

        }

        return toReturn;
    }

}
