/*
 * Keeps history entries in one SQLite table named history and turns rows into historyModel objects
 * and back. The SQLiteOpenHelper base calls onCreate to build the table the first time the
 * database is opened, and calls onUpgrade when DATABASE_VERSION rises. addHistory, updateHistory
 * and deleteHistory each open a writable database, run one statement and close it. The read
 * methods take the five columns by position, so the column order in COLUMNS, in the CREATE
 * statement and in the index reads must stay the same.
 */
package history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class MySQLiteHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "KNGDB";

    // history table name
    private static final String TABLE_HISTORY = "history";

    // history Table Columns names
    private static final String KEY_ID = "historyId";
    private static final String KEY_TITLE = "historyTitle";
    private static final String KEY_SUBTITLE = "historySubTitle";
    private static final String KEY_IMAGE = "historyImage";
    private static final String KEY_DATE = "historyDate";

    /**
     * getHistory reads values by index from this array, so the order id, title, subtitle, image,
     * date must match the indexes 0 to 4 used there.
     */
    private static final String[] COLUMNS = { KEY_ID, KEY_TITLE,KEY_SUBTITLE,KEY_IMAGE,KEY_DATE };

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Table and column names are written out here rather than built from the constants, so
        // renaming a constant also needs this string changed.
        String CREATE_HISTORY_TABLE = "CREATE TABLE history ( " +
                "historyId INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "historyTitle TEXT, "+
                "historySubTitle TEXT, "+
                "historyImage TEXT, "+
                "historyDate TEXT )";

        // create history table
        db.execSQL(CREATE_HISTORY_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older history table if existed
        db.execSQL("DROP TABLE IF EXISTS history");

        // create fresh history table
        this.onCreate(db);
    }

    public void addHistory(historyModel history) {
        SQLiteDatabase db = this.getWritableDatabase();

        // The id column is left out so SQLite assigns the next AUTOINCREMENT value; any id set on
        // the passed model is ignored.
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, history.getHistoryTitle());
        values.put(KEY_SUBTITLE, history.getHistorySubTitle());
        values.put(KEY_IMAGE, history.getHistoryImage());
        values.put(KEY_DATE, history.getHistoryDate());
        // The new row id that insert returns is not kept, so the passed model's id is not updated.
        db.insert(TABLE_HISTORY, null, values);
        db.close();
    }

    public historyModel getHistory(int id) {

        SQLiteDatabase db = this.getReadableDatabase();

        // Picks the one row whose id matches, with the id passed as a bound argument rather than
        // pasted into the SQL.
        Cursor cursor =
                db.query(TABLE_HISTORY, // a. table
                        COLUMNS, " historyId = ?", new String[] { String.valueOf(id) }, null, null, null, null);

        // Moves the cursor onto the matching row; the index reads below expect it to be on that
        // row.
        if (cursor != null)
            cursor.moveToFirst();

        historyModel history = new historyModel();
        try {
            // The id comes back as text and is parsed to an Integer, so a stored 7 is read as "7"
            // and becomes 7.
            history.setHistoryId(Integer.parseInt(cursor.getString(0)));
            history.setHistoryTitle(cursor.getString(1));
            history.setHistorySubTitle(cursor.getString(2));
            history.setHistoryImage(cursor.getString(3));
            history.setHistoryDate(cursor.getString(4));
        } finally {
            // In a finally block so the cursor is closed even when a read or the parse throws.
            cursor.close();
        }
        return history;
    }

    /**
     * Reads every row with no ORDER BY, so entries come in whatever order SQLite returns them; an
     * empty table gives an empty list, never null.
     */
    public ArrayList<historyModel> getAllHistory() {
        ArrayList<historyModel> historys = new ArrayList();

        String query = "SELECT  * FROM " + TABLE_HISTORY;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        historyModel history = null;
        // moveToFirst is false on an empty table, which skips the loop.
        if (cursor.moveToFirst()) {
            do {
                // A new model for each row, so every list entry is a separate object.
                history = new historyModel();
                history.setHistoryId(Integer.parseInt(cursor.getString(0)));
                history.setHistoryTitle(cursor.getString(1));
                history.setHistorySubTitle(cursor.getString(2));
                history.setHistoryImage(cursor.getString(3));
                history.setHistoryDate(cursor.getString(4));
                historys.add(history);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return historys;
    }

    /**
     * Rewrites title, subtitle, image and date of the row whose id equals the model's id, and
     * returns the number of rows changed, which is 0 when no row has that id.
     */
    public int updateHistory(historyModel history) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, history.getHistoryTitle());
        values.put(KEY_SUBTITLE, history.getHistorySubTitle());
        values.put(KEY_IMAGE, history.getHistoryImage());
        values.put(KEY_DATE, history.getHistoryDate());

        // 3. updating row
        int i = db.update(TABLE_HISTORY, values, KEY_ID + " = ?", new String[] { String.valueOf(history.getHistoryId()) });

        // 4. close
        db.close();

        return i;
    }

    /**
     * Only the model's id is used to find the row to remove; the whole model is then written to
     * the debug log.
     */
    public void deleteHistory(historyModel history) {

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. delete
        db.delete(TABLE_HISTORY,
                KEY_ID+" = ?",
                new String[] { String.valueOf(history.getHistoryId()) });

        db.close();

        Log.d("deleteHistory", history.toString());
    }
}
