/*
 * Plain holder of six ingredient strings. The amount and unit are kept as text and never parsed.
 */
package de.jaldezo.kochrezepte;

public class ClsIngredientForOrder {
	public String id;
	public String prefix;
	public String suffix;
	public String base_amount;
	public String amount_unit;
	public String name;
	
	public ClsIngredientForOrder(String id,String prefix,String suffix,String baseamount,String amount_unit,String name) {
		this.id = id;
		this.prefix = prefix;
		this.suffix = suffix;
		this.base_amount = baseamount;
		this.amount_unit = amount_unit;
		this.name = name;
		
	}
}
