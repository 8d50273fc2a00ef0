package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import eu.ixtetro.NativeMedAbbrevLib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Ships a prebuilt SQLite file from assets and replaces it when the dbver resource exceeds the
 * version stored in CONFIG; the SQLiteOpenHelper versioning is not used.
 */
public class DatabaseHelper extends SQLiteOpenHelper{ 
	
	// The Android's default system database path
	private static String DB_PATH = null; 
	private static String DB_NAME_SRC = null;			// graphical file name 
	private static String DB_NAME = null; 				// "dbname.db" 
	private SQLiteDatabase myDatabase; 
	private final Context myContext; 
	String mErrMsg = "";
	 
	///
	/// Constructor Takes and keeps a reference of the passed context in order to access to the 
	/// application assets and resources.
	/// Param- context 
	public DatabaseHelper(Context context, String langShortcut) {
		// The helper version stays at 1, so onUpgrade never fires; upgrades rely on CONFIG and
		// dbver instead.
		super(context, "medabbrev_"+langShortcut.toLowerCase()+".db", null, 1);  
		
		// The fields are static, so a second helper for another language redirects the paths of
		// every instance.
		DB_NAME = "medabbrev_"+langShortcut.toLowerCase()+".db";
		
			// the database file is shipped in assets with a .jpg extension
			DB_NAME_SRC = "medabbrev_"+langShortcut.toLowerCase()+".jpg";
			DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
			this.myContext = context;
	}	
	 	 	 
	///
	/// Creates a empty database on the app path and copy it
	///
	public void createDatabase() throws IOException{ 
		
		// Checks if the already the database exists.
		boolean dbExist = checkDatabase(); 
		
		// An existing file is copied over only when its stored version is lower; equal or higher
		// versions keep user changes.
		if(dbExist) { 
			// open existing database 
			try {
				openDatabase();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			// get installed database version 
			int installedDbVer = getInstalledDatabaseVersion();
			
			// get actual database version 
			int actualDbVer = getActualDatabaseVersion();			
			
			// check if update is needed
			if ( installedDbVer < actualDbVer )
			{
				// try to close existing database
				myDatabase.close();
				
				
				// copy asset file to db path
				copyDatabase();
				
				try {
					openDatabase();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} 
		else { 
			// if database dosen't exist create an empty one and overwrite it
			try { 
				// most important - calling this method we're creating an empty database inside the
				// new application database so we can overwrite that database file with our one.
				SQLiteDatabase db = this.getReadableDatabase(); 			
				// getReadableDatabase creates the databases folder and an empty file, which
				// copyDatabase then overwrites; it is closed first so no handle points at the
				// replaced file.
				db.close(); 
				
				// copy asset file to db path
				copyDatabase(); 	
				
				try {
					openDatabase();
				} catch (SQLException e) {
					e.printStackTrace();
				}
	 		} 
			catch (IOException e) { 
				mErrMsg = myContext.getResources().getString(R.string.err_copy_database_problem);
				throw new Error("Error copying database"); 
			} 
		} 
	} 
	 
	///
	/// Check if the database does exist to avoid re-copying the file each time you open the application.
	/// @return true if it exists, false if it doesn't
	///	
	private boolean checkDatabase() { 
		// Returns true only if the file exists and opens read-write; a corrupt file gives false
		// and is recopied.
		SQLiteDatabase checkDB = null;			// db instnace

		try	{
			String myPath = DB_PATH + DB_NAME; 	// path + name of file 
			
	        File dbFile = new File(myPath);
	        
	        // try to open database if the file exists
	   	 	if (dbFile.exists()) {
	   	 		Log.d("BazaDanych", "Plik istnieje");
	   	 		
	   	 		// - open database 
	   	 		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE );
	   	 	}
	   	 	else {
	   	 		checkDB = null;
	   	 		Log.d("BazaDanych", "Plik nie istnieje");
	        }
		}			
		catch(SQLiteException e) { } 
		 
		if(checkDB != null) 
			checkDB.close(); 
		
		return checkDB != null ? true : false; 
	} 	
	
	///
	/// Returns actual database version
	///
	private int getActualDatabaseVersion()
	{
		// Throws NumberFormatException if the dbver string is not an integer.
		return Integer.parseInt(myContext.getString(R.string.dbver));
	}
	
	///
	/// Returns installed database version
	///
	public int getInstalledDatabaseVersion()	{

		// query for table name 
		String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = 'CONFIG'";
		
		// default query result
		String dbVer = "0";
		
		// query database
		Cursor cursor = myDatabase.rawQuery(query, null);
		
		// No CONFIG table gives 0, which forces a recopy. A CONFIG table without a DATABASE
		// VERSION row gives 3.
		if (cursor!=null)
		{
			// check of table was found
			if (cursor.getCount()>0)
			{
				// close cursor
				cursor.close();

				// query for version
				query = "select VALUE from CONFIG where KEY = 'DATABASE VERSION'";
				
				// getcursor from db
				cursor = myDatabase.rawQuery(query, null);
				
				// get row 
				if (cursor!=null && cursor.getCount()>0)	{
					
					// set pointer on database to first one
					cursor.moveToFirst();
					
					dbVer = cursor.getString(0);
					Log.d("WersjaBazy", "Udalo sie pobrac wersje zainstalowanej bazy: "+dbVer);
				}
				else dbVer = "3";
			}
			
			// close cursor
			cursor.close();
		}
		
		// A non-numeric stored value throws NumberFormatException here and aborts createDatabase.
		return Integer.parseInt(dbVer);
	}

	///
	/// Copies your database from your local assets-folder to the just created empty database in the
	/// system folder, from where it can be accessed and handled.
	/// This is done by transferring bytestream. 
	///
	private void copyDatabase() throws IOException{ 
		String outFileName = "";		// output file name
		
		//Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open(DB_NAME_SRC); 
		 
		// Path to the just created empty db
		outFileName = DB_PATH + DB_NAME; 
		 
		//Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName); 
		 
		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024]; 
		int length; 
		 
		// read returns -1 at the end of the stream; 0 also ends the loop, which is safe because
		// the buffer is never empty.
		while ((length = myInput.read(buffer))>0){ 
			myOutput.write(buffer, 0, length); 
		} 
		 
		//Close the streams
		myOutput.flush(); 
		myOutput.close(); 
		myInput.close(); 
	} 	
	 	 	 	 
	/**
	 * Replaces myDatabase without closing the previous handle.
	 */
	public void openDatabase() throws SQLException { 
		String myPath = DB_PATH + DB_NAME; 
		myDatabase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE); 
	}	 	 	 
	 	 	 
	public SQLiteDatabase getDatabase()	{
		return myDatabase; 
	}	
	 	 	 
	@Override 
	public synchronized void close() { 
		if(myDatabase != null) 
			myDatabase.close(); 
		// myDatabase is closed separately because it is opened directly and not through the
		// helper.
		super.close(); 
	}	 
	 	 	 
	@Override 
	public void onCreate(SQLiteDatabase db) { 
	}	 	 	 
	 	 	 
	@Override 
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
	}
}
