/*
 * Robolectric tests of adding a photo to a recipe through ActRecipeDetail, listing the recipes the
 * user put photos on, and deleting one's own photo in ActFullScreenView. Every test signs in with
 * LoginProfileTest's helpers against ServiceStandIn, which StandInTest starts before and stops
 * after each test. photoToPreview drives the shared path from the detail through the add-photo
 * chooser, camera or gallery, ActCropAndUploadImage and on to ActPreviewUploadImage. strip reads
 * the detail's photo strip back as one space-separated string so each test can compare it in a
 * single assertion.
 */
package de.jaldezo.kochrezepte;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;

import de.jaldezo.crop.ActCropAndUploadImage;
import de.jaldezo.standin.ServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static de.jaldezo.kochrezepte.LoginProfileTest.intent;
import static de.jaldezo.kochrezepte.LoginProfileTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user's photos of a recipe: adding, "Meine Rezeptbilder", deleting one's own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecipePhotoTest extends StandInTest {

    /** The nicks of the photos in the detail's photo strip. */
    static String strip(Host host) {
        // Each child of the images container is a wrapper group, and its first child carries the
        // photo's tag.
        ViewGroup images = host.current.findViewById(R.id.recipeDetailViewImages);
        StringBuilder nicks = new StringBuilder();
        for (int i = 0; i < images.getChildCount(); i++) {
            nicks.append(((ViewGroup) images.getChildAt(i)).getChildAt(0).getTag()).append(' ');
        }
        // For photos tagged Hobbykoch and Kochmaus the loop builds "Hobbykoch Kochmaus " and trim
        // drops the trailing space.
        return nicks.toString().trim();
    }

    /** Signs in, opens the recipe's detail, and takes a picture from the gallery (or the camera) to the preview. */
    static Host photoToPreview(int recipeId, boolean camera) throws Exception {
        // signIn returns a host with the user signed in, and start opens the detail for recipeId
        // on that same host; 2000 ms lets the detail load before the add button is clicked.
        Host host = signIn(intent(ActLogin.class)).start(intent(ActRecipeDetail.class).putExtra("_recipeId", recipeId)).run(2000);
        host.current.findViewById(R.id.recipeDetailViewAddPhoto).performClick();
        // The chooser lists the gallery at item 0 and the camera at item 1, so the flag picks the
        // item.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(camera ? 1 : 0);
        if (camera) {
            // Both sources give a 400 x 300 picture, so the crop screen gets the same input either
            // way.
            LoginProfileTest.takePhoto(host, 400, 300);
        } else {
            LoginProfileTest.pickFromGallery(host, LoginProfileTest.picture(400, 300));
        }
        host.run(500);
        assertTrue(host.current instanceof ActCropAndUploadImage);
        // cropimage_save on the crop screen keeps the cut and moves on to the preview; on the
        // preview the same id is the upload button, which the tests click next.
        host.current.findViewById(R.id.cropimage_save).performClick();
        host.run(500);
        // Callers rely on the host being left on the preview, before any upload.
        assertTrue(host.current instanceof ActPreviewUploadImage);
        return host;
    }

    @Test
    public void photoFromTheDetailsCameraIsCroppedPreviewedUploadedAndShown() throws Exception {
        // Recipe 4705 starts with one photo, by Hobbykoch, so after the upload the strip must show
        // the new Kochmaus photo after it.
        Host host = photoToPreview(4705, true);
        ((EditText) host.current.findViewById(R.id.edit_text_immagecomment)).setText("Mit Basilikum");
        host.current.findViewById(R.id.cropimage_save).performClick();
        host.run(3000);
        assertEquals(host.current.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current instanceof ActRecipeDetail);
        assertEquals("Hobbykoch Kochmaus", strip(host));
        // the strip has scrolled to the new photo once: a later layout leaves it where the user scrolls it
        HorizontalScrollView scroll = (HorizontalScrollView) host.current.findViewById(R.id.recipeDetailViewImages).getParent();
        // A positive offset shows the strip moved to the new photo at its end after the upload.
        assertTrue(scroll.getScrollX() > 0);
        scroll.scrollTo(0, 0);
        // Scrolling back to 0 and forcing a new layout checks that the jump to the new photo is
        // not repeated: after 1500 ms the offset must still be 0.
        scroll.requestLayout();
        host.run(1500);
        assertEquals(0, scroll.getScrollX());
    }

    @Test
    public void discardedOrFailedUploadAddsNoPhoto() throws Exception {
        Host host = photoToPreview(4705, false);
        // Discard returns to the detail without uploading, so the strip keeps its single Hobbykoch
        // photo.
        host.current.findViewById(R.id.cropimage_discard).performClick();
        host.run(2000);
        assertTrue(host.current instanceof ActRecipeDetail);
        assertEquals("Hobbykoch", strip(host));

        host = photoToPreview(4705, false);
        // With the service stopped, the upload fails and the host stays on the preview with
        // upload_error.
        ServiceStandIn.stop();
        host.current.findViewById(R.id.cropimage_save).performClick();
        host.run(2000);
        assertEquals(host.current.getString(R.string.upload_error), ShadowToast.getTextOfLatestToast());
        // the cropped photo is gone before the upload
        new java.io.File(android.net.Uri.parse(host.current.getIntent().getStringExtra("saveUri")).getPath()).delete();
        host.current.findViewById(R.id.cropimage_save).performClick();
        host.run(1000);
        assertEquals(host.current.getString(R.string.upload_error_long), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myRecipeImagesListsTheRecipesTheUserPutPhotosOn() {
        Host host = signIn(intent(ActLogin.class));
        // Entry 2 of the drawer is Meine Rezeptbilder, as StartGridTest reads the drawer.
        LoginProfileTest.drawer(host.current, 2);
        host.run(2000);
        assertTrue(host.current instanceof ActRecipeList);
        ListView list = host.current.findViewById(R.id.listview);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.append(((ClsRecipeListItem) list.getAdapter().getItem(i)).recipeId).append(' ');
        }
        // The expected ids are not in numeric order, so this also pins the order in which the list
        // shows the service's rows.
        assertEquals("4711 4707 4701 4718 4715 4714", ids.toString().trim());
    }

    @Test
    public void ownPhotoCanBeDeletedInTheFullScreenViewOthersNot() {
        // Recipe 4701 has two photos: the first by Hobbykoch, the second by the signed-in
        // Kochmaus.
        Host host = signIn(intent(ActLogin.class)).start(intent(ActRecipeDetail.class).putExtra("_recipeId", 4701)).run(2000);
        assertEquals("Hobbykoch Kochmaus", strip(host));
        ((ViewGroup) ((ViewGroup) host.current.findViewById(R.id.recipeDetailViewImages)).getChildAt(0)).getChildAt(0).performClick();
        host.run(500);
        assertTrue(host.current instanceof ActFullScreenView);
        android.support.v4.view.ViewPager pager = host.current.findViewById(R.id.pager);
        // Page 0 holds the other user's photo and hides btnDelete; page 1, the user's own, shows
        // it.
        assertEquals(View.GONE, pager.getChildAt(0).findViewById(R.id.btnDelete).getVisibility());
        View delete = pager.getChildAt(1).findViewById(R.id.btnDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Deletion waits for the confirm dialog's positive button; afterwards the host is back on
        // the detail with only Hobbykoch's photo.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(2000);
        assertTrue(host.current instanceof ActRecipeDetail);
        assertEquals("Hobbykoch", strip(host));
    }
}
