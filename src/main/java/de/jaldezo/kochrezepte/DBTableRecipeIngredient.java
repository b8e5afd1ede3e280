/*
 * Describes the recipe_ingredient SQLite table: its column names, its create statement and two
 * static hooks that take an open database. onCreate runs the create statement. onUpgrade first
 * creates the table if sqlite_master has no entry for it. It then probes the unit column, and if
 * the probe throws, it adds the unit, alternateIngredientID and alternate columns with ALTER
 * TABLE.
 */
package de.jaldezo.kochrezepte;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DBTableRecipeIngredient {
	
  public static final String TABLENAME = "recipe_ingredient";
  
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_RECIPEID = "recipeid";
  public static final String COLUMN_PORTION = "portion";
  public static final String COLUMN_UNITID = "unitid";
  public static final String COLUMN_INGREDIENT = "ingredient";
  public static final String COLUMN_ORDER_ID = "orderid";
  public static final String COLUMN_CREATIONDATE = "creationdate";
  public static final String COLUMN_DBINSERTDATE = "dbinsertdate";
  public static final String COLUMN_UNIT = "unit";
  public static final String COLUMN_ALTERNATEINGREDIENTID = "alternateIngredientID";
  public static final String COLUMN_ALTERNATE = "alternate";
  

  // Database creation SQL statement
  private static final String DATABASE_CREATE = "create table "
      + TABLENAME + "(" 
      + COLUMN_ID + " integer primary key, "
      + COLUMN_RECIPEID + " integer not null, "
      + COLUMN_PORTION + " real,"
      + COLUMN_UNITID + " integer,"
      + COLUMN_INGREDIENT + " text,"
      + COLUMN_ORDER_ID + " integer not null,"
      + COLUMN_CREATIONDATE + " datetime not null,"
      + COLUMN_DBINSERTDATE + " datetime not null,"
      + COLUMN_UNIT + " text,"
      + COLUMN_ALTERNATEINGREDIENTID + " int,"
      + COLUMN_ALTERNATE + " text);";

  
  public static void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
  }
  
  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // sqlite_master holds one row per schema object, so any row returned here means the table
    // already exists.
    Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+TABLENAME+"'", null);
    boolean tableExists = false;
    if(null != cursor && cursor.getCount() > 0){
        tableExists = true;
    }
    // The cursor is closed before the create statement runs, so the lookup holds no open cursor
    // while the schema changes.
    cursor.close();
    if ( tableExists == false){
      DBTableRecipeIngredient.onCreate(db);
    }
    
    // Fehlt die Spalte unit, werden die neuen Spalten ergänzt
    try{
      // Selecting a column that does not exist makes rawQuery throw, which sends control to the
      // catch block. LIMIT 0,1 keeps the probe to at most one row.
      cursor = db.rawQuery("select "+COLUMN_UNIT+" from "+TABLENAME+" LIMIT 0,1", null);
      cursor.close();
    }catch (Exception e){
      // All three columns are added together, so a table that has unit is taken to have the other
      // two as well. A table just created above already has all three, so the probe succeeds and
      // nothing is altered.
      db.execSQL("alter table "+TABLENAME+" add column "+COLUMN_UNIT+" text;");
      db.execSQL("alter table "+TABLENAME+" add column "+COLUMN_ALTERNATEINGREDIENTID+" int;");
      db.execSQL("alter table "+TABLENAME+" add column "+COLUMN_ALTERNATE+" text;");

      Log.e("DB", "onUpgrade "+TABLENAME+" XXXXXXXXXXXXXXXXXXXXXXXXX");
    }
  }


}
