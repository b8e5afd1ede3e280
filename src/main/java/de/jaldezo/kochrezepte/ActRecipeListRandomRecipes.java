/*
 * Loads a list of recipes from a SOAP web service on a background task and shows them in a list.
 * Tapping a row opens the recipe detail screen, and the whole list is passed along. onCreate
 * checks the network, starts the task and sets up the billing helper. The task fills
 * recipeListItems and mWebServiceCallSuccessful off the UI thread through getLoadRandomRecipeList.
 * fillList then reads both on the UI thread to pick one of three outcomes: a list, an empty-list
 * message or a retry dialog. The same onCreate wires the two "new recipe" views: users without a
 * stored user ID are sent to login first, the others straight to the recipe editor.
 */
package de.jaldezo.kochrezepte;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class ActRecipeListRandomRecipes extends CustomActionBarActivity{

    /**
     * Replaced wholesale by getLoadRandomRecipeList on the background thread and read by fillList
     * in onPostExecute, so it is only read after the load has finished.
     */
    private ArrayList<ClsRandomRecipeListItem>     recipeListItems  = new ArrayList<ClsRandomRecipeListItem>();
    /**
     * Static, so the list view and its adapter are shared by every instance of this activity;
     * fillList replaces the adapter on each load and the row click handler reads its values.
     */
    private static  ListView               mListview;
    private static ArrayAdapterRandomRecipe mAdapter;
    /**
     * Set true only when the response contains a NewDataSet or cache section; fillList uses it to
     * tell an empty result (message) from a failed call (retry dialog).
     */
    private Boolean         mWebServiceCallSuccessful = false; 
    /**
     * Never changes in this class, so onPreExecute always shows the progress dialog; it is passed
     * to the loader as a string.
     */
    private int             mActResultSet = 0;
    /**
     * Page size passed to the loader as a string: 50 by default, raised to 100 in onCreate on
     * devices reporting more than 80.0 memory.
     */
    private int             mMaxResults = 50;
    /**
     * Holds whichever dialog is on screen, either the progress dialog or the network-error alert,
     * so that onDestroy can dismiss it.
     */
    private Dialog          mDialog;
    private AsyncCallWSRandomRecipes mTask;
    private DB              mDB;
    private Intent          mIntent;
    /**
     * Zero means not yet known; it is filled once from the first response whose summary record
     * carries a non-empty CompleteResultCount.
     */
    private int             mCompleteResultCount = 0;
    public Dialog           mDialogAA;
    private IabHelper      mHelper;

    /**
     * The load is cancelled, so its result opens no dialog on the gone window. Dismiss failures
     * are logged and swallowed so that super.onDestroy always runs.
     */
    @Override
    public void onDestroy(){
        try{
            if (mTask != null){
                mTask.cancel(false);
            }
            if (mDialog != null){
                mDialog.dismiss();
            }
            if (mDialogAA != null){
                mDialogAA.dismiss();
            }
        }catch(Exception ex){
           Mint.logException(ex);
        }
        super.onDestroy();
    } 

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onResume() {
       super.onResume();
    }
    
    @Override
    protected void onPause(){
        super.onPause();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Below API 17 the portrait lock is reapplied after every configuration change, matching
    	// what onCreate does.
    	if (Build.VERSION.SDK_INT < 17 ){
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}	
    }	 	
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        
        // The load task and the billing helper are only created when a connection exists;
        // otherwise mTask and mHelper stay null, while the views and listeners below are still set
        // up.
        if (UtilWS.isConnctd(getApplication(), getResources().getString(R.string.no_network_available) )){
            // An AsyncTask runs at most once, so each load needs a new instance; keeping it in
            // mTask lets onDestroy cancel it.
            mTask = new AsyncCallWSRandomRecipes();
            mTask.execute();
            setTitle(getResources().getString(R.string.recipe_of_the_day));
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
        }
        
        mDB = new DB(this);
        ImageView imgViewVisited = (ImageView) findViewById(R.id.imgviewvisited);
        TextView textVisited = (TextView) findViewById(R.id.textvisited);

        // A user counts as not logged in when no record exists or the ID is "0" or empty. The
        // create-recipe taps then go to login with _showNewRecipeUpload set; otherwise they go
        // straight to the editor with recipe ID 0.
        ClsUserInfo clsUserInfo = new DB(getBaseContext()).loadUserData();
        if (clsUserInfo == null || clsUserInfo.userID.equals("0") || clsUserInfo.userID.equals("")){
            imgViewVisited.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((GlobalApplicationState) getApplication()).doTracking( "Drawer", "Click", "Neues Rezept erstellen");               
                    Intent intent = new Intent(getApplicationContext(), ActLogin.class);
                    intent.putExtra("ActLogin", true);
                    Bundle mBundle = new Bundle();
                    mBundle.putBoolean("_showNewRecipeUpload", true);  
                    intent.putExtras(mBundle);
                    // With CLEAR_TOP, an existing login activity in the task is brought forward
                    // and the activities above it are closed, instead of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);  
                }
            });
            textVisited.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((GlobalApplicationState) getApplication()).doTracking( "Drawer", "Click", "Neues Rezept erstellen");               
                    Intent intent = new Intent(getApplicationContext(), ActLogin.class);
                    intent.putExtra("ActLogin", true);
                    Bundle mBundle = new Bundle();
                    mBundle.putBoolean("_showNewRecipeUpload", true);  
                    intent.putExtras(mBundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);  
                }
            });
        } else{
            imgViewVisited.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((GlobalApplicationState) getApplication()).doTracking( "Drawer", "Click", "Neues Rezept erstellen");               
                    Intent intent = new Intent(getApplicationContext(), ActRecipeCreateAndEdit.class);
                    intent.putExtra("_recipeID", 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);  
                }
            });
            textVisited.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((GlobalApplicationState) getApplication()).doTracking( "Drawer", "Click", "Neues Rezept erstellen");               
                    Intent intent = new Intent(getApplicationContext(), ActRecipeCreateAndEdit.class);
                    intent.putExtra("_recipeID", 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);  
                }
            });
        }
        
        if (Build.VERSION.SDK_INT < 17 ){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }          
        
        Mint.leaveBreadcrumb("ActRecipeList");       
        
        // Raises the page size from 50 to 100 only above 80.0; a value of exactly 80.0 keeps 50.
        if(((GlobalApplicationState)getApplicationContext()).getDeviceMemory() > 80.0 ){
            mMaxResults = 100;
        } 
        
        mIntent = getIntent();
        
        mListview = (ListView) findViewById(R.id.listview);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick (AdapterView<?> parent, View view, int position, long id){
                // An empty adapter turns a tap into a reload: the original intent is started again
                // and this instance finishes. Execution still continues into the detail launch
                // below.
                if(mAdapter.values.size() == 0){
                    try{
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mIntent);
                        finish(); 
                    }catch(Exception ex){
                        Mint.logException(ex);   
                    }                        
                }
                try{
                    ((GlobalApplicationState)getApplicationContext()).doTracking(getResources().getString(R.string.track_listview_recipes), getResources().getString(R.string.click), "RecipeID: " + ((RelativeLayout) view).getId());
                    startActivity(new Intent(ActRecipeListRandomRecipes.this, ActRecipeDetail.class)
                        .putExtra("_recipeId", ((RelativeLayout) view).getId())
                        .putParcelableArrayListExtra("_recipeListItems", mAdapter.values)
                        .putExtra("listTitle", getTitle())
                        );
                }catch(Exception ex){
                    Mint.logException(ex);
                }
            }
        });
        
        int memClass = (int)(Runtime.getRuntime().maxMemory() / 1024) / 6;
        ((GlobalApplicationState)getApplication()).doTrackingScreen(getResources().getString(R.string.track_listview_recipes));
    }
    
    private class AsyncCallWSRandomRecipes extends AsyncTask<String, Void, Void>{
        /**
         * Built when the task is constructed on the UI thread, so the dialog exists before
         * onPreExecute shows it.
         */
        CustomProgressDialog dialog = new CustomProgressDialog(ActRecipeListRandomRecipes.this, getResources().getString(R.string.recipelist_load));         
        @Override     
        protected Void doInBackground(String... params) { 
            // Runs the network call off the UI thread; results go into fields rather than the
            // return value, and fillList picks them up afterwards.
            getLoadRandomRecipeList("" + mMaxResults, ""+mActResultSet);
            return null;
        } 
        @Override
        protected void onPostExecute(Void result){
            // Dismissal is guarded and any failure is only logged, so fillList still runs.
            if (dialog.isShowing()) {
                try{
                    dialog.dismiss();
                }catch(Exception ex){
                    Mint.logException(ex);
                }
            }
            // Runs on the UI thread after the background load, which is why the adapter and views
            // are only touched here.
            fillList();
        } 
        @Override
        protected void onPreExecute() { 
            // The progress dialog is only shown for the first result set (index 0).
            if (mActResultSet == 0){
                dialog.show();
                mDialog = dialog;
            }                
        }
    }  
    
    private void fillList(){
        // A new adapter is built from the current recipeListItems and the billing helper, which
        // can be null when offline.
        mAdapter = new ArrayAdapterRandomRecipe(this, recipeListItems, mHelper);
        TextView textView = (TextView) findViewById(R.id.textViewNoResults);
        // Three outcomes follow. An empty result from a successful call shows the empty-list text.
        // A failed call or null response shows blank text plus a retry alert. Any items hide the
        // text and attach the adapter, so the list view only gets an adapter when there is
        // something to show.
        if(mAdapter.getCount() == 0){
            if (mWebServiceCallSuccessful){
                textView.setText(getResources().getString(R.string.recipelist_empty));
                textView.setVisibility(View.VISIBLE);
            }else{
                textView.setText("");
                textView.setVisibility(View.VISIBLE);
                AlertDialog alertDialog;    
                //display alert dialog     
                 AlertDialog.Builder builder = new AlertDialog.Builder(this);
                 builder.setTitle(getResources().getString(R.string.network_problems));
                 builder.setMessage(getResources().getString(R.string.no_network_available));
                 // Not cancelable, so the user must pick either retry or homepage to leave the
                 // alert.
                 builder.setCancelable(false);
                 builder.setPositiveButton(getResources().getString(R.string.retry),
                         new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int id) {
                                     // Retry starts this activity again from its original intent
                                     // with CLEAR_TOP, which triggers a fresh load in onCreate.
                                     mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                     startActivity(mIntent);
                                 }                                
                             });                    
                 builder.setNegativeButton(getResources().getString(R.string.homepage),
                         new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 Intent intent = new Intent(getApplicationContext(), ActMain.class);
                                 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                 startActivity(intent);
                             }
                         });
                 alertDialog = builder.create();
                 alertDialog.show();
                 // Stored so that onDestroy dismisses the alert if the activity goes away while it
                 // is showing.
                 mDialog = alertDialog;
            }   
        }else{
            textView.setText("");
            textView.setVisibility(View.GONE);
            mListview.setAdapter(mAdapter);
        }        
    }

    public void getLoadRandomRecipeList(final String MaxResults, String ActResultSet){ 
        
        ArrayList<ClsSimpleSoapParameter> parameters = new ArrayList<ClsSimpleSoapParameter>();
        
        // Calls the service with an empty parameter list and the stored login credentials; a null
        // result leaves mWebServiceCallSuccessful false and recipeListItems unchanged.
        SoapObject soap = UtilWS.callWS("LoadRandomRecipeArchiveLastMonth", parameters, false, 0, null ,new DB(this).LoadLoginCredentials());
        if (soap != null){
        // The payload sits under diffgram; the code then descends into NewDataSet and, if present,
        // further into cache.
        SoapObject soap2 = (SoapObject)soap.getProperty("diffgram");
            if(soap2.hasProperty("NewDataSet") || soap2.hasProperty("cache")){
                mWebServiceCallSuccessful = true;
                if(soap2.hasProperty("NewDataSet")){
                    soap2 = (SoapObject)soap2.getProperty("NewDataSet");
                }
                if(soap2.hasProperty("cache")){
                    soap2 = (SoapObject)soap2.getProperty("cache");
                } 
                // The last child is a summary record rather than a recipe, so only count minus one
                // items are read. For example, 51 children give recipes at indexes 0 to 49 and the
                // summary at index 50.
                int listCount = soap2.getPropertyCount()-1; 
                SoapObject soap2_0 = (SoapObject)soap2.getProperty(listCount); 
                // The total is parsed only while still 0, so later loads keep the first value.
                if (mCompleteResultCount == 0){
                    if ( soap2_0.hasProperty("CompleteResultCount") && !"".equals(soap2_0.getPropertyAsString("CompleteResultCount"))){
                        mCompleteResultCount = Integer.parseInt(soap2_0.getPropertyAsString("CompleteResultCount"));                        
                    }
                } 

                // A new list replaces the previous one, so each load shows only the latest page
                // and never appends.
                recipeListItems = new ArrayList<ClsRandomRecipeListItem>(listCount);
                for (int i = 0; i < listCount; i++){
                    SoapObject soap2_1 = (SoapObject)soap2.getProperty(i);
                    recipeListItems.add(
                               new ClsRandomRecipeListItem( soap2_1.getAttributeAsString("id")
                                                          , soap2_1.getAttributeAsString("rowOrder")
                                                          , soap2_1.getPropertyAsString("RecipeID")
                                                          , soap2_1.getPropertyAsString("ArchiveDate")
                                                          , soap2_1.getPropertyAsString("Name")
                                                          , UtilWS.getImageUrlFromMediaID((soap2_1.hasProperty("Media_ID")?soap2_1.getPropertyAsString("Media_ID") : ""), "3", false)
                                                          )
                                               );
                }    
            }     
        }
    }
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets the result first; only results it does not handle reach the
        // superclass.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) { 
            super.onActivityResult(requestCode, resultCode, data);
        }
    }      

    @Override
    protected int getDrawerLayoutResourceId() {
        // Tells the base activity which drawer layout to use inside the content layout below.
        return R.id.drawer_layout_list;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_listviewexampleactivity;
    }
}
