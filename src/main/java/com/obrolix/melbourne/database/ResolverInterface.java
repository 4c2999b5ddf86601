/*
 * Builds the content URIs of the channel and programme tables. It also looks up single channel
 * columns by row id through the provider's by-id path.
 */
package com.obrolix.melbourne.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads and addresses the tables of DatabaseContentProvider.
 */
public class ResolverInterface {

	private static final ResolverInterface INSTANCE = new ResolverInterface();

	public static ResolverInterface getInstance() {
		return INSTANCE;
	}

	public static Uri getUriOfChannel() {
		return Uri.withAppendedPath(DatabaseContentProvider.CONTENT_URI, DatabaseContentProvider.CHANNEL_PATH);
	}

	public static Uri getUriOfProgram() {
		return Uri.withAppendedPath(DatabaseContentProvider.CONTENT_URI, DatabaseContentProvider.PROGRAM_PATH);
	}

	public String getChannelName(ContentResolver resolver, int _id) {
		return getChannelColumn(resolver, _id, LocalDatabase.CHANNEL_NAME_INDEX);
	}

	public String getChannelLogo(ContentResolver resolver, int _id) {
		return getChannelColumn(resolver, _id, LocalDatabase.CHANNEL_LOGO_INDEX);
	}

	/**
	 * Null when no channel has that id.
	 */
	private String getChannelColumn(ContentResolver resolver, int _id, int index) {
		// Example: id 5 gives the channel URI with "_id/5" appended, which the provider reads as
		// that one row.
		Uri uri = Uri.withAppendedPath(getUriOfChannel(), "_id/" + _id);
		Cursor c = resolver.query(uri, LocalDatabase.CHANNEL_PROJECTION, null, null, null);
		try {
			// index picks a column of CHANNEL_PROJECTION, the projection queried above. The cursor
			// is closed even if reading fails.
			return c.moveToFirst() ? c.getString(index) : null;
		} finally {
			c.close();
		}
	}
}
