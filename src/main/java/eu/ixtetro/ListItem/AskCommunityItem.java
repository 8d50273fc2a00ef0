package eu.ixtetro.ListItem;

/** An array list item class to hold search result items
 */

public class AskCommunityItem extends BaseItem {

    /** Search content string
     */
    public String abbrevsListAskSearchContent = null;

    /** Current abbreviation string
     */
    public String abbrevsListAskCurrentAbbrev = null;

    /** Credits string
     */
    public String abbrevsListAskCredits = null;

    /** Boolean value for panel expand/collapse state
     */
    public boolean abbrevsListAskItemExpand = false;

    /**
     * The clone copies the search text, abbreviation, credits, expand state and list position.
     */
    @Override
    public AskCommunityItem getClonedItem() {
        AskCommunityItem theItem = new AskCommunityItem();

        theItem.abbrevsListAskSearchContent = abbrevsListAskSearchContent;
        theItem.abbrevsListAskCurrentAbbrev = abbrevsListAskCurrentAbbrev;
        theItem.abbrevsListAskCredits = abbrevsListAskCredits;
        theItem.abbrevsListAskItemExpand = abbrevsListAskItemExpand;
        theItem.abbrevsListAskItemPosition = abbrevsListAskItemPosition;
        copy(this, theItem);

        return theItem;
    }

    /**
     * This item has no text to highlight, so nothing is done.
     */
    @Override
    public void setHighlightString(String value) {

    }
}
