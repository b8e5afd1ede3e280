package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * Login gate of the profile, "Meine Rezeptbilder", "Meine Rezepte" and "Neues Rezept". The user
 * signs in with Facebook; the Facebook token is handed to the web service (LoginWithFacebook),
 * whose user row is stored with DB.insertUserData. Afterwards the boolean extra the caller set
 * decides the next screen. A cancelled or failed sign-in leaves the user logged out on this screen.
 */
public class ActLogin extends Activity {

    private DB mDB;
    private CallbackManager mCallbackManager;
    private TextView mTextViewInfo;
    private Dialog mDialog;
    /**
     * Set by UtilSynchronizeFolders.setDialogReference when it runs with this activity as context.
     */
    public Dialog mDialogAA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mint.leaveBreadcrumb("ActLogin");
        mDB = new DB(this);

        // The teaser opens this screen whatever the login state, so a logged-in user goes on at once.
        if (isLoggedIn()) {
            showNextActivity();
            return;
        }

        setContentView(R.layout.activity_login);
        mTextViewInfo = (TextView) findViewById(R.id.textview_login_info);
        mTextViewInfo.setText(getString(R.string.login_info));

        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                new AsyncCallWSLogin().execute(loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                showLoginFailed(getString(R.string.login_cancelled));
            }

            @Override
            public void onError(FacebookException error) {
                Mint.logException(error);
                showLoginFailed(getString(R.string.login_failed));
            }
        });

        Button buttonLogin = (Button) findViewById(R.id.button_login);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilWS.isConnctd(ActLogin.this, getString(R.string.no_network_available))) {
                    LoginManager.getInstance().logInWithReadPermissions(ActLogin.this, Arrays.asList("public_profile", "email"));
                }
            }
        });
    }

    /**
     * Same test as the drawer and the create-recipe buttons: user id neither "0" nor "".
     */
    private boolean isLoggedIn() {
        ClsUserInfo userInfo = mDB.loadUserData();
        return userInfo != null && !"0".equals(userInfo.userID) && !"".equals(userInfo.userID);
    }

    private void showLoginFailed(String message) {
        mTextViewInfo.setText(message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Routes on the flag the caller set: the recipe editor for a new recipe, the user's recipe
     * images, the user's uploaded recipes, or else (drawer profile, other teaser keys) the profile.
     */
    private void showNextActivity() {
        Bundle extras = getIntent().getExtras();
        Intent intent;
        if (extras != null && extras.getBoolean("_showNewRecipeUpload", false)) {
            intent = new Intent(getApplicationContext(), ActRecipeCreateAndEdit.class);
            intent.putExtra("_recipeID", 0);
        } else if (extras != null && extras.getBoolean("_showMyRecipeImages", false)) {
            intent = new Intent(getApplicationContext(), ActRecipeList.class);
            Bundle bundle = new Bundle();
            bundle.putString("_uploaderID", mDB.loadUserData().userID);
            bundle.putString("listTitle", getString(R.string.drawer_my_recipeimages));
            intent.putExtras(bundle);
        } else if (extras != null && extras.getBoolean("_showMyRecipeUploads", false)) {
            intent = new Intent(getApplicationContext(), ActRecipeListFavorites.class);
            intent.putExtra("myRecipeUploads", true);
        } else {
            intent = new Intent(getApplicationContext(), ActUserSettings.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Runs on the background thread. Returns true when the service answered with a user row, which
     * is then stored as the logged-in user.
     */
    private boolean getLoginContent(String facebookToken) {
        ArrayList<PropertyInfo> params = new ArrayList<PropertyInfo>();
        PropertyInfo pi = new PropertyInfo();
        pi.setName("token");
        pi.setValue(facebookToken);
        pi.setType(String.class);
        params.add(pi);

        SoapObject result = UtilWS.callWS("LoginWithFacebook", params, false, 0, null, mDB.LoadLoginCredentials());
        if (result == null) return false;

        SoapObject diffgram = (SoapObject) result.getProperty("diffgram");
        if (!diffgram.hasProperty("NewDataSet")) return false;
        SoapObject user = (SoapObject) ((SoapObject) diffgram.getProperty("NewDataSet")).getProperty(0);

        String userID = user.hasProperty("UserID") ? user.getPropertyAsString("UserID") : "";
        if (userID.equals("") || userID.equals("0")) return false;

        // active_subscription is read back as an int: the service sends "1" or "0".
        mDB.insertUserData(userID,
                user.hasProperty("Token") ? user.getPropertyAsString("Token") : "",
                user.hasProperty("Nick") ? user.getPropertyAsString("Nick") : "",
                user.hasProperty("Gender") ? user.getPropertyAsString("Gender") : "",
                user.hasProperty("Email") ? user.getPropertyAsString("Email") : "",
                user.hasProperty("Image") ? user.getPropertyAsString("Image") : "",
                user.hasProperty("Subscription") ? user.getPropertyAsString("Subscription") : "0");
        return true;
    }

    private class AsyncCallWSLogin extends AsyncTask<String, Void, Boolean> {
        CustomProgressDialog dialog = new CustomProgressDialog(ActLogin.this, getString(R.string.login_progress));

        @Override
        protected void onPreExecute() {
            dialog.show();
            mDialog = dialog;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                return getLoginContent(params[0]);
            } catch (Exception e) {
                Mint.logException(e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean loggedIn) {
            try {
                if (dialog.isShowing()) dialog.dismiss();
            } catch (Exception e) {
                Mint.logException(e);
            }
            if (loggedIn) {
                showNextActivity();
            } else {
                // The service refused the token: the Facebook session ends too, so nothing is left signed in.
                LoginManager.getInstance().logOut();
                showLoginFailed(getString(R.string.login_failed));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mCallbackManager != null) mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        try {
            if (mDialog != null) mDialog.dismiss();
            if (mDialogAA != null) mDialogAA.dismiss();
        } catch (Exception e) {
            Mint.logException(e);
        }
        super.onDestroy();
    }
}
