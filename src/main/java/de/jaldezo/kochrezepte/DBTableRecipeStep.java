/*
 * Describes the recipe_step SQLite table: its column names, a create statement in which image is a
 * blob, and static onCreate and onUpgrade hooks. onCreate runs the statement. onUpgrade runs
 * onCreate only when sqlite_master lists no table of that name. An existing table is left as it
 * is, whatever its columns.
 */
package de.jaldezo.kochrezepte;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBTableRecipeStep {
  public static final String TABLENAME = "recipe_step";

  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_RECIPEID = "recipeid";
  public static final String COLUMN_PREPARATION = "preparation";
  public static final String COLUMN_MEDIA_ID = "mediaid";
  public static final String COLUMN_IMAGE = "image";
  public static final String COLUMN_ISIMAGEAPPROVED = "isimageapproved";
  public static final String COLUMN_ORDER_ID = "orderid";
  public static final String COLUMN_CREATIONDATE = "creationdate";
  public static final String COLUMN_DBINSERTDATE = "dbinsertdate";
  

  // Database creation SQL statement
  private static final String DATABASE_CREATE = "create table "
      + TABLENAME + "(" 
      + COLUMN_ID + " integer primary key, "
      + COLUMN_RECIPEID + " integer not null, "
      + COLUMN_PREPARATION + " text,"
      + COLUMN_MEDIA_ID + " integer,"
      + COLUMN_IMAGE + " blob,"
      + COLUMN_ISIMAGEAPPROVED + " integer not null,"
      + COLUMN_ORDER_ID + " integer not null,"
      + COLUMN_CREATIONDATE + " datetime not null,"
      + COLUMN_DBINSERTDATE + " datetime not null);";

  
  public static void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
  }
  
  /**
   * There is no column migration here. When the table exists, any columns added to the create
   * statement later never reach it through this method.
   */
  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The table name is concatenated into the SQL text, so the query finds the table only when the
    // name matches exactly.
    Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+TABLENAME+"'", null);
    boolean tableExists = false;
    if(null != cursor && cursor.getCount() > 0){
        tableExists = true;
    }
    cursor.close();
    if ( tableExists == false){
      DBTableRecipeStep.onCreate(db);
    }

  }


}
