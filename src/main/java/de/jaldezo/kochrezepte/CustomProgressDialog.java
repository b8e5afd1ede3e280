/*
 * A progress dialog that the user can't cancel, with a spinning animated drawable, a white window
 * background and the given message followed on a new line by a waiting indicator string; a
 * breadcrumb is logged each time it is created.
 */
package de.jaldezo.kochrezepte;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.WindowManager;

import com.splunk.mint.Mint;

public class CustomProgressDialog extends ProgressDialog {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Mint.leaveBreadcrumb("CustomProgressDialog");
		// reset dim amount
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// This changes only the local params object; it reaches the window through the
		// setAttributes call at the end.
		lp.dimAmount = 0.9f;
		// set background drawable
		getWindow().setBackgroundDrawableResource(android.R.color.white);
		// remove dim behind
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// apply
		getWindow().setAttributes(lp);
	}
	
	public CustomProgressDialog(final Context context, String message) {
		super(context);
		Resources res = context.getResources();
		setIndeterminate(true);
		setMessage(message + System.getProperty("line.separator") + res.getString(R.string.waiting_indicator));
		Drawable drawable = res.getDrawable(R.drawable.anim_2);
		setIndeterminateDrawable(drawable);
		// With cancelable set to false, back presses and outside taps don't close the dialog; the
		// code must dismiss it.
		setCancelable(false);
	}
}
