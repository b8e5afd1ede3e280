/*
 * Shows a preview dialog for a purchasable recipe folder and sells it through in-app billing.
 * onCreate loads the folder named by the "folderID" extra and sizes the window. When a network
 * connection exists, it starts AsyncCallWS, whose background step fetches up to 12 preview image
 * URLs for the folder's filters; it also sets up IabHelper and wires the purchase buttons. The
 * background step writes mImgUrls and mWSCallSuccessful, and callFinished reads them on the UI
 * thread only after onPostExecute. Purchase results come back through onActivityResult into
 * mHelper, which calls mPurchaseFinishedListener.
 */
package de.jaldezo.kochrezepte;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class ActPreviewPurchaseFolder extends Activity {
	
	private DB mDB;
	private int mFolderID;
	private ClsFolder mFolder;
	private Intent mIntent;
	private Dialog mDialog;
	private String[] mImgUrls;
	private Boolean mWSCallSuccessful;
	private RelativeLayout mRootLayout;

	IabHelper mHelper;
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Below API 17 the screen is held in portrait on every configuration change, matching the
	    // lock set in onCreate.
	    if (Build.VERSION.SDK_INT < 17) {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    if (Build.VERSION.SDK_INT < 17) {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }    
	    Mint.leaveBreadcrumb("ActPreviewPurchaseFolder");
	    setContentView(R.layout.activity_preview_purchase_folder);
	    
	    mDB = new DB(this);
	    mIntent = getIntent();
	    mFolderID = mIntent.getIntExtra("folderID", 0);
	    mFolder = mDB.LoadFolder(mFolderID);    
        
        // The dialog window becomes 90% of the display in both directions, e.g. a 1080x1920
        // display gives 972x1728.
        Display display = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int maxWidth = display.getWidth();
        int maxHeight = (int)(display.getHeight() * 0.9f);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = maxHeight;
        params.width = (int) (maxWidth * 0.9f);

        getWindow().setAttributes(params);
        
        Button purchaseButton = (Button)findViewById(R.id.button_purchase_folder);
        Button purchaseSubscriptionButton = (Button)findViewById(R.id.button_purchase_subscription);
        
        TextView textViewHeadline = (TextView)findViewById(R.id.preview_textview_headline);
        textViewHeadline.setText(mFolder.name);
        
        TextView textViewDesc = (TextView)findViewById(R.id.preview_textview_description);
        // An empty description falls back to the buy_now string, so the text view is never left
        // blank.
        if (mFolder.description.length() > 0) {
        	textViewDesc.setText(mFolder.description);
        } else {
        	textViewDesc.setText(getResources().getString(R.string.buy_now));
        }
        
        // Reset before the task starts; callFinished fills the grid only once the background call
        // sets this to true.
        mWSCallSuccessful = false;
        if(UtilWS.isConnctd(ActPreviewPurchaseFolder.this, "")){
	    	AsyncCallWS task = new AsyncCallWS();
	    	task.execute();
	    	
	        try {
	            mHelper = new IabHelper(this, ((GlobalApplicationState)getApplicationContext()).getGPK());
	            
	            // Setup finishes asynchronously and a failure is only logged, so the buttons stay
	            // wired even if billing is unavailable.
	            mHelper.startSetup(new
	        	        IabHelper.OnIabSetupFinishedListener() {
	        	            public void onIabSetupFinished(IabResult result)
	        	            {
	        	                if (!result.isSuccess()) {
	        	                    Mint.logEvent("Problem setting up In-app Billing: " + result, MintLogLevel.Error);
	        	                }
	        	            }
	        	        });
	        } catch (Exception e) {
	    		Mint.logException(e);
		    }
	        
	        mPurchaseFinishedListener
		        = new IabHelper.OnIabPurchaseFinishedListener() {
	        	public void onIabPurchaseFinished(IabResult result, 
					                              Purchase purchase) 
				{
					
					// Success and failure both toast and return to ActFolders with CLEAR_TOP. Only
					// the success branch records adjust tracking and the SKU, with an empty SKU
					// when purchase is null.
					if (result.isFailure()) {
						((GlobalApplicationState)getApplicationContext()).doTracking(getResources().getString(R.string.track_folders), "Purchase aborted", result.toString());
						
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.payment_error), Toast.LENGTH_LONG).show();
						Intent intent = new Intent(getApplicationContext(), ActFolders.class);
	    		    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				startActivity(intent);
	    				
						return;
					} else {
						((GlobalApplicationState)getApplication()).doAdjustTracking(false);
						((GlobalApplicationState)getApplicationContext()).doTracking(getResources().getString(R.string.track_folders), "Purchase successful", result.toString()+" sku: "+(purchase != null ? purchase.getSku() : ""));
						
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.payment_success), Toast.LENGTH_LONG).show();
						Intent intent = new Intent(getApplicationContext(), ActFolders.class);
	    		    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				startActivity(intent);
					}
				}
			};        
	        
	        purchaseButton.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					// mFolderID doubles as the request code, which handleActivityResult later
					// receives in onActivityResult.
					mHelper.launchPurchaseFlow(ActPreviewPurchaseFolder.this, mFolder.sku_productID,
							mFolderID, mPurchaseFinishedListener, "");
				}
			});
	        
	        purchaseSubscriptionButton.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					
					// The subscription uses a fixed SKU with the "subs" item type and request code
					// 0, independent of the shown folder.
					mHelper.launchPurchaseFlow(ActPreviewPurchaseFolder.this, "0_abonnement",
							"subs", 0, mPurchaseFinishedListener, "");
				}
			});
        } else {
        	// Offline, no task or billing setup runs; tapping the error text logs a click and goes
        	// back to ActFolders.
        	purchaseButton.setVisibility(View.GONE);
        	TextView textViewNetworkError = (TextView)findViewById(R.id.textViewNoNetworkConnection);
        	textViewNetworkError.setText(getApplicationContext().getResources().getString(R.string.folder_items_display_network_error));
            textViewNetworkError.setVisibility(View.VISIBLE);
            textViewNetworkError.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					GlobalApplicationState globalTracker = ((GlobalApplicationState)getApplication());
					globalTracker.doTracking(getApplication().getResources().getString(R.string.track_main), "Click", "Neu versuchen");
					Intent intent = new Intent(getApplicationContext(), ActFolders.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        startActivity(intent);
				}
			});
        }
      
        ((GlobalApplicationState)getApplication()).doTrackingScreen("Kaufsammlungs Vorschau: " + mFolder.name);
	}
	
	/**
	 * Dismisses the progress dialog published by onPreExecute so it does not remain attached to a
	 * destroyed activity; any failure is logged.
	 */
	@Override
    public void onDestroy() {
        try {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        } catch (Exception e) {
            Mint.logException(e);
        }	
        super.onDestroy();
    }
	
	/**
	 * Runs on the AsyncTask's background thread and reloads the folder from the database rather
	 * than using mFolder. Its outcome is reported only through mImgUrls and mWSCallSuccessful.
	 */
	@SuppressLint("NewApi")
	private void getAdvancedSearchForRecipesContent() {
    	ClsFolder f = mDB.LoadFolder(mFolderID);
    	try {
    		ArrayList<PropertyInfo> props = new ArrayList<PropertyInfo>();
        	    	
        	PropertyInfo service1 = new PropertyInfo();
        	service1.setName("pageSize");
        	service1.setValue("12");
        	service1.setType(int.class);
        	props.add(service1);
        	
        	PropertyInfo service0 = new PropertyInfo();
        	service0.setName("pageIndex");
        	service0.setValue("0");
        	service0.setType(int.class);
        	props.add(service0);
        	
        	PropertyInfo service2 = new PropertyInfo();
        	service2.setName("keyword");
        	service2.setValue("");
        	service2.setType(String.class);
        	props.add(service2);
        	
        	PropertyInfo service3 = new PropertyInfo();
        	service3.setName("includedIngredients");
        	service3.setValue("");
        	service3.setType(String.class);
        	props.add(service3);
        	
        	PropertyInfo service4 = new PropertyInfo();
        	service4.setName("excludedIngredients");
        	service4.setValue("");
        	service4.setType(String.class);
        	props.add(service4);
        	
        	PropertyInfo service5 = new PropertyInfo();
        	service5.setName("gerichtID");
        	// An ID of 0 means "no filter" and is sent as an empty string; otherwise the number is
        	// sent as text, e.g. gerichtID 5 becomes "5".
        	if (f.gerichtID == 0) {
        		service5.setValue("");
        	} else {
        		service5.setValue(""+f.gerichtID);
        	}
        	service5.setType(String.class);
        	props.add(service5);
        	
        	PropertyInfo service6 = new PropertyInfo();
        	service6.setName("seasonID");
        	if (f.seasonID == 0) {
        		service6.setValue("");
        	} else {
        		service6.setValue(""+f.seasonID);
        	}
        	service6.setType(String.class);
        	props.add(service6);
        	
        	PropertyInfo service7 = new PropertyInfo();
        	service7.setName("countryID");
        	if (f.countryID == 0) {
        		service7.setValue("");
        	} else {
        		service7.setValue(""+f.countryID);
        	}
        	service7.setType(String.class);
        	props.add(service7);
        	
        	PropertyInfo service8 = new PropertyInfo();
        	service8.setName("brandingID");
        	if (f.brandingID == 0) {
        		service8.setValue("");
        	} else {
        		service8.setValue(""+f.brandingID);
        	}
        	service8.setType(String.class);
        	props.add(service8);
        	
        	PropertyInfo service9 = new PropertyInfo();
        	service9.setName("mainingredientID");
        	service9.setValue("");
        	service9.setType(String.class);
        	props.add(service9);
        	
    		// A null response, a missing NewDataSet or any exception each leave mWSCallSuccessful
    		// false, so callFinished does nothing.
    		SoapObject soRes = UtilWS.callWS("SearchForRecipesV1", props, false, 0, null, mDB.LoadLoginCredentials());
    		
    		if (soRes != null) {
	        	// If diffgram is absent, the cast or lookup throws, and the catch below records
	        	// the call as failed.
	        	SoapObject diffgram = (SoapObject) soRes.getProperty("diffgram");
	        	
	        	if (diffgram.hasProperty("NewDataSet")) {
	        		SoapObject tablesObj = (SoapObject) diffgram.getProperty("NewDataSet");
	        		// Property 0 is the info row, so the recipe rows are counted without it and
	        		// capped at 12; mImgUrls never has more than 12 entries.
	        		int j = tablesObj.getPropertyCount() - 1;
	        		// Example: 20 properties give j = 19, which is capped to 12, so rows 1..12
	        		// fill indices 0..11. With no properties, j is -1, the array allocation throws
	        		// and the catch marks the call as failed.
	        		if (j > 12) {
	        			j = 12;
	        		}
	        		mImgUrls = new String[j];
	        		
	        		for (int i = 1; (i < (j+1) && i < 13); i++) {
	        			SoapObject table = (SoapObject) tablesObj.getProperty(i);
	                	String mediaID = "";
	                	// Rows without Media_ID still get an entry, built from an empty media ID,
	                	// so the array has no null gaps.
	                	if (table.hasProperty("Media_ID")) {
	                		mediaID = table.getPropertyAsString("Media_ID");
	                	}
	                	
	                	mImgUrls[i-1] = UtilWS.getImageUrlFromMediaID(mediaID, "3", false);
	        		}
	        		
	        		mWSCallSuccessful = true;
	        	} else {
	        		mWSCallSuccessful = false;
	        	}
    		} else {
    			mWSCallSuccessful = false;
    		}
    	} catch (Exception ex) {
    		Mint.logException(ex);
    		mWSCallSuccessful = false;
        }
    }
	
	/**
	 * The dialog is created in the constructor on the UI thread. onPreExecute shows it and
	 * publishes it to mDialog; onPostExecute dismisses it and then calls callFinished.
	 */
	private class AsyncCallWS extends AsyncTask<String, Void, Void> {
		private CustomProgressDialog dialog;
		public AsyncCallWS() {
	    	dialog = new CustomProgressDialog(ActPreviewPurchaseFolder.this, getResources().getString(R.string.folder_loading));
	    }
		
		@Override
	    protected void onPreExecute() {
	    	dialog.show();
	    	mDialog = dialog;
	    }
		
	    @Override
	    protected Void doInBackground(String... params) {
	    	getAdvancedSearchForRecipesContent();
	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void result) {
    		if (dialog.isShowing()){
    	        try{
    	            dialog.dismiss();
    	        }catch(Exception e){
    	            Mint.logException(e);
    	        }
    	    }
    		
	    	callFinished();
	    }
	}
	
	/**
	 * On success the grid shows the preview images, and tapping any image starts the same folder
	 * purchase flow as the purchase button. On failure the grid stays empty.
	 */
	protected void callFinished() {
		if (mWSCallSuccessful) {
    		CustomGridView gv = (CustomGridView)findViewById(R.id.preview_dialog_gridview);	    	    	
        	gv.setAdapter(new ArrayAdapterPreviewPurchaseFolderImage(ActPreviewPurchaseFolder.this, mImgUrls));
        	
        	gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    				mHelper.launchPurchaseFlow(ActPreviewPurchaseFolder.this, mFolder.sku_productID,
    						mFolderID, mPurchaseFinishedListener, "");				
    			}
    		});
    	}
	}
	
	/**
	 * The helper reports whether the request code belonged to its purchase flow; when it did, it
	 * invokes mPurchaseFinishedListener.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Pass on the activity result to the helper for handling
	    if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	        // not handled by the billing helper
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}
}
