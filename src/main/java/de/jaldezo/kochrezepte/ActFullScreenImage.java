/*
 * Displays one image full screen with a caption naming its owner, using the intent extras
 * "ImageUrl" and "UserName". The image is loaded through the application's shared image loader,
 * and a tap on the image closes the activity.
 */
package de.jaldezo.kochrezepte;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.splunk.mint.Mint;

public class ActFullScreenImage extends CustomActionBarActivity {

	@Override
	protected int getDrawerLayoutResourceId() {
		return R.id.drawer_layout_full_image;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.full_image;
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			if (Build.VERSION.SDK_INT < 17)
			    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	    /** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT < 17)
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    Mint.leaveBreadcrumb("ActFullScreenImage");
			Intent i = getIntent();
			String url = i.getStringExtra("ImageUrl");
			String userNick = i.getStringExtra("UserName"); 
			
			// An empty nick or the literal "anyType{}" is replaced by a default owner name from
			// resources. The caption is then the imageowner string, a space and that name.
			if ((userNick.length() == 0)  || (userNick.equals("anyType{}"))){
				userNick = getResources().getString(R.string.imageOwnerNick);
			}
		
			String imageOwnerTXT = getResources().getString(R.string.imageowner) + " " +  userNick;
			ImageView imageView = (ImageView) findViewById(R.id.fullimage); 
			// Makes the image view fill its RelativeLayout parent in both directions.
			imageView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
					LayoutParams.MATCH_PARENT)); 
		
			TextView txtUserName = (TextView) findViewById(R.id.fullimage_text);
				
			txtUserName.setText(imageOwnerTXT);
			// Onclick event to close the full screen image
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();					
					}
				});
				
			
			((GlobalApplicationState) this.getApplication()).getTCImageLoader().display(url, imageView,0,true, false);
				
				// FIT_CENTER scales the image to fit inside the view and keeps its aspect ratio,
				// so the whole image stays visible.
				imageView.setScaleType(ScaleType.FIT_CENTER);
		
		((GlobalApplicationState) this.getApplication()).doTrackingScreen(getResources().getString(R.string.track_full_screen_image));

	}
}
