/*
 * Defines the rdmessageblock table, whose rows are ordered blocks tied to an rdmessage row through
 * rdmessageid. typecode and orderid are required, while the text, image url with width and height,
 * image blob, link url and link text are all nullable. No constraint ties rdmessageid to
 * rdmessage._id or makes orderid unique within a message. onCreate creates the table, and
 * onUpgrade does so only when sqlite_master lacks it.
 */
package de.jaldezo.kochrezepte;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBTableRdMessageBlock {
    // Table name
    public static final String TABLENAME = "rdmessageblock";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_RDMESSAGE_ID = "rdmessageid";//INT
    public static final String COLUMN_TYPE_CODE = "typecode"; //Text
    /**
     * There is no unique constraint, so two blocks of the same message can share an orderid.
     */
    public static final String COLUMN_ORDERID = "orderid"; //INT
    public static final String COLUMN_TEXT= "blocktext";
    public static final String COLUMN_IMAGEURL = "imageurl"; //URL FÜR Bild
    public static final String COLUMN_IMAGEURLWIDTH = "imagewidth";//INT
    public static final String COLUMN_IMAGEURLHEIGHT = "imageheight";//INT
    public static final String COLUMN_IMAGE = "image";//BILD BLOB
    public static final String COLUMN_LINKURL = "linkurl";//TEXT
    public static final String COLUMN_LINKTEXT = "linktext";//TEXT


    private static final String DATABASE_CREATE = "create table "
            + TABLENAME + "("
            + COLUMN_ID + " integer primary key, "
            + COLUMN_RDMESSAGE_ID + " integer not null, "
            + COLUMN_TYPE_CODE + " text not null, "
            + COLUMN_ORDERID + " integer not null,"
            + COLUMN_TEXT + " text,"
            + COLUMN_IMAGEURL + " text,"
            + COLUMN_IMAGEURLWIDTH + " integer,"
            + COLUMN_IMAGEURLHEIGHT + " integer,"
            + COLUMN_IMAGE + " blob,"
            + COLUMN_LINKURL + " text,"
            + COLUMN_LINKTEXT + " text);";




    public static void onCreate(SQLiteDatabase database) {

        database.execSQL(DATABASE_CREATE);

    }


    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Boolean mIsTableExists = false;
        // Any row from sqlite_master marks the table as present; the version numbers play no part.
        Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+DBTableRdMessageBlock.TABLENAME+"'", null);
        if(cursor!=null) {
            if (cursor.getCount()>0) {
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
