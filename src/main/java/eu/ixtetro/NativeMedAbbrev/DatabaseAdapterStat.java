package eu.ixtetro.NativeMedAbbrev;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import eu.ixtetro.Consts.Callback;
import eu.ixtetro.SnackbarHandling.ActivitiesEnum;
import eu.ixtetro.SnackbarHandling.CustomSnackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class wrapping the operations with the two databases used in this app.
 * The constructor needs to be called once with {@link #Init(Context, String)}. Then {@link #Instance()} may be used to access the instance.
 */
public class DatabaseAdapterStat
{
    // Standard null text to show instead of data:
    static final String NO_DATA = "no_data";

    // The singleton
    private static DatabaseAdapterStat theInstance = null;
    // This is the property that should be used for the "synchronized" statement
    public final static Object DatabaseAdapterGuard = new Object();

    /**
     * These helpers are static, so every instance and getDbHelper() share the same connections.
     */
    private static DatabaseHelperStat dbHelper = null;
    private static OwnAbbrevsDBHelperStat ownAbbrevsDBHelper = null;

    private Context applicationContext;
    private String dbLanguage = null;


    private DatabaseAdapterStat( final Context appContext, final String langShortcut)
    {
        // Only the application context is kept, so the singleton never holds on to a shorter-lived
        // context.
        applicationContext = appContext.getApplicationContext();
        dbLanguage = langShortcut;
        dbHelper = new DatabaseHelperStat(applicationContext, langShortcut);
        // The own-abbreviations helper gets a callback that receives its open database and fills
        // the missing ID1 values through that reference. It does not go through the static helper
        // fields.
        ownAbbrevsDBHelper = new OwnAbbrevsDBHelperStat(applicationContext, new Callback<SQLiteDatabase>()
        {
            @Override
            public void call(SQLiteDatabase dbReference )
            {
                fillID1Column(dbReference);
            }
        });

        boolean createDatabase;
        try
        {
            // True only when the main database file was newly created. Only then are downloaded
            // pairs checked against its ICD content.
            createDatabase = dbHelper.createDatabase();
        }
        catch (IOException | SQLException e  )
        {
            // An Error is thrown rather than an exception, so ordinary catch (Exception) blocks in
            // callers do not swallow a failed copy.
            throw new Error("Unable to copy db file to app folder");
        }
        // only if the database was created, also remove duplicates, if any
        if(createDatabase)
            removeDuplicatesICDandDloaded();
    }

    /**
     * Initialises the singleton to access the database classes
     * @param appContext The application context
     * @param lang The language shortcut, also used to identify the database of the app.
     */
    public static DatabaseAdapterStat Init(Context appContext, String lang)
    {
        // Only the first call builds the instance. A later call with another language gets the
        // existing one, and the check is not synchronized.
        if(theInstance == null)
            theInstance = new DatabaseAdapterStat(appContext, lang);
        return theInstance;
    }

    /**
     * Only call after {@link #Init}
     */
    public static DatabaseAdapterStat Instance() { return theInstance; }

    public Cursor getAllAbbrevsFromICDTable()
    {
        if (!dbHelper.isOpen())
            dbHelper.openDatabase();

        // NODE_TYPE 21 rows are the abbreviation entries whose NODE_NAME has the
        // "abbrev|explanation" form.
        Cursor cursor = dbHelper.getDatabase().rawQuery("SELECT ID1, ID2, NODE_NAME, URL FROM ICD WHERE NODE_TYPE = 21",
                null);
        //Note: the caller has to close the returned cursor after utilising it.
        return cursor;
    }

    public Cursor getAllAbbrevsFromOwnAbbrevsTable()
    {
        // This opens the own-abbreviations database on every call, without checking whether it is
        // already open as other methods do.
        ownAbbrevsDBHelper.openDatabase();
        Cursor cursor = ownAbbrevsDBHelper.getDatabase().rawQuery("SELECT ID, ID1, Abbrev, Explanation, FirebaseKey FROM OwnAbbrevs",
                null);
        //Note: the caller has to close the returned cursor after utilising it.
        return cursor;
    }

    public Cursor getAllAbbrevsFromDloadedAbbrevsTable()
    {
        ownAbbrevsDBHelper.openDatabase();
        Cursor cursor = ownAbbrevsDBHelper.getDatabase().rawQuery("SELECT ID, ID1, Abbrev, Explanation, URL, Created FROM DloadedAbbrevs",
                null);
        //Note: the caller has to close the returned cursor after utilising it.
        return cursor;
    }

    // Open/close

    public void Open()
    {
        if (!dbHelper.isOpen())
            dbHelper.openDatabase();
    }

    public void Close()
    {
        if(dbHelper != null)
            dbHelper.close();
    }

    public void closeOwnAbbrevsDBHelper()
    {
        if(ownAbbrevsDBHelper != null)
            ownAbbrevsDBHelper.close();
    }

    public void OpenOwnAbbrevDB()
    {
        if(ownAbbrevsDBHelper != null)
            ownAbbrevsDBHelper.openDatabase();
    }
    public void CloseOwnAbbrevDB()
    {
        if(ownAbbrevsDBHelper != null)
            ownAbbrevsDBHelper.close();
    }

    //Data access methods
    public Cursor selectWithAndroidHelper(String query) {
        // Stays null only if rawQuery fails, and in that case an Error is thrown instead of
        // returning.
        Cursor cursor = null;
        try
        {
            if (!dbHelper.isOpen())
                dbHelper.openDatabase();
            cursor =  dbHelper.getDatabase().rawQuery(query, null);
            //Note: the caller has to close the returned cursor after utilising it.
        }
        catch (SQLException sqle)
        {
            // Database failures are turned into an Error so that callers cannot handle them as a
            // checked or ordinary exception.
            throw new Error("Database problem: " + sqle.toString());
        }

        return cursor;
    }

    public String getMainDBCreationTimestamp() {
        String retValue = null;

        if(!dbHelper.isOpen())
            dbHelper.openDatabase();

        // Reads the main database's creation stamp from the CONFIG key-value table. It returns
        // null when the key is absent.
        Cursor cursor =  dbHelper.getDatabase().rawQuery("SELECT * FROM CONFIG WHERE [KEY] = 'CREATION TIMESTAMP'", null);
        if ( cursor.moveToNext() )
        {
            retValue = cursor.getString(cursor.getColumnIndex("VALUE"));
        }
        cursor.close();
        return retValue;
    }


    /**
     * To eliminate duplicate terms in ICD table and downloaded ones
     */
    private void removeDuplicatesICDandDloaded()
    {
        // check if need to open dbHelper
        if ( !dbHelper.isOpen() )
            dbHelper.openDatabase();
        // check if need to open the ownAbbrevsDbHelper
        if ( !ownAbbrevsDBHelper.isOpen() )
            ownAbbrevsDBHelper.openDatabase();

        // Attaching the main database under an alias lets one DELETE on the own-abbreviations
        // connection join against the ICD table in the other file. The alias must be detached
        // again below, or the next attach under the same name fails.
        ownAbbrevsDBHelper.getDatabase().execSQL("attach database ? as aka_medabbrevs", new String[]{dbHelper.getDatabase().getPath() });
        // A downloaded pair is dropped when an ICD abbreviation row (NODE_TYPE 21) has a NODE_NAME
        // that starts with the abbreviation plus "|" and ends with "|" plus the explanation. For
        // example, Abbrev "BP" with Explanation "blood pressure" matches the node name "BP|blood
        // pressure". LIKE compares ASCII letters without regard to case.
        ownAbbrevsDBHelper.getDatabase().execSQL("DELETE FROM DloadedAbbrevs WHERE ID IN " +
                "(SELECT o.ID FROM aka_medabbrevs.ICD AS i INNER JOIN DloadedAbbrevs AS o ON " +
                "(i.NODE_NAME LIKE o.Abbrev || '|%') AND (i.NODE_NAME LIKE '%|' || o.Explanation)" +
                " WHERE i.NODE_TYPE = 21)");
        // Detach in the same flow so the alias is free for the next call of this method.
        ownAbbrevsDBHelper.getDatabase().execSQL("detach database aka_medabbrevs");
    }

    /**
     * Determines the ID1 column values for the OwnAbbrevs table items
     * @param dbReference  - the SQLite database
     */
    private void fillID1Column( SQLiteDatabase dbReference )
    {
        String ID1;

        // fill a list with the IDs and the abbrevs from the OwnAbbrevs table
        // that have null values of the ID1 column
        List<Pair<Integer, String>> itemsWithNull = new ArrayList<>();
        // Only rows still lacking ID1 are revisited, so running this again leaves already grouped
        // rows untouched.
        Cursor cursor = dbReference.query("OwnAbbrevs", new String[] {"ID", "Abbrev", "Explanation"}, "ID1 IS NULL", null, null, null, null);
        while (cursor.moveToNext())
        {
            itemsWithNull.add(Pair.create(cursor.getInt(cursor.getColumnIndex("ID")), cursor.getString(cursor.getColumnIndex("Abbrev"))));
        }
        cursor.close();

        // fill ID1 column for the items from the OwnAbbrevs table
        for ( Pair<Integer, String> pair: itemsWithNull )
        {
            // The group depends on the abbreviation's first character alone. The explanation plays
            // no part.
            ID1 = determineICDTableGroup(pair.second);
            // fill ID1 column for the item itself
            ContentValues cv = new ContentValues();
            cv.put("ID1", ID1);

            // Each row is updated by its own ID, so duplicates of the same abbreviation each get
            // their value.
            dbReference.update("OwnAbbrevs", cv, "ID = ?", new String[] {String.valueOf(pair.first)});
        }
    }

    /**
     * Checks if the database has the item with the passed parameters
     * @param abbrevName - the abbreviation
     * @param explanation - the explanation
     * @return true - if found, false if not
     */
    public boolean findAbbrev(String abbrevName, String explanation)
    {
        // Matches the stored "abbrev|explanation" form exactly, with = comparing case-sensitively.
        String abbrevAndExpl = abbrevName + "|" + explanation;
        boolean retValue = false;
        // get all items that match the name and explanation
        String selectQuery = "SELECT * FROM ICD WHERE NODE_NAME = ?";
        // The main database is not opened here, so Open() or another opening call must have run
        // first.
        Cursor cursor =  dbHelper.getDatabase().rawQuery(selectQuery, new String[] {abbrevAndExpl});
        if ( cursor.moveToNext() )
            retValue = true;
        // close the cursor
        cursor.close();
        return retValue;
    }

    /**
     * Removes an abbreviation-explanation pair from the OwnAbbrevs table
     * @param nodeKey - the node in Firebase, that represents the pair to remove
     */
    public void removeFromOwnAbbrevs(String nodeKey)
    {
        // open own DB helper if is not open
        if ( !ownAbbrevsDBHelper.isOpen() )
            ownAbbrevsDBHelper.openDatabase();
        // delete the pair
        ownAbbrevsDBHelper.getDatabase().execSQL("DELETE FROM OwnAbbrevs WHERE FirebaseKey = ?", new Object[] {nodeKey});
    }

    /**
     * Removes an abbreviation-explanation pair from the DloadedAbbrevs table
     * @param abbrevName - the abbreviation
     * @param explanation - the explanation
     */
    public void removeFromDloadedAbbrevsTable(String abbrevName, String explanation)
    {
        // open own DB helper if is not open
        if ( !ownAbbrevsDBHelper.isOpen() )
            ownAbbrevsDBHelper.openDatabase();
        // delete the pair
        ownAbbrevsDBHelper.getDatabase().execSQL("DELETE FROM DloadedAbbrevs WHERE Abbrev = ? AND Explanation = ?",
                new Object[] {abbrevName, explanation});
    }

    /**
     * Determines the ID1 of the abbreviation and inserts the incoming item in the DloadedAbbrevs table
     * @param abbrevName - the abbreviation
     * @param explanation - the explanation
     * @param url - the url address
     * @param creationTimestamp - when the abbreviation-explanation pair was created
     */
    public void newDloadedAbbrevsItem(String abbrevName, String explanation, String url, long creationTimestamp)
    {
        String ID1;

        // open own DB helper if is not open
        if ( !ownAbbrevsDBHelper.isOpen() )
            ownAbbrevsDBHelper.openDatabase();

        // determine the ICD group of the abbreviation
        ID1 = determineICDTableGroup(abbrevName);

        // initialize the content object
        ContentValues cv = new ContentValues();
        // fill it
        cv.put("Abbrev", abbrevName);
        cv.put("Explanation", explanation);
        cv.put("URL", url);
        // create and add timestamp
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy/MM/dd' 'HH:mm:ss");
        // The time is formatted in the device's default time zone. For example, 0 ms in a UTC zone
        // gives "1970/01/01 00:00:00".
        cv.put("Created", simpleDateFormat.format(new Timestamp(creationTimestamp)));
        // add ID1 column value
        cv.put("ID1", ID1);
        // insert the pair in the DloadedAbbrevs table
        ownAbbrevsDBHelper.getDatabase().insert("DloadedAbbrevs", null, cv);
    }

    /**
     * Determines the ID1 of the item that is from ICD table,
     * which is same as the item for adding to OwnAbbrevs table
     * @param abbrevName - the abbreviation
     * @return the ID1 value for the OwnAbbrevs table
     */
    private String determineICDTableGroup(String abbrevName)
    {
        // The result can be null only if the Russian Latin map holds the value but no entry equals
        // it, which the checks above rule out.
        String ID1 = null;
        String queryForFirstLetterID;
        // list of latin character groups of the russian database
        Map<Integer, String> ruDbLatinGroups = new HashMap<>();

        // open the db if isn't opened
        if ( !dbHelper.isOpen() )
            dbHelper.openDatabase();

        // For Russian databases, build a map from group ID1 to its Latin letter. Group nodes
        // (NODE_TYPE 20) whose name contains the marker word are stripped of that word, spaces,
        // colons and pipes, then uppercased. A name of the form "<marker>: a|" becomes "A".
        if ( dbLanguage.toLowerCase().contains("ru") )
        {
            String queryForLatinGroups = "SELECT ID1, NODE_NAME FROM ICD WHERE NODE_TYPE = 20 AND NODE_NAME LIKE '%Латиница%'";
            Cursor cursor = dbHelper.getDatabase().rawQuery(queryForLatinGroups, null);
            while (cursor.moveToNext())
            {
                String value = cursor.getString(cursor.getColumnIndex("NODE_NAME"));
                int id1 = cursor.getInt(cursor.getColumnIndex("ID1"));
                value = value.replace("Латиница", "");
                value = value.replace(" ", "");
                value = value.replace(":", "");
                value = value.replace("|", "");
                ruDbLatinGroups.put(id1, value.toUpperCase());
            }

            // close the cursor
            cursor.close();
        }

        // The abbreviation must not be empty, because charAt(0) throws on an empty string. Only
        // the first character picks the group.
        String firstLetterOfAbbrev = String.valueOf(abbrevName.charAt(0));
        // A leading digit always maps to the group named "0-9|".
        if ( TextUtils.isDigitsOnly(firstLetterOfAbbrev) )
        {
            queryForFirstLetterID = "SELECT ID1 FROM ICD WHERE NODE_TYPE = 20 AND NODE_NAME = '0-9|'";
            Cursor cursor = dbHelper.getDatabase().rawQuery(queryForFirstLetterID, null);
            // If no row matches, the "no_data" text is kept and returned as the ID1. If several
            // rows match, the last one wins.
            String columnID = "no_data";
            while (cursor.moveToNext())
            {
                columnID = String.valueOf(cursor.getInt(cursor.getColumnIndex("ID1")));
            }

            // close the cursor
            cursor.close();
            ID1 = columnID;
        }
        else
        {
            queryForFirstLetterID = "SELECT ID1 FROM ICD WHERE NODE_TYPE = 20 AND NODE_NAME = ?";
            // Group nodes are named as the uppercased letter followed by "|", for example "A|".
            Cursor cursor = dbHelper.getDatabase().rawQuery(queryForFirstLetterID, new String[] {firstLetterOfAbbrev.toUpperCase() + "|"});
            String columnID = "no_data";
            while (cursor.moveToNext())
            {
                columnID = String.valueOf(cursor.getInt(cursor.getColumnIndex("ID1")));
            }

            // close the cursor
            cursor.close();

            // in case no group was found, will search for other specific group
            if ( columnID.equals("no_data") )
            {
                // Set to false once a Russian Latin group has matched the untransliterated letter,
                // which skips the transliteration step.
                boolean goOn = true;

                // for the russian database, need to check for the latin group
                if ( dbLanguage.toLowerCase().contains("ru") )
                {
                    // In this branch the letter was not found as its own group, but it may be one
                    // of the Latin letters listed under the marker groups.
                    if ( ruDbLatinGroups.containsValue(firstLetterOfAbbrev.toUpperCase()) )
                    {
                        goOn = false;

                        for (Map.Entry<Integer, String> entry : ruDbLatinGroups.entrySet())
                            if ( entry.getValue().equals(firstLetterOfAbbrev.toUpperCase()) )
                            {
                                ID1 = String.valueOf(entry.getKey());
                                break;
                            }
                    }
                }

                if ( goOn )
                {
                    // transliterate the letter and keep only the first latin character
                    firstLetterOfAbbrev = LangUtils.localCharsToLatin(firstLetterOfAbbrev);
                    // Transliteration can produce several Latin characters for one local letter.
                    // Only the first one is used to pick the group.
                    if ( firstLetterOfAbbrev.length() > 1 )
                        firstLetterOfAbbrev = String.valueOf(firstLetterOfAbbrev.charAt(0));

                    if ( dbLanguage.toLowerCase().contains("ru") )
                    {
                        if ( ruDbLatinGroups.containsValue(firstLetterOfAbbrev.toUpperCase()) )
                        {
                            for (Map.Entry<Integer, String> entry : ruDbLatinGroups.entrySet())
                                if ( entry.getValue().equals(firstLetterOfAbbrev.toUpperCase()) )
                                {
                                    ID1 = String.valueOf(entry.getKey());
                                    break;
                                }
                        }
                        else
                        {
                            // When no Latin group fits either, the abbreviation falls into the
                            // "Signs|" group. If that node is missing too, ID1 stays "no_data".
                            queryForFirstLetterID = "SELECT ID1 FROM ICD WHERE NODE_TYPE = 20 AND NODE_NAME = 'Signs|'";
                            cursor = dbHelper.getDatabase().rawQuery(queryForFirstLetterID, null);
                            String signsID = "no_data";
                            while (cursor.moveToNext())
                            {
                                signsID = String.valueOf(cursor.getInt(cursor.getColumnIndex("ID1")));
                            }

                            // close the cursor
                            cursor.close();
                            ID1 = signsID;
                        }

                    }
                    else
                    {
                        // For databases other than Russian, the transliterated letter is looked up
                        // directly as a group name "X|".
                        queryForFirstLetterID = "SELECT ID1 FROM ICD WHERE NODE_TYPE = 20 AND NODE_NAME = ?";
                        cursor = dbHelper.getDatabase().rawQuery(queryForFirstLetterID, new String[] {firstLetterOfAbbrev.toUpperCase() + "|"});
                        columnID = "no_data";
                        while (cursor.moveToNext())
                        {
                            columnID = String.valueOf(cursor.getInt(cursor.getColumnIndex("ID1")));
                        }

                        // close the cursor
                        cursor.close();

                        if ( columnID.equals("no_data") )
                        {
                            queryForFirstLetterID = "SELECT ID1 FROM ICD WHERE NODE_TYPE = 20 AND NODE_NAME = 'Signs|'";
                            cursor = dbHelper.getDatabase().rawQuery(queryForFirstLetterID, null);
                            String signsID = "no_data";
                            while (cursor.moveToNext())
                            {
                                signsID = String.valueOf(cursor.getInt(cursor.getColumnIndex("ID1")));
                            }

                            // close the cursor
                            cursor.close();
                            ID1 = signsID;
                        }
                        else
                            ID1 = columnID;
                    }
                }
            }
            else
                ID1 = columnID;
        }

        // return the result
        return ID1;
    }

    /**
     * Adds a new abbreviation-explanation pair to OwnAbbrevs table
     * @param abbrev - the abbreviation
     * @param explanation - the explanation
     * @param firebaseKey - the Firebase id of the new pair
     * @return true - if the adding was successful
     */
    public synchronized boolean addAbbrevExplanationPair(String abbrev, String explanation, String firebaseKey)
    {
        // This mirrors determineICDTableGroup step by step. A change to the group rules has to be
        // made in both places to keep OwnAbbrevs and DloadedAbbrevs consistent.
        String ID1 = "";

        // list of latin character groups of the russian database
        Map<Integer, String> ruDbLatinGroups = new HashMap<>();

        if ( !dbHelper.isOpen() )
            dbHelper.openDatabase();

        if ( dbLanguage.toLowerCase().contains("ru") )
        {
            String queryForLatinGroups = "SELECT ID1, NODE_NAME FROM ICD WHERE NODE_TYPE = 20 AND NODE_NAME LIKE '%Латиница%'";
            Cursor cursor = dbHelper.getDatabase().rawQuery(queryForLatinGroups, null);
            while (cursor.moveToNext())
            {
                String value = cursor.getString(cursor.getColumnIndex("NODE_NAME"));
                int id1 = cursor.getInt(cursor.getColumnIndex("ID1"));
                value = value.replace("Латиница", "");
                value = value.replace(" ", "");
                value = value.replace(":", "");
                value = value.replace("|", "");
                ruDbLatinGroups.put(id1, value.toUpperCase());
            }

            // close the cursor
            cursor.close();
        }

            // determine ID1 by checking the ICD table
            String firstLetterOfAbbrev = String.valueOf(abbrev.charAt(0));
            String queryForFirstLetterID;
            if ( TextUtils.isDigitsOnly(firstLetterOfAbbrev) )
            {
                queryForFirstLetterID = "SELECT ID1 FROM ICD WHERE NODE_TYPE = 20 AND NODE_NAME = '0-9|'";
                Cursor cursor = dbHelper.getDatabase().rawQuery(queryForFirstLetterID, null);
                String columnID = "no_data";
                while (cursor.moveToNext())
                {
                    columnID = String.valueOf(cursor.getInt(cursor.getColumnIndex("ID1")));
                }

                // close the cursor
                cursor.close();
                ID1 = columnID;
            }
            else
            {
                queryForFirstLetterID = "SELECT ID1 FROM ICD WHERE NODE_TYPE = 20 AND NODE_NAME = ?";
                Cursor cursor = dbHelper.getDatabase().rawQuery(queryForFirstLetterID, new String[] {firstLetterOfAbbrev.toUpperCase() + "|"});
                String columnID = "no_data";
                while (cursor.moveToNext())
                {
                    columnID = String.valueOf(cursor.getInt(cursor.getColumnIndex("ID1")));
                }

                // close the cursor
                cursor.close();

                // in case no group was found, will search for other specific group
                if ( columnID.equals("no_data") )
                {
                    boolean goOn = true;

                    // for the russian database, need to check for the latin group
                    if ( dbLanguage.toLowerCase().contains("ru") )
                    {
                        // A letter found among the Russian Latin groups takes that group's ID1,
                        // and transliteration is skipped.
                        if ( ruDbLatinGroups.containsValue(firstLetterOfAbbrev.toUpperCase()) )
                        {
                            goOn = false;

                            for (Map.Entry<Integer, String> entry : ruDbLatinGroups.entrySet())
                                if ( entry.getValue().equals(firstLetterOfAbbrev.toUpperCase()) )
                                {
                                    ID1 = String.valueOf(entry.getKey());
                                    break;
                                }
                        }
                    }

                    if ( goOn )
                    {
                        // transliterate the letter and keep only the first latin character
                        firstLetterOfAbbrev = LangUtils.localCharsToLatin(firstLetterOfAbbrev);
                        // Keep only the first Latin character of the transliteration, as in
                        // determineICDTableGroup.
                        if ( firstLetterOfAbbrev.length() > 1 )
                            firstLetterOfAbbrev = String.valueOf(firstLetterOfAbbrev.charAt(0));

                        if ( dbLanguage.toLowerCase().contains("ru") )
                        {
                            if ( ruDbLatinGroups.containsValue(firstLetterOfAbbrev.toUpperCase()) )
                            {
                                for (Map.Entry<Integer, String> entry : ruDbLatinGroups.entrySet())
                                    if ( entry.getValue().equals(firstLetterOfAbbrev.toUpperCase()) )
                                    {
                                        ID1 = String.valueOf(entry.getKey());
                                        break;
                                    }
                            }
                            else
                            {
                                // The "Signs|" group is the last fallback, and "no_data" is stored
                                // if it is absent.
                                queryForFirstLetterID = "SELECT ID1 FROM ICD WHERE NODE_TYPE = 20 AND NODE_NAME = 'Signs|'";
                                cursor = dbHelper.getDatabase().rawQuery(queryForFirstLetterID, null);
                                String signsID = "no_data";
                                while (cursor.moveToNext())
                                {
                                    signsID = String.valueOf(cursor.getInt(cursor.getColumnIndex("ID1")));
                                }

                                // close the cursor
                                cursor.close();
                                ID1 = signsID;
                            }

                        }
                        else
                        {
                            queryForFirstLetterID = "SELECT ID1 FROM ICD WHERE NODE_TYPE = 20 AND NODE_NAME = ?";
                            cursor = dbHelper.getDatabase().rawQuery(queryForFirstLetterID, new String[] {firstLetterOfAbbrev.toUpperCase() + "|"});
                            columnID = "no_data";
                            while (cursor.moveToNext())
                            {
                                columnID = String.valueOf(cursor.getInt(cursor.getColumnIndex("ID1")));
                            }

                            // close the cursor
                            cursor.close();

                            if ( columnID.equals("no_data") )
                            {
                                queryForFirstLetterID = "SELECT ID1 FROM ICD WHERE NODE_TYPE = 20 AND NODE_NAME = 'Signs|'";
                                cursor = dbHelper.getDatabase().rawQuery(queryForFirstLetterID, null);
                                String signsID = "no_data";
                                while (cursor.moveToNext())
                                {
                                    signsID = String.valueOf(cursor.getInt(cursor.getColumnIndex("ID1")));
                                }

                                // close the cursor
                                cursor.close();
                                ID1 = signsID;
                            }
                            else
                                ID1 = columnID;
                        }
                    }
                }
                else
                    ID1 = columnID;
            }

        // if the own DB helper if is not open open it
        if ( !ownAbbrevsDBHelper.isOpen() )
           ownAbbrevsDBHelper.openDatabase();

        // initialize the content object
        ContentValues cv = new ContentValues();
        // fill it
        cv.put("Abbrev", abbrev);
        cv.put("Explanation", explanation);
        cv.put("FirebaseKey", firebaseKey);
        // add ID1 column value
        cv.put("ID1", ID1);
        // insert the pair in the OwnAbbrevs table
        ownAbbrevsDBHelper.getDatabase().insert("OwnAbbrevs", null, cv);

        // Receivers are notified only after the insert. The method returns true whether or not the
        // insert produced a row.
        Intent broadcastIntent = new Intent("eu.ixtetro.NativeMedAbbrev.BBAReceiver");
        broadcastIntent.putExtra("MethodName", "OnOwnPairLocalAdded");
        broadcastIntent.putExtra("FirstParam", true);
        if(applicationContext != null)
            applicationContext.sendBroadcast(broadcastIntent);

        return true;
    }

    /**
     * Adds the Firebase id to the abbreviation-explanation pair in the own DB
     * @param abbrevName - the abbreviation
     * @param explanation - the explanation
     * @param firebaseKey - the Firebase id
     */
    public synchronized void addFirebaseKeyToAbbrevExplanationPair(String abbrevName,
                                                                   String explanation,
                                                                   String firebaseKey)
    {
        // get ID of the new abbreviation-explanation pair
        String tablename = "OwnAbbrevs";
        String[] columnsToReturn = {"ID"};
        String whereclause = "Abbrev = ? AND Explanation = ?";
        String[] selectionArgs = {abbrevName, explanation};
        // -1 marks "not found". Only the first row matching both abbreviation and explanation gets
        // the key.
        int rowID = -1;

        // if the own DB helper if is not open open it
        if ( !ownAbbrevsDBHelper.isOpen() )
            ownAbbrevsDBHelper.openDatabase();

        // execute query, as accumulate the result
        Cursor cursor = ownAbbrevsDBHelper.getDatabase().query( tablename, columnsToReturn, whereclause,
                                                                selectionArgs, null, null, null);
        // extract the data from the cursor
        if ( cursor.moveToNext() )
            rowID = cursor.getInt(cursor.getColumnIndex("ID"));

        // close the cursor
        cursor.close();

        // in case the ID is actually found
        if ( rowID >= 0 )
        {
            // initialize the object
            ContentValues cv = new ContentValues();
            // fill it
            cv.put("FirebaseKey", firebaseKey);
            // update the record
            ownAbbrevsDBHelper.getDatabase().update("OwnAbbrevs", cv, "ID = ?", new String[]{String.valueOf(rowID)});
        }
    }

    public CustomSnackbar getPendingSnackbar()
    {
        if ( !ownAbbrevsDBHelper.isOpen() )
            ownAbbrevsDBHelper.openDatabase();

        CustomSnackbar csToReturn = null;

        // execute query, as accumulate the result
        Cursor cursor = ownAbbrevsDBHelper.getDatabase().rawQuery("SELECT ID, " +
                                                                  "Message, " +
                                                                  "Duration, " +
                                                                  "ValidUntil, " +
                                                                  "GroupID, " +
                                                                  "SnackbarID, " +
                                                                  "ActivityEnum " +
                                                                  "FROM Snackbars ORDER BY ID ASC", null);
        // extract the data from the cursor
        if ( cursor != null )
        {
            // Only the oldest pending snackbar, the one with the lowest ID, is returned. Null
            // means none is pending.
            if ( cursor.moveToNext() )
            {
                csToReturn = new CustomSnackbar(cursor.getString(cursor.getColumnIndex("Message")),
                        cursor.getInt(cursor.getColumnIndex("Duration")),
                        cursor.getLong(cursor.getColumnIndex("ValidUntil")),
                        cursor.getString(cursor.getColumnIndex("GroupID")),
                        cursor.getString(cursor.getColumnIndex("SnackbarID")),
                        ActivitiesEnum.fromInt(cursor.getInt(cursor.getColumnIndex("ActivityEnum"))));
            }

            // close the cursor
            cursor.close();
        }

        // return the new custom snackbar
        return csToReturn;
    }

    public void removePendingSnackbar(CustomSnackbar snackbar)
    {
        if ( !ownAbbrevsDBHelper.isOpen() )
            ownAbbrevsDBHelper.openDatabase();

        // Snackbars are identified by the GroupID and SnackbarID pair, not by the row ID.
        String whereclause = "GroupID = ? AND SnackbarID = ?";
        String[] selectionArgs = {snackbar.getGroupID(), snackbar.getSnackbarID()};
        ownAbbrevsDBHelper.getDatabase().delete("Snackbars", whereclause, selectionArgs);
    }

    /**
     * Upsert keyed by GroupID and SnackbarID. An existing entry keeps its row, and therefore its
     * place in the ID order, while its content is replaced.
     */
    public void addPendingSnackbar(CustomSnackbar snackbar)
    {
        if ( !ownAbbrevsDBHelper.isOpen() )
            ownAbbrevsDBHelper.openDatabase();

        String tablename = "Snackbars";
        String[] columnsToReturn = {"ID"};
        String whereclause = "GroupID = ? AND SnackbarID = ?";
        String[] selectionArgs = {snackbar.getGroupID(), snackbar.getSnackbarID()};

        // execute query, as accumulate the result
        Cursor cursor = ownAbbrevsDBHelper.getDatabase().query( tablename, columnsToReturn, whereclause,
                                                                selectionArgs, null, null, null);

        // extract the data from the cursor
        if ( cursor != null && cursor.moveToNext() )
        {
            // initialize the object
            int ID = cursor.getInt(cursor.getColumnIndex("ID"));
            // The key columns are not rewritten because they already match the lookup.
            ContentValues cv = new ContentValues();

            // fill it
            cv.put("Message", snackbar.getMessage());
            cv.put("Duration", snackbar.getDuration());
            cv.put("ValidUntil", snackbar.getValidUntil());
            cv.put("ActivityEnum", snackbar.getActivityEnum().toInt());

            // update the record
            ownAbbrevsDBHelper.getDatabase().update("Snackbars", cv, "ID = ?", new String[]{String.valueOf(ID)});

            // close the cursor
            cursor.close();
        }
        else
        {
            // initialize the object
            ContentValues cv = new ContentValues();

            // fill it
            cv.put("Message", snackbar.getMessage());
            cv.put("Duration", snackbar.getDuration());
            cv.put("ValidUntil", snackbar.getValidUntil());
            cv.put("GroupID", snackbar.getGroupID());
            cv.put("SnackbarID", snackbar.getSnackbarID());
            cv.put("ActivityEnum", snackbar.getActivityEnum().toInt());

            // New entries get a higher ID, so they are shown after the older pending ones.
            ownAbbrevsDBHelper.getDatabase().insert("Snackbars", null, cv);
        }
    }

    private void syncMainDBWithOwnDB()
    {
    }

    public void exportDB()
    {
        try
        {
            final String inFileName = applicationContext.getDatabasePath(OwnAbbrevsDBHelper.DB_NAME).getPath();
            File dbFile = new File(inFileName);
            FileInputStream fis = new FileInputStream(dbFile);

            String outFileName = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).toString() + "/ownabbrevs_" + dbLanguage.toLowerCase() + ".db";

            // Open the db copy as the output stream
            OutputStream output = new FileOutputStream(outFileName);

            // Transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file. The loop also stops on 0, which a blocking file
            // stream returns only for an empty buffer.
            while ((length = fis.read(buffer)) > 0)
            {
                output.write(buffer, 0, length);
            }

            // Close the streams
            output.flush();
            output.close();
            fis.close();

            // copy the main database
            final String inFileName1 = applicationContext.getDatabasePath("medabbrev_" + dbLanguage.toLowerCase() + ".db").getPath();
            File dbFile1 = new File(inFileName1);
            FileInputStream fis1 = new FileInputStream(dbFile1);

            String outFileName1 = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).toString() + "/medabbrev_" + dbLanguage.toLowerCase() + ".db";

            // Open the db copy as the output stream
            OutputStream output1 = new FileOutputStream(outFileName1);

            // Transfer bytes from the input file to the output file
            byte[] buffer1 = new byte[1024];
            int length1;
            while ((length1 = fis1.read(buffer1)) > 0)
            {
                output1.write(buffer1, 0, length1);
            }

            // Close the streams
            output1.flush();
            output1.close();
            fis1.close();
        }
        catch (Exception e)
        {
            // Any failure, including a missing file or no storage permission, is only logged. A
            // partly written copy may remain.
            e.printStackTrace();
        }
    }

    public static DatabaseHelperStat getDbHelper()
    {
        return dbHelper;
    }
}
