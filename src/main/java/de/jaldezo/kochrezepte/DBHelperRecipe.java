package de.jaldezo.kochrezepte;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens recipetable.db and hands creation and upgrade to each table class. getInstance shares one
 * instance per process.
 */
public class DBHelperRecipe extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "recipetable.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs. The table
     * upgrades ignore the version numbers, so each must be harmless when it runs again.
     */
    private static final int DATABASE_VERSION = 117;
    //d.h. es sollen in einer anwendung immer nur ein einziges OBjekt des Database Helpers angelegt sein
    private static DBHelperRecipe sInstance;

    /**
     * Gets the singleton DBHelperRecipe instance, intializes it if necessary.
     */
    public static DBHelperRecipe getInstance(Context context) {
        if (sInstance == null) {
            // Holding the application context rather than the caller's context keeps the static
            // instance from holding an Activity alive.
            sInstance = new DBHelperRecipe(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Hide constructor to prevent external instantiation. Use
     * {@link #getInstance(Context)} instead.
     */
    private DBHelperRecipe(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // method is called to create database
    @Override
    public void onCreate(SQLiteDatabase database) {
        DBTableRecipe.onCreate(database);
        DBTableRecipeImage.onCreate(database);
        DBTableRecipeVideo.onCreate(database);
        DBTableUserInfo.onCreate(database);
        DBTableFolder.onCreate(database);
        DBTableFolderRecipes.onCreate(database);
        DBTableRecipeStep.onCreate(database);
        DBTableRecipeIngredient.onCreate(database);
        DBTableIngredientUnits.onCreate(database);
        DBTableRdMessage.onCreate(database);
        DBTableRdMessageBlock.onCreate(database);
    }

    /* method is called to check if database needs to be updated */
    @Override
    public void onUpgrade(SQLiteDatabase database,int oldVersion,int newVersion) {
        // Order matters. The recipe table must be brought up to date first. The folder table, with
        // its row 1000, must exist before folder_recipes copies favorites into that folder.
        DBTableRecipe.onUpgrade(database, oldVersion, newVersion);
        DBTableRecipeImage.onUpgrade(database, oldVersion, newVersion);
        DBTableUserInfo.onUpgrade(database, oldVersion, newVersion);
        DBTableFolder.onUpgrade(database, oldVersion, newVersion);
        DBTableRecipeVideo.onUpgrade(database, oldVersion, newVersion);
        DBTableFolderRecipes.onUpgrade(database, oldVersion, newVersion);
        DBTableRecipeStep.onUpgrade(database, oldVersion, newVersion);
        DBTableRecipeIngredient.onUpgrade(database, oldVersion, newVersion);
        DBTableIngredientUnits.onUpgrade(database, oldVersion, newVersion);
        DBTableRdMessage.onUpgrade(database, oldVersion, newVersion);
        DBTableRdMessageBlock.onUpgrade(database, oldVersion, newVersion);
    }
}
