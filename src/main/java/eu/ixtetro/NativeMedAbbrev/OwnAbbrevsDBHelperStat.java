package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eu.ixtetro.Consts.Callback;

/**
 * Version 2 of the users' own abbreviations database (OwnAbbrevsDBHelper made version 1): own
 * pairs with their group (ID1) and database key, pairs downloaded from other users, and queued
 * snackbars. It opens lazily; after an upgrade from version 1 the callback gets the open
 * database to fill in the groups of the old rows.
 */
public class OwnAbbrevsDBHelperStat extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade on existing installs. The step from 1 to 2 adds the columns and
     * tables below.
     */
    private static final int VERSION = 2;

    private static final String CREATE_DLOADED_ABBREVS = "CREATE TABLE DloadedAbbrevs (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "ID1 TEXT, Abbrev TEXT NOT NULL, Explanation TEXT NOT NULL, URL TEXT, Created TEXT)";
    private static final String CREATE_SNACKBARS = "CREATE TABLE Snackbars (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "Message TEXT, Duration INTEGER, ValidUntil INTEGER, GroupID TEXT, SnackbarID TEXT, ActivityEnum INTEGER)";

    private final Callback<SQLiteDatabase> upgradeCallback;
    private SQLiteDatabase database;

    public OwnAbbrevsDBHelperStat(Context context, Callback<SQLiteDatabase> upgradeCallback) {
        // Same file name as OwnAbbrevsDBHelper, so opening this helper upgrades that database in
        // place.
        super(context, OwnAbbrevsDBHelper.DB_NAME, null, VERSION);
        this.upgradeCallback = upgradeCallback;
    }

    public void openDatabase() {
        // onCreate or onUpgrade runs inside this call, not in the constructor.
        database = getWritableDatabase();
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public boolean isOpen() {
        // False before openDatabase is called and after the database is closed.
        return database != null && database.isOpen();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // New installs get the version 2 layout directly. Keep it in step with what onUpgrade
        // adds.
        db.execSQL("CREATE TABLE OwnAbbrevs (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID1 TEXT, "
                + "Abbrev TEXT NOT NULL, Explanation TEXT NOT NULL, FirebaseKey TEXT)");
        db.execSQL(CREATE_DLOADED_ABBREVS);
        db.execSQL(CREATE_SNACKBARS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            // ADD COLUMN leaves ID1 and FirebaseKey null in the rows that version 1 wrote.
            db.execSQL("ALTER TABLE OwnAbbrevs ADD COLUMN ID1 TEXT");
            db.execSQL("ALTER TABLE OwnAbbrevs ADD COLUMN FirebaseKey TEXT");
            db.execSQL(CREATE_DLOADED_ABBREVS);
            db.execSQL(CREATE_SNACKBARS);
            // Runs before getWritableDatabase returns. The callback must use db, since getDatabase
            // is still null at this point.
            upgradeCallback.call(db);
        }
    }
}
