/*
 * Shows one recipe in three tabs (the recipe, its comments and similar recipes), and each tab is a
 * fragment shown in the same container. onCreate builds the tabs through initialiseTabHost, which
 * gives every tab the same argument Bundle copied from the launching intent. addTab detaches any
 * fragment the fragment manager restored, and onTabChanged then swaps fragments by detaching the
 * old one and attaching or creating the new one. The selected tab's tag is saved in
 * onSaveInstanceState and selected again after recreation. The activity also passes activity
 * results to the purchase helper and, when opened from a notification, renews the push
 * registration.
 */
package de.jaldezo.kochrezepte;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.splunk.mint.Mint;

import java.util.HashMap;

public class ActRecipeDetail extends CustomActionBarActivity implements TabHost.OnTabChangeListener {
    /**
     * Maps the tags "Tab1" to "Tab3" to their TabInfo. onTabChanged looks tabs up here, so each
     * tag added to the TabHost must also be put in this map.
     */
    private HashMap mapTabInfo = new HashMap();
    private TabHost mTabHost;
    /**
     * The tab whose fragment is currently attached; it stays null until the first onTabChanged
     * call.
     */
    private TabInfo mLastTab = null;

    // -------- PURCHASES ----------
    // Other member values:
    public IabHelper mHelper;
    public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

    // -------- NOTIFICATIONS ------
    private Notifications notifications;
    private String SENDER_ID = "YOUR_GCM_SENDER_ID";


    /**
     * Below API level 17 the screen is locked to portrait again after each configuration change,
     * just as in onCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (Build.VERSION.SDK_INT < 17) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < 17) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Mint.leaveBreadcrumb("ActRecipeDetail");

        // The tabs must exist before the saved tag is restored. setCurrentTabByTag then fires
        // onTabChanged, which replaces Tab1's fragment with the saved tab's fragment.
        initialiseTabHost(savedInstanceState);
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); //set the tab as per the saved state
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // onCreate reads this tag back to select the same tab after the activity is recreated.
        outState.putString("tab", mTabHost.getCurrentTabTag()); //save the tab selected
        super.onSaveInstanceState(outState);
    }

    private void initialiseTabHost(Bundle args) {
        // ---------------- VALUES FROM RECIPELISTVIEW ---------------
        int _mainIngrID = getIntent().getIntExtra("_mainIngredientID",0); // Hauptzutat
        int _gerichtID = getIntent().getIntExtra("_gerichtID",0); // Gericht
        int _seasonID = getIntent().getIntExtra("_seasonID",0); // Saison
        int _recipeId = getIntent().getIntExtra("_recipeId",0); // Rezept ID

        String _keyword = getIntent().getStringExtra("_keyword");  // Suchbegriff

        Boolean _imageJustUploaded = getIntent().getBooleanExtra("_imageJustUploaded", false);

        int tabTextSize;
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup();

        // TAB: RECIPE ----------------------------
        Bundle b = new Bundle();
        b.putInt("_recipeId",_recipeId);
        b.putInt("_mainIngredientID",_mainIngrID);
        b.putInt("_gerichtID",_gerichtID);
        b.putInt("_seasonID",_seasonID);
        b.putString("_keyword",_keyword);
        b.putBoolean("_imageJustUploaded",_imageJustUploaded);
        b.putParcelableArrayList("_recipeListItems",getIntent().getParcelableArrayListExtra("_recipeListItems"));
        TabInfo tabInfo = null;
        ActRecipeDetail.addTab(this, mTabHost, this.mTabHost.newTabSpec("Tab1").setIndicator(getResources().getString(R.string.recipe)), (tabInfo = new TabInfo("Tab1", FragRecipeDetail.class, b)));
        this.mapTabInfo.put(tabInfo.tag, tabInfo);

        // TAB: KOMMENTARE ------------------
        ActRecipeDetail.addTab(this, mTabHost, this.mTabHost.newTabSpec("Tab2").setIndicator(getResources().getString(R.string.comments)), (tabInfo = new TabInfo("Tab2", FragRecipeCommentList.class, b))); //Tab2
        this.mapTabInfo.put(tabInfo.tag, tabInfo);

        // TAB: AEHNLICHE REZEPTE -------------
        ActRecipeDetail.addTab(this, mTabHost, this.mTabHost.newTabSpec("Tab3").setIndicator(getResources().getString(R.string.similar_recipes)), (tabInfo = new TabInfo("Tab3", FragRecipeSimilarList.class, b))); //Tab3
        this.mapTabInfo.put(tabInfo.tag, tabInfo);
        // This is called directly because the listener is set only on the next line; it attaches
        // the first tab's fragment at start.
        onTabChanged("Tab1");
        mTabHost.setOnTabChangedListener(this);
        // Title views are taken by index in the order the tabs were added: 0 is the recipe, 1 the
        // comments, 2 the similar recipes.
        TextView twClsRecipeDetail = (TextView)mTabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        TextView twClsRecipeComment = (TextView)mTabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        TextView twClsRecipeOthers = (TextView)mTabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
        // Only low and medium density screens get a 10sp tab title. Any other density keeps the
        // default size.
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                twClsRecipeDetail.setTextSize(10);
                twClsRecipeComment.setTextSize(10);
                twClsRecipeOthers.setTextSize(10);
                break;
            case DisplayMetrics.DENSITY_MEDIUM: // MEDIUM-Density
                tabTextSize = 10;
                twClsRecipeDetail.setTextSize(tabTextSize);
                twClsRecipeComment.setTextSize(tabTextSize);
                twClsRecipeOthers.setTextSize(tabTextSize);
                break;
        }
        // *** TITEL DER ACTIVITY ***
        setTitle(getIntent().getStringExtra("listTitle"));

        // ---------------------------------- NOTIFICATIONS -------------------------------
        // if this is a notification click, register to get new tag and handle the notification
        if (getIntent().getBooleanExtra("isNotificationClick", false)) {
            // Get push notification token
            // Azure method call to get the registration id
            NotificationsManager.handleNotifications(this, SENDER_ID, NotificationsHandler.class);

            // Get tags
            // Init notifications
            notifications = new Notifications(this, SENDER_ID);

            // Retrieve current tags, set current tags and registration id
            notifications.subscribeToCategories(notifications.retrieveCategories());
        }
    }

    /**
     * Gives the tab an empty placeholder view, since the visible content is the fragment in
     * R.id.realtabcontent. If the fragment manager already holds a fragment with this tag, as
     * after recreation, it is kept in TabInfo and detached at once, so only the fragment that
     * onTabChanged attaches is shown.
     */
    private static void addTab(ActRecipeDetail activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
        tabSpec.setContent(activity.new TabFactory(activity));
        String tag = tabSpec.getTag();
        tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.detach(tabInfo.fragment);
            ft.commit();
            activity.getSupportFragmentManager().executePendingTransactions();
        }
        tabHost.addTab(tabSpec);
    }

    /**
     * Does nothing when the selected tab is already the attached one. Otherwise it detaches the
     * previous fragment, which stays in the fragment manager. It then creates the new tab's
     * fragment on first use from its class and args, adding it under its tag so addTab can find it
     * later, or it reattaches the existing one. An unknown tag leaves no fragment attached and
     * sets mLastTab to null.
     */
    public void onTabChanged(String tag) {
        TabInfo newTab = (TabInfo)this.mapTabInfo.get(tag);
        if (mLastTab != newTab) {
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            if (mLastTab != null && mLastTab.fragment != null) {
                ft.detach(mLastTab.fragment);
            }
            if (newTab != null) {
                if (newTab.fragment == null) {
                    newTab.fragment = Fragment.instantiate(this, newTab.clss.getName(), newTab.args);
                    ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
                } else {
                    ft.attach(newTab.fragment);
                }
            }
            mLastTab = newTab;
            ft.commit();
            // Runs the transaction now instead of later on the main loop, so the new fragment is
            // attached before this method returns.
            this.getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase helper sees each result first; only results it does not handle reach the
        // superclass.
        if(!mHelper.handleActivityResult(requestCode, resultCode, data)){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected int getDrawerLayoutResourceId() {
        return R.id.drawer_layout_detail;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.recipe_detail_view_activity;
    }


    /**
     * Returns a blank view of zero minimum size for every tag, so the tabs act only as buttons.
     */
    class TabFactory implements TabHost.TabContentFactory {
        private final Context mContext;
        public TabFactory(Context context) {
            mContext = context;
        }
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    /**
     * Holds one tab's tag, fragment class and arguments, plus its fragment instance. The instance
     * stays null until addTab finds a restored one or onTabChanged creates it.
     */
    private class TabInfo {
        private String tag;
        private Class clss;
        private Bundle args;
        private Fragment fragment;
        TabInfo(String tag, Class clazz, Bundle args) {
            this.tag = tag;
            this.clss = clazz;
            this.args = args;
        }
    }

}
