package com.qualcomm.denali.contextEngineService;

import android.database.sqlite.SQLiteDatabase;

/**
 * Table helpers for the Denali database.
 */
public class DBUtil
{
   /**
    * Drops the table if it exists and creates it empty with the given column definitions.
    */
   public static void recreate(SQLiteDatabase db, String table, String schema)
   {
      db.execSQL("DROP TABLE IF EXISTS " + table);
      db.execSQL("CREATE TABLE " + table + " (" + schema + ")");
   }
}
