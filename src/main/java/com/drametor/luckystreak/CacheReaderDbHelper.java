/*
 * Keeps a SQLite cache of downloaded resources keyed by URL, holding each one's MIME type,
 * encoding and raw bytes. copyDBIfNeeded replaces the database file with the copy bundled in the
 * app's assets whenever the app's version code differs from the code stored in shared preferences,
 * then stores the new code. Calling it before the helper first opens the database lets that open
 * find the copied file. insertCacheEntry reads a stream into memory and adds a row, and
 * getCacheEntry returns the first row matching a URL, or null. A change of schema version drops
 * the table and recreates it empty.
 */
package com.drametor.luckystreak;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CacheReaderDbHelper extends SQLiteOpenHelper
{	
	
	/**
	 * Changing this value makes SQLiteOpenHelper call onUpgrade, or onDowngrade when it is lower,
	 * and both discard every cached row.
	 */
	public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "LSSCache.db";
    
	private static final String TAG = "CacheReader";
	
	/**
	 * Holds the app version code that the current database file was copied for; it reads as -1
	 * until first set.
	 */
	private static final String PREFS_KEY_CACHE_APP_VERSION = "com.drametor.luckystreak.CacheAppVersion";
	
	private static String DATABASE_PATH = "/data/data/YOUR_PACKAGE/databases/";
	
    private static final String TABLE_NAME = "Cache";
    private static final String COLUMN_ID = "_ID";
    private static final String COLUMN_URL = "_URL";
    private static final String COLUMN_MIMETYPE = "_MIMETYPE";
    private static final String COLUMN_ENCODING = "_ENCODING";
    private static final String COLUMN_DATA = "_DATA";
	
    /**
     * _ID as INTEGER PRIMARY KEY aliases the rowid, and _URL has no unique constraint, so the same
     * URL can be stored in more than one row.
     */
    private static final String SQL_CREATE_ENTRIES =
    		"CREATE TABLE " + TABLE_NAME + " (" +
    		COLUMN_ID + " INTEGER PRIMARY KEY," +
    		COLUMN_URL + " TEXT," +
    		COLUMN_MIMETYPE + " TEXT," +
    		COLUMN_ENCODING + " TEXT," +
    		COLUMN_DATA + " BLOB )";

    private static final String SQL_DELETE_ENTRIES =
        "DROP TABLE IF EXISTS " + TABLE_NAME;
    
    public CacheReaderDbHelper(Context context) 
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade policy is to simply discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }
    
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
    
    /**
     * Returns true only when a file existed and was deleted, so a missing file also gives false.
     */
    public static boolean deleteDBFile(Context context) {
    	File f = getDatabaseFilePath(context);
    	boolean succeed = false;
    	if(f.exists()) {
    		succeed = f.delete();
    		if(!succeed) Log.e(TAG, "Can't delete cache file");
    	}
    	return succeed;
    }
    
    public static void copyDBIfNeeded(Context context)	{
		File dbfile = getDatabaseFilePath(context);
	    Log.d(TAG,"Database location: "+dbfile.getAbsolutePath());
	    int appVersion = getAppVersionCode(context);
		int cacheVersion = getCacheVersionCode(context);
		// Example: on first run the stored code is -1 and the app code is 12, so the file is
		// copied and 12 is stored; the next launch sees 12 == 12 and does nothing. If the app code
		// can't be read it is also -1, which matches an unset preference, so nothing is copied.
		if(appVersion != cacheVersion) {
			if(dbfile.exists()) {
				Log.i(TAG, "Cache file version "+cacheVersion 
						+ ". App version "+appVersion
						+". Removing cache file...");
				boolean succeed = dbfile.delete();
				if(!succeed) Log.e(TAG, "Can't delete cache file");
			}
			// The databases folder is not there yet on a fresh install.
			dbfile.getParentFile().mkdirs();
			try (InputStream is = context.getAssets().open(DATABASE_NAME);
				 OutputStream os = new FileOutputStream(dbfile))
	    	{
	    		copyFile(is, os);
	    	}
	    	catch (IOException eIO) {
	    		Log.e(TAG, "copy db from assets failed: " + eIO.toString());
	    	}
			// This runs after the copy attempt whether or not the copy succeeded, so a later
			// launch with the same version skips this block.
			setCacheVersionCode(context, appVersion);
		}
	}
    
  	/**
  	 * Copies in 16 KB chunks until read returns -1 or 0, then flushes and closes both streams
  	 * itself.
  	 */
  	private static void copyFile(InputStream is, OutputStream os) throws IOException
  	{
  	    byte[] buffer = new byte[16384];
  	    int length;
  	     
  	    while((length = is.read(buffer)) > 0) 
  	    {
  	    	os.write(buffer, 0, length);
  	    }
  	 
  	    os.flush();
  	    os.close();
  	    is.close(); 
  	}
  	
  	
  	/**
  	 * Copies the database file into the app's external files directory only when storage is
  	 * mounted writable; read-only and other states are just logged.
  	 */
  	private static void copyFileToSdCard(Context context, File cache) {
  		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			    // Write to SD Card
			    File root = context.getExternalFilesDir(null);
			    File f = new File(root, DATABASE_NAME);
			    root.mkdirs();
			    try (InputStream is = new FileInputStream(cache); OutputStream os = new FileOutputStream(f)) {
			    	copyFile(is, os);
			    	Log.i(TAG, "Copied cache db ("+DATABASE_NAME+") to user retrievable location on device");
			    } catch (IOException eIO) {
	    			Log.e(TAG, "copy db to sdcard failed: " + eIO.toString());
			    }
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			Log.e(TAG,"SD card is read only");
		} else {
			Log.e(TAG,"SD card not available for write.  State = "+state);
		}
  	}
    
    /**
     * Reads the whole stream into memory. Returns null on an I/O error, and then insertCacheEntry
     * stores nothing.
     */
    byte[] getData(InputStream stream) {
    	try {
    		ByteArrayOutputStream bo = new ByteArrayOutputStream(4096);
    		final byte[] buff = new byte[4096]; 
    		        int readcount; 
    		// Stops only when read reports end of stream with -1; a zero-length read writes
    		// nothing and the loop goes on.
    		while ((readcount = stream.read(buff, 0, buff.length)) >= 0) { 
    			bo.write(buff, 0, readcount); 
    		}
    		
    		return bo.toByteArray();
    	} catch (IOException e) {
    		return null;
    	}
    }
    
    /**
     * Each call adds a new row, even for a URL already cached. getWritableDatabase may create or
     * upgrade the database on first use.
     */
    public void insertCacheEntry(String url, String mimeType, String encoding, InputStream dataStream) {
    	byte[] data = getData(dataStream);
    	if (data == null) {
    		return; // a failed download is not cached
    	}
    	// Gets the data repository in write mode
    	SQLiteDatabase db = this.getWritableDatabase();

    	// Create a new map of values, where column names are the keys
    	ContentValues values = new ContentValues();
    	values.put(COLUMN_URL, url);
    	values.put(COLUMN_MIMETYPE, mimeType);
    	values.put(COLUMN_ENCODING, encoding);
    	values.put(COLUMN_DATA, data);

    	// Insert the new row, will return the primary key, but we'll ignore.
    	db.insert(TABLE_NAME, null, values);
    }
    
    /**
     * Returns null both on a miss and on any exception. With no sort order, when a URL has several
     * rows, the one used is whichever the cursor returns first.
     */
    public CacheEntry getCacheEntry(String url) {
    	CacheEntry entry = null;
    	try {
    		SQLiteDatabase db = this.getReadableDatabase();

    		String[] projection = {
    				COLUMN_ID,
    				COLUMN_MIMETYPE,
    				COLUMN_ENCODING,
    				COLUMN_DATA
    		};
    		
    		String selection = COLUMN_URL + " = ?";
    		String[] selectionArgs = { url };

    		Cursor c = db.query(
    				TABLE_NAME,  // The table to query
    				projection,                               // The columns to return
    				selection,                                // The columns for the WHERE clause
    				selectionArgs,                            // The values for the WHERE clause
    				null,                                     // don't group the rows
    				null,                                     // don't filter by row groups
    				null                                 // The sort order
    				);
    		try {
    			if (c.moveToFirst()) {
    				entry = new CacheEntry();
    				entry.url = url;
    				// Indices follow the projection: 0 is _ID, which is fetched but not read, and
    				// 1 to 3 are the MIME type, encoding and data.
    				entry.mimeType = c.getString(1);
    				entry.encoding = c.getString(2);
    				entry.data = c.getBlob(3);
    			}
    		} finally {
    			c.close();
    		}

    	} catch (Exception e) {
    		// Any failure, including an error opening the database, is logged and then reported to
    		// the caller as a plain miss.
    		Log.e(TAG, "Exception retrieving url from cache: " + url);
    		Log.e(TAG, "Cache Exception retrieving from cache: " + e);
    		System.gc();
    		entry = null;
    	} 
    	return entry;
    }  

	private static File getDatabaseFilePath(Context context) {
		return context.getDatabasePath(DATABASE_NAME);
	}
	
	private static int getAppVersionCode(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch(Exception e) {
			Log.e(TAG, "Can't extract app version code: "+e.getMessage());
			// -1 marks an unknown version, which copyDBIfNeeded compares against the stored code.
			return -1;
		}
	}
	
	private static int getCacheVersionCode(Context context) {
		SharedPreferences prefs = getPreferences(context);
		return prefs.getInt(PREFS_KEY_CACHE_APP_VERSION, -1);
	}
	
	private static void setCacheVersionCode(Context context, int versionCode) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREFS_KEY_CACHE_APP_VERSION, versionCode);
		// commit writes synchronously, so the stored code is saved before copyDBIfNeeded returns.
		editor.commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		// The preferences file is named after the package and opened in private mode.
		return context.getSharedPreferences(
				context.getPackageName()
				,Context.MODE_PRIVATE
				);
	}

}
