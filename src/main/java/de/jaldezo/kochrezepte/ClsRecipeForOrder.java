/*
 * Groups a recipe's id, name and ingredient list for an order. servings starts at 1, and the
 * constructor leaves it unchanged.
 */
package de.jaldezo.kochrezepte;

import java.util.ArrayList;

public class ClsRecipeForOrder {
    public String id = "";
    public String name = "";
    public int servings = 1;
    public ArrayList<ClsIngredientForOrder> ingredients;

    public ClsRecipeForOrder(String id, String name, ArrayList<ClsIngredientForOrder> ingredients) {
        this.id = id;
        this.name = name;
        this.ingredients = ingredients;
    }
}
