/*
 * Runs the user profile screen. It shows the stored nick and remote profile image, offers logout,
 * and lets the user pick or take a profile photo that is cropped and then uploaded. It also syncs
 * personal recipe collections with a SOAP web service, but only with an active subscription;
 * without one it offers an in-app purchase. Photo flows chain through onActivityResult via the
 * request codes: picker or camera, then the crop activity, then upload. The sync runs
 * getSyncCollectionsContent on an AsyncTask thread, which leaves its outcome in mConsistent and
 * mSyncSuccessful for showSyncCollectionsResult on the UI thread. mDialog keeps the last dialog
 * shown so onDestroy can dismiss it before the billing helper is disposed.
 */
package de.jaldezo.kochrezepte;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;
import com.squareup.picasso.Picasso;

import de.jaldezo.crop.ActCropAndUploadImage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

//*******************************************************************************
// Definiert Logik für den Benutzereinstellungen-Screen
// ******************************************************************************
public class ActUserSettings extends CustomActionBarActivity {

    private DB mDB;
    private TextView mTextViewUserData;
    private Context mContext;
    private Button mButtonLogout;
    private Button mButtonSync;
    private Button mButtonSyncKR;
    /**
     * Numeric form of the stored user ID, parsed in onCreate; it stays 0 when no user data is
     * stored.
     */
    private int mUserID = 0;
    /**
     * Three-state guard for camera results: onCameraRequest resets it to null, and the first
     * RESULT_OK sets it to true so a repeated CAMERA_REQUEST result starts no second crop.
     */
    private Boolean mCameraRequestActive;
    /**
     * Set by the sync's validation pass: true only when every row of the server data set parsed
     * correctly.
     */
    private Boolean mConsistent;
    /**
     * Written on the AsyncTask thread by getSyncCollectionsContent and read in onPostExecute to
     * choose the toast; reset to false before each sync starts.
     */
    private Boolean mSyncSuccessful;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
     * picker, camera and crop results apart.
     */
    private static final int CAMERA_REQUEST = 1888;
    private static final int SELECT_PHOTO = 1007;
    private static final int CROP_FINISHED = 1599;
    /**
     * Last URI picked in the gallery, compared in the SELECT_PHOTO branch; DisplayPhotoPicker
     * clears it so a fresh pick always proceeds.
     */
    private Uri mLastImageUri;
    private Uri mLastCroppedImageUri;
    /**
     * Database handle created in onCreate and shared by the click handlers, the logout and the
     * background sync.
     */
    private DB db;
    private String mNick;
    /**
     * Most recently shown dialog (logout, premium offer, network error or sync progress), kept so
     * onDestroy can dismiss it and no window leaks.
     */
    private Dialog mDialog;
    private LinearLayout mLlUploadContainer;
    private ClsUserInfo mUserInfo;
    private TextView mUploadPhotoButton;
    private TextView mMakePhotoButton;
    /**
     * Source image for cropping: the camera's output file URI, or the content URI returned by the
     * picker.
     */
    private Uri mImageCaptureUri;
    /**
     * Request code for the storage permission; onRequestPermissionsResult matches it to retry
     * opening the camera.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 113;
    private TextView mTxtFollow;
    /**
     * Dismissed in onDestroy together with mDialog.
     */
    public Dialog mDialogAA;
    /**
     * In-app billing helper created in onCreate; the purchase button uses it, and onDestroy
     * disposes it.
     */
    private IabHelper mHelper;
    /**
     * Callback for the subscription purchase flow, assigned at the end of onCreate before any
     * button can be tapped.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

    /**
     * Layout resource for this screen.
     */
    protected int getLayoutResourceId() {
        return R.layout.activity_usersettings;
    }

    @Override
    protected int getDrawerLayoutResourceId() {

        // ID of the drawer layout inside this screen's layout.
        return R.id.drawer_layoutusersettings;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Below API 17 the portrait lock is applied again on every configuration change, as well
        // as in onCreate.
        super.onConfigurationChanged(newConfig);
        // Auf alten Android-Versionen Anzeige im Portrait-Mode erzwingen
        if (Build.VERSION.SDK_INT < 17) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Auf alten Android-Versionen Anzeige im Portrait-Mode erzwingen
        if (Build.VERSION.SDK_INT < 17) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Leaves a crash-report breadcrumb so later exceptions can be traced to this screen.
        Mint.leaveBreadcrumb("ActUserSettings");

        //Default: Check for new elements in network versions and add to DB:

        try {
            // Folder sync runs first; a failure is only logged so the settings screen still opens.
            new UtilSynchronizeFolders(this).synchronize(false, true, false);
        } catch (Exception ex) {
            Mint.logException(ex);
        }


        try {

            // The whole profile setup sits in one try: a failure such as a non-numeric userID is
            // logged, and the sync button and billing are still set up below.
            mLlUploadContainer = (LinearLayout) findViewById(R.id.layoutUploadContainer);
            db = new DB(getBaseContext());
            mUserInfo = db.loadUserData();
            mContext = this;

            //Existiert bereits ein AnonymousUser?? (Pruefung notwendig wg. evtl. unvollstaendiger Installation))
            if (mUserInfo != null) {
                // Profile widgets are bound only when user data exists and has a non-empty userID;
                // otherwise the logout button is never made visible or wired.
                if (!"".equals(mUserInfo.userID)) {

                    mNick = mUserInfo.nick;
                    mUserID = Integer.parseInt(mUserInfo.userID);
                    mTextViewUserData = (TextView) findViewById(R.id.drawer_login_text);
                    String text = "Profil von " + mNick;
                    mTextViewUserData.setText(text);

                    String lastUserID = String.valueOf(mUserID);
                    //Hole das Userimage aus dem Internet.
                    CustomCircledImageView imgView = (CustomCircledImageView) findViewById(R.id.userImage);
                    // Picasso loads the profile image asynchronously from a URL built from the
                    // user ID and puts it into the circular view.
                    Picasso.with(mContext).load(UtilWS.getUserImageUrlFromUserID(lastUserID, 5, true)).into(imgView);


                    if (mUserID == Integer.parseInt(mUserInfo.userID)) {
                        // The upload button goes to the gallery picker and the camera button to
                        // openCamera; both paths continue in onActivityResult.
                        mUploadPhotoButton = (TextView) findViewById(R.id.button_upload_photo);
                        mUploadPhotoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DisplayPhotoPicker();
                            }

                        });

                        mMakePhotoButton = (TextView) findViewById(R.id.button_make_photo);
                        mMakePhotoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openCamera();
                            }
                        });

                    } else {
                        mLlUploadContainer.setVisibility(View.GONE);
                    }


                    // Logout asks for confirmation first; only the positive button calls doLogout,
                    // and the dialog is kept in mDialog so onDestroy can close it.
                    mButtonLogout = (Button) findViewById(R.id.button_logout);
                    mButtonLogout.setVisibility(View.VISIBLE);
                    mButtonLogout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle(getResources().getString(R.string.logout));
                            builder.setMessage(getResources().getString(R.string.logout_info_message));
                            builder.setPositiveButton(
                                    getResources().getString(R.string.understood),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            doLogout();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                            mDialog = alert;


                        }
                    });

                }
            }
        } catch (Exception ex) {
            Mint.logException(ex);
        }
        // The sync button is wired whether or not a user was loaded above.
        mButtonSyncKR = (Button) findViewById(R.id.button_syncKRde);
        mButtonSyncKR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subscribers sync at once; everyone else gets a dialog whose positive button
                // starts the subscription purchase with mPurchaseFinishedListener.
                if (db.hasActiveSubscription()) {
                    // Resets the result flag so a success from an earlier run can't be shown if
                    // this run fails.
                    mSyncSuccessful = false;
                    new AsyncCallWSSyncCollections().execute();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(getResources().getString(R.string.nopremium_message));
                    builder.setMessage(getResources().getString(R.string.nopremium_info));
                    builder.setPositiveButton(getResources().getString(R.string.activate_premium), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The product ID and type strings are passed to the billing helper as
                            // they stand, with request code 0 and an empty developer payload.
                            mHelper.launchPurchaseFlow((Activity) mContext, "0_abonnement", "subs", 0, mPurchaseFinishedListener, "");
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    mDialog = alert;
                }

            }
        });


        //Tracking für diesen Screen:
        GlobalApplicationState global = (GlobalApplicationState) getApplication();
        // Reports a view of this screen to the app's tracking.
        global.doTrackingScreen(getResources().getString(R.string.track_user_settings));

        try {
            // The billing key comes from the application object; setup is asynchronous, and a
            // failed setup is only logged as an error event.
            mHelper = new IabHelper(this, ((GlobalApplicationState) mContext.getApplicationContext()).getGPK());
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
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


        // Built after the billing setup has started but before any tap can reach
        // launchPurchaseFlow, so the purchase button always gets a non-null listener.
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                // On failure the abort is tracked, a toast is shown and the user stays here; on
                // success the SKU is tracked (null if no Purchase came back) and the user goes to
                // the folders screen.
                if (result.isFailure()) {
                    GlobalApplicationState gapp = (GlobalApplicationState) mContext.getApplicationContext();
                    gapp.doTracking(mContext.getResources().getString(R.string.track_folders), "Purchase aborted", result.toString() );

                    Toast.makeText(mContext, getResources().getString(R.string.payment_error), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    GlobalApplicationState gapp = (GlobalApplicationState) getApplication();
                    gapp.doAdjustTracking(true);

                    GlobalApplicationState gapp2 = (GlobalApplicationState) mContext.getApplicationContext();
                    gapp2.doTracking(mContext.getResources().getString(R.string.track_folders), "Purchase successful", result.toString() + " sku: " + (purchase != null ? purchase.getSku() : null));

                    Toast.makeText(mContext, getResources().getString(R.string.payment_success), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(mContext.getApplicationContext(), ActFolders.class);
                    // CLEAR_TOP removes activities above an existing ActFolders instead of
                    // stacking a new copy on top of them.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    ((Activity) mContext).startActivity(intent);

                }
            }
        };


    }

    /**
     * Logs out of Facebook (asynchronously), then clears the local login, returns to the start
     * screen with CLEAR_TOP, and tracks the click.
     */
    private void doLogout() {
        //Facebook - Logout
        callFacebookLogout(this);
        //Nutzer - Logout
        db.logoutUser();
        //Ansonsten erfolgt die Weiterleitung auf die Startseite
        Intent intent = new Intent(getBaseContext(), ActMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        GlobalApplicationState gapp = (GlobalApplicationState) getApplicationContext();
        gapp.doTracking(getResources().getString(R.string.track_user_settings), "Click Logout Button", "");
    }

    /**
     * Opens any app that returns an image through ACTION_GET_CONTENT; clearing mLastImageUri first
     * means the picked URI always passes the repeat check in onActivityResult.
     */
    private void DisplayPhotoPicker() {
        mLastImageUri = null;
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the storage request is handled: if it is granted, openCamera runs again and this
        // time gets past the permission check; a denial does nothing.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
                return;
            }
        }
    }

    /**
     * Needs network; without it the user gets a dialog. It then needs storage permission, a camera
     * app and a created output file, and if any of these is missing no camera starts.
     */
    private void openCamera() {

        if (UtilWS.isConnctd(this, getResources().getString(R.string.no_network_available))) {
            //Leeren des "RAM-Speichers", um Out Of Memory Fehler zu vermeiden
            System.gc();

            // Clears the repeat guard so the result of this capture is processed.
            mCameraRequestActive = null;

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // The request is asynchronous: the photo file needs the permission, so the camera
                // is opened again once the user has granted it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

                // MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE is an
                // app-defined int constant. The callback method gets the
                // result of the request.
                return;
            }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // resolveActivity returns null when no app can handle the capture intent, and then
            // nothing is launched.
            if (intent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go

                File photoFile = null;
                mLastCroppedImageUri = null;
                try {
                    // An IOException leaves photoFile null, which is logged and then skips the
                    // launch below.
                    photoFile = createImageFile(false);
                } catch (IOException ex) {
                    Mint.logException(ex);
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The camera writes to EXTRA_OUTPUT and may return no data, so the file URI is
                    // kept in a field for the CAMERA_REQUEST branch.
                    mImageCaptureUri = Uri.fromFile(photoFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

                    // Locks portrait before handing over to the camera, as is done again before
                    // each crop.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    startActivityForResult(intent, CAMERA_REQUEST);


                }
            }
        } else {

            // No-network dialog: the positive button returns to the start screen with CLEAR_TOP,
            // and the negative one just closes it.
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getResources().getString(R.string.network_problems));
            alert.setMessage(getResources().getString(R.string.no_network_available));

            alert.setPositiveButton(getResources().getString(R.string.homepage), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(alert.getContext(), ActMain.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


                    startActivity(intent);
                }
            });

            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    return;
                }
            });

            AlertDialog alert11 = alert.create();
            alert11.show();
            mDialog = alert11;
        }

        // Will be handled in onActivityResult
    }

    // Check if logged in
    protected boolean CheckLoginStatus() {
        // Logged in means stored user data with a userID that is neither "0" nor empty; for
        // example "0" gives false and "17" gives true.
        ClsUserInfo UserInfo = mDB.loadUserData();
        if (UserInfo != null) {
            if ((UserInfo.userID.equals("0") == false) && (UserInfo.userID.equals("") == false)) return true;
            else return false;

        } else {
            return false;
        }
    }


    /**
     * Create a File for saving an Image
     */
    private File createImageFile(boolean isModified) throws IOException {
        // Create an image file name
        String imageFileName = "image-" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Files go under the public Pictures directory in a JALDEZO subfolder; mkdirs' result is
        // ignored, so a missing directory shows up as an IOException from createTempFile.
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES + "/JALDEZO/");

        storageDir.mkdirs();

        // The prefix is "image-" plus a yyyyMMdd_HHmmss timestamp, with "-crop" added for crop
        // output; createTempFile adds random characters, so two calls in the same second still get
        // different files.
        File imageFile = File.createTempFile(
                imageFileName + (isModified ? "-crop" : ""),  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return imageFile;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Only RESULT_OK is acted on in each branch; a cancelled picker, camera or crop leaves
        // everything as it was.
        switch (requestCode) {

            //Select Photo
            case SELECT_PHOTO:
                if (resultCode == RESULT_OK) {

                    // The picked image arrives as a content URI in the result intent's data.
                    mImageCaptureUri = imageReturnedIntent.getData();
                    // A pick is skipped when it is the same URI object as the last one handled.
                    if ((mLastImageUri == null) || (mLastImageUri != mImageCaptureUri)) {
                        mLastImageUri = mImageCaptureUri;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                        File photoFile = new File("");
                        try {
                            // Crop output file; if creating it fails, the placeholder File made
                            // just above is used instead.
                            photoFile = createImageFile(true);
                        } catch (IOException ex) {

                        }

                        Intent intent = new Intent(this, ActCropAndUploadImage.class);
                        // A picked image goes to the crop activity as a URI string under
                        // "uriIntent", while a camera photo goes as a file path under
                        // "image-path"; both ask for scaling and name the output path.
                        intent.putExtra("uriIntent", mImageCaptureUri.toString());
                        intent.putExtra("scale", true);
                        intent.putExtra("output", photoFile.getPath());


                        mLastCroppedImageUri = null;

                        startActivityForResult(intent, CROP_FINISHED);
                    }
                }
                break;
            case CAMERA_REQUEST:
                if (resultCode == RESULT_OK) {
                    // Processes only the first successful result after openCamera reset the guard;
                    // later deliveries are ignored.
                    if ((mCameraRequestActive == null) || (mCameraRequestActive == false)) {
                        mCameraRequestActive = true;

                        //get the Uri for the captured image
                        if (mImageCaptureUri != null)//
                        {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            // Registers the new photo with the media scanner before cropping, so
                            // the full-size capture also shows up in the gallery.
                            galleryAddPic(mImageCaptureUri);
                            File photoFile = new File("");
                            try {
                                photoFile = createImageFile(true);
                            } catch (Exception ex) {
                            }

                            //crop the captured image using an other intent
                            Intent intent = new Intent(this, ActCropAndUploadImage.class);
                            intent.putExtra("image-path", mImageCaptureUri.getPath());
                            intent.putExtra("scale", true);

                            intent.putExtra("output", photoFile.getPath());


                            mLastCroppedImageUri = null;
                            startActivityForResult(intent, CROP_FINISHED);

                        } else {
                            // With no stored capture URI, there is no file to crop and the user is
                            // asked to take the photo again.
                            Toast.makeText(this, getString(R.string.error_retake_photo), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CROP_FINISHED:
                if (resultCode == RESULT_OK) {
                    // The crop activity returns the saved file's location under the "ImageURI"
                    // extra; it is added to the gallery and then uploaded as the new profile
                    // picture.
                    String mLastCroppedImagePath = imageReturnedIntent.getExtras().getString("ImageURI");

                    galleryAddPic(Uri.parse(mLastCroppedImagePath));

                    UtilProfilePictureUpload upload = new UtilProfilePictureUpload(this);
                    upload.startUpload(Uri.parse(mLastCroppedImagePath));

                }
        }
    }

    //Add the picture to the gallery
    private void galleryAddPic(Uri path) {
        // Broadcasting a media scan for the URI lets gallery apps see the file without waiting for
        // a full rescan.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(path);
        this.sendBroadcast(mediaScanIntent);
    }


    //Führt ein Facebook-Logout durch

    public static void callFacebookLogout(Context context) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // Without a current token there is no Facebook session, so nothing is revoked.
        if (accessToken == null) {
            return;
        }

        // Sends a DELETE to the Graph API /me/permissions/ endpoint to revoke the app's
        // permissions; the local Facebook logout happens only in the callback, after that request
        // completes.
        GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/",
                null, HttpMethod.DELETE, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {

                LoginManager.getInstance().logOut();
            }
        });
        graphRequest.executeAsync();
    }


    /**
     * Returns the name of the first Google account on the device, or null when there is none.
     */
    static String getEmail(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = getAccount(accountManager);

        if (account == null) {
            return null;
        } else {
            return account.name;
        }
    }

    private static Account getAccount(AccountManager accountManager) {
        // Only accounts of type "com.google" are considered, and with several the first one
        // returned wins.
        Account[] accounts = accountManager.getAccountsByType("com.google");
        Account account;
        if (accounts.length > 0) {
            account = accounts[0];
        } else {
            account = null;
        }
        return account;
    }

    // ********************************************************************************************************************************************************
    // Synchronize collections
    // ********************************************************************************************************************************************************
    private void getSyncCollectionsContent() {
        mConsistent = false;
        if (UtilWS.isConnctd(getApplication(), getResources().getString(R.string.no_network_available))) {
            //Hole kompletten Inhalt der Collection-Sync DB:
            String CollectionSyncContent = db.LoadSyncDBAsString();

            //Lokale DB mit Inhalt der Serverdatenbank abgleichen
            ArrayList<PropertyInfo> params = new ArrayList<PropertyInfo>();
            PropertyInfo pi = new PropertyInfo();
            pi.setName("tableContent");
            pi.setValue(CollectionSyncContent);
            pi.setType(String.class);
            params.add(pi);
            // The table is sent as one string parameter "tableContent" together with the stored
            // login credentials; a null response counts as a failed sync.
            SoapObject response = UtilWS.callWS("SyncCollections", params, false, 0, null, db.LoadLoginCredentials());

            if (response != null) {
                // Rows are read from diffgram/NewDataSet; a response without NewDataSet counts as
                // a failed sync.
                SoapObject rdiffs = (SoapObject) response.getProperty("diffgram");

                if (rdiffs.hasProperty("NewDataSet")) {
                    SoapObject newDataSet = (SoapObject) rdiffs.getProperty("NewDataSet");

                    mConsistent = true;

                    // Konsistenz der Serverdaten pruefen
                    for (int i = 0; i < newDataSet.getPropertyCount(); i++) {
                        SoapObject t2 = (SoapObject) newDataSet.getProperty(i);

                        if (t2.hasProperty("UserID")) {
                            String CollectionName = t2.getPropertyAsString("Name");
                            // Names longer than 20 characters are cut to their first 19; for
                            // example a 25-character name becomes 19 characters. The empty check
                            // runs after this cut.
                            if (CollectionName.length() > 20) CollectionName = CollectionName.substring(0, 19);
                            if (CollectionName.length() == 0) mConsistent = false;
                            try {
                                Integer.parseInt(t2.getPropertyAsString("CollectionID"));
                                Integer.parseInt(t2.getPropertyAsString("secondsSinceChange"));
                            } catch (Exception ex) {
                                mConsistent = false;
                                Mint.logException(ex);
                            }

                        } else if (t2.hasProperty("RecipeID")) {
                            try {
                                Integer.parseInt(t2.getPropertyAsString("RecipeID"));
                                Integer.parseInt(t2.getPropertyAsString("secondsSinceChange"));
                            } catch (Exception ex) {
                                mConsistent = false;
                                Mint.logException(ex);
                            }
                        }
                    }
                    //Insert data from Soap-Response to local db

                    if (mConsistent == true) {
                        //1. Delete all existing synced collections and all entries in their collectionrecipe
                        db.deleteAllPersonalFolders();

                        //2. Insert collections and favorites , add Internet-Recipe if not in db
                        for (int i = 0; i < newDataSet.getPropertyCount(); i++) {
                            SoapObject t2 = (SoapObject) newDataSet.getProperty(i);
                            if (t2.hasProperty("UserID")) {
                                String CollectionName = t2.getPropertyAsString("Name");
                                if (CollectionName.length() > 20) CollectionName = CollectionName.substring(0, 19);
                                // The collection name gets the same cut as in validation, and the
                                // server's CollectionID is stored with the folder.
                                db.insertPersonalFolder(CollectionName, t2.getPropertyAsString("CollectionID"), Integer.parseInt(t2.getPropertyAsString("secondsSinceChange")));

                            } else if (t2.hasProperty("RecipeID")) {
                                String CollectionID = t2.getPropertyAsString("CollectionID");
                                String RecipeID = t2.getPropertyAsString("RecipeID");
                                // The entry is linked to the local folder ID found for the
                                // server's CollectionID.
                                String LocalFolderID = db.LoadLocalFolderIDFromOnlineCollectionID(CollectionID);
                                db.insertFolder_Recipes(LocalFolderID, RecipeID, null, 0, Integer.parseInt(t2.getPropertyAsString("secondsSinceChange")));

                                // Recipes missing locally are fetched from the web service, which
                                // also marks them as favorites; a failed fetch is logged and the
                                // loop goes on.
                                if (!db.IsRecipeInDB(RecipeID)) {
                                    try {
                                        getRecipeContent(t2.getPropertyAsString("RecipeID"));
                                    } catch (Exception ex) {
                                        Mint.logException(ex);
                                    }
                                } else {
                                    db.markRecipeAsFavorite(RecipeID);
                                }
                            }
                        }

                        try {
                            // For each active folder whose first recipe image isn't stored yet,
                            // that recipe's images are loaded into a throwaway layout, presumably
                            // to fill the local image store; failures here only get logged.
                            ClsFolder[] mFoldersActive = db.LoadFolders(true, false);
                            LinearLayout lLayout = new LinearLayout(this);

                            for (int i = 0; i < mFoldersActive.length; ++i) {
                                if (mFoldersActive[i] != null) {
                                    String mStoredImageURL = db.LoadFirstRecipeImageInFolder("" + mFoldersActive[i].folderID);
                                    if (!db.isRecipeImageInDBByURL(mStoredImageURL)) {
                                        ClsRecipe ClsRecipeObject = db.LoadFirstRecipeInFolder("" + mFoldersActive[i].folderID);
                                        if (ClsRecipeObject != null) {
                                            ClsRecipeObject.loadImages(lLayout, false, null);
                                        }

                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Mint.logException(ex);
                        }

                        //Favoriten-Markierungen bereinigen
                        db.ClearFavorites();

                        // Reached only after validation, the delete and all inserts, and the
                        // favorite clean-up.
                        mSyncSuccessful = true;
                    } else {
                        mSyncSuccessful = false;
                    }
                } else {
                    mSyncSuccessful = false;
                }
            } else {
                mSyncSuccessful = false;
            }
        } else {
            mSyncSuccessful = false;
        }
    }

    private void showSyncCollectionsResult() {
        // A successful sync shows the success toast; any other outcome shows the failure toast.
        if (mSyncSuccessful == true) {
            //Das Synchronisieren war erfolgreich
            Toast.makeText(mContext, getResources().getString(R.string.synch_success), Toast.LENGTH_LONG).show();
        } else {
            if (mConsistent == true) {
                Toast.makeText(mContext, getResources().getString(R.string.synch_no_success), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.synch_no_success), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs the collection sync off the UI thread behind a progress dialog, then shows the result
     * toast.
     */
    private class AsyncCallWSSyncCollections extends AsyncTask<String, Void, Void> {
        /**
         * Built when the task is created on the UI thread, inside the sync button's click handler.
         */
        CustomProgressDialog dialog = new CustomProgressDialog(mContext, getResources().getString(R.string.folder_synchronizing_long));

        @Override
        protected Void doInBackground(String... params) {
            //Hole Daten aus dem Web-Service
            getSyncCollectionsContent();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // dismiss the dialog after synchronizing
            if (this.dialog.isShowing()) {
                // Dismissal is wrapped so a failure is logged instead of crashing after the
                // activity has gone away.
                try {
                    this.dialog.dismiss();
                } catch (Exception ex) {
                    Mint.logException(ex);
                }
            }
            showSyncCollectionsResult();

        }

        @Override
        protected void onPreExecute() {
            this.dialog.show();
            // Kept in mDialog so onDestroy can dismiss the dialog if the activity closes mid-sync.
            mDialog = this.dialog;

        }

    }

    /**
     * Fetches one recipe through the "LoadRecipeOnlyRead" call, stores it in the local database
     * and marks it as a favorite; nothing is stored for a null response. Called from the
     * background sync.
     */
    private void getRecipeContent(String RecipeID) {

        //Parameter für den WS zusammenbauen
        ArrayList<PropertyInfo> params = new ArrayList<PropertyInfo>();

        PropertyInfo pi = new PropertyInfo();
        pi.setName("recipeid");
        pi.setValue("" + RecipeID);
        // The ID is sent as a string value with type int.
        pi.setType(int.class);
        params.add(pi);


        SoapObject response = UtilWS.callWS("LoadRecipeOnlyRead", params, false, 0, null, db.LoadLoginCredentials());

        if (response != null) {
            SoapObject rdiffs = (SoapObject) response.getProperty("diffgram");
            // The recipe is read from diffgram/NewDataSet/RecipeCoreData.
            SoapObject t2 = (SoapObject) rdiffs.getProperty("NewDataSet");
            t2 = (SoapObject) t2.getProperty("RecipeCoreData");

            // Missing fields default to empty strings, except AllowChangeServings ("false") and
            // SeasonID and GerichtID ("0"); Media_ID is turned into an image URL before it is
            // passed on.
            ClsRecipe ClsRecipeObject = new ClsRecipe(
                    t2.hasProperty("RecipeID") ? t2.getPropertyAsString("RecipeID") : "",
                    t2.hasProperty("Name") ? t2.getPropertyAsString("Name") : "",
                    t2.hasProperty("Ingredients") ? t2.getPropertyAsString("Ingredients") : "",
                    t2.hasProperty("Preparation") ? t2.getPropertyAsString("Preparation") : "",
                    t2.hasProperty("Remark") ? t2.getPropertyAsString("Remark") : "",
                    t2.hasProperty("Servings") ? t2.getPropertyAsString("Servings") : "",
                    t2.hasProperty("PreparationTime") ? t2.getPropertyAsString("PreparationTime") : "",
                    t2.hasProperty("AverageRating") ? t2.getPropertyAsString("AverageRating") : "",
                    UtilWS.getImageUrlFromMediaID(t2.hasProperty("Media_ID") ? t2.getPropertyAsString("Media_ID") : "", "3", false),
                    t2.hasProperty("Severity") ? t2.getPropertyAsString("Severity") : "",
                    t2.hasProperty("Url") ? t2.getPropertyAsString("Url") : "",
                    t2.hasProperty("AllowChangeServings") ? t2.getPropertyAsString("AllowChangeServings") : "false",
                    t2.hasProperty("Nick") ? t2.getPropertyAsString("Nick") : "",
                    t2.hasProperty("UserID") ? t2.getPropertyAsString("UserID") : "",
                    t2.hasProperty("Fat") ? t2.getPropertyAsString("Fat") : "",
                    t2.hasProperty("Carbohydrates") ? t2.getPropertyAsString("Carbohydrates") : "",
                    t2.hasProperty("Protein") ? t2.getPropertyAsString("Protein") : "",
                    t2.hasProperty("Calories") ? t2.getPropertyAsString("Calories") : "",
                    t2.hasProperty("CommentCount") ? t2.getPropertyAsString("CommentCount") : "",
                    t2.hasProperty("MainIngredientID") ? t2.getPropertyAsString("MainIngredientID") : "",
                    t2.hasProperty("SeasonID")? t2.getPropertyAsString("SeasonID") : "0",
                    t2.hasProperty("GerichtID") ? t2.getPropertyAsString("GerichtID") : "0");


            // mRecipeRemark
            if (ClsRecipeObject.Remark.equals("anyType{}")) {
                ClsRecipeObject.Remark = "";
            }
            // mRecipeIngredients
            if (ClsRecipeObject.Ingredients.equals("anyType{}")) {
                ClsRecipeObject.Ingredients = "";
            }
            // mRecipePreparation
            if (ClsRecipeObject.Preparation.equals("anyType{}")) {
                ClsRecipeObject.Preparation = "";
            }
            db.InsertRecipe(ClsRecipeObject);
            db.markRecipeAsFavorite(RecipeID);
        }
    }

    /**
     * Gives a fragment's root view fixed RelativeLayout parameters of the given size and asks for
     * a new layout pass; a null fragment is ignored, but the fragment's view must already exist.
     */
    private void resizeFragment(Fragment f, int newWidth, int newHeight) {
        if (f != null) {
            View view = f.getView();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(newWidth, newHeight);
            view.setLayoutParams(layoutParams);
            view.requestLayout();
        }
    }

    public void onDestroy() {
        //Wichtig: DialogObjekt muss zerstört werden, um Windows-Leaks zu vermeiden (weil Dialog im Hintergrund noch läuft)
        try {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            if (mDialogAA != null) {
                mDialogAA.dismiss();
            }
        } catch (Exception ex) {
            Mint.logException(ex);
        }

        super.onDestroy();
        // The billing helper is disposed and the field nulled after super.onDestroy.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

}
