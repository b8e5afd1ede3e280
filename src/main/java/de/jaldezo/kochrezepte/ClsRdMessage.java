/*
 * Holds one message with its date range and its content blocks, and picks display parts out of
 * those blocks by type code. Dates arrive as text and are parsed in the constructor. The getters
 * scan messageBlocks in list order and return the first match, or an empty string when the list is
 * null, empty or has no match.
 */
package de.jaldezo.kochrezepte;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ClsRdMessage {
	
	public int id;
	public String name;
	public Date createdDate;
	public Boolean isPublished;
	public Date validFrom;
	public Date validUntil;	
	public int start_Message_ContentBlock_Id;
	public Boolean isRead;
	
    public ArrayList<ClsRdMessageBlock> messageBlocks;

	
	public ClsRdMessage(int id, String name, String createdDate, Boolean isPublished, String validFrom, String validUntil, int start_Message_ContentBlock_Id, Boolean isRead){
		this.id = id;
		this.name = name;
	    this.isPublished = isPublished;
	    this.start_Message_ContentBlock_Id = start_Message_ContentBlock_Id;
	    this.isRead = isRead;
	    
	    // Expects milliseconds and a numeric zone offset. A parse failure is swallowed and
	    // createdDate stays null.
	    SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
		try {
			this.createdDate = input.parse(createdDate);
		} catch (ParseException e) {}
		
	    SimpleDateFormat input2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
		try {
			// Both dates share one try, so if validFrom fails, validUntil is not parsed either and
			// both remain null.
			this.validFrom = input2.parse(validFrom);
			this.validUntil = input2.parse(validUntil);
		} catch (ParseException e) {}
	    
	}
	

	@Override
	public String toString() {
		return name;
	}

	
	public String GetFirstHeadline() {
		if (messageBlocks != null && messageBlocks.size() > 0)
			for (int i = 0; i < messageBlocks.size(); i++)
				if (messageBlocks.get(i).typeCode == 1)
					return messageBlocks.get(i).messageText;
		return "";
	}

	public String GetFirstImageUrl() {
		if (messageBlocks != null && messageBlocks.size() > 0)
			for (int i = 0; i < messageBlocks.size(); i++)
				if (messageBlocks.get(i).typeCode == 3)
					return messageBlocks.get(i).imageUrl;
		return "";
	}
	
	public String GetFirstParagraphOfFirstTextBlock() {
		if (messageBlocks != null && messageBlocks.size() > 0)
			for (int i = 0; i < messageBlocks.size(); i++)
				if (messageBlocks.get(i).typeCode == 2)
					return GetFirstParagraph(messageBlocks.get(i).messageText);
		return "";
	}
	
	/**
	 * Cuts at the first newline only when it lies past index 0. "Eins\nZwei" gives "Eins", while
	 * "\nZwei", text without a newline, empty text and null come back unchanged.
	 */
	private String GetFirstParagraph(String text){
		if (text != null && text.length() > 0)
			if (text.indexOf("\n") > 0)
				return text.substring(0,text.indexOf("\n"));
		return text;
	}
	
	
}
