package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Singleton wrapper over DatabaseHelper; Init must run before Instance(), otherwise Instance()
 * returns null.
 */
public class DatabaseAdapter	{
	
	// only this instance is allowed 
	private static DatabaseAdapter theInstance = null;				 
	
	// database helper - defined during init 
	private static DatabaseHelper dbHelper = null;
	
	// initialized in init
	private static Context context = null;	
	
	// creates the single instance on first call
	public static DatabaseAdapter Init(Context activeContext, String langShortcut)	{
		
		// set storage internal object
		if (theInstance == null)
			theInstance = new DatabaseAdapter(activeContext, langShortcut);
		
		// Later calls return the first instance and ignore their arguments, so the language chosen
		// first stays fixed for the process.
		return theInstance;
	}
	
	public static DatabaseAdapter Instance() {
		return theInstance;
	}

	DatabaseAdapter(Context activeContext, String langShortcut)	{
		
		// field assignaments
		context = activeContext;	
		
		// database initialization
		dbHelper = new DatabaseHelper(context, langShortcut);
		
		// try to create databse with specified name 
		try {	dbHelper.createDatabase();
		} catch (IOException e) { 
			// Any copy failure aborts with an Error, not a checked exception, so callers cannot
			// recover.
			throw new Error("Unable to copy db file to app folder");
		}		
	}
	
	public static DatabaseHelper getDbHelper() {
		return dbHelper;
	}	
	
	///
	/// method opening database
	///
	void Open()	{
		try {
			dbHelper.openDatabase();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	///
	/// method closing database
	///
	void Close()	{
		dbHelper.close();
	}

	Cursor Select(String query)	{
		Cursor cursor = null;
		
		// Reopens the helper's database if it was closed, for example by getConfigValue, which
		// closes it after each read.
		try {
			
			// check if db is opened
			if (!dbHelper.getDatabase().isOpen()) 			
				dbHelper.openDatabase();		
			
			// get db instance
			SQLiteDatabase theDb = dbHelper.getDatabase();
			
			// execute command
			if (theDb.isOpen())
				cursor = theDb.rawQuery(query, null); 
		}
		catch (SQLException e) { // log exception
			// Only java.sql.SQLException is caught here; SQLite failures from rawQuery propagate
			// unchanged.
			Log.i("SQLITE", e.getMessage());
			
			// yeah - ugly hard stop 
			throw new Error("Database problem");
		}
		
		// return cursor object
		return cursor;
	}
	
	///
	/// method returning config value from database
	///
	public String getConfigValue(String key)
	{
		// An empty string is returned when the key is missing or any exception occurs, so callers
		// cannot tell those cases apart.
		String value = "";			
		try {

			// local field for storing query
			String query;
			
			// open database
			Open();
			
			// configure query
			query = "select VALUE from CONFIG where [KEY] = ?";
			
			// get cursor from db
			Cursor cursor = dbHelper.getDatabase().rawQuery(query, new String[] { String.valueOf(key) });
			
			// get row 
			if (cursor!=null && cursor.getCount()>0)	{				
				
				// set pointer on database to first one
				cursor.moveToFirst();
				value = cursor.getString(0);				
				// The cursor is closed only when a row was found; an empty cursor is left open.
				cursor.close();
			}
			
			// close database
			Close();
			
		} catch (Exception e) { e.printStackTrace(); }
		return value;
	}
	
	///
	/// method updating database
	///
	boolean Update(String query)
	{
		// Runs the raw SQL as given, with no binding or open check; it always returns true and
		// failures surface as exceptions.
		dbHelper.getDatabase().execSQL(query);
		return true;
	}	
}
