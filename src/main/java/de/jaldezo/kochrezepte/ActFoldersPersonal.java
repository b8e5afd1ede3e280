/*
 * Shows the user's personal folders in a grid, but only when the local database reports an active
 * subscription; otherwise the title and grid stay as the layout defines them. onCreate opens the
 * database, starts in-app billing setup, then fills the grid. The same IabHelper is handed to the
 * grid adapter, so folder items can use billing through it. Billing results come back through
 * onActivityResult, and onDestroy dismisses open dialogs before releasing the helper.
 */
package de.jaldezo.kochrezepte;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

public class ActFoldersPersonal extends CustomActionBarActivity {

	
	
	/**
	 * Adapter behind the grid, built anew on each call of displayPersonalFolders.
	 */
	private ArrayAdapterFolderImage mImgAdapter;
	
	DB mDB;
	private Context mContext;
	private ClsFolder[] mUserFolders;
	private IabHelper mHelper;
	/**
	 * Dialogs still open when the activity ends are dismissed in onDestroy, so their windows are
	 * not left attached to a destroyed activity.
	 */
	public Dialog mDialogAA;
	public Dialog  mDialogAA2;
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_folders_personal;
	}
	
	@Override
	protected int getDrawerLayoutResourceId() { 
		return R.id.drawer_layoutfolderspersonal;
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			// Below API level 17 the screen is held in portrait, and the lock is set again after
			// every configuration change.
			if (Build.VERSION.SDK_INT < 17)
			    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT < 17)
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Mint.leaveBreadcrumb("ActFoldersPersonal");
		mDB = new DB(this);
		mContext = this;
		
		// A failure while building or starting the helper is only logged, and the screen still
		// loads its folders.
		try{
			mHelper = new IabHelper(mContext,
		                 ((GlobalApplicationState) mContext.getApplicationContext())
		                 					.getGPK());
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		         public void onIabSetupFinished(IabResult result) {
		            if (!result.isSuccess()) {
		            	Mint.logEvent("Problem setting up In-app Billing: " + result, MintLogLevel.Error);
		            }
		         }
		      });
		} catch (Exception e){
			Mint.logException(e);
		}
		
		displayPersonalFolders();
		
		((GlobalApplicationState) this.getApplication()).doTrackingScreen(getResources().getString(R.string.track_folders_personal));

		
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // The helper consumes the results of its own purchase flow; only results it does not
       // recognise reach the default handling.
       if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
           super.onActivityResult(requestCode, resultCode, data);

       }
   }
	
	public void displayPersonalFolders(){
		if (mDB.hasActiveSubscription()){
			
			TextView Title = (TextView) findViewById(R.id.title_folders_personal);
			Title.setText(getResources().getString(R.string.my_folders));
			
			CustomGridView gridview;
			gridview = (CustomGridView) findViewById(R.id.gridview_folders_personal);
			
			// Folders come from LoadFolders(true, false), and the billing helper is passed along
			// with them.
			mImgAdapter = new ArrayAdapterFolderImage(this, mDB.LoadFolders(true, false), mHelper, true); 
			
			gridview.setAdapter(mImgAdapter); 
		}
	}
	
	@Override
	public void onDestroy() {
		try{
			if(mDialogAA != null){
				mDialogAA.dismiss();
			}
			if (mDialogAA2 != null){
				mDialogAA2.dismiss();
			}
		} catch (Exception e){
			Mint.logException(e);
		}
		super.onDestroy();
		// The helper is released after the superclass teardown and then set to null, so it is not
		// used again.
		if (mHelper != null) mHelper.dispose();
	    mHelper = null;
	}

	
}
