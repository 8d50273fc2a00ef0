package eu.ixtetro.ListItem;

import android.support.v4.util.Pair;

import java.util.ArrayList;

/** Base class with common public fields and methods
 */

public abstract class  BaseItem {

    /** Abbreviation highlight string which tells the positions of characters must me highlighted when displayed in the search results
     */
    public String highlightString = null;


    /** Array list of abbreviations which must be highlighted when displayed in the search results
     */
    public ArrayList<Pair> abbrevHighlighList = new ArrayList<>();

    /** Array list of explanations of abbreviations to highlight when displayed in the search results
     */
    public ArrayList<Pair> defHighlighList = new ArrayList<>();

    /** List position of the ask community item
     */
    public int abbrevsListAskItemPosition = -1;

    /** List position of the add own explanation item
     */
    public int addOwnExplanationItemPosition = -1;

    /** Method to get clone of the object
     * @return cloned copy of the object
     */
    public abstract BaseItem getClonedItem();

    /**
     * The highlight string goes through the subclass setter, so derived lists are rebuilt rather
     * than shared; the position fields are copied directly.
     */
    protected void copy(BaseItem copyFrom, BaseItem copyTo) {
        copyTo.setHighlightString(copyFrom.highlightString);
        copyTo.abbrevsListAskItemPosition = copyFrom.abbrevsListAskItemPosition;
        copyTo.addOwnExplanationItemPosition = copyFrom.addOwnExplanationItemPosition;
    }

    /** Method for setting the highlight positions string used in the search results
     * @param value the highlight positions string
     */
    public abstract void setHighlightString(String value);
}
