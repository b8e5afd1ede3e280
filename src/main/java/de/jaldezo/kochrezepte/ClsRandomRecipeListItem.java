/*
 * Carries one entry of a random recipe list as text-derived fields and lets it travel between
 * Android components as a Parcelable. CREATOR rebuilds an item by reading the parcel in exactly
 * the order writeToParcel wrote it.
 */
package de.jaldezo.kochrezepte;

import android.os.Parcel;
import android.os.Parcelable;

public class ClsRandomRecipeListItem implements Parcelable {

	public String diffgrId;
	public int rowOrder;
	public int recipeId;
	public String Name;
	public String ImagePath;
	public String ArchiveDate;
	
	
    /**
     * Takes every value as text. rowOrder and recipeId go through Integer.parseInt, so null or
     * non-numeric text throws NumberFormatException. ArchiveDate comes before Name here, unlike
     * the field order.
     */
    public ClsRandomRecipeListItem(String diffgrId, String rowOrder, String recipeId, String ArchiveDate, String Name, String ImagePath) {
        this.diffgrId = diffgrId;
        this.rowOrder = Integer.parseInt(rowOrder);
        this.recipeId = Integer.parseInt(recipeId);
        this.Name = Name;
        this.ImagePath = ImagePath;
        this.ArchiveDate = ArchiveDate;
    }

    private ClsRandomRecipeListItem(Parcel in){
        this.diffgrId = in.readString();
        this.rowOrder = in.readInt();
        this.recipeId = in.readInt();
        this.ArchiveDate = in.readString();
        this.Name = in.readString();
        this.ImagePath = in.readString();
    }

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order of the Parcel constructor, because swapping
        // two strings would silently swap two fields.
        out.writeString(this.diffgrId);
        out.writeInt(this.rowOrder);
        out.writeInt(this.recipeId);
        out.writeString(this.ArchiveDate);
        out.writeString(this.Name);
        out.writeString(this.ImagePath);
    }

    public static final Parcelable.Creator<ClsRandomRecipeListItem> CREATOR = new Parcelable.Creator<ClsRandomRecipeListItem>() {
        public ClsRandomRecipeListItem createFromParcel(Parcel in) {
            return new ClsRandomRecipeListItem(in);
        }

        public ClsRandomRecipeListItem[] newArray(int size) {
            return new ClsRandomRecipeListItem[size];
        }
    };
}
