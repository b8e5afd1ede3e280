/*
 * Turns six string fields into one entry, parsing the recipe id to an int and the image id to a
 * long while keeping the rest as strings.
 */
package de.jaldezo.kochrezepte;

public class ClsBlackListEntry {
	int recipeID;
	String resetDate;
	long imageID;
	String resetComment;
	String resetAll;
	String updateItem;
	
	public ClsBlackListEntry(String recipeid_str, String resetdate_str, String imageid_str,
			String resetcomment_str, String resetall_str, String updateitem_str) {
		// Both numeric parses throw NumberFormatException on non-numeric input, and no entry is
		// built in that case.
		recipeID = Integer.parseInt(recipeid_str);
		resetDate = resetdate_str;
		imageID = Long.parseLong(imageid_str);
		resetComment = resetcomment_str;
		resetAll = resetall_str;
		updateItem = updateitem_str;
	}
}
