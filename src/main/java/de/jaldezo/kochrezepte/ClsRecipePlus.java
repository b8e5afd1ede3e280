/*
 * Collects everything about one recipe: its texts, nutrition values, ratings, branding data and
 * flags, plus lists of images, ingredients, steps and videos whose element types each carry a
 * recipeID. Neither constructor fills the four lists, so they stay null until a caller assigns
 * them. The no-argument constructor yields an empty recipe with recipeID 0. The full constructor
 * copies each scalar value as given, without checks or parsing.
 */
package de.jaldezo.kochrezepte;

import java.util.List;

public class ClsRecipePlus {
    public int recipeID;
    public String name;
    public String ingredientsAsString;
    public String preparation;
    public String remark;
    public int servings;
    public int preparationTime;
    public double averageRating;
    public String imagePath;
    public int severity;
    public String url;
    public boolean allowChangeServings;
    public String nick;
    public int userID;
    public double fat;
    public double carbohydrates;
    public double protein;
    public int calories;
    public int commentCount;
    public int mainIngredientID;
    public int seasonID;
    public int gerichtID;
    public boolean enabled;
    public int brandingID;
    public String brandingImageUrl;
    public String brandingUrl;
    public String brandingName;
    public String brandingDescription;
    public long media_ID;
    public String dishCategory;
    public String dishStatus;
    public int ratings;
    public int visits;
    public boolean topRecipe;
    public boolean inRandomRecipe;
    public boolean _checked;
    /**
     * Nothing here checks that the recipeID of each list element matches this recipe's recipeID.
     */
    public List<ClsRecipeImage> imagesList;
    public List<ClsRecipeIngredient> ingredientsList;
    public List<ClsRecipeStep> stepsList;
    public List<ClsRecipeVideo> videoList;


    /**
     * Only recipeID is set explicitly. Other numbers start at 0, booleans at false, and strings
     * and lists at null, by Java's field defaults.
     */
    public ClsRecipePlus() {
        this.recipeID = 0;
    }

    /**
     * Argument order must match the parameter list exactly. Many neighbouring parameters share a
     * type, such as fat, carbohydrates and protein as doubles, or ratings and visits as ints, so
     * swapped arguments compile without any error.
     */
    public ClsRecipePlus(int recipeID, String name, String ingredientsAsString, String preparation, String remark, int servings, int preparationTime, double averageRating, String imagePath, int severity,
                         String url, boolean allowChangeServings, String nick, int userID, double fat, double carbohydrates, double protein, int calories, int commentCount, int mainIngredientID, int seasonID, int gerichtID, boolean enabled,
                         int brandingID, String brandingImageUrl, String brandingUrl, String brandingName, String brandingDescription, long media_ID, String dishCategory, String dishStatus,
                         int ratings, int visits, boolean topRecipe, boolean inRandomRecipe, boolean _checked) {

        this.recipeID = recipeID;
        this.name = name;
        this.ingredientsAsString = ingredientsAsString;
        this.preparation = preparation;
        this.remark = remark;
        this.servings = servings;
        this.preparationTime = preparationTime;
        this.averageRating = averageRating;
        this.imagePath = imagePath;
        this.severity = severity;
        this.url = url;
        this.allowChangeServings = allowChangeServings;
        this.nick = nick;
        this.userID = userID;
        this.fat = fat;
        this.carbohydrates = carbohydrates;
        this.protein = protein;
        this.calories = calories;
        this.commentCount = commentCount;
        this.mainIngredientID = mainIngredientID;
        this.seasonID = seasonID;
        this.gerichtID = gerichtID;
        this.enabled = enabled;
        this.brandingID = brandingID;
        this.brandingImageUrl = brandingImageUrl;
        this.brandingUrl = brandingUrl;
        this.brandingName = brandingName;
        this.brandingDescription = brandingDescription;
        this.media_ID = media_ID;
        this.dishCategory = dishCategory;
        this.dishStatus = dishStatus;
        this.ratings = ratings;
        this.visits = visits;
        this.topRecipe = topRecipe;
        this.inRandomRecipe = inRandomRecipe;
        this._checked = _checked;
    }
}
