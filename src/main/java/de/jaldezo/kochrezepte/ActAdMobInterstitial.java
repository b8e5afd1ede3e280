/*
 * Routes the user to a recipe detail or recipe list screen, with a full-screen ad in between. When
 * online, it sets up the billing helper, shows a waiting dialog and loads the interstitial,
 * showing it once loaded. Closing the ad, or a failed load, forwards to the target taken from the
 * launching intent. Tapping the main layout starts a subscription purchase; its callback either
 * restarts this screen with the same extras or jumps to the folders screen. Offline, it forwards
 * to the target at once, and back always leads to the main screen.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

/**
 * Displays an interstitial ad before opening a recipe or recipe list
 * and offers a subscription to skip ads.
 */
public class ActAdMobInterstitial extends Activity {
    // The interstitial ad.
    private InterstitialAd interstitial;
    /**
     * Receives the outcome of the subscription purchase started from the layout click; assigned
     * only in the online branch of onCreate.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    /**
     * Created only in the online branch of onCreate, so it stays null when the device was offline
     * at start.
     */
    private IabHelper mHelper;
    LinearLayout mrelMain;
    TextView mTxtxInfoSubscriptiom;
    //from intent
    int mRecipeID=0;
    /**
     * Zero, the default when the extra is missing, means no target of this kind;
     * startRecipeActivity checks the recipe id and this id separately, each only when above zero.
     */
    int mGerichtID=0;
    /**
     * Overwritten in onCreate by the listTitle extra, which is null if that extra is absent, and
     * passed on unchanged to the next screen.
     */
    String mTitle = "" ;
    int mRequestCode=0;
    /**
     * Shown while the ad loads and dismissed in startRecipeActivity.
     */
    private Dialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_admobinterstitial);

        mRequestCode = getIntent().getIntExtra("_requestCode", 0);
        mRecipeID = getIntent().getIntExtra("_recipeId", 0);
        // Missing int extras fall back to 0, which startRecipeActivity treats as no target.
        mGerichtID = getIntent().getIntExtra("de.jaldezo.kochrezepte.GERICHT_ID", 0);
        mTitle = getIntent().getStringExtra("listTitle");

        // Billing and the ad are set up only when this reports a connection; otherwise the else
        // branch forwards straight away.
        if (UtilWS.isConnctd(getApplication(), "")) { //show interstitial and offer the skip adds by subscription

            mrelMain = (LinearLayout) findViewById(R.id.relMain2);
            mTxtxInfoSubscriptiom = (TextView) findViewById(R.id.txtClickSubscription);
            mTxtxInfoSubscriptiom.setText(Html.fromHtml(getResources().getString(R.string.premiumteaserfyber)));

            try {
                // The public key for the billing helper comes from the application object, which
                // must be a GlobalApplicationState or the cast throws; the catch only logs.
                String base64EncodedPublicKey = ((GlobalApplicationState) this.getApplicationContext()).getGPK();
                mHelper = new IabHelper(this, base64EncodedPublicKey);
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        // A failed setup is only logged, so the layout click still calls
                        // launchPurchaseFlow afterwards.
                        if (!result.isSuccess()) {
                            //problem
                            Mint.logEvent("Problem setting up In-app Billing: " + result, MintLogLevel.Error);
                        }
                    }
                });
            }catch (Exception e) {Mint.logException(e);}
            mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    // On failure the screen restarts with its original extras, so the ad flow
                    // begins again for the same target.
                    if (result.isFailure()) {
                        // Handle error
                        ((GlobalApplicationState) getApplicationContext()).doTracking(
                                getResources().getString(R.string.track_folders), "Purchase aborted", result.toString());
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.payment_error), Toast.LENGTH_LONG).show();

                        // The restart keeps the extras, so the new instance goes on to the same target.
                        Intent intent = new Intent(getApplicationContext(), ActAdMobInterstitial.class).putExtras(getIntent());
                        // CLEAR_TOP removes any activities above an existing instance of this
                        // class in the task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                        return;
                    } else {
                        ((GlobalApplicationState) getApplication()).doAdjustTracking(false);
                        ((GlobalApplicationState) getApplicationContext()).doTracking(
                                getResources().getString(R.string.track_folders), "Purchase successful",
                                result.toString() + " sku: " + (purchase != null ? purchase.getSku() : null));
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.payment_success), Toast.LENGTH_LONG).show();

                        // After a successful purchase the user goes to the folders screen instead
                        // of the recipe target.
                        startActivity(new Intent(getApplicationContext(),
                                ActFolders.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                }
            };
            mrelMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requests the subscription item as a subscription type; request code 0 and an
                    // empty payload are handed to the helper, which sees the result again in
                    // onActivityResult.
                    mHelper.launchPurchaseFlow(ActAdMobInterstitial.this, "0_abonnement",
                            IabHelper.ITEM_TYPE_SUBS,
                            0, mPurchaseFinishedListener, "");
                }
            });


            mProgressDialog = new CustomProgressDialog(this, getResources().getString(R.string.waiting_text));
            // Stays up until startRecipeActivity dismisses it, whichever listener path gets there.
            mProgressDialog.show();

            // Create an ad.
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(getApplicationContext().getResources().getString(R.string.admopinterstitialid));

            // Requests from the emulator and the listed test device receive test ads.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("9197cecc3a7dcd09c7a3b94eafd353ed")
                    .build();

            // Begin loading your interstitial.
            interstitial.loadAd(adRequest);

            // Shown as soon as it loads; closing the ad, or an ad that fails to load, continues to
            // the recipe or list.
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Call displayInterstitial() when the ad is loaded
                    displayInterstitial();
                }

                @Override
                public  void onAdClosed() {
                    startRecipeActivity();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    startRecipeActivity();
                }

            });

        } else {
            startRecipeActivity(); //continue without ad
        }

    }

    // Shows the interstitial if it is loaded, otherwise continues to the recipe.
    public void displayInterstitial() {
        // If the ad is not ready, the user moves on without an ad rather than waiting.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }else {
            startRecipeActivity();
        }
    }

    /**
     * Purchase results come back here; the billing helper gets the first chance to consume them.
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
    /**
     * Back press lands here and clears the stack down to the main screen instead of returning to
     * the screen that opened this one.
     */
    private void startMainActivity() {
        Intent intent = new Intent(
                getApplicationContext(),ActMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    private void startRecipeActivity() {
        // The two checks are independent: with recipe id 5 and dish id 3, the detail screen
        // starts, then the list, which ends on top.
        if (mRecipeID > 0) {
            startActivity(new Intent(this, ActRecipeDetail.class).
                    putExtra("_recipeId", mRecipeID).putExtra("listTitle", mTitle));
        }
        if (mGerichtID > 0) {
            startActivity(new Intent(this, ActRecipeList.class).
                    putExtra("de.jaldezo.kochrezepte.GERICHT_ID", mGerichtID).putExtra("listTitle", mTitle));
        }
        // The dialog is null on the offline path; any exception while dismissing is only logged.
        try { if (mProgressDialog != null) {if (mProgressDialog.isShowing()) {mProgressDialog.dismiss();} }} catch (Exception e) {Mint.logException(e);}
    }

    @Override
    public void onBackPressed() {
        startMainActivity();
    }
}
