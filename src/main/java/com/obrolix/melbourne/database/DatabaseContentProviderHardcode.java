/*
 * Subclasses the provider, so insert, query, update and delete are inherited unchanged. It
 * redeclares the unique-channel path and its own matcher and helper, and builds that helper in
 * onCreate.
 */
package com.obrolix.melbourne.database;

import android.content.UriMatcher;
import android.net.Uri;

public class DatabaseContentProviderHardcode extends DatabaseContentProvider {

	public static final String  UNIQUE_PROGRAM_CHANNEL_PATH	= "UNIQUE/program/channel";
	
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private LocalDatabase dbHelper;
	
	@Override
	public boolean onCreate() {
		dbHelper = new LocalDatabase(getContext());
		return false;
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}

}
