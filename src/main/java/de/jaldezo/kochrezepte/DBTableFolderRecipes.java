/*
 * Defines the folder_recipes table, which links folder ids to recipe ids with a meal type, an
 * optional calendar date and a soft-delete flag. The table has no primary key, so the schema
 * allows the same pair to be stored twice. onCreate only creates the table. onUpgrade creates it
 * when sqlite_master lacks it, then copies every recipe with isfavorite = 1 into folder 1000, the
 * row seeded by DBTableFolder.onCreate; it reads the recipe table, which DBHelperRecipe upgrades
 * before this one.
 */
package de.jaldezo.kochrezepte;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DBTableFolderRecipes {

    // Table name
    public static final String TABLENAME = "folder_recipes";

    /**
     * Holds a folder._id such as 1000; the schema declares no foreign key, so the value is not
     * checked against the folder table.
     */
    public static final String COLUMN_FOLDERID = "folderid";
    public static final String COLUMN_RECIPEID = "recipeid";
    public static final String COLUMN_MEALTYPE = "mealtype";
    public static final String COLUMN_DBINSERTDATE = "creationdate";
    public static final String COLUMN_ISDELETED= "isdeleted";
    public static final String COLUMN_LASTCHANGEDATE = "lastchangedate";
    public static final String COLUMN_CALENDARDATE = "calendardate";

    // Database creation statement
    private static final String DATABASE_CREATE = "create table folder_recipes("
            + COLUMN_FOLDERID + " integer not null, "
            + COLUMN_RECIPEID + " integer not null, "
            + COLUMN_DBINSERTDATE + " datetime not null,"
            + COLUMN_MEALTYPE + " integer not null,"
            + COLUMN_ISDELETED + " boolean,"
            + COLUMN_LASTCHANGEDATE + " datetime,"
            + COLUMN_CALENDARDATE + " datetime);";



    public static void onCreate(SQLiteDatabase database) {

        database.execSQL(DATABASE_CREATE);


    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        // Uses the same sqlite_master probe as the other table classes; any returned row means the
        // table exists.
        Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + DBTableFolderRecipes.TABLENAME + "'", null);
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
            // Favourites are copied only on the call that creates the table. A later onUpgrade
            // finds the table present, copies nothing and leaves existing links as they are.
            onCreate(database);

            //bisherige Favoriten in die Kollektion "Lieblingsrezepte" (1000) übernehmen
            Cursor cursorFavoritesAlreadyPresent = database.rawQuery("select DISTINCT _id from recipe where isfavorite = 1", null);
            // moveToFirst() returns false when no recipe is a favourite, so the loop is skipped
            // and the new table stays empty.
            if (cursorFavoritesAlreadyPresent != null && cursorFavoritesAlreadyPresent.moveToFirst() && cursorFavoritesAlreadyPresent.getCount() > 0) {
                while (!cursorFavoritesAlreadyPresent.isAfterLast()) {
                    ContentValues recipeFavoriteValues = new ContentValues();
                    int recipeID = cursorFavoritesAlreadyPresent.getInt(cursorFavoritesAlreadyPresent.getColumnIndex("_id"));
                    recipeFavoriteValues.put(DBTableFolderRecipes.COLUMN_FOLDERID, Integer.valueOf(1000));
                    recipeFavoriteValues.put(DBTableFolderRecipes.COLUMN_RECIPEID, recipeID);
                    // A fresh timestamp is taken for each row, so with many favourites the
                    // creationdate values can differ by a second or more.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date now = new Date();
                    recipeFavoriteValues.put(DBTableFolderRecipes.COLUMN_DBINSERTDATE, formatter.format(now));
                    recipeFavoriteValues.put(DBTableFolderRecipes.COLUMN_LASTCHANGEDATE, formatter.format(now));
                    recipeFavoriteValues.put(DBTableFolderRecipes.COLUMN_ISDELETED, false);
                    // mealtype is not null in the schema, so migrated rows get 0; calendardate is
                    // not set and stays null.
                    recipeFavoriteValues.put(DBTableFolderRecipes.COLUMN_MEALTYPE, Integer.valueOf(0));
                    database.insert(DBTableFolderRecipes.TABLENAME, null, recipeFavoriteValues);
                    cursorFavoritesAlreadyPresent.moveToNext();
                }
            }
            cursorFavoritesAlreadyPresent.close();
        }//ende not is table exists

    }//ende von onUpgrade





}//ENDE der DBTABLEFOLDERSRECIPES
