/*
 * Keeps pending tracker events in a single-table SQLite database until they are delivered.
 * Tracker's constructor must call initialize before any getInstance call, or getInstance throws.
 * IssueTask inserts rows, and EventSender lists them and deletes each one the server accepts. One
 * writable connection is opened lazily and then reused.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class TrackerDatabase {

  /**
   * Action event type
   */
  public static final String TYPE_ACTION = "ACTION";
  public static final String TYPE_OPEN= "OPEN";

  private final static int DATABASE_VERSION = 1;
  private static TrackerDatabase instance;
  private SQLiteOpenHelper helper;
  private SQLiteDatabase database;

  private TrackerDatabase(Context context) {
    helper = new DatabaseHelper(context, DATABASE_VERSION);
  }

  /**
   * Repeated calls keep the first instance, and the method is synchronized so that two threads
   * cannot create two helpers.
   */
  public static synchronized void initialize(Context context) {
    if (instance == null) {
      instance = new TrackerDatabase(context);
    }
  }

  public static synchronized TrackerDatabase getInstance() {
    if (instance == null) {
      throw new IllegalStateException(TrackerDatabase.class.getSimpleName()
          + " is not initialized, call initialize(..) method first.");
    }
    return instance;
  }

  /**
   * The issue's id is not written; AUTOINCREMENT gives each row a new ID, which getIssues later
   * returns for deleteIssue.
   */
  public void insertIssue(TrackerIssue issue) {
    ContentValues cv = new ContentValues();
    cv.put(DatabaseHelper.COLUMN_TYPE, issue.type);
    cv.put(DatabaseHelper.COLUMN_ACTION, issue.action);
    SQLiteDatabase database = getWritableDatabase();
    database.insert(DatabaseHelper.TABLE_NAME, null, cv);
  }

  /**
   * The connection is opened on first use and cached, so insert, query and delete share one handle
   * across threads.
   */
  private synchronized SQLiteDatabase getWritableDatabase() {
    if (database == null) {
      database = helper.getWritableDatabase();
    }
    return database;
  }

  private synchronized void closeDatabase() {
    if (database != null) {
      database.close();
    }
    database = null;
  }

  /**
   * An id that matches no row deletes nothing and raises no error.
   */
  public void deleteIssue(int id) {
    SQLiteDatabase database = getWritableDatabase();
    String where = DatabaseHelper.COLUMN_ID + "=?";
    String[] values = {Integer.toString(id)};
    database.delete(DatabaseHelper.TABLE_NAME, where, values);
  }

  /**
   * An empty table yields an empty list rather than null, and the cursor is closed on both paths.
   */
  public List<TrackerIssue> getIssues() {
    List<TrackerIssue> issues = new ArrayList<>();
    SQLiteDatabase database = getWritableDatabase();
    Cursor result = database.rawQuery("select * from " + DatabaseHelper.TABLE_NAME, null);
    if (result != null && result.moveToFirst()) {
      // Column indexes are looked up by name once, before the loop, and reused for every row.
      int idCol = result.getColumnIndex(DatabaseHelper.COLUMN_ID);
      int typeCol = result.getColumnIndex(DatabaseHelper.COLUMN_TYPE);
      int actionCol = result.getColumnIndex(DatabaseHelper.COLUMN_ACTION);
      do {
        TrackerIssue issue =
            new TrackerIssue(result.getInt(idCol), result.getString(typeCol),
                result.getString(actionCol));
        issues.add(issue);
      } while (result.moveToNext());
    }
    if (result != null) {
      result.close();
    }
    return issues;
  }

  static class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "actions.db";
    /**
     * Action table name
     */
    private static final String TABLE_NAME = "TRACK_MESSAGE";
    /**
     * Row id column
     */
    private static final String COLUMN_ID = "ID";
    /**
     * Message type column
     */
    private static final String COLUMN_TYPE = "TYPE";
    /**
     * Action column
     */
    private static final String COLUMN_ACTION = "ACTION";

    /**
     * Create table statement
     */
    private static final String CREATE_TABLE_SQL =
        "CREATE TABLE " + TABLE_NAME + "(\n"
            + "   ID INTEGER PRIMARY KEY   AUTOINCREMENT,\n"
            + "   TYPE           TEXT      NOT NULL,\n"
            + "   ACTION         TEXT );";

    public DatabaseHelper(Context context, int version) {
      super(context, DATABASE_NAME, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // The column names in CREATE_TABLE_SQL are written out literally, so they must match
      // COLUMN_ID, COLUMN_TYPE and COLUMN_ACTION, or the lookups in getIssues return -1.
      db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }
}
