/*
 * Defines the recipe table, which holds each recipe's texts, counts, nutrition values, favourite
 * flag, classification ids and branding data. onCreate builds the full current schema. onUpgrade
 * migrates an older table in place: it probes for the brandingID column and, when that probe
 * fails, adds thirteen nullable columns with ALTER TABLE, so the old table gains the newer columns
 * and keeps its rows. DBHelperRecipe upgrades this table first, before DBTableFolderRecipes reads
 * its isfavorite column.
 */
package de.jaldezo.kochrezepte;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DBTableRecipe {

	// Table name
  	public static final String TABLENAME = "recipe";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name"; //NOT NULL
	public static final String COLUMN_IMAGEPATH = "imagepath"; //NOT NULL
	public static final String COLUMN_URL = "url"; //NOT NULL
    public static final String COLUMN_MEDIAID = "media_ID";
	public static final String COLUMN_SERVINGS = "servings"; //NOT NULL
	public static final String COLUMN_PREPARATIONTIME = "preparationtime"; //NOT NULL
	public static final String COLUMN_AVERAGERATING = "averagerating"; //NOT NULL
	public static final String COLUMN_SEVERITY = "severity"; //NOT NULL
	public static final String COLUMN_ALLOWCHANGESERVINGS = "allowchangeservings";//BOOLEAN NOT NULL
	public static final String COLUMN_PREPARATION = "preparation";//NOT NULL
	public static final String COLUMN_REMARK = "remark";//NOT NULL
	public static final String COLUMN_INGREDIENTS = "ingredients";//NOT NULL
	public static final String COLUMN_NICK = "nick";//NOT NULL
	public static final String COLUMN_USERID = "userid";//NOT NULL
	/**
	 * No field note marks them, but fat, carbohydrates, protein and calories are declared text not
	 * null, so they are stored as strings and must be supplied on every insert.
	 */
	public static final String COLUMN_FAT = "fat";
	public static final String COLUMN_CARBOHYDRATES = "carbohydrates";
	public static final String COLUMN_PROTEIN = "protein";
	public static final String COLUMN_CALORIES = "calories";
	public static final String COLUMN_COMMENTCOUNT = "commentcount";//NOT NULL
	public static final String COLUMN_IMAGESCOUNT = "imagescount";//NOT NULL
	public static final String COLUMN_DBINSERTDATE = "dbinsertdate";//NOT NULL
	public static final String COLUMN_LASTVISITDATE= "lastvisitdate";//NOT NULL
	/**
	 * Stored as integer not null; DBTableFolderRecipes.onUpgrade treats the value 1 as a favourite
	 * when it copies recipes into folder 1000.
	 */
	public static final String COLUMN_ISFAVORITE= "isfavorite";//NOT NULL
	public static final String COLUMN_MAININGREDIENTID= "mainingredientid";//NOT NULL
	public static final String COLUMN_SEASONID= "seasonid";//NOT NULL
	public static final String COLUMN_GERICHTID= "gerichtid";//NOT NULL
	/**
	 * Every column from enabled onward is nullable, and this is what lets onUpgrade add them to an
	 * existing table: SQLite's ADD COLUMN rejects a NOT NULL column that has no default.
	 */
	public static final String COLUMN_ENABLED = "enabled";
    public static final String COLUMN_BRANDINGID = "brandingID";
    public static final String COLUMN_BRANDINGIMAGEURL = "brandingImageUrl";
    public static final String COLUMN_BRANDINGURL = "brandingUrl";
    public static final String COLUMN_BRANDINGNAME = "brandingName";
    public static final String COLUMN_BRANDINGDESCRIPTION = "brandingDescription";
    public static final String COLUMN_DISHCATEGORY = "dishCategory";
    public static final String COLUMN_DISHSTATUS = "dishStatus";
    public static final String COLUMN_VISITS = "visits";
    public static final String COLUMN_TOPRECIPE = "topRecipe";//BOOLEAN
    public static final String COLUMN_INRANDOMRECIPE = "inRandomRecipe";//BOOLEAN
    public static final String COLUMN_CHECKED = "_checked";//BOOLEAN

	// Database creation statement
  	private static final String DATABASE_CREATE = "create table "
  			+ TABLENAME + "(" 
			+ COLUMN_ID + " integer primary key, "
			+ COLUMN_NAME + " text not null, "
			+ COLUMN_PREPARATION + " text not null,"
			+ COLUMN_INGREDIENTS + " text not null,"
			+ COLUMN_REMARK + " text not null,"
			+ COLUMN_SERVINGS + " integer not null,"
			+ COLUMN_PREPARATIONTIME + " integer not null,"
			+ COLUMN_AVERAGERATING + " real not null,"
			+ COLUMN_IMAGEPATH + " text not null,"
			+ COLUMN_SEVERITY + " integer not null,"
			+ COLUMN_URL + " text not null,"
			+ COLUMN_ALLOWCHANGESERVINGS+ " boolean not null,"
			+ COLUMN_NICK + " text not null,"
			+ COLUMN_USERID + " integer not null,"
			+ COLUMN_FAT + " text not null,"
			+ COLUMN_CARBOHYDRATES + " text not null,"
			+ COLUMN_PROTEIN + " text not null,"
			+ COLUMN_CALORIES + " text not null,"
			+ COLUMN_COMMENTCOUNT + " integer not null,"
			+ COLUMN_IMAGESCOUNT + " integer not null,"
			+ COLUMN_DBINSERTDATE + " datetime not null,"
			+ COLUMN_LASTVISITDATE + " datetime not null,"
			+ COLUMN_ISFAVORITE + " integer not null,"
			+ COLUMN_MAININGREDIENTID + " integer not null,"
			+ COLUMN_SEASONID + " integer not null,"
			+ COLUMN_GERICHTID + " integer not null,"
			+ COLUMN_ENABLED + " boolean,"
			+ COLUMN_BRANDINGID + " integer,"
			+ COLUMN_BRANDINGIMAGEURL + " text,"
			+ COLUMN_BRANDINGURL + " text,"
			+ COLUMN_BRANDINGNAME + " text,"
			+ COLUMN_BRANDINGDESCRIPTION + " text,"
            + COLUMN_MEDIAID + " integer,"
            + COLUMN_DISHCATEGORY + " text,"
            + COLUMN_DISHSTATUS + " text,"
            + COLUMN_VISITS + " integer,"
            + COLUMN_TOPRECIPE + " boolean,"
            + COLUMN_INRANDOMRECIPE + " boolean,"
            + COLUMN_CHECKED + " boolean);";



  	
  	public static void onCreate(SQLiteDatabase database) {
    	database.execSQL(DATABASE_CREATE);
  	}
	
	/**
	 * Uses neither version number. The presence of brandingID alone decides whether the whole
	 * block of columns is added, so a table that already has brandingID gets none of them.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

		try {

		    //prüfe ob Spalte brandingID schon existiert!
            database.rawQuery("select brandingID from recipe LIMIT 0,1",null).close();

		} catch(Exception e) {
            // The ALTERs run one after another. If one throws, for example because that column
            // already exists, the exception leaves onUpgrade from inside the catch and the
            // remaining columns are not added.
            database.execSQL("alter table recipe add column enabled boolean;");
            database.execSQL("alter table recipe add column brandingID integer;");
            database.execSQL("alter table recipe add column brandingImageUrl text;");
            database.execSQL("alter table recipe add column brandingUrl text;");
            database.execSQL("alter table recipe add column brandingName text;");
            database.execSQL("alter table recipe add column brandingDescription text;");
            database.execSQL("alter table recipe add column media_ID integer;");
            database.execSQL("alter table recipe add column dishCategory text;");
            database.execSQL("alter table recipe add column dishStatus text;");
            database.execSQL("alter table recipe add column visits integer;");
            database.execSQL("alter table recipe add column topRecipe boolean;");
            database.execSQL("alter table recipe add column inRandomRecipe boolean;");
            database.execSQL("alter table recipe add column _checked boolean;");
			// Logged at error level under tag DB, and only after the columns have been added.
			Log.e("DB","onUpgrade recipe XXXXXXXXXXXXXXXXXXXXXXXXX");


		}

	}




}
