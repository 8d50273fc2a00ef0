package eu.ixtetro.ListItem;

/** An array list item class to hold search result items
 */

public class AddPairItem extends BaseItem {

    /** Search content string
     */
    public String addOwnExplanationSearchContent = null;

    /** Error message
     */
    public String addOwnExplanationError = null;

    /** Boolean value for panel expand/collapse state
     */
    public boolean addOwnExplanationItemExpand = false;

    /**
     * The clone copies the search text, error message, expand state and list position.
     */
    @Override
    public AddPairItem getClonedItem() {
        AddPairItem theItem = new AddPairItem();

        theItem.addOwnExplanationSearchContent = addOwnExplanationSearchContent;
        theItem.addOwnExplanationError = addOwnExplanationError;
        theItem.addOwnExplanationItemExpand = addOwnExplanationItemExpand;
        theItem.addOwnExplanationItemPosition = addOwnExplanationItemPosition;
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
