/*
 * Keeps a local SQLite store with a channel table and a program table, creating both on first open
 * and reshaping them when the version changes. onUpgrade calls upgrade once per table. upgrade
 * reads the live columns through getExistingColumns and compares them with the declared projection
 * in requireUpgrade. It then rebuilds the table, creates it, or leaves it alone. A rebuild renames
 * the old table to a _TEMP name, creates the new schema, copies the shared columns with the
 * statement from buildInsertCmd, and drops the temp table, with UpgradeInfo carrying the
 * comparison result between these steps.
 */
package com.obrolix.melbourne.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belronix.generic.ChakLog;

import java.util.ArrayList;

public class LocalDatabase extends SQLiteOpenHelper {
    private static final String TAG = "LocalDatabase";

    private static final String DATABASE_NAME = "tv_guide.db";
    /**
     * SQLiteOpenHelper calls onUpgrade when the stored database has a lower version than this, so
     * raising it is what runs the column comparison below.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String CHANNEL_TABLE_NAME = "channel";
    public static final String CHANNEL__ID = "_id";
    public static final String CHANNEL_NAME = "name";
    public static final String CHANNEL_LOGO = "logo";

    public static final String PROGRAM_TABLE_NAME = "program";
    public static final String PROGRAM__ID = "_id";
    public static final String PROGRAM_NAME = "name";
    public static final String PROGRAM_DESC = "desc";
    public static final String PROGRAM_CHANNEL = "channel";
    public static final String PROGRAM_TIMESTART = "timestart";
    public static final String PROGRAM_TIMEEND = "timeend";
    public static final String PROGRAM_HUMANTIMESTART = "humantimestart";

    private static final String CREATE_CHANNEL_TABLE = "CREATE TABLE " + CHANNEL_TABLE_NAME +
                                                             " (" + CHANNEL__ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                                             CHANNEL_NAME + " TEXT, " +
                                                             CHANNEL_LOGO + " TEXT)";

    private static final String CREATE_PROGRAM_TABLE = "CREATE TABLE " + PROGRAM_TABLE_NAME +
                                                               " (" + PROGRAM__ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                                               PROGRAM_NAME + " TEXT, " +
                                                               PROGRAM_DESC + " TEXT, " +
                                                               PROGRAM_CHANNEL + " TEXT, " +
                                                               PROGRAM_TIMESTART + " TEXT, " +
                                                               PROGRAM_TIMEEND + " TEXT, " +
                                                               PROGRAM_HUMANTIMESTART + " TEXT)";

    /**
     * The rename targets must equal the tempTable names passed to upgrade, since the copy
     * statement reads from tempTable after these commands create it.
     */
    private static final String RENAME_CHANNEL_TABLE = "ALTER TABLE " + CHANNEL_TABLE_NAME + " RENAME TO " + CHANNEL_TABLE_NAME + "_TEMP";
    private static final String RENAME_PROGRAM_TABLE = "ALTER TABLE " + PROGRAM_TABLE_NAME + " RENAME TO " + PROGRAM_TABLE_NAME + "_TEMP";

    private static final String DROP_CHANNEL_TABLE = "DROP TABLE IF EXISTS " + CHANNEL_TABLE_NAME;
    private static final String DROP_PROGRAM_TABLE = "DROP TABLE IF EXISTS " + PROGRAM_TABLE_NAME;

    private static final String DROP_CHANNEL_TEMP_TABLE = "DROP TABLE IF EXISTS " + CHANNEL_TABLE_NAME + "_TEMP";
    private static final String DROP_PROGRAM_TEMP_TABLE = "DROP TABLE IF EXISTS " + PROGRAM_TABLE_NAME + "_TEMP";

    /**
     * Positions follow CHANNEL_PROJECTION order, so a cursor queried with that projection can be
     * read by these indexes; reordering either one means changing the other.
     */
    public static final int CHANNEL__ID_INDEX = 0;
    public static final int CHANNEL_NAME_INDEX = 1;
    public static final int CHANNEL_LOGO_INDEX = 2;

    public static final int PROGRAM__ID_INDEX = 0;
    public static final int PROGRAM_NAME_INDEX = 1;
    public static final int PROGRAM_DESC_INDEX = 2;
    public static final int PROGRAM_CHANNEL_INDEX = 3;
    public static final int PROGRAM_TIMESTART_INDEX = 4;
    public static final int PROGRAM_TIMEEND_INDEX = 5;
    public static final int PROGRAM_HUMANTIMESTART_INDEX = 6;


    /**
     * Also the expected column list in onUpgrade: a name added here and to CREATE_CHANNEL_TABLE
     * makes an existing table that lacks it be rebuilt.
     */
    public static final String[] CHANNEL_PROJECTION = new String[] {
            CHANNEL__ID,
            CHANNEL_NAME,
            CHANNEL_LOGO
    };

    public static final String[] PROGRAM_PROJECTION = new String[] {
            PROGRAM__ID,
            PROGRAM_NAME,
            PROGRAM_DESC,
            PROGRAM_CHANNEL,
            PROGRAM_TIMESTART,
            PROGRAM_TIMEEND,
            PROGRAM_HUMANTIMESTART
    };

    public LocalDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Runs only for a new database file, so both tables are created directly without any
     * comparison.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CHANNEL_TABLE);
        db.execSQL(CREATE_PROGRAM_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        upgrade(db, CHANNEL_TABLE_NAME, CHANNEL_TABLE_NAME + "_TEMP", CHANNEL_PROJECTION
              , CREATE_CHANNEL_TABLE, RENAME_CHANNEL_TABLE, DROP_CHANNEL_TEMP_TABLE);

        upgrade(db, PROGRAM_TABLE_NAME, PROGRAM_TABLE_NAME + "_TEMP", PROGRAM_PROJECTION
              , CREATE_PROGRAM_TABLE, RENAME_PROGRAM_TABLE, DROP_PROGRAM_TEMP_TABLE);
    }

    /**
     * The rename must run before the create so the table name is free, and the insert must run
     * after the create and before the drop so the old rows still exist to copy. Example: old
     * channel columns _id, name against CHANNEL_PROJECTION leave logo unmatched, so the table is
     * rebuilt with _id and name copied and logo left null.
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
     * Joins the names with ", " and uses the same list on both sides, so each value lands in the
     * column of the same name. Example: [_id, name] with channel and channel_TEMP gives INSERT
     * INTO channel (_id, name) SELECT _id, name FROM channel_TEMP.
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
        if (oldProjection.length > 0) {
            // Each equal old name is added to reusableCols. A single unmatched expected column
            // sets requireUpgrade, while old columns absent from the projection never do.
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
            // An empty old column list means the table does not exist, so it is created rather
            // than rebuilt.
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
        Cursor testResult = db.rawQuery(testQuery, null);

        // Sized from the row count up front so each cursor row fills one slot in order.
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

    /**
     * Wraps each projection name in a TableColumn whose use flag starts false.
     */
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
     * When returned from requireUpgrade, requireUpgrade and createNew are never both true, and
     * reusableCols is filled only on the comparison path.
     */
    class UpgradeInfo {
        boolean requireUpgrade = false;
        boolean createNew = false;
        ArrayList<String> reusableCols = new ArrayList<String>();
    }
}
