/*
 * Holds one ICD lookup result: a code range such as "K35" or "A00-B99" and the descriptions of its
 * level 0 and level 1 groups, which DBadapter.getIcdInsetItem fills through the setters after
 * scanning the Data table.
 */
package eu.ixtetro.ListItem;

public class ICDinsetItem extends BaseItem {
    private String group0Description = null;
    private String group1Description = null;
    private String ICDcodeRange = null;

    public ICDinsetItem() {}

    public ICDinsetItem(String ICDrange, String group0Desc, String group1Desc) {
        ICDcodeRange = ICDrange;
        group0Description = group0Desc;
        group1Description = group1Desc;
    }

    /**
     * Ignores the value, so items of this type keep no highlight string or highlight pairs, even
     * after cloning.
     */
    @Override
    public void setHighlightString(String value) {

    }

    /**
     * The three strings are shared by reference, which is harmless because Java strings are
     * immutable.
     */
    @Override
    public ICDinsetItem getClonedItem() {
        ICDinsetItem theItem = new ICDinsetItem();

        theItem.group0Description = group0Description;
        theItem.group1Description = group1Description;
        theItem.ICDcodeRange = ICDcodeRange;
        copy(this, theItem);

        return theItem;
    }

    public String getICDcodeRange() {
        return ICDcodeRange;
    }

    public void setICDcodeRange(String ICDcodeRange) {
        this.ICDcodeRange = ICDcodeRange;
    }

    public String getGroup0Description() {
        return group0Description;
    }

    public void setGroup0Description(String group0Description) {
        this.group0Description = group0Description;
    }

    public String getGroup1Description() {
        return group1Description;
    }

    public void setGroup1Description(String group1Description) {
        this.group1Description = group1Description;
    }
}
