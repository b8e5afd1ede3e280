/*
 * Shows the recipe-folder screen: a horizontal strip of the user's own folders, built from views
 * created in code, and a grid of other folders fed by an adapter, both read from the local DB.
 * When online, onCreate starts a background folder sync behind a progress dialog; offline it draws
 * at once through displayFolders, which also dismisses that dialog. The first strip tile either
 * opens a create-folder dialog or starts an In-App Billing subscription purchase through
 * IabHelper, whose result comes back via onActivityResult. Folder tiles open their recipe list on
 * tap and, with a subscription, an edit/delete dialog on long press; each create, rename or delete
 * rebuilds the strip.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

/**
 * Supplies its layout and drawer ids to CustomActionBarActivity through the two id-returning
 * overrides; database work goes through mDB, except the image-refresh helpers, which open their
 * own DB.
 */
public class ActFolders extends CustomActionBarActivity {

    // *******************************************
    // Attributes

    private Context mContext;
    /**
     * Opened in onCreate with this activity as context; the tile builders and click handlers use
     * it to read folders and subscription state and to write folder changes.
     */
    private DB mDB;
    /**
     * mDialog holds whichever dialog was shown last (sync progress, create-folder or edit-folder),
     * mDialog2 the delete confirmation, and mProgressDialog the sync dialog that displayFolders
     * dismisses.
     */
    private Dialog mDialog, mDialog2, mProgressDialog;
    /**
     * Not assigned in this class; onDestroy dismisses them when they have been set.
     */
    public Dialog mDialogAA, mDialogAA2;
    /**
     * Grid adapter over LoadFolders(false, true), replaced with a new instance on every
     * displayFolders call.
     */
    private ArrayAdapterFolderImage mImgAdapter;
    private TextView mTextViewFolders;
    /**
     * Filled from LoadFolders(true, false) on each displayPersonalFolders run; its length bounds
     * the tile loop and gates the scroll animation.
     */
    private ClsFolder[] mUserFolders;
    /**
     * Created in onCreate with asynchronous setup, passed to the grid adapter, fed activity
     * results, and disposed and nulled in onDestroy.
     */
    private IabHelper mHelper;
    /**
     * Built in onCreate and handed to launchPurchaseFlow when the creation tile is tapped without
     * an active subscription.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    /**
     * Does the server fetch in AsyncCallSynchronizeFolders.doInBackground and the DB write in its
     * onPostExecute.
     */
    private UtilSynchronizeFolders mUtilSynchronizeFolders;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Below API 17 the screen is locked to portrait on every configuration change as well as
        // in onCreate; on 17 and above nothing is changed here.
        if (Build.VERSION.SDK_INT < 17) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       if (Build.VERSION.SDK_INT < 17)
       {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
       }

        final TextView titleFolders;
        ImageView myButton;

        Mint.leaveBreadcrumb("ActFolders");
        // mDB and mContext are set before the sync task or displayFolders runs, because both read
        // them.
        mDB = new DB(this);
        mContext = this;

        // synchronize folders with server
        mUtilSynchronizeFolders = new UtilSynchronizeFolders(mContext);

        // isConnctd is asked with an empty second argument. Online, displayFolders is not called
        // from here and the sync task takes over; offline, the folders are drawn at once from the
        // local DB.
        if (UtilWS.isConnctd(mContext, "")) {
            AsyncCallSynchronizeFolders apsf = new AsyncCallSynchronizeFolders();
            apsf.execute();
        } else {
            displayFolders();
        }

        // for In-App purchase
        try {
	        // The key comes from the application object's getGPK; any exception from construction
	        // or from starting setup is logged and not rethrown, so the screen still loads.
	        mHelper = new IabHelper(this, ((GlobalApplicationState) mContext.getApplicationContext()).getGPK());

            mHelper.startSetup(new
                                       IabHelper.OnIabSetupFinishedListener() {
                                           // Runs when setup completes; a failed setup is only
                                           // logged as an error event.
                                           public void onIabSetupFinished(IabResult result) {
                                               if (!result.isSuccess()) {
                                                   // Oh noes, there was a problem.
                                                   Mint.logEvent("Problem setting up In-app Billing: " + result, MintLogLevel.Error);
                                               }
                                           }
                                       });
        } catch (Exception ex) {
            Mint.logException(ex);
        }

        // The folders title and the info icon beside it open the same subscription FAQ page and
        // send the same tracking event.
        titleFolders = (TextView) this.findViewById(R.id.title_folders);
        myButton = (ImageView) this.findViewById(R.id.button_infoSubscription);

        titleFolders.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // first, track call
                ((GlobalApplicationState) ActFolders.this.getApplication()).doTracking(ActFolders.this.getResources().getString(R.string.track_folders), "Click", "FAQ-Premium");

                // second, show details about subscriptions
                Intent intent = new Intent(ActFolders.this.getApplicationContext(), ActWebView.class);
                // The page address and headline travel as the "URL" and "Headline" extras.
                intent.putExtra("URL", ActFolders.this.getResources().getString(R.string.faqUrlSubscriptionInfo));
                intent.putExtra("Headline", ActFolders.this.getResources().getString(R.string.faqHeadline));
                // CLEAR_TOP removes activities above an existing ActWebView in the task instead of
                // stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActFolders.this.startActivity(intent);
            }
        });

        // onclick
        myButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // first, track call
                ((GlobalApplicationState) ActFolders.this.getApplication()).doTracking(ActFolders.this.getResources().getString(R.string.track_folders), "Click", "FAQ-Premium");

                // second, show details about subscriptions
                Intent intent = new Intent(ActFolders.this.getApplicationContext(), ActWebView.class);
                intent.putExtra("URL", ActFolders.this.getResources().getString(R.string.faqUrlSubscriptionInfo));
                intent.putExtra("Headline", ActFolders.this.getResources().getString(R.string.faqHeadline));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActFolders.this.startActivity(intent);
            }
        });

        // Same pattern for the collections title and its icon: both track "FAQ-Sammlungen" and
        // open the collection FAQ page.
        TextView collectionsInfo = (TextView) this.findViewById(R.id.title_folders_collection);
        ImageView infoImg = (ImageView) this.findViewById(R.id.button_infoCollections);

        collectionsInfo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // first, track call
                ((GlobalApplicationState) ActFolders.this.getApplication()).doTracking(ActFolders.this.getResources().getString(R.string.track_folders), "Click", "FAQ-Sammlungen");

                // second, show faq
                Intent intent = new Intent(ActFolders.this.getApplicationContext(), ActWebView.class);
                intent.putExtra("URL", ActFolders.this.getResources().getString(R.string.faqUrlCollectionInfo));
                intent.putExtra("Headline", ActFolders.this.getResources().getString(R.string.faqHeadline));

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActFolders.this.startActivity(intent);
            }
        });

        // onclick
        infoImg.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // first, track call
                ((GlobalApplicationState) ActFolders.this.getApplication()).doTracking(ActFolders.this.getResources().getString(R.string.track_folders), "Click", "FAQ-Sammlungen");

                // second, show faq
                Intent intent = new Intent(ActFolders.this.getApplicationContext(), ActWebView.class);
                intent.putExtra("URL", ActFolders.this.getResources().getString(R.string.faqUrlCollectionInfo));
                intent.putExtra("Headline", ActFolders.this.getResources().getString(R.string.faqHeadline));

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActFolders.this.startActivity(intent);
            }
        });

        // Either outcome shows a toast and restarts ActFolders with CLEAR_TOP, so the screen is
        // built again from DB.
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            // purchase may be null; the success branch guards it when building the tracking label,
            // which then ends in "sku: null".
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                // On failure the result text is tracked as "Purchase aborted", and the early
                // return skips the success tracking and the Adjust call.
                if (result.isFailure()) {
                    ((GlobalApplicationState) ActFolders.this.getApplicationContext()).doTracking(ActFolders.this.getResources().getString(R.string.track_folders), "Purchase aborted", result.toString());

                    Toast.makeText(mContext, getResources().getString(R.string.payment_error), Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(ActFolders.this.getApplicationContext(), ActFolders.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ActFolders.this.startActivity(intent);

                    return;
                }
                // we got purchase confirmed
                ((GlobalApplicationState) ActFolders.this.getApplication()).doAdjustTracking(true);

                ((GlobalApplicationState) ActFolders.this.getApplicationContext()).doTracking(ActFolders.this.getResources().getString(R.string.track_folders), "Purchase successful", result.toString() + " sku: " + (purchase != null ? purchase.getSku() : null));
                Toast.makeText(mContext, getResources().getString(R.string.payment_success), Toast.LENGTH_LONG).show();

                Intent intent = new Intent(ActFolders.this.getApplicationContext(), ActFolders.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActFolders.this.startActivity(intent);
            }
        };

        ((GlobalApplicationState) this.getApplication()).doTrackingScreen(ActFolders.this.getResources().getString(R.string.track_folders));
    }
    
    /**
     * handleActivityResult returns true when the result belongs to the helper's purchase flow,
     * started with request code 0 from the creation tile; other results go to the base class.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode,
												    		       		  resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the strip first, then sets a fresh grid adapter, then dismisses the sync progress
     * dialog if it is still showing; each call rebuilds both parts from DB.
     */
    public void displayFolders() {
        final CustomGridView gridView;

        // first, render my folders
        displayPersonalFolders();

        // second, render other folders
        mImgAdapter = new ArrayAdapterFolderImage(this, mDB.LoadFolders(false, true), mHelper, false);
        gridView = (CustomGridView) this.findViewById(R.id.gridview_folders);
        gridView.setAdapter(mImgAdapter);

        try
        {
            // Any exception from dismissing is logged and swallowed so the folders stay on screen.
            if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();	    
        }
        catch (Exception ex)
        {
            Mint.logException(ex);
        }        
    }

    /**
     * Clears the strip and rebuilds it: creation tile, folder tiles, then optionally a "show all"
     * tile. Example without subscription and three folders: the loop visits i = 0, 1, 2 but only i
     * = 0 passes the check, so one folder tile appears. With a subscription and seven folders,
     * tiles for the first five appear, and since 7 exceeds 5 the "show all" tile is appended.
     */
    public void displayPersonalFolders() {
        Boolean addFolderAdded = false;
        Boolean hasSub = false;

        HorizontalScrollView hsv;

        LinearLayout mLinearLayoutMyFolders = (LinearLayout) this.findViewById(R.id.linear_layout_my_folders);

        // If the strip is absent from the layout, nothing is loaded or drawn.
        if (mLinearLayoutMyFolders != null) {
            mLinearLayoutMyFolders.removeAllViews();

            // Reloaded on every rebuild so created, renamed or deleted folders show up.
            mUserFolders = mDB.LoadFolders(true, false);
            hasSub = mDB.hasActiveSubscription();

            // The creation tile always comes first, whatever the subscription state; only its
            // image and tap action change.
            addPersonalFolder(mLinearLayoutMyFolders, null, true);

            int i = 0;
            // Cap on folder tiles in the strip; with a subscription, any further folders are
            // reached through the "show all" tile.
            int maxFolders = 5;
            while (i < mUserFolders.length && i < maxFolders) {
                if (hasSub || !addFolderAdded) {
                    // display only one folder if user does not have an active subscription
                    // display all if user has active subscription
                    addPersonalFolder(mLinearLayoutMyFolders, mUserFolders[i], false);
                    // Once set, a user without a subscription gets no more folder tiles from this
                    // loop.
                    addFolderAdded = true;
                }
                i = i + 1;
            }

            // Uses the DB's full count, not the loop's cap: with a subscription and six folders,
            // five tiles plus "show all" appear; exactly five gives no extra tile.
            if (mDB.LoadPersonalFoldersCount() > maxFolders && hasSub) {
                addShowAllFolders(mLinearLayoutMyFolders);
            }

            // The scroll hint plays only with a subscription and at least two loaded folders.
            if (mUserFolders.length > 1 && hasSub) {
                // start scrolling left-right
                hsv = (HorizontalScrollView) this.findViewById(R.id.horizontal_scrollview_folders);
                // Jumps right first so the timers below can slide back toward the start.
                hsv.scrollTo(300, 0);

                // first, wait to render
                Handler mHandler = new Handler();

                // On each global layout of the strip this resets the scroll to 200 px; it is
                // registered on the strip's view tree observer at the end of this block.
                ViewTreeObserver.OnGlobalLayoutListener olistener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        hsv.scrollTo(200, 0);
                    }
                };

                // then, animate
                CountDownTimer mCountDownTimer = new CountDownTimer(300, 100) {

                    public void onTick(long millisUntilFinished) {
                    }

                    // After the first 300 ms pause, a second 300 ms timer ticking every 10 ms
                    // scrolls to x equal to the remaining milliseconds, e.g. about 290, 280, and
                    // so on toward 0, giving a leftward slide.
                    public void onFinish() {
                        CountDownTimer mCountDownTimerFinish = new CountDownTimer(300, 10) {

                            public void onTick(long millisUntilFinished) {
                                // Remaining time is used directly as pixels, so the slide covers
                                // about 300 px in 300 ms.
                                hsv.scrollTo((int) (0 + millisUntilFinished), 0);
                                return;
                            }

                            public void onFinish() {
                                // Pins the strip at the start once the slide ends, whatever the
                                // last tick reached.
                                hsv.scrollTo(0, 0);
                            }

                        }.start();
                    }
                }.start();

                // add listener to scrollView, and handle its global layout
                mLinearLayoutMyFolders.getViewTreeObserver().addOnGlobalLayoutListener(olistener);
            }
        }
    }

    /**
     * Appends a tile with the "all" image and label that opens ActFoldersPersonal; it is sized and
     * styled like the folder tiles built in addPersonalFolder.
     */
    public void addShowAllFolders(LinearLayout mLinearLayout)
    {
        ImageView imgView;
        TextView textView;

        // prepare children views
        LinearLayout mLinearLayoutChildren = new LinearLayout(mLinearLayout.getContext());
        mLinearLayoutChildren.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mLinearLayoutChildren.setOrientation(LinearLayout.VERTICAL);
        mLinearLayoutChildren.setBackgroundColor(Color.WHITE);
        mLinearLayoutChildren.setGravity(Gravity.CENTER_HORIZONTAL);

        // add level
        Display display = ((WindowManager) mLinearLayout.getContext().getSystemService(mLinearLayout.getContext().WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        // Width is the full display width in pixels, the basis for the tile size below.
        int thumbnailWidth = display.getWidth();
        int thumbnailHeight = display.getHeight();

        imgView = new ImageView(mLinearLayout.getContext());
        imgView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        imgView.setScaleType(ImageView.ScaleType.CENTER);
        imgView.setBackgroundColor(Color.WHITE);
        imgView.setAdjustViewBounds(true);

            // done per default
            imgView.setImageResource(R.drawable.all);

        // Tile is half the screen wide in a 4:3 box, e.g. a 1080 px display gives 540 by 405 px;
        // integer division truncates, so 1081 px also gives 540.
        int imageWidth = thumbnailWidth * 1 / 2;
        imgView.getLayoutParams().width = (imageWidth);
        imgView.getLayoutParams().height = (imageWidth * 3) / (4);

        imgView.setPadding(0, 0, 10, 0);   //(left, top, right, bottom) 10px between images

        imgView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ((GlobalApplicationState) ActFolders.this.getApplicationContext()).doTracking(ActFolders.this.getResources().getString(R.string.track_folders), "Click Alle Button", "");
                // Starts the activity from the tapped view's context.
                Intent intent = new Intent(v.getContext(), ActFoldersPersonal.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                v.getContext().startActivity(intent);
            }
        });

        mLinearLayoutChildren.addView(imgView);

        // add TextView
        textView = new TextView(mLinearLayout.getContext());
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView.setTextAppearance(mLinearLayout.getContext(), R.style.subheadline);
        textView.setText("Alle anzeigen"); // TODO English!!!
        textView.setBackgroundColor(Color.WHITE);
        textView.setTypeface(null, Typeface.BOLD);

        mLinearLayoutChildren.addView(textView);


        // The column is appended, so it ends up after the folder tiles already in the strip.
        mLinearLayout.addView(mLinearLayoutChildren);
    }

    /**
     * Builds one strip tile: with folderCreation true and mFolder null it is the creation tile,
     * otherwise a tile for mFolder. Subscription state is read once for the image and again on
     * each tap or long press, so those act on the current state.
     */
    public void addPersonalFolder(LinearLayout mLinearLayout, final ClsFolder mFolder, final Boolean folderCreation) {
        ImageView imgView;
        TextView textView;

        // prepare children views
        LinearLayout mLinearLayoutChildren = new LinearLayout(mLinearLayout.getContext());
        mLinearLayoutChildren.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mLinearLayoutChildren.setOrientation(LinearLayout.VERTICAL);
        mLinearLayoutChildren.setBackgroundColor(Color.WHITE);
        mLinearLayoutChildren.setGravity(Gravity.CENTER_HORIZONTAL);

        // add level
        Display display = ((WindowManager) mLinearLayout.getContext().getSystemService(mLinearLayout.getContext().WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        int thumbnailWidth = display.getWidth();
        int thumbnailHeight = display.getHeight();

        imgView = new ImageView(mLinearLayout.getContext());
        imgView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        imgView.setScaleType(ImageView.ScaleType.CENTER);
        imgView.setBackgroundColor(Color.WHITE);
        imgView.setAdjustViewBounds(true);

        if (folderCreation) {
            if (mDB.hasActiveSubscription()) {
                // add new folder
                imgView.setImageResource(R.drawable.sammlung_hinzufuegen);
            } else {
                // subscribe for price
                imgView.setImageResource(R.drawable.sammlung_abonnieren);
            }
        } else {
            // check if there is an image of recipes in folder
            String imgPath = UtilWS.getImageHost() + mDB.LoadFirstRecipeImageInFolder("" + mFolder.folderID);

            // Refreshes from the server only when the stored path is non-empty, contains ".jpg"
            // and does not end in "i.jpg"; otherwise the stored path is shown directly. E.g. a
            // path ending "x.jpg" triggers the refresh, one ending "xi.jpg" does not.
            if (!imgPath.toLowerCase().endsWith("i.jpg") && imgPath.length() != 0 && imgPath.toLowerCase().indexOf(".jpg") >= 0)
            {
                // refresh image path from server, then show
                AsyncCallLoadFirstImageOfRecipe apfoir = new AsyncCallLoadFirstImageOfRecipe();
                // Arguments must stay in this order and type, ImageView then the folder id boxed
                // as Integer, because doInBackground casts them by position.
                apfoir.execute(imgView, mFolder.folderID);
            }
            else {
                // show stored path
                ((GlobalApplicationState) mLinearLayout.getContext().getApplicationContext()).getTCImageLoader().display(imgPath, imgView, 0, true, false);
            }
        }

        // Same half-width, 4:3 sizing as the "show all" tile.
        int imageWidth = thumbnailWidth * 1 / 2;
        imgView.getLayoutParams().width = (imageWidth);
        imgView.getLayoutParams().height = (imageWidth * 3) / (4);

        imgView.setPadding(0, 0, 10, 0);   //(left, top, right, bottom) 10px between images

        imgView.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {

                final Dialog d;

                // Creation tile: with a subscription and fewer than 25 personal folders a create
                // dialog opens, so 24 existing still allows a 25th while 25 shows the max-folders
                // toast; without a subscription the purchase flow starts.
                if (folderCreation) {
                    if (mDB.hasActiveSubscription()) {
                        if (mDB.LoadPersonalFoldersCount() < 25) {
                            d = new Dialog(v.getContext());
                            d.setTitle(getResources().getString(R.string.folder_new));
                            d.setContentView(R.layout.dialog_create_folder);
                            // Not cancelable, so it closes only through Cancel or a successful OK.
                            d.setCancelable(false);

                            Button buttonCancel = (Button) d.findViewById(R.id.button1);
                            Button buttonOk = (Button) d.findViewById(R.id.button2);

                            final EditText editTextCreateFolder = (EditText) d.findViewById(R.id.edittext_new_folder);

                            buttonOk.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View b) {
                                    // Checks run on the trimmed name: an existing name is rejected
                                    // first, then a length outside 1 to 20. E.g. "  Pasta  " is
                                    // stored as "Pasta", while blanks only or 21 characters show
                                    // the title error.
                                    if (mDB.isFolderNameExisting(editTextCreateFolder.getText().toString().trim())) {
                                        Toast.makeText(b.getContext(), getResources().getString(R.string.folder_already_exists), Toast.LENGTH_LONG).show();
                                    } else if (editTextCreateFolder.getText().toString().trim().length() <= 0 || editTextCreateFolder.getText().toString().trim().length() > 20) {
                                        Toast.makeText(b.getContext(), b.getContext().getResources().getString(R.string.folder_error_title), Toast.LENGTH_LONG).show();
                                    } else {

                                        // The same trimmed text is inserted and quoted in the
                                        // confirmation toast.
                                        mDB.insertPersonalFolder(editTextCreateFolder.getText().toString().trim());
                                        Toast.makeText(b.getContext(), getResources().getString(R.string.folder_created_info_part1) +
                                                editTextCreateFolder.getText().toString().trim() + getResources().getString(R.string.folder_created_info_part2), Toast.LENGTH_LONG).show();

                                        // close keyboard
                                        InputMethodManager imm = (InputMethodManager) b.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        // Hides the soft keyboard tied to the name field's window
                                        // before the dialog closes.
                                        imm.hideSoftInputFromWindow(editTextCreateFolder.getWindowToken(), 0);

                                        // update GUI
                                        displayPersonalFolders();
                                        // The strip is rebuilt before dismissal, replacing the
                                        // tile whose listener is running with a fresh set.
                                        d.dismiss();

                                        ((GlobalApplicationState) ActFolders.this.getApplicationContext()).doTracking(ActFolders.this.getResources().getString(R.string.track_folders), "New Folder created", "");
                                    }
                                }
                            });
                            buttonCancel.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View v) {
                                    d.dismiss();
                                }
                            });
                            d.show();
                            // Kept so onDestroy can dismiss it if the activity goes away while it
                            // is open.
                            mDialog = d;
                        } else {
                            // Shown instead of the dialog once the 25-folder limit is reached.
                            Toast.makeText(mContext, getResources().getString(R.string.folder_error_max), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // initiate payment process
                        mHelper.launchPurchaseFlow((Activity) mContext, "0_abonnement", "subs", 0,
                                mPurchaseFinishedListener, "");
                    }
                } else {
                    // Folder tile: opens ActRecipeListFavorites for this folder, passing
                    // favorites=true plus its name and id as extras.
                    Intent intent = new Intent(v.getContext(), ActRecipeListFavorites.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("favorites", true);
                    intent.putExtra("folderName", mFolder.name);
                    intent.putExtra("folderID", mFolder.folderID);
                    v.getContext().startActivity(intent);
                }
            }
        });

        // On a folder tile with an active subscription this opens an edit dialog with Save, Delete
        // and Cancel; on the creation tile or without a subscription it returns false and the
        // press is not consumed.
        imgView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // long click only relevant on personal folders
                if (!folderCreation) {
                    // only relevant if subcription is active
                    if (mDB.hasActiveSubscription()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActFolders.this);
                        LayoutInflater inflater = ActFolders.this.getLayoutInflater();
                        // Inflated with a null parent because the AlertDialog supplies its own
                        // container.
                        final View dialogView = inflater.inflate(R.layout.dialog_edit_folder, null);

                        final EditText etFolderName = (EditText) dialogView.findViewById(R.id.edittext_foldername);
                        // Prefilled with the current folder name.
                        etFolderName.setText(mFolder.name);

                        builder.setView(dialogView).setTitle(getResources().getString(R.string.folder_edit));

                        // Created before the buttons are wired so their handlers can dismiss it.
                        final AlertDialog dialogEditFolder = builder.create();

                        Button btnSave = (Button) dialogView.findViewById(R.id.btnSave);
                        btnSave.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String message = "";
                                // Same trimmed 1 to 20 character length rule as when creating a
                                // folder.
                                if (etFolderName.getText().toString().trim().length() <= 0 || etFolderName.getText().toString().trim().length() > 20) {
                                    Toast.makeText(v.getContext(), getResources().getString(R.string.folder_error_title), Toast.LENGTH_LONG).show();
                                } else {
                                    // Stores the trimmed name by folder id, then rebuilds the
                                    // strip so the label updates.
                                    mDB.updateFolderName(mFolder.folderID, etFolderName.getText().toString().trim());

                                    // refresh UI
                                    displayPersonalFolders();
                                    dialogEditFolder.dismiss();

                                    message = getResources().getString(R.string.changes_saved);
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        Button btnDelete = (Button) dialogView.findViewById(R.id.btnDelete);
                        btnDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {

                                // Confirmation dialog over the edit dialog; only the positive
                                // button deletes.
                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                builder.setTitle(getResources().getString(R.string.delete));
                                builder.setMessage(getResources().getString(R.string.folder_delete));
                                builder.setPositiveButton(v.getContext().getResources().getString(R.string.delete),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // Deletes by id, rebuilds the strip, then closes
                                                // both the edit dialog and this confirmation.
                                                mDB.deleteFolder(mFolder.folderID);

                                                Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.folder_deleted), Toast.LENGTH_LONG).show();
                                                // refresh UI
                                                displayPersonalFolders();
                                                dialogEditFolder.dismiss();
                                                dialog.dismiss();
                                            }
                                        });
                                builder.setNegativeButton(v.getContext().getResources().getString(R.string.dismiss),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // Dismiss errors are logged rather than thrown.
                                                try {
                                                    dialog.dismiss();
                                                } catch (Exception ex) {
                                                    Mint.logException(ex);
                                                }
                                            }
                                        });
                                final AlertDialog dialog2 = builder.create();
                                dialog2.show();

                                // Stored so onDestroy can dismiss it.
                                mDialog2 = dialog2;
                            }
                        });

                        Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogEditFolder.dismiss();
                            }
                        });

                        dialogEditFolder.show();
                        // Overwrites whatever mDialog held before; onDestroy dismisses only the
                        // latest one.
                        mDialog = dialogEditFolder;
                        // consumed, so that releasing the finger does not also open the folder
                        return true;
                    }
                }

                return false;
            }

        });


        mLinearLayoutChildren.addView(imgView);

        // add TextView
        textView = new TextView(mLinearLayout.getContext());
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView.setTextAppearance(mLinearLayout.getContext(), R.style.subheadline);
        // The creation tile gets the short "new folder" label, folder tiles their own name.
        if (folderCreation) {
            textView.setText(getResources().getString(R.string.folder_new_short));
        } else {
            textView.setText(mFolder.name);
        }
        textView.setBackgroundColor(Color.WHITE);
        textView.setTypeface(null, Typeface.BOLD);

        mLinearLayoutChildren.addView(textView);

        // Each call appends, so callers clear the strip first, as displayPersonalFolders does.
        mLinearLayout.addView(mLinearLayoutChildren);
    }

    /**
     * Runs on the AsyncTask background thread: looks up the folder's first recipe, asks the
     * LoadFirstImageOfRecipe web service for its Media_ID with the stored login credentials, turns
     * that into an image URL and writes it back as the recipe's image path.
     */
    private void RefreshImagePath(int folderID) {
        String URLPartD = "";

        DB myDB = new DB(this);
        int myRecipeID = myDB.LoadFirstRecipeInFolder("" + folderID).RecipeID;

        ArrayList<PropertyInfo> mRequestProp = new ArrayList<PropertyInfo>();

        PropertyInfo arg = new PropertyInfo();
        arg.setName("recipeId");
        arg.setValue(myRecipeID);
        arg.setType(int.class);
        mRequestProp.add(arg);

        String[] credentials = myDB.LoadLoginCredentials();

        // A null response leaves URLPartD empty; otherwise the result is walked as diffgram, then
        // NewDataSet, then FirstImageOfRecipe.
        SoapObject lib = UtilWS.callWS("LoadFirstImageOfRecipe", mRequestProp, false, 0, null, credentials);

        if (lib != null) {
            SoapObject diff = (SoapObject) lib.getProperty("diffgram");
            SoapObject libLine = (SoapObject) diff.getProperty("NewDataSet");
            SoapObject r = (SoapObject) libLine.getProperty("FirstImageOfRecipe");
            // Media_ID is read only if present, so a row without it also leaves URLPartD empty.
            if (r.hasProperty("Media_ID")) URLPartD = r.getPropertyAsString("Media_ID");
        }

        String URLPart = UtilWS.getImageUrlFromMediaID(URLPartD, "3", false);

        // A Media_ID of zero or one character counts as no image, so an empty path is stored, e.g.
        // "" or "7" both give "" whatever getImageUrlFromMediaID returned.
        if (URLPartD.length() <= 1) URLPart = "";

        myDB.UpdateRecipeImagePath("" + myRecipeID, URLPart);

    }

    /**
     * Runs on the UI thread after the refresh: reloads the first recipe's path just written and
     * loads its thumbnail, built from the image host plus getThumbNail, into the tile's ImageView.
     */
    private void showImageAfterRefresh(int folderID, ImageView mImgView) {
        DB myDB = new DB(this);
        String URLPart = myDB.LoadFirstRecipeInFolder("" + folderID).ImagePath;

        URLPart = UtilWS.getImageHost() + UtilWS.getThumbNail(URLPart, true);
        // fetch image
        ((GlobalApplicationState) getApplicationContext()).getTCImageLoader().display(URLPart, mImgView, 0, true, false);
    }

    /**
     * Dialogs are dismissed before super.onDestroy so none stays attached to the finishing window;
     * an exception is logged, skipping the remaining dismissals, and destruction continues. The
     * billing helper is disposed last and nulled.
     */
    @Override
    public void onDestroy() {
        try {
            if (mDialog2 != null) mDialog2.dismiss();
            if (mDialog != null) mDialog.dismiss();
            if (mDialogAA != null) mDialogAA.dismiss();
            if (mDialogAA2 != null) mDialogAA2.dismiss();
        } catch (Exception ex) {
            Mint.logException(ex);
        }

        super.onDestroy();
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    /**
     * Takes an ImageView and an Integer folder id as varargs; the network refresh runs off the UI
     * thread and the image load in onPostExecute on it.
     */
    private class AsyncCallLoadFirstImageOfRecipe extends AsyncTask<Object, Void, Void> {

        ImageView mImgView;
        int mFolderID;

        @Override
        protected Void doInBackground(Object... arg) {
            mImgView = (ImageView) arg[0];
            // The cast unboxes an Integer; any other type in this slot fails with
            // ClassCastException.
            mFolderID = (int) arg[1];

            RefreshImagePath(mFolderID);

            return null;
        }

        protected void onPostExecute(Void arg0) {
            showImageAfterRefresh(mFolderID, mImgView);
        }

    }

    /**
     * Hook for CustomActionBarActivity, returning this screen's drawer layout id.
     */
    @Override
    protected int getDrawerLayoutResourceId() {
        return R.id.drawer_layoutfolders;
    }

    /**
     * Online path from onCreate: shows a progress dialog, fetches from the server in the
     * background, then hands the DB write to the utility on the UI thread.
     */
    private class AsyncCallSynchronizeFolders extends AsyncTask<String, Void, Void> {
        /**
         * Built when the task is constructed, on the UI thread in onCreate, with the activity as
         * context.
         */
        CustomProgressDialog dialog = new CustomProgressDialog(mContext, getResources().getString(R.string.folder_synchronizing));

        @Override
        protected Void doInBackground(String... params) {
            // Published to mProgressDialog so displayFolders can dismiss it once the folders are
            // drawn.
            mProgressDialog = dialog;
            // The server fetch; nothing is returned to onPostExecute.
            mUtilSynchronizeFolders .getLoadActivePaymentPackagesContent();
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Shown before the background work starts and also stored in mDialog so onDestroy can
            // dismiss it.
            dialog.show();
            mDialog = dialog;
        }

        @Override
        protected void onPostExecute(Void result) {
            // finally write data to DB and update listview
            mUtilSynchronizeFolders.updateFoldersDB(ActFolders.this);
        }
    }

    /**
     * Layout for this screen, supplied to the base activity.
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_folders;
    }
}
