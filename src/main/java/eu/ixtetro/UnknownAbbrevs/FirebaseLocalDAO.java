/*
 * Keeps abbreviations, answers and sync candidates in a local SQLite database, plus three area
 * tables that record merged Begin–End intervals already checked for each of those kinds. Callers
 * build the DAO with a Context and call open() to get the writable database. They then use the
 * add, delete and increment methods to change rows, and the get and count methods to pick the next
 * item to ask about, read node keys, and find the newest timestamps and unchecked gaps. Most
 * methods are synchronized on the instance and wrap each database call in a static lock shared by
 * all instances, while the cursors are read outside that lock. When the database is missing or
 * closed, writes are skipped and reads return 0, an empty string or a fixed marker string.
 */
package eu.ixtetro.UnknownAbbrevs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Holds one helper and the database handle it opens. Because the guard is static, SQL calls from
 * different instances are serialized, but a multi-step method such as addNewAbbrev can still
 * interleave with another instance's calls between its locked sections.
 */
public class FirebaseLocalDAO {

    /**
     * Database file name and schema version; no method in this class reads them.
     */
    static final String DATABASE_NAME = "FirebaseLocalDB.db";
    static final int DATABASE_VERSION = 1;

    /**
     * Created in the constructor; open() asks it for the writable database and close() releases it
     * through it.
     */
    FirebaseLocalHelper dbHelper;
    /**
     * Null until open() runs. Every method that touches SQL first checks that it is non-null and
     * open, so calls made before open() do nothing and return their defaults.
     */
    SQLiteDatabase database;
    /**
     * Static, so one lock is shared by every instance. It guards each read or write of database,
     * while the synchronized methods only order calls made on one object.
     */
    final static Object databaseGuard = new Object();

    /**
     * Abbrevs and SyncCandidates rows both use ID, Name, Locrefnum, NodeKey and Created. Answers
     * rows use the same names, except that no refusal count is written or read for them.
     */
    static final String TABLE_ABBREVS = "Abbrevs";
    static final String COLUMN_ID = "ID";
    static final String COLUMN_NAME = "Name";
    /**
     * The refusal count is written as text: "0" on insert, then parsed and rewritten by the
     * increment methods. The ask-candidate methods read it back with getInt.
     */
    static final String COLUMN_LOCAL_REFUSALS = "Locrefnum";
    static final String COLUMN_FIREBASE_NODE_KEY = "NodeKey";
    static final String COLUMN_CREATED = "Created";

    static final String TABLE_ANSWERS = "Answers";
    static final String TABLE_SYNC_CANDIDATES = "SyncCandidates";

    /**
     * Public so that callers can pass one of them to the two UncheckedArea methods, which take the
     * table name as an argument. Each area row has ID, Begin and End.
     */
    public static final String  TABLE_ABBREVS_AREAS = "AbbrevsAreas",
                                TABLE_ANSWERS_AREAS = "AnswersAreas",
                                TABLE_SYNC_CANDIDATES_AREAS = "SyncCandidatesAreas";
    /**
     * Bounds of a checked area. The save...CheckedArea methods merge a new interval with any
     * stored areas it overlaps, so overlapping rows are replaced by one spanning row.
     */
    static final String COLUMN_BEGIN = "Begin";
    static final String COLUMN_END = "End";

    /**
     * Only builds the helper; no database is opened until open() is called.
     */
    public FirebaseLocalDAO(Context context) {
        dbHelper = new FirebaseLocalHelper(context);
    }

    /**
     * Must run before any other method can read or write. It is declared to throw SQLException
     * when the helper cannot open the database for writing.
     */
    public void open() throws SQLException {

        synchronized (databaseGuard) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Closes through the helper without taking databaseGuard or clearing the field. Methods called
     * afterwards go by the field's isOpen() result.
     */
    public void close() {

        dbHelper.close();
    }

    /**
     * Replaces any Abbrevs row with the same name: it reads matching names, deletes them if found,
     * then inserts a fresh row whose refusal count starts at "0". Example: an existing "XYZ" with
     * Locrefnum "3" comes back with Locrefnum "0" and the new Created and node key.
     */
    public synchronized void addNewAbbrev(String abbrev, String creationTimestamp, String nodeKey) {

        Cursor cursor = null;
        String[] sel = new String[]{COLUMN_NAME};
        String con = COLUMN_NAME + " = ?";
        String[] conArgs = new String[]{abbrev};
        // Stays "" when no row matches or the database is closed, which leaves overridingRecord
        // false.
        String upcover = "";

        boolean overridingRecord = false;

        // The query runs under the guard, but the cursor is read after the guard has been
        // released.
        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.query(TABLE_ABBREVS, sel, con, conArgs, null, null,null);
            }
        }

        // The cursor stays null when the database is closed, so the whole lookup is skipped.
        if(cursor != null) {

            // Keeps the name from the last matching row; any match is enough, because every match
            // equals abbrev.
            while (cursor.moveToNext()) {

                upcover = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
            }

            cursor.close();
        }

        if(upcover != null) { //warunek "upcover != null" jest tutaj zbędny

            // An empty abbrev can never count as a match here, so empty names are inserted without
            // deleting earlier rows that have the same empty name.
            if (!upcover.equals("") && upcover.equals(abbrev)) {

                overridingRecord = true;
            }
        }

        if (overridingRecord) { //istniejacy rekord o tej nazwie zostaje zastapiony

            // deleteAbbrev is synchronized on this same object, and Java monitors are reentrant,
            // so the nested call does not block. It removes every row with this name, not just
            // one.
            deleteAbbrev(abbrev);
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, abbrev);
        values.put(COLUMN_CREATED, creationTimestamp);
        // A replaced record loses its previous refusal count here.
        values.put(COLUMN_LOCAL_REFUSALS, "0");
        values.put(COLUMN_FIREBASE_NODE_KEY, nodeKey);

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                // insert returns -1 on failure and that result is not checked. A failed insert
                // after the delete leaves no row for this name.
                database.insert(TABLE_ABBREVS, null, values);
            }
        }
    }

    /**
     * Runs the same replace-by-name sequence as addNewAbbrev against Answers, but the inserted row
     * carries no refusal count.
     */
    public synchronized void addNewAnswer(String answer, String creationTimestamp, String nodeKey) {

        Cursor cursor = null;
        String[] sel = new String[]{COLUMN_NAME};
        String con = COLUMN_NAME + " = ?";
        String[] conArgs = new String[]{answer};
        String upcover = "";

        boolean overridingRecord = false;

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.query(TABLE_ANSWERS, sel, con, conArgs, null, null, null);
            }
        }

        if(cursor != null) {

            while (cursor.moveToNext()) {

                upcover = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
            }

            cursor.close();
        }

        if(upcover != null) { //warunek "upcover != null" jest tutaj zbędny

            // As in addNewAbbrev, an empty answer is never treated as already present.
            if (!upcover.equals("") && upcover.equals(answer)) {

                overridingRecord = true;
            }
        }

        if (overridingRecord) { //istniejacy rekord o tej nazwie zostaje zastapiony

            // Removes every Answers row with this name before the new one is added.
            deleteAnswer(answer);
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, answer);
        values.put(COLUMN_CREATED, creationTimestamp);
        values.put(COLUMN_FIREBASE_NODE_KEY, nodeKey);

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                database.insert(TABLE_ANSWERS, null, values);
            }
        }
    }

    /**
     * Runs the same replace-by-name sequence against SyncCandidates, resetting the refusal count
     * to "0" as addNewAbbrev does.
     */
    public synchronized void addNewSyncCand(String syncCand, String creationTimestamp, String nodeKey) {

        Cursor cursor = null;
        String[] sel = new String[]{COLUMN_NAME};
        String con = COLUMN_NAME + " = ?";
        String[] conArgs = new String[]{syncCand};
        String upcover = "";

        boolean overridingRecord = false;

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.query(TABLE_SYNC_CANDIDATES, sel, con, conArgs, null, null, null);
            }
        }

        if(cursor != null) {

            while (cursor.moveToNext()) {

                upcover = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
            }

            cursor.close();
        }

        if(upcover != null) { //warunek "upcover != null" jest tutaj zbędny

            if (!upcover.equals("") && upcover.equals(syncCand)) {

                overridingRecord = true;
            }
        }

        if (overridingRecord) { //istniejacy rekord o tej nazwie zostaje zastapiony

            // A re-added candidate starts over with zero refusals once this delete and the insert
            // below both succeed.
            deleteSyncCand(syncCand);
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, syncCand);
        values.put(COLUMN_CREATED, creationTimestamp);
        values.put(COLUMN_LOCAL_REFUSALS, "0");
        values.put(COLUMN_FIREBASE_NODE_KEY, nodeKey);

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                database.insert(TABLE_SYNC_CANDIDATES, null, values);
            }
        }
    }

    /**
     * Deletes all Abbrevs rows whose Name equals the argument. A name that is not present deletes
     * nothing, and a closed database skips the call.
     */
    public synchronized void deleteAbbrev(String abbrev) {

        String con = COLUMN_NAME + " = ?";
        String[] conArgs = new String[]{abbrev};

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                database.delete(TABLE_ABBREVS, con, conArgs);
            }
        }
    }

    /**
     * Deletes all Answers rows with this Name; called by addNewAnswer before it re-inserts.
     */
    public synchronized void deleteAnswer(String answer) {

        String con = COLUMN_NAME + " = ?";
        String[] conArgs = new String[]{answer};

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                database.delete(TABLE_ANSWERS, con, conArgs);
            }
        }
    }

    /**
     * Deletes all SyncCandidates rows with this Name; called by addNewSyncCand before it
     * re-inserts.
     */
    public synchronized void deleteSyncCand(String syncCand) {

        String con = COLUMN_NAME + " = ?";
        String[] conArgs = new String[]{syncCand};

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                database.delete(TABLE_SYNC_CANDIDATES, con, conArgs);
            }
        }
    }

    /**
     * Read-modify-write of the refusal count: it reads Locrefnum for the name, parses it, adds one
     * and writes it back as text to every row with that name. Example: a stored "2" becomes "3".
     */
    public synchronized void incrementAbbrevRefusals(String abbrev) {

        Cursor cursor = null;
        String[] sel = new String[]{COLUMN_LOCAL_REFUSALS};
        String con = COLUMN_NAME + " = ?";
        String[] conArgs = new String[]{abbrev};
        String count = "";

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.query(TABLE_ABBREVS, sel, con, conArgs, null, null, null);
            }
        }

        if(cursor != null) {

            while (cursor.moveToNext()) {

                count = cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_REFUSALS));
            }

            cursor.close();
        }

        // Empty means no row matched or the database was closed, so nothing is updated. An unknown
        // name is silently ignored.
        if(count.equals("")) {

            return;
        }

        ContentValues values = new ContentValues();
        // Integer.valueOf throws NumberFormatException if the stored text is not a decimal
        // integer.
        values.put(COLUMN_LOCAL_REFUSALS, String.valueOf(Integer.valueOf(count) + 1));

        String con1 = COLUMN_NAME + " = ?";
        String[] conArgs1 = new String[]{abbrev};

        // The guard was released between the read and this update. Only the instance monitor keeps
        // calls on this object apart; another instance can change the count in between.
        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                database.update(TABLE_ABBREVS, values, con1, conArgs1);
            }
        }
    }

    /**
     * Same read, parse, add one and write-back as incrementAbbrevRefusals, applied to
     * SyncCandidates. Example: "0" becomes "1".
     */
    public synchronized void incrementSyncCandRefusals(String syncCand) {

        Cursor cursor = null;
        String[] sel = new String[]{COLUMN_LOCAL_REFUSALS};
        String con = COLUMN_NAME + " = ?";
        String[] conArgs = new String[]{syncCand};
        String count = "";

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.query(TABLE_SYNC_CANDIDATES, sel, con, conArgs, null, null,null);
            }
        }

        if(cursor != null) {

            while (cursor.moveToNext()) {

                count = cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_REFUSALS));
            }

            cursor.close();
        }

        if(count.equals("")) {

            return;
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_LOCAL_REFUSALS, String.valueOf(Integer.valueOf(count) + 1));

        String con1 = COLUMN_NAME + " = ?";
        String[] conArgs1 = new String[]{syncCand};

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                database.update(TABLE_SYNC_CANDIDATES, values, con1, conArgs1);
            }
        }
    }

    public synchronized void updateTimestamp(String abbrevName, String currentTimestamp, String currentRefNum) {

    }

    /**
     * Counts Answers rows with DatabaseUtils.queryNumEntries. When the database is closed the
     * marker survives and 0 is returned, the same result as an empty table.
     */
    public synchronized int getAnswersCount() {

        int result = 0;
        // The marker can never equal the decimal text of a count, so it shows only whether the
        // query ran.
        String count = "kfj&64H83)8&32#*,9*7"; //znacznik braku wartosci

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                count = String.valueOf(DatabaseUtils.queryNumEntries(database, TABLE_ANSWERS));
            }
        }

        if(!count.equals("kfj&64H83)8&32#*,9*7")) {

            // The long count goes to text and back to int; a count above Integer.MAX_VALUE would
            // make Integer.valueOf throw.
            result = Integer.valueOf(count);
        }

        return result;
    }

    /**
     * Counts SyncCandidates rows the same way, returning 0 for an empty table or a closed
     * database.
     */
    public synchronized int getSyncCandCount() {

        int result = 0;
        String count = "kfj&64H83)8&32#*,9*7"; //znacznik braku wartosci

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                count = String.valueOf(DatabaseUtils.queryNumEntries(database, TABLE_SYNC_CANDIDATES));
            }
        }

        if(!count.equals("kfj&64H83)8&32#*,9*7")) {

            result = Integer.valueOf(count);
        }

        return result;
    }

    /**
     * Counts Abbrevs rows whose Locrefnum equals "0", that is, rows not refused since they were
     * added or replaced. The "0" is bound as a string argument.
     */
    public synchronized int countNotSeenAbbrevs() {

        int result = 0;
        String count = "qr$we8&83#7@8"; //znacznik braku wartosci
        String con = COLUMN_LOCAL_REFUSALS + " = ?";
        String[] conArgs = new String[]{"0"};

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                count = String.valueOf(DatabaseUtils.queryNumEntries(database, TABLE_ABBREVS, con, conArgs));
            }
        }

        // If the query did not run, the count keeps a marker and 0 is returned.
        if(!count.equals("qr$we8&83#7@8") && !count.equals("kfj&64H83)8&32#*,9*7")) {

            result = Integer.valueOf(count);
        }

        return result;
    }

    /**
     * Picks the abbreviation to ask about next: it first finds the smallest refusal count, then
     * returns the row with that count and the latest Created value. Example: rows A(0, Created
     * 100), B(2, 300) and C(0, 200) give a minimum of 0 and then C.
     */
    public synchronized String getAbbrevAskCandidate() {

        String result = "kfj&64H83)8&32#*,9*7";

        Cursor cursor = null;
        // -1 means no row was read, which makes the method return the marker.
        int count = -1;
        int umarker = 0;
        String query1 = "SELECT " + COLUMN_LOCAL_REFUSALS + " FROM " + TABLE_ABBREVS + " ORDER BY " + COLUMN_LOCAL_REFUSALS + " ASC";

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.rawQuery(query1, null);
            }
        }

        if(cursor != null) {

            // moveToNext runs before umarker is tested, so the loop reads exactly the first row,
            // the minimum, and then stops.
            while (cursor.moveToNext() && umarker == 0) {

                count = cursor.getInt(cursor.getColumnIndex(COLUMN_LOCAL_REFUSALS));
                umarker++;
            }

            cursor.close();
        }

        // Debug log of the minimum found; it shows -1 when the table is empty or the database is
        // closed.
        Log.d("Problem44", "Najmniejsza ustalona liczba odrzucen " + count);

        if(count >= 0) {

            umarker = 0;
            // count is an int, so concatenating it puts a plain numeric literal in the WHERE
            // clause. Rows that tie on Created come back in whatever order SQLite returns them.
            String query2 = "SELECT " + COLUMN_NAME + " FROM " + TABLE_ABBREVS + " WHERE " + COLUMN_LOCAL_REFUSALS + " = " + String.valueOf(count) + " ORDER BY " + COLUMN_CREATED + " DESC";

            synchronized (databaseGuard) {

                if(database != null && database.isOpen()) {

                    cursor = database.rawQuery(query2, null);
                }
            }

            if(cursor != null) {

                // Reads only the first row, the newest among the least-refused.
                while (cursor.moveToNext() && umarker == 0) {

                    result = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
                    umarker++;
                }

                cursor.close();
            }
        }

        else {

            result = "kfj&64H83)8&32#*,9*7";
        }

        return result;
    }

    /**
     * Answers have no refusal count, so the candidate is simply the answer with the latest Created
     * value, or the marker when the table is empty or the database is closed.
     */
    public synchronized String getAnswerAskCandidate() {

        String result = "kfj&64H83)8&32#*,9*7";

        Cursor cursor = null;
        int umarker = 0;
        String query2 = "SELECT " + COLUMN_NAME + " FROM " + TABLE_ANSWERS + " ORDER BY " + COLUMN_CREATED + " DESC";

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.rawQuery(query2, null);
            }
        }

        if(cursor != null) {

            while (cursor.moveToNext() && umarker == 0) {

                result = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
                umarker++;
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Same two-step choice as getAbbrevAskCandidate, applied to SyncCandidates and without the
     * debug log: lowest refusal count first, then latest Created.
     */
    public synchronized String getSyncCandAskCandidate() {

        String result = "kfj&64H83)8&32#*,9*7";

        Cursor cursor = null;
        int count = -1;
        int umarker = 0;
        String query1 = "SELECT " + COLUMN_LOCAL_REFUSALS + " FROM " + TABLE_SYNC_CANDIDATES + " ORDER BY " + COLUMN_LOCAL_REFUSALS + " ASC";

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.rawQuery(query1, null);
            }
        }

        if(cursor != null) {

            while (cursor.moveToNext() && umarker == 0) {

                count = cursor.getInt(cursor.getColumnIndex(COLUMN_LOCAL_REFUSALS));
                umarker++;
            }

            cursor.close();
        }

        // A count of -1 means the first query read no row, so the marker is returned without a
        // second query.
        if(count >= 0) {

            umarker = 0;
            String query2 = "SELECT " + COLUMN_NAME + " FROM " + TABLE_SYNC_CANDIDATES + " WHERE " + COLUMN_LOCAL_REFUSALS + " = " + String.valueOf(count) + " ORDER BY " + COLUMN_CREATED + " DESC";

            synchronized (databaseGuard) {

                if(database != null && database.isOpen()) {

                    cursor = database.rawQuery(query2, null);
                }
            }

            if(cursor != null) {

                while (cursor.moveToNext() && umarker == 0) {

                    result = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
                    umarker++;
                }

                cursor.close();
            }
        }

        else {

            result = "kfj&64H83)8&32#*,9*7";
        }

        return result;
    }

    /**
     * Returns the NodeKey of the last row whose Name matches, or the marker when none does.
     * addNewAbbrev deletes same-named rows before inserting, so the rows it adds do not duplicate
     * a non-empty name.
     */
    public synchronized String getAbbrevNodeKey(String abbrev) {

        Cursor cursor = null;
        String[] sel = new String[]{COLUMN_FIREBASE_NODE_KEY};
        String con = COLUMN_NAME + " = ?";
        String[] conArgs = new String[]{abbrev};
        String upcover = "kfj&64H83)8&32#*,9*7";

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.query(TABLE_ABBREVS, sel, con, conArgs, null, null, null);
            }
        }

        if(cursor != null) {

            while (cursor.moveToNext()) {

                upcover = cursor.getString(cursor.getColumnIndex(COLUMN_FIREBASE_NODE_KEY));
            }

            cursor.close();
        }

        return upcover;
    }

    /**
     * Returns the NodeKey stored for this answer, or the marker when no row matches or the
     * database is closed.
     */
    public synchronized String getAnswerNodeKey(String answer) {

        Cursor cursor = null;
        String[] sel = new String[]{COLUMN_FIREBASE_NODE_KEY};
        String con = COLUMN_NAME + " = ?";
        String[] conArgs = new String[]{answer};
        String upcover = "kfj&64H83)8&32#*,9*7";

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.query(TABLE_ANSWERS, sel, con, conArgs, null, null, null);
            }
        }

        if(cursor != null) {

            while (cursor.moveToNext()) {

                upcover = cursor.getString(cursor.getColumnIndex(COLUMN_FIREBASE_NODE_KEY));
            }

            cursor.close();
        }

        return upcover;
    }

    /**
     * Returns the NodeKey stored for this sync candidate, or the marker when no row matches or the
     * database is closed.
     */
    public synchronized String getSyncCandNodeKey(String syncCand) {

        Cursor cursor = null;
        String[] sel = new String[]{COLUMN_FIREBASE_NODE_KEY};
        String con = COLUMN_NAME + " = ?";
        String[] conArgs = new String[]{syncCand};
        String upcover = "kfj&64H83)8&32#*,9*7";

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.query(TABLE_SYNC_CANDIDATES, sel, con, conArgs, null, null, null);
            }
        }

        if(cursor != null) {

            while (cursor.moveToNext()) {

                upcover = cursor.getString(cursor.getColumnIndex(COLUMN_FIREBASE_NODE_KEY));
            }

            cursor.close();
        }

        return  upcover;
    }

    /**
     * Returns the largest Created value by sorting in descending order and reading one row. The
     * marker means the table is empty or the database is closed. The order follows SQLite's
     * sorting for whatever type the column holds.
     */
    public synchronized String getNewestAbbrevTimestamp() {

        String result = "kfj&64H83)8&32#*,9*7";

        Cursor cursor = null;
        int umarker = 0;
        String query = "SELECT " + COLUMN_CREATED + " FROM " + TABLE_ABBREVS + " ORDER BY " + COLUMN_CREATED + " DESC";

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.rawQuery(query, null);
            }
        }

        if(cursor != null) {

            while (cursor.moveToNext() && umarker == 0) {

                result = cursor.getString(cursor.getColumnIndex(COLUMN_CREATED));
                umarker++;
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Same newest-Created lookup, applied to Answers.
     */
    public synchronized String getNewestAnswerTimestamp() {

        String result = "kfj&64H83)8&32#*,9*7";

        Cursor cursor = null;
        int umarker = 0;
        String query = "SELECT " + COLUMN_CREATED + " FROM " + TABLE_ANSWERS + " ORDER BY " + COLUMN_CREATED + " DESC";

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.rawQuery(query, null);
            }
        }

        if(cursor != null) {

            while (cursor.moveToNext() && umarker == 0) {

                result = cursor.getString(cursor.getColumnIndex(COLUMN_CREATED));
                umarker++;
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Same newest-Created lookup, applied to SyncCandidates.
     */
    public synchronized String getNewestSyncCandTimestamp() {

        String result = "kfj&64H83)8&32#*,9*7";

        Cursor cursor = null;
        int umarker = 0;
        String query = "SELECT " + COLUMN_CREATED + " FROM " + TABLE_SYNC_CANDIDATES + " ORDER BY " + COLUMN_CREATED + " DESC";

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.rawQuery(query, null);
            }
        }

        if(cursor != null) {

            while (cursor.moveToNext() && umarker == 0) {

                result = cursor.getString(cursor.getColumnIndex(COLUMN_CREATED));
                umarker++;
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Returns the largest End over all Abbrevs areas, the furthest point any checked interval
     * reaches, or the marker when no area is stored.
     */
    public synchronized String getEndOfAbbrevsCheckedArea() {

        Cursor cursor = null;
        String result = "kfj&64H83)8&32#*,9*7";
        int umarker = 0;
        String query = "SELECT " + COLUMN_END + " FROM " + TABLE_ABBREVS_AREAS + " ORDER BY " + COLUMN_END + " DESC";

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.rawQuery(query, null);
            }
        }

        if(cursor != null) {

            while (cursor.moveToNext() && umarker == 0) {

                result = cursor.getString(cursor.getColumnIndex(COLUMN_END));
                umarker++;
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Returns the largest End stored in AnswersAreas, or the marker when the table is empty.
     */
    public synchronized String getEndOfAnswersCheckedArea() {

        Cursor cursor = null;
        String result = "kfj&64H83)8&32#*,9*7";
        int umarker = 0;
        String query = "SELECT " + COLUMN_END + " FROM " + TABLE_ANSWERS_AREAS + " ORDER BY " + COLUMN_END + " DESC";

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.rawQuery(query, null);
            }
        }

        if(cursor != null) {

            while (cursor.moveToNext() && umarker == 0) {

                result = cursor.getString(cursor.getColumnIndex(COLUMN_END));
                umarker++;
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Returns the largest End stored in SyncCandidatesAreas, or the marker when the table is
     * empty.
     */
    public synchronized String getEndOfSyncCandCheckedArea() {

        Cursor cursor = null;
        String result = "kfj&64H83)8&32#*,9*7";
        int umarker = 0;
        String query = "SELECT " + COLUMN_END + " FROM " + TABLE_SYNC_CANDIDATES_AREAS + " ORDER BY " + COLUMN_END + " DESC";

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.rawQuery(query, null);
            }
        }

        if(cursor != null) {

            while (cursor.moveToNext() && umarker == 0) {

                result = cursor.getString(cursor.getColumnIndex(COLUMN_END));
                umarker++;
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Finds the End of the area just before the newest one, so the span from that End to the
     * newest area's Begin is the latest unchecked gap. table must name an area table with ID,
     * Begin and End columns, and it is concatenated into the SQL as given. Example: areas [10,20],
     * [30,40] and [50,60] give a largest Begin of 50 and Ends below it of 20 and 40, so the result
     * is 40 and the gap 40..50 is unchecked.
     */
    public synchronized String getOldestTimestampOfNewestUncheckedArea(String table) {

        Cursor cursor = null;
        String subQuery0 = "SELECT " + COLUMN_ID + ", " + COLUMN_BEGIN + " FROM " + table + " ORDER BY " + COLUMN_BEGIN + " ASC";
        String oldest = "kfj&64H83)8&32#*,9*7";
        String result = "kfj&64H83)8&32#*,9*7";

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.rawQuery(subQuery0, null);
            }
        }

        if(cursor != null) {

            // Rows come in ascending Begin order and each one overwrites oldest, so it ends up
            // holding the largest Begin, not the smallest.
            while (cursor.moveToNext()) {

                oldest = cursor.getString(cursor.getColumnIndex(COLUMN_BEGIN));
            }

            cursor.close();
        }

        // The marker means the table was empty or the database was closed; the result then stays
        // the marker.
        if(!oldest.equals("kfj&64H83)8&32#*,9*7")) {

            // Selects the IDs of areas that end strictly before the newest Begin; the value read
            // from the table is placed into the SQL as a literal.
            String subQuery1 = "SELECT " + COLUMN_ID + " FROM " + table + " WHERE " + COLUMN_END + " < " + oldest;
            String subQuery2 = "SELECT MAX(" + COLUMN_END + ") AS " + COLUMN_END + " FROM " + table + " WHERE " + COLUMN_ID + " IN (" + subQuery1 + ") GROUP BY " + COLUMN_ID;
            // Reads the largest such End. With only one area, or with no area ending before the
            // newest Begin, the marker is returned.
            String subQuery3 = "SELECT " + COLUMN_END + " FROM " + table + " WHERE " + COLUMN_ID + " IN (" + subQuery1 + ") ORDER BY " + COLUMN_END + " DESC";
            int umarker = 0;

            synchronized (databaseGuard) {

                if(database != null && database.isOpen()) {

                    cursor = database.rawQuery(subQuery3, null);
                }
            }

            if(cursor != null) {

                while (cursor.moveToNext() && umarker == 0) {

                    result = cursor.getString(cursor.getColumnIndex(COLUMN_END));
                    umarker++;
                }

                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns the largest Begin in the given area table, the point where the latest unchecked gap
     * ends, or the marker when the table is empty or the database is closed.
     */
    public synchronized String getNewestTimestampOfNewestUncheckedArea(String table) {

        Cursor cursor = null;
        String subQuery0 = "SELECT " + COLUMN_ID + ", " + COLUMN_BEGIN + " FROM " + table + " ORDER BY " + COLUMN_BEGIN + " ASC";
        String newest = "kfj&64H83)8&32#*,9*7";
        String result = "kfj&64H83)8&32#*,9*7";

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.rawQuery(subQuery0, null);
            }
        }

        if(cursor != null) {

            // Ascending order with each row overwriting newest leaves the largest Begin in it.
            while (cursor.moveToNext()) {

                newest = cursor.getString(cursor.getColumnIndex(COLUMN_BEGIN));
            }

            cursor.close();
        }

        if(!newest.equals("kfj&64H83)8&32#*,9*7")) {

            String subQuery1 = "SELECT " + COLUMN_ID + " FROM " + table + " WHERE " + COLUMN_END + " < " + newest;
            String subQuery2 = "SELECT MAX(" + COLUMN_END + ") AS " + COLUMN_END + " FROM " + table + " WHERE " + COLUMN_ID + " IN (" + subQuery1 + ") GROUP BY " + COLUMN_ID;
            String subQuery3 = "SELECT " + COLUMN_END + " FROM " + table + " WHERE " + COLUMN_ID + " IN (" + subQuery1 + ") ORDER BY " + COLUMN_END + " DESC";
            int umarker = 0;

            synchronized (databaseGuard) {

                if(database != null && database.isOpen()) {

                    cursor = database.rawQuery(subQuery3, null);
                }
            }

            if(cursor != null) {

                while (cursor.moveToNext() && umarker == 0) {

                    cursor.getString(cursor.getColumnIndex(COLUMN_END));
                    umarker++;
                }

                cursor.close();
            }
        }

        // The value returned is the largest Begin from the first query.
        result = newest;
        return result;
    }

    /**
     * Merges the checked interval [begin, end] into AbbrevsAreas. It does nothing if a stored area
     * already covers the interval. Otherwise it removes every area the interval covers or touches
     * at either end and inserts one row spanning their union. Example: with [10,20], [30,40] and
     * [50,60] stored, saving (15,55) deletes all three and inserts [10,60].
     */
    public synchronized void saveAbbrevsCheckedArea(String begin, String end) {

        boolean overridingAreas = false;

        Cursor cursor = null;
        String[] sel = new String[]{COLUMN_ID, COLUMN_BEGIN};
        // Matches rows with Begin <= begin and end <= End, that is, an area that fully contains
        // the new interval.
        String con = "(? >= " + COLUMN_BEGIN + ") AND (? <= " + COLUMN_END + ")";
        String[] conArgs = new String[]{begin, end};

        String idBegin = "kfj&64H83)8&32#*,9*7";
        String beginBegin = "kfj&64H83)8&32#*,9*7";
        String idEnd = "kfj&64H83)8&32#*,9*7";
        String endEnd = "kfj&64H83)8&32#*,9*7";

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.query(TABLE_ABBREVS_AREAS, sel, con, conArgs, null, null, null);
            }
        }

        if(cursor != null) {

            // Any row means the interval is already covered, so nothing changes.
            while (cursor.moveToNext()) {

                overridingAreas = true;
            }

            cursor.close();
        }

        if (!overridingAreas) {

            String[] sel1 = new String[]{COLUMN_ID, COLUMN_BEGIN};
            String con1 = "(? >= " + COLUMN_BEGIN + ") AND (? <= " + COLUMN_END + ")";
            // Both placeholders get begin, so this finds an area containing the new interval's
            // start. Its ID and Begin are kept so the merged row can extend to the left.
            String[] conArgs1 = new String[]{begin, begin};

            synchronized (databaseGuard) {

                if(database != null && database.isOpen()) {

                    cursor = database.query(TABLE_ABBREVS_AREAS, sel1, con1, conArgs1, null, null, null);
                }
            }

            if(cursor != null) {

                // If several areas contained begin, only the last row read is kept.
                while (cursor.moveToNext()) {

                    idBegin = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                    beginBegin = cursor.getString(cursor.getColumnIndex(COLUMN_BEGIN));
                }

                cursor.close();
            }

            String[] sel2 = new String[]{COLUMN_ID, COLUMN_END};
            String con2 = "(? >= " + COLUMN_BEGIN + ") AND (? <= " + COLUMN_END + ")";
            // Same containment test for end; the End of the area found lets the merged row extend
            // to the right.
            String[] conArgs2 = new String[]{end, end};

            synchronized (databaseGuard) {

                if(database != null && database.isOpen()) {

                    cursor = database.query(TABLE_ABBREVS_AREAS, sel2, con2, conArgs2, null, null, null);
                }
            }

            if(cursor != null) {

                while (cursor.moveToNext()) {

                    idEnd = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                    endEnd = cursor.getString(cursor.getColumnIndex(COLUMN_END));
                }

                cursor.close();
            }


            if(!endEnd.equals("kfj&64H83)8&32#*,9*7") && !idEnd.equals("kfj&64H83)8&32#*,9*7")) {

            }

            // Removes areas lying wholly inside [begin, end]. Areas that overlap only one edge
            // survive this step and are handled next.
            String con3 = "(? <= " + COLUMN_BEGIN + ") AND (" + COLUMN_END + " <= ?)";
            String[] conArgs3 = new String[]{begin, end};

            synchronized (databaseGuard) {

                if(database != null && database.isOpen()) {

                    database.delete(TABLE_ABBREVS_AREAS, con3, conArgs3);
                }
            }

            // idBegin and idEnd can be equal only when both are still the marker, because one area
            // containing both ends would have matched the first query and skipped this block. So
            // this deletes the edge-overlapping areas whenever at least one was found.
            if(!idBegin.equals(idEnd)) {

                String con5 = "(" + COLUMN_ID + " = ?) OR (" + COLUMN_ID + " = ?)";
                String[] conArgs5 = new String[]{idBegin, idEnd};

                synchronized (databaseGuard) {

                    if(database != null && database.isOpen()) {

                        database.delete(TABLE_ABBREVS_AREAS, con5, conArgs5);
                    }
                }
            }

            ContentValues values = new ContentValues();

            // Edge areas widen the new row: its End is the containing area's End when end fell
            // inside one, and end itself otherwise. In the example, 55 lies in [50,60], so End
            // becomes 60.
            if(!endEnd.equals("kfj&64H83)8&32#*,9*7") && !idEnd.equals("kfj&64H83)8&32#*,9*7")) {

                values.put(COLUMN_END, endEnd);
            }

            else {

                values.put(COLUMN_END, end);
            }

            // Likewise, begin 15 lies in [10,20], so Begin becomes 10.
            if(!beginBegin.equals("kfj&64H83)8&32#*,9*7") && !idBegin.equals("kfj&64H83)8&32#*,9*7")) {

                values.put(COLUMN_BEGIN, beginBegin);
            }

            else {

                values.put(COLUMN_BEGIN, begin);
            }

            synchronized (databaseGuard) {

                if(database != null && database.isOpen()) {

                    // Inserted after the deletes, so the table ends with one row covering the
                    // merged span.
                    database.insert(TABLE_ABBREVS_AREAS, null, values);
                }
            }
        }
    }

    /**
     * Same merge as saveAbbrevsCheckedArea, applied to AnswersAreas. Example of the no-op case:
     * with [10,60] stored, saving (20,30) matches the containment query and nothing is written.
     */
    public synchronized void saveAnswersCheckedArea(String begin, String end) {

        boolean overridingAreas = false;

        Cursor cursor = null;
        String[] sel = new String[]{COLUMN_ID, COLUMN_BEGIN};
        String con = "(? >= " + COLUMN_BEGIN + ") AND (? <= " + COLUMN_END + ")";
        String[] conArgs = new String[]{begin, end};

        String idBegin = "kfj&64H83)8&32#*,9*7";
        String beginBegin = "kfj&64H83)8&32#*,9*7";
        String idEnd = "kfj&64H83)8&32#*,9*7";
        String endEnd = "kfj&64H83)8&32#*,9*7";

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.query(TABLE_ANSWERS_AREAS, sel, con, conArgs, null, null, null);
            }
        }

        if(cursor != null) {

            while (cursor.moveToNext()) {

                overridingAreas = true;
            }

            cursor.close();
        }

        if (!overridingAreas) {

            String[] sel1 = new String[]{COLUMN_ID, COLUMN_BEGIN};
            String con1 = "(? >= " + COLUMN_BEGIN + ") AND (? <= " + COLUMN_END + ")";
            String[] conArgs1 = new String[]{begin, begin};

            synchronized (databaseGuard) {

                if(database != null && database.isOpen()) {

                    cursor = database.query(TABLE_ANSWERS_AREAS, sel1, con1, conArgs1, null, null, null);
                }
            }

            if(cursor != null) {

                while (cursor.moveToNext()) {

                    idBegin = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                    beginBegin = cursor.getString(cursor.getColumnIndex(COLUMN_BEGIN));
                }

                cursor.close();
            }

            String[] sel2 = new String[]{COLUMN_ID, COLUMN_END};
            String con2 = "(? >= " + COLUMN_BEGIN + ") AND (? <= " + COLUMN_END + ")";
            String[] conArgs2 = new String[]{end, end};

            synchronized (databaseGuard) {

                if(database != null && database.isOpen()) {

                    cursor = database.query(TABLE_ANSWERS_AREAS, sel2, con2, conArgs2, null, null, null);
                }
            }

            if(cursor != null) {

                while (cursor.moveToNext()) {

                    idEnd = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                    endEnd = cursor.getString(cursor.getColumnIndex(COLUMN_END));
                }

                cursor.close();
            }


            if(!endEnd.equals("kfj&64H83)8&32#*,9*7") && !idEnd.equals("kfj&64H83)8&32#*,9*7")) {

            }

            String con3 = "(? <= " + COLUMN_BEGIN + ") AND (" + COLUMN_END + " <= ?)";
            String[] conArgs3 = new String[]{begin, end};

            synchronized (databaseGuard) {

                if(database != null && database.isOpen()) {

                    database.delete(TABLE_ANSWERS_AREAS, con3, conArgs3);
                }
            }

            // Deletes the one or two areas that held begin or end, since their span is folded into
            // the row inserted below.
            if(!idBegin.equals(idEnd)) {

                String con5 = "(" + COLUMN_ID + " = ?) OR (" + COLUMN_ID + " = ?)";
                String[] conArgs5 = new String[]{idBegin, idEnd};

                synchronized (databaseGuard) {

                    if(database != null && database.isOpen()) {

                        database.delete(TABLE_ANSWERS_AREAS, con5, conArgs5);
                    }
                }
            }

            ContentValues values = new ContentValues();

            if(!endEnd.equals("kfj&64H83)8&32#*,9*7") && !idEnd.equals("kfj&64H83)8&32#*,9*7")) {

                values.put(COLUMN_END, endEnd);
            }

            else {

                values.put(COLUMN_END, end);
            }

            if(!beginBegin.equals("kfj&64H83)8&32#*,9*7") && !idBegin.equals("kfj&64H83)8&32#*,9*7")) {

                values.put(COLUMN_BEGIN, beginBegin);
            }

            else {

                values.put(COLUMN_BEGIN, begin);
            }

            synchronized (databaseGuard) {

                if(database != null && database.isOpen()) {

                    database.insert(TABLE_ANSWERS_AREAS, null, values);
                }
            }
        }
    }

    /**
     * Same merge, applied to SyncCandidatesAreas. Example with no overlap: saving (70,80) when no
     * area touches it finds no edge areas, deletes nothing and inserts [70,80] as given.
     */
    public synchronized void saveSyncCandidatesCheckedArea(String begin, String end) {

        boolean overridingAreas = false;

        Cursor cursor = null;
        String[] sel = new String[]{COLUMN_ID, COLUMN_BEGIN};
        String con = "(? >= " + COLUMN_BEGIN + ") AND (? <= " + COLUMN_END + ")";
        String[] conArgs = new String[]{begin, end};

        String idBegin = "kfj&64H83)8&32#*,9*7";
        String beginBegin = "kfj&64H83)8&32#*,9*7";
        String idEnd = "kfj&64H83)8&32#*,9*7";
        String endEnd = "kfj&64H83)8&32#*,9*7";

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.query(TABLE_SYNC_CANDIDATES_AREAS, sel, con, conArgs, null, null, null);
            }
        }

        if(cursor != null) {

            while (cursor.moveToNext()) {

                overridingAreas = true;
            }

            cursor.close();
        }

        if (!overridingAreas) {

            String[] sel1 = new String[]{COLUMN_ID, COLUMN_BEGIN};
            String con1 = "(? >= " + COLUMN_BEGIN + ") AND (? <= " + COLUMN_END + ")";
            String[] conArgs1 = new String[]{begin, begin};

            synchronized (databaseGuard) {

                if(database != null && database.isOpen()) {

                    cursor = database.query(TABLE_SYNC_CANDIDATES_AREAS, sel1, con1, conArgs1, null, null, null);
                }
            }

            if(cursor != null) {

                while (cursor.moveToNext()) {

                    idBegin = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                    beginBegin = cursor.getString(cursor.getColumnIndex(COLUMN_BEGIN));
                }

                cursor.close();
            }

            String[] sel2 = new String[]{COLUMN_ID, COLUMN_END};
            String con2 = "(? >= " + COLUMN_BEGIN + ") AND (? <= " + COLUMN_END + ")";
            String[] conArgs2 = new String[]{end, end};

            synchronized (databaseGuard) {

                if(database != null && database.isOpen()) {

                    cursor = database.query(TABLE_SYNC_CANDIDATES_AREAS, sel2, con2, conArgs2, null, null, null);
                }
            }

            if(cursor != null) {

                while (cursor.moveToNext()) {

                    idEnd = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                    endEnd = cursor.getString(cursor.getColumnIndex(COLUMN_END));
                }

                cursor.close();
            }


            if(!endEnd.equals("kfj&64H83)8&32#*,9*7") && !idEnd.equals("kfj&64H83)8&32#*,9*7")) {

            }

            String con3 = "(? <= " + COLUMN_BEGIN + ") AND (" + COLUMN_END + " <= ?)";
            String[] conArgs3 = new String[]{begin, end};

            synchronized (databaseGuard) {

                if(database != null && database.isOpen()) {

                    database.delete(TABLE_SYNC_CANDIDATES_AREAS, con3, conArgs3);
                }
            }

            // When neither edge fell inside an area both IDs are the marker, so this delete is
            // skipped.
            if(!idBegin.equals(idEnd)) {

                String con5 = "(" + COLUMN_ID + " = ?) OR (" + COLUMN_ID + " = ?)";
                String[] conArgs5 = new String[]{idBegin, idEnd};

                synchronized (databaseGuard) {

                    if(database != null && database.isOpen()) {

                        database.delete(TABLE_SYNC_CANDIDATES_AREAS, con5, conArgs5);
                    }
                }
            }

            ContentValues values = new ContentValues();

            if(!endEnd.equals("kfj&64H83)8&32#*,9*7") && !idEnd.equals("kfj&64H83)8&32#*,9*7")) {

                values.put(COLUMN_END, endEnd);
            }

            else {

                values.put(COLUMN_END, end);
            }

            if(!beginBegin.equals("kfj&64H83)8&32#*,9*7") && !idBegin.equals("kfj&64H83)8&32#*,9*7")) {

                values.put(COLUMN_BEGIN, beginBegin);
            }

            else {

                values.put(COLUMN_BEGIN, begin);
            }

            synchronized (databaseGuard) {

                if(database != null && database.isOpen()) {

                    database.insert(TABLE_SYNC_CANDIDATES_AREAS, null, values);
                }
            }
        }
    }

    /**
     * Inserts [begin, end] as it is, with no containment check or merging, so overlapping or
     * duplicate areas can result. saveAbbrevsCheckedArea is the variant that merges.
     */
    public synchronized void saveAbbrevsAreas(String begin, String end) {

        ContentValues values = new ContentValues();
        values.put(COLUMN_END, end);
        values.put(COLUMN_BEGIN, begin);

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                database.insert(TABLE_ABBREVS_AREAS, null, values);
            }
        }
    }

    /**
     * Debug dump that logs every Abbrevs row in ID order under the tag Problem43. It writes an
     * empty-table line or a header first and a separator last, returns nothing and changes no
     * data.
     */
    public synchronized void readAbbrevsTable() {

        Cursor cursor = null;
        String query = "SELECT " + COLUMN_ID + ", " + COLUMN_NAME + ", " + COLUMN_CREATED + ", " + COLUMN_LOCAL_REFUSALS + ", " + COLUMN_FIREBASE_NODE_KEY + " FROM " + TABLE_ABBREVS + " ORDER BY " + COLUMN_ID;

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.rawQuery(query, null);
            }
        }

        if(cursor != null) {

            // getCount() forces the cursor to count its rows before the loop; a closed database
            // skips the whole dump, with no log line at all.
            if(cursor.getCount() <= 0) {

                Log.d("Problem43", "Tabela " + TABLE_ABBREVS + " jest pusta");
            }

            else {

                Log.d("Problem43", "Zawartosc tabeli " + TABLE_ABBREVS + ":\n");
            }

            while (cursor.moveToNext()) {

                Log.d("Problem43", "ID: " + cursor.getInt(cursor.getColumnIndex(COLUMN_ID)) + ", " + COLUMN_NAME + ": " + cursor.getString(cursor.getColumnIndex(COLUMN_NAME)) + ", " + COLUMN_CREATED + ": " + cursor.getLong(cursor.getColumnIndex(COLUMN_CREATED)) + ", RefNum: " + cursor.getInt(cursor.getColumnIndex(COLUMN_LOCAL_REFUSALS)) + ", " + COLUMN_FIREBASE_NODE_KEY + ": " + cursor.getString(cursor.getColumnIndex(COLUMN_FIREBASE_NODE_KEY)) + "\n");
            }

            Log.d("Problem43", "==============================================\n");

            cursor.close();
        }
    }

    /**
     * Same dump for Answers, without a refusal count column.
     */
    public synchronized void readAnswersTable() {

        Cursor cursor = null;
        String query = "SELECT " + COLUMN_ID + ", " + COLUMN_NAME + ", " + COLUMN_CREATED + ", " + COLUMN_FIREBASE_NODE_KEY + " FROM " + TABLE_ANSWERS + " ORDER BY " + COLUMN_ID;

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.rawQuery(query, null);
            }
        }

        if(cursor != null) {

            if(cursor.getCount() <= 0) {

                Log.d("Problem43", "Tabela " + TABLE_ANSWERS + " jest pusta");
            }

            else {

                Log.d("Problem43", "Zawartosc tabeli " + TABLE_ANSWERS + ":\n");
            }

            while (cursor.moveToNext()) {

                Log.d("Problem43", "ID: " + cursor.getInt(cursor.getColumnIndex(COLUMN_ID)) + ", " + COLUMN_NAME + ": " + cursor.getString(cursor.getColumnIndex(COLUMN_NAME)) + ", " + COLUMN_CREATED + ": " + cursor.getLong(cursor.getColumnIndex(COLUMN_CREATED)) + ", " + COLUMN_FIREBASE_NODE_KEY + ": " + cursor.getString(cursor.getColumnIndex(COLUMN_FIREBASE_NODE_KEY)) + "\n");
            }

            Log.d("Problem43", "==============================================\n");

            cursor.close();
        }
    }

    /**
     * Same dump for SyncCandidates, including the refusal count.
     */
    public synchronized void readSyncCandidatesTable() {

        Cursor cursor = null;
        String query = "SELECT " + COLUMN_ID + ", " + COLUMN_NAME + ", " + COLUMN_CREATED + ", " + COLUMN_LOCAL_REFUSALS + ", " + COLUMN_FIREBASE_NODE_KEY + " FROM " + TABLE_SYNC_CANDIDATES + " ORDER BY " + COLUMN_ID;

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.rawQuery(query, null);
            }
        }

        if(cursor != null) {

            if(cursor.getCount() <= 0) {

                Log.d("Problem43", "Tabela " + TABLE_SYNC_CANDIDATES + " jest pusta");
            }

            else {

                Log.d("Problem43", "Zawartosc tabeli " + TABLE_SYNC_CANDIDATES + ":\n");
            }

            while (cursor.moveToNext()) {

                Log.d("Problem43", "ID: " + cursor.getInt(cursor.getColumnIndex(COLUMN_ID)) + ", " + COLUMN_NAME + ": " + cursor.getString(cursor.getColumnIndex(COLUMN_NAME)) + ", " + COLUMN_CREATED + ": " + cursor.getLong(cursor.getColumnIndex(COLUMN_CREATED)) + ", RefNum: " + cursor.getInt(cursor.getColumnIndex(COLUMN_LOCAL_REFUSALS)) + ", " + COLUMN_FIREBASE_NODE_KEY + ": " + cursor.getString(cursor.getColumnIndex(COLUMN_FIREBASE_NODE_KEY)) + "\n");
            }

            Log.d("Problem43", "==============================================\n");

            cursor.close();
        }
    }

    /**
     * Dumps AbbrevsAreas ordered by Begin rather than ID, so the log lists the intervals from left
     * to right.
     */
    public synchronized void readAbbrevsAreasTable() {

        Cursor cursor = null;
        String query = "SELECT " + COLUMN_ID + ", " + COLUMN_BEGIN + ", " + COLUMN_END + " FROM " + TABLE_ABBREVS_AREAS + " ORDER BY " + COLUMN_BEGIN;

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.rawQuery(query, null);
            }
        }

        if(cursor != null) {

            if(cursor.getCount() <= 0) {

                Log.d("Problem43", "Tabela " + TABLE_ABBREVS_AREAS + " jest pusta");
            }

            else {

                Log.d("Problem43", "Zawartosc tabeli " + TABLE_ABBREVS_AREAS + ":\n");
            }

            while (cursor.moveToNext()) {

                Log.d("Problem43", "ID: " + cursor.getInt(cursor.getColumnIndex(COLUMN_ID)) + ", " + COLUMN_BEGIN + ": " + cursor.getString(cursor.getColumnIndex(COLUMN_BEGIN)) + ", " + COLUMN_END + ": " + cursor.getLong(cursor.getColumnIndex(COLUMN_END)) + "\n");
            }

            Log.d("Problem43", "==============================================\n");

            cursor.close();
        }
    }

    /**
     * Dumps AnswersAreas ordered by Begin.
     */
    public synchronized void readAnswersAreasTable() {

        Cursor cursor = null;
        String query = "SELECT " + COLUMN_ID + ", " + COLUMN_BEGIN + ", " + COLUMN_END + " FROM " + TABLE_ANSWERS_AREAS + " ORDER BY " + COLUMN_BEGIN;

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.rawQuery(query, null);
            }
        }

        if(cursor != null) {

            if(cursor.getCount() <= 0) {

                Log.d("Problem43", "Tabela " + TABLE_ANSWERS_AREAS + " jest pusta");
            }

            else {

                Log.d("Problem43", "Zawartosc tabeli " + TABLE_ANSWERS_AREAS + ":\n");
            }

            while (cursor.moveToNext()) {

                Log.d("Problem43", "ID: " + cursor.getInt(cursor.getColumnIndex(COLUMN_ID)) + ", " + COLUMN_BEGIN + ": " + cursor.getString(cursor.getColumnIndex(COLUMN_BEGIN)) + ", " + COLUMN_END + ": " + cursor.getLong(cursor.getColumnIndex(COLUMN_END)) + "\n");
            }

            Log.d("Problem43", "==============================================\n");

            cursor.close();
        }
    }

    /**
     * Dumps SyncCandidatesAreas ordered by Begin.
     */
    public synchronized void readSyncCandidatesAreasTable() {

        Cursor cursor = null;
        String query = "SELECT " + COLUMN_ID + ", " + COLUMN_BEGIN + ", " + COLUMN_END + " FROM " + TABLE_SYNC_CANDIDATES_AREAS + " ORDER BY " + COLUMN_BEGIN;

        synchronized (databaseGuard) {

            if(database != null && database.isOpen()) {

                cursor = database.rawQuery(query, null);
            }
        }

        if(cursor != null) {

            if(cursor.getCount() <= 0) {

                Log.d("Problem43", "Tabela " + TABLE_SYNC_CANDIDATES_AREAS + " jest pusta");
            }

            else {

                Log.d("Problem43", "Zawartosc tabeli " + TABLE_SYNC_CANDIDATES_AREAS + ":\n");
            }

            while (cursor.moveToNext()) {

                Log.d("Problem43", "ID: " + cursor.getInt(cursor.getColumnIndex(COLUMN_ID)) + ", " + COLUMN_BEGIN + ": " + cursor.getString(cursor.getColumnIndex(COLUMN_BEGIN)) + ", " + COLUMN_END + ": " + cursor.getLong(cursor.getColumnIndex(COLUMN_END)) + "\n");
            }

            Log.d("Problem43", "==============================================\n");

            cursor.close();
        }
    }

    /**
     * Builds one text line per Abbrevs row with the Name, Created, Updated and RefNum fields.
     * Unlike the other data methods, it is not synchronized and does not take databaseGuard. It
     * returns "" when the table is empty or the database is not open.
     */
    public String readBase() {

        Cursor cursor = null;
        String[] sel = new String[]{"Name", "Created", "Updated", "Refusals"};
        String result = "";

        if(database != null && database.isOpen()) {

            cursor = database.query(TABLE_ABBREVS, sel, null, null, null, null, null);
        }

        if(cursor != null) {

            while (cursor.moveToNext()) {

                result = result + " Name: " + cursor.getString(cursor.getColumnIndex("Name")) + ";";
                result = result + " Created: " + cursor.getString(cursor.getColumnIndex("Created")) + ";";
                result = result + " Updated: " + cursor.getString(cursor.getColumnIndex("Updated")) + ";";
                result = result + " RefNum: " + cursor.getString(cursor.getColumnIndex("Refusals")) + ";";
                // Ends each row's segment with a newline, so the result has one line per row.
                result = result + "\n";
            }

            cursor.close();
        }

        return result;
    }
}
