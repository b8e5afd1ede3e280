/*
 * Shows a window sized to 90 percent of the screen, where the user picks a folder to save the
 * recipe given by the recipeID extra. The recipe is loaded from the local DB for the title, and
 * the billing helper is set up. displayFolders then builds a grid from the local folders and hands
 * the adapter the helper and the recipe ID. A purchase listener is kept in a field; on both
 * success and failure it restarts this activity with the same recipe ID, so the folder list is
 * rebuilt from the DB. Without an active subscription, only one folder is offered.
 */
package de.jaldezo.kochrezepte;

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
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

public class ActSaveRecipeInFolder extends Activity {
  
    /**
     * The three dialog fields are dismissed in onDestroy whenever they are set.
     */
    private Dialog          mDialog;
    public  Dialog          mDialogAA;
    public  Dialog          mDialogAA2;
    private DB              mDB;
    private int             mRecipeID;
    private ClsRecipe       mRecipe;
    private Intent          mIntent;
    
    //IAP 
    IabHelper mHelper;
    /**
     * Built in onCreate; both outcomes reopen this activity for the same recipe with CLEAR_TOP.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Build.VERSION.SDK_INT < 17 ){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }   
    }    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < 17 ){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } 
        Mint.leaveBreadcrumb("ActSaveRecipeInFolder");
        setContentView(R.layout.activity_save_recipe_in_folder);
        
        Display display = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth(); 
        // Both sides are scaled to 90 percent; for example, a 1080x1920 display gives a 972x1728
        // window.
        int height = (int)(display.getHeight() * 0.9f);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = height;
        params.width  = (int)(width * 0.9f);
        getWindow().setAttributes(params);
        
        mDB = new DB(this);
        
        mIntent   = getIntent();
        // Without the extra the ID is 0; the DB lookup takes the ID as a string, and the title
        // line reads the Name of the loaded recipe.
        mRecipeID = mIntent.getIntExtra("recipeID", 0);
        mRecipe = mDB.LoadRecipe(mRecipeID + ""); 
        TextView textViewRecipeTitle = (TextView) findViewById(R.id.textViewSaveRecipeTitle);
        textViewRecipeTitle.setText(mRecipe.Name + " " + getResources().getString(R.string.save_lowercase));
        TextView textViewSaveRecipeSmall = (TextView) findViewById(R.id.textViewSaveRecipeSmall);
        textViewSaveRecipeSmall.setText(getResources().getString(R.string.folder_choose_or_new));
        
        try{
            // IAP
            mHelper = new IabHelper(this, ((GlobalApplicationState)getApplicationContext()).getGPK());
            mHelper.startSetup(
                    new IabHelper.OnIabSetupFinishedListener() {
                            public void onIabSetupFinished(IabResult result){
                                if (!result.isSuccess()){ 
                                    Mint.logEvent("Problem setting up In-app Billing: " + result, MintLogLevel.Error);
                                }
                            }
                    });
        }catch(Exception ex){
            Mint.logException(ex);
        } 
        
        mPurchaseFinishedListener
           = new IabHelper.OnIabPurchaseFinishedListener(){
             public void onIabPurchaseFinished(IabResult result, Purchase purchase){

                 // On failure the purchase is tracked as aborted, a toast is shown and the
                 // activity is reopened; the return skips the success tracking below.
                 if (result.isFailure()) {
                    // Handle error 
                     ((GlobalApplicationState)getApplicationContext()).doTracking(getResources().getString(R.string.track_folders), "Purchase aborted", result.toString());
                     Toast.makeText(getApplicationContext(), getResources().getString(R.string.payment_error), Toast.LENGTH_LONG).show(); 
                     Intent intent = new Intent(ActSaveRecipeInFolder.this, ActSaveRecipeInFolder.class);
                     intent.putExtra("recipeID", mRecipeID);
                     intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     startActivity(intent);
                     
                    return;
                 }
                 ((GlobalApplicationState)getApplication()).doAdjustTracking(false);
                 ((GlobalApplicationState)getApplicationContext()).doTracking(getResources().getString(R.string.track_folders), "Purchase successful", result.toString() + " sku: " + (purchase != null ? purchase.getSku() : ""));   
                 // After a successful purchase the tracking call records the SKU, or an empty
                 // string when no Purchase object came back.
                 Toast.makeText(getApplicationContext(), getResources().getString(R.string.payment_success), Toast.LENGTH_LONG).show();
                 // Activity neu laden, damit die gekauften Mappen angezeigt werden
                 Intent intent = new Intent(ActSaveRecipeInFolder.this, ActSaveRecipeInFolder.class);
                 intent.putExtra("recipeID", mRecipeID);
                 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                 startActivity(intent);
             }
        };
           
        // Runs on the UI thread directly in onCreate, after the billing helper exists, so the
        // adapter receives it.
        displayFolders();
        ((GlobalApplicationState)getApplication()).doTrackingScreen(getResources().getString(R.string.track_save_recipe_in_folder)); 
        
    }

    @Override
    public void onDestroy(){
        try{
            if (mDialog != null){
                mDialog.dismiss();
            }
            if (mDialogAA != null){
                mDialogAA.dismiss();
            }
            if (mDialogAA2 != null){
                mDialogAA2.dismiss();
            }
        }catch(Exception ex){
           Mint.logException(ex);
        }
        // The billing helper is disposed and cleared after the dialogs are closed and the
        // superclass has run.
        super.onDestroy();
        
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    } 
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data); 
        // Pass on the activity result to the helper for handling 
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) { 
            // not handled by the helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }    

    private void displayFolders(){
        ClsFolder[] folders = mDB.LoadFolders(true, false);
        // Ohne aktives Abo nur die Mappe mit der niedrigsten ID anzeigen
        if (mDB.hasActiveSubscription() == false && folders.length > 1){
            int lowest = 10000;
            for (int i = 0; i < folders.length; i++){
                if (folders[i].folderID < lowest){
                    lowest = folders[i].folderID;
                }
            }
            folders = new ClsFolder[1];
            folders[0] = mDB.LoadFolder(lowest);
        }        
        CustomGridView gridView = (CustomGridView) findViewById(R.id.listViewSaveRecipe);        
 
        // The adapter receives the folders, the billing helper and the recipe ID the grid works
        // with.
        gridView.setAdapter(new ArrayAdapterSaveRecipeInFolder(ActSaveRecipeInFolder.this, folders, mHelper, mRecipeID));
        
    }
    
    private class AsyncCallWS extends AsyncTask<String, Void, Void>{
        CustomProgressDialog dialog = new CustomProgressDialog(ActSaveRecipeInFolder.this, getResources().getString(R.string.folders_loading));  
        @Override     
        protected Void doInBackground(String... params) { 
            displayFolders(); 
            return null;
        } 
        @Override
        protected void onPostExecute(Void result){
            if (dialog.isShowing()) {
                try{
                    dialog.dismiss();
                }catch(Exception ex){
                    Mint.logException(ex);
                }
            }
        } 
        @Override
        protected void onPreExecute() {
            dialog.show();
            // Stored in mDialog so that onDestroy dismisses the progress dialog if the activity
            // ends while it is showing.
            mDialog = dialog;
        }
    }      
}
