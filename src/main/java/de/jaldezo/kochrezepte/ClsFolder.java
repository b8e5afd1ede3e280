/*
 * Holds one folder's attributes. The constructor receives most numeric and boolean values as
 * strings and parses them on construction.
 */
package de.jaldezo.kochrezepte;

public class ClsFolder {

	public int folderID;
	public String name;
	public String imageurlnotpurchased;
	public String imageurlpurchased;
	public String description;
	public int countryID;
	public int brandingID;
	public int seasonID;
	public Boolean personal;
	public Boolean purchased;
	public String sku_productID;
	public String price;
	public String onlineCreationDate;
	public int gerichtID;
	public int orderID;
	public Boolean enabled;
	
	/**
	 * The country, branding, season and gericht ids go through Integer.parseInt and throw
	 * NumberFormatException on non-numeric text, which is why the adapter's placeholder passes
	 * "0". The enabled flag is true only for "true" in any case; everything else gives false. The
	 * personal and purchased flags are kept as given.
	 */
	public ClsFolder(int folderID_int,String name_str,String imageurlnotpurchased_str,String imageurlpurchased_str,String countryid_str,
			String brandingid_str,String seasonid_str,Boolean personal_bool,Boolean purchased_bool,String sku_productid_str,
			String price_str,String onlinecreationdate_str,String gerichtid_str,int order_id,String enabled_str,String description_str) {
		folderID = folderID_int;
		name = name_str;
		imageurlnotpurchased = imageurlnotpurchased_str;
		imageurlpurchased = imageurlpurchased_str;
		countryID = Integer.parseInt(countryid_str);
		brandingID = Integer.parseInt(brandingid_str);
		seasonID = Integer.parseInt(seasonid_str);
		personal = personal_bool;
		purchased = purchased_bool;
		sku_productID = sku_productid_str;
		price = price_str;
		onlineCreationDate = onlinecreationdate_str;
		gerichtID = Integer.parseInt(gerichtid_str);
		orderID = order_id;
		enabled = Boolean.parseBoolean(enabled_str);
		description = description_str;
	}
	
}
