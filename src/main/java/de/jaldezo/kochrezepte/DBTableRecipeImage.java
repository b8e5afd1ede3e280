/*
 * Defines the recipe_image table, which holds images per recipe with source, user id and nick, an
 * optional blob and description, a sort value, a preparation flag and an approval value. onUpgrade
 * checks whether the table has a description column. When it does not, the table is dropped and
 * recreated from DATABASE_CREATE, so every stored image row is lost in that case.
 */
package de.jaldezo.kochrezepte;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBTableRecipeImage {
	// Database table
  	public static final String TABLENAME = "recipe_image";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_RECIPEID = "recipeid";
	public static final String COLUMN_SOURCE= "source";
	public static final String COLUMN_CREATIONDATE= "creationdate";
	public static final String COLUMN_USERID = "userid";
	public static final String COLUMN_NICK = "nick";
	public static final String COLUMN_IMAGE= "image";
	public static final String COLUMN_DBINSERTDATE = "dbinsertdate";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_SORT = "sort";
	public static final String COLUMN_ISPREPARATION = "ispreparation";
	public static final String COLUMN_ISAPPROVED = "isapproved";

	// Database creation sql statement
  	private static final String DATABASE_CREATE = "create table "
  			+ TABLENAME + "(" 
			+ COLUMN_ID + " integer primary key, "
			+ COLUMN_RECIPEID + " integer not null, "
			+ COLUMN_SOURCE + " text not null,"
			+ COLUMN_CREATIONDATE+ " datetime not null,"
			+ COLUMN_USERID + " integer not null,"
			+ COLUMN_NICK + " text,"
			+ COLUMN_IMAGE + " blob,"
			+ COLUMN_DBINSERTDATE + " datetime not null,"
			+ COLUMN_DESCRIPTION + " text,"
			+ COLUMN_SORT + " integer,"
			+ COLUMN_ISPREPARATION + " boolean not null,"
			+ COLUMN_ISAPPROVED + " integer not null);";
  	
  	public static void onCreate(SQLiteDatabase db) {
    	db.execSQL(DATABASE_CREATE);
  	}
	
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		//fehlt die Spalte description, wird die Tabelle neu angelegt
		Boolean mIsTableExists = false;
		// A select * with LIMIT 0,1 still yields a cursor whose column names are known, so
		// getColumnIndex returns -1 when description is absent, even on an empty table.
		Cursor cursor = database.rawQuery("select * from recipe_image LIMIT 0,1",null);
		if(cursor!=null && cursor.getColumnIndex(DBTableRecipeImage.COLUMN_DESCRIPTION)>=0) {
			mIsTableExists = Boolean.valueOf(true);
		}
		cursor.close();
		if (!mIsTableExists) {
			database.execSQL("DROP TABLE IF EXISTS recipe_image");
			onCreate(database);
        }
	} //ende on Upgrade
}
