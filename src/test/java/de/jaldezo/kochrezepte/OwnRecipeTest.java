/*
 * Walks own recipes through their screens: the editor with its details, ingredient and step
 * sub-screens, the photo screen, the upload, the "Meine Rezepte" list, and editing again. Tests
 * either sign in through ActLogin or seed the user straight into DB and start the wanted screen; a
 * draft is recipe id 0. The click helper runs 1500 ms after each tap, so Host.current is then the
 * screen the app moved to. Photos are small bitmaps written to the app's files and handed back as
 * gallery or camera results.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.jaldezo.standin.ServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Own recipes: create (details, ingredients, steps, step photo), upload, "Meine Rezepte", edit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnRecipeTest extends StandInTest {

    /**
     * Reads a TextView's text on the current screen as a plain String.
     */
    private static String text(Host host, int id) {
        return ((TextView) host.current.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Host host, int id, String text) {
        ((TextView) host.current.findViewById(id)).setText(text);
    }

    /**
     * Running 1500 ms after every click gives the next screen time to open and its background work
     * time to end.
     */
    private static void click(Host host, int id) {
        host.current.findViewById(id).performClick();
        host.run(1500);
    }

    @Test
    public void newRecipeFromMainThroughLoginIsUploadedToMeineRezepteAndEditable() throws Exception {
        Host host = new Host().start(new Intent(RuntimeEnvironment.getApplication(), ActSplashScreen.class)).run(8000);
        click(host, R.id.textvisited);                 // "Rezept erstellen": not logged in yet
        assertTrue(host.current instanceof ActLogin);
        click(host, R.id.button_login);
        // Signing in from the create entry goes straight on to the editor for a new recipe.
        assertTrue(host.current instanceof ActRecipeCreateAndEdit);
        type(host, R.id.edittext_recipe_title, "Linsensuppe");

        click(host, R.id.textview_recipe_details);
        type(host, R.id.edittext_recipe_preparationtime, "35");
        ((Spinner) host.current.findViewById(R.id.spinner_recipe_severity)).setSelection(2);
        ((Spinner) host.current.findViewById(R.id.spinner_recipe_servings)).setSelection(3);
        type(host, R.id.edittext_recipe_calories, "250");
        click(host, R.id.textview_recipe_details_save);
        // The summary joins time, servings and severity: 35 minutes, servings index 3 shown as 4
        // Portionen, and severity index 2 shown as schwer. Calories do not appear in it.
        assertEquals("35 Minuten, 4 Portionen, schwer", text(host, R.id.textview_recipe_details));

        click(host, R.id.textview_recipe_ingredients);
        ListView rows = host.current.findViewById(R.id.listview_recipe_ingredients);
        AutoCompleteTextView name = rows.getChildAt(0).findViewById(R.id.ingredient);
        // Typing "Kar" and running lets the autocomplete adapter fill with suggestions, whose
        // first item must be Karotten.
        name.setText("Kar");
        host.run(1500);
        assertEquals("Karotten", name.getAdapter().getItem(0));     // LoadIngredientList's suggestions
        // Each row holds name, amount and unit spinner index. The summary shows index 0 as g, 1 as
        // kg and 4 as Stück, and the amount "1,5" as 1.5.
        String[][] input = {{"Karotten", "500", "0"}, {"Linsen", "1,5", "1"}, {"Zwiebeln", "2", "4"}};
        for (int i = 0; i < 3; i++) {
            // The editor is expected to start with three laid-out rows; otherwise getChildAt
            // returns null here.
            View row = rows.getChildAt(i);
            ((AutoCompleteTextView) row.findViewById(R.id.ingredient)).setText(input[i][0]);
            ((TextView) row.findViewById(R.id.portion)).setText(input[i][1]);
            ((Spinner) row.findViewById(R.id.unit)).setSelection(Integer.parseInt(input[i][2]));
        }
        // Runs the looper once more so that work posted by the edits finishes before the save.
        host.run(500);
        click(host, R.id.textview_recipe_ingredients_save);
        assertEquals("500 g Karotten\n1.5 kg Linsen\n2 Stück Zwiebeln", text(host, R.id.textview_recipe_ingredients));

        click(host, R.id.textview_recipe_add_step);
        // Opens the step photo screen. pickPhoto takes the gallery branch and returns to the step
        // editor with the image shown.
        click(host, R.id.textview_stepimage);
        pickPhoto(host, false);
        type(host, R.id.textview_preparation, "Linsen mit Karotten weich kochen.");
        click(host, R.id.textview_recipe_step_save);
        ListView steps = host.current.findViewById(R.id.listview_recipe_steps);
        assertEquals(1, steps.getCount());

        click(host, R.id.button_recipe_upload);
        // The click's 1500 ms is followed by 4000 ms more for the upload and the list that opens
        // after it.
        host.run(4000);
        assertTrue(host.current instanceof ActRecipeListFavorites);
        ListView list = host.current.findViewById(R.id.listview_favorites);
        View row = list.getChildAt(0);
        assertEquals("Linsensuppe", text(row, R.id.firstLine));
        // A freshly uploaded recipe is expected to show the not-enabled note in its row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.txt_recipeNotEnabled).getVisibility());

        row.findViewById(R.id.txt_editButton).performClick();
        // Editing from the list reloads the recipe into the editor with its title, ingredients and
        // step.
        host.run(4000);
        assertTrue(host.current instanceof ActRecipeCreateAndEdit);
        assertEquals("Linsensuppe", text(host, R.id.edittext_recipe_title));
        assertEquals("500 g Karotten\n1.5 kg Linsen\n2 Stück Zwiebeln", text(host, R.id.textview_recipe_ingredients));
        steps = host.current.findViewById(R.id.listview_recipe_steps);
        ClsRecipeStep step = (ClsRecipeStep) steps.getItemAtPosition(0);
        assertEquals("Linsen mit Karotten weich kochen.", step.preparation);
        assertTrue(step.media_ID != 0);                // the step photo went up with the recipe
    }

    /** Logged in as the seeded user, stored as ActLogin stores the service's answer. */
    private static Host loggedIn(Intent intent) {
        // Stores the user before the Host starts, so the first screen already finds a logged-in
        // user; id "1234" matches the account the other tests sign in as.
        new DB(RuntimeEnvironment.getApplication()).insertUserData("1234", "tok-1234-kochmaus", "Kochmaus", "female",
                "kochmaus@example.org", "1234_5.jpg", "0");
        return new Host().start(intent).run(3000);
    }

    private static Intent meineRezepte() {
        // The "myRecipeUploads" extra shows the user's own uploads in the favourites list screen.
        return new Intent(RuntimeEnvironment.getApplication(), ActRecipeListFavorites.class).putExtra("myRecipeUploads", true);
    }

    private static Intent draft() {
        // Recipe id 0 is the draft.
        return new Intent(RuntimeEnvironment.getApplication(), ActRecipeCreateAndEdit.class).putExtra("_recipeID", 0);
    }

    private static View rowNamed(ListView list, String name) {
        // Searches only the laid-out rows, so a recipe scrolled out of view counts as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.firstLine))) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void editButtonLoadsOwnRecipeKeepsItsDetailsAndUploadsTheChange() {
        Host host = loggedIn(meineRezepte());
        // The service's "Omas Apfelkuchen" is expected to load with four ingredients and two
        // steps.
        rowNamed((ListView) host.current.findViewById(R.id.listview_favorites), "Omas Apfelkuchen").findViewById(R.id.txt_editButton).performClick();
        host.run(4000);
        assertEquals("Omas Apfelkuchen", text(host, R.id.edittext_recipe_title));
        assertEquals("90 Minuten, 12 Portionen, mittel", text(host, R.id.textview_recipe_details));
        assertEquals("1 kg Äpfel\n250 g Mehl\n125 g Zucker\n3 Stück Eier", text(host, R.id.textview_recipe_ingredients));
        assertEquals(2, ((ListView) host.current.findViewById(R.id.listview_recipe_steps)).getCount());

        click(host, R.id.textview_recipe_details);
        // The severity spinner is preset from the loaded recipe.
        assertEquals("mittel", "" + ((Spinner) host.current.findViewById(R.id.spinner_recipe_severity)).getSelectedItem());
        type(host, R.id.edittext_recipe_preparationtime, "100");
        click(host, R.id.textview_recipe_details_save);
        assertEquals("100 Minuten, 12 Portionen, mittel", text(host, R.id.textview_recipe_details));

        type(host, R.id.edittext_recipe_title, "Omas Apfelkuchen vom Blech");
        click(host, R.id.button_recipe_upload);
        host.run(4000);
        assertTrue(host.current instanceof ActRecipeListFavorites);
        // rowNamed throws unless the renamed recipe is in the refreshed list.
        rowNamed((ListView) host.current.findViewById(R.id.listview_favorites), "Omas Apfelkuchen vom Blech");
    }

    @Test
    public void editingAgainWhileTheServiceFailsOpensTheEditorWithTheStoredSteps() {
        Host host = loggedIn(meineRezepte());
        View edit = rowNamed((ListView) host.current.findViewById(R.id.listview_favorites), "Omas Apfelkuchen").findViewById(R.id.txt_editButton);
        edit.performClick();
        host.run(4000);                                // its data is stored for the editor
        // Finishing the editor lets Host return to the same list screen, so the edit view found
        // earlier is still its button.
        host.current.finish();
        host.run(1000);
        // With the service stopped, the second edit cannot load from it, yet the editor must open
        // with the two steps stored by the first edit.
        ServiceStandIn.stop();
        edit.performClick();
        host.run(4000);
        assertTrue(host.current instanceof ActRecipeCreateAndEdit);
        assertEquals(2, ((ListView) host.current.findViewById(R.id.listview_recipe_steps)).getCount());
    }

    @Test
    public void newRecipeButtonStartsADraftThatTheDraftButtonContinues() {
        Host host = loggedIn(new Intent(RuntimeEnvironment.getApplication(), ActMain.class));
        ((ListView) host.current.findViewById(R.id.left_drawer)).getChildAt(3).findViewById(R.id.draweritem_text).performClick();
        host.run(3000);                                // the drawer's "Meine Rezepte"
        assertTrue(host.current instanceof ActRecipeListFavorites);
        // No draft exists yet, so the draft button is hidden.
        assertEquals(View.GONE, host.current.findViewById(R.id.llEditRecipeDraft).getVisibility());
        click(host, R.id.layout_new);
        assertTrue(host.current instanceof ActRecipeCreateAndEdit);
        type(host, R.id.edittext_recipe_title, "Halbfertig");
        // Going back from the editor keeps the entered title as a draft.
        host.current.onBackPressed();
        host.run(1000);

        // Host.start stacks a new list on the current screen; with a draft stored, the draft
        // button shows and the new-recipe button is hidden.
        host.start(meineRezepte()).run(3000);
        assertEquals(View.GONE, host.current.findViewById(R.id.layout_new).getVisibility());
        click(host, R.id.llEditRecipeDraft);
        assertEquals("Halbfertig", text(host, R.id.edittext_recipe_title));
    }

    @Test
    public void ingredientEditorRefusesTooFewOrIncompleteRowsAndSavesTheDraggedOrder() {
        Host host = loggedIn(draft());
        click(host, R.id.textview_recipe_ingredients);
        ListView rows = host.current.findViewById(R.id.listview_recipe_ingredients);
        click(host, R.id.textview_recipe_ingredients_save);        // three empty rows
        assertEquals(host.current.getString(R.string.validate_ingredients), ShadowToast.getTextOfLatestToast());
        // Deleting one of the three empty rows leaves two, below the minimum, so the save is
        // refused with a different message.
        rows.getChildAt(2).findViewById(R.id.deleteBtn).performClick();
        click(host, R.id.textview_recipe_ingredients_save);
        assertEquals(host.current.getString(R.string.validate_min_ingredients), ShadowToast.getTextOfLatestToast());
        // Both refused saves keep the ingredient screen open.
        assertTrue(host.current instanceof ActRecipeCreateAndEditIngredients);

        // Adding a row makes three again; rows still refers to the same ListView.
        click(host, R.id.textview_recipe_ingredients_add_ingredient);
        String[] names = {"Mehl", "Milch", "Eier"};
        for (int i = 0; i < 3; i++) {
            ((AutoCompleteTextView) rows.getChildAt(i).findViewById(R.id.ingredient)).setText(names[i]);
            ((TextView) rows.getChildAt(i).findViewById(R.id.portion)).setText("" + (i + 1));
        }
        // drag "Eier" by its handle onto the first row
        rows.getChildAt(2).findViewById(R.id.sortHandle).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The move and up events go to the list at a y one pixel below the first row's top, so the
        // dragged row drops into first place.
        float y = rows.getChildAt(0).getTop() + 1;
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
        host.run(500);
        click(host, R.id.textview_recipe_ingredients_save);
        assertTrue(host.current instanceof ActRecipeCreateAndEdit);
        // After the drag, Eier comes first, and each amount stays with its name: Eier 3, Mehl 1,
        // Milch 2.
        assertEquals("3 Stück Eier\n1 g Mehl\n2 g Milch", text(host, R.id.textview_recipe_ingredients));
    }

    @Test
    public void stepEditorRefusesShortTextAndStepMenuMovesDeletesAndEditsWithItsPhoto() throws Exception {
        Host host = loggedIn(draft());
        click(host, R.id.textview_recipe_add_step);
        // "  Rü " is five characters long yet is refused against a minimum of 5, so the spaces
        // don't count. The step editor stays open with an error on the field.
        type(host, R.id.textview_preparation, "  Rü ");
        click(host, R.id.textview_recipe_step_save);
        assertTrue(host.current instanceof ActRecipeCreateAndEditStep);
        assertEquals("Bitte mindestens 5 und maximal 4000 Buchstaben eingeben!",
                "" + ((TextView) host.current.findViewById(R.id.textview_preparation)).getError());
        click(host, R.id.textview_stepimage);
        // No photo has been chosen yet, so the delete-photo entry is hidden.
        assertEquals(View.GONE, host.current.findViewById(R.id.textview_delete_photo).getVisibility());
        // The camera branch gives the first step a 300x200 photo.
        pickPhoto(host, true);
        // Saves three steps and adds a new one after each except the last.
        for (String text : new String[]{"Rühren.", "Backen.", "Kühlen."}) {
            type(host, R.id.textview_preparation, text);
            click(host, R.id.textview_recipe_step_save);
            if (!text.equals("Kühlen.")) click(host, R.id.textview_recipe_add_step);
        }
        assertEquals("Rühren. Backen. Kühlen.", steps(host));
        int photoStep = ((ClsRecipeStep) ((ListView) host.current.findViewById(R.id.listview_recipe_steps)).getItemAtPosition(0)).id;
        DB db = new DB(host.current);
        // The first step's photo is stored in the database with a size above zero.
        assertTrue(db.LoadSizeOfStepImage(photoStep) > 0);

        // Works through each step's menu: move the third up, move the first down, delete the
        // third, then edit the second, which is the step with the photo.
        stepMenu(host, 2, R.id.textview_step_sort_up);
        assertEquals("Rühren. Kühlen. Backen.", steps(host));
        stepMenu(host, 0, R.id.textview_step_sort_down);
        assertEquals("Kühlen. Rühren. Backen.", steps(host));
        stepMenu(host, 2, R.id.textview_step_delete);
        assertEquals("Kühlen. Rühren.", steps(host));
        stepMenu(host, 1, R.id.textview_step_edit);
        click(host, R.id.imageview_stepimage);
        // Deleting the photo during the edit and then saving leaves a stored image size of 0 for
        // the same step id.
        click(host, R.id.textview_delete_photo);
        type(host, R.id.textview_preparation, "Kräftig rühren.");
        click(host, R.id.textview_recipe_step_save);
        assertEquals("Kühlen. Kräftig rühren.", steps(host));
        assertEquals(0, db.LoadSizeOfStepImage(photoStep));
    }

    @Test
    public void stepWhosePhotoFileIsGoneBeforeSavingIsSavedWithoutPhoto() throws Exception {
        Host host = loggedIn(draft());
        click(host, R.id.textview_recipe_add_step);
        click(host, R.id.textview_stepimage);
        pickPhoto(host, false);
        // Empties the external pictures folder between the pick and the save; the save must then
        // warn with error_retake_photo and still store the step with image size 0.
        for (File file : host.current.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()) {
            file.delete();
        }
        type(host, R.id.textview_preparation, "Zwiebeln würfeln.");
        click(host, R.id.textview_recipe_step_save);
        assertEquals(host.current.getString(R.string.error_retake_photo), ShadowToast.getTextOfLatestToast());
        ListView steps = host.current.findViewById(R.id.listview_recipe_steps);
        assertEquals(1, steps.getCount());
        assertEquals(0, new DB(host.current).LoadSizeOfStepImage(((ClsRecipeStep) steps.getItemAtPosition(0)).id));
    }

    @Test
    public void stepWithoutPhotoShowsNoneInTheRowThatShowedAPhoto() throws Exception {
        DB db = new DB(RuntimeEnvironment.getApplication());
        // Seeds two steps of draft 0: the first with the photo's Uri string, the second with an
        // empty one.
        db.CreateNewEmptyRecipeIfNotExisting();
        db.InsertEditRecipeStep(0, "Rühren.", 0, 0, 0, photo().toString());
        db.InsertEditRecipeStep(0, "Backen.", 0, 0, 1, "");
        Host host = loggedIn(draft());
        ListView steps = host.current.findViewById(R.id.listview_recipe_steps);
        // Builds row 0 and runs so its photo loads, then makes the adapter reuse that view for
        // step 1; the reused row must not keep the first step's image.
        View row = steps.getAdapter().getView(0, null, steps);
        host.run(1000);                                // the first step's photo is loaded into the row
        ImageView image = steps.getAdapter().getView(1, row, steps).findViewById(R.id.imageview_step_image);
        assertNull(image.getDrawable());
    }

    /** On the photo screen: "choose a photo", and the gallery hands back a small picture (or "take a photo"). */
    private static void pickPhoto(Host host, boolean camera) throws Exception {
        assertTrue(host.current instanceof ActRecipeCreateAndEditPhoto);
        if (camera) {
            host.current.findViewById(R.id.textview_take_photo).performClick();
            LoginProfileTest.takePhoto(host, 300, 200);
        } else {
            host.current.findViewById(R.id.textview_choose_photo).performClick();
            // The gallery request must be ACTION_GET_CONTENT; answering with the same intent
            // object lets Robolectric find its request code.
            ShadowActivity.IntentForResult pick = shadowOf(host.current).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
            shadowOf(host.current).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo()));
        }
        // After the result, the photo screen is expected to close back to the step editor with the
        // image visible.
        host.run(1500);
        assertTrue(host.current instanceof ActRecipeCreateAndEditStep);
        assertEquals(View.VISIBLE, host.current.findViewById(R.id.imageview_stepimage).getVisibility());
    }

    private static void stepMenu(Host host, int position, int entry) {
        ListView steps = host.current.findViewById(R.id.listview_recipe_steps);
        // Clicks the laid-out row at that position, which opens the step's menu; the entry is then
        // clicked there.
        steps.performItemClick(steps.getChildAt(position), position, steps.getItemIdAtPosition(position));
        host.run(1000);
        click(host, entry);
    }

    private static String steps(Host host) {
        ListView list = host.current.findViewById(R.id.listview_recipe_steps);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Joins the preparation texts with single spaces, for example "Rühren. Backen.
            // Kühlen.".
            s.append(i > 0 ? " " : "").append(((ClsRecipeStep) list.getItemAtPosition(i)).preparation);
        }
        return s.toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** A small picture the gallery hands back. */
    private static Uri photo() throws Exception {
        // Always the same cache file: a 64x48 red PNG that each call overwrites.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }
}
