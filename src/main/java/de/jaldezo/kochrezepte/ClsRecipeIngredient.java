/*
 * Holds one ingredient line of a recipe: its amount, its unit by ID and by name, the ingredient
 * text, its position and an alternate ingredient.
 */
package de.jaldezo.kochrezepte;

public class ClsRecipeIngredient {
    public int id;
    public int recipeID;
    public double portion;
    public int unitID;
    public String ingredient;
    public int orderID;
    public String unit;
    public int alternateIngredientID;
    public String alternate;

    /**
     * Copies all nine values as given. portion is a double, so fractional amounts such as 0.5 are
     * kept.
     */
    public ClsRecipeIngredient(int id, int recipeID, double portion, int unitID, String ingredient, int orderID, String unit, int alternateIngredientID, String alternate) {
        this.id = id;
        this.recipeID = recipeID;
        this.portion = portion;
        this.unitID = unitID;
        this.ingredient = ingredient;
        this.orderID = orderID;
        this.unit = unit;
        this.alternateIngredientID = alternateIngredientID;
        this.alternate = alternate;
    }
}
