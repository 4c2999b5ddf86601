/*
 * Exercises the content provider and the database helper under Robolectric. One test drives every
 * query, update and delete path of both tables, the distinct-values path and unknown URIs. The
 * other checks that an upgrade brings an old schema to the current columns without losing rows. It
 * also checks that a fresh database gets the same columns.
 */
package com.obrolix.melbourne;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obrolix.melbourne.database.DatabaseContentProvider;
import com.obrolix.melbourne.database.LocalDatabase;
import com.obrolix.melbourne.database.ResolverInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void providerAnswersEveryPathOfBothTables() {
		checkTable(ResolverInterface.getUriOfChannel(), LocalDatabase.CHANNEL_PROJECTION);
		checkTable(ResolverInterface.getUriOfProgram(), LocalDatabase.PROGRAM_PROJECTION);

		// One ContentValues is reused, and each put replaces channel, so the loop inserts three
		// rows with channels A, B and A.
		ContentValues program = new ContentValues();
		for (String channel : new String[] { "A", "B", "A" }) {
			program.put("channel", channel);
			resolver.insert(ResolverInterface.getUriOfProgram(), program);
		}
		// The UNIQUE path returns only the named column's distinct values, A and B, hence 2.
		Cursor distinct = resolver.query(uri("UNIQUE/program/channel"), null, null, null, null);
		assertArrayEquals(new String[] { "channel" }, distinct.getColumnNames());
		assertEquals(2, Host.count(distinct));

		// The UNIQUE path is read-only, "nothing" matches no path, and a non-numeric id fails the
		// by-id path. Each of these writes must therefore throw IllegalArgumentException.
		for (Uri unknown : new Uri[] { uri("UNIQUE/program/channel"), uri("nothing"), uri("channel/_id/x") }) {
			expectUnknown(() -> resolver.insert(unknown, program));
			expectUnknown(() -> resolver.update(unknown, program, null, null));
			expectUnknown(() -> resolver.delete(unknown, null, null));
		}
		expectUnknown(() -> resolver.query(uri("nothing"), null, null, null, null));
		// The by-id path reads, updates and deletes existing rows, but rejects inserts.
		expectUnknown(() -> resolver.insert(uri("channel/_id/1"), program));
	}

	/**
	 * Inserts two rows, then for each column's path queries, updates and deletes the first row
	 * alone.
	 */
	private void checkTable(Uri table, String[] columns) {
		// The table's path segment, which every insert URI must start with.
		String name = table.getLastPathSegment();
		// Column 0 is never given a value; each pass addresses column i by its own path.
		for (int i = 1; i < columns.length; i++) {
			ContentValues first = new ContentValues();
			ContentValues second = new ContentValues();
			for (int c = 1; c < columns.length; c++) {
				// For i = 2, the first row gets each column's name followed by 2, so its column i
				// value is unique to this pass. The second row holds "other" everywhere.
				first.put(columns[c], columns[c] + i);
				second.put(columns[c], "other");
			}
			Uri inserted = resolver.insert(table, first);
			resolver.insert(table, second);
			assertEquals(name, inserted.getPathSegments().get(0));
			Uri byColumn = Uri.withAppendedPath(table, columns[i] + "/" + columns[i] + i);
			// The insert URI ends in the new row's id.
			Uri byId = Uri.withAppendedPath(table, "_id/" + inserted.getLastPathSegment());

			// The path alone picks the row: even with a selection of 1 = 0, the query returns one
			// row.
			assertEquals(1, Host.count(resolver.query(byColumn, columns, "1 = 0", null, null)));
			Cursor row = resolver.query(byId, columns, null, null, null);
			row.moveToFirst();
			assertEquals(columns[i] + i, row.getString(i));
			row.close();

			ContentValues renamed = new ContentValues();
			renamed.put(columns[i], "renamed");
			// The row is updated by column value and then by id. After it is deleted by its new
			// value, deleting by id finds nothing and returns 0.
			assertEquals(1, resolver.update(byColumn, renamed, null, null));
			Uri byNewValue = Uri.withAppendedPath(table, columns[i] + "/renamed");
			assertEquals(1, resolver.update(byId, renamed, null, null));
			assertEquals(1, resolver.delete(byNewValue, null, null));
			assertEquals(0, resolver.delete(byId, null, null));
			// The bare table update now renames the second row, the only one left. The selection
			// delete then removes it, so every pass ends with the table empty.
			assertEquals(1, resolver.update(table, renamed, null, null));
			assertEquals(1, resolver.delete(table, columns[i] + " = ?", new String[] { "renamed" }));
		}
	}

	@Test
	public void upgradeRebuildsOnlyTablesThatLackAColumnAndKeepsTheirRows() {
		// An in-memory database holding an old channel table with no logo column and one row.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT)");
		db.execSQL("INSERT INTO channel (_id, name, number) VALUES (7, 'Bay Seven', '7')");
		LocalDatabase helper = new LocalDatabase(RuntimeEnvironment.getApplication());

		// After the upgrade, both tables have the current columns. channel keeps its row with id
		// 7, and the added logo is null; program is created.
		helper.onUpgrade(db, 1, 2);
		assertArrayEquals(LocalDatabase.CHANNEL_PROJECTION, helper.getExistingColumns(db, "channel"));
		assertArrayEquals(LocalDatabase.PROGRAM_PROJECTION, helper.getExistingColumns(db, "program"));
		Cursor kept = db.rawQuery("SELECT _id, name, logo FROM channel", null);
		kept.moveToFirst();
		assertEquals(1, kept.getCount());
		assertEquals(7, kept.getInt(0));
		assertEquals("Bay Seven", kept.getString(1));
		assertEquals(null, kept.getString(2));
		kept.close();

		// With both tables already complete, a second upgrade must keep this row and leave no
		// table whose name ends in _TEMP.
		db.execSQL("INSERT INTO program (name) VALUES ('News')");
		helper.onUpgrade(db, 2, 3);
		assertEquals(1, Host.count(db.rawQuery("SELECT _id FROM program", null)));
		assertEquals(0, Host.count(db.rawQuery("SELECT name FROM sqlite_master WHERE name LIKE '%_TEMP'", null)));

		// A database the helper creates from scratch must end with the same columns as an upgraded
		// one.
		SQLiteDatabase created = helper.getReadableDatabase();
		assertArrayEquals(LocalDatabase.CHANNEL_PROJECTION, helper.getExistingColumns(created, "channel"));
		assertArrayEquals(LocalDatabase.PROGRAM_PROJECTION, helper.getExistingColumns(created, "program"));
	}

	private static Uri uri(String path) {
		return Uri.withAppendedPath(DatabaseContentProvider.CONTENT_URI, path);
	}

	/**
	 * Passes only when the call throws IllegalArgumentException; returning normally fails the
	 * test.
	 */
	private static void expectUnknown(Runnable call) {
		try {
			call.run();
			fail("accepted an unknown URI");
		} catch (IllegalArgumentException expected) {
		}
	}
}
