package eu.ixtetro.ListItem;

import android.support.v4.util.Pair;

/** An array list item class to hold abbreviations search result items
 */

public class AbbrevItem extends BaseItem {

    /** Abbreviation or explanation attached to abbreviation
     */
    private String abbrev = null;

    /** String attached to abbreviation or phrase which is being searched
     */
    private String explanation = null;

    /** URL attached to the item
     */

    private String url = null;

    /** ID1 and ID2 being database IDs for the list item
     */
    public int ID1;
    public int ID2;

    /** Method for setting the highlight positions string used in the search results
     * @param value the highlight positions string
     */
    @Override
    public void setHighlightString(String value) {
        // Each entry in the highlight string has the form <start;end>, with offsets into abbrev +
        // "|" + explanation.
        highlightString = value;
        if ((abbrev == null) || (explanation == null) || (highlightString == null)) {
            abbrevHighlighList.clear();
            defHighlighList.clear();
        } else {
            // With abbrev "ABC", the delimiter is at index 3, and explanation offsets are moved
            // back by 4.
            String wholeString = abbrev + "|" + explanation;
            int delimeterIndex = wholeString.indexOf('|');
            String[] hightLightsArray = highlightString.split("[<>]");
            for (String currentItemString : hightLightsArray) {
                currentItemString = currentItemString.replaceAll("[<>]","");
                if (currentItemString.isEmpty()) {
                    continue;
                }
                // Each entry must contain ';' with integers on both sides, or parsing throws.
                int locationIndex1 = Integer.valueOf(currentItemString.substring(0, currentItemString.indexOf(";")));
                int locationIndex2 = Integer.valueOf(currentItemString.substring(currentItemString.indexOf(";") + 1, currentItemString.length()));
                if ((locationIndex1 <= delimeterIndex) && (locationIndex2 <= delimeterIndex)) {
                    abbrevHighlighList.add(Pair.create(locationIndex1, locationIndex2));
                } else if ((locationIndex1 >= delimeterIndex + 1) && (locationIndex2 >= delimeterIndex + 1)) {
                    defHighlighList.add(Pair.create(locationIndex1 - (delimeterIndex + 1), locationIndex2 - (delimeterIndex + 1)));
                } else if (locationIndex1 == delimeterIndex) {
                    defHighlighList.add(Pair.create(locationIndex1 - delimeterIndex, locationIndex2 - (delimeterIndex + 1)));
                } else if (locationIndex2 == delimeterIndex + 1) {
                    abbrevHighlighList.add(Pair.create(locationIndex1, locationIndex2 - 1));
                }
            }
        }
    }

    /** Setter method for setting abbreviation and its explanation
     * @param newValue abbreviation and explanation separated by '|'
     */
    public void setAbbrevAndExplanation(String newValue) {
        // Lists are only added to here, never cleared, so calling this again with highlights set
        // adds duplicate spans.
        if ((highlightString != null) && (!highlightString.isEmpty())) {
            int delimeterIndex = newValue.indexOf('|');
            String[] hightLightsArray = highlightString.split("[<>]");
            for (String currentItemString : hightLightsArray) {
                currentItemString = currentItemString.replaceAll("[<>]","");
                if (currentItemString.isEmpty()) {
                    continue;
                }
                int locationIndex1 = Integer.valueOf(currentItemString.substring(0, currentItemString.indexOf(";")));
                int locationIndex2 = Integer.valueOf(currentItemString.substring(currentItemString.indexOf(";") + 1, currentItemString.length()));
                if ((locationIndex1 <= delimeterIndex) && (locationIndex2 <= delimeterIndex)) {
                    abbrevHighlighList.add(Pair.create(locationIndex1, locationIndex2));
                } else if ((locationIndex1 >= delimeterIndex + 1) && (locationIndex2 >= delimeterIndex + 1)) {
                    defHighlighList.add(Pair.create(locationIndex1 - (delimeterIndex + 1), locationIndex2 - (delimeterIndex + 1)));
                } else if (locationIndex1 == delimeterIndex) {
                    defHighlighList.add(Pair.create(locationIndex1 - delimeterIndex, locationIndex2 - (delimeterIndex + 1)));
                } else if (locationIndex2 == delimeterIndex + 1) {
                    abbrevHighlighList.add(Pair.create(locationIndex1, locationIndex2 - 1));
                }
            }
        }
        // The value must contain '|'; without it, substring(0, -1) throws.
        int whitespacePos = newValue.indexOf('|');
        abbrev = newValue.substring(0,whitespacePos);
        explanation = newValue.substring(whitespacePos + 1);
    }

    /** Setter method for the URL; a value containing a space is cut before it
     * @param newValue the newly assigned URL
     */
    public void setUrl(String newValue) {
        if (newValue == null) {
            url = newValue;
        } else {
            int asteriskPos = newValue.indexOf(' ');
            if (asteriskPos == -1) {
                url = newValue;
            } else {
                // Cuts at asteriskPos - 1, so the character before the space is dropped too, and a
                // leading space makes the index -1 and throws.
                url = newValue.substring(0, asteriskPos - 1);
            }
        }
    }

    /** Getter method to get a cloned copy of the object
     * @return cloned copy of the object
     */
    @Override
    public AbbrevItem getClonedItem() {
        AbbrevItem theItem = new AbbrevItem();

        theItem.ID1 = ID1;
        theItem.ID2 = ID2;
        theItem.abbrev = abbrev;
        theItem.explanation = explanation;
        theItem.url = url;
        // copy calls setHighlightString after abbrev and explanation are set, so the highlight
        // lists are built again for the clone.
        copy(this, theItem);

        return theItem;
    }

    /** Getter method for the abbreviation
     * @return the abbreviation
     */
    public String getAbbrev() {return abbrev;}

    /** Getter method for the keyword/phrase being searched
     * @return the keyword/phrase being searched
     */
    public String getExplanation() {return explanation;}

    /** Setter method for the first database ID of the object
     * @param ID the database ID
     */
    public void setID1(int ID) {
        ID1 = ID;
    }

    /** Setter method for the second database ID of the object
     * @param ID the database ID
     */
    public void setID2(int ID) {
        ID2 = ID;
    }

    /** Getter method for the URL
     * @return the URL
     */
    public String getUrl() {return  url;}

}
