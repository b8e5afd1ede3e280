/*
 * Drives the app under Robolectric, from the splash or a directly started screen, to check
 * collections, personal folders, saving recipes into folders, the subscription and the recipe
 * archive. Each test first sets up state: paid SKUs in IabHelper.testPaidSkus, rows written
 * through DB, or the HTTP server behind ServiceStandIn. It then taps views through host and checks
 * the screen on top, toasts, dialogs and DB queries. The helpers all read the host field, so
 * start() or new Host().start(...) must come before them, and clearPaidSkus empties the static SKU
 * set after every test.
 */
package de.jaldezo.kochrezepte;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.sun.net.httpserver.HttpServer;

import de.jaldezo.standin.ServiceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Collections, folders, saving into a folder, the subscription and the recipe-of-the-day archive. */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest extends StandInTest {

    /**
     * Set by start() or directly by a test, and read by every helper below, so none of them may
     * run before it is assigned.
     */
    private Host host;

    @After
    public void clearPaidSkus() {
        // The set is static, so without this a SKU added by one test would make the next test's
        // start-up sync see an owned collection or a subscription.
        IabHelper.testPaidSkus.clear();
    }

    /** Lets the app work until the screen on top is of the given class (at most about 50 s of its clock). */
    private void await(Class<?> screen) {
        // The check comes before each pass, so a screen already on top costs no time; otherwise
        // each of up to 100 passes gives the app 500 ms.
        for (int i = 0; i < 100 && !screen.isInstance(host.current); i++) {
            host.run(500);
        }
        // Turns running out of passes into a test failure instead of a silent return.
        assertTrue(screen.isInstance(host.current));
    }

    private static String str(int id) {
        // Resolves strings against the running application, so the assertions compare with the
        // same resource text the screens show and no translation is hard-coded.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private DB db() {
        // A new DB object on every call, built on the application context, so queries in the
        // assertions read what the app has written by then.
        return new DB(RuntimeEnvironment.getApplication());
    }

    /** From the splash to ActMain; its start-up sync asks the billing stand-in. */
    private void start() {
        // Running 8000 ms gives the splash and the start-up sync time to finish before the tests
        // read host.current.
        host = new Host().start(new Intent(RuntimeEnvironment.getApplication(), ActSplashScreen.class)).run(8000);
    }

    private Host run(View tapped) {
        // performClick returns true only when a click listener is attached, so this assertion
        // fails on a view that would ignore the tap.
        assertTrue(tapped.performClick());
        // The 3000 ms let the started screen, dialog or web call settle before the caller inspects
        // host.current.
        return host.run(3000);
    }

    private void drawer(int entry) {
        AdapterView<?> list = host.current.findViewById(R.id.left_drawer);
        // Entry is an adapter position. The tests' assertions show 1 opening ActFolders, 4 the
        // recently viewed list, 5 the archive and 7 ActPremium.
        run(list.getAdapter().getView(entry, null, list).findViewById(R.id.draweritem_text));
    }

    /** Row position of an adapter view of the current screen, built as the adapter builds it. */
    private View row(int listId, int position) {
        AdapterView<?> list = host.current.findViewById(listId);
        // A null convertView makes the adapter build a fresh row with its listeners, so positions
        // never laid out on screen, such as row 24 of 25, can still be tapped.
        return list.getAdapter().getView(position, null, list);
    }

    private int count(int listId) {
        // Uses the adapter's count, not the number of laid-out children, so rows not yet on screen
        // are counted too.
        return ((AdapterView<?>) host.current.findViewById(listId)).getAdapter().getCount();
    }

    /** ActFolders' personal row: tile i's picture. */
    private ImageView tile(int i) {
        // Each tile is a group whose child 0 is the picture and child 1 the caption, which is why
        // another test reads the folder name from getChildAt(1).
        return (ImageView) ((ViewGroup) ((ViewGroup) host.current.findViewById(R.id.linear_layout_my_folders)).getChildAt(i)).getChildAt(0);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void positive() {
        // Acts on whichever alert dialog was created last, so it must follow the action that
        // opened the dialog; callers then run the host so the confirmed action can finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void shopCollectionsWithCoversAndThePreviewOfOneNotOwnedEndUnpaid() {
        start();
        run(host.current.findViewById(R.id.imgviewfav));
        assertTrue(host.current instanceof ActFolders);
        assertEquals(3, count(R.id.gridview_folders));
        ViewGroup grid = host.current.findViewById(R.id.gridview_folders);
        // Tile views are looked up by the collection id (12 and 14 here, as in the
        // isFolderPurchased checks), and a bitmap drawable shows the loader has delivered a cover.
        assertTrue(((ImageView) grid.getChildAt(0).findViewById(12)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) grid.getChildAt(2).findViewById(14)).getDrawable() instanceof BitmapDrawable);
        // "Kuchen & Torten" (2 recipes, 0.99) is not owned: its preview shows both recipes
        run(row(R.id.gridview_folders, 2).findViewById(14));
        assertTrue(host.current instanceof ActPreviewPurchaseFolder);
        assertEquals(2, count(R.id.preview_dialog_gridview));
        run(host.current.findViewById(R.id.button_purchase_folder));
        assertEquals(str(R.string.payment_error), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current instanceof ActFolders);
        assertFalse(db().isFolderPurchased(14));
    }

    @Test
    public void inventorySetsOwnedFlagsAndAnOwnedCollectionIsDownloadedWithARecipeSeenBefore() {
        IabHelper.testPaidSkus.add("sammlung_klassiker");
        start();
        // the recipe of the day (4702, a German classic) is viewed first
        run(((ViewGroup) host.current.findViewById(R.id.gridview)).getChildAt(0).findViewById(4702));
        assertTrue(host.current instanceof ActRecipeDetail);
        drawer(1);
        assertTrue(host.current instanceof ActFolders);
        assertFalse(db().hasActiveSubscription());
        assertTrue(db().isFolderPurchased(12));   // bought
        // Collection 13 counts as purchased without any SKU, while 14 does not.
        assertTrue(db().isFolderPurchased(13));   // free
        assertFalse(db().isFolderPurchased(14));
        run(row(R.id.gridview_folders, 0).findViewById(12));
        // Downloading a whole collection takes longer than one run, so the test waits in steps for
        // the list screen.
        await(ActRecipeListFavorites.class);
        assertEquals("Deutsche Klassiker", host.current.getTitle().toString());
        assertEquals(14, db().LoadRecipesInFolderCount("12"));
        assertTrue(db().isRecipeInDBandInFolder("12", "4702"));
        // All 14 recipes are stored, including 4702 viewed earlier, but the list shows 10, its
        // first page; the last test shows a page of 10 growing to 15.
        assertEquals(10, count(R.id.listview_favorites));
    }

    @Test
    public void withoutSubscriptionOnePersonalFolderAndTheOfferEndsUnpaid() {
        db().insertPersonalFolder("Grillen");
        host = new Host().start(new Intent(RuntimeEnvironment.getApplication(), ActFolders.class)).run(3000);
        ViewGroup myFolders = host.current.findViewById(R.id.linear_layout_my_folders);
        // Without a subscription the row holds only the offer tile and the lowest folder, so
        // "Grillen", added later, is left out.
        assertEquals(2, myFolders.getChildCount());   // the offer tile and the lowest folder
        assertEquals("Lieblingsrezepte", ((TextView) ((ViewGroup) myFolders.getChildAt(1)).getChildAt(1)).getText().toString());
        run(tile(0));
        assertEquals(str(R.string.payment_error), ShadowToast.getTextOfLatestToast());
        assertFalse(db().hasActiveSubscription());
        // Two folders: the default one plus "Grillen"; the unpaid offer created nothing.
        assertEquals(2, db().LoadPersonalFoldersCount());
    }

    @Test
    public void subscriberCreatesRenamesDeletesShowsAllAndSeesPremiumAndTheWholeArchive() {
        IabHelper.testPaidSkus.add("0_abonnement");
        start();
        run(host.current.findViewById(R.id.imgviewfav));
        assertTrue(db().hasActiveSubscription());
        for (int i = 1; i <= 5; i++) {
            // For a subscriber, tile 0 opens the create dialog instead of the offer.
            run(tile(0));
            Dialog d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.edittext_new_folder)).setText(" Ordner " + i + " ");
            run(d.findViewById(R.id.button2));
        }
        ViewGroup myFolders = host.current.findViewById(R.id.linear_layout_my_folders);
        // One create tile plus five folder tiles plus "show all" makes 7 children, although the
        // database holds 6 folders (the default plus five new), so the row shows only part of
        // them.
        assertEquals(7, myFolders.getChildCount());   // new, five folders, "show all"
        assertEquals(6, db().LoadPersonalFoldersCount());
        run(tile(6));
        assertTrue(host.current instanceof ActFoldersPersonal);
        assertEquals(7, count(R.id.gridview_folders_personal));
        // rename the second folder, then delete it
        row(R.id.gridview_folders_personal, 1).findViewById(1001).performLongClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.edittext_foldername)).setText("Grillen");
        run(edit.findViewById(R.id.btnSave));
        assertEquals("Grillen", text(row(R.id.gridview_folders_personal, 1), R.id.text));
        row(R.id.gridview_folders_personal, 1).findViewById(1001).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnDelete).performClick();
        positive();
        host.run(3000);
        assertEquals(6, count(R.id.gridview_folders_personal));
        // the 25 folders limit
        for (int i = 0; i < 20; i++) {
            // Five folders plus 20 written straight into the database make 25, the limit, so the
            // create row refuses with folder_error_max.
            db().insertPersonalFolder("Mehr " + i);
        }
        run(row(R.id.gridview_folders_personal, 5).findViewById(0));
        assertEquals(str(R.string.folder_error_max), ShadowToast.getTextOfLatestToast());

        drawer(7);
        assertEquals(View.VISIBLE, host.current.findViewById(R.id.hassubscription).getVisibility());
        drawer(5);
        // A subscriber sees all 9 archive rows, and row 3 is a real recipe, whereas the unpaid
        // test finds row 3 locked.
        assertEquals(9, count(R.id.listview));
        assertEquals("Lachsfilet mit Dill", text(row(R.id.listview, 3), R.id.firstLine));
    }

    /** A finger held on the view past the long-press timeout, then lifted. */
    private void longPress(View v) {
        long down = SystemClock.uptimeMillis();
        // Down and up share the down time and the point (1,1). Idling the looper past the
        // long-press timeout lets the long-press callback fire before ACTION_UP, so the test
        // checks that the release triggers no click as well.
        assertTrue(v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        assertTrue(v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0)));
        host.run(3000);
    }

    private static String editedName() {
        // The field is prefilled with the folder's name, which shows which folder the long press
        // opened for editing.
        return ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edittext_foldername)).getText().toString();
    }

    /** In each of the three screens, lifting the finger after a long press opens or saves nothing. */
    @Test
    public void longPressOnAFolderOpensOnlyItsEditDialog() {
        IabHelper.testPaidSkus.add("0_abonnement");
        host = new Host().start(new Intent(RuntimeEnvironment.getApplication(), ActFolders.class)).run(3000);
        longPress(tile(1));
        assertTrue(host.current instanceof ActFolders);
        assertEquals("Lieblingsrezepte", editedName());

        host.start(new Intent(RuntimeEnvironment.getApplication(), ActFoldersPersonal.class)).run(3000);
        // Cleared before each long press so editedName cannot read a dialog left by the previous
        // screen.
        ShadowAlertDialog.reset();
        longPress(((ViewGroup) host.current.findViewById(R.id.gridview_folders_personal)).getChildAt(0).findViewById(1000));
        assertTrue(host.current instanceof ActFoldersPersonal);
        assertEquals("Lieblingsrezepte", editedName());

        host.start(new Intent(RuntimeEnvironment.getApplication(), ActRecipeDetail.class).putExtra("_recipeId", 4711)).run(3000);
        run(host.current.findViewById(R.id.recipeDetailViewSave));
        ShadowAlertDialog.reset();
        longPress(((ViewGroup) host.current.findViewById(R.id.listViewSaveRecipe)).getChildAt(0).findViewById(1000));
        assertTrue(host.current instanceof ActSaveRecipeInFolder);
        assertEquals("Lieblingsrezepte", editedName());
        // The long press in the save screen must not also save recipe 4711 into folder 1000.
        assertFalse(db().isRecipeInDBandInFolder("1000", "4711"));
    }

    @Test
    public void premiumOfferEndsUnpaidAndTheArchiveLocksRowsThreeDaysOldWithoutSubscription() {
        start();
        drawer(7);
        assertTrue(host.current instanceof ActPremium);
        run(host.current.findViewById(R.id.llmaincontent));
        assertEquals(str(R.string.payment_error), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current instanceof ActPremium);
        assertFalse(db().hasActiveSubscription());

        drawer(5);
        assertTrue(host.current instanceof ActRecipeListRandomRecipes);
        // Nine rows cover the last month; rows from index 3 on are locked without a subscription,
        // while row 2 still opens.
        assertEquals(9, count(R.id.listview));   // the last month
        assertEquals("Pizza Margherita", text(row(R.id.listview, 2), R.id.firstLine));
        assertEquals(str(R.string.activate_premium), text(row(R.id.listview, 3), R.id.firstLine));
        ShadowToast.reset();
        run(row(R.id.listview, 3).findViewById(R.id.itemContent_randomrecipeframe));
        assertEquals(str(R.string.payment_error), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current instanceof ActRecipeListRandomRecipes);
        run(row(R.id.listview, 2).findViewById(R.id.itemContent_randomrecipeframe));
        assertTrue(host.current instanceof ActRecipeDetail);
    }

    @Test
    public void saveFromTheDetailIntoTheFolderListItDeleteItAndRecentlyViewed() {
        start();
        run(((ViewGroup) host.current.findViewById(R.id.gridview)).getChildAt(0).findViewById(4702));
        run(host.current.findViewById(R.id.recipeDetailViewSave));
        assertTrue(host.current instanceof ActSaveRecipeInFolder);
        // Two rows: the default folder, with its recipe count "(0)" in the label, and the create
        // row.
        assertEquals(2, count(R.id.listViewSaveRecipe));
        assertEquals("Lieblingsrezepte (0)", text(row(R.id.listViewSaveRecipe, 0), R.id.firstLineSaveRecipeInFolder));
        run(row(R.id.listViewSaveRecipe, 0).findViewById(1000));
        assertTrue(host.current instanceof ActRecipeDetail);
        // After saving, the detail's save button shows the recipe_saved text instead.
        assertEquals(str(R.string.recipe_saved), text(host.current.getWindow().getDecorView(), R.id.recipeDetailViewSave));

        drawer(1);
        run(tile(1));
        assertTrue(host.current instanceof ActRecipeListFavorites);
        assertEquals("Spargel mit Sauce Hollandaise", text(row(R.id.listview_favorites, 0), R.id.firstLine_favorite));
        run(row(R.id.listview_favorites, 0).findViewById(R.id.txt_delete_favorite));
        positive();
        host.run(3000);
        // Deleting the only recipe keeps the folder's title and shows the empty-list text.
        assertEquals("Lieblingsrezepte", host.current.getTitle().toString());
        assertEquals(str(R.string.recipelistfavorites_empty), text(host.current.getWindow().getDecorView(), R.id.textViewNoResults_favorites));

        drawer(4);
        assertEquals(str(R.string.recipes_last_opened), host.current.getTitle().toString());
        // Deleting from a folder leaves the recipe in the recently viewed list.
        assertEquals("Spargel mit Sauce Hollandaise", text(row(R.id.listview_favorites, 0), R.id.firstLine_favorite));
    }

    @Test
    public void saveLimitsWithoutSubscriptionLowestFolderAnd15Recipes() {
        DB db = db();
        db.insertPersonalFolder("Grillen");
        for (int i = 1; i <= 15; i++) {
            db.insertFolder_Recipes("1000", "" + (4800 + i), null, 0, 0);
        }
        host = new Host().start(new Intent(RuntimeEnvironment.getApplication(), ActRecipeDetail.class).putExtra("_recipeId", 4711)).run(3000);
        run(host.current.findViewById(R.id.recipeDetailViewSave));
        // Only the lowest folder and the create row are offered, although "Grillen" exists;
        // tapping create ends in payment_error.
        assertEquals(2, count(R.id.listViewSaveRecipe));
        run(row(R.id.listViewSaveRecipe, 0).findViewById(1000));
        assertEquals(str(R.string.folder_error_max_recipes), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current instanceof ActSaveRecipeInFolder);
        run(row(R.id.listViewSaveRecipe, 1).findViewById(0));
        assertEquals(str(R.string.payment_error), ShadowToast.getTextOfLatestToast());
        assertFalse(db.isRecipeInDBandInFolder("1000", "4711"));
    }

    @Test
    public void saveLimitsWithSubscriptionAllFoldersNoRecipeLimitAnd25Folders() {
        IabHelper.testPaidSkus.add("0_abonnement");
        DB db = db();
        for (int i = 1; i <= 15; i++) {
            db.insertFolder_Recipes("1000", "" + (4800 + i), null, 0, 0);
        }
        // Folders 2 to 24 are 23 more plus the default, 24 in all, so the save list has 25 rows
        // with the create row last (index 24).
        for (int i = 2; i <= 24; i++) {
            db.insertPersonalFolder("Ordner " + i);
        }
        start();
        run(((ViewGroup) host.current.findViewById(R.id.gridview)).getChildAt(0).findViewById(4702));
        run(host.current.findViewById(R.id.recipeDetailViewSave));
        assertEquals(25, count(R.id.listViewSaveRecipe));
        // a 25th folder is created here, then no more
        run(row(R.id.listViewSaveRecipe, 24).findViewById(0));
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edittext_new_folder)).setText("Party");
        run(d.findViewById(R.id.button2));
        // With "Party" there are 25 folders and 26 rows, so the next create, now at index 25, is
        // refused.
        assertEquals(26, count(R.id.listViewSaveRecipe));
        run(row(R.id.listViewSaveRecipe, 25).findViewById(0));
        assertEquals(str(R.string.folder_error_max), ShadowToast.getTextOfLatestToast());
        run(row(R.id.listViewSaveRecipe, 0).findViewById(1000));
        // With a subscription, folder 1000 takes a 16th recipe.
        assertTrue(db.isRecipeInDBandInFolder("1000", "4702"));
    }

    @Test
    public void emptyArchiveSaysSo() throws Exception {
        // the service without any data
        Field server = ServiceStandIn.class.getDeclaredField("sServer");
        server.setAccessible(true);
        Class<?> data = Class.forName("de.jaldezo.standin.StandInData");
        Method load = data.getDeclaredMethod("load", InputStream.class);
        load.setAccessible(true);
        Constructor<ServiceStandIn> handler = ServiceStandIn.class.getDeclaredConstructor(data);
        handler.setAccessible(true);
        HttpServer http = (HttpServer) server.get(null);
        // HttpServer.createContext throws IllegalArgumentException for a path that already has a
        // context, so the old root context must go first.
        http.removeContext("/");
        // The new handler serves data loaded from an empty stream; the members are reached by
        // reflection and setAccessible because they are not public.
        http.createContext("/", handler.newInstance(load.invoke(null, new ByteArrayInputStream(new byte[0]))));

        host = new Host().start(new Intent(RuntimeEnvironment.getApplication(), ActRecipeListRandomRecipes.class)).run(3000);
        assertEquals(str(R.string.recipelist_empty), text(host.current.getWindow().getDecorView(), R.id.textViewNoResults));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // An empty answer gives the empty-list text and no alert dialog, unlike a failed call.
        assertTrue(alert == null || !alert.isShowing());
    }

    @Test
    public void foldersShowAfterARetryOnceTheServiceAnswers() throws Exception {
        ServiceStandIn.stop();
        host = new Host().start(new Intent(RuntimeEnvironment.getApplication(), ActFolders.class)).run(2000);
        // With the server stopped, the folder screen's web call fails and the network_problems
        // alert appears.
        assertEquals(str(R.string.network_problems), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The server must be back before the positive button retries, or the retry would fail the
        // same way.
        Host.startService();
        positive();
        host.run(3000);
        assertEquals(3, count(R.id.gridview_folders));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // After the successful retry, no CustomProgressDialog may still be showing.
            assertFalse(d instanceof CustomProgressDialog && d.isShowing());
        }
    }

    // ---- paging of the folder and recently-viewed lists ----

    @Test
    public void aRecentlyViewedListReturnedToPagesInItself() {
        DB db = db();
        for (int i = 1; i <= 15; i++) {
            // Fifteen stored recipes: more than one page of 10 in the recently viewed list.
            db.InsertRecipe("" + (4800 + i), "Rezept " + i, "", "", "", "4", "30", "4", "", "1", "", "false", "", "0", "", "", "", "", "0",
                    "0", "0", "0", "0");
        }
        Intent visited = new Intent(RuntimeEnvironment.getApplication(), ActRecipeListFavorites.class).putExtra("favorites", false);
        host = new Host().start(visited).run(3000);
        // the same list once more on top, and back
        host.start(visited).run(3000);
        host.current.finish();
        // Finishing the top copy returns to the first list, whose paging is checked next.
        host.run(300);
        ListView list = host.current.findViewById(R.id.listview_favorites);
        assertEquals(10, list.getCount());
        list.setSelection(9);
        host.run(2000);
        // Selecting row 9, the last of the first page, loads the next page: 10 + 5 = 15.
        assertEquals(15, list.getCount());
    }
}
