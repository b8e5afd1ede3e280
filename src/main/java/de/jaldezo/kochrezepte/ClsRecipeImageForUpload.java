/*
 * Carries the already typed values of a recipe image that is to be uploaded, together with the
 * local file name used for the upload.
 */
package de.jaldezo.kochrezepte;

import java.util.Date;

public class ClsRecipeImageForUpload {
    public long imageID;
    public int recipeID;
    public Date creationDate;

    public int userID;
    public String nick;

    public String description;
    public int sort;
    public Boolean isPreparation;
    public int isApproved;

    public String uploadFileName;

    /**
     * Copies each argument as given, without parsing. creationDate is not a parameter and stays
     * null unless it is set later.
     */
    public ClsRecipeImageForUpload(long ImageID, int RecipeID, int UserID, String Nick, String Description, int Sort, Boolean IsPreparation, int IsApproved, String UploadFileName) {
        this.imageID = ImageID;
        this.recipeID = RecipeID;
        this.userID = UserID;
        this.nick = Nick;
        this.description = Description;
        this.sort = Sort;
        this.isPreparation = IsPreparation;
        this.isApproved = IsApproved;
        this.uploadFileName = UploadFileName;
    }
}
