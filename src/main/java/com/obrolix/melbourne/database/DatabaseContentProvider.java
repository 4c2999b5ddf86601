/*
 * Exposes the channel and program tables of a LocalDatabase to content-resolver clients, turning
 * each request URI into a table plus, for most paths, a single-column equality filter. The static
 * UriMatcher maps a URI to one of the integer codes below, and insert, query, update and delete
 * each switch on that code. All four fetch a database from the helper built in onCreate. Paths of
 * the form table/column/value replace any selection from the caller with "column = ?" bound to the
 * URI's last segment. Writes report themselves with notifyChange on the request URI, and query
 * registers its cursor on that same URI.
 */
package com.obrolix.melbourne.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DatabaseContentProvider extends ContentProvider {

	/* *****************************************************
	 * Data Object <-> Database table
	 * Channel		<-> channel
	 * Program		<-> program
	 */
	
	// the TAG for logging purpose
	private static final String TAG = "DatabaseContentProvider";
	
	// matching URI. 
	// TODO should create multiple uriMatchers. 
	private static final UriMatcher uriMatcher;
	/**
	 * Set once in onCreate and shared by every request method, each of which asks it for a
	 * readable or writable database per call.
	 */
	private LocalDatabase dbHelper;
	
	// authority is class name
	public static final String AUTHORITY = "com.obrolix.melbourne.database.DatabaseContentProvider";
	
	// base URI for accessing the CP from outside
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	
	// **********************************
	// Channel paths 
	// Some fileds are not necessary added here. For example episode in program, 
	// desc in channel, etc. 
	// **********************************
	public static final String CHANNEL_PATH 		= "channel";
	/**
	 * "#" in a UriMatcher pattern matches only digits, so ".../channel/_id/42" matches
	 * CHANNEL_SPECIFY__ID while ".../channel/_id/abc" matches nothing and is rejected as an
	 * unknown URI.
	 */
	public static final String CHANNEL__ID_PATH 	= CHANNEL_PATH + "/_id/#";
	/**
	 * "*" matches any text in one segment, so ".../channel/name/ABC" matches, and the request
	 * methods read "ABC" back with getLastPathSegment.
	 */
	public static final String CHANNEL_NAME_PATH 	= CHANNEL_PATH + "/name/*";
	public static final String CHANNEL_LOGO_PATH 	= CHANNEL_PATH + "/logo/*";
	
	// **********************************
	// Program paths
	// **********************************
	public static final String PROGRAM_PATH 			= "program";
	public static final String PROGRAM__ID_PATH			= PROGRAM_PATH + "/_id/#";
	public static final String PROGRAM_NAME_PATH		= PROGRAM_PATH + "/name/*";
	public static final String PROGRAM_DESC_PATH		= PROGRAM_PATH + "/desc/*";
	public static final String PROGRAM_CHANNEL_PATH		= PROGRAM_PATH + "/channel/*";
	public static final String PROGRAM_TIMESTART_PATH	= PROGRAM_PATH + "/timestart/*";
	public static final String PROGRAM_TIMEEND_PATH		= PROGRAM_PATH + "/timeend/*";
	public static final String PROGRAM_HUMANTIMESTART_PATH = PROGRAM_PATH + "/humantimestart/*";
	
	/**
	 * Not nested under PROGRAM_PATH, so it never collides with the program patterns. Only query
	 * has a case for its code.
	 */
	public static final String  UNIQUE_PROGRAM_CHANNEL_PATH	= "UNIQUE/program/channel";
	
	// *********************************
	// Channel actions
	// specifiy the matching function
	// when calling this URI, which function will be called
	// *********************************
	public static final int 	CHANNEL				= 0;
	/**
	 * These codes are what uriMatcher.match returns and what each request method's switch compares
	 * against, so every path needs a distinct value.
	 */
	public static final int     CHANNEL_SPECIFY__ID = 1;
	public static final int 	CHANNEL_SPECIFY_NAME= 2;
	public static final int     CHANNEL_SPECIFY_LOGO= 3;
	
	// *********************************
	// Program actions
	// *********************************
	public static final int 	PROGRAM				= 8;
	public static final int 	PROGRAM_SPECIFY__ID	= 9;
	public static final int		PROGRAM_SPECIFY_NAME= 10;
	public static final int		PROGRAM_SPECIFY_DESC= 11;
	public static final int		PROGRAM_SPECIFY_CHANNEL	= 12;
	public static final int		PROGRAM_SPECIFY_TIMESTART	= 13;
	public static final int		PROGRAM_SPECIFY_TIMEEND		= 14;
	public static final int		PROGRAM_SPECIFY_HUMANTIMESTART = 15;
	
	/**
	 * Insert, update and delete have no case for this code, so they throw IllegalArgumentException
	 * when given the unique-channel URI.
	 */
	public static final int		UNIQUE_PROGRAM_SPECIFY_CHANNEL	= 16;
	
	
	// initialize the uriMatcher
	static {
		// NO_MATCH (-1) is returned for the bare authority and for any unregistered path; that
		// value reaches each switch's default branch and throws.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		// For channel stuff 
		uriMatcher.addURI(AUTHORITY, CHANNEL_PATH, 			CHANNEL);
		uriMatcher.addURI(AUTHORITY, CHANNEL__ID_PATH, 		CHANNEL_SPECIFY__ID);
		uriMatcher.addURI(AUTHORITY, CHANNEL_NAME_PATH, 	CHANNEL_SPECIFY_NAME);
		uriMatcher.addURI(AUTHORITY, CHANNEL_LOGO_PATH, 	CHANNEL_SPECIFY_LOGO);
		
		// For program stuff
		uriMatcher.addURI(AUTHORITY, PROGRAM_PATH, 				PROGRAM);
		uriMatcher.addURI(AUTHORITY, PROGRAM__ID_PATH, 			PROGRAM_SPECIFY__ID);
		uriMatcher.addURI(AUTHORITY, PROGRAM_NAME_PATH, 	    PROGRAM_SPECIFY_NAME);
		uriMatcher.addURI(AUTHORITY, PROGRAM_DESC_PATH, 	    PROGRAM_SPECIFY_DESC);
		uriMatcher.addURI(AUTHORITY, PROGRAM_CHANNEL_PATH,      PROGRAM_SPECIFY_CHANNEL);
		uriMatcher.addURI(AUTHORITY, PROGRAM_TIMESTART_PATH, 	PROGRAM_SPECIFY_TIMESTART);
		uriMatcher.addURI(AUTHORITY, PROGRAM_TIMEEND_PATH, 	    PROGRAM_SPECIFY_TIMEEND);
		uriMatcher.addURI(AUTHORITY, PROGRAM_HUMANTIMESTART_PATH, 			PROGRAM_SPECIFY_HUMANTIMESTART);
		
		uriMatcher.addURI(AUTHORITY, UNIQUE_PROGRAM_CHANNEL_PATH,			UNIQUE_PROGRAM_SPECIFY_CHANNEL);
		
		
	}
	
	// **********************************
	// create the local database helper
	// **********************************
	@Override
	public boolean onCreate() {
		// Only builds the helper; no database is fetched here, since each request method gets one
		// from the helper itself.
		dbHelper = new LocalDatabase(getContext());
		return false;
	}

	// **********************************
	// insert new record into the data base
	// **********************************
	@Override
    public Uri insert(Uri uri, ContentValues values) {
		// from the input info, determine which table to operate on
		
        int uriType = uriMatcher.match(uri);
        // The writable database is fetched before the switch, so it is obtained even for a URI
        // that then throws.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String recordPath = "";
        String insertTable = "";
        // Receives the row id from db.insert and is concatenated into recordPath below.
        Long id = 0L;
        // Only the bare table paths accept inserts; any filtered path such as ".../channel/_id/5"
        // falls to the default branch.
        switch (uriType) {
            case CHANNEL:
            	// for manipulating the channel table
            	insertTable = "channel";
            	// insert record 
            	id = db.insert(insertTable, null, values);
            	// The result is the content URI of the new row, for example ".../channel/_id/42". A
            	// failed insert gives id -1, so the result ends in "channel/_id/-1".
            	recordPath = CHANNEL_PATH + "/_id/" + id;
                break;
            case PROGRAM:
            	// for manipulating the program table
            	insertTable = "program";
            	// insert records
            	id = db.insert(insertTable, null, values);
            	recordPath = PROGRAM_PATH + "/_id/" + id;
            	break;
            // The unique-channel URI and every column-filter URI land here as well as unregistered
            // ones.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
        // Notifies on the request URI, for example ".../program", not on the row URI that is
        // returned.
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(CONTENT_URI, recordPath);
    }
	
	 @Override
	  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int uriType = uriMatcher.match(uri);
		// Queries need only read access, unlike the other three request methods.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor queryResult = null;
		switch (uriType) {
        case CHANNEL:
        	// The bare table path passes the caller's projection, selection, arguments and sort
        	// order through unchanged; a null selection returns every row, and the null limit
        	// means no row cap.
        	queryResult = db.query("channel", projection, selection, selectionArgs, null, null, sortOrder, null);
            break;
        case CHANNEL_SPECIFY__ID:
        	// From here on, the caller's selection and arguments are overwritten and only
        	// projection and sortOrder still apply. For ".../channel/_id/42" this runs "_id = ?"
        	// bound to "42".
        	selection = "_id = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	queryResult = db.query("channel", projection, selection, selectionArgs, null, null, sortOrder, null);
            break;
        case CHANNEL_SPECIFY_NAME:
        	selection = "name = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	queryResult = db.query("channel", projection, selection, selectionArgs, null, null, sortOrder, null);
            break;
        case CHANNEL_SPECIFY_LOGO:
        	selection = "logo = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	queryResult = db.query("channel", projection, selection, selectionArgs, null, null, sortOrder, null);
            break;
        case PROGRAM:
        	queryResult = db.query("program", projection, selection, selectionArgs, null, null, sortOrder, null);
            break;
        case PROGRAM_SPECIFY__ID:
        	selection = "_id = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	queryResult = db.query("program", projection, selection, selectionArgs, null, null, sortOrder, null);
            break;
        case PROGRAM_SPECIFY_NAME:
        	selection = "name = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	queryResult = db.query("program", projection, selection, selectionArgs, null, null, sortOrder, null);
            break;
        case PROGRAM_SPECIFY_DESC:
        	// The whole desc text must equal the last segment; "= ?" does no partial matching.
        	selection = "desc = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	queryResult = db.query("program", projection, selection, selectionArgs, null, null, sortOrder, null);
            break;
        case PROGRAM_SPECIFY_CHANNEL:
        	// For ".../program/channel/ABC" this returns every program row whose channel column
        	// equals "ABC".
        	selection = "channel = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	queryResult = db.query("program", projection, selection, selectionArgs, null, null, sortOrder, null);
            break;
        case PROGRAM_SPECIFY_TIMESTART:
        	selection = "timestart = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	queryResult = db.query("program", projection, selection, selectionArgs, null, null, sortOrder, null);
            break;
        case PROGRAM_SPECIFY_TIMEEND:
        	selection = "timeend = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	queryResult = db.query("program", projection, selection, selectionArgs, null, null, sortOrder, null);
            break;
        case PROGRAM_SPECIFY_HUMANTIMESTART:
        	selection = "humantimestart = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	queryResult = db.query("program", projection, selection, selectionArgs, null, null, sortOrder, null);
            break;
        case UNIQUE_PROGRAM_SPECIFY_CHANNEL:
        	// This raw SQL ignores projection, selection, arguments and sort order; the cursor has
        	// a single channel column with one row per distinct value.
        	String sql = "SELECT DISTINCT channel FROM program";
        	queryResult = db.rawQuery(sql, null);
        	break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
    }
		// Every matched branch has assigned a cursor by now, since the default branch throws.
		// Registering the request URI lets the cursor's observers hear the notifyChange calls that
		// insert, update and delete make for that URI.
		queryResult.setNotificationUri(getContext().getContentResolver(), uri);
		return queryResult;
	  }
	 
	 @Override
	  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

	    int uriType = uriMatcher.match(uri);
	    // Unlike insert, update accepts every column-filter path, but not the unique-channel path.
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    int rowsAffected = 0;
	    switch (uriType) {
        case CHANNEL:
        	// A null selection on the bare table path updates every row in the table.
        	rowsAffected = db.update("channel", values, selection, selectionArgs);
            break;
        case CHANNEL_SPECIFY__ID:
        	// The same override as in query: "_id = ?" is bound to the URI's last segment,
        	// discarding whatever the caller passed.
        	selection = "_id = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	rowsAffected = db.update("channel", values, selection, selectionArgs);
            break;
        case CHANNEL_SPECIFY_NAME:
        	selection = "name = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	rowsAffected = db.update("channel", values, selection, selectionArgs);
            break;
        case CHANNEL_SPECIFY_LOGO:
        	selection = "logo = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	rowsAffected = db.update("channel", values, selection, selectionArgs);
            break;
        case PROGRAM:
        	rowsAffected = db.update("program", values, selection, selectionArgs);
            break;
        case PROGRAM_SPECIFY__ID:
        	selection = "_id = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	rowsAffected = db.update("program", values, selection, selectionArgs);
            break;
        case PROGRAM_SPECIFY_NAME:
        	selection = "name = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	rowsAffected = db.update("program", values, selection, selectionArgs);
            break;
        case PROGRAM_SPECIFY_DESC:
        	selection = "desc = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	rowsAffected = db.update("program", values, selection, selectionArgs);
            break;
        case PROGRAM_SPECIFY_CHANNEL:
        	selection = "channel = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	rowsAffected = db.update("program", values, selection, selectionArgs);
            break;
        case PROGRAM_SPECIFY_TIMESTART:
        	selection = "timestart = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	rowsAffected = db.update("program", values, selection, selectionArgs);
            break;
        case PROGRAM_SPECIFY_TIMEEND:
        	selection = "timeend = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	rowsAffected = db.update("program", values, selection, selectionArgs);
            break;
        case PROGRAM_SPECIFY_HUMANTIMESTART:
        	selection = "humantimestart = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	rowsAffected = db.update("program", values, selection, selectionArgs);
            break;
        // The unique-channel code reaches this branch too, because update has no case for it.
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
    }
	    // Fires even when rowsAffected is 0, so observers are told about updates that matched
	    // nothing.
	    getContext().getContentResolver().notifyChange(uri, null);
	    return rowsAffected;
	  }
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = uriMatcher.match(uri);
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    int rowsAffected = 0;
	    switch (uriType) {
        case CHANNEL:
        	// A null selection here deletes every row of the channel table; the returned count is
        	// how many rows were removed.
        	rowsAffected = db.delete("channel", selection, selectionArgs);
            break;
        case CHANNEL_SPECIFY__ID:
        	selection = "_id = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	rowsAffected = db.delete("channel", selection, selectionArgs);
            break;
        case CHANNEL_SPECIFY_NAME:
        	selection = "name = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	rowsAffected = db.delete("channel", selection, selectionArgs);
            break;
        case CHANNEL_SPECIFY_LOGO:
        	selection = "logo = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	rowsAffected = db.delete("channel", selection, selectionArgs);
            break;
        case PROGRAM:
        	rowsAffected = db.delete("program", selection, selectionArgs);
            break;
        case PROGRAM_SPECIFY__ID:
        	// For ".../program/_id/9" this deletes the rows whose _id equals "9" and returns their
        	// count, ignoring any selection the caller supplied.
        	selection = "_id = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	rowsAffected = db.delete("program", selection, selectionArgs);
            break;
        case PROGRAM_SPECIFY_NAME:
        	selection = "name = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	rowsAffected = db.delete("program", selection, selectionArgs);
            break;
        case PROGRAM_SPECIFY_DESC:
        	selection = "desc = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	rowsAffected = db.delete("program", selection, selectionArgs);
            break;
        case PROGRAM_SPECIFY_CHANNEL:
        	selection = "channel = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	rowsAffected = db.delete("program", selection, selectionArgs);
            break;
        case PROGRAM_SPECIFY_TIMESTART:
        	selection = "timestart = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	rowsAffected = db.delete("program", selection, selectionArgs);
            break;
        case PROGRAM_SPECIFY_TIMEEND:
        	selection = "timeend = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	rowsAffected = db.delete("program", selection, selectionArgs);
            break;
        case PROGRAM_SPECIFY_HUMANTIMESTART:
        	selection = "humantimestart = ?";
        	selectionArgs = new String[] {uri.getLastPathSegment()};
        	rowsAffected = db.delete("program", selection, selectionArgs);
            break;
        // As in update, the unique-channel URI has no delete case and throws here.
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
    }
	    // Notifies on the request URI whether or not any row was removed.
	    getContext().getContentResolver().notifyChange(uri, null);
	    return rowsAffected;
	  }

	@Override
	public String getType(Uri uri) {
		return null;
	}

}
