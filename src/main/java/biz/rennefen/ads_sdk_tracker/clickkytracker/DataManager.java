/*
 * Process-wide SQLite queue of tracking events, one row per event with a generated id, a type and
 * optional action text. It must be initialized with a Context before getInstance is called, which
 * RennefenTracker's constructor does. Tasks on TrackerService add rows, read the whole table and
 * delete rows by id after a successful send. The writable database is opened lazily once and then
 * kept open.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DataManager {

    /**
     * Schema version passed to OpenHelper. Raising it calls onUpgrade, which leaves the table as
     * it is.
     */
    private static final int VERSION = 1;
    public static final String OPEN = "OPEN";
    public static final String ACTION = "ACTION";

    private SQLiteDatabase database;
    private SQLiteOpenHelper databaseHelper;
    private static DataManager instance;

    private DataManager(Context context) {
        this.databaseHelper = new OpenHelper(context, VERSION);
    }


    /**
     * synchronized, so two racing first calls still create one instance. Later calls keep the
     * first context.
     */
    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            instance = new DataManager(context);
        }
    }

    public static synchronized DataManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DataManager.class.getSimpleName() +
                    " is not initialized, call initialize(..) method first.");
        }
        return instance;
    }

    /**
     * A null type breaks the NOT NULL column. insert reports that by logging and returning -1, so
     * no row is added and nothing is thrown.
     */
    public void addItem(TrackerIssue trackerIssue) {
        ContentValues values = new ContentValues();
        values.put(OpenHelper.COLUMN_TYPE, trackerIssue.type);
        values.put(OpenHelper.COLUMN_ACTION, trackerIssue.action);
        getDatabase().insert(OpenHelper.TABLE_NAME, null, values);

    }

    /**
     * Opened on first use and reused by every caller; synchronized so concurrent first calls open
     * it only once.
     */
    private synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            database = databaseHelper.getWritableDatabase();
        }
        return database;
    }

    private synchronized void closeDatabase() {
        if (database != null) {
            database.close();
        }
        database = null;
    }

    public void deleteItem(int id) {
        // Deleting an id that is no longer present affects zero rows and is not an error.
        getDatabase().delete(OpenHelper.TABLE_NAME, "ID=?", new String[]{Integer.toString(id)});
    }

    public List<TrackerIssue> getIssues() {
        List<TrackerIssue> issues = new ArrayList<>();

        // Reads every row without a limit. There is no ordering clause, so SQL does not fix the
        // send order.
        Cursor cursor = getDatabase().rawQuery(
                "select * from " + OpenHelper.TABLE_NAME, null);

        // moveToFirst is false for an empty table, which gives an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            // Column indexes are looked up once, before the loop.
            int idIndex = cursor.getColumnIndex(OpenHelper.COLUMN_ID);
            int typeIndex = cursor.getColumnIndex(OpenHelper.COLUMN_TYPE);
            int actionIndex = cursor.getColumnIndex(OpenHelper.COLUMN_ACTION);
            do {
                issues.add(new TrackerIssue(cursor.getInt(idIndex),
                        cursor.getString(typeIndex),
                        cursor.getString(actionIndex)));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return issues;
    }

    static class OpenHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "actions.db";
        private static final String TABLE_NAME = "TRACK_MESSAGE";
        private static final String COLUMN_ID = "ID";
        private static final String COLUMN_TYPE = "TYPE";
        private static final String COLUMN_ACTION = "ACTION";

        private static final String CREATE_TABLE_HEAD = "CREATE TABLE " + TABLE_NAME + "(\n";

        /**
         * AUTOINCREMENT stops ids from being reused after deletes, so a late delete by id cannot
         * hit a newer row.
         */
        private static final String CREATE_TABLE = CREATE_TABLE_HEAD + "   " + COLUMN_ID + " INTEGER PRIMARY KEY   AUTOINCREMENT,\n"
                + "   " + COLUMN_TYPE + "           TEXT      NOT NULL,\n"
                + "   " + COLUMN_ACTION + "         TEXT );";

        public OpenHelper(Context context, int version) {
            super(context, DB_NAME, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet.
            db.execSQL(CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //Do nothing
        }
    }
}
