/*
 * Keeps the family records, a single password row, and export and import copies in an on-device
 * SQLite database. A caller constructs the helper and calls open() to get the writable database
 * held in mDb. It then uses the fetch, create, update and delete methods, and finishes with
 * close(). The nested DatabaseHelper builds the family and password tables on first use and
 * rebuilds older family tables on upgrade, reading rows into string maps through entryToHash and
 * re-inserting them. Export copies the family table into a file on external storage along with a
 * version table; import copies it back and replays onUpgrade from that stored version.
 */
package com.allerex.familysafe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class FamilySafeDbHelper
{
	/**
	 * Name handed to SQLiteOpenHelper for the app's private database file; the export and import
	 * file uses SDDBFILENAME instead.
	 */
	private static final String DATABASE_NAME = "data";
	private static final String DATABASE_FAMILY_TABLE = "family";
	private static final String DATABASE_PASSWORD_TABLE = "password";
	/**
	 * This table is only created in exported files, where it records DATABASE_VERSION so an import
	 * can tell which upgrade steps to run.
	 */
	private static final String DATABASE_VERSION_TABLE = "version";
	/**
	 * Schema version passed to SQLiteOpenHelper; when it is higher than the stored one, onUpgrade
	 * runs. importDatabaseFromSd also uses it as the target of its replayed upgrade.
	 */
	private static final int DATABASE_VERSION = 4;
	/**
	 * Birth and picture dates are kept as separate month, day and year integer columns. The
	 * not-null text columns (name, species, gender, ethnicity, hair and eye colour) make any
	 * insert lacking one of them fail. onUpgrade and copyDatabase both drop and recreate the table
	 * from this string, so a column added here must also be handled in entryToHash, the re-insert
	 * loop and copyDatabase.
	 */
	private static final String DATABASE_FAMILY_CREATE =
    	"create table " + DATABASE_FAMILY_TABLE + " (_id integer primary key autoincrement, "
    	+ "name text not null, species text not null, dobmonth integer, dobday integer, dobyear integer, "
    	+ "gender text not null, meassys integer, height integer, weight integer,ethnicity text not null, "
    	+ "haircolor text not null,eyecolor text not null,birthmarks text,allergies text,specialneeds text,"
    	+ "picmonth integer, picday integer, picyear integer, picfile text,"
    	+ "carmake text,carmodel text,carcolor text,carlicense text);";
    /**
     * Holds the password hash in one row; onCreate and onUpgrade seed it with an empty string,
     * which checkPassword treats as the match for a blank password.
     */
    private static final String DATABASE_PASSWORD_CREATE =
    	"create table " + DATABASE_PASSWORD_TABLE + " (_id integer primary key autoincrement, "
    	+ "password text not null);";
    private static final String DATABASE_VERSION_CREATE =
    	"create table " + DATABASE_VERSION_TABLE + " (_id integer primary key autoincrement, "
    	+ "version integer);";

    /**
     * Column names shared by the schema strings, the queries and the ContentValues keys; renaming
     * one requires changing the create strings to match.
     */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_SPECIES = "species";
    public static final String KEY_DOBMONTH = "dobmonth";
    public static final String KEY_DOBDAY = "dobday";
    public static final String KEY_DOBYEAR = "dobyear";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_MEASSYS = "meassys";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_WEIGHT = "weight";
    public static final String KEY_ETHNICITY = "ethnicity";
    public static final String KEY_HAIRCOLOR = "haircolor";
    public static final String KEY_EYECOLOR = "eyecolor";
    public static final String KEY_BIRTHMARKS = "birthmarks";
    public static final String KEY_ALLERGIES = "allergies";
    public static final String KEY_SPECIALNEEDS = "specialneeds";
    public static final String KEY_PICMONTH = "picmonth";
    public static final String KEY_PICDAY = "picday";
    public static final String KEY_PICYEAR = "picyear";
    public static final String KEY_PICFILE = "picfile";
    public static final String KEY_CARMAKE = "carmake";
    public static final String KEY_CARMODEL = "carmodel";
    public static final String KEY_CARCOLOR = "carcolor";
    public static final String KEY_CARLICENSE = "carlicense";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_VERSION = "version";
    
    /**
     * Values stored in the meassys column to say which unit system the height and weight are in.
     */
    public static final int MEASSYS_ENGLISH = 0;
    public static final int MEASSYS_METRIC = 1;
    
    private static final String TAG = "FamilyDbHelper";
    
    /**
     * Created in open(); close() closes it, which also closes the database it handed out.
     */
    private DatabaseHelper mDbHelper;
    /**
     * Writable database used by every instance method except fetchAllFamily(SQLiteDatabase) and
     * copyDatabase, which take the database as a parameter; it is null until open() runs.
     */
    private SQLiteDatabase mDb;
    private final Context mCtx;
    
    /**
     * Opens or creates the private database, running onCreate or onUpgrade when
     * getWritableDatabase finds a new file or an older schema.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// A fresh install gets the family and password tables but no version table, which only
			// exported files carry.
			db.execSQL(DATABASE_FAMILY_CREATE);
			db.execSQL(DATABASE_PASSWORD_CREATE);
			
			/* Create a blank password */
			ContentValues initialValues = new ContentValues();
			// Seeds an empty password so checkPassword accepts blank input until a password is
			// set, and so updatePassword has a row to update.
			initialValues.put(KEY_PASSWORD,"");
			db.insert(DATABASE_PASSWORD_TABLE, null, initialValues);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion)
		{
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
		            + newVersion);
			// Set by the switch below; oldEntries stays null for versions whose family table is
			// kept as is, which skips the rebuild step.
			boolean createPasswordTable = false;
			ArrayList<HashMap<String, String>> oldEntries = null;
			
			Cursor entriesCursor;
			// Only the stored version is examined. Version 4 falls to the default and changes
			// nothing. Versions 1 and 2 snapshot the family rows for a rebuild, and versions 1 to
			// 3 all add the password table.
			switch(oldVersion)
			{
			/* In version 1, the family table had no species column */
			case 1:
				createPasswordTable = true;
				// Car columns are left out of this list as well, so entryToHash fills each of them
				// with an empty string and fills species with "person".
				entriesCursor = db.query(DATABASE_FAMILY_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_DOBMONTH, KEY_DOBDAY, KEY_DOBYEAR,
			    		KEY_GENDER, KEY_MEASSYS, KEY_HEIGHT, KEY_WEIGHT, KEY_ETHNICITY, KEY_HAIRCOLOR, KEY_EYECOLOR, KEY_BIRTHMARKS,
			    		KEY_ALLERGIES, KEY_SPECIALNEEDS, KEY_PICMONTH, KEY_PICDAY, KEY_PICYEAR, KEY_PICFILE},
			    		null, null, null, null, null);
				oldEntries = new ArrayList<HashMap<String,String>>();
				if(entriesCursor != null)
				{
				    // The cursor starts before the first row, so each pass moves forward and then
				    // reads; with 3 rows it reads positions 0, 1 and 2 and stops once position 2
				    // is last. The count check keeps an empty table out of the loop, since isLast
				    // is false when there are no rows.
				    while(entriesCursor.getCount() > 0 && entriesCursor.isLast() == false)
				    {
				    	entriesCursor.moveToNext();
				    	HashMap<String, String> familyEntry = entryToHash(entriesCursor);
				    	oldEntries.add(familyEntry);
				    }
				    // Closed before the table is dropped below; from here on the rows exist only
				    // in oldEntries.
				    entriesCursor.close();
				}
			    break;
			/* Version 2 had no car fields and no password table, so the
			 * entries are re-entered and the password table is created.
			 */
			case 2:
				createPasswordTable = true;
				// Species exists in version 2 and is read directly; the car columns are still
				// absent and become empty strings in entryToHash.
				entriesCursor = db.query(DATABASE_FAMILY_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_SPECIES, KEY_DOBMONTH, KEY_DOBDAY, KEY_DOBYEAR,
			    		KEY_GENDER, KEY_MEASSYS, KEY_HEIGHT, KEY_WEIGHT, KEY_ETHNICITY, KEY_HAIRCOLOR, KEY_EYECOLOR, KEY_BIRTHMARKS,
			    		KEY_ALLERGIES, KEY_SPECIALNEEDS, KEY_PICMONTH, KEY_PICDAY, KEY_PICYEAR, KEY_PICFILE},
			    		null, null, null, null, null);
				oldEntries = new ArrayList<HashMap<String,String>>();
				if(entriesCursor != null)
				{
				    while(entriesCursor.getCount() > 0 && entriesCursor.isLast() == false)
				    {
				    	entriesCursor.moveToNext();
				    	HashMap<String, String> familyEntry = entryToHash(entriesCursor);
				    	oldEntries.add(familyEntry);
				    }
				    entriesCursor.close();
				}
			    break;
			/* Version 3 only needs the password table */
			case 3:
				createPasswordTable = true;
				break;
			default:
				break;
			}
			
			// The create statement has no IF NOT EXISTS, so this step expects that no password
			// table exists yet.
			if(createPasswordTable)
			{
				/* Create the password table with a blank password */
				ContentValues initialValues = new ContentValues();
				db.execSQL(DATABASE_PASSWORD_CREATE);
				initialValues.put(KEY_PASSWORD,"");
				db.insert(DATABASE_PASSWORD_TABLE, null, initialValues);
			}
				
			// _id is not carried over, so rebuilt rows receive fresh autoincrement ids.
			if(oldEntries != null)
			{
				/* We read old entries, so we have to drop the old table and re-enter */
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_FAMILY_TABLE);
				db.execSQL(DATABASE_FAMILY_CREATE);
				// One ContentValues is reused for every row; this works because all 23 non-_id
				// columns are put on each pass, overwriting the previous row's values.
				ContentValues initialValues = new ContentValues();
				Iterator<HashMap<String, String>> entriesIter = oldEntries.iterator();
				while(entriesIter.hasNext())
				{
					HashMap<String, String> familyEntry = entriesIter.next();
					initialValues.put(KEY_NAME, familyEntry.get(KEY_NAME));
					initialValues.put(KEY_SPECIES, familyEntry.get(KEY_SPECIES));
					// entryToHash stored integer columns as decimal strings taken from getInt, so
					// decode turns "7" back into 7; a non-numeric string would throw
					// NumberFormatException out of onUpgrade.
					initialValues.put(KEY_DOBMONTH, Integer.decode(familyEntry.get(KEY_DOBMONTH)));
					initialValues.put(KEY_DOBDAY, Integer.decode(familyEntry.get(KEY_DOBDAY)));
					initialValues.put(KEY_DOBYEAR, Integer.decode(familyEntry.get(KEY_DOBYEAR)));
					initialValues.put(KEY_GENDER, familyEntry.get(KEY_GENDER));
					initialValues.put(KEY_MEASSYS, Integer.decode(familyEntry.get(KEY_MEASSYS)));
					initialValues.put(KEY_HEIGHT, Integer.decode(familyEntry.get(KEY_HEIGHT)));
					initialValues.put(KEY_WEIGHT, Integer.decode(familyEntry.get(KEY_WEIGHT)));
					initialValues.put(KEY_ETHNICITY, familyEntry.get(KEY_ETHNICITY));
					initialValues.put(KEY_HAIRCOLOR, familyEntry.get(KEY_HAIRCOLOR));
					initialValues.put(KEY_EYECOLOR, familyEntry.get(KEY_EYECOLOR));
					initialValues.put(KEY_BIRTHMARKS, familyEntry.get(KEY_BIRTHMARKS));
					initialValues.put(KEY_ALLERGIES, familyEntry.get(KEY_ALLERGIES));
					initialValues.put(KEY_SPECIALNEEDS, familyEntry.get(KEY_SPECIALNEEDS));
					initialValues.put(KEY_PICMONTH, Integer.decode(familyEntry.get(KEY_PICMONTH)));
					initialValues.put(KEY_PICDAY, Integer.decode(familyEntry.get(KEY_PICDAY)));
					initialValues.put(KEY_PICYEAR, Integer.decode(familyEntry.get(KEY_PICYEAR)));
					initialValues.put(KEY_PICFILE, familyEntry.get(KEY_PICFILE));
					initialValues.put(KEY_CARMAKE, familyEntry.get(KEY_CARMAKE));
					initialValues.put(KEY_CARMODEL, familyEntry.get(KEY_CARMODEL));
					initialValues.put(KEY_CARCOLOR, familyEntry.get(KEY_CARCOLOR));
					initialValues.put(KEY_CARLICENSE, familyEntry.get(KEY_CARLICENSE));
					db.insert(DATABASE_FAMILY_TABLE, null, initialValues);
				}
			}
		}
    }

    /**
     * Result codes of exportDatabaseToSd; the IMPORT codes below belong to importDatabaseFromSd.
     * The two sets reuse the same numbers, so a code is only meaningful together with the call
     * that returned it.
     */
    public static final int EXPORTSUCCESS = 0;
    public static final int EXPORTFAIL_NOSD = 1;
    public static final int EXPORTFAIL_NOCREATE = 2;
    public static final int IMPORTSUCCESS = 0;
    public static final int IMPORTFAIL_NOSD = 1;
    public static final int IMPORTFAIL_NOFILE = 2;
    public static final int IMPORTFAIL_BADDB = 3;
    /**
     * Absolute path of the file written by export and read by import.
     */
    public static final String SDDBFILENAME = "/sdcard/familysafe.sqlite";
    
    /**
     * Only stores the context; no database is opened until open() is called.
     */
    public FamilySafeDbHelper(Context ctx)
    {
        this.mCtx = ctx;
    }
    
    /**
     * Must run before any method that uses mDb. getWritableDatabase creates or upgrades the file
     * through DatabaseHelper and can throw if the database cannot be opened. Returns this so
     * construction and opening can be chained.
     */
    public FamilySafeDbHelper open() throws SQLException
    {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
    
    /**
     * After this, mDb must not be used again until open() is called again.
     */
    public void close()
    {
        mDbHelper.close();
    }
    
    /**
     * Takes the database as a parameter so copyDatabase can read from either the private database
     * or the export file. Rows come back sorted by name ascending, and the cursor is left before
     * the first row; the caller must close it.
     */
    public Cursor fetchAllFamily(SQLiteDatabase db)
    {
        return db.query(DATABASE_FAMILY_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_SPECIES, KEY_DOBMONTH, KEY_DOBDAY, KEY_DOBYEAR,
        		KEY_GENDER, KEY_MEASSYS, KEY_HEIGHT, KEY_WEIGHT, KEY_ETHNICITY, KEY_HAIRCOLOR, KEY_EYECOLOR, KEY_BIRTHMARKS,
        		KEY_ALLERGIES, KEY_SPECIALNEEDS, KEY_PICMONTH, KEY_PICDAY, KEY_PICYEAR, KEY_PICFILE, KEY_CARMAKE,
                KEY_CARMODEL, KEY_CARCOLOR, KEY_CARLICENSE},
                null, null, null, null, KEY_NAME + " asc");
    }
    
    /**
     * Same query, run against the database opened by open().
     */
    public Cursor fetchAllFamily() {
    	return fetchAllFamily(mDb);
    }
    
    /**
     * Returns a cursor already moved to the first matching row. If no row has this id, the cursor
     * is empty, so the callers that read columns from it straight away need an id that exists.
     */
    public Cursor fetchFamilyEntry(long rowId) throws SQLException
    {
        Cursor mCursor =
                mDb.query(true, DATABASE_FAMILY_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_SPECIES, KEY_DOBMONTH, KEY_DOBDAY, KEY_DOBYEAR,
                		KEY_GENDER, KEY_MEASSYS, KEY_HEIGHT, KEY_WEIGHT, KEY_ETHNICITY, KEY_HAIRCOLOR,
                		KEY_EYECOLOR, KEY_BIRTHMARKS, KEY_ALLERGIES, KEY_SPECIALNEEDS, KEY_PICMONTH, KEY_PICDAY,
                		KEY_PICYEAR, KEY_PICFILE, KEY_CARMAKE, KEY_CARMODEL, KEY_CARCOLOR, KEY_CARLICENSE},
                		KEY_ROWID + "=" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor fetchFamilyEntry(String name) throws SQLException
    {
    	// Doubles every single quote so the name can sit inside the quoted SQL literal built
    	// below: O'Neil becomes O''Neil. After inserting at i, the original quote has moved to
    	// i+1, so i is stepped past it before the loop's own increment. Without that step the same
    	// quote would be doubled again on every pass.
    	for(int i = 0; i < name.length(); i++)
    	{
    		if(name.charAt(i) == '\'')
    		{
    			name = new StringBuffer(name).insert(i,'\'').toString();
    			i++; // an extra character was inserted, so go past it
    		}
    	}
        // DISTINCT query matched on the exact name. If several entries share the name, the cursor
        // holds all of them and is positioned on the first; if none match, it is empty.
        Cursor mCursor =
                mDb.query(true, DATABASE_FAMILY_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_SPECIES, KEY_DOBMONTH, KEY_DOBDAY, KEY_DOBYEAR,
                		KEY_GENDER, KEY_MEASSYS, KEY_HEIGHT, KEY_WEIGHT, KEY_ETHNICITY, KEY_HAIRCOLOR,
                		KEY_EYECOLOR, KEY_BIRTHMARKS, KEY_ALLERGIES, KEY_SPECIALNEEDS, KEY_PICMONTH, KEY_PICDAY, KEY_PICYEAR,
                		KEY_PICFILE, KEY_CARMAKE, KEY_CARMODEL, KEY_CARCOLOR, KEY_CARLICENSE}, KEY_NAME + "='" + name + "'", null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Inserts a new family row and returns its row id, or -1 if the insert fails, for example when
     * a not-null text column such as name is null. The picture date is set to today and picfile to
     * an empty string, so a picture is attached later through updateFamilyPic.
     */
    public long createFamilyEntry(String name, String species, Integer dobmonth,
    		Integer dobday, Integer dobyear, String gender, int meassys, int height, int weight,
    		String ethnicity, String hairColor, String eyeColor, String birthmarks,
    		String allergies, String specialNeeds, String carMake, String carModel, String carColor,
    		String carLicense) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_SPECIES, species);
        initialValues.put(KEY_DOBMONTH, dobmonth);
        initialValues.put(KEY_DOBDAY, dobday);
        initialValues.put(KEY_DOBYEAR, dobyear);
        initialValues.put(KEY_GENDER, gender);
        initialValues.put(KEY_MEASSYS, meassys);
        initialValues.put(KEY_HEIGHT, height);
        initialValues.put(KEY_WEIGHT, weight);
        initialValues.put(KEY_ETHNICITY, ethnicity);
        initialValues.put(KEY_HAIRCOLOR, hairColor);
        initialValues.put(KEY_EYECOLOR, eyeColor);
        initialValues.put(KEY_BIRTHMARKS, birthmarks);
        initialValues.put(KEY_ALLERGIES,allergies);
        initialValues.put(KEY_SPECIALNEEDS, specialNeeds);
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so January is stored as 0; code that reads picmonth must
        // use the same convention.
        initialValues.put(KEY_PICMONTH, today.get(Calendar.MONTH));
        initialValues.put(KEY_PICDAY, today.get(Calendar.DAY_OF_MONTH));
        initialValues.put(KEY_PICYEAR, today.get(Calendar.YEAR));
        initialValues.put(KEY_PICFILE, "");
        initialValues.put(KEY_CARMAKE, carMake);
        initialValues.put(KEY_CARMODEL, carModel);
        initialValues.put(KEY_CARCOLOR, carColor);
        initialValues.put(KEY_CARLICENSE, carLicense);
        long res = mDb.insert(DATABASE_FAMILY_TABLE, null, initialValues);
        return res;
    }

    /**
     * Reads the picture path before the row is removed, since it cannot be fetched afterwards. The
     * file is deleted only when a row was actually deleted and the path names an existing file. An
     * entry whose picfile is still the empty string from createFamilyEntry has no file to remove.
     */
    public boolean deleteFamilyEntry(long rowId) {
    	Cursor familyEntry = fetchFamilyEntry(rowId);
    	String picFilename = familyEntry.getString(familyEntry.getColumnIndex(KEY_PICFILE));
    	familyEntry.close();
    	boolean deleted;
        deleted = mDb.delete(DATABASE_FAMILY_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
        
        /* if there is a picture associated with this entry, then
         * delete it
         */
        
        if(deleted)
        {
            File pic = new File(picFilename);
            if(pic.exists())
            {
                pic.delete();
            }
        }
        return deleted;
    }
    
    /**
     * Rewrites every editable column except species and the picture fields. The old name and
     * picture path are read first because the rename step below needs them after the row has
     * changed.
     */
    public boolean updateFamilyEntry(long rowId, String name, Integer dobmonth,
    		Integer dobday, Integer dobyear, String gender, int meassys, int height, int weight,
    		String ethnicity, String hairColor, String eyeColor, String birthmarks,
    		String allergies, String specialNeeds, String carMake, String carModel, String carColor,
    		String carLicense) {
    	
    	Cursor familyEntry = fetchFamilyEntry(rowId);
    	String oldName = familyEntry.getString(familyEntry.getColumnIndex(KEY_NAME));
    	String oldPicFilename = familyEntry.getString(familyEntry.getColumnIndex(KEY_PICFILE));
    	familyEntry.close();
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        args.put(KEY_DOBMONTH, dobmonth);
        args.put(KEY_DOBDAY, dobday);
        args.put(KEY_DOBYEAR, dobyear);
        args.put(KEY_GENDER, gender);
        args.put(KEY_MEASSYS, meassys);
        args.put(KEY_HEIGHT, height);
        args.put(KEY_WEIGHT, weight);
        args.put(KEY_ETHNICITY, ethnicity);
        args.put(KEY_HAIRCOLOR, hairColor);
        args.put(KEY_EYECOLOR, eyeColor);
        args.put(KEY_BIRTHMARKS, birthmarks);
        args.put(KEY_ALLERGIES, allergies);
        args.put(KEY_SPECIALNEEDS, specialNeeds);
        args.put(KEY_CARMAKE, carMake);
        args.put(KEY_CARMODEL, carModel);
        args.put(KEY_CARCOLOR, carColor);
        args.put(KEY_CARLICENSE, carLicense);
        boolean updated;
        
        // The picture is moved only when the update succeeded and the name differs, so the file is
        // not renamed for a row that was left unchanged.
        updated = mDb.update(DATABASE_FAMILY_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
        
        /* If the name changed, rename the entry's picture
         * to match the new name.
         */
        if(updated && name.equals(oldName) == false)
        {
        	File oldpic = new File(oldPicFilename);
        	File newpic;
        	String extension = ".png";
        	// Keeps the old file's extension from its last dot, for example ".jpg" from a path
        	// ending in Ann.jpg; ".png" is used when there is no dot.
        	if(oldPicFilename.lastIndexOf(".") != -1)
        	{
                extension = oldPicFilename.substring(oldPicFilename.lastIndexOf("."));
        	}
        	// Tries name plus extension first, then name1, name2 and so on until the path is free:
        	// if Bob.jpg exists, the loop tests Bob1.jpg next. picnum 0 adds no suffix, which is
        	// why pad stays empty for it.
        	int picnum=0;
        	String newPicFilename;
        	do
            {
        		String pad = "";
        		if(picnum != 0)
        		{
        		    pad = Integer.toString(picnum);
        		}
        		newPicFilename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FamilySafe/" + name + pad + extension;
        		newpic = new File(newPicFilename);
        		picnum++;
            } while(newpic.exists());
        	// If the old picture file no longer exists, nothing is renamed and picfile keeps its
        	// old value.
        	if(oldpic.exists())
        	{
        	    oldpic.renameTo(newpic);
                /* Also update the entry so the database knows where the picture is */
        	    updateFamilyPic(rowId,newPicFilename);
        	}
        }
        return updated;
    }
    
    /**
     * Sets the picture date to today moved by increment units of the given Calendar field, for
     * example Calendar.MONTH and 1. The stored old date plays no part; the new value is always
     * computed from the current date.
     */
    public boolean updateFamilyPicDate(long rowId,int field,int increment) {
    	ContentValues args = new ContentValues();
    	Calendar newDate = Calendar.getInstance();
    	/* Add the increment to the calendar so the larger fields
    	 * carry over, as from December to January of the next year
    	 */
    	newDate.add(field, increment);
        // Stored zero-based, as in createFamilyEntry.
        args.put(KEY_PICMONTH, newDate.get(Calendar.MONTH));
        args.put(KEY_PICDAY, newDate.get(Calendar.DAY_OF_MONTH));
        args.put(KEY_PICYEAR, newDate.get(Calendar.YEAR));
        return mDb.update(DATABASE_FAMILY_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Stores the picture path only; the file itself is not touched.
     */
    public boolean updateFamilyPic(long rowId,String filename) {
    	ContentValues args = new ContentValues();
        args.put(KEY_PICFILE, filename);
        return mDb.update(DATABASE_FAMILY_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Returns the MD5 digest of the UTF-8 bytes as lowercase hex, 32 characters for the 16-byte
     * digest. A null or empty password gives the empty string, which is the value the password
     * table is seeded with, so a blank password matches the initial row. If getting the digest or
     * the bytes throws, the stack trace is printed and the empty string is returned.
     */
    public String hashPassword(String password)
    {
    	/* Hash the password for storage in the database */
    	String res = "";
    	if(password != null && password.equals("") == false)
    	{
		    try  
		    {
		        MessageDigest md5 = MessageDigest.getInstance("MD5");
	
		        byte[] bytes = md5.digest(password.getBytes("UTF-8"));
	
		        for(int i = 0; i < bytes.length; i++) 
		        {
		            // Adding 0x100 forces three hex digits, so substring(1) leaves exactly two and
		            // keeps a leading zero. Byte 0x0a gives 266, then "10a", then "0a"; byte -1
		            // masks to 255, gives 511, then "1ff", then "ff".
		            res += Integer.toString( ( bytes[i] & 0xff ) + 0x100, 16).substring( 1 );
		        }
		    }  
		    catch( Exception e )  
		    {
		        e.printStackTrace();
		    }
    	}
	    
	    return res;
    }

    /**
     * Stores the hash of the new password in the first row of the password table, treating null as
     * blank, which hashes to the empty string. Returns whether a row was written.
     */
    public boolean updatePassword(String password) {
    	boolean saved;
    	if(password == null)
    	{
    		password = "";
    	}
    	Cursor mCursor =
                mDb.query(true, DATABASE_PASSWORD_TABLE, new String[] {KEY_ROWID, KEY_PASSWORD}, null, null,
                        null, null, null, null);
    	// A null cursor is taken to mean the table is missing. In this branch the table is
    	// recreated holding an empty password rather than the given one, and the result of that
    	// insert is returned.
    	if(mCursor == null)
    	{
    		/* We have no password table.  Create the
    		 * table and add a default password.
    		 */
    		mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_PASSWORD_TABLE);
    		mDb.execSQL(DATABASE_PASSWORD_CREATE);
    		ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_PASSWORD,"");
			saved = mDb.insert(DATABASE_PASSWORD_TABLE, null, initialValues) > 0;
    	}
    	else
    	{
	    	// Only the first row's id is used, matching the single row that onCreate and onUpgrade
	    	// insert.
	    	mCursor.moveToFirst();
	    	long rowId = mCursor.getLong(mCursor.getColumnIndexOrThrow(KEY_ROWID));
	    	mCursor.close();
	        ContentValues args = new ContentValues();
	        args.put(KEY_PASSWORD, hashPassword(password));
	        saved = mDb.update(DATABASE_PASSWORD_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    	}
        return saved;
    }
    
    /**
     * Hashes the input the same way as updatePassword and compares it with the hash stored in the
     * first row. A blank input therefore matches while the stored value is empty or null.
     */
    public boolean checkPassword(String password)
    {
    	boolean matches = true;
    	if(password == null)
    	{
    		password = "";
    	}
        Cursor mCursor =
                mDb.query(true, DATABASE_PASSWORD_TABLE, new String[] {KEY_ROWID, KEY_PASSWORD}, null, null,
                        null, null, null, null);
        if(mCursor == null)
        {
        	/* password table doesn't exist.  It must be an older version
        	 * without a password table.  So the password is only correct
        	 * if the input password is blank
        	 */
        	if(password == null || password.equals(""))
        	{
        		matches = true;
        	}
        	else
        	{
        		matches = false;
        	}
        }
        else
        {
            mCursor.moveToFirst();
            String hash = hashPassword(password);
            String storedHash = mCursor.getString(mCursor.getColumnIndexOrThrow(KEY_PASSWORD));
            mCursor.close();
            if(storedHash == null)
            {
            	storedHash = "";
            }
            matches = storedHash.equals(hash);
        }
        return matches;
    }
    
    /**
     * Replaces dst's family table with a copy of src's rows and leaves the other tables in dst
     * alone. The source cursor is opened before the drop. Rows are re-inserted without _id, so dst
     * assigns new ids in name order because fetchAllFamily sorts by name. An empty or null source
     * leaves dst with an empty, freshly created table.
     */
    public void copyDatabase(SQLiteDatabase src, SQLiteDatabase dst)
    {
    	Cursor family = fetchAllFamily(src);
        dst.execSQL("DROP TABLE IF EXISTS " + DATABASE_FAMILY_TABLE);
        dst.execSQL(DATABASE_FAMILY_CREATE);
        
    	if (family != null && family.getCount() > 0) {
    	    // Same forward walk as in onUpgrade, moving and then reading until the last row has
    	    // been copied; the count check above keeps an empty cursor out of the loop.
    	    while (!family.isLast()) {
    	        family.moveToNext();
    	        // Integer columns are read with getInt and text columns with getString, and every
    	        // current column except _id is copied.
    	        ContentValues initialValues = new ContentValues();
    	        initialValues.put(KEY_NAME, family.getString(family
    	        		.getColumnIndex(KEY_NAME)));
    	        initialValues.put(KEY_SPECIES, family.getString(family
    	        		.getColumnIndex(KEY_SPECIES)));
    	        initialValues.put(KEY_DOBMONTH, family.getInt(family
    	        		.getColumnIndex(KEY_DOBMONTH)));
    	        initialValues.put(KEY_DOBDAY, family.getInt(family
    	        		.getColumnIndex(KEY_DOBDAY)));
    	        initialValues.put(KEY_DOBYEAR, family.getInt(family
    	        		.getColumnIndex(KEY_DOBYEAR)));
    	        initialValues.put(KEY_GENDER, family.getString(family
    	        		.getColumnIndex(KEY_GENDER)));
    	        initialValues.put(KEY_MEASSYS, family.getInt(family
    	        		.getColumnIndex(KEY_MEASSYS)));
    	        initialValues.put(KEY_HEIGHT, family.getInt(family
    	        		.getColumnIndex(KEY_HEIGHT)));
    	        initialValues.put(KEY_WEIGHT, family.getInt(family
    	        		.getColumnIndex(KEY_WEIGHT)));
    	        initialValues.put(KEY_ETHNICITY, family.getString(family
    	        		.getColumnIndex(KEY_ETHNICITY)));
    	        initialValues.put(KEY_HAIRCOLOR, family.getString(family
    	        		.getColumnIndex(KEY_HAIRCOLOR)));
    	        initialValues.put(KEY_EYECOLOR, family.getString(family
    	        		.getColumnIndex(KEY_EYECOLOR)));
    	        initialValues.put(KEY_BIRTHMARKS, family.getString(family
    	        		.getColumnIndex(KEY_BIRTHMARKS)));
    	        initialValues.put(KEY_ALLERGIES, family.getString(family
        	        	.getColumnIndex(KEY_ALLERGIES)));
		        initialValues.put(KEY_SPECIALNEEDS, family.getString(family
    	        	.getColumnIndex(KEY_SPECIALNEEDS)));
    	        initialValues.put(KEY_PICMONTH, family.getInt(family
    	        		.getColumnIndex(KEY_PICMONTH)));
    	        initialValues.put(KEY_PICDAY, family.getInt(family
    	        		.getColumnIndex(KEY_PICDAY)));
    	        initialValues.put(KEY_PICYEAR, family.getInt(family
    	        		.getColumnIndex(KEY_PICYEAR)));
    	        initialValues.put(KEY_PICFILE, family.getString(family
    	        		.getColumnIndex(KEY_PICFILE)));
		        initialValues.put(KEY_CARMAKE, family.getString(family
    	        		.getColumnIndex(KEY_CARMAKE)));
    	        initialValues.put(KEY_CARMODEL, family.getString(family
    	        		.getColumnIndex(KEY_CARMODEL)));
    	        initialValues.put(KEY_CARCOLOR, family.getString(family
    	        		.getColumnIndex(KEY_CARCOLOR)));
    	        initialValues.put(KEY_CARLICENSE, family.getString(family
    	        		.getColumnIndex(KEY_CARLICENSE)));
    	        dst.insert(DATABASE_FAMILY_TABLE, null, initialValues);
    	    }
    	}
    	if(family != null)
    	{
    	    family.close();
    	}
    }
    
    /**
     * Writes the family table and a version row to SDDBFILENAME and returns one of the EXPORT
     * codes; this method writes no password data. Only SQLiteException is mapped to
     * EXPORTFAIL_NOCREATE, and other exceptions reach the caller.
     */
    public int exportDatabaseToSd()
    {
    	String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sddbfile = new File(SDDBFILENAME);
            try {
                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(sddbfile, null);
                copyDatabase(mDb, db);
        	    // Write the database version number to tell which version
        	    // we are in case we do upgrades
        	    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_VERSION_TABLE);
        	    db.execSQL(DATABASE_VERSION_CREATE);
        	    ContentValues initialValues = new ContentValues();
        	    // A single row holding the current schema number, which importDatabaseFromSd reads
        	    // back.
        	    initialValues.put(KEY_VERSION, DATABASE_VERSION);
        	    db.insert(DATABASE_VERSION_TABLE,null,initialValues);
        	    db.close();
            }
            catch(SQLiteException e)
            {
            	return EXPORTFAIL_NOCREATE;
            }
    	}
    	else
    	{
    		return EXPORTFAIL_NOSD;
    	}
    	return EXPORTSUCCESS;
    }
    
    /**
     * Opens the export file read-only, copies its family rows over the private family table, then
     * replays onUpgrade from the file's version to bring the imported rows to the current layout.
     * Returns IMPORTSUCCESS, or a code for an unmounted card, a missing file, or a file SQLite
     * cannot open or read.
     */
    public int importDatabaseFromSd() {
    	String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
            String dbfilename = SDDBFILENAME;
            File dbfile = new File(dbfilename);
            if(dbfile.exists())
            {
				try {
		            SQLiteDatabase db = SQLiteDatabase.openDatabase(dbfilename, null, SQLiteDatabase.OPEN_READONLY);
		            if(db.isOpen())
		            {
		            	// The copy happens before the version is read and goes through
		            	// fetchAllFamily's current column list. A source table lacking one of
		            	// those columns makes the query throw SQLiteException, which is reported
		            	// as IMPORTFAIL_BADDB.
		            	copyDatabase(db, mDb);
		                int oldVersionNum = 1; // This is the first one, so if there is no version table, this is version 1
		            	Cursor version = null;
		            	try {
		                    // A file without a version table makes this query throw; the exception
		                    // is caught below, so oldVersionNum stays 1.
		                    version = db.query(DATABASE_VERSION_TABLE, new String[] {KEY_VERSION},
		                    		null, null, null, null, null);
		            	}
                        catch(SQLiteException e)
                        {
                        	/* There is no version table, so leave versionNum as 1 */
                        }
		            	if(version != null && version.getCount() > 0) {
		            		version.moveToFirst();
		            		// Only the first row is read; an export writes exactly one.
		            		oldVersionNum = version.getInt(version.getColumnIndex(KEY_VERSION));
		            	}
		            	if(version != null) // could have gotten here by exception, so make sure
		                {
		            	    version.close();
		                }
		            	// The file is closed before the upgrade, which runs only against mDb.
		            	db.close();
		            	// Called directly on the nested helper with mDb; when the file records the
		            	// current version, the default case does nothing.
		            	mDbHelper.onUpgrade(mDb, oldVersionNum, DATABASE_VERSION);
		            }
		            else
		            {
		            	return IMPORTFAIL_BADDB;
		            }
				}
				catch(SQLiteException e)
                {
                	return IMPORTFAIL_BADDB;
                }
            }
            else
            {
            	return IMPORTFAIL_NOFILE;
            }
    	}
    	else
    	{
    		return IMPORTFAIL_NOSD;
    	}
    	return IMPORTSUCCESS;
    }
    
    /**
     * Turns the current cursor row into a map from column name to string, for any past layout of
     * the family table. Integer columns are read with getInt and stored as decimal text, which the
     * upgrade loop turns back into numbers with Integer.decode. Columns absent from older layouts
     * are looked up with getColumnIndexOrThrow so a missing one is caught: species defaults to
     * "person" and each car field to an empty string.
     */
    private static HashMap<String, String> entryToHash(Cursor entriesCursor) {
    	HashMap<String, String> familyEntry = new HashMap<String, String>();
    	int index;
    	String fieldName;
    	String stringValue;
    	Integer intValue;
    	fieldName = KEY_NAME;
    	index = entriesCursor.getColumnIndex(fieldName);
    	stringValue = entriesCursor.getString(index);
    	familyEntry.put(fieldName, stringValue);
    	fieldName = KEY_SPECIES;
    	try
    	{
    	    // Throws when the query did not select species, as in the version 1 read, which sends
    	    // control to the default below.
    	    index = entriesCursor.getColumnIndexOrThrow(fieldName);
    	    stringValue = entriesCursor.getString(index);
    	    familyEntry.put(fieldName, stringValue);
    	}
    	catch(Exception e)
    	{
    		familyEntry.put(fieldName, "person");
    	}
    	fieldName = KEY_DOBMONTH;
    	index = entriesCursor.getColumnIndex(fieldName);
    	// The getInt result is boxed so toString can give its decimal text; for example, 7 becomes
    	// "7".
    	intValue = entriesCursor.getInt(index);
    	stringValue = intValue.toString();
    	familyEntry.put(fieldName, stringValue);
    	fieldName = KEY_DOBDAY;
    	index = entriesCursor.getColumnIndex(fieldName);
    	intValue = entriesCursor.getInt(index);
    	stringValue = intValue.toString();
    	familyEntry.put(fieldName, stringValue);
    	fieldName = KEY_DOBYEAR;
    	index = entriesCursor.getColumnIndex(fieldName);
    	intValue = entriesCursor.getInt(index);
    	stringValue = intValue.toString();
    	familyEntry.put(fieldName, stringValue);
    	fieldName = KEY_GENDER;
    	index = entriesCursor.getColumnIndex(fieldName);
    	stringValue = entriesCursor.getString(index);
    	familyEntry.put(fieldName, stringValue);
    	fieldName = KEY_MEASSYS;
    	index = entriesCursor.getColumnIndex(fieldName);
    	intValue = entriesCursor.getInt(index);
    	stringValue = intValue.toString();
    	familyEntry.put(fieldName, stringValue);
    	fieldName = KEY_HEIGHT;
    	index = entriesCursor.getColumnIndex(fieldName);
    	intValue = entriesCursor.getInt(index);
    	stringValue = intValue.toString();
    	familyEntry.put(fieldName, stringValue);
    	fieldName = KEY_WEIGHT;
    	index = entriesCursor.getColumnIndex(fieldName);
    	intValue = entriesCursor.getInt(index);
    	stringValue = intValue.toString();
    	familyEntry.put(fieldName, stringValue);
    	fieldName = KEY_ETHNICITY;
    	index = entriesCursor.getColumnIndex(fieldName);
    	stringValue = entriesCursor.getString(index);
    	familyEntry.put(fieldName, stringValue);
    	fieldName = KEY_HAIRCOLOR;
    	index = entriesCursor.getColumnIndex(fieldName);
    	stringValue = entriesCursor.getString(index);
    	familyEntry.put(fieldName, stringValue);
    	fieldName = KEY_EYECOLOR;
    	index = entriesCursor.getColumnIndex(fieldName);
    	stringValue = entriesCursor.getString(index);
    	familyEntry.put(fieldName, stringValue);
    	fieldName = KEY_BIRTHMARKS;
    	index = entriesCursor.getColumnIndex(fieldName);
    	stringValue = entriesCursor.getString(index);
    	familyEntry.put(fieldName, stringValue);
    	fieldName = KEY_ALLERGIES;
    	index = entriesCursor.getColumnIndex(fieldName);
    	stringValue = entriesCursor.getString(index);
    	familyEntry.put(fieldName, stringValue);
    	fieldName = KEY_SPECIALNEEDS;
    	index = entriesCursor.getColumnIndex(fieldName);
    	stringValue = entriesCursor.getString(index);
    	familyEntry.put(fieldName, stringValue);
    	fieldName = KEY_PICMONTH;
    	index = entriesCursor.getColumnIndex(fieldName);
    	intValue = entriesCursor.getInt(index);
    	stringValue = intValue.toString();
    	familyEntry.put(fieldName, stringValue);
    	fieldName = KEY_PICDAY;
    	index = entriesCursor.getColumnIndex(fieldName);
    	intValue = entriesCursor.getInt(index);
    	stringValue = intValue.toString();
    	familyEntry.put(fieldName, stringValue);
    	fieldName = KEY_PICYEAR;
    	index = entriesCursor.getColumnIndex(fieldName);
    	intValue = entriesCursor.getInt(index);
    	stringValue = intValue.toString();
    	familyEntry.put(fieldName, stringValue);
    	fieldName = KEY_PICFILE;
    	index = entriesCursor.getColumnIndex(fieldName);
    	stringValue = entriesCursor.getString(index);
    	familyEntry.put(fieldName, stringValue);
    	fieldName = KEY_CARMAKE;
    	try
    	{
	    	// Neither upgrade query selects the car columns, so during onUpgrade this lookup and
	    	// the three below throw, and the empty default is used.
	    	index = entriesCursor.getColumnIndexOrThrow(fieldName);
	    	stringValue = entriesCursor.getString(index);
	    	familyEntry.put(fieldName, stringValue);
    	}
    	catch(Exception e)
    	{
    	    familyEntry.put(fieldName, "");	
    	}
    	fieldName = KEY_CARMODEL;
    	try
    	{
    	    index = entriesCursor.getColumnIndexOrThrow(fieldName);
    	    stringValue = entriesCursor.getString(index);
    	    familyEntry.put(fieldName, stringValue);
    	}
    	catch(Exception e)
    	{
    		familyEntry.put(fieldName, "");
    	}
    	fieldName = KEY_CARCOLOR;
    	try
    	{
    	    index = entriesCursor.getColumnIndexOrThrow(fieldName);
    	    stringValue = entriesCursor.getString(index);
    	    familyEntry.put(fieldName, stringValue);
    	}
    	catch(Exception e)
    	{
    		familyEntry.put(fieldName, "");
    	}
    	fieldName = KEY_CARLICENSE;
    	try
    	{
    		index = entriesCursor.getColumnIndexOrThrow(fieldName);
    	    stringValue = entriesCursor.getString(index);
    	    familyEntry.put(fieldName, stringValue);
    	}
    	catch(Exception e)
    	{
    		familyEntry.put(fieldName, "");
    	}
    	return familyEntry;
    }
}
