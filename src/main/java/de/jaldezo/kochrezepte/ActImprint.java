/*
 * Shows the imprint screen: fixed imprint text, the installed app version, and tappable mail and
 * phone entries. The version name is read from the package manager and prefixed with a label. A
 * tap on the mail entry opens a chooser for a pre-addressed email. A tap on the phone entry opens
 * the dialer with the number taken from the phone view's own text. Each tap is also reported to
 * the app's tracking.
 */
package de.jaldezo.kochrezepte;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.splunk.mint.Mint;

public class ActImprint  extends CustomActionBarActivity {

	/**
	 * Holds the phone view's text, captured in onCreate and read later by the click handler.
	 */
	private String mtelefonNbr = "";
	
	@Override
	protected int getDrawerLayoutResourceId() {
		return R.id.drawer_layoutimprint;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.imprint;
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			if (Build.VERSION.SDK_INT < 17)
			    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    if (Build.VERSION.SDK_INT < 17)
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    	Mint.leaveBreadcrumb("ActImprint");
	    
	    	PackageInfo pInfo;
	    	String strBuildVersionRAW = "";
	    	// If the package cannot be found, the error is logged and the version name stays
	    	// empty.
	    	try {
	            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	            strBuildVersionRAW = pInfo.versionName;
	    	}catch (PackageManager.NameNotFoundException e) {
	    			Mint.logException(e);
	    	}
	    		    	
	    	String strBuildVersion = "";
	    	 // An empty version name leaves the version line blank rather than showing a bare
	    	 // label. Version "2.1" shows the app_version string directly followed by "2.1", with
	    	 // no separator added here.
	    	 if (!strBuildVersionRAW.equals("")){
	    		 strBuildVersion = getResources().getString(R.string.app_version) + strBuildVersionRAW;  	 
	    	 }
	    			 	
	    	TextView txtAppInfo = (TextView)findViewById(R.id.imprintInfo);
			txtAppInfo.setText(getResources().getString(R.string.imprintText));
			
			
			TextView txtVersion = (TextView)findViewById(R.id.appVersion);
			txtVersion.setText(strBuildVersion);
	
					
			//Mail Info
			TextView txtMail = (TextView) findViewById(R.id.mail);
		
			txtMail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MailTo();
					((GlobalApplicationState) getApplication()).doTracking(getResources().getString(R.string.imprint), 
							getResources().getString(R.string.click), 
							getResources().getString(R.string.email));
					
				}
			});
			
			//Phone Info
			TextView txtTel = (TextView) findViewById(R.id.telInfo);
			// The number to dial is whatever text the layout puts into this view.
			mtelefonNbr = txtTel.getText().toString();
			
			txtTel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((GlobalApplicationState) getApplication()).doTracking(getResources().getString(R.string.imprint), 
							getResources().getString(R.string.click), 
							getResources().getString(R.string.phonecall));
					// The text is lowercased and parsed unchanged as the URI for ACTION_DIAL; no
					// scheme is added here.
					String telNumber = mtelefonNbr.toLowerCase();
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(telNumber));
					startActivity(intent);
					
				}
			});	 
			
			((GlobalApplicationState) this.getApplication()).doTrackingScreen(getResources().getString(R.string.track_imprint));
		}
		
		/**
		 * Sends an ACTION_SENDTO intent with a mailto: URI for the address from resources and a
		 * preset subject. It goes through a chooser, so the user picks the mail app.
		 */
		private void MailTo(){
					
		    String strAreg = getResources().getString(R.string.email_jaldezo);
		    
			Intent mail = new Intent(Intent.ACTION_SENDTO,  Uri.fromParts("mailto",strAreg, null));
	        mail.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.subject_email_app));
	      
	        startActivity(Intent.createChooser(mail, getResources().getString(R.string.waiting_indicator)));  
		
		}

}
