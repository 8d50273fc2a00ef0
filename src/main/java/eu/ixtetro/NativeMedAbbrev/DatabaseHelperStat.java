package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a prebuilt per-language database, copying it from assets on first run or when the bundled
 * version is newer.
 */
public class DatabaseHelperStat extends SQLiteOpenHelper {

    String dbVersionFromResources;
    private Context applicationContext;//the application context
    private static String DB_PATH ;  //the path to the database
    private static String DB_NAME_SRC ;
    private static String DB_NAME;

    private SQLiteDatabase myDatabase; /*SQLite Database*/

    public DatabaseHelperStat(Context context, String langShortcut) {
        // The file name is lowercased, so "EN" and "en" share the same database file.
        super(context, "medabbrev_" + langShortcut.toLowerCase() + ".db", null, 1);
        DB_NAME = "medabbrev_" + langShortcut.toLowerCase() + ".db";
        DB_NAME_SRC = "medabbrev_" + langShortcut.toLowerCase() + ".jpg";
        // DB_PATH and the names are static, so a second helper for another language overwrites
        // them for every instance.
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
        dbVersionFromResources = Utils.getDBVersionFromResources(context);
        this.applicationContext = context;

    }

    /**
     * Returns true only when an existing database was replaced by a newer bundled copy; a first
     * install returns false.
     */
    public boolean createDatabase() throws IOException, SQLException{
        //If database not exists copy it from the assets

        boolean returnedValue = false;

        try {
            boolean mDataBaseExist = checkDatabaseExistance();

            if (mDataBaseExist) {

                this.openDatabase();

                // sprawdź, czy ta zainstalowana na urządzeniu baza danych ma aktualną wersję.
                // jest to możliwe dzięki tabeli CONFIG, która zawiera DATABASE VERSION
                int currentInstalledDBVersion = getInstalledDatabaseVersion();
                // Throws NumberFormatException if the resource version is not an integer, which
                // the catch below does not handle.
                int DBVersionFromResources = Integer.parseInt(dbVersionFromResources);
                if(currentInstalledDBVersion < DBVersionFromResources) {
                    this.close();
                    myDatabase = null;
                    copyDatabase();
                    this.openDatabase();
                    returnedValue = true;
                } else
                    returnedValue = false;

            } else {

                //By calling this method and empty database will be created into the default system path
                //of your application so we are going to be able to overwrite that database with our database.
                SQLiteDatabase db = this.getReadableDatabase();
                db.close();
                copyDatabase();
                this.openDatabase();

                returnedValue = false;
            }

        } catch (SQLException | IOException e) {
            e.printStackTrace();

            // The rethrown exceptions carry no message or cause; only the stack trace printed
            // above keeps the details.
            if(e instanceof SQLException)
                throw new SQLException();
            else
                throw new IOException();

        } finally {

            // The context is cleared here, so a second createDatabase call on this helper fails
            // when it copies.
            if (myDatabase != null) {
                myDatabase.close();
                myDatabase = null;
                this.applicationContext = null;
            }

        }

        return returnedValue;
    }

    /* Check if the database already exist to avoid re-copying the file each time you open the application.*/
    private boolean checkDatabaseExistance() {
        SQLiteDatabase checkDB = null;
        try {
            String myPath = DB_PATH + DB_NAME;
            File file = new File(myPath);

            if (file.exists())
                checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

        } catch(SQLiteException sqle){ }

        if(checkDB != null){
            checkDB.close();
            return true;
        }

        return checkDB != null ? true : false;
    }

    /**
     * Needs myDatabase to be open. Returns 0 when there is no CONFIG table, 3 when the table has
     * no version row, otherwise the stored value.
     */
    public int getInstalledDatabaseVersion() {

        int returnValue = 0;

        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = 'CONFIG'";
        boolean tableExistance = false;

        Cursor cur = myDatabase.rawQuery(query, null);
        if(cur != null) {
            if(cur.getCount() > 0)
                tableExistance = true;
            cur.close();

        } else
            tableExistance = false;

        String dbver = "0";

        if(tableExistance) {

            // A non-numeric VALUE makes the parse below throw NumberFormatException.
            query = "select VALUE from " + "CONFIG" + " where KEY = 'DATABASE VERSION'";
            Cursor cursor = myDatabase.rawQuery(query, null);

            if (cursor != null && cursor.getCount() > 0) {

                cursor.moveToFirst();
                dbver = cursor.getString(0);

                Log.d("WersjaBazy","Udalo sie pobrac wersje zainstalowanej bazy: " + dbver);
            } else {
                dbver = "3"; // jeśli nie udało się pobrał wartości, zatem jest mniejsza niż 3 (bo wtedy zaczęło się ustawianie)
            }

            if(cursor != null)
                cursor.close();

            returnValue = Integer.parseInt(dbver);

        } else { // taka wersja bazy danych, kiedy jeszcze nie istniała tabela CONFIG

            dbver = "0";
            returnValue = Integer.parseInt(dbver);
        }

        return returnValue;
    }

    /*
     * Copies the database from the local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     */
    private void copyDatabase() throws IOException{
        //Open your local db as the input stream
        InputStream myInput = applicationContext.getAssets().open(DB_NAME_SRC);
        // Path to the just created empty db
        String outFileName = DB_PATH + DB_NAME;
        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);
        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream; a zero-length read would also end the loop.
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }
        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();

    }

    public void openDatabase() {

        //Open the database
        myDatabase = this.getWritableDatabase();

    }

    /**
     * Closes the kept handle before the helper's own connection.
     */
    @Override
    public synchronized void close() {

        if(myDatabase != null)
            myDatabase.close();

        super.close();

    }

    ///////////////

    public boolean isOpen() {
        return (myDatabase != null && myDatabase.isOpen()) ? true : false;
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
