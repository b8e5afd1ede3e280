/*
 * Shows a list of recipes that are loaded page by page from a SOAP web service, with one
 * background task per load. onCreate picks one of three sources: a view link carrying
 * comma-separated recipe ids, a search intent, or intent extras holding a keyword and filter ids.
 * It then starts the first load or sends the user to ActMain when offline. When that load
 * finishes, fillList builds the adapter. The scroll listener then requests each further page
 * through onLastListItemDisplayed, and extendList appends it. The background loaders and the
 * UI-thread callbacks share recipeListItems, the page index mActResultSet, the result flags and
 * the mUpdateRequestIsRunning guard.
 */
package de.jaldezo.kochrezepte;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;

import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class ActRecipeList extends CustomActionBarActivity {


    /**
     * Upper bound on rows fetched by scrolling; onCreate raises it to 100 when the reported device
     * memory exceeds 80, and onLastListItemDisplayed compares the current row count against it.
     */
    private int mMaxResults = 50;
    /**
     * Sent as pageSize in every search call; the page index itself is counted separately in
     * mActResultSet.
     */
    private final int mItemsPerPage = 10;
	
	private ListView mListview;	
	/**
	 * Dismissed in onDestroy when set; it is public, so code outside this class can assign it.
	 */
	public Dialog mDialogAA;
    /**
     * The dialog most recently shown by this activity: either the first load's progress dialog or
     * the network alert from fillList, kept so onDestroy can dismiss it.
     */
    private Dialog mDialog;
    /**
     * Holds only the first load's task; the tasks started for later pages are not stored, so
     * onDestroy cannot cancel them.
     */
    private AsyncCallWS mTask;
    /**
     * Created in fillList; the item click listener and extendList use it, and neither can run
     * before the first page has filled the list.
     */
    private ArrayAdapterRecipe mAdapter;
    private Intent mIntent;
    /**
     * Recipe ids taken from a view link; when non-null and non-empty, the first load uses
     * "GetLinkList" instead of the search.
     */
    private String[] mRecipeLinkListArray;
    
    /**
     * The most recently loaded batch: the search loader replaces it with a new list for every
     * page, while the link loader appends into it; fillList wraps it in the adapter and extendList
     * adds it to the adapter.
     */
    private ArrayList<ClsRecipeListItem> recipeListItems = new ArrayList<ClsRecipeListItem>();
    
	@Override
	public void onDestroy() {
        // The first load is cancelled, so its result opens no dialog, and open dialogs are
        // dismissed before super.onDestroy, so none outlives the activity's window. Any failure
        // is only logged.
        try {
			if (mTask != null) {
				mTask.cancel(false);
			}
			if (mDialog != null) {
				mDialog.dismiss();
			}
			if (mDialogAA != null)
			{
				mDialogAA.dismiss();
			}

        } catch (Exception ex) {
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
	protected void onPause() {
		super.onPause();
	}


    //AsyncTask for WebService calls
	private class AsyncCallWS extends AsyncTask<String, Void, Void> {
		/**
		 * Each task builds its own progress dialog in its field initializer, but onPreExecute
		 * shows it only for the first load, so for later pages isShowing stays false.
		 */
		CustomProgressDialog dialog = new CustomProgressDialog(ActRecipeList.this, getResources().getString(R.string.recipelist_load));
	      @Override 
	      protected Void doInBackground(String... params) {
	    	  if (params.length == 0)
	    	  {
	    		  // Ints become strings by concatenation and the ingredient and country filters
	    		  // are sent as empty strings; the first call, for example, sends pageSize "10"
	    		  // and pageIndex "0".
	    		  getExtendedSearchForRecipesContent("" + mItemsPerPage, mActResultSet + "", mSuchwort, "" + "", "" + "", mGerichtID + "", mSeasonID + "", "" + "", mBrandingID + "", mMainIngredientID + "");
	    	  }
	    	  else if (params[0].equals("GetLinkList"))
	    	  {
	    		  getLinkListRecipes();
	    	  }
	    	  
	    	  return null;
	      
	      }
	    
	     @Override 
	     protected void onPostExecute(Void result) {
	    	 // Runs on the UI thread. Dismissing is wrapped because it can throw once the window
	    	 // is gone; the failure is only logged so that the list still gets filled.
	    	 if (dialog.isShowing())
	    	 {
	    		 try
	    		 {    			 
	    			 dialog.dismiss();
	    		 }
	    		 catch(Exception ex)
	    		 {
	    			 Mint.logException(ex);
	    		 }    		 
	    	 }	    	 
	    	 // A page index of 0 means the first load, which builds the adapter; any later page is
	    	 // appended. A link-list load also keeps the index at 0, so it goes through fillList.
	    	 if (mActResultSet == 0) 
	    	 {
	    		 fillList();
	    	 }		        
	    	 else
	    	 {
	    		 extendList();
	    	 }
	     }

	     @Override 
	     protected void onPreExecute() {	    	 
	    	 // Later pages show a loading row instead of a dialog. Keeping the first dialog in
	    	 // mDialog lets onDestroy dismiss it if the activity ends during the load.
	    	 if (mActResultSet == 0)
	    	 {
	    		 dialog.show();
	    		 mDialog = dialog;	    		 
	    	 }    	  
	     }
	}
	//END AsyncTasks for WebService calls
	
	private int mActResultSet; //start at 0
	/**
	 * Visible row count at the most recent page request, recorded by the scroll listener.
	 */
	private int mActVisible;
	/**
	 * The filter ids mSeasonID, mBrandingID, mMainIngredientID and mGerichtID are sent with every
	 * search, with 0 as the default when no filter applies.
	 */
	private int mSeasonID;
	private int mBrandingID;
	private int mMainIngredientID;
	private String mSuchwort;
	private int mGerichtID;
	private String mListTitle;
	/**
	 * Total matches reported in the first row of the first search result; 0 means not yet known,
	 * and while it is 0 the paging limit check lets every request through.
	 */
	private int mCompleteResultCount;
	/**
	 * Boxed Boolean written by the background loaders and read after onPostExecute; it must never
	 * be null, because fillList and extendList unbox it.
	 */
	private Boolean mWebServiceCallSuccessful;
	/**
	 * Guard so that scrolling starts at most one page load at a time; it is also unboxed in the
	 * scroll listener, so it starts as false rather than null.
	 */
	private Boolean mUpdateRequestIsRunning;
	/**
	 * Sent as uploaderID in each search; it stays "0" unless the starting intent carries
	 * "_uploaderID".
	 */
	private String mUploaderID;

	/**
	 * Runs before onCreate and gives every filter a neutral default; onCreate then overwrites them
	 * according to how the activity was started.
	 */
	public ActRecipeList()
	{
		mSuchwort = "";
		mGerichtID = 0;
		mSeasonID = 0;
		mBrandingID = 0;
		mMainIngredientID = 0;
		mListTitle = "";
		mActResultSet = 0;	
		mUploaderID = "0";
		mCompleteResultCount = 0;
		mWebServiceCallSuccessful = false;
		mUpdateRequestIsRunning = false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Repeats the portrait lock from onCreate so that a configuration change on devices below
		// API 17 keeps the screen in portrait.
		super.onConfigurationChanged(newConfig);

		//lock older devices to portrait
		if (Build.VERSION.SDK_INT < 17)
		{
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	    
				
		//lock older devices to portrait
		if (Build.VERSION.SDK_INT < 17)
		{
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Mint.leaveBreadcrumb("ActRecipeList");

		// The threshold compares against whatever getDeviceMemory reports; above 80 the cap
		// doubles from 50 to 100 rows.
		double dblDeviceMemory = ((GlobalApplicationState)getApplicationContext()).getDeviceMemory();
		if (dblDeviceMemory > 80)
		{
			mMaxResults = 100;
		}
	
		// Kept in a field because the retry button in fillList and the empty-list click both
		// restart the activity with this same intent.
		mIntent = getIntent();
        
        /**
         * on drawer layout click > start fav(lists) activity
         */
        ImageView imgViewImgFav = (ImageView) findViewById(R.id.imgviewfav);
        // Icon and label get identical handlers. FLAG_ACTIVITY_CLEAR_TOP closes any activities
        // above an existing ActFolders instance instead of stacking a new one on top.
        imgViewImgFav.setOnClickListener(new View.OnClickListener()  {            
        	public void onClick(View v) {
        		((GlobalApplicationState)getApplication()).doTracking("Drawer", "Click", "Sammlungen");
        		
    			Intent intent = new Intent(getApplicationContext(), ActFolders.class);
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intent);        				
            }
        });
        
        TextView txtViewTextFav = (TextView) findViewById(R.id.textfav);
        txtViewTextFav.setOnClickListener(new View.OnClickListener()  {            
        	public void onClick(View v) {
        		((GlobalApplicationState)getApplication()).doTracking("Drawer", "Click", "Sammlungen");
        		
    			Intent intent = new Intent(getApplicationContext(), ActFolders.class);
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intent);        				
            }
        });
        
        /**
         * on drawer layout click > start create recipe activity (or login first)
         */
        ImageView imgViewImgVisited = (ImageView) findViewById(R.id.imgviewvisited);    
        TextView txtViewTextVisited = (TextView) findViewById(R.id.textvisited);        
        
        // The login state is read once here, so the handlers chosen below stay in place until the
        // activity is created again, even if the user logs in meanwhile.
        DB myDB = new DB(getBaseContext());
        
        //check if the user is already logged in
        ClsUserInfo objClsUserInfo = myDB.loadUserData();
        
        // No stored user, or a userID of "0" or "", counts as logged out and routes the new-recipe
        // action through ActLogin.
        if (objClsUserInfo == null || objClsUserInfo.userID.equals("0") || objClsUserInfo.userID.equals(""))
        {
        	imgViewImgVisited.setOnClickListener(new View.OnClickListener()  
        	{            
	        	public void onClick(View v) 
	        	{	        		
	        		((GlobalApplicationState)getApplication()).doTracking("Drawer", "Click", "Neues Rezept erstellen");
	        		
	        		Intent intent = new Intent(getApplicationContext(), ActLogin.class);
	        		intent.putExtra("ActLogin", true);
	        			        		
	        		// putExtras merges this bundle into the intent, so ActLogin receives both
	        		// "ActLogin" and "_showNewRecipeUpload".
	        		Bundle bundle = new Bundle();
	        		bundle.putBoolean("_showNewRecipeUpload", true);
	        		intent.putExtras(bundle);	        		
	    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			startActivity(intent);        				
	            }
	        });
      
	        txtViewTextVisited.setOnClickListener(new View.OnClickListener()  
	        {            
		    	 public void onClick(View v) 
		    	 {	        		
		    		((GlobalApplicationState)getApplication()).doTracking("Drawer", "Click", "Neues Rezept erstellen");
		    		
		    		Intent intent = new Intent(getApplicationContext(), ActLogin.class);		        		
		    		intent.putExtra("ActLogin", true);
		    		
		    		Bundle bundle = new Bundle();
		    		bundle.putBoolean("_showNewRecipeUpload", true);
		    		intent.putExtras(bundle);
		    		
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);        				
		        }
		    });
		}
		else
		{
			// A logged-in user goes straight to the create screen, with "_recipeID" set to 0.
			imgViewImgVisited.setOnClickListener(new View.OnClickListener()  
        	{            
	        	public void onClick(View v) 
	        	{	        		
	        		((GlobalApplicationState)getApplication()).doTracking("Drawer", "Click", "Neues Rezept erstellen");
	        		
	        		Intent intent = new Intent(getApplicationContext(), ActRecipeCreateAndEdit.class);
	    			intent.putExtra("_recipeID", 0);
	    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			startActivity(intent);        				
	            }
	        });
      
	        txtViewTextVisited.setOnClickListener(new View.OnClickListener()  
	        {            
		    	 public void onClick(View v) 
		    	 {	        		
		    		((GlobalApplicationState)getApplication()).doTracking("Drawer", "Click", "Neues Rezept erstellen");
		    		
		    		Intent intent = new Intent(getApplicationContext(), ActRecipeCreateAndEdit.class);
					intent.putExtra("_recipeID", 0);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);        				
		        }
		    });
		}
         
		//opened via a recipe link (comma separated recipe ids)
        if (Intent.ACTION_VIEW.equals(mIntent.getAction()))
        {
            // Exceptions here, such as a missing data URI, are caught: they are logged, a toast is
            // shown and ActMain is started, while onCreate carries on afterwards.
            try {
                Intent intent = getIntent();
                String intentAction = intent.getAction();
                Uri data = intent.getData();

                String strData = data.toString();

                strData = strData.replace("kochrezepte://recipes/","");
                mRecipeLinkListArray = strData.split(",");
					
                // Filters are cleared so that the ids alone define the list, and the title stays
                // empty.
                mSuchwort = "";
                mGerichtID = 0;
                mSeasonID = 0;
                mBrandingID = 0;
                mMainIngredientID  = 0;
                setTitle("");
            }
            catch (Exception ex)
            {
                Mint.logException(ex);

                Toast.makeText(this, "Fehler bei der Anzeige der Rezeptliste", Toast.LENGTH_LONG).show();

                Intent intent = new Intent(getApplicationContext(), ActMain.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
        //search intent, tapped from another view
        else if (Intent.ACTION_SEARCH.equals(mIntent.getAction()))
        {
            // The search query becomes the keyword and the other filters are reset, so only the
            // keyword restricts the results.
            String query = mIntent.getStringExtra(SearchManager.QUERY);
            
            mSuchwort = query;
            mGerichtID = 0;
            mSeasonID = 0;
            mBrandingID = 0;
            mMainIngredientID  = 0;
            
       	    setTitle(getResources().getString(R.string.search) + ": " + mSuchwort);
       	    
			((GlobalApplicationState)getApplicationContext()).doTracking(getResources().getString(R.string.track_listview_recipes), getResources().getString(R.string.searchresults), getResources().getString(R.string.keyword) + ": " + mSuchwort);
        }
        else
        {
        	// These extras may be absent: mSuchwort and mListTitle may then be null, the ids
        	// default to 0 and mUploaderID keeps its "0".
        	mSuchwort = mIntent.getStringExtra("de.jaldezo.kochrezepte.SEARCH_STRING");
        	mGerichtID = mIntent.getIntExtra("de.jaldezo.kochrezepte.GERICHT_ID", 0);
        	mSeasonID = mIntent.getIntExtra("de.jaldezo.kochrezepte.SEASON_ID", 0);
        	mBrandingID = mIntent.getIntExtra("de.jaldezo.kochrezepte.BRANDING_ID", 0);
        	mListTitle = mIntent.getStringExtra("listTitle");
        	// hasExtra is checked because getStringExtra returns null for a missing key, which
        	// would replace the "0" default.
        	mUploaderID = mIntent.hasExtra("_uploaderID") ? mIntent.getStringExtra("_uploaderID") : mUploaderID;

        	mMainIngredientID = mIntent.getIntExtra("_mainIngredientID", 0);

        	// A non-empty keyword takes over the title; otherwise the list title supplied by the
        	// caller is shown.
        	if (mSuchwort != null && !mSuchwort.equals(""))
        	{
        		setTitle(getResources().getString(R.string.search) + ": " + mSuchwort);
        		
				((GlobalApplicationState)getApplicationContext()).doTracking(getResources().getString(R.string.track_listview_recipes), getResources().getString(R.string.track_listview_recipes), getResources().getString(R.string.keyword) + ": " + mSuchwort);
        	}
        	else
        	{	        	
	        	setTitle(mListTitle);
	        	
				((GlobalApplicationState)getApplicationContext()).doTracking(getResources().getString(R.string.track_listview_recipes), getResources().getString(R.string.track_listview_recipes), mListTitle);
	        }
        }          
		
		//set Listview ScrollListener to get next item (recipe) set when last recipe in listview is visible and scrolled
	    mListview = (ListView) findViewById(R.id.listview);

	    mListview.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
	        // Remembers firstVisibleItem at the last trigger, so repeated onScroll calls at the
	        // same position start nothing; -1 lets the first trigger through.
	        private int priorFirst = -1;

			public void onScrollStateChanged(AbsListView view, int scrollState) 
	        {	        	
	        } 

			@Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	        {	        	
	            // This fires when the list is longer than the screen, the last row is visible, the
	            // position is new and no load is running. With 10 rows, first 4 and visible 6, it
	            // fires once; after the next page arrives (20 rows) it needs first 14.
	            if (visibleItemCount < totalItemCount && firstVisibleItem + visibleItemCount == totalItemCount && firstVisibleItem != priorFirst && !mUpdateRequestIsRunning)
	            {
	                // The last item of the list is visible and the request for loading a new bunch isn't set.
	            	mUpdateRequestIsRunning = true;
	            	priorFirst = firstVisibleItem;
	            	mActVisible =  visibleItemCount;
	            	onLastListItemDisplayed(totalItemCount, visibleItemCount, mListview);	                	                	                
	            }
	        }
	    });		
		
	    //Setting the listener on itemclick for listview
	    mListview.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
	    	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	    		// An empty adapter restarts this activity with its own intent and finishes the
	    		// current instance.
	    		if (mAdapter.values.size() == 0)
	    		{	    			
	    			try
		        	{	    	    			
		        		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        		startActivity(mIntent);	    	 	    		
		        		finish();
		        	}
		        	catch(Exception ex)
		        	{
						Mint.logException(ex);
		        	}	    			
	    		}
	    		
	    		// The recipe id is taken from the clicked row view's id, not from the list item,
	    		// while the main ingredient comes from the item at that position.
	    		try 
		        {	    	    			
					((GlobalApplicationState)getApplicationContext()).doTracking(getResources().getString(R.string.track_listview_recipes), getResources().getString(R.string.click), "RecipeID: " + ((RelativeLayout) view).getId());
		        	
					// The detail screen gets the current filters, the keyword, the title and the
					// whole loaded list as a parcelable extra, so this extra grows with every page
					// loaded.
					startActivity(
							new Intent(ActRecipeList.this, ActRecipeDetail.class)
                            .putExtra("_gerichtID", mGerichtID)
						    .putExtra("_brandingID", mBrandingID)
						    .putExtra("_seasonID", mSeasonID)
						    .putExtra("_mainIngredientID", mAdapter.values.get(position).MainIngredientID)
						    .putExtra("_keyword", mSuchwort)
						    .putExtra("_recipeId", ((RelativeLayout) view).getId())
						    .putParcelableArrayListExtra("_recipeListItems", mAdapter.values)
						    .putExtra("listTitle", getTitle()));
		        }
		        catch(Exception ex)
		        {
					Mint.logException(ex);
		        }
	    	}
        });
		
	    // 1/6th of the available memory in kilobytes
	    final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 6;
	
	    //send screentracking google analytics
	    ((GlobalApplicationState)getApplication()).doTrackingScreen(getResources().getString(R.string.track_listview_recipes));        	    
		    	    		    
        // When offline, no load starts and the user is sent to ActMain.
        if(UtilWS.isConnctd(getApplication(), getResources().getString(R.string.no_network_available)))
        {							
			// Set before the first load so the scroll listener stays idle until fillList clears
			// it.
			mUpdateRequestIsRunning = true;
        	mTask = new AsyncCallWS();
			
			//get the recipes from a list of recipe-links
        	if (mRecipeLinkListArray != null && mRecipeLinkListArray.length > 0)
			{
        		// Link mode loads each id once; otherwise the search starts at page 0.
        		mTask.execute("GetLinkList");
			}
			//get the recipes with params (keyword, gericht, season...)
			else
			{
        		mTask.execute();
			}
	    	
        }
        else
        {       	
			mUpdateRequestIsRunning = false;
            Intent intent = new Intent(getApplicationContext(), ActMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }				
	};
	
	@Override
	protected int getDrawerLayoutResourceId() {
		return R.id.drawer_layout_list;
	}

	protected int getLayoutResourceId(){
	    // The layout resource this activity hands to its base class.
	    return R.layout.activity_listviewexampleactivity;
	}

    /**
     * Runs on the UI thread after the first load. An empty but successful result shows the "no
     * results" text. A failed one blanks the text and opens an alert that cannot be cancelled,
     * offering retry (re-sending mIntent) or the home screen. Otherwise the adapter is attached.
     */
    private void fillList() 
	{
		// Cleared in every outcome, including failure, so the flag never stays set after the first
		// load.
		mUpdateRequestIsRunning = false;
    	
    	//set the adapter
		mAdapter = new ArrayAdapterRecipe(this, recipeListItems, false, false, 0, "");
    	
		TextView emptyView = (TextView) findViewById(R.id.textViewNoResults);	
        
        if (mAdapter.getCount() == 0)
    	{        
            if (mWebServiceCallSuccessful)
            {
                emptyView.setText(getResources().getString(R.string.recipelist_empty));
                emptyView.setVisibility(View.VISIBLE);
            }
            else
            {
                emptyView.setText("");
                emptyView.setVisibility(View.VISIBLE);

                AlertDialog.Builder builder = new AlertDialog.Builder(ActRecipeList.this);

                builder.setTitle(getResources().getString(R.string.network_problems));
                builder.setMessage(getResources().getString(R.string.no_network_available));

                // Not cancelable, so the user must choose either retry or the home screen to leave
                // the alert.
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mIntent);
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.homepage), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getApplicationContext(), ActMain.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                // The progress dialog was already dismissed in onPostExecute, so mDialog can now
                // point at this alert for onDestroy.
                mDialog = dialog;
            }
    	}
        else
        {
        	emptyView.setText("");
    		emptyView.setVisibility(View.GONE);
    		// The adapter is attached only when there are rows; an empty list has no adapter, so
    		// the scroll listener never fires.
    		mListview.setAdapter(mAdapter);
    		
    		//set the notification count to the drawer layout with click listener
    		setNotifCount();
        }               
	}
       
    private void extendList() 
	{
		mUpdateRequestIsRunning = false;
		// A failed call added nothing: its page is asked for again on the next scroll.
		if (mWebServiceCallSuccessful)
		{
			// recipeListItems holds only the page just loaded, because the search loader replaced
			// it, so addAll appends that page alone.
			mAdapter.addAll(recipeListItems);
		}
		else
		{
			mActResultSet--;
		}
		// Called in both branches so that the rows redraw whether the page was added or not.
		mAdapter.notifyDataSetChanged();
        
		//hide the loading views of the visible rows again
        for (int i = 0; i < mListview.getChildCount(); i++) 
		{
    		if (mListview.getChildAt(i) != null)
    		{
    			mListview.getChildAt(i).findViewById(R.id.itemContent).setVisibility(View.VISIBLE);
            	mListview.getChildAt(i).findViewById(R.id.itemLoading).setVisibility(View.GONE);
    		}
        } 

		// Tracking is labelled with the keyword when there is one, and with the list title
		// otherwise.
		if (mSuchwort != null && !mSuchwort.equals("")) 
		{
			((GlobalApplicationState)getApplicationContext()).doTracking(getResources().getString(R.string.track_listview_recipes), "Suchergebnisse weitere anzeigen", "Keyword: " + mSuchwort);		
		}
		else
		{
			((GlobalApplicationState)getApplicationContext()).doTracking(getResources().getString(R.string.track_listview_recipes), "Rezeptliste weitere anzeigen", mListTitle);
		}
	}
    
	/**
	 * Requests the next page while the row count is below both mMaxResults and the known total, or
	 * whenever the total is still 0. With max 50 and total 37, 30 rows load more; 40 rows stop.
	 */
	protected void onLastListItemDisplayed(int totalItemCount, int visibleItemCount, ListView listview) 
	{ 
		//check if the actual itemcount is lower than the maximum and the complete list count 
		if ((totalItemCount < mMaxResults&&  mCompleteResultCount != 0 && totalItemCount < mCompleteResultCount) || mCompleteResultCount == 0)
		{
			//show loading message
	        View v = listview.getChildAt(visibleItemCount-1);

	        if(v != null)
	        {
	            v.findViewById(R.id.itemContent).setVisibility(View.GONE);
	            v.findViewById(R.id.itemLoading).setVisibility(View.VISIBLE);
	        }
	        
			// Incremented before the task runs, so doInBackground sends the next index and
			// onPostExecute, seeing a non-zero value, calls extendList.
			mActResultSet++;		    	
			
		    //get the data
        	if(UtilWS.isConnctd(getApplication(), getResources().getString(R.string.no_network_available)))
            {					
        		(new AsyncCallWS()).execute();
            }
            else
            {            	
            	mUpdateRequestIsRunning = false;
            	// Nothing was loaded: the row shows its recipe again and the page is asked for next time.
            	mActResultSet--;
            	if (v != null)
            	{
            		v.findViewById(R.id.itemContent).setVisibility(View.VISIBLE);
            		v.findViewById(R.id.itemLoading).setVisibility(View.GONE);
            	}
                Intent intent = new Intent(getApplicationContext(), ActMain.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
		}
	}
	
	/**
	 * Runs off the UI thread and calls LoadRecipeOnlyRead once per id, in sequence. An id whose
	 * call returns null is skipped. Afterwards the load counts as successful and the total equals
	 * the number of recipes loaded, so scrolling asks for no more.
	 */
	private void getLinkListRecipes()
	{
		if (mRecipeLinkListArray != null && mRecipeLinkListArray.length > 0)
		{
			// One DB helper serves the whole loop, while credentials are loaded again for each
			// call.
			DB myDB = new DB(ActRecipeList.this);

			for (int i=0; i<mRecipeLinkListArray.length; i++)
			{
				SoapObject soRedult = null;
				
				final ArrayList<PropertyInfo> PropertyInfoList = new  ArrayList<PropertyInfo>();
	
				{	PropertyInfo RecipeID = new PropertyInfo();	
					
					RecipeID.setName("recipeid");
					// The id string from the link is sent with the type int.class.
					RecipeID.setValue(mRecipeLinkListArray[i]);
					RecipeID.setType(int.class);
					PropertyInfoList.add(RecipeID);
				}
				
				soRedult = UtilWS.callWS("LoadRecipeOnlyRead", PropertyInfoList, false, 0, null, myDB.LoadLoginCredentials());
	
				if (soRedult != null) 
				{
					SoapObject soDiff = (SoapObject) soRedult.getProperty("diffgram");
					SoapObject soNewDS = (SoapObject) soDiff.getProperty("NewDataSet");

                    SoapObject soRecipeCoreData = (SoapObject) soNewDS.getProperty("RecipeCoreData");

                    ClsRecipeListItem currItem;

                    // Fields missing from the record become empty strings, except
                    // AllowChangeServings, which becomes "false", and SeasonID and GerichtID,
                    // which become "0".
                    currItem = new ClsRecipeListItem(
                            "",
                            "1",
                            "",
                            soRecipeCoreData.hasProperty("RecipeID") ? soRecipeCoreData.getPropertyAsString("RecipeID") : "",
                            soRecipeCoreData.hasProperty("Name") ? soRecipeCoreData.getPropertyAsString("Name") : "",
                            soRecipeCoreData.hasProperty("Servings") ? soRecipeCoreData.getPropertyAsString("Servings") : "",
                            soRecipeCoreData.hasProperty("PreparationTime") ? soRecipeCoreData.getPropertyAsString("PreparationTime") : "",
                            soRecipeCoreData.hasProperty("AverageRating") ? soRecipeCoreData.getPropertyAsString("AverageRating") : "",
                            UtilWS.getImageUrlFromMediaID(
                                    soRecipeCoreData.hasProperty("Media_ID") ? soRecipeCoreData.getPropertyAsString("Media_ID") : "",
                                    "3",
                                    false
                            ),
                            soRecipeCoreData.hasProperty("Severity") ? soRecipeCoreData.getPropertyAsString("Severity") : "",
                            soRecipeCoreData.hasProperty("AllowChangeServings") ? soRecipeCoreData.getPropertyAsString("AllowChangeServings") : "false",
                            soRecipeCoreData.hasProperty("UserID") ? soRecipeCoreData.getPropertyAsString("UserID") : "",
                            soRecipeCoreData.hasProperty("CommentCount") ? soRecipeCoreData.getPropertyAsString("CommentCount") : "",
                            "",
                            "",
                            "",
                            "",
                            "false",
                            soRecipeCoreData.hasProperty("MainIngredientID") ? soRecipeCoreData.getPropertyAsString("MainIngredientID") : "",
                            soRecipeCoreData.hasProperty("SeasonID") ? soRecipeCoreData.getPropertyAsString("SeasonID") : "0",
                            soRecipeCoreData.hasProperty("GerichtID") ? soRecipeCoreData.getPropertyAsString("GerichtID") : "0",
                            true
                    );
                    // The item is appended rather than the list replaced, so every linked recipe
                    // ends up in the one batch that fillList shows.
                    recipeListItems.add(currItem);
				}
			}
			
			mWebServiceCallSuccessful = true;
			mCompleteResultCount = recipeListItems.size();
		}
	}
	
	/**
	 * Runs off the UI thread. It sends eleven named parameters to SearchForRecipesV1: pageSize and
	 * pageIndex typed int, all the others String, including uploaderID from mUploaderID. In the
	 * reply, row 0 of NewDataSet carries the total and rows 1 onwards are the recipes.
	 */
	public void getExtendedSearchForRecipesContent(String intPageSize, String intPageIndex, String strKeyword, String strIncludedIngredients, String strExcludedIngredients, String strGerichtID, String strSeasonID, String strCountryID, String strBrandingID, String strMainIngredientID)
    {	            	
		SoapObject soRedult = null;
		
		final ArrayList<PropertyInfo> PropertyInfoList = new  ArrayList<PropertyInfo>();

		{	PropertyInfo objPageSize = new PropertyInfo();	
			objPageSize.setName("pageSize");
			objPageSize.setValue(intPageSize);
			objPageSize.setType(int.class);
			PropertyInfoList.add(objPageSize);
		}
		{   PropertyInfo objPageIndex = new PropertyInfo();    
			objPageIndex.setName("pageIndex");
			objPageIndex.setValue(intPageIndex);
			objPageIndex.setType(int.class);
			PropertyInfoList.add(objPageIndex);
		}
		{   PropertyInfo objKeyword = new PropertyInfo();   
			objKeyword.setName("keyword");
			objKeyword.setValue(strKeyword);
			objKeyword.setType(String.class);
			PropertyInfoList.add(objKeyword);
		}
		{   PropertyInfo objIncludeIngredients = new PropertyInfo();
			objIncludeIngredients.setName("includedIngredients");
			objIncludeIngredients.setValue(strIncludedIngredients);
			objIncludeIngredients.setType(String.class);
			PropertyInfoList.add(objIncludeIngredients);
		}
		{   PropertyInfo objExcludeIngredients = new PropertyInfo();
			objExcludeIngredients.setName("excludedIngredients");
			objExcludeIngredients.setValue(strExcludedIngredients);
			objExcludeIngredients.setType(String.class);
			PropertyInfoList.add(objExcludeIngredients);
		}
		{   PropertyInfo objGerichtID = new PropertyInfo();
			objGerichtID.setName("gerichtID");
			objGerichtID.setValue(strGerichtID);
			objGerichtID.setType(String.class);
			PropertyInfoList.add(objGerichtID);
		}
		{   PropertyInfo objSeasonID = new PropertyInfo();
			objSeasonID.setName("seasonID");
			objSeasonID.setValue(strSeasonID);
			objSeasonID.setType(String.class);
			PropertyInfoList.add(objSeasonID);
		}
		{   PropertyInfo objCountryID = new PropertyInfo();
			objCountryID.setName("countryID");
			objCountryID.setValue(strCountryID);
			objCountryID.setType(String.class);
			PropertyInfoList.add(objCountryID);
		}
		{   PropertyInfo objBrandingID = new PropertyInfo();
			objBrandingID.setName("brandingID");
			objBrandingID.setValue(strBrandingID);
			objBrandingID.setType(String.class);
			PropertyInfoList.add(objBrandingID);
		}
		{   PropertyInfo objMainIngredientID = new PropertyInfo();
			objMainIngredientID.setName("mainingredientID");
			objMainIngredientID.setValue(strMainIngredientID);
			objMainIngredientID.setType(String.class);
			PropertyInfoList.add(objMainIngredientID);
		}
		{   PropertyInfo objUploaderID = new PropertyInfo();
			objUploaderID.setName("uploaderID");
			objUploaderID.setValue(mUploaderID);
			objUploaderID.setType(String.class);
			PropertyInfoList.add(objUploaderID);
		}
		DB myDB = new DB(this);

		// A null reply marks the load as failed and leaves recipeListItems unchanged.
		soRedult = UtilWS.callWS("SearchForRecipesV1", PropertyInfoList, false, 0, null, myDB.LoadLoginCredentials()); 
			
		if (soRedult != null) 
		{	
			SoapObject soDiff = (SoapObject) soRedult.getProperty("diffgram");
			SoapObject soNewDS = (SoapObject) soDiff.getProperty("NewDataSet");
			int intNewDSCount = soNewDS.getPropertyCount(); // row count, the first row holds the complete result count

			SoapObject soFirstRow = (SoapObject) soNewDS.getProperty(0);
			
			// The total is taken only while it is still 0, so the first page's value (for example
			// "37") stands for all later pages; an empty value is skipped because parseInt would
			// throw on it.
			if (mCompleteResultCount == 0 && soFirstRow.hasProperty("CompleteResultCount") && !"".equals(soFirstRow.getPropertyAsString("CompleteResultCount")))
			{
				mCompleteResultCount = Integer.parseInt(soFirstRow.getPropertyAsString("CompleteResultCount"));
			}
			
			// A new list each page, sized rows minus one: 11 rows give room for 10 recipes, with
			// the first row excluded.
			recipeListItems = new ArrayList<ClsRecipeListItem>(intNewDSCount - 1);
			
			//loop complete list
	        for (int i = 1; i < intNewDSCount; i++)
        	{	  
	        	ClsRecipeListItem currItem;
	        
		        SoapObject soTmpEvent = (SoapObject) soNewDS.getProperty(i);
		        
		        // The attributes id, rowOrder and hasChanges come from the diffgram row itself.
		        // Only Media_ID, SeasonID and GerichtID have fallbacks; the other properties are
		        // read as required.
		        currItem = new ClsRecipeListItem(
	        			soTmpEvent.getAttributeAsString("id"),
	        			soTmpEvent.getAttributeAsString("rowOrder"),
	        			soTmpEvent.getAttributeAsString("hasChanges"),
	        			soTmpEvent.getPropertyAsString("RecipeID"),
	        			soTmpEvent.getPropertyAsString("Name"),
	        			soTmpEvent.getPropertyAsString("Servings"),
	        			soTmpEvent.getPropertyAsString("PreparationTime"),
	        			soTmpEvent.getPropertyAsString("AverageRating"),
	        			UtilWS.getImageUrlFromMediaID(soTmpEvent.hasProperty("Media_ID") ? soTmpEvent.getPropertyAsString("Media_ID") : "", "3", false),
	        			soTmpEvent.getPropertyAsString("Severity"),
	        			soTmpEvent.getPropertyAsString("AllowChangeServings"),
	        			soTmpEvent.getPropertyAsString("UserID"),
	        			soTmpEvent.getPropertyAsString("CommentCount"),
	        			"0",
	        			 "0",
	        			 "",
	        			 "",
	        			 "0",

						soTmpEvent.getPropertyAsString("MainIngredientID"),

						soTmpEvent.hasProperty("SeasonID") ? soTmpEvent.getPropertyAsString("SeasonID") : "0",
						soTmpEvent.hasProperty("GerichtID") ? soTmpEvent.getPropertyAsString("GerichtID") : "0",
			        		true);
	        	
	        	//populate array list with recipe data by current row
		        recipeListItems.add(currItem);
	        }

	        // Read on the UI thread by fillList or extendList once onPostExecute runs.
	        mWebServiceCallSuccessful = true;
		}
		else
		{
			mWebServiceCallSuccessful = false;
		}			
    }
}
