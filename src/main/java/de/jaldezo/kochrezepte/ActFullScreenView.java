/*
 * Lets the user swipe through every image of one recipe in a ViewPager, starting at the image that
 * was tapped. The recipe id and start position come from the intent. The images are loaded from
 * the local database by the recipe id, passed as a string.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import com.splunk.mint.Mint;

public class ActFullScreenView extends Activity {

	private UtilFullScreenImage utils;
	private ArrayAdapterFullScreenImage adapter;
	private ViewPager viewPager;
	public Dialog mDialogAA;
	private DB mDB;
	public int mRecipeId;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen_view);
		viewPager = (ViewPager) findViewById(R.id.pager);
		
		mDB = new DB(this);
		utils = new UtilFullScreenImage(getApplicationContext());

		//Get the active image position and the recipe from the intent.
		Intent i = getIntent();
		// Missing extras default to 0, so the pager opens at the first image and recipe 0 is
		// queried.
		int position = i.getIntExtra("position", 0);
		mRecipeId = i.getIntExtra("recipeID", 0);
		long imageId = i.getLongExtra("imageID", 0);
		//Load all images of the recipe for swiping
		ArrayList<ClsRecipeImage> arRecipeImages = mDB.LoadRecipeImages(mRecipeId+"");
		
		adapter = new ArrayAdapterFullScreenImage(ActFullScreenView.this,
				arRecipeImages);

		viewPager.setAdapter(adapter);
		// displaying selected image first
		viewPager.setCurrentItem(position);
	}
	
	@Override
	public void onDestroy() {
		// A dialog still open is dismissed first; any error while dismissing it is only logged.
		try{
			if(mDialogAA != null){
				mDialogAA.dismiss();
		}
		} catch (Exception e){
			Mint.logException(e);
		}
		super.onDestroy();
	}
	
}
