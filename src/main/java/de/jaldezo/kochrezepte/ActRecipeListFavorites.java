/*
 * Lists recipes in one of three modes chosen from intent extras: the user's uploaded recipes,
 * fetched page by page from a SOAP web service, or the favorites of one folder, or the last
 * visited recipes, both read from the local DB. AsyncCallWS loads one page of mPageSize rows into
 * recipeListItems on a background thread. Its onPostExecute passes them to fillList for the first
 * page or to extendList for later pages. A scroll listener calls onLastListItemDisplayed when the
 * last row comes into view; that method advances mActResultSet and starts the next load, while
 * mUpdateRequestIsRunning keeps two loads from running at once. A static method also refreshes the
 * stored ingredient-unit table from the service.
 */
package de.jaldezo.kochrezepte;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.splunk.mint.Mint;

import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class ActRecipeListFavorites extends CustomActionBarActivity {
    private ListView mListview;
    private Dialog mDialog;
    public Dialog mDialogAA;
    private DB db;
    private String mFolderName;
    private int mFolderID;
    private ArrayAdapterRecipe mAdapter;

    private ArrayAdapterMyRecipes mAdapterMyRecipes;
    
    /**
     * Upper limit on the rows loaded by scrolling. onLastListItemDisplayed stops paging once the
     * list holds this many.
     */
    private int mMaxResults = 100;
    private final int mItemsPerPage = 10;
    private int mActVisible;
    private Boolean mIsFavorite = true; // true means its favorites , false means its last visited
    private Boolean mIsMyRecipeUploads = false; // true means its recipes uploaded by the user
    
    private ArrayList<ClsRecipeListItem> recipeListItems = new ArrayList<ClsRecipeListItem>();
    private String mListTitle = "";

    // Lazy Loading:
    private int mActResultSet = 0;
    /**
     * Total number of rows available. 0 means not yet known, and paging then goes on. onCreate
     * sets it from the local DB count; for uploads it comes from the first web service answer.
     */
    private int mCompleteResultCount = 0;
    private int mPageIndex = 0;
    private final int mPageSize = 10;
    /**
     * True while a page is loading. The scroll listener starts no new load while it is set.
     */
    private Boolean mUpdateRequestIsRunning = false;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Build.VERSION.SDK_INT < 17) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < 17) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Mint.leaveBreadcrumb("ActRecipeListFavorites");

        db = new DB(this);
        // The uploads extra takes precedence over favorites. Favorites defaults to true, so an
        // intent with neither extra shows favorites.
        mIsMyRecipeUploads = getIntent().getBooleanExtra("myRecipeUploads",false);
        mIsFavorite = getIntent().getBooleanExtra("favorites",true);

        if (mIsMyRecipeUploads) {
            // "View my uploaded recipes"
            setTitle(this.getResources().getString(R.string.drawer_my_recipe_uploads));
            ((GlobalApplicationState) getApplication()).doTrackingScreen(getResources().getString(R.string.track_listview_my_recipes));

            LinearLayout llNew = (LinearLayout) findViewById(R.id.layout_new);
            LinearLayout llEditRecipeDraft = (LinearLayout) findViewById(R.id.llEditRecipeDraft);

            // Refreshes the stored ingredient units in the background; see
            // getIngredientUnitsContent.
            new AsyncCallWSUpdateIngredientUnits().execute();

            // Whether a recipe with ID "0" is in the local DB decides which panel appears: without
            // it the llNew panel is shown, with it the llEditRecipeDraft panel. Both open the
            // editor with _recipeID 0.
            if (!db.IsRecipeInDB("0")) {
                llNew.setVisibility(LinearLayout.VISIBLE);
                llNew.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), ActRecipeCreateAndEdit.class);
                        intent.putExtra("_recipeID", 0);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
            } else {
                llEditRecipeDraft.setVisibility(LinearLayout.VISIBLE);
                llEditRecipeDraft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), ActRecipeCreateAndEdit.class);
                        intent.putExtra("_recipeID", 0);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
            }
        } else if (mIsFavorite) {
            // "View Favorites recipes"
            mFolderName = getIntent().getStringExtra("folderName");
            // Without a folderID extra the folder defaults to 1000. When choosing the empty-list
            // text, fillList treats IDs below 1000 differently.
            mFolderID = getIntent().getIntExtra("folderID",1000);
            this.setTitle(mFolderName);
            mCompleteResultCount = db.LoadRecipesInDBCount(mIsFavorite,mFolderID);
            ((GlobalApplicationState) getApplication()).doTrackingScreen(getResources().getString(R.string.track_listview_favorites_fav));
        } else {
            // "View Last recipes"
            setTitle(this.getResources().getString(R.string.recipes_last_opened));
            // Last visited recipes are counted with folder 0.
            mCompleteResultCount = db.LoadRecipesInDBCount(mIsFavorite,0);
            ((GlobalApplicationState) getApplication()).doTrackingScreen(getResources().getString(R.string.track_listview_favorites_last));
        }

        // LIST VIEW:
        mListview = (ListView) findViewById(R.id.listview_favorites);

        mListview.setOnScrollListener(new AbsListView.OnScrollListener() {
            // First visible position at the last load that was started. A load starts only when
            // this position changes, so repeated scroll callbacks at the same position trigger one
            // load.
            private int priorFirst = -1;
            @Override
            public void onScrollStateChanged (AbsListView view,int scrollState) {}
            @Override
            public void onScroll (AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount) {
                // The list must be longer than the screen and its last row must be visible.
                // Example: with 10 rows and 6 visible from position 4, 4+6 == 10, so a load starts
                // unless one is already running.
                if (visibleItemCount<totalItemCount && firstVisibleItem+visibleItemCount == totalItemCount && firstVisibleItem!=this.priorFirst && mUpdateRequestIsRunning==false){
                    mUpdateRequestIsRunning = true;
                    this.priorFirst = firstVisibleItem;
                    mActVisible = visibleItemCount;
                    onLastListItemDisplayed(totalItemCount,visibleItemCount,mListview);
                }
            }
        });

        // --- Image Caching ---
        // Max available VM memory in kilobytes; a sixth of it as cache size.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 6;

        // Set before the first load so that scroll callbacks during it start no second load;
        // fillList clears it.
        mUpdateRequestIsRunning = true;
        new AsyncCallWS().execute();
    }


    private class AsyncCallWSUpdateIngredientUnits extends AsyncTask<String,Void,Void> {
        @Override
        protected Void doInBackground(String... params) {
            getIngredientUnitsContent(ActRecipeListFavorites.this);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {}
    }

    private class AsyncCallWS extends AsyncTask<String,Void,Void> {
        /**
         * The dialog is created together with the task, on the UI thread, and its text depends on
         * the mode.
         */
        CustomProgressDialog dialog = new CustomProgressDialog(ActRecipeListFavorites.this, getResources().getString(mIsMyRecipeUploads?R.string.my_recipes_load:R.string.recipefavorites_load));
        @Override
        protected void onPreExecute() {
            // Only the first page shows the blocking dialog; later pages show the loading panel in
            // the last row instead. The dialog is kept in mDialog so onDestroy can dismiss it.
            if (mActResultSet==0) {
                dialog.show();
                mDialog = dialog;
            }
        }
        @Override
        protected Void doInBackground(String... params) {
            // Uploads come from the web service and the other modes from the local DB. Both paths
            // write recipeListItems, which onPostExecute then reads.
            if (mIsMyRecipeUploads) {
                getLoadRecipeListByUserIDContent(String.valueOf(mPageSize),String.valueOf(mActResultSet));
            } else {
                getRecipesFromDB(mPageSize,mActResultSet);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            if (dialog.isShowing()) {
                try { dialog.dismiss(); } catch (Exception ex) { Mint.logException(ex); }
            }
            // The first page builds a new adapter; later pages are appended to the existing one.
            if (mActResultSet==0) {
                fillList();
            } else {
                extendList();
            }
		}
    }

    @Override
    public void onDestroy() {
        // Dismisses any open dialogs as the activity goes away; exceptions thrown while doing so
        // are logged.
        try {
            if (mDialog!=null) mDialog.dismiss();
            if (mDialogAA!=null) mDialogAA.dismiss();
        } catch (Exception ex) {
            Mint.logException(ex);
        }
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    private void fillList() {
        // Clearing the busy flag lets scrolling request the next page.
        mUpdateRequestIsRunning = false;

        if (mIsMyRecipeUploads) {
            mAdapterMyRecipes = new ArrayAdapterMyRecipes(this,recipeListItems);
        } else {
            mAdapter = new ArrayAdapterRecipe(this,recipeListItems,true,mIsFavorite,mFolderID,mFolderName);
        }

        TextView tv = (TextView)findViewById(R.id.textViewNoResults_favorites);
        // With no rows, no adapter is attached to the list and an empty-list text is shown, chosen
        // by mode. Favorites folders with an ID below 1000 get their own text.
        if ((mIsMyRecipeUploads && mAdapterMyRecipes.getCount()==0) || (!mIsMyRecipeUploads && mAdapter.getCount()==0)) {
            if (mIsMyRecipeUploads) {
                tv.setText(getResources().getString(R.string.my_recipe_uploads_empty));
            } else {
                if (mIsFavorite) {
                    if (mFolderID<1000) {
                        tv.setText(getResources().getString(R.string.recipelistpurchasefolder_empty));
                    }
                    else {
                        tv.setText(getResources().getString(R.string.recipelistfavorites_empty));
                    }
                } else {
                    tv.setText(getResources().getString(R.string.recipelistlastvisited_empty));
                }
            }
            tv.setVisibility(TextView.VISIBLE);
        } else {
            tv.setText("");
            tv.setVisibility(TextView.GONE);

            if (mIsMyRecipeUploads) {
                mListview.setAdapter(mAdapterMyRecipes);
            } else {
                mListview.setAdapter(mAdapter);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void extendList() {
        mUpdateRequestIsRunning = false;
        // A page that brought nothing is asked for again on the next scroll.
        if (recipeListItems.isEmpty()) {
            // Example: if page 3 returns nothing, mActResultSet goes back to 2, and the next
            // trigger raises it to 3 again.
            mActResultSet--;
        }
        if (mIsMyRecipeUploads) {
            mAdapterMyRecipes.addAll(recipeListItems);
            mAdapterMyRecipes.notifyDataSetChanged();
        } else {
            mAdapter.addAll(recipeListItems);
            mAdapter.notifyDataSetChanged();
        }
        // Show item content again and hide the loading panels:
        for (int i=0; i<mListview.getChildCount(); i++) {
            View moreitemsloadingView = mListview.getChildAt(i);
            if (moreitemsloadingView!=null) {
                if (mIsMyRecipeUploads) {
                    moreitemsloadingView.findViewById(R.id.itemContent_myrecipes).setVisibility(View.VISIBLE);
                    moreitemsloadingView.findViewById(R.id.itemLoading_favorite).setVisibility(View.GONE);
                } else {
                    moreitemsloadingView.findViewById(R.id.itemContent_favorite).setVisibility(View.VISIBLE);
                    moreitemsloadingView.findViewById(R.id.itemLoading_favorite).setVisibility(View.GONE);
                }
            }
        }

        // ### TRACKING ###
        // (1) additional recipes loaded
        if (mIsMyRecipeUploads) {
            ((GlobalApplicationState) getApplicationContext()).doTracking(getResources().getString(R.string.track_listview_favorites_fav),"Von mir hochgeladene Rezepte weitere anzeigen","");
        } else if (mIsFavorite) {
            ((GlobalApplicationState) getApplicationContext()).doTracking(getResources().getString(R.string.track_listview_favorites_fav),"Sammlungen weitere anzeigen","");
        } else {
            ((GlobalApplicationState) getApplicationContext()).doTracking(getResources().getString(R.string.track_listview_favorites_last),"Zuletzt angesehene Rezepte weitere anzeigen","");
        }
    }

    /**
     * Loads the next page while the rows shown are fewer than both mMaxResults (100) and the known
     * total, or while the total is still unknown. Example: with a total of 25 and 20 rows shown,
     * 20<100 and 20<25, so the page index goes from 1 to 2 and AsyncCallWS runs; with 30 rows and
     * a total of 25, nothing loads.
     */
    protected void onLastListItemDisplayed(int totalItemsCount, int visibleItemsCount, ListView listview) {
        // triggered as soon as the last list element is shown
        if (((totalItemsCount<mMaxResults) && (mCompleteResultCount!=0) && (totalItemsCount<mCompleteResultCount)) ||
                (mCompleteResultCount==0)) { // only up till the max items or if complete result count is not yet known
            // Remove item content and show loading panel
            View pendingRecipeData = listview.getChildAt(visibleItemsCount-1);
            View itemContent = pendingRecipeData.findViewById(R.id.itemContent_favorite);
            if (itemContent!=null) itemContent.setVisibility(View.GONE);
            View itemLoading = pendingRecipeData.findViewById(R.id.itemLoading_favorite);
            if (itemLoading!=null) itemLoading.setVisibility(View.VISIBLE);
            // end loading panel display
            mActResultSet++;
            new AsyncCallWS().execute();    
        }
    }

    // Rezepte aus DB laden:
    public void getRecipesFromDB(int pageSize, int pageIndex) {
        try {
            // The sort column is the insertion date for favorites and the visit date for last
            // visited; the folder ID is passed along. Failures are logged with Mint.
            recipeListItems = db.LoadRecipeList(pageSize,pageIndex,(mIsFavorite?"dbinsertdate":"lastvisitdate"),mIsFavorite,mFolderID);
        } catch (Exception ex) {
            Mint.logException(ex);
        }
    }

    /**
     * Sends pageSize and pageIndex as int-typed SOAP properties together with the stored login
     * credentials. The answer replaces recipeListItems.
     */
    public void getLoadRecipeListByUserIDContent(String strPageSize, String strPageIndex) {
        // LoadRecipesListByUserID Params:
        ArrayList<PropertyInfo> propertyInfo = new ArrayList<PropertyInfo>();
        // PROPERTY 1:
        PropertyInfo prop = new PropertyInfo();
        prop.setName("pageSize");
        prop.setValue(strPageSize);
        prop.setType(int.class);
        propertyInfo.add(prop);
        // PROPERTY 2:
        prop = new PropertyInfo();
        prop.setName("pageIndex");
        prop.setValue(strPageIndex);
        prop.setType(int.class);
        propertyInfo.add(prop);
        
        String WSMethodName = "LoadRecipeListByUserID";
        SoapObject result = UtilWS.callWS(WSMethodName,propertyInfo,false,0,null,new DB(this).LoadLoginCredentials());
        if(result != null) {
            SoapObject diffgram = (SoapObject) result.getProperty("diffgram");
            SoapObject newDataSet = (SoapObject) diffgram.getProperty("NewDataSet");

            // Anzahl Rezepte (letzter Eintrag enthaelt die Eigenschaften)
            int recipecount = newDataSet.getPropertyCount() - 1;

            // Example: 11 entries give recipes at positions 0 to 9 and the properties entry at 10.
            // CompleteResultCount is read only while the total is still unknown and only when it
            // is not empty.
            SoapObject SoapEigenschaften = (SoapObject) newDataSet.getProperty(recipecount);
            if (mCompleteResultCount == 0 && SoapEigenschaften.hasProperty("CompleteResultCount") && !"".equals(SoapEigenschaften.getPropertyAsString("CompleteResultCount"))) {
                mCompleteResultCount = Integer.parseInt(SoapEigenschaften.getPropertyAsString("CompleteResultCount"));
            }

            // Rezepte auslesen:
            recipeListItems = new ArrayList<ClsRecipeListItem>(recipecount);
            for (int i = 0; i < recipecount; i++) {
                SoapObject SoapRecipe = (SoapObject)newDataSet.getProperty(i);
                // A missing Media_ID, SeasonID or GerichtID falls back to "" or "0". Enabled is
                // true only for the exact string "true", and a missing value counts as false. The
                // literal "0" and "" arguments are the same for every row.
                ClsRecipeListItem newRecipe = new ClsRecipeListItem(
                        SoapRecipe.getAttributeAsString("id"),
                        SoapRecipe.getAttributeAsString("rowOrder"),
                        SoapRecipe.getAttributeAsString("hasChanges"),
                        SoapRecipe.getPropertyAsString("RecipeID"),
                        SoapRecipe.getPropertyAsString("Name"),
                        SoapRecipe.getPropertyAsString("Servings"),
                        SoapRecipe.getPropertyAsString("PreparationTime"),
                        SoapRecipe.getPropertyAsString("AverageRating"),
                        UtilWS.getImageUrlFromMediaID(SoapRecipe.hasProperty("Media_ID")?SoapRecipe.getPropertyAsString("Media_ID"):"","3",false),
                        SoapRecipe.getPropertyAsString("Severity"),
                        SoapRecipe.getPropertyAsString("AllowChangeServings"),
                        SoapRecipe.getPropertyAsString("UserID"),
                        SoapRecipe.getPropertyAsString("CommentCount"),
                        "0",
                        "0",
                        "",
                        "",
                        "0",
                        SoapRecipe.getPropertyAsString("MainIngredientID"),
                        (SoapRecipe.hasProperty("SeasonID")?SoapRecipe.getPropertyAsString("SeasonID"):"0"),
                        (SoapRecipe.hasProperty("GerichtID")?SoapRecipe.getPropertyAsString("GerichtID"):"0"),
                        (((SoapRecipe.hasProperty("Enabled")?SoapRecipe.getPropertyAsString("Enabled"):"false").equals("true"))?true:false)
                    );
                recipeListItems.add(newRecipe);
            }
        } else {
            // nothing loaded: extendList adds no rows
            recipeListItems = new ArrayList<ClsRecipeListItem>();
        }
    }
    
    
    
    /**
     * Runs on a background thread whenever the uploads list opens, and when the recipe editor finds
     * no units. The table is cleared only once the service has answered, so without a connection or
     * an answer it keeps the stored units.
     */
    public static void getIngredientUnitsContent(Context context) {
        // Opens its own DB instance from the given context, so this static method needs no
        // activity fields.
        DB db = new DB(context);

        // Check Internet connection
        if ((UtilWS.isConnctd(context,"")==true)) {

            // Call WebService to load the ingredient unit list
            String WSMethodName = "LoadUnitList";
            ArrayList<PropertyInfo> WSpropertyInfo = null;
            // No parameters are sent, only the login credentials.
            SoapObject result = UtilWS.callWS(WSMethodName,WSpropertyInfo,false,0,null,db.LoadLoginCredentials());
            if(result != null) {
                // Once cleared, the table stays empty if the answer has no NewDataSet.
                db.ClearIngredientUnits();
                SoapObject diffgram = (SoapObject) result.getProperty("diffgram");

                if (diffgram.hasProperty("NewDataSet")) {
                    SoapObject newDataSet = (SoapObject) diffgram.getProperty("NewDataSet");

                    // Einheiten Ids Mapping:
                    int EinheitenCount = newDataSet.getPropertyCount();
                    SoapObject SoapEinheit = (SoapObject)newDataSet.getProperty(0);

                    ClsIngredientUnit newIngredientUnit;
                    for(int i = 0; i < EinheitenCount; i++) {
                        SoapEinheit = (SoapObject)newDataSet.getProperty(i);

                        // Each missing field falls back to 0 or an empty string. Rows are inserted
                        // one at a time, in the order of the answer.
                        newIngredientUnit = new ClsIngredientUnit(
                            Integer.parseInt(SoapEinheit.hasProperty("UnitID")?SoapEinheit.getPropertyAsString("UnitID"):"0"),
                            (SoapEinheit.hasProperty("Unit")?SoapEinheit.getPropertyAsString("Unit"):""),
                            (SoapEinheit.hasProperty("Description")?SoapEinheit.getPropertyAsString("Description"):""),
                            Integer.parseInt(SoapEinheit.hasProperty("GroupID")?SoapEinheit.getPropertyAsString("GroupID"):"0"),
                            (SoapEinheit.hasProperty("GroupName")?SoapEinheit.getPropertyAsString("GroupName"):""),
                            Integer.parseInt(SoapEinheit.hasProperty("OrderID")?SoapEinheit.getPropertyAsString("OrderID"):"0")
                        );
                        db.InsertIngredientUnit(newIngredientUnit);
                    }
                }
            }
        }
	}



    // ==== NAVIGATION DRAWER ==============================================
    @Override
    protected int getDrawerLayoutResourceId() {
        return R.id.drawer_layout_list_favorites;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_listview_favorites;
    }

}
