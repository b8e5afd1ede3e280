/*
 * Holds one unit record with its group and sort order. toString yields only the unit text.
 */
package de.jaldezo.kochrezepte;

public class ClsIngredientUnit {
	public int unitid;
	public String unit;
	public String description;
	public int groupid;
	public String groupname;
	public int orderID;
	
	public ClsIngredientUnit(int unitid, String unit,String description,int groupid,String groupname,int orderid) {
		this.unitid = unitid;
		this.unit = unit;
		this.description = description;
		this.groupid = groupid;
		this.groupname = groupname;
		this.orderID = orderid;
		
	}
	
	@Override
    public String toString() {
		// Returns only the unit, so list and spinner adapters that render items with toString
		// display just the unit text.
		return unit;
    }
}
