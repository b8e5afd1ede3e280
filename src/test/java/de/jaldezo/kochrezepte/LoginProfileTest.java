/*
 * Drives sign-in and the profile screen through Host. Each test starts a screen, taps views as a
 * user would, runs the app's clock so that started activities open and finished ones close, then
 * checks the current screen, toasts, dialogs and the user id stored by DB. The sign-in outcome is
 * set through LoginManager.standInOutcome and paid purchases through IabHelper.testPaidSkus. Both
 * are static, so they are reset after every test. The tests read a stored user id of "0" as logged
 * out. The helpers are static, and OwnRecipeTest reuses takePhoto.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in through ActLogin, its routing, and the profile screen ActUserSettings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginProfileTest extends StandInTest {

    /**
     * Static fields keep their values between tests in the same JVM, so both switches go back to
     * their defaults here: no paid SKU, and a sign-in that succeeds.
     */
    @After
    public void reset() {
        IabHelper.testPaidSkus.clear();
        LoginManager.standInOutcome = LoginManager.StandInOutcome.SUCCESS;
    }

    /**
     * The intent names its class as component, which Host.classOf reads to build the activity.
     */
    static Intent intent(Class<?> c) {
        return new Intent(RuntimeEnvironment.getApplication(), c);
    }

    /** Taps the drawer entry at the position, as the user does. */
    static void drawer(Activity a, int position) {
        // Clicks the text view inside a laid-out row, so the row must be on screen; getChildAt
        // returns null for a position past the laid-out children.
        ListView list = a.findViewById(R.id.left_drawer);
        list.getChildAt(position).findViewById(R.id.draweritem_text).performClick();
    }

    static String userId() {
        // Reads the stored user record afresh on each call. The tests expect "1234" after sign-in
        // and "0" while logged out.
        return new DB(RuntimeEnvironment.getApplication()).loadUserData().userID;
    }

    @Test
    public void drawerProfileSignsInAndOpensTheProfile() {
        // 3000 ms is 30 looper slices of 100 ms in Host.run, enough for the start screen to settle
        // before the drawer is tapped.
        Host host = new Host().start(intent(ActMain.class)).run(3000);
        drawer(host.current, 0);
        host.run(500);
        // While logged out, the first drawer entry is expected to lead to ActLogin, and Host.run
        // has moved current to it.
        assertTrue(host.current instanceof ActLogin);
        host.current.findViewById(R.id.button_login).performClick();
        host.run(2000);
        // A successful sign-in is expected to land on the profile screen, with the signed-in name
        // in the drawer header and id 1234 stored.
        assertTrue(host.current instanceof ActUserSettings);
        assertEquals("Profil von Kochmaus", ((TextView) host.current.findViewById(R.id.drawer_login_text)).getText().toString());
        assertEquals("1234", userId());
        // the drawer's login-gated entries now open their screens
        drawer(host.current, 3);
        // Entry 3 is login-gated; it only reaches the favourites list because the user is now
        // signed in.
        host.run(1500);
        assertEquals(ActRecipeListFavorites.class, host.current.getClass());
        drawer(host.current, 0);
        host.run(1000);
        assertEquals(ActUserSettings.class, host.current.getClass());
    }

    @Test
    public void cancelledOrRefusedSignInLeavesTheUserLoggedOut() {
        // Runs both failing outcomes with a fresh Host each round. The loop leaves ERROR set,
        // which reset() undoes.
        for (LoginManager.StandInOutcome outcome : new LoginManager.StandInOutcome[]{
                LoginManager.StandInOutcome.CANCEL, LoginManager.StandInOutcome.ERROR}) {
            LoginManager.standInOutcome = outcome;
            // On success this extra would route onwards; here the screen must stay on ActLogin,
            // show the outcome's toast and keep the user id at "0".
            Host host = new Host().start(intent(ActLogin.class).putExtra("_showMyRecipeUploads", true)).run(300);
            host.current.findViewById(R.id.button_login).performClick();
            host.run(1000);
            assertTrue(host.current instanceof ActLogin);
            assertEquals(host.current.getString(outcome == LoginManager.StandInOutcome.CANCEL ? R.string.login_cancelled
                    : R.string.login_failed), ShadowToast.getTextOfLatestToast());
            assertEquals("0", userId());
        }
    }

    /** Signs in from ActLogin started with the extras; host.current is the screen it routes to. */
    static Host signIn(Intent intent) {
        // run(300) comes first because an already logged-in user is expected to be routed away
        // from ActLogin at once. The button is only tapped if ActLogin is still on top, and 1500
        // ms then lets the route finish.
        Host host = new Host().start(intent).run(300);
        if (host.current instanceof ActLogin) {
            host.current.findViewById(R.id.button_login).performClick();
        }
        return host.run(1500);
    }

    @Test
    public void signInRoutesOnTheCallersExtra() {
        // Both extras together route to the recipe editor for a new recipe, which is passed as
        // _recipeID 0.
        Activity editor = signIn(intent(ActLogin.class).putExtra("ActLogin", true).putExtra("_showNewRecipeUpload", true)).current;
        assertTrue(editor instanceof ActRecipeCreateAndEdit);
        assertEquals(0, editor.getIntent().getIntExtra("_recipeID", -1));
        // now logged in, ActLogin routes at once
        Activity images = signIn(intent(ActLogin.class).putExtra("_showMyRecipeImages", true)).current;
        assertTrue(images instanceof ActRecipeList);
        // The uploader id passed on to the image list is the stored user id.
        assertEquals("1234", images.getIntent().getStringExtra("_uploaderID"));
        assertTrue(signIn(intent(ActLogin.class).putExtra("_showMyRecipeUploads", true)).current instanceof ActRecipeListFavorites);
        assertTrue(signIn(intent(ActLogin.class).putExtra("_teaser", true)).current instanceof ActUserSettings);
    }

    /** A picture in the app's files, as a gallery hands it over. */
    static android.net.Uri picture(int width, int height) throws Exception {
        // Always uses the same file name, so a later call overwrites the earlier picture.
        java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "pick.png");
        java.io.FileOutputStream out = new java.io.FileOutputStream(f);
        // PNG is lossless, so the quality value of 100 has no effect.
        android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return android.net.Uri.fromFile(f);
    }

    /** Answers the gallery intent the current screen started. */
    static void pickFromGallery(Host host, android.net.Uri uri) {
        // Robolectric finds the request code by comparing this intent with the one the screen
        // started, so its action and type must match the gallery request.
        shadowOf(host.current).receiveResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Answers the camera intent the current screen started: the camera app writes a picture into its output file. */
    static void takePhoto(Host host, int width, int height) throws Exception {
        // Takes the camera request off the queue. The request must carry EXTRA_OUTPUT, a file Uri
        // whose path receives the picture as a camera app would write it.
        Intent camera = shadowOf(host.current).getNextStartedActivityForResult().intent;
        android.net.Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(output.getPath())) {
            android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A camera that writes to EXTRA_OUTPUT answers RESULT_OK with no data intent.
        shadowOf(host.current).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void newProfilePictureFromTheGalleryOrTheCameraIsCroppedUploadedAndShown() throws Exception {
        Host host = signIn(intent(ActLogin.class));
        android.widget.ImageView image = host.current.findViewById(R.id.userImage);
        // The expected widths track each picture's shorter side: 200 before any upload, 300 after
        // the 400x300 pick, and later 400 after the 500x400 photo.
        assertEquals(200, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        host.current.findViewById(R.id.button_upload_photo).performClick();
        pickFromGallery(host, picture(400, 300));
        host.run(500);
        // The gallery result leads to the crop screen; saving there uploads the picture and
        // returns to the profile.
        assertTrue(host.current instanceof de.jaldezo.crop.ActCropAndUploadImage);
        host.current.findViewById(R.id.cropimage_save).performClick();
        host.run(2500);
        assertTrue(host.current instanceof ActUserSettings);
        assertEquals("Dein Profilbild wurde erfolgreich hochgeladen", ShadowToast.getTextOfLatestToast());
        image = host.current.findViewById(R.id.userImage);
        assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // the first photo waits for the storage permission that its file needs
        host.current.findViewById(R.id.button_make_photo).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(host.current).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // the permission dialog is open, the camera not yet
        shadowOf(host.current).getNextStartedActivityForResult();
        assertEquals(null, shadowOf(host.current).peekNextStartedActivityForResult());
        // Robolectric does not answer a permission request by itself, so the test grants the
        // permission and then delivers onRequestPermissionsResult by hand.
        shadowOf(host.current.getApplication()).grantPermissions(asked.requestedPermissions);
        host.current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Only after the grant does the camera intent appear, and takePhoto consumes it.
        takePhoto(host, 500, 400);
        host.run(500);
        host.current.findViewById(R.id.cropimage_save).performClick();
        host.run(2500);
        image = host.current.findViewById(R.id.userImage);
        assertEquals(400, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void logoutReturnsToTheStartLoggedOut() {
        Host host = signIn(intent(ActLogin.class));
        host.current.findViewById(R.id.button_logout).performClick();
        // Confirms the logout dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(1000);
        assertTrue(host.current instanceof ActMain);
        assertEquals("0", userId());
        // Logging out is also expected to clear the Facebook access token.
        assertEquals(null, com.facebook.AccessToken.getCurrentAccessToken());
        drawer(host.current, 0);
        host.run(300);
        assertTrue(host.current instanceof ActLogin);
    }

    @Test
    public void syncButtonOffersThePurchaseWithoutSubscriptionAndSyncsForSubscribers() {
        Host host = signIn(intent(ActLogin.class));
        host.current.findViewById(R.id.button_syncKRde).performClick();
        // With no paid SKU the button offers the purchase; accepting it is expected to end in the
        // payment_error toast.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.current.getString(R.string.nopremium_info), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(500);
        assertEquals(host.current.getString(R.string.payment_error), ShadowToast.getTextOfLatestToast());

        // Once "0_abonnement" counts as paid, a fresh ActUserSettings syncs instead of offering
        // the purchase. The user stored by the earlier signIn is still in the database.
        IabHelper.testPaidSkus.add("0_abonnement");
        host = new Host().start(intent(ActUserSettings.class)).run(1000);
        host.current.findViewById(R.id.button_syncKRde).performClick();
        host.run(2000);
        assertEquals(host.current.getString(R.string.synch_success), ShadowToast.getTextOfLatestToast());
    }
}
