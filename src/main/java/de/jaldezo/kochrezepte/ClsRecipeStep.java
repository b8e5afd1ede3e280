/*
 * Holds one preparation step of a recipe: its text, position, attached media ID and approval
 * state, plus local upload data.
 */
package de.jaldezo.kochrezepte;

public class ClsRecipeStep {
    public int id;
    public int recipeID;
    public String preparation;
    public long media_ID;
    public int orderID;
    public int isImageApproved;
    public String tempImageUri;
    public String uploadFileName;

    public ClsRecipeStep(int id, int recipeID, String preparation, long media_ID, int orderID, int isImageApproved, String uploadFileName) {
        this.id = id;
        this.recipeID = recipeID;
        this.preparation = preparation;
        this.media_ID = media_ID;
        this.orderID = orderID;
        this.isImageApproved = isImageApproved;
        // tempImageUri is not a constructor argument; every step starts with an empty string here
        // rather than null.
        this.tempImageUri = "";
        this.uploadFileName = uploadFileName;
    }
}
