/*
 * Keeps the local folder table in line with the server's payment packages and the user's in-app
 * purchases, then downloads the recipes of purchased folders into the local database. synchronize
 * starts a background task that fetches the packages over SOAP into mFolders and
 * mWSCallSuccessful. On the UI side, updateFoldersDB merges them into DB, deletes local folders
 * the server no longer lists and calls callGoogleAPIforPurchases, which sets up in-app billing and
 * queries the inventory. The inventory listener records the subscription state, marks folders as
 * purchased and starts a second background task; when a complete sync was requested, that task
 * runs syncFolder for each purchased folder. syncFolder searches the folder's recipes, and
 * getLoadRecipeContent fetches and stores each missing one. The steps share their state through
 * instance fields plus the static mRecipe, and several steps cast the context to Activity.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class UtilSynchronizeFolders {

    /**
     * Used for resources, dialogs and intents, and cast to Activity (and to ActFolders, ActLogin,
     * ActUserSettings or ActMain) by setDialogReference and the purchase flow.
     */
    private Context mContext;
    /**
     * Gates recipe downloads: when false, the inventory pass still updates the purchase flags, but
     * getAdvancedSearchForRecipesContent calls syncFolder for no folder.
     */
    private Boolean mCompleteSynchronization = false;
    /**
     * Read by both background tasks in onPreExecute to decide whether their progress dialog is
     * shown.
     */
    private Boolean mShowWaitingScreen = false;

    /**
     * Replaced on the background thread by getLoadActivePaymentPackagesContent and read on the UI
     * thread by updateFoldersDB, which only touches it when mWSCallSuccessful is true. It stays
     * null until the first package list is parsed.
     */
    private ArrayList<ClsFolder> mFolders;
    private DB mDB;
    /**
     * Set only by updateFoldersDB; while it is null the inventory listener updates the folders
     * without asking any screen to display them.
     */
    private ActFolders mActFoldersCallBackClass;

    /**
     * Becomes true only when the package call returned at least one row and every row parsed
     * without an exception.
     */
    private Boolean mWSCallSuccessful = false;

    /**
     * Static, so every instance shares it. syncFolder nulls it and getLoadRecipeContent replaces
     * it per recipe, so the initial object is only a placeholder until the first download.
     */
    private static ClsRecipePlus mRecipe = new ClsRecipePlus();

    /**
     * Boxed and null until the first successful inventory query assigns it.
     */
    private Boolean mIsPremium;
    /**
     * Defaults to true and is overwritten by each callGoogleAPIforPurchases call. updateFoldersDB
     * passes the current value back in, so a false passed by an outside caller also stays in force
     * for later syncs on this instance.
     */
    private boolean mDisplayFolders=true;
    /**
     * Null until a download attempt runs. It is set false when there is no connection or no
     * dataset, and true when the search returned a dataset with at least one table.
     */
    private Boolean mWSCallDownloadFolderSuccessful;

    /**
     * A fresh helper is created on each callGoogleAPIforPurchases call, which replaces any earlier
     * one. The inventory listener disposes it unless the cancelled-subscription dialog still needs
     * it.
     */
    private IabHelper mHelper;
    /**
     * Assigned at the end of callGoogleAPIforPurchases and passed to the purchase flow started by
     * the subscribe-again button.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            boolean helperNeeded = false;

            // is user premium (subscription)?
            if (!result.isFailure()) {
                // The same SKU is the one bought again from the cancelled-subscription dialog with
                // purchase type subs.
                mIsPremium = inventory.hasPurchase("0_abonnement");

                // The stored subscription flag is read before updateUserDataActiveSubscription below
                // overwrites it. This branch therefore fires only on the first successful query
                // after the store stops reporting the subscription; later queries see the stored
                // false and stay quiet.
                if (mDB.hasActiveSubscription()&&!mIsPremium) {
                    // create personal folder for users whose subscription ended
                    mDB.insertFirstPersonalFolder();

                    // inform the user about the fact that their subscription has been cancelled
                    // and autocreated personal folder
                    ShowSubscriptionCancelledMessage();
                    helperNeeded = true;

                } // subscription is active and/or new personal folder has been inserted
                // Stores the current state, so the next query compares against it. On a failed
                // query nothing here runs, and the stored flag and mIsPremium keep their old
                // values.
                mDB.updateUserDataActiveSubscription(mIsPremium);

                if (mDisplayFolders) {
                    // The folders are reloaded from DB, so the additions and deletions made by
                    // updateFoldersDB are already applied.
                    ClsFolder [] folders = mDB.LoadFolders(false,true);

                    for(int i = 0; i < folders.length; i++){
                        // The store answer is written first and the two overrides after it.
                        // Example: a folder not owned in the store but priced "0.00" ends up true,
                        // and so does a folder priced "2.99" for a premium user. The price test is
                        // an exact string match, so "0" or "0.0" does not count as free.
                        folders[i].purchased =  inventory.hasPurchase(folders[i].sku_productID);
                        if(folders[i].price.equals("0.00")){
                            folders[i].purchased = true;
                        }
                        if(mIsPremium){
                            folders[i].purchased = true;
                        }
                        // update mDB folder
                        mDB.updateFolder(folders[i]);
                    }
                    // The whole array is handed over; the task itself picks the purchased folders
                    // and downloads only when mCompleteSynchronization is true. The folders are
                    // displayed at once, without waiting for that download.
                    new AsyncCallWSDownloadFolderContent().execute(folders);
                    // On the start-up path through AsyncCallWSSynchronizeFolders there is no
                    // callback, so displayFolders is not called there.
                    if (mActFoldersCallBackClass!=null) {
                        mActFoldersCallBackClass.displayFolders();
                    }
                }
            }
            // The helper is released once its query has answered, unless the cancelled-subscription
            // dialog still needs it for its purchase flow.
            if (!helperNeeded) mHelper.dispose();
        }
    };



    /**
     * Only stores the context and opens DB with it; no network work starts until synchronize is
     * called.
     */
    public UtilSynchronizeFolders(Context context) {
        mContext = context;
        mDB = new DB(mContext);
    }


    /**
     * Overwritten for every search row in syncFolder, so after a sync it holds the Media_ID of the
     * last row read, or "" if that row had none.
     */
    String mTempImageID = null;

    /**
     * Both flags are stored before the connectivity check, so the background task and a retry read
     * the values of this call. mWSCallSuccessful is reset first, so if parsing throws, the run
     * counts as a failure instead of reusing an earlier success.
     */
    public void synchronize(final Boolean completeSync, final Boolean showWaitingScreen, final Boolean showRetry) {
        mCompleteSynchronization = completeSync;
        mShowWaitingScreen = showWaitingScreen;


        if (UtilWS.isConnctd(mContext, "")) {
            mWSCallSuccessful = false;
            new AsyncCallWSSynchronizeFolders().execute();

        } else {
            // no network: offer to retry
            if (showRetry) {
                // Only reached when offline with showRetry true; offline with showRetry false, the
                // call returns having done nothing, and no callback fires.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(mContext.getResources().getString(R.string.network_problems));
                builder.setMessage(mContext.getResources().getString(R.string.no_network_available));
                // Not cancelable, so the user must choose retry or the home screen.
                builder.setCancelable(false);
                builder.setPositiveButton(this.mContext.getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Re-runs the whole check with the same three arguments, so if the device
                        // is still offline the same dialog appears again.
                        synchronize(completeSync, showWaitingScreen, showRetry);
                    }
                });

                builder.setNegativeButton(mContext.getResources().getString(R.string.homepage), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(mContext, ActMain.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // remove all other activities
                        mContext.startActivity(intent);
                    }
                });

                AlertDialog alert11 = builder.create();
                alert11.show();
                // Hands the dialog to the hosting activity's field, where it can be reached after
                // this method returns.
                setDialogReference(alert11);
            }
        }
    }

    /**
     * Runs on the AsyncTask background thread and passes no parameters (pList stays null). The
     * response is read as diffgram, then NewDataSet, then one child per package, and each child
     * becomes one ClsFolder.
     */
    public void getLoadActivePaymentPackagesContent() {
        ArrayList<PropertyInfo> pList = null;

        if (UtilWS.isConnctd(mContext, "")) {

            try {
                SoapObject result = UtilWS.callWS("LoadActivePaymentPackages", pList, false, 0, null, mDB.LoadLoginCredentials());
                SoapObject currSoap;

                if (result != null) {
                    SoapObject diffgram = (SoapObject) result.getProperty("diffgram");
                    if (diffgram.hasProperty("NewDataSet")) {
                        SoapObject newDataSet = (SoapObject) diffgram.getProperty("NewDataSet");
                        int newDataSetCount = newDataSet.getPropertyCount();

                        // Each call replaces mFolders, so folders from an earlier call are dropped
                        // even if this call later fails.
                        mFolders = new ArrayList<ClsFolder>(newDataSetCount);
                        ClsFolder folder;
                        currSoap = (SoapObject) newDataSet.getProperty(0);

                        for (int i=0; i<newDataSetCount; i++) {
                            // Each child is read by property name, with a default when the
                            // property is absent. BrandingID has its spaces removed, Enabled
                            // defaults to "true", and the two false arguments are passed for
                            // values not read from the server.
                            currSoap = (SoapObject) newDataSet.getProperty(i);

                            // Missing fields fall back to defaults. A non-numeric PackageID or
                            // OrderID throws NumberFormatException, which the catch below logs,
                            // leaving mWSCallSuccessful unchanged (false unless set before).
                            folder = new ClsFolder(
                                    currSoap.hasProperty("PackageID")?Integer.parseInt(currSoap.getPropertyAsString("PackageID")):0,
                                    currSoap.hasProperty("PackageName")?currSoap.getPropertyAsString("PackageName"):"",
                                    currSoap.hasProperty("PackageURL2Buy")?currSoap.getPropertyAsString("PackageURL2Buy"):"",
                                    currSoap.hasProperty("PackageURL")?currSoap.getPropertyAsString("PackageURL"):"",
                                    currSoap.hasProperty("CountryID")?currSoap.getPropertyAsString("CountryID"):"0",
                                    currSoap.hasProperty("BrandingID")?currSoap.getPropertyAsString("BrandingID").replace(" ",""):"0",
                                    currSoap.hasProperty("SeasonID")? currSoap.getPropertyAsString("SeasonID"):"0",
                                    false,
                                    false,
                                    currSoap.hasProperty("PackageSKU")?currSoap.getPropertyAsString("PackageSKU"):"",
                                    currSoap.hasProperty("PackagePrice")?currSoap.getPropertyAsString("PackagePrice"):"",
                                    currSoap.hasProperty("CreationDate")?currSoap.getPropertyAsString("CreationDate"):"",
                                    currSoap.hasProperty("GerichtID")?currSoap.getPropertyAsString("GerichtID"):"0",
                                    currSoap.hasProperty("OrderID")?Integer.parseInt(currSoap.getPropertyAsString("OrderID")):0,
                                    currSoap.hasProperty("Enabled")?currSoap.getPropertyAsString("Enabled"):"true",
                                    currSoap.hasProperty("PackageDescription")?currSoap.getPropertyAsString("PackageDescription"):"");
                            mFolders.add(folder);
                        }

                        // Example: three package rows give three folders and true; a NewDataSet
                        // without children gives false, and updateFoldersDB then shows the retry
                        // dialog.
                        if (newDataSetCount>0)  {
                            mWSCallSuccessful = true;
                        } else { // new data set count = 0
                            mWSCallSuccessful = false;
                        }
                    } else { // no new dataset
                        mWSCallSuccessful = false;
                    }
                } else { // result = null
                    mWSCallSuccessful = false;
                }
            } catch(Exception e) { Mint.logException(e); }
        } else { //no Network available
            // Offline at the time of the call: updateFoldersDB will see false and offer a retry.
            mWSCallSuccessful = false;
        }
    }

    /**
     * Called on the UI thread from onPostExecute, after the background fetch has filled mFolders
     * and mWSCallSuccessful. The callback is stored first, because the inventory listener reads it
     * later.
     */
    public void updateFoldersDB(ActFolders callbackActivity) {

        mActFoldersCallBackClass = callbackActivity;


        // mWSCallSuccessful starts false; getLoadActivePaymentPackagesContent sets it.
        if (mWSCallSuccessful) {


            // First pass over the server list: enabled folders are inserted or updated. A disabled
            // folder is deleted only if it exists locally and is not purchased, so a purchased
            // folder stays even after the server disables it.
            for (int i=0; i<mFolders.size(); i++) {
                if (mFolders.get(i).enabled) {
                    mDB.insertOrUpdateFolder( mFolders.get(i) );
                } else { // exists on mDB?
                    // LoadFolder returns null for a folder that is not stored locally; such a
                    // disabled folder is simply skipped.
                    if (mDB.LoadFolder(mFolders.get(i).folderID) != null) { // has user purchased it?
                        if (!mDB.LoadFolder(mFolders.get(i).folderID).purchased) { // no
                            mDB.deleteFolder(mFolders.get(i).folderID); // then remove it from mDB
                        }
                    }

                }
            }

            // remove folders from mDB that are no longer delivered by the server:
            // walk through each folder in mDB and check if it's present in the server list
            ClsFolder [] folderTemp = mDB.LoadFolders(false,true);
            // Second pass: any local folder whose ID is not in the server list at all is deleted,
            // whether purchased or not. Example: local IDs 3, 5 and 8 against server IDs 3 and 5
            // delete folder 8. A disabled server folder still counts as found here, so the first
            // pass alone decides its fate.
            Boolean found = false;
            for(int i=0;i<folderTemp.length;i++) {
                found = false;
                for (int j=0;j<mFolders.size();j++) {
                    if (mFolders.get(j).folderID==folderTemp[i].folderID) {
                        if (!found) {
                            found = true;
                        }
                    }
                }
                if (!found) {
                    mDB.deleteFolder(folderTemp[i].folderID);
                }
            }


            // Passes the current flag back in, so the billing step uses the same display setting
            // as the previous run on this instance.
            callGoogleAPIforPurchases(mDisplayFolders);

        } else {
            // web service call failed, offer to retry

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getResources().getString(R.string.network_problems));
            builder.setMessage(mContext.getResources().getString(R.string.no_network_available));
            builder.setCancelable(false);
            // The retry runs the fetch task directly, without the connectivity check that
            // synchronize does. Because mActFoldersCallBackClass was just set, the retried run
            // keeps the same callback.
            builder.setPositiveButton(this.mContext.getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new AsyncCallWSSynchronizeFolders().execute();
                }
            });

            builder.setNegativeButton(mContext.getResources().getString(R.string.homepage), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // The intent is built with the application context, but it is started from
                    // mContext.
                    Intent intent = new Intent(mContext.getApplicationContext(), ActMain.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // remove all other activities
                    mContext.startActivity(intent);
                }
            });

            AlertDialog alert11 = builder.create();
            alert11.show();
            setDialogReference(alert11);
        }
    }

    /**
     * Setup is asynchronous: the inventory is queried only after setup reports success, and the
     * listener below does the folder work. When setup fails, the failure is only logged, and
     * folders are neither marked nor displayed.
     */
    public void callGoogleAPIforPurchases(boolean displayFolders) {
        mDisplayFolders = displayFolders;

        try {
            // The application object must be a GlobalApplicationState, which supplies the key
            // through getGPK; a failed cast or constructor is caught and logged, and the method
            // then only builds the purchase listener.
            mHelper = new IabHelper(mContext, ((GlobalApplicationState)mContext.getApplicationContext()).getGPK());

            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {

                    if (!result.isSuccess()) {
                        Mint.logEvent("Problem setting up In-app Billing: " + result, MintLogLevel.Error);
                    } else {
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    }
                }
            });
        } catch (Exception e) { Mint.logException(e); }


        // Built after startSetup returns; it is used only when the user taps subscribe again in
        // the cancelled-subscription dialog.
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                // On failure the abort is tracked with the result text and a payment-error toast
                // is shown; no folder data changes here.
                if (result.isFailure()) {
                    ((GlobalApplicationState)mContext.getApplicationContext()).doTracking(mContext.getResources().getString(R.string.track_folders), "Purchase aborted" , result.toString());
                    Toast.makeText(
                            mContext,
                            mContext.getResources().getString(R.string.payment_error), Toast.LENGTH_LONG).show();

                } else {
                    ((GlobalApplicationState)mContext.getApplicationContext()).doAdjustTracking(true);
                    ((GlobalApplicationState)mContext.getApplicationContext()).doTracking(mContext.getResources().getString(R.string.track_folders), "Purchase successful" , result.toString() + " sku: " + purchase.getSku());

                    Toast.makeText(
                            mContext,
                            mContext.getResources().getString(R.string.payment_success), Toast.LENGTH_LONG).show();

                    // On success the folder screen is started again with CLEAR_TOP, after the
                    // purchase has been tracked with its SKU and the success toast shown.
                    Intent intent = new Intent(mContext.getApplicationContext(), ActFolders.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // remove all other activities
                    ((Activity) mContext).startActivity(intent);
                }
            }
        };
    }

    /**
     * Runs on the download task's background thread. The purchased flags come from the inventory
     * pass that has just written them. Example: folders A (purchased) and B (not) with complete
     * sync on lead to syncFolder for A only, one folder after the other.
     */
    private void getAdvancedSearchForRecipesContent(ClsFolder[] folders) {
        // download the recipes of all purchased folders
        if (UtilWS.isConnctd(mContext, "")) {
            for (int ii = 0; ii < folders.length; ii++) {
                if (folders[ii].purchased && mCompleteSynchronization) {
                    syncFolder(folders[ii]);
                }
            } // end of for all folders
        } else { // no connection available
            // Offline at download time: nothing is fetched, and the flag records the failure.
            mWSCallDownloadFolderSuccessful = false;
        }
    }

    /**
     * Searches the server for all recipes matching the folder's filters, and fetches those not yet
     * linked locally to this folder through getLoadRecipeContent.
     */
    public void syncFolder(ClsFolder folder) {
        try {
            ArrayList<PropertyInfo> pList = null;
            PropertyInfo p = new PropertyInfo();

            // set parameters for accessing mServer
            pList = new ArrayList<PropertyInfo>();
            // Asks for page index 0 with a page size of 1000; no further page is requested, so the
            // search result is the whole input for this folder.
            p = new PropertyInfo();     p.setName("pageSize");              p.setValue("1000");                     p.setType(int.class);		pList.add(p);
            p = new PropertyInfo();		p.setName("pageIndex");			p.setValue("0");					p.setType(int.class);		pList.add(p);
            p = new PropertyInfo();		p.setName("keyword");			p.setValue("");						p.setType(String.class);	pList.add(p);
            p = new PropertyInfo();		p.setName("includedIngredients");	p.setValue("");					p.setType(String.class);	pList.add(p);
            p = new PropertyInfo();		p.setName("excludedIngredients");	p.setValue("");					p.setType(String.class);	pList.add(p);
            // A filter ID of 0 is sent as an empty string and any other value as its decimal text.
            // Example: seasonID 0 sends "" and seasonID 4 sends "4"; the same rule holds for the
            // next three IDs.
            p = new PropertyInfo();		p.setName("gerichtID");			if (folder.gerichtID==0) { p.setValue(""); } else {p.setValue(""+folder.gerichtID); }	p.setType(String.class);	pList.add(p);
            p = new PropertyInfo();		p.setName("seasonID");			if (folder.seasonID==0) { p.setValue(""); }	else { p.setValue(""+folder.seasonID); } 	p.setType(String.class);	pList.add(p);
            p = new PropertyInfo();		p.setName("countryID");			if (folder.countryID==0) { p.setValue(""); } else { p.setValue(""+folder.countryID); }	p.setType(String.class);	pList.add(p);
            p = new PropertyInfo();		p.setName("brandingID");			if (folder.brandingID==0) { p.setValue(""); } else { p.setValue(""+folder.brandingID); }	p.setType(String.class);	pList.add(p);
            // The main-ingredient filter is always sent empty, because a folder supplies no value
            // for it.
            p = new PropertyInfo();		p.setName("mainingredientID");		p.setValue("");						p.setType(String.class);	pList.add(p);

            // The response is expected as diffgram, then NewDataSet, then one table per result
            // row.
            SoapObject result = UtilWS.callWS("SearchForRecipesV1", pList, false, 0, null, mDB.LoadLoginCredentials());
            SoapObject diffgram = null;
            SoapObject newDataSet = null;
            SoapObject newDataSetTable = null;

            if (result != null) {
                diffgram = (SoapObject) result.getProperty("diffgram");
                if (diffgram.hasProperty("NewDataSet")) {
                    newDataSet = (SoapObject) diffgram.getProperty("NewDataSet");
                    int tableCount = newDataSet.getPropertyCount();
                    String recipeId = "";
                    // Cleared before the loop; getLoadRecipeContent assigns a new object for each
                    // recipe it handles.
                    mRecipe = null;

                    // Starts at index 1, so the child at index 0 is never read as a recipe row.
                    // Example: tableCount 4 reads rows 1, 2 and 3.
                    for (int i=1; i<tableCount; i++) {

                        newDataSetTable = (SoapObject) newDataSet.getProperty(i);

                        // A row without RecipeID passes "" on to the folder check and to the
                        // recipe load.
                        if (newDataSetTable.hasProperty("RecipeID")) {
                            recipeId = newDataSetTable.getPropertyAsString("RecipeID");
                        } else {
                            recipeId = "";
                        }
                        // Stored in the shared mTempImageID field, which each row overwrites; the
                        // recipe load reads its own Media_ID instead.
                        if (newDataSetTable.hasProperty("Media_ID")) {
                            mTempImageID = newDataSetTable.getPropertyAsString("Media_ID");
                        } else {
                            mTempImageID = "";
                        }

                        // only sync if recipe is not yet in local folder
                        if(!mDB.isRecipeInDBandInFolder(""+folder.folderID, recipeId)) {
                            // insert info from above into local mDB table
                            getLoadRecipeContent(recipeId,folder);
                        }

                    }

                    // Any positive count counts as success, including a count of 1, for which the
                    // loop read no row.
                    if (tableCount>0) {
                        mWSCallDownloadFolderSuccessful = true;
                    } else { // new data set count = 0
                        mWSCallDownloadFolderSuccessful = false;
                    }

                } else { // no newdataset
                    mWSCallDownloadFolderSuccessful = false;
                }
            } else { // result = null
                mWSCallDownloadFolderSuccessful = false;
            }
        } catch (Exception e) {
            // Any exception, including a parse error thrown inside getLoadRecipeContent, ends this
            // folder's loop and leaves the success flag unchanged. The caller then goes on with
            // the next purchased folder.
            e.printStackTrace();
            Mint.logException(e);
        }
    }

    /**
     * Either links a recipe that is already stored locally to the folder, or downloads it with
     * LoadRecipePlus, fills mRecipe from the returned tables and stores it. Exceptions are not
     * caught here and reach the caller's catch.
     */
    public void getLoadRecipeContent(String pRecipeID, ClsFolder folder) {
        mRecipe = mDB.LoadRecipePlus(""+pRecipeID);


        // LoadRecipePlus gives recipeID 0 when the recipe is not stored locally. A recipe that is
        // already stored is not downloaded again, only marked and linked to this folder.
        if (mRecipe.recipeID!=0) {
            // The stored recipe is marked as favourite and linked to the folder, without any
            // network call.
            mDB.markRecipeAsFavorite(""+pRecipeID);
            mDB.insertFolder_Recipes(""+folder.folderID, ""+pRecipeID,null,0,0);
        } else { // recipe not yet in local DB

            // The lists are emptied, so that whatever the locally loaded object held is not stored
            // with the downloaded recipe.
            mRecipe.imagesList.clear();
            mRecipe.stepsList.clear();
            mRecipe.ingredientsList.clear();
            mRecipe.videoList.clear();

            ArrayList<PropertyInfo> pList = null;
            PropertyInfo p = new PropertyInfo();

            pList = new ArrayList<PropertyInfo>();
            // The ID is sent as text, with the int type set on the property.
            p = new PropertyInfo();		p.setName("recipeid");			p.setValue(""+pRecipeID);		p.setType(int.class);	pList.add(p);

            SoapObject result = UtilWS.callWS("LoadRecipePlus", pList, false, 0, null, mDB.LoadLoginCredentials());
            SoapObject diffgram = null;
            SoapObject newDataSet = null;
            SoapObject currentNewDataSetTable = null;

            // A null result stores nothing and gives the caller no signal, so the recipe stays
            // missing until a later sync.
            if (result != null) {

                diffgram = (SoapObject) result.getProperty("diffgram");
                newDataSet = (SoapObject) diffgram.getProperty("NewDataSet");

                // Each table is recognised by the start of its id attribute, compared in lower
                // case; an id such as StepsList2 becomes stepslist2 and goes to the steps branch.
                // Tables matching none of the five prefixes are ignored.
                for (int i=0; i<newDataSet.getPropertyCount(); i++) {
                    currentNewDataSetTable = (SoapObject) newDataSet.getProperty(i);

                    if (currentNewDataSetTable.getAttribute("id").toString().toLowerCase().indexOf("recipecoredata")==0) {

                        // Absent fields get defaults. A present but non-numeric value for any
                        // integer, long or double field throws NumberFormatException, which aborts
                        // this recipe and the rest of the folder's loop in syncFolder.
                        mRecipe.recipeID  			= Integer.parseInt(currentNewDataSetTable.hasProperty("RecipeID")?currentNewDataSetTable.getPropertyAsString("RecipeID"):"0");
                        mRecipe.name      			= currentNewDataSetTable.hasProperty("Name")?currentNewDataSetTable.getPropertyAsString("Name"):"";
                        mRecipe.ingredientsAsString        = currentNewDataSetTable.hasProperty("Ingredients")?currentNewDataSetTable.getPropertyAsString("Ingredients"):"";
                        mRecipe.preparation 		= currentNewDataSetTable.hasProperty("Preparation")?currentNewDataSetTable.getPropertyAsString("Preparation"):"";
                        mRecipe.remark      		= currentNewDataSetTable.hasProperty("Remark")?currentNewDataSetTable.getPropertyAsString("Remark"):"";
                        mRecipe.servings    		= Integer.parseInt(currentNewDataSetTable.hasProperty("Servings")?currentNewDataSetTable.getPropertyAsString("Servings"):"0");
                        mRecipe.preparationTime 	= Integer.parseInt(currentNewDataSetTable.hasProperty("PreparationTime")?currentNewDataSetTable.getPropertyAsString("PreparationTime"):"0");
                        mRecipe.averageRating           = Double.parseDouble(currentNewDataSetTable.hasProperty("AverageRating")?currentNewDataSetTable.getPropertyAsString("AverageRating"):"0");
                        // The image URL is derived from Media_ID through UtilWS; an absent
                        // Media_ID passes "" to it.
                        mRecipe.imagePath      		        = UtilWS.getImageUrlFromMediaID(currentNewDataSetTable.hasProperty("Media_ID")?currentNewDataSetTable.getPropertyAsString("Media_ID"):"","3",false);
                        mRecipe.severity            = Integer.parseInt(currentNewDataSetTable.hasProperty("Severity")?currentNewDataSetTable.getPropertyAsString("Severity"):"0");
                        mRecipe.url          		= currentNewDataSetTable.hasProperty("Url")?currentNewDataSetTable.getPropertyAsString("Url"):"";
                        mRecipe.allowChangeServings          = Boolean.parseBoolean(currentNewDataSetTable.hasProperty("AllowChangeServings")?currentNewDataSetTable.getPropertyAsString("AllowChangeServings"):"true");
                        mRecipe.nick              = currentNewDataSetTable.hasProperty("Nick")?currentNewDataSetTable.getPropertyAsString("Nick"):"";
                        mRecipe.userID                 = Integer.parseInt(currentNewDataSetTable.hasProperty("UserID")?currentNewDataSetTable.getPropertyAsString("UserID"):"0");
                        mRecipe.fat          		= Double.parseDouble(currentNewDataSetTable.hasProperty("Fat")?currentNewDataSetTable.getPropertyAsString("Fat"):"0");

                        // Parse errors here are swallowed. If the carbohydrates value fails,
                        // protein is not parsed either, and both keep the values of the loaded
                        // object.
                        try {
                            mRecipe.carbohydrates       = Double.parseDouble(currentNewDataSetTable.hasProperty("Carbohydrates")?currentNewDataSetTable.getPropertyAsString("Carbohydrates"):"0");
                            mRecipe.protein             = Double.parseDouble(currentNewDataSetTable.hasProperty("Protein")?currentNewDataSetTable.getPropertyAsString("Protein"):"0");
                        } catch (Exception e) {};

                        mRecipe.calories              = Integer.parseInt(currentNewDataSetTable.hasProperty("Calories")?currentNewDataSetTable.getPropertyAsString("Calories"):"0");
                        mRecipe.commentCount          	= Integer.parseInt(currentNewDataSetTable.hasProperty("CommentCount")?currentNewDataSetTable.getPropertyAsString("CommentCount"):"0");
                        mRecipe.mainIngredientID 	        = Integer.parseInt(currentNewDataSetTable.hasProperty("MainIngredientID")?currentNewDataSetTable.getPropertyAsString("MainIngredientID"):"0");
                        // Missing season or dish IDs fall back to the folder's own IDs. Example: a
                        // folder with seasonID 2 gives the recipe seasonID 2 when the table has
                        // none.
                        mRecipe.seasonID                        = Integer.parseInt(currentNewDataSetTable.hasProperty("SeasonID")?currentNewDataSetTable.getPropertyAsString("SeasonID"):""+folder.seasonID);
                        mRecipe.gerichtID                        = Integer.parseInt(currentNewDataSetTable.hasProperty("GerichtID")?currentNewDataSetTable.getPropertyAsString("GerichtID"):""+folder.gerichtID);
                        mRecipe.enabled                     = Boolean.parseBoolean(currentNewDataSetTable.hasProperty("enabled")?currentNewDataSetTable.getPropertyAsString("enabled"):"true");
                        mRecipe.brandingID                        = Integer.parseInt(currentNewDataSetTable.hasProperty("brandingID")?currentNewDataSetTable.getPropertyAsString("brandingID"):"0");
                        mRecipe.brandingImageUrl       = currentNewDataSetTable.hasProperty("brandingImageUrl")?currentNewDataSetTable.getPropertyAsString("brandingImageUrl"):"";
                        mRecipe.brandingUrl       = currentNewDataSetTable.hasProperty("brandingUrl")?currentNewDataSetTable.getPropertyAsString("brandingUrl"):"";
                        mRecipe.brandingName       = currentNewDataSetTable.hasProperty("brandingName")?currentNewDataSetTable.getPropertyAsString("brandingName"):"";
                        mRecipe.brandingDescription       = currentNewDataSetTable.hasProperty("brandingDescription")?currentNewDataSetTable.getPropertyAsString("brandingDescription"):"";


                        // Parsed from the raw Media_ID text, so an empty string here throws; the
                        // default "0" is used only when the property is absent.
                        mRecipe.media_ID = Long.parseLong(currentNewDataSetTable.hasProperty("Media_ID")?currentNewDataSetTable.getPropertyAsString("Media_ID"):"0");
                        mRecipe.dishCategory                = currentNewDataSetTable.hasProperty("dishCategory")?currentNewDataSetTable.getPropertyAsString("dishCategory"):"";
                        mRecipe.dishStatus                  = currentNewDataSetTable.hasProperty("dishStatus")?currentNewDataSetTable.getPropertyAsString("dishStatus"):"";
                        mRecipe.ratings                  = Integer.parseInt(currentNewDataSetTable.hasProperty("ratings")?currentNewDataSetTable.getPropertyAsString("ratings"):"0");;
                        mRecipe.visits                  = Integer.parseInt(currentNewDataSetTable.hasProperty("visits")?currentNewDataSetTable.getPropertyAsString("visits"):"0");;
                        mRecipe.topRecipe                = Boolean.parseBoolean(currentNewDataSetTable.hasProperty("topRecipe")?currentNewDataSetTable.getPropertyAsString("topRecipe"):"false");
                        mRecipe.inRandomRecipe             = Boolean.parseBoolean(currentNewDataSetTable.hasProperty("inRandomRecipe")?currentNewDataSetTable.getPropertyAsString("inRandomRecipe"):"false");
                        // Boolean.parseBoolean gives false for any text other than "true" in any
                        // letter case, so only the defaults differ between these flags.
                        mRecipe._checked                 = Boolean.parseBoolean(currentNewDataSetTable.hasProperty("_checked")?currentNewDataSetTable.getPropertyAsString("_checked"):"true");

                        // String fields whose value equals anyType{} are stored as empty strings;
                        // numeric fields get no such treatment.
                        if (mRecipe.name.equals("anyType{}"))               {mRecipe.name               = ""; }
                        if (mRecipe.ingredientsAsString.equals("anyType{}"))       {mRecipe.ingredientsAsString      = ""; }
                        if (mRecipe.preparation.equals("anyType{}"))        {mRecipe.preparation        = ""; }
                        if (mRecipe.remark.equals("anyType{}"))             {mRecipe.remark             = ""; }
                        if (mRecipe.imagePath.equals("anyType{}"))               {mRecipe.imagePath               = ""; }
                        if (mRecipe.url.equals("anyType{}"))                      {mRecipe.url                     = ""; }
                        if (mRecipe.nick.equals("anyType{}"))                      {mRecipe.nick                     = ""; }
                        if (mRecipe.brandingImageUrl.equals("anyType{}"))      {mRecipe.brandingImageUrl     = ""; }
                        if (mRecipe.brandingUrl.equals("anyType{}"))      {mRecipe.brandingUrl     = ""; }
                        if (mRecipe.brandingName.equals("anyType{}"))      {mRecipe.brandingName     = ""; }
                        if (mRecipe.brandingDescription.equals("anyType{}"))      {mRecipe.brandingDescription     = ""; }
                        if (mRecipe.dishCategory.equals("anyType{}"))        {mRecipe.dishCategory        = ""; }
                        if (mRecipe.dishStatus.equals("anyType{}"))        {mRecipe.dishStatus        = ""; }

                    } else if (currentNewDataSetTable.getAttribute("id").toString().toLowerCase().indexOf("imageslist")==0) {
                        // Uses mRecipe.recipeID as it stands at this point, so the core-data table
                        // must come before the list tables. Otherwise images, videos and
                        // ingredients carry 0, the ID of the object that was not found locally.
                        ClsRecipeImage image = new ClsRecipeImage(currentNewDataSetTable.hasProperty("Media_ID")?currentNewDataSetTable.getPropertyAsString("Media_ID"):"",String.valueOf(mRecipe.recipeID),
                                UtilWS.getImageUrlFromMediaID(currentNewDataSetTable.hasProperty("Media_ID")?currentNewDataSetTable.getPropertyAsString("Media_ID"):"","3",false),
                                currentNewDataSetTable.hasProperty("UploadDateTime")?currentNewDataSetTable.getPropertyAsString("UploadDateTime"):"",
                                currentNewDataSetTable.hasProperty("User_ID")?currentNewDataSetTable.getPropertyAsString("User_ID"):"",
                                currentNewDataSetTable.hasProperty("Nick")?(!currentNewDataSetTable.getPropertyAsString("Nick").equals("anyType{}")?currentNewDataSetTable.getPropertyAsString("Nick"):""):"",
                                currentNewDataSetTable.hasProperty("Description")?(!currentNewDataSetTable.getPropertyAsString("Description").equals("anyType{}")?currentNewDataSetTable.getPropertyAsString("Description"):""):"",
                                currentNewDataSetTable.hasProperty("Sort")?currentNewDataSetTable.getPropertyAsString("Sort"):"",
                                currentNewDataSetTable.hasProperty("isPreparation")?currentNewDataSetTable.getPropertyAsString("isPreparation"):"",
                                currentNewDataSetTable.hasProperty("isApproved")?currentNewDataSetTable.getPropertyAsString("isApproved"):"");
                        // Only images with isApproved above zero are kept; unapproved ones are
                        // dropped before storage.
                        if ( image.isApproved >0) {
                            mRecipe.imagesList.add(image);
                        }

                    } else if (currentNewDataSetTable.getAttribute("id").toString().toLowerCase().indexOf("videoslist")==0) {
                        ClsRecipeVideo video = new ClsRecipeVideo(currentNewDataSetTable.hasProperty("Media_ID")?currentNewDataSetTable.getPropertyAsString("Media_ID"):"",String.valueOf(mRecipe.recipeID),
                                currentNewDataSetTable.hasProperty("MediaServiceFileName")?currentNewDataSetTable.getPropertyAsString("MediaServiceFileName"):"",
                                currentNewDataSetTable.hasProperty("UploadDateTime")?currentNewDataSetTable.getPropertyAsString("UploadDateTime"):"",
                                currentNewDataSetTable.hasProperty("User_ID")?currentNewDataSetTable.getPropertyAsString("User_ID"):"",
                                currentNewDataSetTable.hasProperty("Nick")?(!currentNewDataSetTable.getPropertyAsString("Nick").equals("anyType{}")?currentNewDataSetTable.getPropertyAsString("Nick"):""):"",
                                currentNewDataSetTable.hasProperty("Description")?(!currentNewDataSetTable.getPropertyAsString("Description").equals("anyType{}")?currentNewDataSetTable.getPropertyAsString("Description"):""):"",
                                currentNewDataSetTable.hasProperty("Sort")?currentNewDataSetTable.getPropertyAsString("Sort"):"",
                                currentNewDataSetTable.hasProperty("isPreparation")?currentNewDataSetTable.getPropertyAsString("isPreparation"):"",
                                currentNewDataSetTable.hasProperty("isApproved")?currentNewDataSetTable.getPropertyAsString("isApproved"):"");
                        // The same approval filter applies to videos.
                        if ( video.isApproved >0) {
                            mRecipe.videoList.add(video);
                        }
                    } else if (currentNewDataSetTable.getAttribute("id").toString().toLowerCase().indexOf("stepslist")==0) {


                        // Steps are all kept whatever their isApproved value, which is stored with
                        // the step. Unlike images, the step takes its recipe ID from its own
                        // RecipeID field.
                        ClsRecipeStep step = new ClsRecipeStep(	Integer.parseInt(currentNewDataSetTable.hasProperty("ID")?currentNewDataSetTable.getPropertyAsString("ID"):"0")
                                ,Integer.parseInt(currentNewDataSetTable.hasProperty("RecipeID")?currentNewDataSetTable.getPropertyAsString("RecipeID"):"0")
                                ,currentNewDataSetTable.hasProperty("Preparation")?(!currentNewDataSetTable.getPropertyAsString("Preparation").equals("anyType{}")?currentNewDataSetTable.getPropertyAsString("Preparation"):""):""
                                ,Long.parseLong(currentNewDataSetTable.hasProperty("MediaID")?currentNewDataSetTable.getPropertyAsString("MediaID"):"0")
                                ,Integer.parseInt(currentNewDataSetTable.hasProperty("OrderID")?currentNewDataSetTable.getPropertyAsString("OrderID"):"0")
                                ,Integer.parseInt(currentNewDataSetTable.hasProperty("isApproved")?currentNewDataSetTable.getPropertyAsString("isApproved"):"0")
                                ,"");
                        mRecipe.stepsList.add(step);
                    } else if (currentNewDataSetTable.getAttribute("id").toString().toLowerCase().indexOf("ingredientslist")==0) {
                        //create instance of type "individual ingredient"
                        ClsRecipeIngredient ingredientelement = new ClsRecipeIngredient(Integer.parseInt(currentNewDataSetTable.hasProperty("IngredientID")?currentNewDataSetTable.getPropertyAsString("IngredientID"):"0")
                                ,mRecipe.recipeID
                                ,Double.parseDouble(currentNewDataSetTable.hasProperty("Portion")?currentNewDataSetTable.getPropertyAsString("Portion"):"0")
                                ,Integer.parseInt(currentNewDataSetTable.hasProperty("UnitID")?currentNewDataSetTable.getPropertyAsString("UnitID"):"0")
                                ,currentNewDataSetTable.hasProperty("Ingredient")?(!currentNewDataSetTable.getPropertyAsString("Ingredient").equals("anyType{}")?currentNewDataSetTable.getPropertyAsString("Ingredient"):""):""
                                ,0
                                ,currentNewDataSetTable.hasProperty("Unit")?(!currentNewDataSetTable.getPropertyAsString("Unit").equals("anyType{}")?currentNewDataSetTable.getPropertyAsString("Unit"):""):""
                                ,Integer.parseInt(currentNewDataSetTable.hasProperty("AltIngredientID")?currentNewDataSetTable.getPropertyAsString("AltIngredientID"):"0")
                                ,currentNewDataSetTable.hasProperty("AltIngredient")?(!currentNewDataSetTable.getPropertyAsString("AltIngredient").equals("anyType{}")?currentNewDataSetTable.getPropertyAsString("AltIngredient"):""):"");

                        // add ingredient to list of ingredients
                        mRecipe.ingredientsList.add(ingredientelement);
                    }
                }//end of for each object

                // store recipe and mark it as favorite
                mDB.InsertOrUpdateRecipePlus(mRecipe);
                // The favourite mark and the folder link use the ID parsed from the server, not
                // pRecipeID; if no core-data table arrived, that ID is still 0.
                mDB.markRecipeAsFavorite(""+mRecipe.recipeID);
                // and put it in the respectve folder
                mDB.insertFolder_Recipes(""+folder.folderID, ""+mRecipe.recipeID,null,0,0);

            }
        }
    }

    /**
     * Runs the same search as syncFolder, but fetches each missing recipe with LoadRecipeOnlyRead
     * and stores only a flat ClsRecipe through InsertRecipe. No image, video, step or ingredient
     * lists are stored.
     */
    public void syncFolder_old(ClsFolder folder) {
        try {
            ArrayList<PropertyInfo> pList = null;
            PropertyInfo p = new PropertyInfo();

            // set parameters for accessing mServer
            pList = new ArrayList<PropertyInfo>();
            // The search parameters match syncFolder's, including the rule that a zero filter ID
            // is sent as an empty string.
            p = new PropertyInfo();     p.setName("pageSize");              p.setValue("1000");                     p.setType(int.class);		pList.add(p);
            p = new PropertyInfo();		p.setName("pageIndex");			p.setValue("0");					p.setType(int.class);		pList.add(p);
            p = new PropertyInfo();		p.setName("keyword");			p.setValue("");						p.setType(String.class);	pList.add(p);
            p = new PropertyInfo();		p.setName("includedIngredients");	p.setValue("");					p.setType(String.class);	pList.add(p);
            p = new PropertyInfo();		p.setName("excludedIngredients");	p.setValue("");					p.setType(String.class);	pList.add(p);
            p = new PropertyInfo();		p.setName("gerichtID");			if (folder.gerichtID==0) { p.setValue(""); } else {p.setValue(""+folder.gerichtID); }	p.setType(String.class);	pList.add(p);
            p = new PropertyInfo();		p.setName("seasonID");			if (folder.seasonID==0) { p.setValue(""); }	else { p.setValue(""+folder.seasonID); } 	p.setType(String.class);	pList.add(p);
            p = new PropertyInfo();		p.setName("countryID");			if (folder.countryID==0) { p.setValue(""); } else { p.setValue(""+folder.countryID); }	p.setType(String.class);	pList.add(p);
            p = new PropertyInfo();		p.setName("brandingID");			if (folder.brandingID==0) { p.setValue(""); } else { p.setValue(""+folder.brandingID); }	p.setType(String.class);	pList.add(p);
            p = new PropertyInfo();		p.setName("mainingredientID");		p.setValue("");						p.setType(String.class);	pList.add(p);

            SoapObject result = UtilWS.callWS("SearchForRecipesV1", pList, false, 0, null, mDB.LoadLoginCredentials());
            SoapObject diffgram = null;
            SoapObject newDataSet = null;
            SoapObject newDataSetTable = null;

            if (result != null) {
                diffgram = (SoapObject) result.getProperty("diffgram");
                if (diffgram.hasProperty("NewDataSet")) {
                    newDataSet = (SoapObject) diffgram.getProperty("NewDataSet");
                    int tableCount = newDataSet.getPropertyCount();
                    String recipeId = "";
                    String imageId = "";
                    // One variable is reused across rows; each stored recipe is a newly built
                    // object.
                    ClsRecipe recipe = null;

                    // Starts at 1 as in syncFolder, so the child at index 0 is skipped here too.
                    for (int i=1; i<tableCount; i++) {

                        newDataSetTable = (SoapObject) newDataSet.getProperty(i);

                        if (newDataSetTable.hasProperty("RecipeID")) {
                            recipeId = newDataSetTable.getPropertyAsString("RecipeID");
                        } else {
                            recipeId = "";
                        }
                        if (newDataSetTable.hasProperty("Media_ID")) {
                            // Kept per row, because the image URL of the stored recipe is built
                            // from the search row's Media_ID rather than from the recipe response.
                            imageId = newDataSetTable.getPropertyAsString("Media_ID");
                        } else {
                            imageId="";
                        }

                        // only sync if recipe is not yet in local folder
                        if(!mDB.isRecipeInDBandInFolder(""+folder.folderID, recipeId)) {
                            // insert info from above into local mDB table
                            ArrayList<PropertyInfo> pList2 = null;

                            // set parameters for accessing mServer
                            pList2 = new ArrayList<PropertyInfo>();
                            // Reuses the outer p variable; the search parameter list was already
                            // sent, so only the new list receives it.
                            p = new PropertyInfo();		p.setName("recipeid");		p.setValue(""+recipeId);	p.setType(int.class);	pList2.add(p);
                            // go online and download
                            SoapObject result2 = UtilWS.callWS("LoadRecipeOnlyRead", pList2, false, 0, null, mDB.LoadLoginCredentials());
                            SoapObject diffgram2 = null;
                            SoapObject newDataSet2 = null;
                            SoapObject RecipeCoreData = null;

                            if (result2!=null) {
                                diffgram2 = (SoapObject) result2.getProperty("diffgram");
                                newDataSet2 = (SoapObject) diffgram2.getProperty("NewDataSet");
                                // The core-data table is looked up directly by property name.
                                // Fields default to empty strings, except AllowChangeServings,
                                // which defaults to "false" (true in getLoadRecipeContent), and
                                // SeasonID and GerichtID, which default to "0".
                                RecipeCoreData = (SoapObject) newDataSet2.getProperty("RecipeCoreData");

                                // create new recipe object
                                recipe = new ClsRecipe(	RecipeCoreData.hasProperty("RecipeID")?RecipeCoreData.getPropertyAsString("RecipeID"):""
                                        ,RecipeCoreData.hasProperty("Name")?RecipeCoreData.getPropertyAsString("Name"):""
                                        ,RecipeCoreData.hasProperty("Ingredients")?RecipeCoreData.getPropertyAsString("Ingredients"):""
                                        ,RecipeCoreData.hasProperty("Preparation")?RecipeCoreData.getPropertyAsString("Preparation"):""
                                        ,RecipeCoreData.hasProperty("Remark")?RecipeCoreData.getPropertyAsString("Remark"):""
                                        ,RecipeCoreData.hasProperty("Servings")?RecipeCoreData.getPropertyAsString("Servings"):""
                                        ,RecipeCoreData.hasProperty("PreparationTime")?RecipeCoreData.getPropertyAsString("PreparationTime"):""
                                        ,RecipeCoreData.hasProperty("AverageRating")?RecipeCoreData.getPropertyAsString("AverageRating"):""
                                        ,UtilWS.getImageUrlFromMediaID(imageId,"3",false)
                                        ,RecipeCoreData.hasProperty("Severity")?RecipeCoreData.getPropertyAsString("Severity"):""
                                        ,RecipeCoreData.hasProperty("Url")?RecipeCoreData.getPropertyAsString("Url"):""
                                        ,RecipeCoreData.hasProperty("AllowChangeServings")?RecipeCoreData.getPropertyAsString("AllowChangeServings"):"false"
                                        ,RecipeCoreData.hasProperty("Nick")?RecipeCoreData.getPropertyAsString("Nick"):""
                                        ,RecipeCoreData.hasProperty("UserID")?RecipeCoreData.getPropertyAsString("UserID"):""
                                        ,RecipeCoreData.hasProperty("Fat")?RecipeCoreData.getPropertyAsString("Fat"):""
                                        ,RecipeCoreData.hasProperty("Carbohydrates")?RecipeCoreData.getPropertyAsString("Carbohydrates"):""
                                        ,RecipeCoreData.hasProperty("Protein")?RecipeCoreData.getPropertyAsString("Protein"):""
                                        ,RecipeCoreData.hasProperty("Calories")?RecipeCoreData.getPropertyAsString("Calories"):""
                                        ,RecipeCoreData.hasProperty("CommentCount")?RecipeCoreData.getPropertyAsString("CommentCount"):""
                                        ,RecipeCoreData.hasProperty("MainIngredientID")?RecipeCoreData.getPropertyAsString("MainIngredientID"):""
                                        ,RecipeCoreData.hasProperty("SeasonID")?RecipeCoreData.getPropertyAsString("SeasonID"):"0"
                                        ,RecipeCoreData.hasProperty("GerichtID")?RecipeCoreData.getPropertyAsString("GerichtID"):"0");

                            } else { // no download: skip this recipe
                                // A failed recipe call skips just this row; the loop and the
                                // success flag are unaffected.
                                continue;
                            }
                            // end of create new recipe object
                            // handle special case with "anyType{}"
                            if (recipe.Remark.equals("anyType{}")) { recipe.Remark= ""; }
                            if (recipe.Ingredients.equals("anyType{}")) { recipe.Ingredients= ""; }
                            if (recipe.Preparation.equals("anyType{}")) { recipe.Preparation= ""; }

                            // Only Remark, Ingredients and Preparation were cleaned of anyType{}
                            // above; any other field holding that text is stored as it is.
                            mDB.InsertRecipe(recipe);
                            // mark recipe as favorite
                            mDB.markRecipeAsFavorite(""+recipe.RecipeID);
                            // and put it in the respectve folder
                            mDB.insertFolder_Recipes(""+folder.folderID, ""+recipe.RecipeID,null,0,0);
                        }// recipe already in folder set
                    }//end of for each object
                    // Same success rule as syncFolder: any positive table count counts, even one
                    // with no rows read.
                    if (tableCount>0) {
                        mWSCallDownloadFolderSuccessful = true;
                    } else { // new data set count = 0
                        mWSCallDownloadFolderSuccessful = false;
                    }

                } else { // no newdataset
                    mWSCallDownloadFolderSuccessful = false;
                }
            } else { // result = null
                mWSCallDownloadFolderSuccessful = false;
            }
        } catch (Exception e) {
            // Exceptions are only logged; rows after the failing one are not processed.
            Mint.logException(e);
        }
    }


    /**
     * Each run needs a new instance, because an AsyncTask executes once; the synchronize path and
     * the retry button in updateFoldersDB each create one. The progress dialog is built with the
     * task, even when it is never shown.
     */
    private class AsyncCallWSSynchronizeFolders extends AsyncTask<String, Void, Void> {

        // Background task
        CustomProgressDialog dialog = new CustomProgressDialog(mContext, mContext.getResources().getString(R.string.waiting_text));

        @Override
        protected Void doInBackground(String... records) {
            // The result is passed through the fields mFolders and mWSCallSuccessful, not the
            // return value.
            getLoadActivePaymentPackagesContent();
            return null;
        }

        // Output of background task
        @Override
        protected void onPostExecute(Void result) {
            // Dismisses only a dialog that is showing; any exception from dismiss is logged, and
            // the merge below still runs.
            if (dialog.isShowing()) {
                try { dialog.dismiss();
                } catch (Exception e) { Mint.logException(e); }
            }
            // Keeps the callback, so a retry started from ActFolders still displays the folders.
            updateFoldersDB(mActFoldersCallBackClass);
        } // End onPostExecute

        // Waiting screen while background task is going on
        @Override
        protected void onPreExecute() {
            // The dialog shows only when the current synchronize call asked for a waiting screen.
            if (mShowWaitingScreen) {
                dialog.show();
                setDialogReference(dialog);
            }
        } // end onPreExecute
    } // end Async synchronize all folders

    /**
     * Shown once when the stored subscription flag was set but the store no longer reports the
     * subscription; the inventory listener keeps mHelper alive for it.
     */
    private void ShowSubscriptionCancelledMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getResources().getString(R.string.subscription_cancelled));
        builder.setMessage(mContext.getResources().getString(R.string.subscription_cancelled_info));
        builder.setCancelable(false);
        builder.setPositiveButton(mContext.getResources().getString(R.string.subscribe_again), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starts a subs purchase of the same SKU on the kept helper, with request code 0,
                // an empty payload and mPurchaseFinishedListener, which handles the outcome. The
                // context must be an Activity here.
                mHelper.launchPurchaseFlow(((Activity) mContext), "0_abonnement", "subs", 0, mPurchaseFinishedListener, "");
            }
        });

        builder.setNegativeButton(mContext.getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {

            // Dismiss only closes the dialog; the personal folder inserted before it stays.
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog alert11 = builder.create();
        alert11.show();
        setDialogReference(alert11);
    }


    /**
     * Gives the dialog to the hosting activity by matching its class name in the activity's
     * toString, which by default starts with that name. Each check is independent, so every name
     * that matches receives the dialog.
     */
    private void setDialogReference(Dialog pDialog) {
        try {
            // A context that is not an Activity, or a failed cast to one of the four activity
            // types, raises an exception that is caught and logged; the dialog itself is already
            // showing.
            if (((Activity) mContext).toString().indexOf("ActFolders") >=0 ) { ((ActFolders) mContext).mDialogAA2 = pDialog; }
            if (((Activity) mContext).toString().indexOf("ActLogin") >=0 ) { ((ActLogin) mContext).mDialogAA = pDialog; }
            if (((Activity) mContext).toString().indexOf("ActUserSettings") >=0 ) { ((ActUserSettings) mContext).mDialogAA = pDialog; }
            if (((Activity) mContext).toString().indexOf("ActMain") >=0 ) { ((ActMain) mContext).mDialogAA = pDialog; }
        } catch(Exception e) {Mint.logException(e);}
    }

    /**
     * Started from the inventory listener with the reloaded folder array; it performs the recipe
     * downloads off the UI thread.
     */
    private class AsyncCallWSDownloadFolderContent extends AsyncTask<ClsFolder[], Void, Void> {

        // Background task
        CustomProgressDialog dialog = new CustomProgressDialog(mContext, mContext.getResources().getString(R.string.waiting_indicator));

        @Override
        protected Void doInBackground(ClsFolder[]... folders)
        {
            // execute was given a single array, so folders[0] is the whole ClsFolder[] from the
            // inventory pass.
            getAdvancedSearchForRecipesContent(folders[0]);
            return null;
        }


        // Output of background task
        @Override
        protected void onPostExecute(Void result) {
            // Only dismisses the dialog; the download outcome in mWSCallDownloadFolderSuccessful
            // is not read here.
            if (dialog.isShowing()) {
                try { dialog.dismiss();
                } catch (Exception e) { Mint.logException(e); }
            }
        } // end onPostExecute

        // Waiting screen while background task is going on
        @Override
        protected void onPreExecute() {
            // Unlike the first task, show is wrapped in a try, so a failure to show the dialog is
            // logged and the download still runs.
            if (mShowWaitingScreen) {
                try {
                    dialog.show();
                    setDialogReference(dialog);
                } catch (Exception e) { Mint.logException(e); }
            }
        } // end onPreExecute
    } // end Async task to download folder content


}
