/*
 * Describes the recipe_video SQLite table: its column names, a create statement and static
 * onCreate and onUpgrade hooks. onCreate runs the statement. onUpgrade creates the table only when
 * sqlite_master has no entry for it, and never alters an existing table. Every column except nick,
 * description and sort is declared not null, so inserts must supply the others.
 */
package de.jaldezo.kochrezepte;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBTableRecipeVideo {
	
  public static final String TABLENAME = "recipe_video";
  
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_RECIPEID = "recipeid";
  public static final String COLUMN_ISPREPARATION = "ispreparation";
  public static final String COLUMN_SOURCE = "source";
  public static final String COLUMN_CREATIONDATE = "creationdate";
  public static final String COLUMN_USERID = "userid";
  public static final String COLUMN_NICK = "nick";
  public static final String COLUMN_DBINSERTDATE = "dbinsertdate";
  public static final String COLUMN_DESCRIPTION = "description";
  public static final String COLUMN_SORT = "sort";
  public static final String COLUMN_ISAPPROVED = "isapproved";

  // Database creation SQL statement
  private static final String DATABASE_CREATE = "create table "
      + TABLENAME + "(" 
      + COLUMN_ID + " integer primary key, "
      + COLUMN_RECIPEID + " integer not null, "
      + COLUMN_SOURCE + " text not null,"
      + COLUMN_CREATIONDATE + " datetime not null,"
      + COLUMN_USERID + " integer not null,"
      + COLUMN_NICK + " text,"
      + COLUMN_DBINSERTDATE + " datetime not null,"
      + COLUMN_DESCRIPTION + " text,"
      + COLUMN_SORT + " integer,"
      + COLUMN_ISPREPARATION + " boolean not null,"
      + COLUMN_ISAPPROVED + " integer not null);";
  
  public static void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
  }
  
  /**
   * Only a missing table is handled here. An existing table keeps the columns it was created with,
   * so new columns in the create statement would not reach it.
   */
  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any row in sqlite_master with this name counts as existing. Zero rows leads to onCreate.
    Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+TABLENAME+"'", null);
    boolean tableExists = false;
    if(null != cursor && cursor.getCount() > 0){
        tableExists = true;
    }
    cursor.close();
    if ( tableExists == false){
      DBTableRecipeVideo.onCreate(db);
    }

  }

}
