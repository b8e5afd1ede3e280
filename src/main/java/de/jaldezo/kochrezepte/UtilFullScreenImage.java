package de.jaldezo.kochrezepte;

import android.content.Context;

/**
 * Helper of the full-screen image pager (ActFullScreenView), created with the application context.
 */
public class UtilFullScreenImage {

	private Context mContext;

	public UtilFullScreenImage(Context context) {
		this.mContext = context;
	}
}
