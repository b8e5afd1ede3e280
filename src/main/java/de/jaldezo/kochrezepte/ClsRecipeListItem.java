/*
 * Holds one row of a recipe list, built from string columns by the public constructor and passed
 * between Android components as a Parcelable. The string constructor parses numeric columns with
 * no fallback, so any non-numeric value throws NumberFormatException to the caller. writeToParcel
 * and the private Parcel constructor must handle the same fields in the same order with the same
 * types, because a Parcel carries no field names. CREATOR connects the private constructor to the
 * platform's unparceling.
 */
package de.jaldezo.kochrezepte;

import android.os.Parcel;
import android.os.Parcelable;

public class ClsRecipeListItem implements Parcelable {
    public String diffgrId;
    public int rowOrder;
    public String hasChanges;
    public int recipeId;
    public String Name;
    public int Servings;
    public int PreparationTime;
    public Float AverageRating;
    public String ImagePath;
    public int Severity;
    public Boolean AllowChangeServings;
    public int UserID;
    public int CommentCount;
    public String dbInsertDate;
    public String lastVisitDate;
    public Boolean isFavorite;
    public int MainIngredientID;
    public int SeasonID;
    public int GerichtID;
    public boolean enabled;

    /**
     * AverageRating is parsed with Float.parseFloat, so a value like 4.5 is accepted. Every other
     * numeric column must be a whole number.
     */
    public ClsRecipeListItem(String diffgrId, String rowOrder, String hasChanges, String recipeId, String Name, String Servings, String PreparationTime, String AverageRating,
                             String ImagePath, String Severity, String AllowChangeServings, String UserID, String CommentCount, String ImageSource ,String vzRasse,
                             String dbInsertDate, String lastVisitDate, String isFavorite, String MainIngredientID, String SeasonID, String GerichtID, boolean enabled) {
        this.diffgrId = diffgrId;
        this.rowOrder = Integer.parseInt(rowOrder);
        this.hasChanges = hasChanges;
        this.recipeId = Integer.parseInt(recipeId);
        this.Name = Name;
        this.Servings = Integer.parseInt(Servings);
        this.PreparationTime = Integer.parseInt(PreparationTime);
        this.AverageRating = Float.parseFloat(AverageRating);
        this.ImagePath = ImagePath;
        this.Severity = Integer.parseInt(Severity);
        this.AllowChangeServings = Boolean.parseBoolean(AllowChangeServings);
        this.UserID = Integer.parseInt(UserID);
        this.CommentCount = Integer.parseInt(CommentCount);
        this.dbInsertDate = dbInsertDate;
        this.lastVisitDate = lastVisitDate;
        // Only the exact string "1" marks a favourite; "0", "true" or an empty string all give
        // false. A null value throws, since equals is called on it.
        if (isFavorite.equals("1"))  {
            this.isFavorite = true;
        }
        else {
            this.isFavorite = false;
        }
        this.MainIngredientID = Integer.parseInt(MainIngredientID);
        this.SeasonID = Integer.parseInt(SeasonID);
        this.GerichtID = Integer.parseInt(GerichtID);
        this.enabled = enabled;
    }

    private ClsRecipeListItem(Parcel in) {
        diffgrId = in.readString();
        rowOrder = in.readInt();
        hasChanges = in.readString();
        recipeId = in.readInt();
        Name = in.readString();
        Servings = in.readInt();
        PreparationTime = in.readInt();
        AverageRating = in.readFloat();
        ImagePath = in.readString();
        Severity = in.readInt();
        // Booleans travel as one byte, 1 for true and 0 for false, matching writeToParcel. Any
        // non-zero byte reads back as true.
        AllowChangeServings = in.readByte() != 0;
        UserID = in.readInt();
        CommentCount = in.readInt();
        dbInsertDate = in.readString();
        lastVisitDate = in.readString();
        isFavorite = in.readByte() != 0;
        MainIngredientID = in.readInt();
        SeasonID = in.readInt();
        GerichtID = in.readInt();
        enabled = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(diffgrId);
        dest.writeInt(rowOrder);
        dest.writeString(hasChanges);
        dest.writeInt(recipeId);
        dest.writeString(Name);
        dest.writeInt(Servings);
        dest.writeInt(PreparationTime);
        dest.writeFloat(AverageRating);
        dest.writeString(ImagePath);
        dest.writeInt(Severity);
        dest.writeByte((byte) (AllowChangeServings ? 1 : 0));
        dest.writeInt(UserID);
        dest.writeInt(CommentCount);
        dest.writeString(dbInsertDate);
        dest.writeString(lastVisitDate);
        dest.writeByte((byte) (isFavorite ? 1 : 0));
        dest.writeInt(MainIngredientID);
        dest.writeInt(SeasonID);
        dest.writeInt(GerichtID);
        dest.writeByte((byte) (enabled ? 1 : 0));
    }

    /**
     * The platform looks up this static field by name to rebuild instances. newArray only
     * allocates an array of the requested size, with null entries.
     */
    public static final Parcelable.Creator<ClsRecipeListItem> CREATOR = new Parcelable.Creator<ClsRecipeListItem>(){

        public ClsRecipeListItem createFromParcel(Parcel in) {
            return new ClsRecipeListItem(in);
        }

        public ClsRecipeListItem[] newArray(int arg0) {
            return new ClsRecipeListItem[arg0];
        }
    };
}
