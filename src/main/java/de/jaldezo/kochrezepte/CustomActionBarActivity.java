/*
 * Provides an abstract base activity that gives each subclass screen the same navigation drawer,
 * action-bar search, unread-messages badge and share button. A subclass supplies its content
 * layout and the id of the DrawerLayout inside it. onCreate builds the drawer entries and their
 * target intents, sending the account-related entries to the login screen when no user with a
 * usable ID is stored. The unread count is kept in a static field shared by all screens.
 * setNotifCount reloads it and invalidates the menu, so onCreateOptionsMenu rebuilds the badge,
 * search view and share intent from the current state.
 */
package de.jaldezo.kochrezepte;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.splunk.mint.Mint;

/**
 * The subclass layout must contain frame_drawer, left_drawer and drawer_home, and the main menu
 * must contain menu_search, badge and action_share, because each is dereferenced here without a
 * null check.
 */
public abstract class CustomActionBarActivity extends ActionBarActivity {

	private LinearLayout mFrameDrawer;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView mDrawerLstView;

	private Button notifCount;
	/**
	 * This field is static, so every instance shows whatever count was loaded last; a value of 0
	 * hides the badge.
	 */
	static int mNotifCount;
	private DB mDB;
	/**
	 * This stays null until a toolbar subtitle supplies a recipe ID, and it keeps that value
	 * across later menu rebuilds.
	 */
	private String mRecipeID = null;
	private ShareActionProvider mShareActionProvider;
	
	private Dialog mDialog;
    private ClsUserInfo mUserInfo;

	/**
	 * This is looked up with findViewById, so it must name a view inside the layout returned by
	 * getLayoutResourceId.
	 */
	protected abstract int getDrawerLayoutResourceId();

	protected abstract int getLayoutResourceId();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Below API 17 the screen is locked to portrait; onConfigurationChanged applies the same
		// lock again.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// The content view must be set before any of the findViewById calls below, or they would
		// return null.
		setContentView(getLayoutResourceId());

		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point sizeDisplay = new Point();
		
		int displayWidth, displayHeight;
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		
		mDrawerLayout = (DrawerLayout) findViewById(getDrawerLayoutResourceId());
		mFrameDrawer = (LinearLayout) findViewById(R.id.frame_drawer);
		// With integer division the drawer gets about two thirds of the screen width; for a width
		// of 1080, 1080/1/3 is 360, so the drawer is 720 pixels wide.
		mFrameDrawer.getLayoutParams().width = displayWidth - displayWidth/1/3;

		// Invalidating the menu on open and close makes onPrepareOptionsMenu run again, which
		// shows or hides the search item.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_navigation_drawer, R.string.drawer_open, R.string.drawer_close) {

			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
			}
		};
		mDrawerLstView = (ListView) findViewById(R.id.left_drawer);

		// Prepare Intents
		Intent intFolders = new Intent(getApplicationContext(), ActFolders.class);

		Intent intLastRecipes = new Intent(getApplicationContext(), ActRecipeListFavorites.class);
		// The same list activity is used for the last-recipes entry, with favorites set to false.
		intLastRecipes.putExtra("favorites", false);

		Intent intConfig = new Intent(getApplicationContext(), ActConfig.class);

		Intent intPrivacyPolicy = new Intent(getApplicationContext(), ActWebView.class);
		intPrivacyPolicy.putExtra("URL", getResources().getString(R.string.privacy_policy_url));
		intPrivacyPolicy.putExtra("Headline", getResources().getString(R.string.privacy_policy));

		Intent intTerms = new Intent(getApplicationContext(), ActWebView.class);
		intTerms.putExtra("URL", getResources().getString(R.string.terms_url));
		intTerms.putExtra("Headline", getResources().getString(R.string.terms));

		Intent intImpressum = new Intent(getApplicationContext(), ActImprint.class);

		Intent intHomepage = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.cookbook.example"));
		
        // A userID of "0" or an empty string counts as logged out, just like a missing record;
        // only a logged-in user's nick replaces the default profile label.
        mUserInfo = new DB(getBaseContext()).loadUserData();
        String _userNick = "Mein Profil";
        if ((mUserInfo != null) && !mUserInfo.userID.equals("0") && !mUserInfo.userID.equals("")) _userNick = mUserInfo.nick; 

		Intent intRecipeoftheDayArchiv = new Intent(getApplicationContext(), ActRecipeListRandomRecipes.class);
		Intent intPremium = new Intent(getApplicationContext(), ActPremium.class);
		
		Intent intMyRecipes, intMyRecipeUploads, intUserSettings;
		
		// When logged out, the profile, my-images and my-uploads entries all open ActLogin; the
		// last two carry a boolean extra that names the list they stand for.
		if ((mUserInfo == null) || mUserInfo.userID.equals("0") || mUserInfo.userID.equals("")) {

			intMyRecipes = new Intent(getApplicationContext(), ActLogin.class);
			Bundle bundleIntParam = new Bundle(); 
			bundleIntParam.putBoolean("_showMyRecipeImages", true);
			intMyRecipes.putExtras(bundleIntParam);
			
			intMyRecipeUploads = new Intent(getApplicationContext(), ActLogin.class);
			Bundle bundleIntParamMyRecipeUploads = new Bundle(); 
			bundleIntParamMyRecipeUploads.putBoolean("_showMyRecipeUploads", true);
			intMyRecipeUploads.putExtras(bundleIntParamMyRecipeUploads);

			intUserSettings = new Intent(getApplicationContext(), ActLogin.class);

		} else {

			intMyRecipes = new Intent(getApplicationContext(), ActRecipeList.class);
			Bundle bundleIntParamMyRecipes = new Bundle();
			bundleIntParamMyRecipes.putString("_uploaderID", mUserInfo.userID);
			bundleIntParamMyRecipes.putString("listTitle", getString(R.string.drawer_my_recipeimages));
			intMyRecipes.putExtras(bundleIntParamMyRecipes);

			intMyRecipeUploads = new Intent(getApplicationContext(), ActRecipeListFavorites.class);
			intMyRecipeUploads.putExtra("myRecipeUploads", true);
			// CLEAR_TOP reuses an existing ActRecipeListFavorites in the back stack and removes
			// the activities above it.
			intMyRecipeUploads.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			intUserSettings = new Intent(getApplicationContext(), ActUserSettings.class);
		}

		// Populate the Navigtion Drawer with options
		ClsDrawerItem[] drawerItem = new ClsDrawerItem[] {
				new ClsDrawerItem(R.drawable.ic_chef,  _userNick , getString(R.string.drawer_profil_login), intUserSettings, R.color.white),
				new ClsDrawerItem(R.drawable.ic_action_favorite_added,  getString(R.string.drawer_my_folders) , "Sammlungen", intFolders, R.color.white),
				new ClsDrawerItem(R.drawable.ic_action_camera, getString(R.string.drawer_my_recipeimages), "Meine Rezeptbilder", intMyRecipes, R.color.white),
				new ClsDrawerItem(R.drawable.ic_action_collection, getString(R.string.drawer_my_recipe_uploads), "Meine Rezepte", intMyRecipeUploads, R.color.white),
				new ClsDrawerItem(R.drawable.ic_action_previous, getString(R.string.drawer_last_recipes), "zuletzt gesehen", intLastRecipes, R.color.white),
				new ClsDrawerItem(R.drawable.ic_action_go_to_today, getString(R.string.recipe_of_the_day_archive), "Rezept des Tages Archiv", intRecipeoftheDayArchiv, R.color.white),
				new ClsDrawerItem(R.drawable.ic_alert_dark, getString(R.string.drawer_rdmessages), "Neuigkeiten", null, R.color.white),
				new ClsDrawerItem(R.drawable.ic_action_important ,  getString(R.string.noads) , "Premium", intPremium, R.color.white),
				new ClsDrawerItem(R.drawable.ic_action_star, "","", null, R.color.white),
				new ClsDrawerItem(R.drawable.ic_action_settings, getString(R.string.drawer_config), "Einstellungen", intConfig, R.color.lightgray),
				new ClsDrawerItem(R.drawable.ic_action_about, getString(R.string.drawer_imprint), getString(R.string.drawer_imprint), intImpressum, R.color.lightgray),
				new ClsDrawerItem(R.drawable.ic_action_accounts, getString(R.string.drawer_privacy) , getString(R.string.drawer_privacy), intPrivacyPolicy, R.color.lightgray),
				new ClsDrawerItem(R.drawable.ic_action_directions, getString(R.string.drawer_agb), getString(R.string.drawer_agb), intTerms, R.color.lightgray) };

		// The order of the array sets the order of the drawer rows. The news row and the blank
		// star row carry no intent here, and the last four rows use a light gray colour.
		ArrayAdapterDrawerItem arrayAdapterDrawer = new ArrayAdapterDrawerItem(this, R.layout.drawer_item,drawerItem, mDrawerLayout);
		mDrawerLstView.setAdapter(arrayAdapterDrawer);

		// Registering the toggle as the drawer listener is what makes its open and close
		// callbacks, and so the menu invalidation, fire.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Drawer home entry: restart the app at the start screen
		RelativeLayout button_Redirect = (RelativeLayout) findViewById(R.id.drawer_home);
		button_Redirect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				((GlobalApplicationState) getApplication()).doTracking("Drawer", "Click", "Startseite");
				
				// startActivity runs first, then ProcessPhoenix restarts the whole process with
				// the same intent. All in-memory state is lost, including the static badge count.
				Intent intRestart = new Intent(getApplicationContext(), ActMain.class);
				
				startActivity(intRestart);

				ProcessPhoenix.triggerRebirth(getApplicationContext(), intRestart);
			}
		});

		// This loads the count for the first time; the invalidation it triggers builds the badge.
		setNotifCount();

		// Enabling home-as-up shows the icon whose clicks mDrawerToggle.onOptionsItemSelected
		// handles.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The count is reloaded on every return to the screen, so messages read on another screen
		// update the badge.
		setNotifCount();
		((GlobalApplicationState) getApplication()).doAdjustOnEvent(false, this);
	}
	
	@Override
	protected void onPause() {
		// This pairs with onResume: doAdjustOnEvent gets true when the screen is paused and false
		// when it resumes.
		super.onPause();
		((GlobalApplicationState) getApplication()).doAdjustOnEvent(true, this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// A click on the home icon is consumed here to open or close the drawer; any other item
		// goes on to the superclass.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		// Handle action buttons
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// If the nav drawer is open, hide action items related to the content
		// view
		boolean isDrawerOpen = mDrawerLayout.isDrawerOpen(mFrameDrawer);
		menu.findItem(R.id.menu_search).setVisible(!isDrawerOpen);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each call opens a new DB and replaces mDB, then updates the shared static count.
	 */
	public void setNotifCount() {
		mDB = new DB(this);
		mNotifCount = mDB.LoadUnreadRdMessagesCount();

		// This causes onCreateOptionsMenu to run again, which rebuilds the badge with the new
		// count.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		// Associate searchable configuration with the SearchView
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = null;

		searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();

		getSupportActionBar();
		final MenuItem item = menu.findItem(R.id.badge);
		// A count of 0 hides the badge. Otherwise the feed_update_count view is attached, and
		// notifCount points at the button from this screen's most recently built menu.
		if (mNotifCount == 0) {
			item.setVisible(false);
		} else {
			item.setVisible(true);

			// The badge's action view is inflated from a layout; its count button and its icon
			// both open the news screen.
			MenuItemCompat.setActionView(item, R.layout.feed_update_count);
			RelativeLayout notifCount = (RelativeLayout) MenuItemCompat.getActionView(item);
			this.notifCount = (Button) notifCount.findViewById(R.id.notif_count);
			
			// OnClick Event
			this.notifCount.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					OpenNewsActivity(); } });
			
			// OnClick Event
			((ImageView) notifCount.findViewById(R.id.notifications_button)).setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					OpenNewsActivity(); } });

			// For a count of 3 the button shows the text "3".
			this.notifCount.setText(String.valueOf(mNotifCount));
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
		if (toolbar != null) {
			toolbar.setTitleTextColor(getResources().getColor(R.color.white));
			toolbar.setBackgroundColor(getResources().getColor(R.color.lightgreen));
			toolbar.setSubtitleTextColor(getResources().getColor(R.color.lightgreen));
			toolbar.setSubtitleTextAppearance(getApplicationContext(), R.style.headlineinvisible);
			// A recipe ID placed in the toolbar subtitle is picked up here and the subtitle is
			// blanked. The invisible style and matching colour keep it from showing meanwhile.
			// This must run before the share block, which reads mRecipeID. A rebuild after the
			// blanking finds no subtitle and keeps the ID.
			if (toolbar.getSubtitle() != null && toolbar.getSubtitle().length() > 0) {
				mRecipeID = (String) toolbar.getSubtitle();
			}
			toolbar.setSubtitle("");
		}

		// The searchable configuration of this activity's own component is attached, so queries go
		// where the manifest sends them for this screen.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setIconifiedByDefault(false);

		// The SearchView's inner text field is found by id so that its colours can be changed
		// directly.
		AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
		searchTextView.setTextColor(getResources().getColor(R.color.white));
		searchTextView.setHintTextColor(getResources().getColor(R.color.white));
		searchTextView.setHighlightColor(getResources().getColor(R.color.white));
		searchTextView.setLinkTextColor(getResources().getColor(R.color.white));
		searchTextView.setBackgroundColor(getResources().getColor(R.color.darkgreen));

		MenuItem actionItem = menu.findItem(R.id.action_share);

		mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(actionItem);
		// The share item starts hidden and becomes visible only when a recipe ID is known.
		actionItem.setVisible(false);

		// Without a provider no share intent is set, and the item stays hidden.
		if (mShareActionProvider != null) {
			// set defualt text
			// if recipe id is not available - as in rcp list
			String _text2Share = "https://play.google.com/store/apps/details?id=" + getPackageName();
			// With no recipe ID, the default text is the promo string, a newline and the store
			// link built from this app's package name.
			String _promotext = getResources().getString(R.string.sharePromotext) + "\n" + _text2Share;
			String _sharedText = _promotext;
			// if recipeid is available
			if (mRecipeID != null) {
				// With a recipe ID such as "123", the link is built from that ID and put after the
				// share_info string.
				_text2Share = "http://www.cookbook.example/recipes/recipe." + mRecipeID + ".html";
				_sharedText = getString(R.string.share_info) + _text2Share;
				actionItem.setVisible(true);
			}
			// set intent
			Intent sendIntent = ShareCompat.IntentBuilder.from(this).setType("text/plain").setText(_sharedText)
					.getIntent();
			mShareActionProvider.setShareIntent(sendIntent);
		}

		return true;
	}

	/**
	 * Both badge views route here; the work is delegated to UtilRdMessages with this activity.
	 */
	private void OpenNewsActivity() {
		UtilRdMessages.refreshRdMessages(this);
	}

	/**
	 * Any exception from dismiss is logged and swallowed, so super.onDestroy still runs.
	 */
	public void onDestroy() {
		try {
			if (mDialog != null) {
				mDialog.dismiss();
			}
		} catch (Exception e) {
			Mint.logException(e);
		}
		// wenn activity zerstört wird, wird der pop dialog gelöscht damit kein exception fehler
		super.onDestroy();

	}
}
