/*
 * Defines the rdmessage table. Each row has a name, a created datetime, validity-from and
 * validity-until datetimes, a published flag stored as an integer, per-user deleted and read flags
 * and an optional start block id. DBTableRdMessageBlock rows carry an rdmessageid column, but no
 * foreign key joins the two tables. onCreate creates the table, and onUpgrade does so only when it
 * is missing.
 */
package de.jaldezo.kochrezepte;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBTableRdMessage {
    // Table name
    public static final String TABLENAME = "rdmessage";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";//NOT NULL
    public static final String COLUMN_CREATEDDATETIME = "created"; //DATE
    public static final String COLUMN_ISPUBLISHED = "ispublished"; //INT 0 oder 1
    public static final String COLUMN_VALIDFROMDATETIME = "validfrom";
    public static final String COLUMN_VALIDUNTILDATETIME = "validuntil";
    /**
     * Both user flags are declared not null, so every insert must set isdeletedbyuser and
     * isreadbyuser explicitly.
     */
    public static final String COLUMN_ISDELETED_BY_USER= "isdeletedbyuser";
    public static final String COLUMN_ISREAD_BY_USER= "isreadbyuser";
    public static final String COLUMN_START_MESSAGE_CONTENTBLOCK_ID= "startmessagecontentblockid";


    private static final String DATABASE_CREATE = "create table "
            + TABLENAME + "("
            + COLUMN_ID + " integer primary key, "
            + COLUMN_NAME + " text not null, "
            + COLUMN_CREATEDDATETIME + " datetime not null,"
            + COLUMN_ISPUBLISHED + " integer not null,"
            + COLUMN_VALIDFROMDATETIME + " datetime not null,"
            + COLUMN_VALIDUNTILDATETIME + " datetime not null,"
            + COLUMN_ISDELETED_BY_USER + " boolean not null,"
            + COLUMN_ISREAD_BY_USER + " boolean not null,"
            + COLUMN_START_MESSAGE_CONTENTBLOCK_ID + " int);";


    public static void onCreate(SQLiteDatabase database) {

        database.execSQL(DATABASE_CREATE);

    }


    /**
     * Version numbers are unused; an existing rdmessage table is never altered here, and only a
     * missing one is created.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        Boolean mIsTableExists = false;
        Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+TABLENAME+"'", null);
        if (cursor != null) {
            if(cursor.getCount()>0) {
                mIsTableExists = Boolean.valueOf(true);
            } else {
                mIsTableExists = Boolean.valueOf(false);
            }
        }
        cursor.close();
        //1. wenn die Tabelle noch nie besteht, dann mus sie angelegt werden
        if (!mIsTableExists) {
            onCreate(database);
        }

    }
}
