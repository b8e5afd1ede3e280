/*
 * Wraps the app's single SQLite database, handed out by the DBHelperRecipe singleton, behind one
 * method per read or write on recipes, their image, video, step and ingredient child rows, folders
 * and their folder_recipes memberships, the single-row user_info table, ingredient units and
 * rdmessage messages with their blocks. Writes are mostly upserts: an existence check such as
 * IsRecipeInDB picks update or insert, and inserting a new recipe first evicts the least recently
 * visited non-favorite once the file exceeds MAX_DB_SIZE. Almost every query stores its cursor in
 * the shared mCursor field, so it always holds whichever cursor was opened last; methods close it
 * before calling another query method. Locally created images, videos, steps and ingredients get
 * negative IDs, personal folders use IDs of 1000 and up, and timestamps are text from getDateTime.
 */
package de.jaldezo.kochrezepte;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.splunk.mint.Mint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class DB {
    /**
     * Opened once in the constructor and used by every method; all reads and writes go through
     * this handle.
     */
    private SQLiteDatabase database;
    private DBHelperRecipe dbHelper;
    /**
     * Compared against the file length in bytes, so the limit is 10 * 1024 * 1024 = 10,485,760
     * bytes.
     */
    private static final long MAX_DB_SIZE = 10; //in MByte
    /**
     * Shared by almost all query methods and reassigned on each query, which is why each method
     * closes it before calling another method that queries.
     */
    private Cursor mCursor;
    /**
     * Holds the list built by the last LoadRecipeList call that found rows; that same list object
     * is returned to the caller and replaced by a new one on the next such call.
     */
    private ArrayList<ClsRecipeListItem> mRecipeList;
    /**
     * Field separator in the text built by LoadSyncDBAsString; it is also stripped from folder
     * names so a name can't add a field.
     */
    private String mSepStr = "\t";
    /**
     * Row separator for LoadSyncDBAsString; stripped from folder names so a name can't split a
     * row.
     */
    private String mNLStr = "\n";
    /**
     * Placed once between the folder section and the membership section of the sync text.
     */
    private String mSepTabStr = "\tnl\t";
    /**
     * Used for the content resolver in convertImageToByte and for the toasts and string resources
     * in the step methods.
     */
    private Context mContext;
    /**
     * Set by LoadRecipeVideos when the recipe has video rows and returned from there; an empty
     * result does not overwrite it.
     */
    private ArrayList<ClsRecipeVideo> mVideosList;
    /**
     * Set by LoadRecipeImages when the recipe has image rows and returned from there; an empty
     * result does not overwrite it.
     */
    private ArrayList<ClsRecipeImage> mImagesList;

    /**
     * The helper is a shared instance, so every DB object talks to the same database;
     * getWritableDatabase may create or upgrade it on first use.
     */
    public DB(Context applicationContext) {
        dbHelper = DBHelperRecipe.getInstance(applicationContext);
        database = dbHelper.getWritableDatabase();
        mContext = applicationContext;
    }

    /**
     * Converts the numeric fields with + "" so that, for example, Servings 4 is passed as "4"; the
     * nutrition fields, name and text fields are already strings.
     */
    public long InsertRecipe(ClsRecipe aRecipe) {
        return InsertRecipe(aRecipe.RecipeID + "", aRecipe.Name, aRecipe.Ingredients, aRecipe.Preparation,
                aRecipe.Remark, aRecipe.Servings + "", aRecipe.PreparationTime + "",
                aRecipe.AverageRating + "", aRecipe.ImagePath, aRecipe.Severity + "", aRecipe.Url,
                aRecipe.AllowChangeServings + "", aRecipe.Nick, aRecipe.UserID + "", aRecipe.Fat,
                aRecipe.Carbohydrates, aRecipe.Protein, aRecipe.Calories,
                aRecipe.CommentCount + "", aRecipe.ImagesCount + "", aRecipe.MainIngredientID + "",
                aRecipe.SeasonID + "", aRecipe.GerichtID + "");
    }

    /**
     * Upserts one recipe row from string values. The return value depends on the branch: on update
     * it is the number of rows changed, on insert the new row ID, or -1 if SQLite rejects the
     * insert.
     */
    public long InsertRecipe(String aRecipeID, String aName, String aIngredients,
                             String aPreparation, String aRemark, String aServings, String aPreparationTime,
                             String aAverageRating, String aImagePath, String aSeverity, String aUrl,
                             String aAllowChangeServings, String aNick, String aUserID, String aFat, String aCarbohydrates,
                             String aProtein, String aCalories, String aCommentCount,
                             String aImagesCount, String aMainIngredientID, String aSeasonID, String aGerichtID) {

        ContentValues values = new ContentValues();
        values.put("_id", aRecipeID);
        values.put("name", aName);
        values.put("ingredients", aIngredients);
        values.put("preparation", aPreparation);
        values.put("remark", aRemark);
        values.put("servings", aServings);
        values.put("preparationtime", aPreparationTime);
        values.put("averagerating", aAverageRating);
        values.put("imagepath", aImagePath);
        values.put("severity", aSeverity);
        values.put("url", aUrl);
        values.put("allowchangeservings", aAllowChangeServings);
        values.put("nick", aNick);
        values.put("userid", aUserID);
        values.put("fat", aFat);
        values.put("carbohydrates", aCarbohydrates);
        values.put("protein", aProtein);
        values.put("calories", aCalories);
        values.put("commentcount", aCommentCount);
        values.put("imagescount", aImagesCount);
        values.put("mainingredientid", aMainIngredientID);
        values.put("seasonid", aSeasonID);
        values.put("gerichtid", aGerichtID);
        // Both timestamps are set on every call, so updating an existing recipe also makes it
        // count as newly inserted for DeleteAllRecipesAndImagesBefore and as just visited for
        // eviction.
        values.put("dbinsertdate", getDateTime());
        values.put("lastvisitdate", getDateTime());

        // The update branch does not put isfavorite, so an existing recipe keeps its favorite
        // flag.
        if (IsRecipeInDB(aRecipeID)) {
            return database.update("recipe", values, "_id=?", new String[]{aRecipeID});
        } else {
            // New rows start as non-favorites, which makes them candidates for DeleteOldestRecipe.
            values.put("isfavorite", 0);
            // Evicts at most one recipe per insert, and only when the file is already over the
            // limit before this row is written.
            if (getSize() > (MAX_DB_SIZE * 1024 * 1024))
                this.DeleteOldestRecipe();

            // SQLiteDatabase.insert returns the new row ID, or -1 if the insert fails.
            return database.insert("recipe", null, values);
        }
    }

    /**
     * Stores a full recipe with its images, videos, steps and ingredients. The recipe row is
     * written first, because InsertRecipeImage and InsertRecipeVideo return -1 without writing
     * when the parent recipe is missing; each child set is then deleted and rewritten from the
     * lists, so the stored children always match the object passed in.
     */
    public void InsertOrUpdateRecipePlus(ClsRecipePlus aRecipePlus) {
        ContentValues values = new ContentValues();
        values.put("_id", aRecipePlus.recipeID);
        // Null text fields are stored as "" so later reads get an empty string rather than null.
        values.put("name", (aRecipePlus.name == null) ? "" : aRecipePlus.name);
        values.put("ingredients", (aRecipePlus.ingredientsAsString == null) ? "" : aRecipePlus.ingredientsAsString);
        values.put("preparation", (aRecipePlus.preparation == null) ? "" : aRecipePlus.preparation);
        values.put("remark", (aRecipePlus.remark == null) ? "" : aRecipePlus.remark);
        values.put("servings", aRecipePlus.servings);
        values.put("preparationtime", aRecipePlus.preparationTime);
        values.put("averagerating", aRecipePlus.averageRating);
        values.put("imagepath", (aRecipePlus.imagePath == null) ? "" : aRecipePlus.imagePath);
        values.put("severity", aRecipePlus.severity);
        values.put("url", (aRecipePlus.url == null) ? "" : aRecipePlus.url);
        values.put("allowchangeservings", String.valueOf(aRecipePlus.allowChangeServings));
        values.put("nick", (aRecipePlus.nick == null) ? "" : aRecipePlus.nick);
        values.put("userid", aRecipePlus.userID);
        values.put("fat", aRecipePlus.fat);
        values.put("carbohydrates", aRecipePlus.carbohydrates);
        values.put("protein", aRecipePlus.protein);
        values.put("calories", aRecipePlus.calories);
        values.put("commentcount", aRecipePlus.commentCount);
        // imagesList must be non-null here: size() is called on it before the null check further
        // down.
        values.put("imagescount", aRecipePlus.imagesList.size());
        values.put("mainingredientid", aRecipePlus.mainIngredientID);
        values.put("seasonid", aRecipePlus.seasonID);
        values.put("gerichtid", aRecipePlus.gerichtID);
        values.put("enabled", String.valueOf(aRecipePlus.enabled));
        values.put("brandingID", aRecipePlus.brandingID);
        // The branding strings are dereferenced with equals, so they must be non-null; the literal
        // value anyType{} is stored as an empty string.
        values.put("brandingImageUrl", (aRecipePlus.brandingImageUrl.equals("anyType{}")) ? "" : aRecipePlus.brandingImageUrl);
        values.put("brandingUrl", (aRecipePlus.brandingUrl.equals("anyType{}")) ? "" : aRecipePlus.brandingUrl);
        values.put("brandingName", (aRecipePlus.brandingName.equals("anyType{}")) ? "" : aRecipePlus.brandingName);
        values.put("brandingDescription", (aRecipePlus.brandingDescription.equals("anyType{}")) ? "" : aRecipePlus.brandingDescription);
        values.put("media_ID", aRecipePlus.media_ID);
        values.put("dishCategory", aRecipePlus.dishCategory);
        values.put("dishStatus", aRecipePlus.dishStatus);
        values.put("visits", aRecipePlus.visits);
        values.put("topRecipe", String.valueOf(aRecipePlus.topRecipe));
        values.put("inRandomRecipe", String.valueOf(aRecipePlus.inRandomRecipe));
        values.put("_checked", String.valueOf(aRecipePlus._checked));

        // As in InsertRecipe, both dates are refreshed on update too.
        values.put("dbinsertdate", getDateTime());
        values.put("lastvisitdate", getDateTime());

        // Same upsert choice as InsertRecipe; on update the isfavorite column is left as it was.
        if (IsRecipeInDB(aRecipePlus.recipeID + "")) {
            database.update("recipe", values, "_id=?", new String[]{aRecipePlus.recipeID + ""});
        } else {
            values.put("isfavorite", 0);
            if (getSize() > (MAX_DB_SIZE * 1024 * 1024))
                this.DeleteOldestRecipe();

            database.insert("recipe", null, values);
        }

        //insert the Images, replace the old Images
        DeleteAllImagesFromRecipe(aRecipePlus.recipeID + "");
        // Images are written with null image bytes; SaveImageByURL later fills the blob by
        // matching the source column. Passing false for the auto-ID flag makes each row keep the
        // ID supplied with the image.
        if (aRecipePlus.imagesList != null) {
            if (aRecipePlus.imagesList.size() > 0) {
                for (int i = 0; i < aRecipePlus.imagesList.size(); i++) {
                    // The numeric IDs are turned into text with + "", so even an ID of 0 becomes
                    // "0" and never the empty string that would trigger other ID handling.
                    InsertRecipeImage(aRecipePlus.imagesList.get(i).ImageID + "", aRecipePlus.imagesList.get(i).RecipeID + "", aRecipePlus.imagesList.get(i).Source, aRecipePlus.imagesList.get(i).CreationDate + "", aRecipePlus.imagesList.get(i).UserID + "", aRecipePlus.imagesList.get(i).Nick, null, aRecipePlus.imagesList.get(i).description, aRecipePlus.imagesList.get(i).sort + "", aRecipePlus.imagesList.get(i).isPreparation + "", aRecipePlus.imagesList.get(i).isApproved + "", false);
                }
            }
        }

        //insert Videos, replace old videos
        DeleteAllVideosFromRecipe(aRecipePlus.recipeID + "");
        // Videos are replaced the same way as images; the old rows were removed just before.
        if (aRecipePlus.videoList != null) {
            if (aRecipePlus.videoList.size() > 0) {
                for (int i = 0; i < aRecipePlus.videoList.size(); i++) {
                    InsertRecipeVideo(aRecipePlus.videoList.get(i).VideoID + "", aRecipePlus.videoList.get(i).RecipeID + "", aRecipePlus.videoList.get(i).Source + "", aRecipePlus.videoList.get(i).CreationDate + "", aRecipePlus.videoList.get(i).UserID + "", aRecipePlus.videoList.get(i).Nick, aRecipePlus.videoList.get(i).description, aRecipePlus.videoList.get(i).sort + "", aRecipePlus.videoList.get(i).isPreparation + "", aRecipePlus.videoList.get(i).isApproved + "", false);
                }
            }
        }

        //insert the Steps, replace the old Steps
        DeleteRecipeStepsByRecipeID(aRecipePlus.recipeID);
        // The old step rows, including any image bytes stored in them, are removed just before
        // this, so every step below is inserted fresh.
        if (aRecipePlus.stepsList != null) {
            if (aRecipePlus.stepsList.size() > 0) {
                for (int i = 0; i < aRecipePlus.stepsList.size(); i++) {
                    // InsertOrUpdateRecipeStep finds no existing row after the delete and takes
                    // its insert branch, which also stamps both dates.
                    InsertOrUpdateRecipeStep(aRecipePlus.stepsList.get(i).id, aRecipePlus.stepsList.get(i).recipeID, aRecipePlus.stepsList.get(i).preparation, aRecipePlus.stepsList.get(i).media_ID, aRecipePlus.stepsList.get(i).orderID, aRecipePlus.stepsList.get(i).isImageApproved);
                }
            }
        }

        //insert the Ingredients, replace the old Ingredients
        DeleteRecipeIngredientsByRecipeID(aRecipePlus.recipeID);
        // Ingredients follow the same delete-then-insert pattern as steps.
        if (aRecipePlus.ingredientsList != null) {
            if (aRecipePlus.ingredientsList.size() > 0) {
                for (int i = 0; i < aRecipePlus.ingredientsList.size(); i++) {
                    // InsertOrUpdateRecipeIngredient writes orderid 0 for every row, so all
                    // ingredients of a recipe tie on the ORDER BY orderid used in
                    // LoadRecipeIngredients.
                    InsertOrUpdateRecipeIngredient(aRecipePlus.ingredientsList.get(i).id, aRecipePlus.ingredientsList.get(i).recipeID, aRecipePlus.ingredientsList.get(i).portion, aRecipePlus.ingredientsList.get(i).unitID, aRecipePlus.ingredientsList.get(i).ingredient, aRecipePlus.ingredientsList.get(i).unit, aRecipePlus.ingredientsList.get(i).alternateIngredientID, aRecipePlus.ingredientsList.get(i).alternate);
                }
            }
        }
    }

    /**
     * Reads one recipe row into a ClsRecipePlus and then loads its child lists. If no row matches,
     * the object keeps its defaults and the child loaders return empty lists. aRecipeID must parse
     * as an int, because the steps and ingredients loaders take it as one.
     */
    public ClsRecipePlus LoadRecipePlus(String aRecipeID) {
        ClsRecipePlus recipePlus = new ClsRecipePlus();
        try {
            // The first block of columns below is parsed without null checks; a null or
            // non-numeric value makes parseInt or parseDouble throw, and the finally block still
            // closes the cursor.
            mCursor = database.query(true, "recipe", null, "_id=?", new String[]{aRecipeID}, null, null, null, null);

            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();

                    // Each numeric column is read as text and parsed, so a stored "12" becomes 12;
                    // a stored "" throws NumberFormatException.
                    recipePlus.recipeID = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("_id")));
                    recipePlus.name = mCursor.getString(mCursor.getColumnIndex("name"));
                    recipePlus.ingredientsAsString = mCursor.getString(mCursor.getColumnIndex("ingredients"));
                    recipePlus.preparation = mCursor.getString(mCursor.getColumnIndex("preparation"));
                    recipePlus.remark = mCursor.getString(mCursor.getColumnIndex("remark"));
                    recipePlus.servings = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("servings")));
                    recipePlus.preparationTime = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("preparationtime")));
                    recipePlus.averageRating = Float.parseFloat(mCursor.getString(mCursor.getColumnIndex("averagerating")));
                    recipePlus.imagePath = mCursor.getString(mCursor.getColumnIndex("imagepath"));
                    recipePlus.severity = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("severity")));
                    recipePlus.url = mCursor.getString(mCursor.getColumnIndex("url"));
                    // Boolean.parseBoolean is true only for the text "true" in any case; the value
                    // 1 that CreateNewEmptyRecipeIfNotExisting stores reads back as false.
                    recipePlus.allowChangeServings = Boolean.parseBoolean(mCursor.getString(mCursor.getColumnIndex("allowchangeservings")));
                    recipePlus.nick = mCursor.getString(mCursor.getColumnIndex("nick"));
                    recipePlus.userID = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("userid")));
                    // Fat, carbohydrates and protein are parsed as doubles, so "3.5" works;
                    // InsertRecipe stores them as the caller's strings, and an empty string would
                    // throw here.
                    recipePlus.fat = Double.parseDouble(mCursor.getString(mCursor.getColumnIndex("fat")));
                    recipePlus.carbohydrates = Double.parseDouble(mCursor.getString(mCursor.getColumnIndex("carbohydrates")));
                    recipePlus.protein = Double.parseDouble(mCursor.getString(mCursor.getColumnIndex("protein")));
                    // Calories is parsed as an int, so a stored decimal such as "250.5" throws.
                    recipePlus.calories = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("calories")));
                    recipePlus.commentCount = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("commentcount")));
                    recipePlus.mainIngredientID = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("mainingredientid")));
                    recipePlus.seasonID = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("seasonid")));
                    recipePlus.gerichtID = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("gerichtid")));


                    // The columns from here on are null-checked; where the column is null, the
                    // ClsRecipePlus default stays in place.
                    if (mCursor.getString(mCursor.getColumnIndex("enabled")) != null) {
                        recipePlus.enabled = Boolean.parseBoolean(mCursor.getString(mCursor.getColumnIndex("enabled")));
                    }
                    if (mCursor.getString(mCursor.getColumnIndex("brandingID")) != null) {
                        recipePlus.brandingID = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("brandingID")));
                    }
                    if (mCursor.getString(mCursor.getColumnIndex("brandingImageUrl")) != null) {
                        recipePlus.brandingImageUrl = mCursor.getString(mCursor.getColumnIndex("brandingImageUrl"));
                    }
                    if (mCursor.getString(mCursor.getColumnIndex("brandingUrl")) != null) {
                        recipePlus.brandingUrl = mCursor.getString(mCursor.getColumnIndex("brandingUrl"));
                    }
                    if (mCursor.getString(mCursor.getColumnIndex("brandingName")) != null) {
                        recipePlus.brandingName = mCursor.getString(mCursor.getColumnIndex("brandingName"));
                    }
                    if (mCursor.getString(mCursor.getColumnIndex("brandingDescription")) != null) {
                        recipePlus.brandingDescription = mCursor.getString(mCursor.getColumnIndex("brandingDescription"));
                    }
                    if (mCursor.getString(mCursor.getColumnIndex("media_ID")) != null) {
                        recipePlus.media_ID = Long.parseLong(mCursor.getString(mCursor.getColumnIndex("media_ID")));
                    }
                    if (mCursor.getString(mCursor.getColumnIndex("dishCategory")) != null) {
                        recipePlus.dishCategory = mCursor.getString(mCursor.getColumnIndex("dishCategory"));
                    }
                    if (mCursor.getString(mCursor.getColumnIndex("dishStatus")) != null) {
                        recipePlus.dishStatus = mCursor.getString(mCursor.getColumnIndex("dishStatus"));
                    }
                    if (mCursor.getString(mCursor.getColumnIndex("visits")) != null) {
                        recipePlus.visits = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("visits")));
                    }
                    if (mCursor.getString(mCursor.getColumnIndex("topRecipe")) != null) {
                        recipePlus.topRecipe = Boolean.parseBoolean(mCursor.getString(mCursor.getColumnIndex("topRecipe")));
                    }
                    if (mCursor.getString(mCursor.getColumnIndex("inRandomRecipe")) != null) {
                        recipePlus.inRandomRecipe = Boolean.parseBoolean(mCursor.getString(mCursor.getColumnIndex("inRandomRecipe")));
                    }
                    if (mCursor.getString(mCursor.getColumnIndex("_checked")) != null) {
                        recipePlus._checked = Boolean.parseBoolean(mCursor.getString(mCursor.getColumnIndex("_checked")));
                    }
                }
            }
            // Closed here on the normal path; the finally block closes it again, which also covers
            // the case where parsing threw.
            mCursor.close();
        } finally {
            if (mCursor != null) mCursor.close();
        }

        // The children are loaded only after the recipe cursor is closed, because each loader
        // reassigns mCursor.
        recipePlus.imagesList = LoadRecipeImages(aRecipeID);
        recipePlus.videoList = LoadRecipeVideos(aRecipeID);
        recipePlus.stepsList = LoadRecipeSteps(Integer.parseInt(aRecipeID));
        recipePlus.ingredientsList = LoadRecipeIngredients(Integer.parseInt(aRecipeID));

        return recipePlus;
    }

    /**
     * Returns a ClsRecipe for one row, keeping the nutrition values as raw strings; if no row
     * matches, the default object is returned. The same unguarded parsing rules as in
     * LoadRecipePlus apply.
     */
    public ClsRecipe LoadRecipe(String aRecipeID) {
        ClsRecipe aRecipe = new ClsRecipe();

        try {
            mCursor = database.query(true, "recipe", null, "_id=?", new String[]{aRecipeID}, null, null, null, null);

            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    aRecipe.RecipeID = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("_id")));
                    aRecipe.Name = mCursor.getString(mCursor.getColumnIndex("name"));
                    aRecipe.Ingredients = mCursor.getString(mCursor.getColumnIndex("ingredients"));
                    aRecipe.Preparation = mCursor.getString(mCursor.getColumnIndex("preparation"));
                    aRecipe.Remark = mCursor.getString(mCursor.getColumnIndex("remark"));
                    aRecipe.Servings = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("servings")));
                    aRecipe.PreparationTime = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("preparationtime")));
                    aRecipe.AverageRating = Float.parseFloat(mCursor.getString(mCursor.getColumnIndex("averagerating")));
                    aRecipe.ImagePath = mCursor.getString(mCursor.getColumnIndex("imagepath"));
                    aRecipe.Severity = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("severity")));
                    aRecipe.Url = mCursor.getString(mCursor.getColumnIndex("url"));
                    // Same parseBoolean rule as in LoadRecipePlus: only the text "true" gives
                    // true.
                    aRecipe.AllowChangeServings = Boolean.parseBoolean(mCursor.getString(mCursor.getColumnIndex("allowchangeservings")));
                    aRecipe.Nick = mCursor.getString(mCursor.getColumnIndex("nick"));
                    aRecipe.UserID = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("userid")));
                    aRecipe.Fat = mCursor.getString(mCursor.getColumnIndex("fat"));
                    aRecipe.Carbohydrates = mCursor.getString(mCursor.getColumnIndex("carbohydrates"));
                    aRecipe.Protein = mCursor.getString(mCursor.getColumnIndex("protein"));
                    aRecipe.Calories = mCursor.getString(mCursor.getColumnIndex("calories"));
                    aRecipe.CommentCount = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("commentcount")));
                    // Unlike LoadRecipePlus, this reads the stored imagescount column instead of
                    // counting image rows.
                    aRecipe.ImagesCount = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("imagescount")));
                    aRecipe.MainIngredientID = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("mainingredientid")));
                    aRecipe.SeasonID = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("seasonid")));
                    aRecipe.GerichtID = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("gerichtid")));
                }
            }
            mCursor.close();
        } finally {
            if (mCursor != null) mCursor.close();
        }

        return aRecipe;
    }

    /**
     * Builds one page of recipes as list items by concatenating SQL. aOrderBy is inserted as given
     * and always sorted descending. aOffset counts pages, not rows. When folderID is above 0, the
     * query joins folder_recipes and keeps only active memberships of that folder.
     */
    public ArrayList<ClsRecipeListItem> LoadRecipeList(int aLimit, int aOffset, String aOrderBy, Boolean aOnlyFavotires, int folderID) {
        try {
            String sql = "SELECT * FROM recipe";
            if (folderID > 0) {
                sql += "," + "folder_recipes";
            }
            // The favorites branch has no _id filter, so recipe 0, which
            // CreateNewEmptyRecipeIfNotExisting marks as a favorite, can appear here; only the
            // other branch excludes it.
            if (aOnlyFavotires)
                sql += " WHERE isfavorite = 1 ";
            else
                sql += " WHERE _id > 0 "; //without the empty ID=0 recipe

            if (folderID > 0) {
                sql += " AND recipe._id=folder_recipes.recipeid AND folder_recipes.folderid = " + folderID + " AND folder_recipes.isDeleted=0 ";
            }

            // For example, aLimit 20 and aOffset 3 give LIMIT 20 OFFSET 60, which is the fourth
            // page.
            sql += " ORDER BY " + aOrderBy + " DESC" + " LIMIT " + aLimit + " OFFSET " + (aLimit * aOffset);

            mCursor = database.rawQuery(sql, null);

            if (mCursor != null) {
                if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                    // A new list is allocated for each call that finds rows and is also kept in
                    // mRecipeList.
                    this.mRecipeList = new ArrayList<ClsRecipeListItem>(mCursor.getCount());

                    while (!mCursor.isAfterLast()) {
                        // The fixed arguments "", "0", "", the two empty strings and the trailing
                        // true are passed the same way for every row; the other values come
                        // straight from the row as text.
                        mRecipeList.add(new ClsRecipeListItem("", "0", "", mCursor.getString(mCursor.getColumnIndex("_id")), mCursor.getString(mCursor.getColumnIndex("name")), mCursor.getString(mCursor.getColumnIndex("servings")), mCursor.getString(mCursor.getColumnIndex("preparationtime")), mCursor.getString(mCursor.getColumnIndex("averagerating")), mCursor.getString(mCursor.getColumnIndex("imagepath")), mCursor.getString(mCursor.getColumnIndex("severity")), mCursor.getString(mCursor.getColumnIndex("allowchangeservings")), mCursor.getString(mCursor.getColumnIndex("userid")), mCursor.getString(mCursor.getColumnIndex("commentcount")), "", "", mCursor.getString(mCursor.getColumnIndex("dbinsertdate")), mCursor.getString(mCursor.getColumnIndex("lastvisitdate")), mCursor.getString(mCursor.getColumnIndex("isfavorite")), mCursor.getString(mCursor.getColumnIndex("mainingredientid")), mCursor.getString(mCursor.getColumnIndex("seasonid")), mCursor.getString(mCursor.getColumnIndex("gerichtid")), true));
                        mCursor.moveToNext();
                    }
                    mCursor.close();
                } else {
                    mCursor.close();
                    // With no rows, a fresh empty list is returned and mRecipeList keeps its
                    // earlier contents.
                    return new ArrayList<ClsRecipeListItem>(0);
                }
            } else {
                return new ArrayList<ClsRecipeListItem>(0);
            }
        } finally {
            if (mCursor != null) mCursor.close();
        }

        // Reached only after rows were read, so this is the list built above.
        return mRecipeList;
    }

    /**
     * Counts recipes. Only when both aOnlyFavotires is true and folderID is above 0 does it count
     * favorite recipes joined to that folder; any other combination counts every recipe row,
     * including recipe 0.
     */
    public int LoadRecipesInDBCount(Boolean aOnlyFavotires, int folderID) {
        try {
            int result = 0;
            String sql;
            if (aOnlyFavotires && folderID > 0) {
                sql = "SELECT count(*) FROM recipe,folder_recipes WHERE isfavorite = 1 AND recipe._id=folder_recipes.recipeid AND folder_recipes.folderid = " + folderID;
            } else {
                sql = "SELECT count(*) FROM recipe";
            }

            try {
                mCursor = database.rawQuery(sql, null);

                if (mCursor != null) {
                    if (mCursor.getCount() > 0) {
                        mCursor.moveToFirst();
                        result = mCursor.getInt(0);
                    }
                }
                mCursor.close();
            } catch (Exception e) {
                // Any query failure is logged through Mint and reported as a count of 0.
                Mint.logException(e);
                result = 0;
            }

            return result;
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * True when a recipe row with this _id exists; the recipe ID is bound as a parameter. Most
     * child-row writers and loaders call this first as a guard.
     */
    public Boolean IsRecipeInDB(String aRecipeID) {
        try {
            mCursor = database.rawQuery("SELECT name FROM recipe WHERE _id = ?", new String[]{aRecipeID});

            if (mCursor != null) {
                if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                    mCursor.close();
                    return true;
                } else {
                    mCursor.close();
                    return false;
                }
            } else
                return false;
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * lastvisitdate sets the eviction order in DeleteOldestRecipe, so calling this when a recipe
     * is viewed pushes it to the back of that queue.
     */
    public void UpdateRecipeLastVisitDate(String aRecipeID) {
        ContentValues args = new ContentValues();
        args.put("lastvisitdate", getDateTime());

        database.update("recipe", args, "_id = ?", new String[]{aRecipeID});
    }

    /**
     * Changes only the count column; the row's timestamps stay as they were.
     */
    public void UpdateRecipeCommentCount(int aRecipeID, int aCommentCount) {
        ContentValues args = new ContentValues();
        args.put("commentcount", aCommentCount);

        database.update("recipe", args, "_id = ?", new String[]{aRecipeID + ""});
    }

    /**
     * Evicts one non-favorite recipe, the one visited longest ago, with all its child
     * rows. Favorites, including the empty recipe 0, are never evicted. Nothing happens when every
     * recipe is a favorite.
     */
    private void DeleteOldestRecipe() {

        try {
            String recipeID = "-1";

            // ORDER BY compares the stored timestamp text, which matches time order as long as the
            // strings share the same zone offset.
            mCursor = database.rawQuery("SELECT _id FROM recipe WHERE isfavorite=0 ORDER BY lastvisitdate ASC LIMIT 1", null);

            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    recipeID = mCursor.getString(mCursor.getColumnIndex("_id"));
                    mCursor.close();
                    // Passing folder 0 takes the full-delete branch of DeleteRecipe, so the recipe
                    // and all its child rows are removed.
                    DeleteRecipe(recipeID, 0);
                }
            }


        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * A folderid of 1000 or more only marks that one membership as deleted and keeps the recipe.
     * Any smaller folderid removes the recipe everywhere: DeleteRecipe("42", 1003) soft-deletes
     * one membership, while DeleteRecipe("42", 5) deletes the recipe, its children and all its
     * memberships.
     */
    public void DeleteRecipe(String aRecipeID, int folderid) {
        if (folderid >= 1000) {
            //Delete in folder
            database.execSQL("UPDATE folder_recipes SET isdeleted='True' WHERE recipeid=? AND folderid=" + folderid, new Object[]{aRecipeID});
        } else {
            database.delete("recipe_image", "recipeid=?", new String[]{aRecipeID});
            database.delete("recipe_video", "recipeid=?", new String[]{aRecipeID});
            database.delete("folder_recipes", "recipeid=?", new String[]{aRecipeID});
            // An exception while deleting steps or ingredients is only printed, so the recipe row
            // below is still deleted.
            try {
                database.delete("recipe_step", "recipeid=?", new String[]{aRecipeID});
                database.delete("recipe_ingredient", "recipeid=?", new String[]{aRecipeID});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The recipe row goes last, after every table that references it by recipeid.
            database.delete("recipe", "_id=?", new String[]{aRecipeID});
        }
    }

    /**
     * Deletes every row whose dbinsertdate sorts before the cutoff, with no exemption for
     * favorites or recipe 0; folder_recipes rows stay. The cutoff uses a space between date and
     * time, while getDateTime stores a 'T', which sorts after a space. Rows stamped on the
     * cutoff's own day therefore always compare greater and are kept; only rows from earlier days
     * are removed.
     */
    public void DeleteAllRecipesAndImagesBefore(Date aDateTime) {
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //format for SQL
        database.delete("recipe_image", "dbinsertdate < '" + s.format(aDateTime) + "'", null);
        database.delete("recipe", "dbinsertdate < '" + s.format(aDateTime) + "'", null);
        database.delete("recipe_step", "dbinsertdate < '" + s.format(aDateTime) + "'", null);
        database.delete("recipe_ingredient", "dbinsertdate < '" + s.format(aDateTime) + "'", null);
        database.delete("recipe_video", "dbinsertdate < '" + s.format(aDateTime) + "'", null);
    }

    /**
     * Upserts an image row of an existing recipe. With an empty aImageID and the auto flag set, it
     * picks a new negative ID and the next sort position. With an empty ID and the flag clear, no
     * _id is put. The return value is the update count, the insert row ID, or -1 when the recipe
     * is missing.
     */
    public long InsertRecipeImage(String aImageID, String aRecipeID, String aSource, String aCreationDate, String aUserID, String aNick, byte[] aImage, String aDescription, String aSort, String aIsPreparation, String aIsApproved, boolean mAutocalcImageID) {
        ContentValues values = new ContentValues();

        String aRealSort = aSort;

        if (!aImageID.equals("")) {
            values.put("_id", aImageID);
        } else {
            if (mAutocalcImageID) {
                //locally created images get negative IDs
                mCursor = database.rawQuery("SELECT min(_id) FROM recipe_image", null);

                // New ID = min(current minimum, 0) - 1. For existing IDs 5, 12 and -3 that is -3 -
                // 1 = -4; with only positive IDs it is -1. A NULL minimum on an empty table reads
                // as 0, which also gives -1.
                int minID = 0;
                if (mCursor != null) {
                    if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                        minID = mCursor.getInt(0);
                        if (minID > 0) minID = 0;
                        mCursor.close();
                    } else
                        mCursor.close();
                }

                values.put("_id", (minID - 1) + "");


                mCursor = database.rawQuery("SELECT max(sort) FROM recipe_image WHERE recipeid = ?", new String[]{aRecipeID + ""});

                // The next sort value is max(sort) + 1 for this recipe: a maximum of 2 gives 3,
                // and no rows (NULL read as 0) gives 1.
                int count = 0;
                if (mCursor != null) {
                    if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                        count = mCursor.getInt(0);
                        count++;
                        mCursor.close();
                    } else
                        mCursor.close();
                }

                aRealSort = count + "";

            }
        }
        values.put("recipeid", aRecipeID);
        values.put("source", aSource);

        try {
            values.put("creationdate", aCreationDate);
        } catch (Exception ex) {
            values.put("creationdate", getDateTime());
            ex.printStackTrace();
            Mint.logException(ex);
        }

        values.put("userid", aUserID);
        values.put("nick", aNick);
        // The bytes may be null, as when InsertOrUpdateRecipePlus passes none, which leaves the
        // blob empty until SaveImageByURL fills it.
        values.put("image", aImage);
        values.put("dbinsertdate", getDateTime());
        values.put("description", aDescription);
        // An empty sort string leaves the column out of the values, so an update keeps the old
        // sort and an insert gets the column default.
        if (!aRealSort.equals(""))
            values.put("sort", aRealSort);
        values.put("ispreparation", aIsPreparation);
        values.put("isapproved", aIsApproved);

        if (IsRecipeInDB(aRecipeID)) {
            if (isRecipeImageInDB(aImageID))
                return database.update("recipe_image", values, "_id=?", new String[]{aImageID});
            else
                return database.insert("recipe_image", null, values);
        } else
            return -1;
    }

    /**
     * Same ID, sort and upsert rules as InsertRecipeImage, but video rows carry no binary payload.
     */
    public long InsertRecipeVideo(String aVideoID, String aRecipeID, String aSource, String aCreationDate, String aUserID, String aNick, String aDescription, String aSort, String aIsPreparation, String aIsApproved, boolean mAutocalcVideoID) {
        ContentValues values = new ContentValues();

        String aRealSort = aSort;

        if (!aVideoID.equals("")) {
            values.put("_id", aVideoID);
        } else {
            if (mAutocalcVideoID) {
                //locally created videos get negative IDs
                mCursor = database.rawQuery("SELECT min(_id) FROM recipe_video", null);

                // New ID = min(current minimum, 0) - 1, so the first local video is -1 and the
                // next one is -2.
                int minID = 0;
                if (mCursor != null) {
                    if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                        minID = mCursor.getInt(0);
                        if (minID > 0) minID = 0;
                        mCursor.close();
                    } else
                        mCursor.close();
                }

                values.put("_id", (minID - 1) + "");


                mCursor = database.rawQuery("SELECT max(sort) FROM recipe_video WHERE recipeid = ?", new String[]{aRecipeID + ""});

                // The next sort value is max(sort) + 1 within this recipe's videos, or 1 when the
                // recipe has none.
                int count = 0;
                if (mCursor != null) {
                    if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                        count = mCursor.getInt(0);
                        count++;
                        mCursor.close();
                    } else
                        mCursor.close();
                }

                aRealSort = count + "";

            }
        }
        values.put("recipeid", aRecipeID);
        values.put("source", aSource);

        try {
            values.put("creationdate", aCreationDate);
        } catch (Exception ex) {
            values.put("creationdate", getDateTime());
            ex.printStackTrace();
            Mint.logException(ex);
        }


        values.put("userid", aUserID);
        values.put("nick", aNick);
        values.put("dbinsertdate", getDateTime());
        values.put("description", aDescription);
        if (!aRealSort.equals(""))
            values.put("sort", aRealSort);
        values.put("ispreparation", aIsPreparation);
        values.put("isapproved", aIsApproved);

        // Returns -1 without writing when the parent recipe is missing; otherwise the update count
        // or the insert row ID.
        if (IsRecipeInDB(aRecipeID)) {
            if (isRecipeVideoInDB(aVideoID))
                return database.update("recipe_video", values, "_id=?", new String[]{aVideoID});
            else
                return database.insert("recipe_video", null, values);
        } else
            return -1;
    }

    /**
     * Stores downloaded bitmap bytes under the row whose URL key matches. With isRecipeImage it
     * targets recipe_image, falling back to recipe_step; without it, it targets folder. "zeile
     * GEFUNDEN" means a matching row exists, not that bytes were written. A JPEG of 1,900,000
     * bytes or more is skipped but still reported as found.
     */
    public String SaveImageByURL(Bitmap aBitmap, String aURL, Boolean isRecipeImage) {
        if (isRecipeImage) {
            // Removes the known recipe image host prefixes so the URL matches the relative path
            // stored in the source column.
            String convURL = aURL.replace("http://img.cookbook.example/recipeimages/", "");
            convURL = convURL.replace("http://i.cookbook.example/", "");
            mCursor = database.query(true, "recipe_image", null, "source=?", new String[]{convURL}, null, null, null, null);

            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.close();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Recompressed as JPEG at quality 100 before the size check, so the limit
                    // applies to the stored bytes, not the download.
                    aBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] imgInByte = baos.toByteArray();
                    if (imgInByte.length < 1900000) { //allows max. 1,9 MB
                        ContentValues args = new ContentValues();
                        args.put("image", imgInByte);

                        // Updates every image row that has this source, so recipes sharing one
                        // image URL all receive the bytes.
                        database.update("recipe_image", args, "source = ?", new String[]{convURL});
                    }
                    return "zeile GEFUNDEN";
                } else {
                    mCursor.close();
                    //try to find alternate in steps
                    String source = convURL;
                    // The fallback needs at least two slashes. It cuts the last segment, then
                    // keeps everything after the first slash. For example, steps/12345/pic.jpg
                    // becomes steps/12345 and then 12345, which is looked up as a step mediaid;
                    // a/b/c/d.jpg gives b/c.
                    if (source.indexOf("/") >= 0) {
                        source = source.substring(0, source.lastIndexOf("/"));
                        if (source.indexOf("/") >= 0) {
                            source = source.substring(convURL.indexOf("/") + 1);
                            // Candidates shorter than three characters are rejected; for example,
                            // x/12/p.jpg yields 12 and reports no match.
                            if (source.length() < 3) {
                                return "zeile NICHT gefunden";
                            } else {

                                mCursor = database.query(true, "recipe_step", null, "mediaid=?", new String[]{source}, null, null, null, null);

                                if (mCursor != null) {
                                    if (mCursor.getCount() > 0) {
                                        mCursor.close();
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        aBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                        byte[] imgInByte = baos.toByteArray();
                                        if (imgInByte.length < 1900000) { //allows max. 1,9 MB
                                            ContentValues args = new ContentValues();
                                            args.put("image", imgInByte);

                                            database.update("recipe_step", args, "mediaid = ?", new String[]{source});
                                        }
                                        return "zeile GEFUNDEN";
                                    } else {
                                        mCursor.close();
                                        return "zeile NICHT gefunden";
                                    }
                                } else {
                                    return "zeile NICHT gefunden";
                                }
                            }
                        } else {
                            return "zeile NICHT gefunden";
                        }
                    } else {
                        return "zeile NICHT gefunden";
                    }
                }
            } else {
                return "zeile NICHT gefunden";
            }
        } else {
            // Only one host prefix is removed on this branch; the rest of the URL must equal the
            // folder's stored image URL.
            String convURL = aURL.replace("http://s.cookbook.example", "");

            Boolean isBought = false;
            // GEKAUFT anywhere after the first character, in any case, picks the purchased image
            // columns; because the check is > 0, a match at index 0 does not count.
            if (convURL.toUpperCase().indexOf("GEKAUFT") > 0)
                isBought = true;

            mCursor = database.query(true, "folder", null, ((isBought) ? "imageurlpurchased" : "imageurlnotpurchased") + "=?", new String[]{convURL}, null, null, null, null);

            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.close();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    aBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] imgInByte = baos.toByteArray();
                    ContentValues args = new ContentValues();
                    if (imgInByte.length < 1900000) { //allows max. 1,9 MB
                        args.put(((isBought) ? "imagepurchased" : "imagenotpurchased"), imgInByte);
                        // Updates the matching column in every folder row that has this URL.
                        database.update("folder", args, ((isBought) ? "imageurlpurchased" : "imageurlnotpurchased") + " = ?", new String[]{convURL});
                    }
                    return "zeile GEFUNDEN";
                } else {
                    mCursor.close();
                    return "zeile NICHT gefunden";
                }
            } else {
                return "zeile NICHT gefunden";
            }
        }
    }

    /**
     * Reads stored image bytes for a URL and decodes them. URLs containing APPKATEGORIEBILDER
     * after the first character are looked up in folder, using the purchased or not-purchased
     * columns as SaveImageByURL chose them; all other URLs go to recipe_image by source. Returns
     * null when there is no row or no bytes.
     */
    public Bitmap LoadImageByURL(String aURL, int aInSampleSize) {
        try {
            Boolean isRecipeImage = true;

            if (aURL.toUpperCase().indexOf("APPKATEGORIEBILDER") > 0)
                isRecipeImage = false;

            Boolean isBought = false;
            if (aURL.toUpperCase().indexOf("GEKAUFT") > 0)
                isBought = true;

            // All three host prefixes are removed whatever the target table, so the key matches
            // what SaveImageByURL stored for either kind.
            String convURL = aURL.replace("http://img.cookbook.example/recipeimages/", "");
            convURL = convURL.replace("http://i.cookbook.example/", "");
            convURL = convURL.replace("http://s.cookbook.example", "");


            if (isRecipeImage)
                mCursor = database.query(true, "recipe_image", null, "source=?", new String[]{convURL}, null, null, null, null);
            else
                mCursor = database.query(true, "folder", null, ((isBought) ? "imageurlpurchased" : "imageurlnotpurchased") + "=?", new String[]{convURL}, null, null, null, null);


            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    byte[] imgByte = mCursor.getBlob(mCursor.getColumnIndex((isRecipeImage) ? "image" : ((isBought) ? "imagepurchased" : "imagenotpurchased")));
                    if (imgByte == null) {
                        mCursor.close();
                        return null;
                    } else {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length, opts);
                        mCursor.close();
                        BitmapFactory.Options option = new BitmapFactory.Options();
                        // BitmapFactory uses powers of two here, so a value of 4 decodes at a
                        // quarter of the width and height, which is one sixteenth of the pixels.
                        option.inSampleSize = aInSampleSize;

                        Bitmap aBitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length, option);
                        return aBitmap;
                    }
                } else {
                    mCursor.close();
                    return null;
                }
            } else {
                return null;
            }
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * Decodes the blob of one image row at a fixed sample size of 2, so a 1600 x 1200 JPEG comes
     * back as 800 x 600; null when the row or the bytes are missing.
     */
    public Bitmap LoadRecipeImageByID(long aImageId) {
        try {
            mCursor = database.query(true, "recipe_image", new String[]{"image"}, "_id=?", new String[]{aImageId + ""}, null, null, null, null);

            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    byte[] imgByte = mCursor.getBlob(mCursor.getColumnIndex("image"));
                    if (imgByte == null) {
                        mCursor.close();
                        return null;
                    } else {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length, opts);
                        mCursor.close();
                        BitmapFactory.Options option = new BitmapFactory.Options();
                        option.inSampleSize = 2;

                        Bitmap aBitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length, option);
                        return aBitmap;
                    }
                } else {
                    mCursor.close();
                    return null;
                }
            } else {
                return null;
            }
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * Returns the videos of an existing recipe ordered by sort, keeping only approved rows and
     * rows whose userid equals the stored user ID. A stored user ID of "0", which logoutUser
     * writes, matches nothing. The result is also kept in mVideosList.
     */
    public ArrayList<ClsRecipeVideo> LoadRecipeVideos(String aRecipeID) {
        if (IsRecipeInDB(aRecipeID)) {
            try {
                String[] cols = new String[]{"_id", "recipeid", "source", "creationdate", "userid", "nick", "description", "sort", "ispreparation", "isapproved"};
                // The existence check above has already closed its own use of mCursor, so the
                // cursor can be reassigned here.
                mCursor = database.query(true, "recipe_video", cols, "recipeid=?", new String[]{aRecipeID}, null, null, "sort", null);

                if (mCursor != null) {
                    if (mCursor.getCount() > 0) {
                        mCursor.moveToFirst();
                        ArrayList<ClsRecipeVideo> videoList = new ArrayList<ClsRecipeVideo>(mCursor.getCount());

                        // LoadLoginCredentials uses a local cursor, so calling it here leaves
                        // mCursor on the current video row.
                        String[] savedLoginStrings = this.LoadLoginCredentials();


                        while (!mCursor.isAfterLast()) {
                            // A row is kept when isapproved is above 0, or when the stored user ID
                            // is not "0" and equals the row's userid; for example, an unapproved
                            // video by user 77 is shown only while user 77 is logged in.
                            if ((mCursor.getInt(mCursor.getColumnIndex("isapproved")) > 0) || ((savedLoginStrings != null) && (!savedLoginStrings[0].equals("0")) && (mCursor.getString(mCursor.getColumnIndex("userid")).equals(savedLoginStrings[0])))) {
                                videoList.add(new ClsRecipeVideo(mCursor.getString(mCursor.getColumnIndex("_id")), mCursor.getString(mCursor.getColumnIndex("recipeid")), mCursor.getString(mCursor.getColumnIndex("source")), mCursor.getString(mCursor.getColumnIndex("creationdate")), mCursor.getString(mCursor.getColumnIndex("userid")), mCursor.getString(mCursor.getColumnIndex("nick")), mCursor.getString(mCursor.getColumnIndex("description")), mCursor.getString(mCursor.getColumnIndex("sort")), mCursor.getString(mCursor.getColumnIndex("ispreparation")), mCursor.getString(mCursor.getColumnIndex("isapproved"))));
                            }
                            mCursor.moveToNext();
                        }
                        mVideosList = videoList;

                        mCursor.close();
                    } else {
                        mCursor.close();
                        return new ArrayList<ClsRecipeVideo>(0);
                    }
                } else {
                    return new ArrayList<ClsRecipeVideo>(0);
                }
            } finally {
                if (mCursor != null) mCursor.close();
            }
        } else {
            return new ArrayList<ClsRecipeVideo>(0);
        }

        return mVideosList;
    }

    /**
     * Returns the images of an existing recipe with the same approval and own-user filter as
     * LoadRecipeVideos, ordered by sort, and keeps the result in mImagesList.
     */
    public ArrayList<ClsRecipeImage> LoadRecipeImages(String aRecipeID) {
        if (IsRecipeInDB(aRecipeID)) {
            try {
                String[] cols = new String[]{"_id", "recipeid", "source", "creationdate", "userid", "nick", "description", "sort", "ispreparation", "isapproved"};
                mCursor = database.query(true, "recipe_image", cols, "recipeid=?", new String[]{aRecipeID}, null, null, "sort", null);

                if (mCursor != null) {
                    if (mCursor.getCount() > 0) {
                        mCursor.moveToFirst();
                        ArrayList<ClsRecipeImage> imageList = new ArrayList<ClsRecipeImage>(mCursor.getCount());

                        String[] savedLoginStrings = this.LoadLoginCredentials();

                        while (!mCursor.isAfterLast()) {
                            // Same visibility rule as for videos: approved rows, or rows of the
                            // logged-in user whose stored ID is not "0".
                            if ((mCursor.getInt(mCursor.getColumnIndex("isapproved")) > 0) || ((savedLoginStrings != null) && (!savedLoginStrings[0].equals("0")) && (mCursor.getString(mCursor.getColumnIndex("userid")).equals(savedLoginStrings[0])))) {
                                imageList.add(new ClsRecipeImage(mCursor.getString(mCursor.getColumnIndex("_id")), mCursor.getString(mCursor.getColumnIndex("recipeid")), mCursor.getString(mCursor.getColumnIndex("source")), mCursor.getString(mCursor.getColumnIndex("creationdate")), mCursor.getString(mCursor.getColumnIndex("userid")), mCursor.getString(mCursor.getColumnIndex("nick")), mCursor.getString(mCursor.getColumnIndex("description")), mCursor.getString(mCursor.getColumnIndex("sort")), mCursor.getString(mCursor.getColumnIndex("ispreparation")), mCursor.getString(mCursor.getColumnIndex("isapproved"))));
                            }
                            mCursor.moveToNext();
                        }
                        mImagesList = imageList;
                        mCursor.close();

                    } else {
                        mCursor.close();
                        return new ArrayList<ClsRecipeImage>(0);
                    }
                } else {
                    return new ArrayList<ClsRecipeImage>(0);
                }
            } finally {
                if (mCursor != null) mCursor.close();
            }
        } else {
            return new ArrayList<ClsRecipeImage>(0);
        }
        return mImagesList;
    }

    /**
     * Builds the upload records for every image of the recipe in sort order, with no approval
     * filter. ispreparation becomes true only when it equals 1, and the last argument is always
     * "".
     */
    public ArrayList<ClsRecipeImageForUpload> LoadRecipeImagesForUpload(String aRecipeID) {
        if (IsRecipeInDB(aRecipeID)) {
            try {
                mCursor = database.query(true, "recipe_image", null, "recipeid=?", new String[]{aRecipeID}, null, null, "sort", null);

                if (mCursor != null) {
                    if (mCursor.getCount() > 0) {
                        mCursor.moveToFirst();
                        ArrayList<ClsRecipeImageForUpload> imagesForUploadList = new ArrayList<ClsRecipeImageForUpload>(mCursor.getCount());

                        while (!mCursor.isAfterLast()) {

                            ClsRecipeImageForUpload aImageForUpload = new ClsRecipeImageForUpload(mCursor.getLong(mCursor.getColumnIndex("_id")), mCursor.getInt(mCursor.getColumnIndex("recipeid")), mCursor.getInt(mCursor.getColumnIndex("userid")), mCursor.getString(mCursor.getColumnIndex("nick")), mCursor.getString(mCursor.getColumnIndex("description")), mCursor.getInt(mCursor.getColumnIndex("sort")), (mCursor.getInt(mCursor.getColumnIndex("ispreparation")) == 1), mCursor.getInt(mCursor.getColumnIndex("isapproved")), "");

                            imagesForUploadList.add(aImageForUpload);
                            mCursor.moveToNext();
                        }
                        mCursor.close();
                        return imagesForUploadList;
                    } else {
                        mCursor.close();
                        return new ArrayList<ClsRecipeImageForUpload>(0);
                    }
                } else {
                    return new ArrayList<ClsRecipeImageForUpload>(0);
                }
            } finally {
                if (mCursor != null) mCursor.close();
            }
        } else {
            return new ArrayList<ClsRecipeImageForUpload>(0);
        }
    }

    /**
     * True when a video row with this ID exists; used by InsertRecipeVideo to choose update or
     * insert.
     */
    public Boolean isRecipeVideoInDB(String aVideoID) {
        try {
            Boolean result = false;

            mCursor = database.rawQuery("SELECT source FROM recipe_video WHERE _id = ?", new String[]{aVideoID});

            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    result = true;
                }
                mCursor.close();
            }
            return result;
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * True when an image row with this ID exists; used by InsertRecipeImage to choose update or
     * insert.
     */
    public Boolean isRecipeImageInDB(String aImageID) {
        try {
            Boolean result = false;

            mCursor = database.rawQuery("SELECT source FROM recipe_image WHERE _id = ?", new String[]{aImageID});

            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    result = true;
                }
                mCursor.close();
            }
            return result;
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * Strips the same two prefixes as SaveImageByURL so that the lookup key is the stored relative
     * source.
     */
    public Boolean isRecipeImageInDBByURL(String aURL) {
        String convURL = aURL.replace("http://img.cookbook.example/recipeimages/", "");
        convURL = convURL.replace("http://i.cookbook.example/", "");
        try {
            Boolean result = false;

            mCursor = database.rawQuery("SELECT source FROM recipe_image WHERE source = ?", new String[]{convURL});
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    result = true;
                }
                mCursor.close();
            }
            return result;
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * Changes only the recipe's imagepath column; image rows are not touched.
     */
    public void UpdateRecipeImagePath(String aRecipeID, String aImagePath) {
        ContentValues args = new ContentValues();
        args.put("imagepath", aImagePath);

        database.update("recipe", args, "_id = ?", new String[]{aRecipeID});
    }

    public void DeleteImage(String aImageID) {
        database.delete("recipe_image", "_id=?", new String[]{aImageID});
    }

    public void DeleteAllImagesFromRecipe(String aRecipeID) {
        database.delete("recipe_image", "recipeid=?", new String[]{aRecipeID});
    }

    public void DeleteAllVideosFromRecipe(String aRecipeID) {
        database.delete("recipe_video", "recipeid=?", new String[]{aRecipeID});
    }

    /**
     * Clears the image bytes of all of a recipe's images but keeps the rows, so LoadImageByURL
     * returns null for them until SaveImageByURL stores bytes again.
     */
    public void ResetImageData(String aRecipeID) {
        ContentValues args = new ContentValues();
        args.put("image", (byte[]) null);

        database.update("recipe_image", args, "recipeid = ?", new String[]{aRecipeID + ""});
    }

    /**
     * Deletes all rows before inserting, which keeps user_info at one row; every reader in this
     * class takes its first row.
     */
    public void insertUserData(String aUserID, String aLoginToken, String aNick, String aGender, String aEmail, String aImage, String aActiveSubscription) {
        ContentValues values = new ContentValues();

        values.put("userid", aUserID);
        values.put("login_token", aLoginToken);
        values.put("nick", aNick);
        values.put("gender", aGender);
        values.put("email", aEmail);
        values.put("image", aImage);
        values.put("active_subscription", aActiveSubscription);

        database.delete("user_info", null, null);
        database.insert("user_info", null, values);
    }

    public void updateUserDataActiveSubscription(Boolean aActiveSubscription) {
        ContentValues values = new ContentValues();
        // Stored through ContentValues as a Boolean; hasActiveSubscription reads it back with
        // getInt > 0.
        values.put("active_subscription", aActiveSubscription);
        // A null where clause updates every row; with no user row, nothing changes.
        database.update("user_info", values, null, null);
    }

    /**
     * Reads active_subscription from the first user row; false when the table is empty.
     */
    public Boolean hasActiveSubscription() {
        Boolean result = false;

        try {
            mCursor = database.query("user_info", null, null, null, null, null, null);

            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    if (mCursor.moveToFirst()) {
                        result = (mCursor.getInt(mCursor.getColumnIndex("active_subscription")) > 0);
                    }
                }
            }
        } finally {
            if (mCursor != null) mCursor.close();
        }
        return result;
    }

    public ClsUserInfo loadUserData() {
        ClsUserInfo userInfo = new ClsUserInfo();

        // Uses a local cursor instead of mCursor, so it can run while another method is iterating
        // mCursor.
        Cursor cursor = null;

        try {
            cursor = database.query("user_info", null, null, null, null, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Each field is read from the single user row; with an empty table, the
                    // ClsUserInfo defaults are returned.
                    userInfo.userID = cursor.getString(cursor.getColumnIndex("userid"));
                    userInfo.token = cursor.getString(cursor.getColumnIndex("login_token"));
                    userInfo.nick = cursor.getString(cursor.getColumnIndex("nick"));
                    userInfo.gender = cursor.getString(cursor.getColumnIndex("gender"));
                    userInfo.email = cursor.getString(cursor.getColumnIndex("email"));
                    userInfo.image = cursor.getString(cursor.getColumnIndex("image"));
                    userInfo.activeSubscription = cursor.getInt(cursor.getColumnIndex("active_subscription")) > 0;
                }
            }

            cursor.close();
        } finally {
            if (cursor != null) cursor.close();
        }
        return userInfo;
    }

    /**
     * Returns the user ID at index 0 and the login token at index 1, or "" for both when user_info
     * is empty; never returns null. Uses a local cursor so LoadRecipeImages and LoadRecipeVideos
     * can call it mid-iteration.
     */
    public String[] LoadLoginCredentials() {
        String[] userIDLoginToken = new String[]{"", ""};

        Cursor cursor = null;

        try {
            cursor = database.query("user_info", null, null, null, null, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    userIDLoginToken[0] = cursor.getString(cursor.getColumnIndex("userid"));
                    userIDLoginToken[1] = cursor.getString(cursor.getColumnIndex("login_token"));
                }
            }

            cursor.close();
        } finally {
            if (cursor != null) cursor.close();
        }
        return userIDLoginToken;
    }

    /**
     * Keeps the row but blanks its fields and sets userid to 0, which the image and video loaders
     * treat as no user; active_subscription is left as it is.
     */
    public void logoutUser() {
        ContentValues values = new ContentValues();

        values.put("userid", 0);
        values.put("login_token", "");
        values.put("nick", "");
        values.put("gender", "");
        values.put("email", "");
        values.put("image", "");


        database.update("user_info", values, null, null);
    }

    /**
     * True only when the recipe exists and its isfavorite is 1.
     */
    public Boolean isRecipeFavorite(String aRecipeID) {
        try {
            Boolean result = false;

            mCursor = database.rawQuery("SELECT name FROM recipe WHERE _id = ? AND isfavorite = 1", new String[]{aRecipeID});

            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    result = true;
                    mCursor.close();
                }
                if (mCursor != null) mCursor.close();
            }

            return result;
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    public String LoadLastFavoriteRecipeMainIngredientID() {
        try {
            String result = "";

            try {
                // Takes the newest active membership in a personal folder whose recipe has a main
                // ingredient above 0; returns "" when there is none or the query fails.
                mCursor = database.rawQuery("SELECT mainIngredientID from recipe,folder_recipes,folder where folder_recipes.recipeid=recipe._id and folder._id=folder_recipes.folderid and folder_recipes.isdeleted=0 and personal=1 and mainingredientid>0 ORDER BY folder_recipes.lastchangedate DESC LIMIT 1", null);


                if (mCursor != null) {
                    if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                        result = mCursor.getString(mCursor.getColumnIndex("mainingredientid"));
                    }
                }
                mCursor.close();
            } catch (Exception e) {
                Mint.logException(e);
                result = "";
            }

            return result;
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    public void ClearFavorites() {
        // Unmarks only favorites that have no folder_recipes row at all, soft-deleted ones
        // included. Recipe 0 is a favorite with no membership, so it is unmarked as well and
        // becomes eligible for eviction.
        String sql = "update recipe set isfavorite=0 where isfavorite=1 and (select count(*) from folder_recipes where folder_recipes.recipeid=recipe._id)=0";
        database.execSQL(sql);
    }

    /**
     * Favorites are skipped by DeleteOldestRecipe, so this also protects the recipe from eviction.
     */
    public void markRecipeAsFavorite(String aRecipeID) {
        ContentValues values = new ContentValues();
        values.put("isfavorite", 1);
        database.update("recipe", values, "_id = ?", new String[]{aRecipeID});
    }

    /**
     * Inserts a folder with the given ID, as not deleted, with onlineCollectionID "0" and both
     * dates set to now; if the ID already exists, insert fails, so insertOrUpdateFolder should be
     * used for folders that may exist.
     */
    public void insertFolder(ClsFolder aFolder) {
        ContentValues values = new ContentValues();
        values.put("_id", aFolder.folderID);
        values.put("name", aFolder.name);
        values.put("imageurlnotpurchased", aFolder.imageurlnotpurchased);
        values.put("imageurlpurchased", aFolder.imageurlpurchased);
        values.put("countryid", aFolder.countryID);
        values.put("seasonid", aFolder.seasonID);
        values.put("brandingid", aFolder.brandingID);
        values.put("purchased", aFolder.purchased);
        values.put("personal", aFolder.personal);
        values.put("sku_productID", aFolder.sku_productID);
        values.put("price", aFolder.price);
        values.put("onlinecreationdate", aFolder.onlineCreationDate);
        values.put("gerichtid", aFolder.gerichtID);
        values.put("orderid", aFolder.orderID);
        values.put("enabled", aFolder.enabled);
        values.put("isdeleted", false);
        values.put("onlineCollectionID", "0");
        values.put("creationdate", getDateTime());
        values.put("lastchangedate", getDateTime());
        values.put("description", aFolder.description);
        database.insert("folder", null, values);
    }

    /**
     * Leaves personal, isdeleted, onlineCollectionID and creationdate unchanged, so a soft-deleted
     * folder stays deleted after an update.
     */
    public void updateFolder(ClsFolder aFolder) {
        ContentValues values = new ContentValues();
        values.put("name", aFolder.name);
        values.put("imageurlnotpurchased", aFolder.imageurlnotpurchased);
        values.put("imageurlpurchased", aFolder.imageurlpurchased);
        values.put("countryid", aFolder.countryID);
        values.put("seasonid", aFolder.seasonID);
        values.put("brandingid", aFolder.brandingID);
        values.put("sku_productID", aFolder.sku_productID);
        values.put("price", aFolder.price);
        values.put("onlinecreationdate", aFolder.onlineCreationDate);
        values.put("gerichtid", aFolder.gerichtID);
        values.put("orderid", aFolder.orderID);
        values.put("enabled", aFolder.enabled);
        values.put("purchased", aFolder.purchased);
        values.put("lastchangedate", getDateTime());
        values.put("description", aFolder.description);
        database.update("folder", values, "_id = ?", new String[]{aFolder.folderID + ""});
    }

    /**
     * Soft delete: the folder row stays with isdeleted set and its memberships are untouched.
     * Putting _id again writes the same value.
     */
    public void deleteFolder(int aFolderID) {
        ContentValues values = new ContentValues();
        values.put("_id", aFolderID);
        values.put("isdeleted", true);
        values.put("lastchangedate", getDateTime());
        database.update("folder", values, "_id = ?", new String[]{aFolderID + ""});
    }

    /**
     * Lists non-deleted folders ordered by orderid. Personal only selects IDs of 1000 and up,
     * online only selects IDs below 1000, and both flags true or both false return every folder.
     * For example, LoadFolders(true, false) builds SELECT * FROM folder WHERE _id >= 1000 AND
     * isdeleted=0 ORDER BY orderid.
     */
    public ClsFolder[] LoadFolders(Boolean aPersonalFolder, Boolean aOnlineFolder) {
        try {
            ArrayList<ClsFolder> folderList = new ArrayList<ClsFolder>();
            String sql = "SELECT * FROM folder";
            if (aPersonalFolder && !aOnlineFolder) {
                sql += " WHERE _id >= 1000";
            } else if (!aPersonalFolder && aOnlineFolder) {
                sql += " WHERE _id < 1000";
            }

            // The isdeleted condition is joined with AND when an ID filter already added a WHERE,
            // and starts the WHERE otherwise.
            if (sql.contains(" WHERE "))
                sql += " AND isdeleted=0";
            else
                sql += " WHERE isdeleted=0";
            sql += " ORDER BY orderid";
            mCursor = database.rawQuery(sql, null);

            if (mCursor != null) {
                if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                    folderList = new ArrayList<ClsFolder>(mCursor.getCount());

                    while (!mCursor.isAfterLast()) {
                        folderList.add(new ClsFolder(mCursor.getInt(mCursor.getColumnIndex("_id")), mCursor.getString(mCursor.getColumnIndex("name")), mCursor.getString(mCursor.getColumnIndex("imageurlnotpurchased")), mCursor.getString(mCursor.getColumnIndex("imageurlpurchased")), mCursor.getString(mCursor.getColumnIndex("countryid")), mCursor.getString(mCursor.getColumnIndex("brandingid")), mCursor.getString(mCursor.getColumnIndex("seasonid")), mCursor.getInt(mCursor.getColumnIndex("personal")) > 0, mCursor.getInt(mCursor.getColumnIndex("purchased")) > 0, mCursor.getString(mCursor.getColumnIndex("sku_productID")), mCursor.getString(mCursor.getColumnIndex("price")), mCursor.getString(mCursor.getColumnIndex("onlinecreationdate")), mCursor.getString(mCursor.getColumnIndex("gerichtid")), mCursor.getInt(mCursor.getColumnIndex("orderid")), mCursor.getString(mCursor.getColumnIndex("enabled")), mCursor.getString(mCursor.getColumnIndex("description"))));

                        mCursor.moveToNext();
                    }

                    mCursor.close();

                    // The list is copied into an array in query order.
                    ClsFolder[] result = new ClsFolder[folderList.size()];
                    for (int i = 0; i < folderList.size(); i++) {
                        result[i] = folderList.get(i);
                    }

                    return result;
                } else {
                    mCursor.close();
                    return new ClsFolder[0]; //there are no folders in the DB --> return an empty ClsFolder array
                }
            } else {
                return new ClsFolder[0]; //there are no folders in the DB --> return an empty ClsFolder array
            }
        } finally {
            // Closes without a null check, unlike the other finally blocks.
            mCursor.close();
        }
    }

    /**
     * Returns the folder with this ID, or null when it is missing or soft-deleted; the integer ID
     * is concatenated into the SQL.
     */
    public ClsFolder LoadFolder(int aFolderID) {

        try {
            ClsFolder result = null;
            String sql = "SELECT * FROM folder";

            sql += " WHERE _id=" + aFolderID;
            sql += " AND isdeleted=0";

            mCursor = database.rawQuery(sql, null);

            if (mCursor != null) {
                if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                    result = new ClsFolder(mCursor.getInt(mCursor.getColumnIndex("_id")), mCursor.getString(mCursor.getColumnIndex("name")), mCursor.getString(mCursor.getColumnIndex("imageurlnotpurchased")), mCursor.getString(mCursor.getColumnIndex("imageurlpurchased")), mCursor.getString(mCursor.getColumnIndex("countryid")), mCursor.getString(mCursor.getColumnIndex("brandingid")), mCursor.getString(mCursor.getColumnIndex("seasonid")), mCursor.getInt(mCursor.getColumnIndex("personal")) > 0, mCursor.getInt(mCursor.getColumnIndex("purchased")) > 0, mCursor.getString(mCursor.getColumnIndex("sku_productID")), mCursor.getString(mCursor.getColumnIndex("price")), mCursor.getString(mCursor.getColumnIndex("onlinecreationdate")), mCursor.getString(mCursor.getColumnIndex("gerichtid")), mCursor.getInt(mCursor.getColumnIndex("orderid")), mCursor.getString(mCursor.getColumnIndex("enabled")), mCursor.getString(mCursor.getColumnIndex("description")));

                    mCursor.close();

                    return result;
                } else {
                    mCursor.close();
                    return null;
                }
            } else {
                return null;
            }
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * An active subscription makes every folder count as purchased. Otherwise the folder's
     * purchased flag decides, deleted or not, and a missing folder gives false.
     */
    public Boolean isFolderPurchased(int aFolderID) {
        if (hasActiveSubscription()) { //Abo == alles gekauft
            return true;
        }

        try {
            Boolean result = false;
            String sql = "SELECT purchased FROM folder";

            sql += " WHERE _id=" + aFolderID;

            mCursor = database.rawQuery(sql, null);

            if (mCursor != null) {
                if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                    result = mCursor.getInt(mCursor.getColumnIndex("purchased")) > 0;

                    mCursor.close();

                    return result;
                } else {
                    mCursor.close();
                    return false;
                }
            } else {
                return false;
            }
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * Chooses update or insert by whether the folder ID exists; the lookup cursor is closed before
     * either call because both write through the same database.
     */
    public void insertOrUpdateFolder(ClsFolder aFolder) {
        try {
            mCursor = database.rawQuery("SELECT _id FROM folder WHERE _id = ?", new String[]{aFolder.folderID + ""});

            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.close();
                    updateFolder(aFolder);
                } else {
                    mCursor.close();
                    insertFolder(aFolder);
                }
            }
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * New ID = max(highest folder ID, 1000) + 1. A highest ID of 40 gives 1001, 1005 gives 1006,
     * and an empty table (NULL read as 0) gives 1001. This overload never produces 1000, unlike
     * the other two folder creators, whose floor is 999.
     */
    public void insertPersonalFolder(String aName) {

        mCursor = database.rawQuery("SELECT max(_id) FROM folder", null);
        int newID = 0;
        if (mCursor != null) {
            if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                newID = mCursor.getInt(0);
                mCursor.close();
                if (newID < 1000)
                    newID = 1000;
            } else
                mCursor.close();
        }
        newID++;

        ContentValues values = new ContentValues();
        values.put("_id", newID);
        values.put("name", aName);
        values.put("personal", true);
        values.put("creationdate", getDateTime());
        values.put("lastchangedate", getDateTime());
        values.put("countryid", "0");
        values.put("seasonid", "0");
        values.put("brandingid", "0");
        values.put("gerichtid", "0");
        values.put("enabled", true);
        values.put("purchased", false);
        values.put("sku_productID", "");
        values.put("price", "0");
        values.put("orderid", "0");
        values.put("isdeleted", false);
        values.put("onlineCollectionID", "0");
        database.insert("folder", null, values);
    }

    /**
     * Like the single-argument overload, but the first personal folder gets 1000, the online
     * collection ID is recorded, and lastchangedate is shifted by aOffset milliseconds.
     */
    public void insertPersonalFolder(String aName, String aOnlineCollectionID, int aOffset) {

        mCursor = database.rawQuery("SELECT max(_id) FROM folder", null);
        int newID = 0;
        if (mCursor != null) {
            if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                newID = mCursor.getInt(0);
                mCursor.close();
                if (newID < 1000)
                    newID = 999;
            } else
                mCursor.close();
        }
        newID++;

        ContentValues values = new ContentValues();
        values.put("_id", newID);
        values.put("name", aName);
        values.put("personal", true);
        values.put("creationdate", getDateTime());
        // For example, an aOffset of -60000 stamps the change one minute before now.
        values.put("lastchangedate", getDateTime(aOffset));
        values.put("countryid", "0");
        values.put("seasonid", "0");
        values.put("brandingid", "0");
        values.put("gerichtid", "0");
        values.put("enabled", true);
        values.put("purchased", false);
        values.put("sku_productID", "");
        values.put("price", "0");
        values.put("orderid", "0");
        values.put("isdeleted", false);
        values.put("onlineCollectionID", aOnlineCollectionID);
        database.insert("folder", null, values);
    }

    /**
     * Changes only the name; lastchangedate is not touched, so this change does not alter the age
     * reported by LoadSyncDBAsString.
     */
    public void updateFolderName(int aFolderID, String aFolderName) {
        ContentValues values = new ContentValues();
        values.put("name", aFolderName);
        database.update("folder", values, "_id = ?", new String[]{aFolderID + ""});
    }

    /**
     * Deleting first keeps one membership row per folder and recipe pair, and the insert sets
     * isdeleted false, so re-adding a soft-deleted recipe revives it. A null aCreationDate means
     * now; aOffset shifts lastchangedate in milliseconds.
     */
    public void insertFolder_Recipes(String aFolderID, String aRecipeID, Date aCreationDate, int aMealType, int aOffset) {
        ContentValues values = new ContentValues();

        values.put("folderid", aFolderID);
        values.put("recipeid", aRecipeID);

        if (aCreationDate != null) {
            // Uses the same pattern as getDateTime, so creationdate values from either branch sort
            // the same way.
            values.put("creationdate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault()).format(aCreationDate));
        } else {
            values.put("creationdate", getDateTime());
        }

        values.put("mealtype", aMealType);
        values.put("lastchangedate", getDateTime(aOffset));
        values.put("isdeleted", false);

        String whereClause = "folderid = ? AND recipeid = ?";
        String[] whereArgs = new String[]{aFolderID, aRecipeID};
        database.delete("folder_recipes", whereClause, whereArgs);

        database.insert("folder_recipes", null, values);
    }

    /**
     * Returns the ID of the first folder with this online collection ID, or "" if none. Every
     * folder created without one stores "0", so passing "0" returns any one of those.
     */
    public String LoadLocalFolderIDFromOnlineCollectionID(String aOnlineCollectionID) {
        String result = "";

        mCursor = database.rawQuery("SELECT _id FROM folder WHERE onlineCollectionID=?", new String[]{aOnlineCollectionID + ""});

        if (mCursor != null) {
            if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                result = mCursor.getString(mCursor.getColumnIndex("_id"));
            }
        }
        mCursor.close();

        return result;
    }

    /**
     * True only when an active membership exists and the recipe is also marked as a favorite; a
     * membership of a non-favorite recipe gives false.
     */
    public boolean isRecipeInDBandInFolder(String aFolderID, String aRecipeID) {
        try {
            boolean result = false;
            mCursor = database.rawQuery("SELECT folderid FROM folder_recipes WHERE recipeid=? and folderid=? and isdeleted=0", new String[]{aRecipeID + "", aFolderID + ""});

            if (mCursor != null) {
                if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                    mCursor.close();
                    mCursor = database.rawQuery("SELECT isFavorite FROM recipe WHERE _id=? and isfavorite=1", new String[]{aRecipeID + ""});

                    if (mCursor != null) {
                        if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                            result = true;
                        } else {
                            result = false;
                        }
                    }
                    mCursor.close();
                    return result;
                } else {
                    mCursor.close();
                    return false;
                }
            } else {
                return false;
            }
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    public String LoadFirstRecipeImageInFolder(String aFolderID) {
        String result = "";

        mCursor = database.rawQuery("SELECT recipe.imagepath FROM recipe,folder_recipes where folder_recipes.recipeid=recipe._id and folder_recipes.folderid=? and folder_recipes.isdeleted=0 ORDER BY folder_recipes.creationdate DESC", new String[]{aFolderID + ""});

        if (mCursor != null) {
            if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                // Takes the first image path, newest membership first, that has at least three
                // characters. For example, the paths "", "ab" and "img/1.jpg" give "img/1.jpg"; if
                // none qualifies, the last row's value is returned.
                while (!mCursor.isAfterLast() && result.length() < 3) {
                    result = mCursor.getString(0);
                    mCursor.moveToNext();
                }
            }
        }
        mCursor.close();
        /*If the first recipe in folder does not have an image, then the next recipe with an image path will be taken*/

        return result;
    }

    /**
     * Loads, through LoadRecipe, the recipe of the newest active membership; null when the folder
     * has no active memberships.
     */
    public ClsRecipe LoadFirstRecipeInFolder(String aFolderID) {
        ClsRecipe result = null;

        mCursor = database.rawQuery("SELECT recipe._id FROM recipe,folder_recipes where folder_recipes.recipeid=recipe._id and folder_recipes.folderid=? and folder_recipes.isdeleted=0 ORDER BY folder_recipes.creationdate DESC", new String[]{aFolderID + ""});

        if (mCursor != null) {
            if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                result = LoadRecipe(mCursor.getString(0));
            }
        }
        mCursor.close();

        return result;
    }

    /**
     * Counts active memberships of the folder, whether or not the recipe rows still exist.
     */
    public int LoadRecipesInFolderCount(String aFolderID) {
        int result = 0;

        mCursor = database.rawQuery("SELECT Count(*) from folder_recipes where folder_recipes.folderid=? and folder_recipes.isdeleted=0", new String[]{aFolderID + ""});

        if (mCursor != null) {
            if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                result = mCursor.getInt(0);
            }
        }
        mCursor.close();

        return result;
    }

    /**
     * Counts personal folders that are not soft-deleted.
     */
    public int LoadPersonalFoldersCount() {
        int result = 0;

        mCursor = database.rawQuery("SELECT Count(*) from folder where folder.personal=1 and folder.isdeleted=0", null);

        if (mCursor != null) {
            if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                result = mCursor.getInt(0);
            }
        }
        mCursor.close();

        return result;
    }

    /**
     * Hard-deletes every folder with an ID of 1000 or more, including soft-deleted ones, along
     * with their memberships; the recipes themselves and their favorite flags stay.
     */
    public void deleteAllPersonalFolders() {
        //First Delete of all folder_recipes of personal folders
        mCursor = database.rawQuery("SELECT _id FROM folder WHERE _id >= 1000", null);
        if (mCursor != null) {
            if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                while (!mCursor.isAfterLast()) {
                    // The ID comes from the folder table and is concatenated into the DELETE.
                    database.execSQL("DELETE FROM folder_recipes WHERE folderid = " + mCursor.getString(mCursor.getColumnIndex("_id")) + "");
                    mCursor.moveToNext();
                }
                mCursor.close();
            }
        }

        // Runs after all memberships are gone, so no folder_recipes row points at a removed
        // folder.
        String sql = "DELETE FROM folder WHERE _id>=1000";
        database.execSQL(sql);
    }

    /**
     * Creates the default personal folder only when no non-deleted folder with an ID of 1000 or
     * more exists.
     */
    public void insertFirstPersonalFolder() {
        //Check if a personal folder already exists
        Boolean aPersonalFolderExists = false;

        mCursor = database.rawQuery("SELECT count(*) as anz FROM folder WHERE _id >= 1000 and isdeleted = 0", null);
        if (mCursor != null) {
            if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                if (mCursor.getInt(0) > 0) {
                    aPersonalFolderExists = true;
                }
                mCursor.close();
            } else
                mCursor.close();
        }

        if (!aPersonalFolderExists) {
            // Uses the 999 floor, so with no personal folder ever created the new one is 1000; if
            // only soft-deleted ones remain, for example with 1004 as the highest, it becomes
            // 1005.
            mCursor = database.rawQuery("SELECT max(_id) FROM folder", null);
            int newID = 0;
            if (mCursor != null) {
                if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                    newID = mCursor.getInt(0);
                    mCursor.close();
                    if (newID < 1000)
                        newID = 999;
                } else
                    mCursor.close();
            }
            newID++;

            ContentValues values = new ContentValues();
            values.put("_id", newID);
            // The folder name is this fixed text, not a resource string.
            values.put("name", "Lieblingsrezepte");
            values.put("personal", true);
            values.put("creationdate", getDateTime());
            values.put("countryid", "0");
            values.put("seasonid", "0");
            values.put("brandingid", "0");
            values.put("gerichtid", "0");
            values.put("enabled", true);
            values.put("purchased", false);
            values.put("sku_productID", "");
            values.put("price", "0");
            values.put("orderid", "0");
            values.put("lastchangedate", getDateTime());
            values.put("isdeleted", false);
            values.put("onlineCollectionID", "0");
            database.insert("folder", null, values);
        }
    }

    /**
     * Checks for an exact name match among non-deleted personal folders; online folders with the
     * same name do not count.
     */
    public boolean isFolderNameExisting(String aFolderName) {
        try {
            boolean aFolderExists = false;

            mCursor = database.query(true, "folder", null, "name=? AND isdeleted=0 and personal=1", new String[]{aFolderName}, null, null, null, null);

            if (mCursor != null) {
                if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                    aFolderExists = true;
                }
            }
            mCursor.close();

            return aFolderExists;
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * Creates recipe 0 once, as an empty recipe owned by the stored user ID, or "" when no user
     * row exists. It is marked as a favorite so DeleteOldestRecipe skips it, although
     * ClearFavorites can unmark it.
     */
    public void CreateNewEmptyRecipeIfNotExisting() {
        if (!IsRecipeInDB("0")) {
            ContentValues values = new ContentValues();
            values.put("_id", 0);
            values.put("name", "");
            values.put("ingredients", "");
            values.put("preparation", "");
            values.put("remark", "");
            values.put("servings", 0);
            values.put("preparationtime", "0");
            values.put("averagerating", "0");
            values.put("imagepath", "");
            values.put("severity", 0);
            values.put("url", "");
            // Stored as 1, which the parseBoolean reads in LoadRecipe and LoadRecipePlus turn into
            // false.
            values.put("allowchangeservings", 1);
            values.put("nick", "");
            String[] mUserIDLoginToken = LoadLoginCredentials();
            values.put("userid", mUserIDLoginToken[0]);
            values.put("fat", 0);
            values.put("carbohydrates", 0);
            values.put("protein", 0);
            values.put("calories", 0);
            values.put("commentcount", "0");
            values.put("imagescount", "0");
            values.put("mainingredientid", "0");
            values.put("seasonid", "0");
            values.put("gerichtid", "0");

            values.put("dbinsertdate", getDateTime());
            values.put("lastvisitdate", getDateTime());
            values.put("isfavorite", 1);

            // The same size check and eviction that InsertRecipe performs before inserting.
            if (getSize() > (MAX_DB_SIZE * 1024 * 1024))
                this.DeleteOldestRecipe();

            database.insert("recipe", null, values);
        }
    }

    /**
     * Changes only the name and remark; the timestamps stay as they were.
     */
    public void UpdateRecipeTitleAndRemark(int aRecipeID, String aRecipeTitle, String aRecipeRemark) {
        ContentValues args = new ContentValues();
        args.put("name", aRecipeTitle);
        args.put("remark", aRecipeRemark);

        database.update("recipe", args, "_id = ?", new String[]{aRecipeID + ""});
    }

    /**
     * SQLite's length() on a blob is its size in bytes; a NULL blob or a missing row gives 0.
     */
    public int LoadSizeOfRecipeImage(long aImageID) {
        mCursor = database.rawQuery("SELECT length(image) FROM recipe_image WHERE _id=" + aImageID, null);

        int length = 0;
        if (mCursor != null) {
            if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                length = mCursor.getInt(0);
                mCursor.close();
            } else
                mCursor.close();
        }
        return length;
    }

    /**
     * Returns the raw stored bytes from recipe_step when aImageType is exactly "stepImage", and
     * from recipe_image otherwise; null when the row or the bytes are missing.
     */
    public byte[] LoadUploadImageAsByteArray(long aImageID, String aImageType) {
        try {
            if (aImageType.equals("stepImage")) {
                mCursor = database.query(true, "recipe_step", null, "_id=?", new String[]{"" + aImageID}, null, null, null, null);
            } else {
                mCursor = database.query(true, "recipe_image", null, "_id=?", new String[]{"" + aImageID}, null, null, null, null);
            }

            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    byte[] imgByte = mCursor.getBlob(mCursor.getColumnIndex("image"));
                    if (imgByte == null) {
                        mCursor.close();
                        return null;
                    } else {
                        return imgByte;
                    }
                } else {
                    mCursor.close();
                    return null;
                }
            } else {
                return null;
            }
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * Returns the steps of an existing recipe ordered by orderid, parsing the numeric text
     * columns, so a null or non-numeric value throws; the last argument is always "".
     */
    public ArrayList<ClsRecipeStep> LoadRecipeSteps(int aRecipeID) {
        if (IsRecipeInDB(aRecipeID + "")) {
            try {
                mCursor = database.query(true, "recipe_step", null, "recipeid=?", new String[]{"" + aRecipeID}, null, null, "orderid", null);

                if (mCursor != null) {
                    if (mCursor.getCount() > 0) {
                        mCursor.moveToFirst();
                        ArrayList<ClsRecipeStep> stepsList = new ArrayList<ClsRecipeStep>(mCursor.getCount());

                        while (!mCursor.isAfterLast()) {
                            stepsList.add(new ClsRecipeStep(Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("_id"))), Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("recipeid"))), mCursor.getString(mCursor.getColumnIndex("preparation")), Long.parseLong(mCursor.getString(mCursor.getColumnIndex("mediaid"))), Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("orderid"))), Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("isimageapproved"))), ""));
                            mCursor.moveToNext();
                        }
                        mCursor.close();

                        return stepsList;
                    } else {
                        mCursor.close();
                        return new ArrayList<ClsRecipeStep>(0);
                    }
                } else {
                    return new ArrayList<ClsRecipeStep>(0);
                }
            } finally {
                if (mCursor != null) mCursor.close();
            }
        } else {
            return new ArrayList<ClsRecipeStep>(0);
        }
    }

    /**
     * Returns the step with this ID, or null when none exists.
     */
    public ClsRecipeStep LoadRecipeStep(int aRecipeStepID) {
        ClsRecipeStep result = null;
        try {
            mCursor = database.query(true, "recipe_step", null, "_id=?", new String[]{"" + aRecipeStepID}, null, null, "orderid", null);

            if (mCursor != null) {
                if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                    result = new ClsRecipeStep(Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("_id"))), Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("recipeid"))), mCursor.getString(mCursor.getColumnIndex("preparation")), Long.parseLong(mCursor.getString(mCursor.getColumnIndex("mediaid"))), Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("orderid"))), Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("isimageapproved"))), "");
                }
                mCursor.close();
            }
        } finally {
            if (mCursor != null) mCursor.close();
        }
        return result;
    }

    /**
     * Decodes a step's stored image at half width and height; null when the step or its bytes are
     * missing.
     */
    public Bitmap loadRecipeStepImageByID(int aRecipeStepID) {
        try {
            mCursor = database.query(true, "recipe_step", null, "_id=?", new String[]{"" + aRecipeStepID}, null, null, null, null);

            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    byte[] imgByte = mCursor.getBlob(mCursor.getColumnIndex("image"));
                    if (imgByte == null) {
                        mCursor.close();
                        return null;
                    } else {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length, opts);
                        mCursor.close();
                        opts.inSampleSize = 2;
                        // The same options object was used for the bounds-only pass, so this flag
                        // must be reset or the second decode would again return no bitmap.
                        opts.inJustDecodeBounds = false;
                        Bitmap aBitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length, opts);
                        return aBitmap;
                    }
                } else {
                    mCursor.close();
                    return null;
                }
            } else {
                return null;
            }
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * Adds a step to an existing recipe with a new negative ID, using the same min(current
     * minimum, 0) - 1 rule as images. The caller supplies orderid; nothing here shifts the orders
     * of other steps.
     */
    public void InsertEditRecipeStep(int aRecipeID, String aPreparation, long aMediaID, int aIsImageApproved, int aOrderID, String aImageURI) {
        if (IsRecipeInDB(aRecipeID + "")) {
            //locally created steps get negative IDs
            mCursor = database.rawQuery("SELECT min(_id) FROM recipe_step", null);

            int minID = 0;
            if (mCursor != null) {
                if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                    minID = mCursor.getInt(0);
                    if (minID > 0) minID = 0;
                    mCursor.close();
                } else
                    mCursor.close();
            }

            ContentValues values = new ContentValues();
            // For example, with step IDs 8, 9 and -2, the new ID is -3.
            values.put("_id", (minID - 1));
            values.put("recipeid", aRecipeID);
            values.put("preparation", aPreparation);
            values.put("mediaid", aMediaID);
            values.put("isimageapproved", aIsImageApproved);
            values.put("orderid", aOrderID);
            values.put("creationdate", getDateTime());
            values.put("dbinsertdate", getDateTime());

            // aImageURI must be non-null, and "" means no image. An image that opens must decode,
            // otherwise convertImageToByte fails before the size check.
            if (!aImageURI.equals("")) {
                byte[] imgInByte = convertImageToByte(Uri.parse(aImageURI));
                // Images of 1,900,000 bytes or more, or that cannot be opened, are rejected with a
                // toast and stored as "". Toast needs a thread with a Looper, normally the UI thread.
                if (imgInByte != null && imgInByte.length < 1900000) { //allows max. 1.9 MB
                    values.put("image", imgInByte);
                } else {
                    Toast.makeText(mContext, mContext.getString(imgInByte == null ? R.string.error_retake_photo : R.string.error_retake_photo_too_large), Toast.LENGTH_LONG).show();
                    values.put("image", "");
                }
            } else {
                values.put("image", "");
            }

            database.insert("recipe_step", null, values);
        }
    }

    /**
     * Updates a step of an existing recipe. A new image that can be read and is under the limit
     * replaces the bytes and resets mediaid to 0. Otherwise the image column is not in the values,
     * so the stored bytes stay and mediaid takes the caller's value. creationdate and dbinsertdate
     * are reset to now.
     */
    public void UpdateRecipeStep(int aStepID, int aRecipeID, String aPreparation, long aMediaID, int aIsImageApproved, int aOrderID, String aImageURI) {
        if (IsRecipeInDB(aRecipeID + "")) {
            ContentValues values = new ContentValues();
            values.put("_id", aStepID);
            values.put("recipeid", aRecipeID);
            values.put("preparation", aPreparation);
            values.put("isimageapproved", aIsImageApproved);
            values.put("orderid", aOrderID);
            values.put("creationdate", getDateTime());
            values.put("dbinsertdate", getDateTime());

            if (!aImageURI.equals("")) {
                byte[] imgInByte = convertImageToByte(Uri.parse(aImageURI));
                if (imgInByte != null && imgInByte.length < 1900000) { //allows max. 1.9 MB
                    values.put("image", imgInByte);
                    values.put("mediaid", 0);
                } else {
                    Toast.makeText(mContext, mContext.getString(imgInByte == null ? R.string.error_retake_photo : R.string.error_retake_photo_too_large), Toast.LENGTH_LONG).show();
                    values.put("mediaid", aMediaID);
                }
            } else {
                values.put("mediaid", aMediaID);
            }

            // The step ID is concatenated into the where clause rather than bound.
            database.update("recipe_step", values, "_id=" + aStepID, null);
        }
    }

    /**
     * Deletes a step and shifts the later steps of the same recipe up by one: with orders 0, 1, 2
     * and 3, deleting the step at 1 turns 2 and 3 into 1 and 2.
     */
    public void DeleteRecipeStep(int aRecipeStepID) {
        try {
            mCursor = database.query(true, "recipe_step", null, "_id=?", new String[]{"" + aRecipeStepID}, null, null, "orderid", null);
            int orderID = 0;
            int recipeID = 0;
            if (mCursor != null) {
                if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                    // The step's order and recipe are read before the delete, since the row is
                    // gone afterwards.
                    orderID = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("orderid")));
                    recipeID = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("recipeid")));
                }
                mCursor.close();
            }
            database.delete("recipe_step", "_id=?", new String[]{"" + aRecipeStepID});
            database.execSQL("UPDATE recipe_step set orderid=(orderid-1) WHERE recipeid=" + recipeID + " AND orderid>" + orderID);
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * Clears both the local bytes (to "") and the remote media reference (0), so the step has no
     * image left.
     */
    public void DeleteRecipeStepImageBlob(int aRecipeStepID) {
        ContentValues values = new ContentValues();
        values.put("image", "");
        values.put("mediaid", 0);
        database.update("recipe_step", values, "_id=" + aRecipeStepID, null);
    }

    public void DeleteRecipeStepsByRecipeID(int aRecipeID) {
        database.delete("recipe_step", "recipeid=?", new String[]{"" + aRecipeID});
    }

    /**
     * Decodes the picture at full size and recompresses it as JPEG at quality 80; returns null
     * only when the URI cannot be opened.
     */
    public byte[] convertImageToByte(Uri uri) {
        byte[] data = null;
        try {
            ContentResolver cr = mContext.getContentResolver();
            InputStream inputStream = cr.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            data = baos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Byte length of a step's stored image; 0 when the step is missing or the value is NULL.
     */
    public int LoadSizeOfStepImage(int aRecipeStepID) {
        mCursor = database.rawQuery("SELECT length(image) FROM recipe_step WHERE _id=" + aRecipeStepID, null);

        int length = 0;
        if (mCursor != null) {
            if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                length = mCursor.getInt(0);
                mCursor.close();
            } else
                mCursor.close();
        }
        return length;
    }

    /**
     * Highest step order of an existing recipe. A recipe without steps (NULL read as 0), a missing
     * recipe and a recipe whose only step has order 0 all give 0.
     */
    public int LoadMaxStepOrderID(int aRecipeID) {
        int result = 0;
        if (IsRecipeInDB(aRecipeID + "")) {
            mCursor = database.rawQuery("SELECT max(orderid) FROM recipe_step WHERE recipeid=" + aRecipeID, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                    result = mCursor.getInt(0);
                    mCursor.close();
                } else
                    mCursor.close();
            }
        }
        return result;
    }

    /**
     * Upserts a step by its ID. The update branch keeps the existing image bytes and dates; only
     * the insert branch stamps creationdate and dbinsertdate.
     */
    public void InsertOrUpdateRecipeStep(int aStepID, int aRecipeID, String aPreparation, long aMediaID, int aOrderID, int aIsImageApproved) {
        ContentValues values = new ContentValues();
        values.put("_id", aStepID);
        values.put("recipeid", aRecipeID);
        values.put("preparation", aPreparation);
        values.put("mediaid", aMediaID);
        values.put("isimageapproved", aIsImageApproved);
        values.put("orderid", aOrderID);

        if (IsRecipeStepInDB(aStepID)) {
            database.update("recipe_step", values, "_id=?", new String[]{"" + aStepID});
        } else {
            values.put("dbinsertdate", getDateTime());
            values.put("creationdate", getDateTime());
            database.insert("recipe_step", null, values);
        }
    }

    /**
     * True when a step row with this ID exists.
     */
    public Boolean IsRecipeStepInDB(int aStepID) {
        try {
            mCursor = database.rawQuery("SELECT _id FROM recipe_step WHERE _id = ?", new String[]{"" + aStepID});

            if (mCursor != null) {
                if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                    mCursor.close();
                    return true;
                } else {
                    mCursor.close();
                    return false;
                }
            } else
                return false;
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * Moves one step up or down by swapping orderid with its neighbour, sorting, and rewriting
     * every step's order as 0 to n-1. For example, steps A, B and C at 0, 1 and 2: moving C up
     * swaps it with B, sorts to A, C, B and writes 0, 1, 2. Gaps such as 0, 2, 5 also become 0, 1,
     * 2. Moving the first step up or the last step down changes nothing.
     */
    public void SortRecipeStep(int aRecipeID, int aStepID, boolean aUpwards) {
        ArrayList<ClsRecipeStep> allRecipeSteps = LoadRecipeSteps(aRecipeID);

        for (int i = 0; i < allRecipeSteps.size(); i++) {
            if (allRecipeSteps.get(i).id == aStepID) {
                if (aUpwards) {
                    if (i != 0) {
                        int tmpOrderID = allRecipeSteps.get(i).orderID;
                        allRecipeSteps.get(i).orderID = allRecipeSteps.get(i - 1).orderID;
                        allRecipeSteps.get(i - 1).orderID = tmpOrderID;

                        Collections.sort(allRecipeSteps, new RecipeStepComparator());

                        for (int j = 0; j < allRecipeSteps.size(); j++) {
                            ContentValues values = new ContentValues();
                            values.put("orderid", j);
                            database.update("recipe_step", values, "_id=?", new String[]{"" + allRecipeSteps.get(j).id});
                        }
                    }
                } else {
                    if (i != (allRecipeSteps.size() - 1)) {
                        int tmpOrderID = allRecipeSteps.get(i).orderID;
                        allRecipeSteps.get(i).orderID = allRecipeSteps.get(i + 1).orderID;
                        allRecipeSteps.get(i + 1).orderID = tmpOrderID;

                        Collections.sort(allRecipeSteps, new RecipeStepComparator());

                        for (int j = 0; j < allRecipeSteps.size(); j++) {
                            ContentValues values = new ContentValues();
                            values.put("orderid", j);
                            database.update("recipe_step", values, "_id=?", new String[]{"" + allRecipeSteps.get(j).id});
                        }
                    }
                }
                // Stops after the matching step, so at most one swap happens per call.
                break;
            }
        }
    }

    class RecipeStepComparator implements Comparator<ClsRecipeStep> {

        public int compare(ClsRecipeStep lhs, ClsRecipeStep rhs) {
            // Sorts ascending by orderid by subtracting the two values.
            return lhs.orderID - rhs.orderID;
        }
    }

    /**
     * Returns the ingredients of an existing recipe ordered by orderid. A null unit becomes "", a
     * null alternateIngredientID becomes 0 and a null alternate becomes ""; the other numeric
     * columns are parsed without null checks.
     */
    public ArrayList<ClsRecipeIngredient> LoadRecipeIngredients(int aRecipeID) {
        if (IsRecipeInDB(aRecipeID + "")) {
            try {
                mCursor = database.query(true, "recipe_ingredient", null, "recipeid=?", new String[]{"" + aRecipeID}, null, null, "orderid", null);

                if (mCursor != null) {
                    if (mCursor.getCount() > 0) {
                        mCursor.moveToFirst();
                        ArrayList<ClsRecipeIngredient> ingredientsList = new ArrayList<ClsRecipeIngredient>(mCursor.getCount());
                        ClsRecipeIngredient aRecipeIngredient;

                        while (!mCursor.isAfterLast()) {

                            aRecipeIngredient = new ClsRecipeIngredient(Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("_id"))), Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("recipeid"))), Double.parseDouble(mCursor.getString(mCursor.getColumnIndex("portion"))), Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("unitid"))), mCursor.getString(mCursor.getColumnIndex("ingredient")), Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("orderid"))), ((mCursor.getString(mCursor.getColumnIndex("unit")) != null) ? mCursor.getString(mCursor.getColumnIndex("unit")) : ""), ((mCursor.getString(mCursor.getColumnIndex("alternateIngredientID")) != null) ? Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("alternateIngredientID"))) : 0), ((mCursor.getString(mCursor.getColumnIndex("alternate")) != null) ? mCursor.getString(mCursor.getColumnIndex("alternate")) : ""));

                            // Adding ingredient to list
                            ingredientsList.add(aRecipeIngredient);
                            mCursor.moveToNext();
                        }
                        mCursor.close();

                        return ingredientsList;
                    } else {
                        mCursor.close();
                        return new ArrayList<ClsRecipeIngredient>(0);
                    }
                } else {
                    return new ArrayList<ClsRecipeIngredient>(0);
                }
            } finally {
                if (mCursor != null) mCursor.close();
            }
        } else {
            return new ArrayList<ClsRecipeIngredient>(0);
        }
    }

    /**
     * Adds an ingredient to an existing recipe with a new negative ID, computed as for steps:
     * min(current minimum, 0) - 1, so the first local ingredient is -1.
     */
    public void InsertEditRecipeIngredient(int aRecipeID, double aPortion, int aUnitID, String aIngredient, int aOrderID, String aUnit, int aAlternateIngredientID, String aAlternate) {
        if (IsRecipeInDB(aRecipeID + "")) {
            //locally created ingredients get negative IDs
            mCursor = database.rawQuery("SELECT min(_id) FROM recipe_ingredient", null);

            int minID = 0;
            if (mCursor != null) {
                if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                    minID = mCursor.getInt(0);
                    if (minID > 0) minID = 0;
                    mCursor.close();
                } else
                    mCursor.close();
            }

            ContentValues values = new ContentValues();
            values.put("_id", (minID - 1));
            values.put("recipeid", aRecipeID);
            values.put("portion", aPortion);
            values.put("unitid", aUnitID);
            values.put("ingredient", aIngredient);
            values.put("orderid", aOrderID);
            values.put("creationdate", getDateTime());
            values.put("dbinsertdate", getDateTime());
            values.put("unit", aUnit);
            values.put("alternateIngredientID", aAlternateIngredientID);
            values.put("alternate", aAlternate);

            database.insert("recipe_ingredient", null, values);
        }
    }

    /**
     * Upserts an ingredient by ID with orderid always 0. aAlternate must be non-null, and the
     * literal anyType{} is stored as "". Only the insert branch sets the two dates.
     */
    public void InsertOrUpdateRecipeIngredient(int aIngredientID, int aRecipeID, double aPortion, int aUnitID, String aIngredient, String aUnit, int aAlternateIngredientID, String aAlternate) {
        ContentValues values = new ContentValues();
        values.put("_id", aIngredientID);
        values.put("recipeid", aRecipeID);
        values.put("portion", aPortion);
        values.put("unitid", aUnitID);
        values.put("ingredient", aIngredient);
        values.put("orderid", 0);
        values.put("unit", aUnit);
        values.put("alternateIngredientID", aAlternateIngredientID);
        values.put("alternate", (aAlternate.equals("anyType{}")) ? "" : aAlternate);

        if (IsRecipeIngredientInDB(aIngredientID)) {
            database.update("recipe_ingredient", values, "_id=?", new String[]{"" + aIngredientID});
        } else {
            values.put("dbinsertdate", getDateTime());
            values.put("creationdate", getDateTime());
            database.insert("recipe_ingredient", null, values);
        }
    }

    public void DeleteRecipeIngredient(int aRecipeIngredientID) {
        database.delete("recipe_ingredient", "_id=?", new String[]{"" + aRecipeIngredientID});
    }

    public void DeleteRecipeIngredientsByRecipeID(int aRecipeID) {
        database.delete("recipe_ingredient", "recipeid=?", new String[]{"" + aRecipeID});
    }

    /**
     * Plain insert with no duplicate check; ClearIngredientUnits is the way to empty the table
     * before loading a new set.
     */
    public void InsertIngredientUnit(ClsIngredientUnit aIngredientUnit) {
        ContentValues args = new ContentValues();
        args.put("unitid", aIngredientUnit.unitid);
        args.put("unit", aIngredientUnit.unit);
        args.put("creationdate", getDateTime());
        args.put("description", aIngredientUnit.description);
        args.put("groupid", aIngredientUnit.groupid);
        args.put("groupname", aIngredientUnit.groupname);
        args.put("orderid", aIngredientUnit.orderID);

        database.insert("ingredient_units", null, args);
    }

    /**
     * Returns all units grouped by groupid and ordered by orderid within each group; an empty list
     * when none exist.
     */
    public ArrayList<ClsIngredientUnit> LoadIngredientUnits() {
        try {
            mCursor = database.query(true, "ingredient_units", null, null, null, null, null, "groupid,orderid", null);

            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    ArrayList<ClsIngredientUnit> ingredientUnitsList = new ArrayList<ClsIngredientUnit>(mCursor.getCount());

                    while (!mCursor.isAfterLast()) {
                        ingredientUnitsList.add(new ClsIngredientUnit(mCursor.getInt(mCursor.getColumnIndex("unitid")), mCursor.getString(mCursor.getColumnIndex("unit")), mCursor.getString(mCursor.getColumnIndex("description")), mCursor.getInt(mCursor.getColumnIndex("groupid")), mCursor.getString(mCursor.getColumnIndex("groupname")), mCursor.getInt(mCursor.getColumnIndex("orderid"))));
                        mCursor.moveToNext();
                    }
                    mCursor.close();

                    return ingredientUnitsList;
                } else {
                    mCursor.close();
                    return new ArrayList<ClsIngredientUnit>(0);
                }
            } else {
                return new ArrayList<ClsIngredientUnit>(0);
            }
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    public void ClearIngredientUnits() {
        String sql = "delete from ingredient_units";
        database.execSQL(sql);
    }

    /**
     * Returns the unit ID of the first row with exactly this name, or 0 when none matches.
     */
    public int LoadUnitIdFromUnitName(String aUnitName) {
        int result = 0;
        mCursor = database.rawQuery("SELECT unitid from ingredient_units where unit=?", new String[]{aUnitName + ""});

        if (mCursor != null) {
            if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                result = mCursor.getInt(0);
            }
        }
        mCursor.close();

        return result;
    }

    /**
     * With a matching row, this returns its unit text. Without one, moveToFirst fails and the
     * result is "z". The unit ID is concatenated as a quoted literal.
     */
    public String LoadUnitNameFromUnitId(int aUnitID) {
        String result = "t";
        mCursor = database.rawQuery("SELECT unit from ingredient_units where unitid='" + aUnitID + "'", null);

        if (mCursor != null) {
            result = "z";
            if (mCursor.moveToFirst()) {
                result = "u";
                if (mCursor.getCount() > 0) {
                    result = mCursor.getString(0);
                }
            }
        }
        mCursor.close();

        return result;
    }

    /**
     * True when an ingredient row with this ID exists; used by InsertOrUpdateRecipeIngredient.
     */
    public Boolean IsRecipeIngredientInDB(int aIngredientID) {
        try {
            mCursor = database.rawQuery("SELECT _id FROM recipe_ingredient WHERE _id = ?", new String[]{"" + aIngredientID});

            if (mCursor != null) {
                if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                    mCursor.close();
                    return true;
                } else {
                    mCursor.close();
                    return false;
                }
            } else
                return false;
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    public int LoadUnreadRdMessagesCount() {
        try {
            // Messages whose isreadbyuser is NULL count as unread, just as those set to 0 do.
            mCursor = database.rawQuery("SELECT count(*) FROM rdmessage WHERE (isreadbyuser IS NULL OR isreadbyuser=0)", null);
            int anz = 0;
            if (mCursor != null) {
                if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                    anz = mCursor.getInt(0);
                    mCursor.close();
                } else
                    mCursor.close();
            }
            return anz;
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * True when a message with this ID exists; guards InsertRdMessageBlock and
     * UpdateRdMessageDeleted.
     */
    public Boolean IsRdMessageInDB(int aRdMessageID) {
        try {
            mCursor = database.rawQuery("SELECT _id FROM rdmessage WHERE _id = ?", new String[]{"" + aRdMessageID});

            if (mCursor != null) {
                if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                    mCursor.close();
                    return true;
                } else {
                    mCursor.close();
                    return false;
                }
            } else
                return false;
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    public void InsertOrUpdateRdMessage(ClsRdMessage aRdMessage) {
        //format for SQL
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ContentValues values = new ContentValues();
        values.put("_id", aRdMessage.id);
        values.put("name", aRdMessage.name);
        values.put("created", s.format(aRdMessage.createdDate));
        values.put("ispublished", aRdMessage.isPublished);
        values.put("validfrom", s.format(aRdMessage.validFrom));
        values.put("validuntil", s.format(aRdMessage.validUntil));
        values.put("startmessagecontentblockid", aRdMessage.start_Message_ContentBlock_Id);

        // On update, isdeletedbyuser and isreadbyuser are left out, so a message the user deleted
        // or read keeps that state when it is stored again.
        if (IsRdMessageInDB(aRdMessage.id)) {
            database.update("rdmessage", values, "_id=?", new String[]{"" + aRdMessage.id});
        } else {
            values.put("isdeletedbyuser", false);
            values.put("isreadbyuser", aRdMessage.isRead);
            database.insert("rdmessage", null, values);
        }
    }

    /**
     * Loads up to aLimit messages the user has not deleted, newest validfrom first, then fills in
     * the blocks of each message ordered by orderid. The limit is concatenated into the SQL, and
     * the empty array passes no bound arguments.
     */
    public ArrayList<ClsRdMessage> LoadRdMessages(int aLimit) {
        try {
            mCursor = database.rawQuery("select * from rdmessage where isdeletedbyuser=0 order by validfrom desc limit " + aLimit, new String[]{
            });

            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    ArrayList<ClsRdMessage> rdMessagesList = new ArrayList<ClsRdMessage>();

                    while (!mCursor.isAfterLast()) {
                        // ispublished and isreadbyuser count as true only when they equal 1; the
                        // other numeric columns are parsed from text.
                        rdMessagesList.add(new ClsRdMessage(Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("_id"))), mCursor.getString(mCursor.getColumnIndex("name")), mCursor.getString(mCursor.getColumnIndex("created")), (mCursor.getInt(mCursor.getColumnIndex("ispublished")) == 1), mCursor.getString(mCursor.getColumnIndex("validfrom")), mCursor.getString(mCursor.getColumnIndex("validuntil")), Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("startmessagecontentblockid"))), (mCursor.getInt(mCursor.getColumnIndex("isreadbyuser")) == 1)));
                        mCursor.moveToNext();
                    }
                    mCursor.close();

                    //Messageblocks jeder Message holen
                    for (int i = 0; i < rdMessagesList.size(); i++) {
                        // The message cursor is closed before this loop, so mCursor can be reused
                        // for each message's blocks.
                        mCursor = database.rawQuery("select * from rdmessageblock where rdmessageid=" + rdMessagesList.get(i).id + " order by orderid", new String[]{
                        });
                        if (mCursor != null) {
                            if (mCursor.getCount() > 0) {
                                mCursor.moveToFirst();
                                ArrayList<ClsRdMessageBlock> rdMessageBlocksList = new ArrayList<ClsRdMessageBlock>();

                                while (!mCursor.isAfterLast()) {
                                    rdMessageBlocksList.add(new ClsRdMessageBlock(Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("_id"))), Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("rdmessageid"))), Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("typecode"))), Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("orderid"))), mCursor.getString(mCursor.getColumnIndex("blocktext")), mCursor.getString(mCursor.getColumnIndex("imageurl")), Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("imagewidth"))), Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("imageheight"))), mCursor.getString(mCursor.getColumnIndex("linkurl")), mCursor.getString(mCursor.getColumnIndex("linktext"))));
                                    mCursor.moveToNext();
                                }
                                // Messages with no blocks keep the default value of messageBlocks.
                                rdMessagesList.get(i).messageBlocks = rdMessageBlocksList;
                                mCursor.close();
                            } else {
                                mCursor.close();
                            }
                        }
                    }
                    return rdMessagesList;
                } else {
                    mCursor.close();
                    return new ArrayList<ClsRdMessage>(0);
                }
            } else {
                return new ArrayList<ClsRdMessage>(0);
            }
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * Loads one message with its blocks by ID, including messages the user deleted; null when the
     * ID does not exist.
     */
    public ClsRdMessage LoadRdMessage(int aRdMessageId) {
        try {
            ClsRdMessage aRdMessage = null;
            mCursor = database.rawQuery("select * from rdmessage where _id=" + aRdMessageId, new String[]{
            });

            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    aRdMessage = new ClsRdMessage(Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("_id"))), mCursor.getString(mCursor.getColumnIndex("name")), mCursor.getString(mCursor.getColumnIndex("created")), (mCursor.getInt(mCursor.getColumnIndex("ispublished")) == 1), mCursor.getString(mCursor.getColumnIndex("validfrom")), mCursor.getString(mCursor.getColumnIndex("validuntil")), Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("startmessagecontentblockid"))), (mCursor.getInt(mCursor.getColumnIndex("isreadbyuser")) == 1));
                    mCursor.close();

                    mCursor = database.rawQuery("select * from rdmessageblock where rdmessageid=" + aRdMessageId + " order by orderid", new String[]{
                    });
                    if (mCursor != null) {
                        if (mCursor.getCount() > 0) {
                            mCursor.moveToFirst();
                            ArrayList<ClsRdMessageBlock> rdMessageBlocksList = new ArrayList<ClsRdMessageBlock>();

                            while (!mCursor.isAfterLast()) {
                                rdMessageBlocksList.add(new ClsRdMessageBlock(Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("_id"))), Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("rdmessageid"))), Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("typecode"))), Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("orderid"))), mCursor.getString(mCursor.getColumnIndex("blocktext")), mCursor.getString(mCursor.getColumnIndex("imageurl")), Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("imagewidth"))), Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("imageheight"))), mCursor.getString(mCursor.getColumnIndex("linkurl")), mCursor.getString(mCursor.getColumnIndex("linktext"))));
                                mCursor.moveToNext();
                            }
                            aRdMessage.messageBlocks = rdMessageBlocksList;
                            mCursor.close();
                        } else {
                            mCursor.close();
                        }
                    }
                    return aRdMessage;
                } else {
                    mCursor.close();
                    return null;
                }
            } else {
                return null;
            }
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * Stores a block only when its parent message exists; deleting the old row with the same ID
     * first makes the insert act as a replace.
     */
    public void InsertRdMessageBlock(ClsRdMessageBlock aRdMesageBlock) {
        if (IsRdMessageInDB(aRdMesageBlock.rdMessageID)) {
            ContentValues values = new ContentValues();
            values.put("_id", aRdMesageBlock.id);
            values.put("imageurl", aRdMesageBlock.imageUrl);
            values.put("imageheight", aRdMesageBlock.imageHeight);
            values.put("imagewidth", aRdMesageBlock.imageWidth);
            values.put("linktext", aRdMesageBlock.linkText);
            values.put("linkurl", aRdMesageBlock.linkUrl);
            values.put("orderid", aRdMesageBlock.orderID);
            values.put("rdmessageid", aRdMesageBlock.rdMessageID);
            values.put("blocktext", aRdMesageBlock.messageText);
            values.put("typecode", aRdMesageBlock.typeCode);
            DeleteRdMessageBlock(aRdMesageBlock.id);
            database.insert("rdmessageblock", null, values);
        }
    }

    /**
     * Marks the message as deleted by the user, which hides it from LoadRdMessages; the row and
     * its blocks stay.
     */
    public void UpdateRdMessageDeleted(int aRdMessageID) {
        if (IsRdMessageInDB(aRdMessageID)) {
            ContentValues values = new ContentValues();
            values.put("isdeletedbyuser", 1);
            database.update("rdmessage", values, "_id=?", new String[]{"" + aRdMessageID});
        }
    }

    /**
     * A null where clause marks every message as read, so LoadUnreadRdMessagesCount then returns
     * 0.
     */
    public void UpdateRdMessagesRead() {
        ContentValues values = new ContentValues();
        values.put("isreadbyuser", 1);
        database.update("rdmessage", values, null, null);
    }

    public void DeleteRdMessageBlock(int aRdMessageBlockID) {
        database.delete("rdmessageblock", "_id=?", new String[]{"" + aRdMessageBlockID});
    }

    /**
     * Length of the main database file only; any -journal or -wal file SQLite keeps beside it is
     * not counted.
     */
    public long getSize() {
        File f = new File(database.getPath());
        return f.length();
    }

    /**
     * Builds the sync text for folders with an ID of 1000 or more: one line per folder with ID,
     * cleaned name, online collection ID, isdeleted and seconds since its last change, then the
     * section separator, then one line per membership of each non-deleted folder with folder ID,
     * recipe ID, isdeleted and seconds since its last change. For example, folder 1001 named
     * Soups, online ID 0, not deleted, changed 90 seconds ago gives 1001, Soups, 0, 0 and 90
     * joined by tabs.
     */
    public String LoadSyncDBAsString() {
        StringBuilder aResultString = new StringBuilder();
        StringBuilder aResultRecipesString = new StringBuilder();
        try {
            mCursor = database.rawQuery("SELECT * FROM folder WHERE _id >= 1000", null);

            if (mCursor != null) {
                if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                    while (!mCursor.isAfterLast()) {
                        aResultString.append(mCursor.getInt(mCursor.getColumnIndex("_id")));
                        aResultString.append(mSepStr);

                        // Tabs and newlines are removed from the name, so "My\tSoups" is sent as
                        // "MySoups" and cannot shift fields or rows.
                        aResultString.append(mCursor.getString(mCursor.getColumnIndex("name")).replace(mSepStr, "").replace(mNLStr, "").replace(mSepTabStr, ""));
                        aResultString.append(mSepStr);

                        aResultString.append(mCursor.getString(mCursor.getColumnIndex("onlineCollectionID")));
                        aResultString.append(mSepStr);

                        int isDeleted = mCursor.getInt(mCursor.getColumnIndex("isdeleted"));

                        aResultString.append(mCursor.getString(mCursor.getColumnIndex("isdeleted")));
                        aResultString.append(mSepStr);

                        aResultString.append(getTimeDiffFromNow(mCursor.getString(mCursor.getColumnIndex("lastchangedate"))));
                        aResultString.append(mNLStr);

                        // Memberships of soft-deleted folders are left out, but soft-deleted
                        // memberships of active folders are included with their isdeleted value.
                        if (isDeleted == 0) {
                            // A separate local cursor keeps mCursor on the current folder row
                            // while the memberships are read.
                            Cursor aCursor = database.rawQuery("SELECT * FROM folder_recipes WHERE folderid = " + mCursor.getInt(mCursor.getColumnIndex("_id")), null);
                            if (aCursor != null) {
                                if (aCursor.moveToFirst() && aCursor.getCount() > 0) {
                                    while (!aCursor.isAfterLast()) {
                                        aResultRecipesString.append(aCursor.getString(aCursor.getColumnIndex("folderid")));
                                        aResultRecipesString.append(mSepStr);
                                        aResultRecipesString.append(aCursor.getString(aCursor.getColumnIndex("recipeid")));
                                        aResultRecipesString.append(mSepStr);
                                        aResultRecipesString.append(aCursor.getString(aCursor.getColumnIndex("isdeleted")));
                                        aResultRecipesString.append(mSepStr);
                                        aResultRecipesString.append(getTimeDiffFromNow(aCursor.getString(aCursor.getColumnIndex("lastchangedate"))));
                                        aResultRecipesString.append(mNLStr);
                                        aCursor.moveToNext();
                                    }
                                    aCursor.close();
                                }
                            }
                        }
                        mCursor.moveToNext();
                    }
                    mCursor.close();
                } else {
                    mCursor.close();
                }
            }
        } finally {
            if (mCursor != null) mCursor.close();
        }
        // The folder section and the membership section are always joined by mSepTabStr, even when
        // either one is empty.
        return aResultString.toString() + mSepTabStr + aResultRecipesString.toString();
    }

    /**
     * Writes every row of the listed tables to the log, one log call per row, with the column
     * names added before the first row of each table. Newlines inside values become "|".
     */
    public void printDBToLog() {
        String tableArr[] = {"recipe", "recipe_image", "folder", "folder_recipes", "recipe_step", "recipe_ingredient", "ingredient_units", "rdmessage", "rdmessageblock"};
        for (int i = 0; i < tableArr.length; i++) {
            Log.i("DB", "-------- " + tableArr[i] + " --------");
            String sql = "SELECT * FROM " + tableArr[i];
            mCursor = database.rawQuery(sql, null);

            if (mCursor != null) {
                if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                    String aRow = "";
                    int counter = 0;
                    while (!mCursor.isAfterLast()) {
                        counter++;
                        if (counter == 1) { //Print Column Names
                            for (int colNr = 0; colNr < mCursor.getColumnCount(); colNr++) {
                                aRow += mCursor.getColumnName(colNr) + "\t";
                            }
                            aRow += "\n";
                        }
                        for (int colNr = 0; colNr < mCursor.getColumnCount(); colNr++) {
                            try {
                                // A NULL cell makes getString return null, so replace throws; the
                                // catch writes "---" for that cell and sends the exception to
                                // Mint.
                                aRow += mCursor.getString(colNr).replace("\n", "|") + "\t";
                            } catch (Exception e) {
                                aRow += "---" + "\t";
                                Mint.logException(e);
                            }
                        }
                        Log.e("DB", aRow + "\n");
                        aRow = "";
                        mCursor.moveToNext();
                    }
                    mCursor.close();
                } else {
                    mCursor.close();
                }
            }
        }
        Log.e("DB", "");
    }

    /**
     * Current time in the default time zone with a numeric offset such as +0200; this is the
     * format that getTimeDiffFromNow parses.
     */
    public String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Same format, shifted by aOffset milliseconds, which may be negative.
     */
    private String getDateTime(int aOffset) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        Date date = new Date();
        date.setTime(date.getTime() + aOffset);
        return dateFormat.format(date);
    }

    /**
     * Returns whole seconds from the stamp to now, so a stamp 90.7 seconds old gives 90 and a
     * future stamp gives a negative value. Text that does not match the getDateTime pattern, such
     * as the space-separated format, is logged and gives 0.
     */
    private long getTimeDiffFromNow(String aDateTimeString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        Date date2 = new Date();
        long result;
        try {
            Date date1 = dateFormat.parse(aDateTimeString);
            long diff = date2.getTime() - date1.getTime();
            result = diff / 1000;
        } catch (ParseException e) {
            Log.e("TAG", "Parsing ISO8601 datetime failed", e);
            result = 0;
        }

        return result;
    }

}
