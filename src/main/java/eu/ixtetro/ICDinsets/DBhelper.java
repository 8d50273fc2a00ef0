package eu.ixtetro.ICDinsets;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Utility class for DB handling
 *
 */

public class DBhelper  extends SQLiteOpenHelper {

    private SQLiteDatabase myDatabase;
    /**
     * Database file path
     */
    private static String DB_PATH = null;
    /**
     * Database file name in the assets folder
     */
    private static String DB_NAME_SRC = null;
    /**
     * Database file name in the application databases folder. This file will work with SQL queries
     */
    private static String DB_NAME = null;
    /**
     * Application context
     */
    private Context applicationContext;
    /**
     * Database version taken from the resources
     */
    String dbVersionFromResources = null;

    /** Constructor with application context
     */

    public DBhelper(Context context) {
        // Version 1 is fixed here; schema updates come from copying a newer asset, which is why
        // onCreate and onUpgrade are empty.
        super(context, "ICD.db", null, 1);
        DB_NAME = "ICD.db";
        DB_NAME_SRC = "ICD.jpg";
        // The file is written straight to this path, so it must be the same file the helper opens
        // under the name "ICD.db".
        DB_PATH = context.getDatabasePath("ICD.db").getParent() + "/";
        applicationContext = context.getApplicationContext();
        dbVersionFromResources = eu.ixtetro.NativeMedAbbrev.Utils.getICDdbVersionFromResources(context);
    }

    /** Method for database creation and version check for a new version
     * @return {@code true} if an existing DB was updated, {@code false} otherwise
     */
    public boolean createDatabase() throws IOException, SQLException {
        boolean upgradeVersion = false;
        try {
            boolean dbExist = checkDatabaseExistence();
            if(dbExist) {
                openDatabase();
                int installedDbVer = getInstalledDatabaseVersion();
                // The target version is parsed from a resource string; a value that is not numeric
                // throws NumberFormatException, which is not caught here.
                int targetDbVer = Integer.parseInt(dbVersionFromResources);
                // The asset is copied again only when it is strictly newer; an equal or older
                // installed version is kept.
                if (installedDbVer < targetDbVer) {
                    close();
                    copyDatabase();
                    openDatabase();
                    upgradeVersion = true;
                }

            } else {
                //By calling this method an empty database will be created into the default system path of your application so, we are going to be able to overwrite that database with our database
                SQLiteDatabase db = this.getReadableDatabase();
                db.close();
                copyDatabase();
                openDatabase();
            }
        } catch (SQLException | IOException e) {
            e.printStackTrace();
            if (e instanceof SQLException) {
                // New exceptions of the same type are thrown, so the original message is lost; the
                // stack trace has been printed above.
                throw new SQLException();
            } else {
                throw new IOException();
            }
        } finally {
            // close database in any case
            if (myDatabase != null) {
                myDatabase.close();
                myDatabase = null;
                // The context is cleared here, so copyDatabase would fail on a null context if
                // createDatabase were called again.
                applicationContext = null;
            }
        }
        return upgradeVersion;
    }

    /** Check if the database already exist to avoid re-copying the file each time app is started
     * @return {@code true} if the file exists, {@code false} otherwise
     */
    private boolean checkDatabaseExistence() {

        SQLiteDatabase checkDB = null;

        try {
            String myPath = DB_PATH + DB_NAME;
            File dbFile = new File(myPath);
            if (dbFile.exists()) {
                checkDB = SQLiteDatabase.openDatabase(myPath, null,
                        SQLiteDatabase.OPEN_READWRITE);
            } else {
                checkDB = null;
            }
        } catch (SQLiteException e) {
            //database does't exist yet
        }

        if (checkDB != null) {
            checkDB.close();
            return true;
        } else {
            return false;
        }
    }

    /** Method to get the version of installed DB
     * @return installed database version
     */
    public int getInstalledDatabaseVersion() {
        // A database with no CONFIG table counts as version 0, so any positive target version
        // replaces it.
        String installedDBvers = "0";
        Cursor versionCursor;
        versionCursor = myDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'CONFIG'", null);
        if (versionCursor != null) {
            if(versionCursor.getCount() > 0){
                versionCursor.close();
                versionCursor = myDatabase.rawQuery("select VALUE from CONFIG where [KEY] = 'DATABASE VERSION'", null);
                if ((versionCursor != null) && (versionCursor.getCount() > 0)) {
                    versionCursor.moveToFirst();
                    installedDBvers = versionCursor.getString(0);
                }
            }
            if (versionCursor != null) {
                versionCursor.close();
            }
        }
        return  Integer.parseInt(installedDBvers);
    }


    /** Copies your database from the assets of the project to the phone internal storage
     */
    private void copyDatabase() throws IOException {
        //Open your local db as the input stream
        InputStream myInput = applicationContext.getAssets().open(DB_NAME_SRC);

        // Path to the just created empty db
        String outFileName = DB_PATH + DB_NAME;

        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        //transfer bytes from the input file to the output file
        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1 KB chunks; read returns -1 at end of stream, which stops the loop.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();

    }

    public void openDatabase() {
        // getWritableDatabase returns the helper's cached connection while it is open.
        myDatabase = getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        if (myDatabase != null) {
            myDatabase.close();
        }
        super.close();
    }

    public boolean isOpen() {
        return ((myDatabase != null) && (myDatabase.isOpen()));
    }

    public SQLiteDatabase getDatabase() {
        return myDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
