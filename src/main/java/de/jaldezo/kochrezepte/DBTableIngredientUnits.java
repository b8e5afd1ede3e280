/*
 * Defines the ingredient_units table, whose rows give a unit id and unit text together with a
 * group id, group name and order id. There is no primary key, so the schema does not make unitid
 * unique. onCreate only creates the table; onUpgrade calls onCreate when sqlite_master lists no
 * table of that name and leaves an existing table as it is.
 */
package de.jaldezo.kochrezepte;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBTableIngredientUnits {

    // Table name
    public static final String TABLENAME = "ingredient_units";

    public static final String COLUMN_UNITID = "unitid";
    public static final String COLUMN_UNIT = "unit";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_GROUPID = "groupid";
    public static final String COLUMN_GROUPNAME = "groupname";
    public static final String COLUMN_ORDERID = "orderid";
    /**
     * creationdate is the only datetime column and, like unitid, unit, groupid and orderid, is
     * declared not null.
     */
    public static final String COLUMN_DBINSERTDATE = "creationdate";

    // Database creation statement
    private static final String DATABASE_CREATE = "create table "
            + TABLENAME + "("
            + COLUMN_UNITID + " integer not null, "
            + COLUMN_UNIT + " text not null, "
            + COLUMN_DBINSERTDATE + " datetime not null,"
            + COLUMN_DESCRIPTION + " text,"
            + COLUMN_GROUPID + " integer not null,"
            + COLUMN_GROUPNAME + " text,"
            + COLUMN_ORDERID + " integer not null);";



    public static void onCreate(SQLiteDatabase database) {

        database.execSQL(DATABASE_CREATE);

    }

    /**
     * oldVersion and newVersion are not read; the only check is whether the table is present.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + DBTableIngredientUnits.TABLENAME + "'", null);
        Boolean mIsTableExists;
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                mIsTableExists = true;
            } else {
                mIsTableExists = false;
            }
        } else {
            mIsTableExists = false;
        }
        cursor.close();
        //wenn die Tabelle noch nie besteht!
        if (!mIsTableExists) {
            onCreate(database);
        }

    }//ende von onUpgrade
}
