/*
 * Collects the data of one recipe for upload. Scalar fields come through the constructor, while
 * the ingredients, steps and images lists stay null until a caller assigns them.
 */
package de.jaldezo.kochrezepte;

import java.util.ArrayList;

public class ClsRecipeForUpload {

	
	public int recipeID;
	public String name;
	public String remark;
	public int servings;
	public int preparationTime;
	public int severity;
	public int userID;
    public String fat;
    public String carbohydrates;
    public String protein;
    public String calories;
	public ArrayList<ClsRecipeIngredient> ingredients;
	public ArrayList<ClsRecipeStep> steps;
	public ArrayList<ClsRecipeImageForUpload> images;

    /**
     * Nutrition values are kept as text exactly as passed, with no parsing or checking here.
     */
    public ClsRecipeForUpload(int recipeID, String name, String remark, int servings, int preparationTime, int severity, int userID, String fat, String carbohydrates, String protein, String calories) {
        this.recipeID = recipeID;
        this.name = name;
        this.remark = remark;
        this.servings = servings;
        this.preparationTime = preparationTime;
        this.severity = severity;
        this.userID = userID;
        this.fat = fat;
        this.carbohydrates = carbohydrates;
        this.protein = protein;
        this.calories = calories;
    }
	

}
