package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Read-only access to a prebuilt handicap database. It ships in the assets and is copied into the
 * app's databases folder on first use.
 */
public class HandicapDatabaseHelper extends SQLiteOpenHelper
	{
	private static final String TAG = "HDBH";
 
	//The path of the application's database folder, set in the constructor.
	private static       String DB_PATH;
 
	private static final int    DB_VERSION  = 1;
	private static final String DB_NAME     = "handicaps2015-1.android";
 
	private SQLiteDatabase myDataBase;
 
	private final Context myContext;
 
	/**
	 * Constructor Takes and keeps a reference of the passed
	 * context in order to access to the application assets
	 *  and resources.
	 *  @param context
	 */
	public HandicapDatabaseHelper (Context context) 
		{
		super (context, DB_NAME, null, DB_VERSION);
		myContext = context;
		// Static, so every new helper overwrites it. It must be set before createDataBase or
		// openDataBase builds the file path.
		DB_PATH = myContext.getApplicationInfo().dataDir+"/databases/";
		}	
 
	/**
	 * Creates a empty database on the system and rewrites it with your own database.
	 **/
	public void createDataBase() throws IOException
		{
		Log.d (TAG, "createDataBase");
		boolean dbExist = checkDataBase();
		if (!dbExist)
			{
			//By calling this method and empty database will be created into the default system path
			//of your application so we are gonna be able to overwrite that database with our database.
			this.getReadableDatabase();
			this.close();
 
			try
				{
				copyDataBase();
				}
			 catch (IOException e)
				{
				throw new IOException ("Error copying database");
				}
			}
		}
 
	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the application.
	 * @return true if it exists, false if it doesn't
	 **/
	private boolean checkDataBase()
		{
		SQLiteDatabase checkDB = null;
		try
			{
			String myPath = DB_PATH + DB_NAME;
			// Any failure to open, not only a missing file, counts as "does not exist" and leads
			// to a fresh copy over the file.
			checkDB = SQLiteDatabase.openDatabase (myPath, null, SQLiteDatabase.OPEN_READONLY);
			}
		 catch (SQLiteException e)
			{
			//database does't exist yet.
			}
		if (checkDB != null)
			{
			checkDB.close();
			}
		return (checkDB != null);
		}
 
	/**
	 * Copies your database from your local assets-folder to the just created empty database in the
	 * system folder, from where it can be accessed and handled.
	 * This is done by transferring byte stream.
	 */
	private void copyDataBase() throws IOException
		{
		Log.d (TAG, "copyDataBase");
 
		//Open your local database as the input stream
		InputStream myInput = myContext.getAssets().open(DB_NAME);
 
		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;
 
		File folder = new File (DB_PATH);
		// mkdir creates only the last folder level, so the app data folder must already exist.
		if (!folder.exists())
			folder.mkdir();
 
		//Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream (outFileName);
 
		//transfer bytes from the input file to the output file
		byte[] buffer = new byte[4096];
		int length;
		// read returns -1 at end of stream; a read of 0 bytes also ends the copy.
		while ((length = myInput.read (buffer)) > 0)
			myOutput.write (buffer, 0, length);
 
		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
		}
 
	public void openDataBase() throws SQLException
		{
		//Open the database
		String myPath = DB_PATH + DB_NAME;
		myDataBase = SQLiteDatabase.openDatabase (myPath, null, SQLiteDatabase.OPEN_READONLY);
		}
 
	@Override
	public synchronized void close()
		{
		// Null when openDataBase was never called. The helper's own handle is closed by super
		// either way.
		if (myDataBase != null)
			myDataBase.close();
		super.close();
		}
 
	@Override
	public void onCreate (SQLiteDatabase db)
		{
		// Nothing to create here: the tables come from the asset file copied by createDataBase.
		Log.d (TAG, "onCreate");
		}
 
	@Override
	public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion)
		{
		Log.d (TAG, "onUpgrade");
		}
 
	public ArrayList<HandicapEvent> getTables()
		{
		ArrayList<HandicapEvent> events = new ArrayList<HandicapEvent>();
		Cursor cursor = null;
		String[] columns = new String[] {"EventId", "Name", "Duration"};
		try
			{
			// On an error the events read so far are still returned. An empty list means either no
			// rows or a failure before the first row.
			cursor = this.getWritableDatabase().query ("Events", columns, null, null, null, null, null);
			while (cursor.moveToNext())
				{
				HandicapEvent e = new HandicapEvent();
				e.setName (cursor.getString (cursor.getColumnIndex ("Name")));
				e.setEventId (cursor.getInt (cursor.getColumnIndex ("EventId")));
				e.setDuration (cursor.getString (cursor.getColumnIndex ("Duration")));
				events.add (e);
				}
			}
		catch (Exception e)
			{
			Log.d (TAG, e.toString());
			FirebaseCrashlytics.getInstance().recordException(e);
			}
		finally
			{
			if (cursor != null)
				cursor.close();
			}
		return events;
		}

	public int getEventId (String name)
		{
		Cursor cursor = null;
		int eventId = 0;
		String[] selectionArgs = new String[] {name};
		String[] columns = new String[] {"EventId"};
		SQLiteDatabase db = this.getWritableDatabase();
		try
			{
			// 0 means no event has this name or the query failed. With duplicate names the last
			// row's id is returned.
			cursor = db.query ("Events", columns, "Name=?", selectionArgs, null, null, null);
			int found = 0;
			while (cursor.moveToNext())
				found = cursor.getInt (cursor.getColumnIndex ("EventId"));
			eventId = found;
			}
		catch (Exception e)
			{
			Log.d (TAG, e.toString());
			FirebaseCrashlytics.getInstance().recordException(e);
			}
		finally
			{
			if (cursor != null)
				cursor.close();
			}
		return (eventId);
		}

	public String getEventName (int eventId)
		{
		Cursor cursor = null;
		String eventName = null;
		String[] selectionArgs = new String[] {String.valueOf (eventId)};
		String[] columns = new String[] {"Name"};
		SQLiteDatabase db = this.getWritableDatabase();
		try
			{
			cursor = db.query ("Events", columns, "EventId=?", selectionArgs, null, null, null);
			// Stays null when no row has this id, but becomes "" when the query fails.
			while (cursor.moveToNext())
				eventName = cursor.getString (cursor.getColumnIndex ("Name"));
			}
		catch (Exception e)
			{
			Log.d (TAG, e.toString());
			FirebaseCrashlytics.getInstance().recordException(e);
			eventName = "";
			}
		finally
			{
			if (cursor != null)
				cursor.close();
			}
		return (eventName);
		}

	public double getHandicapForEvent (int eventId, Racer.Gender gender, int length)
		{
		double handicap = 1;
		Cursor cursor = null;
		// Lengths below 5 are raised to 5, so a length of 3 reads column "[5]". The brackets let a
		// numeric column name be used in SQL. The cursor column is then looked up as plain "5".
		length = Math.max (length, 5);
		// Event ids below 20 read the Track tables and all others read the Road tables. Together
		// with the gender this picks one of four tables; e.g. a female with event 25 queries
		// "FemaleRoad".
		String type = eventId < 20 ? "Track":"Road";
		String genderS = gender == Racer.Gender.Female ? "Female":"Male";
		String[] selectionArgs = new String[] {String.valueOf (eventId)};
		String[] columns = new String[] {"[" + length + "]"};
		SQLiteDatabase db = this.getWritableDatabase();
		try
			{
			cursor = db.query (genderS+type, columns,
			                   "EventId=?", selectionArgs, null, null, null);
			// 1 is returned when no row matches or the query fails. If several rows match, the
			// last one wins.
			double found = 1;
			while (cursor.moveToNext())
				found = cursor.getDouble (cursor.getColumnIndex (Integer.toString(length)));
			handicap = found;
			}
		catch (Exception e)
			{
			Log.d (TAG, e.toString());
			FirebaseCrashlytics.getInstance().recordException(e);
			}
		finally
			{
			if (cursor != null)
				cursor.close();
			}
		return handicap;
		}

	public double getGenderHandicapForEvent (int eventId, Racer.Gender gender)
		{
		double male = 1;
		double female = 1;
		// Males always get 1 without touching the database; only other genders are scaled.
		if (gender == Racer.Gender.Male)
			return (male);

		Cursor cursor = null;
		String type = eventId < 20 ? "Track":"Road";
		String[] selectionArgs = new String[] {String.valueOf (eventId)};
		String[] columns = new String[] {"OCSec"};
		SQLiteDatabase db = this.getWritableDatabase();
		try
			{
			cursor = db.query ("Male"+type, columns, "EventId=?", selectionArgs, null, null, null);
			while (cursor.moveToNext())
				male = cursor.getDouble (cursor.getColumnIndex ("OCSec"));
			}
		catch (Exception e)
			{
			Log.d (TAG, e.toString());
			FirebaseCrashlytics.getInstance().recordException(e);
			// If the male lookup fails, the female table is never queried.
			return (1);
			}
		finally
			{
			if (cursor != null)
				cursor.close();
			}
		cursor = null;
		try
			{
			cursor = db.query ("Female"+type, columns, "EventId=?", selectionArgs, null, null, null);
			while (cursor.moveToNext())
				female = cursor.getDouble (cursor.getColumnIndex ("OCSec"));
			}
		catch (Exception e)
			{
			Log.d (TAG, e.toString());
			FirebaseCrashlytics.getInstance().recordException(e);
			}
		finally
			{
			if (cursor != null)
				cursor.close();
			}
		// Ratio of the male to the female OCSec for the event, e.g. 10.0 / 12.5 = 0.8. A missing
		// or non-positive female value gives 1, which also keeps the division away from zero.
		if (female > 0)
			return (male / female);
		else
			return (1);
		}
	}
