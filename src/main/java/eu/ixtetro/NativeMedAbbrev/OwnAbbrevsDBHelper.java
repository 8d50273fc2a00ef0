/*
 * Opens the on-device OwnAbbrevs database. On first use it creates a table of abbreviation and
 * explanation text pairs keyed by an autoincrement ID.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OwnAbbrevsDBHelper extends SQLiteOpenHelper {


    private static final String CREATE_TABLE_OWN_ABBREVS = "create table OwnAbbrevs ("
            + "ID integer primary key autoincrement, "
            + "Abbrev text not null, "
            + "Explanation text not null)";


    public static final String DB_NAME = "OwnAbbrevsDB.db";
    /**
     * Raising this number would call onUpgrade, which is empty, so existing tables would stay as
     * they are.
     */
    private static final int VERSION = 1;


    public OwnAbbrevsDBHelper(Context context) {
        super(context, DB_NAME, null, VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // SQLiteOpenHelper calls this only when the database file does not yet exist.
        sqLiteDatabase.execSQL(CREATE_TABLE_OWN_ABBREVS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVer, int newVer) {

    }
}
