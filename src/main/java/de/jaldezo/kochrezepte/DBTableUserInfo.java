/*
 * Describes the user_info SQLite table: its column names, a create statement and static hooks.
 * onCreate creates the table and then inserts a single row with userid 0, blank text fields and
 * active_subscription false. onUpgrade calls onCreate only when sqlite_master lacks the table, so
 * that row is added only when the table is created.
 */
package de.jaldezo.kochrezepte;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBTableUserInfo {
	
  public static final String TABLENAME = "user_info";
  public static final String COLUMN_ID = "userid";
  public static final String COLUMN_GENDER = "gender";
  public static final String COLUMN_EMAIL = "email";
  public static final String COLUMN_TOKEN = "login_token";
  public static final String COLUMN_NICK = "nick";
  public static final String COLUMN_IMAGE = "image";
  public static final String COLUMN_ACTIVE_SUBSCRIPTION = "active_subscription";

  // Database creation SQL statement
  private static final String DATABASE_CREATE = "create table "
      + TABLENAME + "(" 
      + COLUMN_ID + " integer primary key, " 
      + COLUMN_TOKEN + " text not null, "
      + COLUMN_NICK + " text not null,"
      + COLUMN_GENDER + " text not null,"
      + COLUMN_EMAIL + " text,"
      + COLUMN_IMAGE + " text,"
      + COLUMN_ACTIVE_SUBSCRIPTION + " boolean not null);";
  
  /**
   * The row inserted after the create statement gives the table one record to read from the start.
   * It fills token, nick and gender because the schema declares them not null, and an insert
   * without them would fail.
   */
  public static void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
    
    ContentValues values = new ContentValues();
    values.put(DBTableUserInfo.COLUMN_ID, 0);
    values.put(DBTableUserInfo.COLUMN_TOKEN, "");
    values.put(DBTableUserInfo.COLUMN_NICK, "");
    values.put(DBTableUserInfo.COLUMN_GENDER, "");
    values.put(DBTableUserInfo.COLUMN_EMAIL, "");
    values.put(DBTableUserInfo.COLUMN_IMAGE, "");
    values.put(DBTableUserInfo.COLUMN_ACTIVE_SUBSCRIPTION, false);
    database.insert(DBTableUserInfo.TABLENAME, null, values);
}

  /**
   * An existing table is kept with its rows, and no second placeholder row is inserted. Only a
   * missing table triggers onCreate and its insert.
   */
  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+TABLENAME+"'", null);
    boolean tableExists = false;
    if(null != cursor && cursor.getCount() > 0){
        tableExists = true;
    }
    cursor.close();
    if ( tableExists == false){
      DBTableUserInfo.onCreate(db);
    }
    
  }

}
