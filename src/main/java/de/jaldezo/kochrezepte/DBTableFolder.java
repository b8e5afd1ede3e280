/*
 * Declares the column names and CREATE TABLE statement of the folder table, whose rows are sets of
 * recipes. onCreate builds the table and seeds one fixed row with _id 1000 named
 * "Lieblingsrezepte". DBTableFolderRecipes.onUpgrade files favourite recipes under that same id
 * 1000, and DBHelperRecipe runs this class's onUpgrade before that one. onUpgrade creates the
 * table only when sqlite_master lacks it, so the seed row is written only when the table is
 * created, and an existing table keeps its columns and rows.
 */
package de.jaldezo.kochrezepte;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

//Eine Kollektion (Folder) ist eine (optional auch eine personalisierte) Menge von Rezepten.

public class DBTableFolder {

    // Table name
    public static final String TABLENAME = "folder";

    /**
     * Declared integer primary key, so it is SQLite's rowid alias: an insert that leaves it out
     * gets an id from SQLite, while the seed row fixes it at 1000.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";//NOT NULL
    public static final String COLUMN_IMAGE_NOTPURCHASED = "imagenotpurchased"; //BLOB
    public static final String COLUMN_IMAGE_PURCHASED = "imagepurchased";
    public static final String COLUMN_IMAGEURL_NOTPURCHASED= "imageurlnotpurchased"; //URL des Bildes für nicht gekaufte Kollekrion
    public static final String COLUMN_IMAGEURL_PURCHASED= "imageurlpurchased"; //URL des Bildes für gekaufte Kollektion
    public static final String COLUMN_COUNTRYID= "countryid";
    public static final String COLUMN_BRANDINGID = "brandingid";
    public static final String COLUMN_SEASONID = "seasonid";
    /**
     * This column, together with name, personal, enabled and creationdate, is declared not null.
     * Every insert, the seed row in onCreate included, has to supply all five, or
     * SQLiteDatabase.insert returns -1 and adds nothing.
     */
    public static final String COLUMN_PURCHASED= "purchased";//NOT NULL
    public static final String COLUMN_PERSONAL= "personal";//NOT NULL
    public static final String COLUMN_GERICHTID= "gerichtid";
    public static final String COLUMN_ENABLED = "enabled";//NOT NULL
    public static final String COLUMN_DBINSERTDATE = "creationdate";//NOT NULL
    public static final String COLUMN_SKU_PRODUKTID = "sku_productID";
    public static final String COLUMN_ORDERID = "orderid";
    public static final String COLUMN_PRICE= "price";//Preis der Kollektion
    public static final String COLUMN_ONLINE_CREATION_DATE = "onlinecreationdate";
    public static final String COLUMN_ISDELETED= "isdeleted";
    public static final String COLUMN_LASTCHANGEDATE = "lastchangedate";
    public static final String COLUMN_ONLINE_COLLECTIONID = "onlineCollectionID";
    public static final String COLUMN_DESCRIPTION = "description";

    // Database creation statement
    private static final String DATABASE_CREATE = "create table folder("
            + COLUMN_ID + " integer primary key, "
            + COLUMN_NAME + " text not null, "
            + COLUMN_IMAGE_NOTPURCHASED + " blob,"
            + COLUMN_IMAGEURL_NOTPURCHASED + " text,"
            + COLUMN_IMAGE_PURCHASED + " blob,"
            + COLUMN_IMAGEURL_PURCHASED + " text,"
            + COLUMN_COUNTRYID + " integer, "
            + COLUMN_SEASONID + " integer, "
            + COLUMN_BRANDINGID + " integer, "
            + COLUMN_PURCHASED + " boolean not null,"
            + COLUMN_PERSONAL + " boolean not null,"
            + COLUMN_SKU_PRODUKTID + " text,"
            + COLUMN_DBINSERTDATE + " datetime not null,"
            + COLUMN_PRICE + " text,"
            + COLUMN_ONLINE_CREATION_DATE + " datetime,"
            + COLUMN_GERICHTID + " integer,"
            + COLUMN_ORDERID + " integer,"
            + COLUMN_ISDELETED + " boolean,"
            + COLUMN_LASTCHANGEDATE + " datetime,"
            + COLUMN_ONLINE_COLLECTIONID + " integer,"
            + COLUMN_ENABLED + " boolean not null,"
            + COLUMN_DESCRIPTION + " text);";

    /**
     * Called by DBHelperRecipe.onCreate on a new database and by onUpgrade when the table is
     * absent; the seed row can only be inserted after execSQL has created the table.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        //Erstelle den Eintrag, der in jeder A.a.M. vorhanden sein muss (Lieblingsrezpte)
        ContentValues newValues = new ContentValues();
        // Passed as the string "1000"; the integer primary key stores it as the integer 1000, the
        // folder id DBTableFolderRecipes uses for migrated favourites.
        newValues.put(COLUMN_ID, "1000");
        newValues.put(COLUMN_NAME, "Lieblingsrezepte");
        newValues.put(COLUMN_PERSONAL, true);
        // Produces local-time text in year-month-day hour:minute:second order. The single Date is
        // formatted for both creationdate and lastchangedate, so the seed row starts with the two
        // values equal.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        newValues.put(COLUMN_DBINSERTDATE, formatter.format(now));
        newValues.put(COLUMN_COUNTRYID,"0");
        newValues.put(COLUMN_SEASONID,"0");
        newValues.put(COLUMN_BRANDINGID,"0");
        newValues.put(COLUMN_GERICHTID,"0");
        newValues.put(COLUMN_ENABLED,true);
        newValues.put(COLUMN_PURCHASED,false);
        newValues.put(COLUMN_SKU_PRODUKTID,"");
        newValues.put(COLUMN_PRICE,"0");
        newValues.put(COLUMN_ORDERID,"0");
        newValues.put(COLUMN_LASTCHANGEDATE,formatter.format(now));
        newValues.put(COLUMN_ISDELETED,false);
        newValues.put(COLUMN_ONLINE_COLLECTIONID,"0");
        newValues.put(COLUMN_DESCRIPTION,"");
        // onUpgrade never inserts this row again once the table exists, because it checks only
        // whether the table is present.
        database.insert(DBTableFolder.TABLENAME, null, newValues);
    }

    /**
     * Ignores oldVersion and newVersion; the only decision is whether sqlite_master lists a table
     * named folder.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        //Tabelle nur anlegen, wenn sie noch nicht existiert
        Boolean mIsTableExists = false;
        // A row comes back only if sqlite_master lists a table named folder, so getCount() > 0
        // means the table exists and 0 means it must be created.
        Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+DBTableFolder.TABLENAME+"'", null);
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                mIsTableExists = Boolean.valueOf(true);
            } else {
                mIsTableExists = Boolean.valueOf(false);
            }
        }
        cursor.close();
        // When the table is present nothing changes, so columns later added to DATABASE_CREATE do
        // not reach existing databases through this method.
        if (!mIsTableExists) {
            onCreate(database);
        }
    }//ende von onUpgrade




}//ENDE der DBTABLEFOLDERS
