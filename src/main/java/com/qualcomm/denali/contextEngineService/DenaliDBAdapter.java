/*
 * Wraps the SQLite database "Denali", whose DataLoggerInfoTable keeps one version and timestamp
 * per component name. open must be called before the record, get and update methods, because they
 * use _database. DatabaseHelper creates the table the first time the database is opened, and drops
 * and recreates it when DATABASE_VERSION changes. updateComponentTimestamp reports each timestamp
 * change through the DenaliDBNotifier given to the constructor.
 */
package com.qualcomm.denali.contextEngineService;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DenaliDBAdapter
{
   /**
    * Null until open() is called.
    */
   public SQLiteDatabase _database;
   private static final String DATABASE_NAME = "Denali";
   /**
    * Raising this makes onUpgrade drop the table, losing every stored component row.
    */
   private static final int DATABASE_VERSION = 1;
   public static final Logger LOG = LoggerFactory.getLogger(DenaliDBAdapter.class);

   private final Context context;
   private final DatabaseHelper dbHelper;

   /**
    * Called by updateComponentTimestamp whenever its query returns a cursor, even if no row
    * matched or the update threw.
    */
   private DenaliDBNotifier notifier;

   public DenaliDBAdapter(Context context, DenaliDBNotifier notifier)
   {
      this.context = context;
      dbHelper = new DatabaseHelper(this.context);

      this.notifier = notifier;
   }

   /**
    * getWritableDatabase creates or upgrades the file through DatabaseHelper; returns this so
    * callers can chain open().
    */
   public DenaliDBAdapter open() throws SQLException
   {
      LOG.debug("open()");
      _database = dbHelper.getWritableDatabase();
      _database.setLockingEnabled(true);
      return this;
   }

   public void close()
   {
      LOG.debug("close()");
      dbHelper.close();
   }

   /**
    * Deletes the whole database file; a later open() recreates the table through onCreate.
    */
   public void drop()
   {
      context.deleteDatabase(DATABASE_NAME);
   }

   /**
    * Returns the new row id after an insert, the count of updated rows after a version change, and
    * 0 when the version is unchanged or the query failed. Example: stored "1.0.0a1" and version
    * "1.0.0a2" gives compareTo != 0, so the row is updated and 1 is returned.
    */
   public long recordComponentVersion(String component, String version)
   {
      LOG.debug("recordComponentVersion(): " + component + " " + version);
      ContentValues values = new ContentValues();
      values.put("component_name", component);
      values.put("version", version);
      Cursor componentVersion = _database.query(true,
            "DataLoggerInfoTable", new String[]
            { "rowid",
                  "component_name", 
                  "version" }, "component_name= ?", new String[]
            { String.valueOf(component) }, null, null, null, null);

      long result = 0;
      if (componentVersion != null)
      {
         // On an empty cursor moveToFirst leaves it after the last row, which selects the insert
         // branch.
         componentVersion.moveToFirst();
         if (!componentVersion.isAfterLast())
         {
            String ver = componentVersion
                  .getString(2);
            // Any difference in the string triggers the update, including an older version.
            if (ver.compareTo(version) != 0)
            {
               LOG.debug("Component has been upgraded!");
               // The update keys on the found rowid and only sets name and version, so the stored
               // timestamp is kept.
               result = _database.update(
                     "DataLoggerInfoTable", values,
                     "rowid ="
                           + componentVersion
                                 .getInt(0),
                     null);
            }
         }
         else
         {
            LOG.debug("New component!");
            // The timestamp column is not set by this insert.
            result = _database.insert("DataLoggerInfoTable",
                  null, values);
         }
         componentVersion.close();
      }
      else
      {
         LOG.error("Error writing component version!");
      }
      return result;
   }

   /**
    * Returns null when the component has no row or the query failed.
    */
   public String getComponentVersion(String component)
   {
      LOG.debug("getComponentVersion(): " + component);
      String version = null;
      Cursor componentVersion = _database.query(true,
            "DataLoggerInfoTable", new String[]
            { "component_name", 
                  "version" }, "component_name= ?", new String[]
            { String.valueOf(component) }, null, null, null, null);

      if (componentVersion != null)
      {
         componentVersion.moveToFirst();
         if (!componentVersion.isAfterLast())
         {
            version = componentVersion.getString(1);
         }
         else
         {
            LOG.error("Component " + component + " has not properly registered!");
         }
         componentVersion.close();
      }
      else
      {
         LOG.error("Error reading version!");
      }
      return version;
   }

   /**
    * Returns -1 when the component has no row or the query failed.
    */
   public long getComponentTimestamp(String component)
   {
      LOG.debug("getComponentTimestamp(): " + component);
      long timestamp = -1;
      Cursor componentTimestamp = _database.query(true,
            "DataLoggerInfoTable", new String[]
            { "component_name", 
                  "timestamp" }, "component_name= ?", new String[]
            { String.valueOf(component) }, null, null, null, null);

      if (componentTimestamp != null)
      {
         componentTimestamp.moveToFirst();
         if (!componentTimestamp.isAfterLast())
         {
            timestamp = componentTimestamp
                  .getLong(1);
         }
         else
         {
            LOG.error("Component " + component + " has not properly registered!");
         }
         componentTimestamp.close();
      }
      else
      {
         LOG.error("Error reading timestamp!");
      }
      return timestamp;
   }

   /**
    * Only updates an existing row, so the component must first be recorded with
    * recordComponentVersion; the version read from the row is written back unchanged.
    */
   public void updateComponentTimestamp(String component, long timestamp)
   {
      LOG.debug("updateComponentTimestamp(): " + component + " " + timestamp);
      Cursor componentVersion = _database.query(true,
            "DataLoggerInfoTable", new String[]
            { "rowid",
                  "component_name", 
                  "version",
                  "timestamp" }, "component_name= ?", new String[]
            { String.valueOf(component) }, null, null, null, null);

      if (componentVersion != null)
      {
         try
         {
            componentVersion.moveToFirst();
            if (!componentVersion.isAfterLast())
            {
               ContentValues values = new ContentValues();
               values.put("component_name", component);
               values.put("version", componentVersion
                     .getString(2));
               values.put("timestamp",
                     timestamp);
               _database.update(
                     "DataLoggerInfoTable", values,
                     "rowid ="
                           + componentVersion
                                 .getInt(0),
                     null);
            }
            else
            {
               LOG.error("Component " + component + " has not properly registered!");
            }
         }
         catch (SQLiteException sqle)
         {
            LOG.error("Error udpating timestamp! " + sqle.getMessage());
         }
         finally
         {
            componentVersion.close();
         }

         // notify that the database changed
         notifier.DatabaseChanged(component);
      }
      else
      {
         LOG.error("Error udpating timestamp!");
      }
   }

   /**
    * SQLiteOpenHelper calls onCreate when the database file is new and onUpgrade when the stored
    * version is lower than DATABASE_VERSION.
    */
   private static final class DatabaseHelper extends SQLiteOpenHelper
   {
      DatabaseHelper(Context context)
      {
         super(context, DATABASE_NAME, null, DATABASE_VERSION);
      }

      @Override
      public final void onCreate(SQLiteDatabase db)
      {
         LOG.debug("Creating common database tables.");
         DBUtil.recreate(db, "DataLoggerInfoTable",
               DenaliContextEngineConstants.DataLoggerInfoTableSchema);
      }

      @Override
      public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
      {
         LOG.debug("Upgrading database from version " + oldVersion + " to " + newVersion
               + ", which will destroy all old data");

         // Dropping before onCreate removes all version and timestamp rows, so components must
         // record their versions again.
         db.execSQL("DROP TABLE IF EXISTS DataLoggerInfoTable");
         onCreate(db);
      }
   }

}
