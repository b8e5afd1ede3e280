/*
 * Drives the app's start screen. onCreate sets up Facebook event logging, a banner ad only for
 * users without an active subscription, push-notification category subscriptions, a
 * once-per-process folder sync, deep links and the drawer shortcuts, and then queues AsyncTasks
 * against SOAP web services when a connection exists. Each task fills member fields in
 * doInBackground on a worker thread and hands off to a UI method in onPostExecute: filter data
 * becomes the grid adapter, update data may open an alert, and admin data deletes or resets
 * locally stored recipes before a follow-up task reloads changed recipes and their images. Dialogs
 * are kept in fields so onDestroy can dismiss them, and onResume restarts the process when memory
 * use passes a threshold.
 */
package de.jaldezo.kochrezepte;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.splunk.mint.Mint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * Supplies activity_main and drawer_layout to CustomActionBarActivity through the two overrides
 * below; everything else this screen shows is wired up in onCreate and by the web-service tasks.
 */
public class ActMain extends CustomActionBarActivity {

    /**
     * Only assigned and loaded when the user has no active subscription, so it stays null for
     * subscribers.
     */
    private AdView mAdView;
    private DB mDB;
    /**
     * Public so the static showNotificationsDialog can store the dialog it shows; onDestroy
     * dismisses it if set.
     */
    public Dialog mDialog;
    /**
     * Dismissed in onDestroy when not null, like the other two dialog fields.
     */
    public Dialog mDialogAA;
    /**
     * Holds the update alert created by displayAppUpdateMessage so onDestroy can dismiss it.
     */
    private Dialog mDialogUpdate;
    /**
     * Rebuilt on every call to showAppFilterData and set on the grid.
     */
    private ArrayAdapterCategoryImage mImgAdapter;
    /**
     * The filter, daily-recipe and teaser fields are written by getLoadAppFilterDataContent on the
     * worker thread and read afterwards by showAppFilterData on the UI thread; if the call returns
     * null they keep these empty or zero defaults.
     */
    private String mFilterName = "";
    private String mFilterImgUrl = "";
    private int mFilterGerichtID = 0;
    private int mFilterSeasonID = 0;
    private int mFilterBrandingID = 0;
    private String mDailyRecipeName = "";
    private String mDailyRecipeImgUrl = "";
    private int mDailyRecipeID = 0;
    /**
     * Stays null until a LoadAppAdminData response with a NewDataSet arrives;
     * doBlacklistDeleteAndUpdate and updateRecipes both treat null as nothing to do.
     */
    private ArrayList<ClsBlackListEntry> mBlackListEntries;
    private String mTeaserTxt = "";
    /**
     * In showAppFilterData a non-empty "New" value replaces the plain teaser text or image, unless
     * it equals the text an empty SOAP element turns into.
     */
    private String mTeaserTxtNew = "";
    private String mTeaserImgUrl = "";
    private String mTeaserImgUrlNew = "";
    private String mTeaserUrl = "";
    /**
     * Empty means no update alert; it is set only when a row of LoadAppUpdateData matches
     * mThisAppVersionCode.
     */
    private String mAlertMessage = "";
    /**
     * Decimal text of this package's versionCode, so it can be compared with the VersionID strings
     * from the service: 57 becomes "57". It stays empty if the package lookup fails.
     */
    private String mThisAppVersionCode = "";
    /**
     * Passed both to NotificationsManager.handleNotifications and to each Notifications instance
     * created in onCreate.
     */
    private String SENDER_ID = "YOUR_SENDER_ID"; // nur für google push notifications
    /**
     * Read once in onCreate from the local DB; it decides whether the ad banner is set up.
     */
    private boolean mHasSubscription;
    /**
     * Created anew in each of the three notification branches of onCreate.
     */
    private Notifications notifications;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_main;
    }

    @Override
    protected int getDrawerLayoutResourceId() {
        return R.id.drawer_layout;
    }

    /**
     * Reads a string from the application's manifest meta-data bundle. It returns null when the
     * bundle is absent, when the key is missing, or when the package lookup fails; only the last
     * case is logged to Mint. Used for the Facebook application id and for the static image server
     * prefix.
     */
    private static String getMetadata(Context context, String name) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                return applicationInfo.metaData.getString(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Mint.logException(e);
        }

        return null;
    }

    /**
     * Expects a String argument, since the cast runs before parsing. "42" gives 42, while text
     * that is not a decimal int, such as "abc" or null, gives 0 and is logged. The deep-link code
     * treats a 0 result as no recipe.
     */
    public Integer tryParse(Object obj) {
        Integer retVal;
        try {
            retVal = Integer.parseInt((String) obj);
        } catch (NumberFormatException nfe) {
            retVal = 0;
            Mint.logException(nfe);
        }
        return retVal;
    }

    /**
     * Opens the recipe detail screen for the given id, passing it under _recipeId together with a
     * fixed list title.
     */
    private void showRecipeByID(int id) {
        Intent i = new Intent(this,ActRecipeDetail.class);
        Bundle b = new Bundle();
        b.putInt("_recipeId", id);
        b.putString("listTitle", "Rezept");
        i.putExtras(b);
        startActivity(i);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // force portrait orientation prior to Android 4.2 (API level 17)
        super.onConfigurationChanged(newConfig);
        // On API 17 and above the requested orientation is left as it is; below that it is forced
        // back to portrait after every configuration change.
        if (Build.VERSION.SDK_INT < 17) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialized before activateApp, which logs the app activation.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // The DB must exist from here on: the subscription check, the user lookup for the drawer
        // button and every web-service call read mDB.
        mDB = new DB(this);
        mHasSubscription = mDB.hasActiveSubscription();

        // load admob
        if (!mHasSubscription) {
            AdRequest adRequest = new AdRequest.Builder()
                    // this code is insert only for testing purpose
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR).
                            addTestDevice("9197cecc3a7dcd09c7a3b94eafd353ed").
                            build();
            // The ad SDK is initialized with the app id from resources before the banner loads;
            // the banner request adds the emulator as a test device.
            MobileAds.initialize(getApplicationContext(), getApplicationContext().getResources().getString(R.string.admopappid));
            mAdView = (AdView) findViewById(R.id.ad_view);
            mAdView.setVisibility(View.VISIBLE);
            // this code is insert only for testing purpose
            AdRequest adRequestbottom = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
            mAdView.loadAd(adRequestbottom);
        }

        // Without a connection the filter data is never requested, so the grid gets no adapter;
        // the offline branch further down hides the grid instead.
        if (UtilWS.isConnctd(getApplication(), "")) {
            new AsyncCallWSAppFilterData().execute();
        }

        // check for review reminder dialog
        ClsReviewDialog.app_launched(this);

        // Two preference files, each holding one flag, select one of three notification paths:
        // first launch, a second stage where only the first flag is set, and every later launch.
        final SharedPreferences prefsOne = getSharedPreferences("notificationDialogDisplayedOnce", Context.MODE_PRIVATE);
        final Boolean dialogDisplayedOnce = prefsOne.getBoolean("notificationDialogDisplayedOnce", false);
        final SharedPreferences prefsTwo = getSharedPreferences("notificationDialogDisplayedTwice", Context.MODE_PRIVATE);
        final Boolean dialogDisplayedTwice = prefsTwo.getBoolean("notificationDialogDisplayedTwice", false);

        // First launch: subscribe to all three default categories, show the explanation dialog and
        // set both flags, so the next launch goes straight to the last branch.
        if (!dialogDisplayedOnce) {

                Set<String> tags = new HashSet<String>();

                tags.add("recipeofthedayandroid");
                tags.add("defaultandroid");
                tags.add("rdmessageandroid");

                NotificationsManager.handleNotifications(this, SENDER_ID, NotificationsHandler.class);

                notifications = new Notifications(this, SENDER_ID);

                notifications.storeCategoriesAndSubscribe(tags);

                ActMain.showNotificationsDialog(ActMain.this);

                SharedPreferences.Editor editor = prefsOne.edit();
                // clear() empties the whole preference file before the flag is written; commit()
                // writes synchronously, so the flag is on disk before onCreate continues.
                editor.clear();
                editor.putBoolean("notificationDialogDisplayedOnce", true);
                editor.commit();

                SharedPreferences.Editor editorTwo = prefsTwo.edit();
                editorTwo.clear();
                editorTwo.putBoolean("notificationDialogDisplayedTwice", true);
                editorTwo.commit();
        }
        else if (dialogDisplayedOnce && !dialogDisplayedTwice){
                NotificationsManager.handleNotifications(this, SENDER_ID, NotificationsHandler.class);

                notifications = new Notifications(this, SENDER_ID);

                // Rebuilds the set from the stored categories: defaultandroid and rdmessageandroid
                // are always added, recipeofthedayandroid only if it was already stored. For
                // example, a stored set holding just recipeofthedayandroid yields all three tags,
                // while an empty stored set yields the two fixed ones.
                Set<String> tags = notifications.retrieveCategories();
                Set<String> tagsRefreshed = new HashSet<String>();
                tagsRefreshed.add("defaultandroid");
                tagsRefreshed.add("rdmessageandroid");

                if (tags.contains("recipeofthedayandroid")) {
                    tagsRefreshed.add("recipeofthedayandroid");
                }

                notifications.storeCategoriesAndSubscribe(tagsRefreshed);

                ActMain.showNotificationsDialog(ActMain.this);

                SharedPreferences.Editor editor = prefsOne.edit();
                editor.clear();
                editor.putBoolean("notificationDialogDisplayedOnce", true);
                editor.commit();

                SharedPreferences.Editor editorTwo = prefsTwo.edit();
                editorTwo.clear();
                editorTwo.putBoolean("notificationDialogDisplayedTwice", true);
                editorTwo.commit();

        }
        else
        {
                // Later launches re-register the handler and resubscribe to the stored categories
                // unchanged, without showing the dialog.
                NotificationsManager.handleNotifications(this, SENDER_ID, NotificationsHandler.class);

                notifications = new Notifications(this, SENDER_ID);

                notifications.subscribeToCategories(notifications.retrieveCategories());
        }


        // synchronize folders once on startup
        GlobalApplicationState myApp = ((GlobalApplicationState) getApplication());
        // The flag on the application object is cleared before the sync runs. A sync that throws
        // is therefore only logged and is not retried by later onCreate calls unless the flag is
        // set again.
        if (myApp.synchronizedOnStartUp) {
            myApp.synchronizedOnStartUp = false;
            try {
                UtilSynchronizeFolders folderSynchronizer = new UtilSynchronizeFolders(this);
                folderSynchronizer.synchronize(false, false, false);
            } catch (Exception e) {
                Mint.logException(e);
            }
        }

        //recipe without folder deeplinking
        try {
            // A deep link opens its recipe directly: for a data URI whose first path segment is
            // "123", recipe 123 is shown. A non-numeric segment parses to 0 and nothing opens, and
            // a URI with no path segments throws on get(0), which the catch below logs.
            Intent myIntent = getIntent();
            String scheme = myIntent.getScheme();
            Uri data = myIntent.getData();
            int id = 0;
            if (data != null) {
                // first path segment is the recipe id
                id = tryParse(data.getPathSegments().get(0));
                if (id > 0) {
                    showRecipeByID(id);
                }
            }
        } catch (Exception e) {
            Mint.logException(e);
        }


        // get version code
        try {
            mThisAppVersionCode = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Mint.logException(e);
        }

        //window size
        Display display = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // The width sizes the favorites label to a third of the display. For example, 1080 pixels
        // gives 360, and because integer division truncates, 1000 gives 333.
        int width = display.getWidth();
        int height = display.getHeight();

        //favorite button
        ImageView imgViewFavorite = (ImageView) findViewById(R.id.imgviewfav);
        // The icon and the label share one action: track the click and open the folder list with
        // FLAG_ACTIVITY_CLEAR_TOP.
        imgViewFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GlobalApplicationState) getApplication()).doTracking(
                        "Drawer",
                        "Click",
                        "Sammlungen");
                Intent myIntent = new Intent(getApplicationContext(), ActFolders.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
            }
        });
        TextView txtFav = (TextView) findViewById(R.id.textfav);
        txtFav.getLayoutParams().width = (width * 1) / 3;
        txtFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GlobalApplicationState) getApplication()).doTracking(
                        "Drawer",
                        "Click",
                        "Sammlungen");
                Intent myIntent = new Intent(getApplicationContext(), ActFolders.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
            }
        });

        //visited button
        ImageView imgViewVisited = (ImageView) findViewById(R.id.imgviewvisited);
        TextView txtVisited = (TextView) findViewById(R.id.textvisited);
        // A user counts as logged in only if the DB returns user data whose userID is neither "0"
        // nor empty. Logged-in users go straight to the recipe editor with _recipeID 0; everyone
        // else goes to the login screen with _showNewRecipeUpload set.
        ClsUserInfo userInfo = mDB.loadUserData();
        if(userInfo != null && !userInfo.userID.equals("0") && !userInfo.userID.equals("")) {
            imgViewVisited.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((GlobalApplicationState) getApplication()).doTracking(
                            "Drawer",
                            "Click",
                            "Neues Rezept erstellen");
                    Intent myIntent = new Intent(getApplicationContext(), ActRecipeCreateAndEdit.class);
                    myIntent.putExtra("_recipeID", 0);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                }
            });
            txtVisited.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((GlobalApplicationState) getApplication()).doTracking(
                            "Drawer",
                            "Click",
                            "Neues Rezept erstellen");
                    Intent myIntent = new Intent(getApplicationContext(), ActRecipeCreateAndEdit.class);
                    myIntent.putExtra("_recipeID", 0);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                }
            });
        } else
        {
            imgViewVisited.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((GlobalApplicationState) getApplication()).doTracking(
                            "Drawer",
                            "Click",
                            "Neues Rezept erstellen");
                    Intent myIntent = new Intent(getApplicationContext(), ActLogin.class);
                    myIntent.putExtra("ActLogin", true);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("_showNewRecipeUpload", true);
                    myIntent.putExtras(bundle);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                }
            });
            txtVisited.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((GlobalApplicationState) getApplication()).doTracking(
                            "Drawer",
                            "Click",
                            "Neues Rezept erstellen");
                    Intent myIntent = new Intent(getApplicationContext(), ActLogin.class);
                    myIntent.putExtra("ActLogin", true);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("_showNewRecipeUpload", true);
                    myIntent.putExtras(bundle);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                }
            });
        }



        //check if app update dialog must shown
        //check if blacklist items available
        if (UtilWS.isConnctd(getApplication(), "")) {

            // From API 11 on, AsyncTask.execute runs tasks one at a time on a shared background
            // thread. These three therefore start after the filter-data task queued earlier, in
            // this order, and their onPostExecute callbacks run on the UI thread.
            new AsyncCallWSAppUpdate().execute();
            new AsyncCallWSBlacklist().execute();
            new AsyncCallWSRdMessages().execute();

        } else {
            // no network connection
            GridView gridview = (GridView) findViewById(R.id.gridview);
            gridview.setVisibility(View.GONE);
            TextView textError = (TextView)findViewById(R.id.textViewNoNetworkConnection);
            String noNetworkError = getApplicationContext().getResources().getString(R.string.noNetworkError);
            textError.setText(noNetworkError);
            textError.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((GlobalApplicationState) getApplication()).doTracking(
                            getApplication().getResources().getString(R.string.track_main),
                            "Click",
                            "Neu versuchen");
                    Intent myIntent = new Intent(getApplicationContext(), ActMain.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                }
            });
        }

        // track screen
        GlobalApplicationState globalApplicationState = (GlobalApplicationState) getApplication();
        // Screen tracking uses the same track_main string as the retry click above.
        globalApplicationState.doTrackingScreen(getResources().getString(R.string.track_main));

        Mint.leaveBreadcrumb("ActMain");
    }

    /**
     * Must be given an ActMain, because the dialog is stored into its mDialog after show(); any
     * other Context makes the cast fail. Back presses and outside touches cannot cancel the
     * dialog, so the user leaves it through one of two buttons: the change button opens ActConfig,
     * and the OK button only dismisses it.
     */
    public static void showNotificationsDialog(final Context mContext) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle(R.string.notifications);
        dialog.setMessage(R.string.notifications_info);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.notifications_change, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(mContext, ActConfig.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
            }
        });
        dialog.setNegativeButton(R.string.notifications_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();

        // for memory leaks, keep the reference and dismiss it in the activity's onDestroy()
        ((ActMain) mContext).mDialog = alertDialog;
    }

    /**
     * Dialogs that are still showing are dismissed before super.onDestroy; any exception from that
     * is logged, so the superclass call still runs.
     */
    @Override
    public void onDestroy() {
        try {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            if (mDialogAA != null) {
                mDialogAA.dismiss();
            }
            if (mDialogUpdate != null) {
                mDialogUpdate.dismiss();
            }
        } catch (Exception e) {
            Mint.logException(e);
        }
        super.onDestroy();
        // System.gc only requests a collection; the VM may ignore it.
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Requests a collection each time the screen leaves the foreground, as onDestroy does.
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (UtilWS.isConnctd(getApplication(), "")) {
            // Facebook app event logging
            try {
                // The Facebook app id comes from the manifest meta-data; the call is only made
                // with a connection, and failures are logged rather than thrown.
                AppEventsLogger.activateApp(
                        getApplicationContext(),
                        getMetadata(getApplicationContext(),
                                "com.facebook.sdk.ApplicationId")
                );
            } catch (Exception e) {
                Mint.logException(e);
            }
        }

        // restart if OOM risk
        if (GlobalApplicationState.getMemoryUsageInPercent() > 60) {
            Intent mStartActivity = new Intent(getApplicationContext(), ActMain.class);
            startActivity(mStartActivity);
            ProcessPhoenix.triggerRebirth(getApplicationContext(), mStartActivity);
        }
    }

    /**
     * Each task here follows one pattern: the web-service call and the field writes happen in
     * doInBackground on a worker thread, and any screen update runs afterwards in onPostExecute on
     * the UI thread.
     */
    private class AsyncCallWSAppFilterData extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            getLoadAppFilterDataContent();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showAppFilterData();
        }
    }

    /**
     * Fills mAlertMessage off the UI thread, then shows the alert if it was set.
     */
    private class AsyncCallWSAppUpdate extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            getAppUpdateContent();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            displayAppUpdateMessage();
        }
    }

    /**
     * Loads admin entries into mBlackListEntries, then applies them to the local DB on the UI
     * thread, which in turn queues AsyncCallWSUpdateRecipes.
     */
    private class AsyncCallWSBlacklist extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            getBlacklistContent();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            doBlacklistDeleteAndUpdate();
        }
    }

    /**
     * Runs updateRecipes on a worker thread; that method touches only the local DB, so nothing is
     * left for the UI thread.
     */
    private class AsyncCallWSUpdateRecipes extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            updateRecipes();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // do nothing
        }
    }


    /**
     * Stores broadcast messages in the local DB; nothing is shown here.
     */
    private class AsyncCallWSRdMessages extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            GetRdMessagesContent();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // do nothing
        }
    }


    /**
     * Packs the values fetched by getLoadAppFilterDataContent into the key map that
     * ArrayAdapterCategoryImage receives, then sets a fresh adapter on the grid. When the fetch
     * returned nothing, the defaults go in: empty strings and IDs of 0.
     */
    private void showAppFilterData() {

        HashMap<String, Object> hashmap = new HashMap<String, Object>();
        // The daily recipe URL is the image host followed by the thumbnail form of the media URL
        // built in getLoadAppFilterDataContent. The season and teaser images are instead the
        // staticImgServerUrl meta-data value followed by a relative path.
        hashmap.put("RecipeOfTheDayURL", UtilWS.getImageHost() + UtilWS.getThumbNail(mDailyRecipeImgUrl, true));
        hashmap.put("RecipeOfTheDayID", mDailyRecipeID);
        hashmap.put("SeasonRecipeURL", getMetadata(getApplicationContext(), "staticImgServerUrl") + mFilterImgUrl);
        hashmap.put("SeasonRecipeName", mFilterName);
        hashmap.put("SeasonRecipeSeasonID", mFilterSeasonID);
        hashmap.put("SeasonRecipeGerichtID", mFilterGerichtID);
        hashmap.put("SeasonRecipeBrandingID", mFilterBrandingID);

        // swap teaser txt, if new txt is set
        if (mTeaserTxtNew.length() > 0 && !mTeaserTxtNew.equals("anyType{}")) {
            mTeaserTxt = mTeaserTxtNew;
        }

        hashmap.put("TeaserText", mTeaserTxt);

        // swap teaser img, if new img is set
        if (mTeaserImgUrlNew.length() > 0 && !mTeaserImgUrlNew.equals("anyType{}")) {
            mTeaserImgUrl = mTeaserImgUrlNew;
        }

        hashmap.put("TeaserImgURL", getMetadata(getApplicationContext(), "staticImgServerUrl") + mTeaserImgUrl);
        hashmap.put("TeaserURL", mTeaserUrl);
        mImgAdapter = new ArrayAdapterCategoryImage(ActMain.this, hashmap);

        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(mImgAdapter);
    }

    /**
     * perform local db commands of webservice method LoadAppAdminData
     */
    private void doBlacklistDeleteAndUpdate(){

        // update saved recipes and images
        new AsyncCallWSUpdateRecipes().execute();

        // Null entries mean the admin call failed or had no NewDataSet, so nothing is deleted. Any
        // exception other than a date parse error stops the loop and is logged, leaving later
        // entries unapplied.
        try {
            if (mBlackListEntries != null) {
                // check for saved recipes in blacklist and delete
                // if there's filled recipe id and empty imageId delete recipe
                for (int i=0; i < mBlackListEntries.size(); i++) {
                    // The four rules are tested independently for each entry, matching on
                    // recipeID, imageID and the literal strings "true" and "false". An entry with
                    // recipeID 15, imageID 0 and updateItem "false" deletes recipe 15; the same
                    // entry with imageID 8 deletes only image 8. With updateItem "true" and
                    // imageID 0, the recipe's image data is reset for updateRecipes to reload,
                    // while updateItem "true" with a non-zero imageID matches no rule.
                    if (mBlackListEntries.get(i).recipeID != 0
                            && mBlackListEntries.get(i).imageID == 0
                            && mBlackListEntries.get(i).updateItem.equals("false")){
                        mDB.DeleteRecipe(mBlackListEntries.get(i).recipeID + "", 0);
                    }

                    // if there's filled recipe id and filled imageId delete image
                    if (mBlackListEntries.get(i).recipeID != 0
                            && mBlackListEntries.get(i).imageID != 0
                            && mBlackListEntries.get(i).updateItem.equals("false")){
                        mDB.DeleteImage(mBlackListEntries.get(i).imageID + "");
                    }

                    // if there's filled recipe id and empty imageId and update item is true - reset image data,
                    // the recipe is updated by updateRecipes()
                    if (mBlackListEntries.get(i).updateItem.equals("true")
                            && mBlackListEntries.get(i).recipeID != 0
                            && mBlackListEntries.get(i).imageID == 0){
                        mDB.ResetImageData(mBlackListEntries.get(i).recipeID + "");
                    }

                    // reset all recipe and images before resetDate, ignore all other parameters
                    if (mBlackListEntries.get(i).recipeID == 0 &&
                            mBlackListEntries.get(i).imageID == 0 &&
                            mBlackListEntries.get(i).resetAll.equals("true")) {
                        // The pattern is parsed with the device's default locale; a resetDate that
                        // does not match it raises ParseException, and only that entry is skipped.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                        try {
                            Date resetDateFormatted = sdf.parse(mBlackListEntries.get(i).resetDate);
                            mDB.DeleteAllRecipesAndImagesBefore(resetDateFormatted);
                        } catch (ParseException pe) {
                            // parse errors are ignored
                        }

                    }
                }
            }
        } catch (Exception e) {
            Mint.logException(e);
        }
    }

    private void displayAppUpdateMessage(){
        // Shown only when getAppUpdateContent found a message for this version code. The single
        // button tracks the click and opens this package's store page through the market scheme,
        // and the dialog stays cancelable, so the user may dismiss it without updating.
        if(!mAlertMessage.equals("")) {
            try {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(getResources().getString(R.string.update_message_title));
                dialog.setMessage(mAlertMessage);
                // download new version from google play
                dialog.setPositiveButton(getResources().getString(R.string.download_update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((GlobalApplicationState) getApplication()).doTracking(
                                "Drawer",
                                "Click",
                                "Get App Update from Store");
                        Intent varIntent = new Intent(Intent.ACTION_VIEW ,Uri.parse("market://details?id=de.jaldezo.kochrezepte"));
                        startActivity(varIntent);
                    }
                });

                AlertDialog adialog = dialog.create();
                adialog.show();

                // for memory leaks, keep the reference and dismiss it in the activity's onDestroy()
                mDialogUpdate = adialog;
            } catch (Exception e) {
                Mint.logException(e);
            }
        }
    }

    /**
     * update recipes with available newer version
     */
    public void updateRecipes() {
        // Runs on a worker thread after doBlacklistDeleteAndUpdate. For each locally saved recipe
        // whose entry marks the whole recipe as updated (updateItem "true", recipeID set, imageID
        // 0), it re-downloads the core data and replaces all of the recipe's images. Entries for
        // recipes not in the local DB are skipped.
        if (UtilWS.isConnctd(this, "")) {
            if (mBlackListEntries != null) {
                for (int i=0; i < mBlackListEntries.size(); i++) {
                    // if there's filled recipe id and empty imageId and update item true - update all images
                    // and update recipe
                    if (mBlackListEntries.get(i).updateItem.equals("true")
                            && mBlackListEntries.get(i).recipeID != 0
                            && mBlackListEntries.get(i).imageID == 0){
                        // A separate DB instance does the writes for this entry, while mDB still
                        // supplies the login credentials for the service calls.
                        DB db = new DB(this);

                        // ensure the recipe is in DB
                        if (!db.IsRecipeInDB(mBlackListEntries.get(i).recipeID + "")) {
                            continue;
                        }

                        // execute the webservice command
                        ArrayList<PropertyInfo> parameters = new ArrayList<PropertyInfo>();
                        // The parameter name is lower-case "recipeid" here but "recipeID" for the
                        // image call below; each must match its service method exactly.
                        PropertyInfo paramRecipeId = new PropertyInfo();
                        paramRecipeId.setName("recipeid");
                        paramRecipeId.setValue(mBlackListEntries.get(i).recipeID + "");
                        paramRecipeId.setType(int.class);
                        parameters.add(paramRecipeId);

                        SoapObject wsLoadRecipeResult;

                        wsLoadRecipeResult = UtilWS.callWS(
                                "LoadRecipeOnlyRead",
                                parameters,
                                false,
                                0,
                                null,
                                mDB.LoadLoginCredentials());

                        // A null response leaves the stored recipe untouched, but the images below
                        // are still deleted and reloaded.
                        if (wsLoadRecipeResult != null) {

                            // The result is nested as diffgram, then NewDataSet, then a single
                            // RecipeCoreData row.
                            SoapObject sResult = (SoapObject) wsLoadRecipeResult.getProperty("diffgram");
                            SoapObject newDataSet = (SoapObject) sResult.getProperty("NewDataSet");
                            SoapObject RecipeCoreData = (SoapObject) newDataSet.getProperty("RecipeCoreData");

                            // Missing columns become empty strings, except SeasonID and GerichtID,
                            // which default to "0"; the image argument is the URL derived from
                            // Media_ID rather than the ID itself.
                            ClsRecipe rc = new ClsRecipe(
                                    RecipeCoreData.hasProperty("RecipeID") ? RecipeCoreData.getPropertyAsString("RecipeID") : "",
                                    RecipeCoreData.hasProperty("Name") ? RecipeCoreData.getPropertyAsString("Name") : "",
                                    RecipeCoreData.hasProperty("Ingredients") ? RecipeCoreData.getPropertyAsString("Ingredients") : "",
                                    RecipeCoreData.hasProperty("Preparation") ? RecipeCoreData.getPropertyAsString("Preparation") : "",
                                    RecipeCoreData.hasProperty("Remark") ? RecipeCoreData.getPropertyAsString("Remark") : "",
                                    RecipeCoreData.hasProperty("Servings") ? RecipeCoreData.getPropertyAsString("Servings") : "",
                                    RecipeCoreData.hasProperty("PreparationTime") ? RecipeCoreData.getPropertyAsString("PreparationTime") : "",
                                    RecipeCoreData.hasProperty("AverageRating") ? RecipeCoreData.getPropertyAsString("AverageRating") : "",
                                    UtilWS.getImageUrlFromMediaID(
                                            RecipeCoreData.hasProperty("Media_ID") ? RecipeCoreData.getPropertyAsString("Media_ID") : "",
                                            "3",
                                            false
                                    ),
                                    RecipeCoreData.hasProperty("Severity") ? RecipeCoreData.getPropertyAsString("Severity") : "",
                                    RecipeCoreData.hasProperty("Url") ? RecipeCoreData.getPropertyAsString("Url") : "",
                                    RecipeCoreData.hasProperty("AllowChangeServings") ? RecipeCoreData.getPropertyAsString("AllowChangeServings") : "",
                                    RecipeCoreData.hasProperty("Nick") ? RecipeCoreData.getPropertyAsString("Nick") : "",
                                    RecipeCoreData.hasProperty("UserID") ? RecipeCoreData.getPropertyAsString("UserID") : "",
                                    RecipeCoreData.hasProperty("Fat") ? RecipeCoreData.getPropertyAsString("Fat") : "",
                                    RecipeCoreData.hasProperty("Carbohydrates") ? RecipeCoreData.getPropertyAsString("Carbohydrates") : "",
                                    RecipeCoreData.hasProperty("Protein") ? RecipeCoreData.getPropertyAsString("Protein") : "",
                                    RecipeCoreData.hasProperty("Calories") ? RecipeCoreData.getPropertyAsString("Calories") : "",
                                    RecipeCoreData.hasProperty("CommentCount") ? RecipeCoreData.getPropertyAsString("CommentCount") : "",
                                    RecipeCoreData.hasProperty("MainIngredientID") ? RecipeCoreData.getPropertyAsString("MainIngredientID") : "",
                                    RecipeCoreData.hasProperty("SeasonID") ? RecipeCoreData.getPropertyAsString("SeasonID") : "0",
                                    RecipeCoreData.hasProperty("GerichtID") ? RecipeCoreData.getPropertyAsString("GerichtID") : "0"
                            );
                            db.InsertRecipe(rc);
                        }

                        // update recipe images
                        db.DeleteAllImagesFromRecipe(mBlackListEntries.get(i).recipeID +"");

                        // execute the webservice command
                        ArrayList<PropertyInfo> iParameters = new ArrayList<PropertyInfo>();
                        // The old images were removed just above, so afterwards the recipe holds
                        // only the images this call returns, or none if the call returns null or
                        // no NewDataSet.
                        PropertyInfo paramRecipeID = new PropertyInfo();
                        paramRecipeID.setName("recipeID");
                        paramRecipeID.setValue(mBlackListEntries.get(i).recipeID + "");
                        paramRecipeID.setType(int.class);
                        iParameters.add(paramRecipeID);

                        SoapObject wsGetRecipeImagesResult;

                        wsGetRecipeImagesResult = UtilWS.callWS(
                                "LoadRecipeImagesFromMediaStorage",
                                iParameters,
                                false,
                                0,
                                null,
                                mDB.LoadLoginCredentials());

                        if (wsGetRecipeImagesResult != null) {

                            SoapObject sResult = (SoapObject) wsGetRecipeImagesResult.getProperty("diffgram");
                            // check for images available
                            if (sResult.hasProperty("NewDataSet")) {
                                SoapObject RecipeImages = (SoapObject) sResult.getProperty("NewDataSet");
                                int RecipeImageCount = RecipeImages.getPropertyCount();
                                SoapObject tmpRecipeImages = (SoapObject) RecipeImages.getProperty(0);

                                SoapObject _Image;
                                // Each child of NewDataSet is one image row, so three rows give
                                // three inserts, all tied to this entry's recipe id. A missing
                                // User_ID defaults to "0" and other missing columns to empty
                                // strings; the image URL is derived from Media_ID.
                                for (int j = 0; j < RecipeImageCount; j++) {
                                    _Image = (SoapObject) RecipeImages.getProperty(j);
                                    db.InsertRecipeImage(
                                            _Image.hasProperty("Media_ID") ? _Image.getPropertyAsString("Media_ID") : "",
                                            mBlackListEntries.get(i).recipeID + "",
                                            UtilWS.getImageUrlFromMediaID(
                                                    _Image.hasProperty("Media_ID") ? _Image.getPropertyAsString("Media_ID") : "",
                                                    "3",
                                                    false
                                            ),
                                            _Image.hasProperty("UploadDateTime") ? _Image.getPropertyAsString("UploadDateTime") : "",
                                            _Image.hasProperty("User_ID") ? _Image.getPropertyAsString("User_ID") : "0",
                                            _Image.hasProperty("Nick") ? _Image.getPropertyAsString("Nick") : "",
                                            null,
                                            _Image.hasProperty("Description") ? _Image.getPropertyAsString("Description") : "",
                                            _Image.hasProperty("Sort") ? _Image.getPropertyAsString("Sort") : "",
                                            _Image.hasProperty("isPreparation") ? _Image.getPropertyAsString("isPreparation") : "",
                                            _Image.hasProperty("isApproved") ? _Image.getPropertyAsString("isApproved") : "",
                                            false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * query webservice method to get app filter data
     */
    public void getLoadAppFilterDataContent(){

        // Runs on a worker thread without its own connectivity check; onCreate only queues it when
        // connected. A null response leaves every field at its default, and showAppFilterData
        // still runs.
        SoapObject response;
        response = UtilWS.callWS("LoadAppFilterData", null, false, 0, null, mDB.LoadLoginCredentials());

        if (response != null) {
            SoapObject sResult = (SoapObject) response.getProperty("diffgram");
            SoapObject newDataSet = (SoapObject) sResult.getProperty("NewDataSet");

            SoapObject filterSoapObj;
            // Only the AppFilter row is read; its values overwrite the filter, daily-recipe and
            // teaser fields.
            filterSoapObj = (SoapObject) newDataSet.getProperty("AppFilter");
            mFilterName = filterSoapObj.hasProperty("FilterName") ? filterSoapObj.getPropertyAsString("FilterName") : "";
            mFilterImgUrl = filterSoapObj.hasProperty("FilterImgUrl") ? filterSoapObj.getPropertyAsString("FilterImgUrl") : "";
            // Numeric columns default to "0" when absent, giving 0; present values are parsed with
            // Integer.parseInt.
            mFilterGerichtID = Integer.parseInt(filterSoapObj.hasProperty("FilterGerichtID") ? filterSoapObj.getPropertyAsString("FilterGerichtID") : "0");
            mFilterSeasonID = Integer.parseInt(filterSoapObj.hasProperty("FilterSeasonID") ? filterSoapObj.getPropertyAsString("FilterSeasonID") : "0");
            mFilterBrandingID = Integer.parseInt(filterSoapObj.hasProperty("FilterBrandingID") ? filterSoapObj.getPropertyAsString("FilterBrandingID") : "0");
            mDailyRecipeName = filterSoapObj.hasProperty("DailyRecipeName") ? filterSoapObj.getPropertyAsString("DailyRecipeName") : "";
            // Stores a URL derived from the media ID, which showAppFilterData later turns into a
            // thumbnail URL.
            mDailyRecipeImgUrl = UtilWS.getImageUrlFromMediaID(
                    filterSoapObj.hasProperty("DailyRecipeMedia_ID") ? filterSoapObj.getPropertyAsString("DailyRecipeMedia_ID") : "",
                    "3",
                    false
            );
            mDailyRecipeID = Integer.parseInt(filterSoapObj.hasProperty("DailyRecipeID") ? filterSoapObj.getPropertyAsString("DailyRecipeID") : "0");
            // Both the current and the "New" teaser values are kept; showAppFilterData decides
            // which one is shown.
            mTeaserTxtNew = filterSoapObj.hasProperty("TeaserTextNew") ? filterSoapObj.getPropertyAsString("TeaserTextNew") : "";
            mTeaserTxt = filterSoapObj.hasProperty("TeaserText") ? filterSoapObj.getPropertyAsString("TeaserText") : "";
            mTeaserImgUrlNew = filterSoapObj.hasProperty("TeaserImgUrlNew") ? filterSoapObj.getPropertyAsString("TeaserImgUrlNew") : "";
            mTeaserImgUrl = filterSoapObj.hasProperty("TeaserImgUrl") ? filterSoapObj.getPropertyAsString("TeaserImgUrl") : "";
            mTeaserUrl = filterSoapObj.hasProperty("TeaserUrl") ? filterSoapObj.getPropertyAsString("TeaserUrl") : "";
        }
    }

    /**
     * query webservice method for blacklist
     */
    public void getBlacklistContent(){
        // Builds one ClsBlackListEntry per child of NewDataSet from its six columns as strings,
        // passing missing columns as empty strings. The list is replaced only when NewDataSet
        // exists, so a failed response or one without NewDataSet keeps the previous value.
        if (UtilWS.isConnctd(this, "")) {
            SoapObject response;

            response = UtilWS.callWS("LoadAppAdminData", null, false, 0, null, mDB.LoadLoginCredentials());

            if (response != null) {
                SoapObject sResult = (SoapObject) response.getProperty("diffgram");
                // check for update items available
                if (sResult.hasProperty("NewDataSet")) {
                    SoapObject newDataSet = (SoapObject) sResult.getProperty("NewDataSet");

                    int itemCount = newDataSet.getPropertyCount();
                    mBlackListEntries = new ArrayList<ClsBlackListEntry>(itemCount);
                    SoapObject tmpItems = (SoapObject) newDataSet.getProperty(0);

                    SoapObject _Items;
                    for (int i = 0; i < itemCount; i++) {
                        _Items = (SoapObject) newDataSet.getProperty(i);
                        ClsBlackListEntry item = new ClsBlackListEntry(
                                _Items.hasProperty("RecipeID") ? _Items.getPropertyAsString("RecipeID") : "",
                                _Items.hasProperty("ResetDate") ? _Items.getPropertyAsString("ResetDate") : "",
                                _Items.hasProperty("ImageID") ? _Items.getPropertyAsString("ImageID") : "",
                                _Items.hasProperty("ResetComment") ? _Items.getPropertyAsString("ResetComment") : "",
                                _Items.hasProperty("ResetAll") ? _Items.getPropertyAsString("ResetAll") : "",
                                _Items.hasProperty("UpdateItem") ? _Items.getPropertyAsString("UpdateItem") : ""
                        );
                        mBlackListEntries.add(item);
                    }
                }
            }
        }
    }

    /**
     * check if app is out of date
     */
    public void getAppUpdateContent(){
        // Scans every row of LoadAppUpdateData and keeps the AlertTxt of the last row whose
        // VersionID equals this app's version code; rows lacking either column are ignored. For
        // example, with version code "57", rows for "56" and "57" set the message from the "57"
        // row only. Exceptions are logged, leaving any earlier message in place.
        if (UtilWS.isConnctd(this, "")) {
            try {
                SoapObject response;

                response = UtilWS.callWS("LoadAppUpdateData", null, false, 0, null, mDB.LoadLoginCredentials());

                if (response != null) {
                    SoapObject sResult = (SoapObject) response.getProperty("diffgram");
                    // check for update items available
                    if (sResult.hasProperty("NewDataSet")) {
                        SoapObject newDataSet = (SoapObject) sResult.getProperty("NewDataSet");

                        int itemCount = newDataSet.getPropertyCount();
                        mBlackListEntries = new ArrayList<ClsBlackListEntry>(itemCount);
                        SoapObject tmpItems = (SoapObject) newDataSet.getProperty(0);

                        SoapObject _Items;
                        for (int i = 0; i < itemCount; i++) {
                            _Items = (SoapObject) newDataSet.getProperty(i);
                            if (_Items.hasProperty("VersionID") && _Items.hasProperty("AlertTxt")) {
                                if (_Items.getPropertyAsString("VersionID").equals(mThisAppVersionCode)) {
                                    mAlertMessage = _Items.getPropertyAsString("AlertTxt");
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Mint.logException(e);
            }
        }
    }

    /**
     * load active rd messages android from online db and store them in the local db
     */
    public void GetRdMessagesContent(){
        // Each row becomes a ClsRdMessage handed to the local DB. Id and
        // Start_Message_ContentBlock_Id default to 0, and isPublished is true only for a number
        // above 0: "1" gives true, while "0" or a missing column gives false. The other columns
        // default to empty strings, and the last constructor argument is always false for messages
        // loaded here.
        if (UtilWS.isConnctd(this, "")) {
            SoapObject response;

            response = UtilWS.callWS("LoadActiveRdMessagesAndroid", null, false, 0, null, mDB.LoadLoginCredentials());

            if (response != null) {
                SoapObject sResult = (SoapObject) response.getProperty("diffgram");
                // check for update items available
                if (sResult.hasProperty("NewDataSet")) {
                    SoapObject newDataSet = (SoapObject) sResult.getProperty("NewDataSet");

                    int itemCount = newDataSet.getPropertyCount();
                    SoapObject tmpItems = (SoapObject) newDataSet.getProperty(0);

                    SoapObject _Items;
                    for (int i = 0; i < itemCount; i++) {

                        _Items = (SoapObject) newDataSet.getProperty(i);
                        ClsRdMessage rdMsg = new ClsRdMessage(
                                Integer.parseInt(_Items.hasProperty("Id") ? _Items.getPropertyAsString("Id") : "0"),
                                _Items.hasProperty("Name") ? _Items.getPropertyAsString("Name") : "",
                                _Items.hasProperty("Created") ? _Items.getPropertyAsString("Created") : "",
                                Integer.parseInt(_Items.hasProperty("isPublished") ? _Items.getPropertyAsString("isPublished") : "0") > 0,
                                _Items.hasProperty("ValidFrom") ? _Items.getPropertyAsString("ValidFrom") : "",
                                _Items.hasProperty("ValidUntil") ? _Items.getPropertyAsString("ValidUntil") : "",
                                Integer.parseInt(_Items.hasProperty("Start_Message_ContentBlock_Id") ? _Items.getPropertyAsString("Start_Message_ContentBlock_Id") : "0"),
                                false
                        );

                        mDB.InsertOrUpdateRdMessage(rdMsg);
                    }
                }
            }
        }
    }

}
