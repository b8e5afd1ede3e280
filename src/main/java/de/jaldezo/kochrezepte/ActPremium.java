/*
 * Presents the premium subscription offer. At creation it asks the local database whether a
 * subscription is active. If one is active, it shows the subscription notice and hides the offer.
 * If not, it sets up in-app billing and makes a tap on the main content start a subscription
 * purchase. The purchase listener reports the outcome to tracking and shows a toast. On success it
 * opens the folders screen; on failure it reopens this screen. Billing activity results go to the
 * helper first, through onActivityResult.
 */
package de.jaldezo.kochrezepte;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

public class ActPremium extends CustomActionBarActivity {

	LinearLayout mRelMain;
	TextView mSubscription;
	private IabHelper mHelper;
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
	TextView mAddSubscription;
	TextView mTxtInfoClick;
	TextView mTxtxInfoSubscriptiom;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DB mDb = new DB(getApplicationContext());
		// This one check, made at creation, decides which half of the screen is set up.
		boolean blnHasSubscription  = mDb.hasActiveSubscription();
		
		mRelMain = (LinearLayout) findViewById(R.id.llmaincontent);
		
		mSubscription = (TextView) findViewById(R.id.hassubscription);
		mAddSubscription = (TextView) findViewById(R.id.textview_addsubscription);
		mTxtInfoClick = (TextView) findViewById(R.id.txtClickMain);
		mTxtxInfoSubscriptiom = (TextView) findViewById(R.id.txtClickSubscription);
		
		// The teaser string is rendered as HTML, so its markup shows as formatting.
		mTxtxInfoSubscriptiom
		.setText(Html.fromHtml(getResources().getString(R.string.premiumteaserfyber)));

		if (blnHasSubscription){
			mSubscription.setVisibility(View.VISIBLE);
			mAddSubscription.setVisibility(View.GONE);
			
		} else{
					
		// Set up in-app billing
	      try{
				// The billing helper exists only when there is no active subscription; setup
				// failures are only logged.
				mHelper = new IabHelper(this,
			                 ((GlobalApplicationState) this.getApplicationContext())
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
	      
	      mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result, Purchase purchase)
				{
					// A failure is tracked as "Purchase aborted" with the result text, and an
					// error toast is shown. The screen is then restarted with
					// FLAG_ACTIVITY_CLEAR_TOP, which finishes the activities above an existing
					// ActPremium in the back stack.
					if (result.isFailure()) {
						// Handle error
						((GlobalApplicationState) ActPremium.this.getApplicationContext()).doTracking(
								
								ActPremium.this.getResources().getString(R.string.track_folders),
								 ("Purchase aborted"), result.toString());
			    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.payment_error),
					                Toast.LENGTH_LONG).show();
			    		//restart this screen
			    		Intent intent = new Intent(getApplicationContext(), ActPremium.class);
						// Clear the activities above the target
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
						startActivity(intent);
						
						return;
					}else{
						((GlobalApplicationState) ActPremium.this.getApplication()).doAdjustTracking(false);
						((GlobalApplicationState) ActPremium.this.getApplicationContext()).doTracking(
								ActPremium.this.getResources().getString(R.string.track_folders),
								 ("Purchase successful"), result.toString() + " sku: "
										 + (purchase != null ? purchase.getSku() : null));
			    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.payment_success),
					                Toast.LENGTH_LONG).show();
			    		
						Intent intent = new Intent(getApplicationContext(), ActFolders.class);
						// Clear the activities above the target
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
						startActivity(intent);
					}
					
				}
			};
			
			// A tap anywhere on the main layout launches the purchase of SKU "0_abonnement" as a
			// "subs" item, with request code 0 and an empty developer payload. The result arrives
			// through onActivityResult and then mPurchaseFinishedListener.
			mRelMain.setOnClickListener(new View.OnClickListener() {
				 
				@Override
				public void onClick(View v) {
					
					 //send a purchase Action
					mHelper.launchPurchaseFlow(ActPremium.this,
			        		  "0_abonnement", "subs", 0,
			        		   mPurchaseFinishedListener, "");
				}	
			});
		
		}
	}
	
	@Override
	protected int getDrawerLayoutResourceId() {
		return R.id.drawer_layoutlogin;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_premium;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // The helper gets the first chance at each result; anything it does not handle goes to the
       // default handling.
       if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {   
           super.onActivityResult(requestCode, resultCode, data);

       }
   }
	
}
