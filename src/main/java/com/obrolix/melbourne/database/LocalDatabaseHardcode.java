/*
 * Holds the same table comparison and rebuild steps as the helper-based class but does not extend
 * SQLiteOpenHelper. It opens no database itself, so the caller supplies the open SQLiteDatabase,
 * the table names and every SQL command. upgrade reads the live columns, asks requireUpgrade
 * whether any expected column is missing, and then rebuilds, creates or leaves the table, with
 * buildInsertCmd and getExistingColumns serving those steps.
 */
package com.obrolix.melbourne.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.belronix.generic.ChakLog;

import java.util.ArrayList;

public class LocalDatabaseHardcode {
    public static final String TAG = "LocalDatabase";

    /**
     * Keeps no reference to the context and sets no state, so instances carry nothing between
     * calls.
     */
    public LocalDatabaseHardcode(Context context) {
    }


    /**
     * Does nothing, so tables are only created through upgrade when getExistingColumns finds no
     * columns.
     */
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * rename must move table to tempTable and drop must remove tempTable, because the copy reads
     * from tempTable between the create and the drop. The steps run in this order so the table
     * name is free for the create and the old rows still exist for the copy.
     */
    public void upgrade(SQLiteDatabase db, String table, String tempTable, String[] projection, String createTableCommand, String rename, String drop) {
        String[] exingCol = getExistingColumns(db, table);
        UpgradeInfo upgradeResult = requireUpgrade(exingCol, projection);

        ChakLog.d(TAG, "Upgrade" + table);
        if (upgradeResult.requireUpgrade == true) {
            // create a temp table from old table
            String insertCommand = buildInsertCmd(table, tempTable, upgradeResult.reusableCols);

            Log.d(TAG, "Table: "+ table + " requires update.");
            db.execSQL(rename);
            db.execSQL(createTableCommand);
            db.execSQL(insertCommand);
            db.execSQL(drop);
        }
        else if (upgradeResult.createNew == true) {
            Log.d(TAG, "Table: "+ table + " needs to be created.");
            db.execSQL(createTableCommand);
        }
        else {
            Log.d(TAG, "Table: "+ table + " doesn't requires update.");
        }
    }

    /**
     * Example: [_id, name, desc] with program and program_TEMP gives INSERT INTO program (_id,
     * name, desc) SELECT _id, name, desc FROM program_TEMP.
     */
    public String buildInsertCmd(String table, String tempTable, ArrayList<String> reusableCols) {
        String cols = "";

        for (int i = 0; i < reusableCols.size(); i++) {
            String col = reusableCols.get(i);

            cols += col;

            if (i != reusableCols.size() - 1) {
                cols += ", ";
            }
        }

        return "INSERT INTO " + table + " (" + cols + ")" + " SELECT " + cols + " FROM " + tempTable;
    }

    /**
     * Check if two projections are the same
     * @param oldProjection must be a result from getExistingColumns
     */
    public UpgradeInfo requireUpgrade(String[] oldProjection, String[] newProjection) {
        UpgradeInfo upgrade = new UpgradeInfo();
        upgrade.requireUpgrade = false;

        if (oldProjection == null) {
            ChakLog.d(TAG, "exingCol is null");
        }

        ChakLog.d(TAG, "exingCol length is " + oldProjection.length);
        // Any expected column missing from a non-empty old list sets requireUpgrade, while extra
        // old columns are left out of the copy without triggering it.
        if (oldProjection.length > 0) {
            for (String newCol : newProjection) {
                ChakLog.d(TAG, "Comparing new col: " + newCol);

                boolean matchAtLeastOnce = false;
                for (String oldCol : oldProjection) {
                    if (oldCol.equals(newCol) == true) {
                        upgrade.reusableCols.add(oldCol);
                        matchAtLeastOnce = true;
                    }
                }

                // No old column matches with new column, we need to upgrade
                if (matchAtLeastOnce == false) {
                    upgrade.requireUpgrade = true;
                }
            }
        }
        else {
            // existing columns are not present
            upgrade.createNew = true;
            upgrade.requireUpgrade = false;
        }

        if (upgrade.requireUpgrade == true) {
            ChakLog.d(TAG, "requireUpgrade");
        }
        else if (upgrade.createNew == true) {
            ChakLog.d(TAG, "createNew");
        }

        return upgrade;
    }

    public String[] getExistingColumns(SQLiteDatabase db, String table) {
        String existingColumn[] = null;

        String testQuery = "PRAGMA table_info(" + table + ")";
        // No rows come back for a missing table, which yields an empty array and sends upgrade
        // down the create path.
        Cursor testResult = db.rawQuery(testQuery, null);

        existingColumn = new String[testResult.getCount()];

        int index = 0;
        while (testResult.moveToNext()) {
            ChakLog.d(TAG, "Column Name: " + testResult.getString(1));
            existingColumn[index] = testResult.getString(1);
            ++index;
        }
        testResult.close();
        return existingColumn;
    }

    class DbTable extends ArrayList<TableColumn> {
        DbTable(String[] projection) {
            for (String col : projection) {
                add(new TableColumn(col));
            }
        }
    }

    class TableColumn {
        String name = "";
        boolean use = false;

        TableColumn(String name) {
            this.name = name;
        }
    }

    /**
     * On return from requireUpgrade the two flags are never both true.
     */
    class UpgradeInfo {
        boolean requireUpgrade = false;
        boolean createNew = false;
        ArrayList<String> reusableCols = new ArrayList<String>();
    }
}
