/*
 * Holds the data for one list entry: an icon resource, a label, a tracking string, the Intent to
 * launch and a background style.
 */
package de.jaldezo.kochrezepte;

import android.content.Intent;

public class ClsDrawerItem {
	public Intent intent;	
	public int icon;		//resource icon
	public int backgroundStyle;
	public String title;	//label
	public String tracking;
	
	/**
	 * Leaves every field at its default (null or 0).
	 */
	public ClsDrawerItem() {
		super();
	}

	public ClsDrawerItem(int icon, String title, String tracking, Intent intent, int backgroundStyle) {
		this.icon = icon;
		this.title = title;
		this.tracking = tracking;
		this.intent = intent;
		this.backgroundStyle = backgroundStyle;
		
		
	}


}
