/*
 * Plain value object for one content block of a message, with text, image and link parts and the
 * type code that ClsRdMessage filters on.
 */
package de.jaldezo.kochrezepte;

public class ClsRdMessageBlock {
    public int id;
	public int rdMessageID;
	public int typeCode;
    public int orderID;
	public String messageText;
	public String imageUrl;
	public int imageWidth;
	public int imageHeight;
    public String linkUrl;
    public String linkText;

	public ClsRdMessageBlock(int id, int rdMessageID, int typeCode, int orderID, String messageText, String imageUrl, int imageWidth, int imageHeight, String linkUrl, String linkText){
        this.id = id;
        this.rdMessageID = rdMessageID;
        this.typeCode = typeCode;
        this.orderID = orderID;
        this.messageText = messageText;
        this.imageUrl = imageUrl;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.linkUrl = linkUrl;
        this.linkText = linkText;
	}

	/**
	 * Gives zeros and empty strings rather than nulls, so the text, URL and link fields of a
	 * default block are not null until reassigned.
	 */
	public ClsRdMessageBlock() {
		id = 0;
        rdMessageID = 0;
        typeCode = 0;
        orderID = 0;
        messageText = "";
        imageUrl = "";
        imageWidth = 0;
        imageHeight = 0;
        linkUrl = "";
        linkText = "";
	}



}
