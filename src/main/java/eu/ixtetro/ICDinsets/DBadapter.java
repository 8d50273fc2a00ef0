package eu.ixtetro.ICDinsets;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import eu.ixtetro.ListItem.ICDinsetItem;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

/** Class to manage access to the database
 */

public class DBadapter {
    /** Guard object for synchronization
     */
    public static final Object DBadapterGuard = new Object();

    /** An instance pointer to accessing the database
     */
    private static DBadapter theInstance = null;
    /** An instance pointer to the database
     */
    private static DBhelper dbHelper = null;
    private String dbLanguage = null;
    private Pattern pattern = null;
    private Pattern languagePattern = null;
    /**
     * Application context
     */
    private Context applicationContext;

    /** Private constructor
     * @param context the application context
     * @param userLanguage language used when the device language is not in the database
     */
    private DBadapter(Context context, String userLanguage) {
        dbLanguage = userLanguage;
        applicationContext = context.getApplicationContext();
        dbHelper = new DBhelper(applicationContext);
        // The match uses find(), so only a prefix is checked: "A01.2x" passes, while
        // Utils.isICD10structure needs the whole string to match.
        pattern = Pattern.compile("^[a-zA-Z]\\d\\d(\\.|\\.\\d*)?");
        languagePattern = Pattern.compile("DE|EN|ES|FR|PL|IT|RU");
        try {
            // this also generates the database and copies it into the application folder from the assets folder
            dbHelper.createDatabase();
        } catch  (IOException | SQLException e) {
            // A failed copy is fatal, because the adapter has no usable database without it.
            throw new Error("Unable to copy db file to app folder");
        }
    }

    /** Static one-and-only instance initialization method
     * @param context {@code Context} the application context
     */
    public static DBadapter Init(Context context, String userLanguage) {
        // This check is not synchronized, so it relies on calls coming from a single thread; the
        // first call's language is kept for good.
        if (null == theInstance) {
            theInstance = new DBadapter(context, userLanguage);
        }
        return theInstance;
    }

    /** Getter for the only one instance of DBadapter class
     */

    public static DBadapter Instance() {
        return theInstance;
    }

    /** Open database
     *
     */
    public void Open() {

        if (!dbHelper.isOpen()) {
            dbHelper.openDatabase();
        }
    }

    public ICDinsetItem getIcdInsetItem(String enteredICDcode) {

        ICDinsetItem icdInsetItem = null;
        // Both the code shape and the stored fallback language must be valid; the language check
        // is also find(), so "ENG" passes as well.
        if (pattern.matcher(enteredICDcode).find() && languagePattern.matcher(dbLanguage.toUpperCase()).find()) {
            String query = "SELECT ID, ICD10, NODE_LEVEL" +
                    " FROM [Data] WHERE ICD10 LIKE '%[-value-]%' ORDER BY NODE_LEVEL DESC";

            // Only the first letter goes into LIKE, so every row whose ICD10 contains that letter
            // is scanned and the codes are compared in Java.
            query = query.replace("[-value-]", enteredICDcode.substring(0,1));

            int Group0rowID = -1;
            int Group1rowID = -1;

            if (!dbHelper.isOpen()) {
                dbHelper.openDatabase();
            }

            Cursor searchResult = dbHelper.getDatabase().rawQuery(query, null);

            // Rows arrive with the highest NODE_LEVEL first, so a level 1 range is seen before a
            // level 0 range and keeps precedence.
            boolean icdRangeAlreadySet = false;
            while (searchResult.moveToNext()) {
                String icdRange = searchResult.getString(searchResult.getColumnIndex("ICD10"));
                if (icdRange.contains("-")) { // in case ICD group is a range
                    // For a range "A00-B99", each bound combines its letter with the number after
                    // it (A and 00, B and 99).
                    int rangeFrom = Character.toUpperCase(icdRange.charAt(0)) * 100 + Integer.valueOf(icdRange.substring(1, icdRange.indexOf("-")));
                    int rangeTo = Character.toUpperCase(icdRange.charAt(icdRange.indexOf("-") + 1)) * 100 + Integer.valueOf(icdRange.substring(icdRange.indexOf("-") + 2, icdRange.length()));
                    // The letter and the two digits after it are compared; for "K35.8" the value
                    // combines K and 35, which is then tested against the range bounds.
                    int enteredValue = Character.toUpperCase(enteredICDcode.charAt(0)) * 100 + Integer.valueOf(enteredICDcode.substring(1, 3));
                    if ((enteredValue >= rangeFrom) &&
                            (enteredValue <= rangeTo)) {
                        if (icdInsetItem == null) {
                            icdInsetItem = new ICDinsetItem();
                        }
                        // a range row with NODE_LEVEL == 1 gives the group 1 description and the code range
                        if (searchResult.getInt(searchResult.getColumnIndex("NODE_LEVEL")) == 1) {
                            Group1rowID = searchResult.getInt(searchResult.getColumnIndex("ID"));
                            icdInsetItem.setICDcodeRange(icdRange);
                            icdRangeAlreadySet = true;
                        } else if (searchResult.getInt(searchResult.getColumnIndex("NODE_LEVEL")) == 0) { // NODE_LEVEL == 0 will be always after the NODE_LEVEL == 1
                            Group0rowID = searchResult.getInt(searchResult.getColumnIndex("ID"));
                            if (!icdRangeAlreadySet) {
                                // no NODE_LEVEL == 1 row set the range, so take it from this row
                                icdInsetItem.setICDcodeRange(icdRange);
                            }
                        }
                    }
                } else {
                    // A single code such as "K35" is compared as one number; an exact hit keeps
                    // its range, and the scan goes on to reach the level 0 row.
                    int icdFromList = Integer.valueOf(icdRange.substring(1,icdRange.length()));
                    if (Integer.valueOf(enteredICDcode.substring(1,3)) == icdFromList) {
                        if (icdInsetItem == null) {
                            icdInsetItem = new ICDinsetItem();
                        }
                        // an exact single code match is used as the group 1 row
                        Group1rowID = searchResult.getInt(searchResult.getColumnIndex("ID"));
                        icdInsetItem.setICDcodeRange(icdRange);
                        icdRangeAlreadySet = true;
                    }
                }
            }
            searchResult.close();
            // A description is returned only when both a group 0 row and a group 1 row were found;
            // otherwise the result is null, even if a range was set.
            if (Group0rowID >= 0 && Group1rowID >= 0) {
                query = "PRAGMA table_info('Data')";
                boolean languageIncluded = false;
                // The device language, for example "DE", is used only if the Data table has a
                // column with that exact name.
                String languageToUse = Locale.getDefault().getLanguage().toUpperCase();
                // check if the phone language is included in the data base
                searchResult = dbHelper.getDatabase().rawQuery(query, null);
                while (searchResult.moveToNext()) {
                    if (searchResult.getString(searchResult.getColumnIndex("name")) != null &&
                            searchResult.getString(searchResult.getColumnIndex("name")).equals(languageToUse)) {
                        languageIncluded = true;
                        break;
                    }
                }
                searchResult.close();

                if (!languageIncluded) {
                    languageToUse = dbLanguage;
                }

                // The language becomes a column name in the SQL, so it must be a real column of
                // Data; IDs are ints from the earlier query.
                query = "SELECT " + languageToUse.toUpperCase() + " FROM [Data] WHERE ID = " + Group0rowID;
                searchResult = dbHelper.getDatabase().rawQuery(query, null);
                if (searchResult.moveToNext()) {
                    icdInsetItem.setGroup0Description(searchResult.getString(searchResult.getColumnIndex(languageToUse.toUpperCase())));
                }
                searchResult.close();

                query = "SELECT " + languageToUse.toUpperCase() + " FROM [Data] WHERE ID = " + Group1rowID;
                searchResult = dbHelper.getDatabase().rawQuery(query, null);
                if (searchResult.moveToNext()) {
                    icdInsetItem.setGroup1Description(searchResult.getString(searchResult.getColumnIndex(languageToUse.toUpperCase())));
                }
                searchResult.close();
                return icdInsetItem;
            }
        }
        // Null means the input did not match, the language is not one of the supported ones, or no
        // group pair was found.
        return null;
    }
}
