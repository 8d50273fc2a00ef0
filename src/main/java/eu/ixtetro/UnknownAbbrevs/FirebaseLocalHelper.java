/*
 * Creates, at version 1, the schema that FirebaseLocalDAO's constants name. Both the database and
 * table names come from that class, so the two must agree.
 */
package eu.ixtetro.UnknownAbbrevs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens FirebaseLocalDAO's database: the local copies of the questions, answers and sync
 * candidates read from the Realtime Database, and the timestamp ranges already read for each.
 */
public class FirebaseLocalHelper extends SQLiteOpenHelper {

    public FirebaseLocalHelper(Context context) {
        super(context, FirebaseLocalDAO.DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Questions and sync candidates have a Locrefnum column; the answers table doesn't.
        db.execSQL("CREATE TABLE " + FirebaseLocalDAO.TABLE_ABBREVS + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Created INTEGER, Locrefnum INTEGER, NodeKey TEXT)");
        db.execSQL("CREATE TABLE " + FirebaseLocalDAO.TABLE_ANSWERS + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Created INTEGER, NodeKey TEXT)");
        db.execSQL("CREATE TABLE " + FirebaseLocalDAO.TABLE_SYNC_CANDIDATES + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Created INTEGER, Locrefnum INTEGER, NodeKey TEXT)");
        // Each of the three range tables gets the same Begin and End integer columns.
        for (String areas : new String[]{FirebaseLocalDAO.TABLE_ABBREVS_AREAS, FirebaseLocalDAO.TABLE_ANSWERS_AREAS, FirebaseLocalDAO.TABLE_SYNC_CANDIDATES_AREAS}) {
            db.execSQL("CREATE TABLE " + areas + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, Begin INTEGER, End INTEGER)");
        }
    }

    /**
     * With the version fixed at 1 this never runs; raising the version without adding steps here
     * would leave the tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
