package de.jaldezo.kochrezepte;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import static de.jaldezo.kochrezepte.RecipeBrowseTest.rows;
import static de.jaldezo.kochrezepte.RecipeBrowseTest.screen;
import static de.jaldezo.kochrezepte.RecipeBrowseTest.start;
import static de.jaldezo.kochrezepte.RecipeBrowseTest.tapTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A recipe opened from a list, its tabs, photos, video, share, saving, paging and "zuletzt gesehen". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecipeDetailTest extends StandInTest {

    static String text(Host host, int id) {
        return ((TextView) host.current.findViewById(id)).getText().toString();
    }

    /** Opens the recipe in the given row of the list on screen. */
    static void openRow(Host host, int listId, int row) {
        ListView list = host.current.findViewById(listId);
        // Passes the row's position and an id of 0; the row view must already be laid out, so the
        // row has to be on screen.
        list.performItemClick(list.getChildAt(row), row, 0);
        host.run(2500);
        // Every open must land on ActRecipeDetail, and callers rely on host.current being the
        // detail afterwards.
        assertTrue(host.current instanceof ActRecipeDetail);
    }

    static void tab(Host host, int index) {
        ((TabHost) host.current.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        host.run(2000);
    }

    /** The screen started by a tap, read before going back. */
    static String opened(Host host, View tap, Class<?> expected, int id) {
        tap.performClick();
        host.run(1000);
        assertEquals(expected, host.current.getClass());
        View view = host.current.findViewById(id);
        // The value read depends on the view: a TextView gives its text, a ViewPager its page
        // count as a string, and anything else is cast to VideoView and gives its URI. For
        // example, a pager holding two photos gives "2".
        String read = view instanceof TextView ? ((TextView) view).getText().toString()
                : view instanceof ViewPager ? "" + ((ViewPager) view).getAdapter().getCount()
                : shadowOf((VideoView) view).getVideoURIString();
        // Finishing the opened screen returns to the detail, so the caller can tap the next view
        // there.
        host.current.finish();
        host.run(300);
        return read;
    }

    /** The text that the action bar's share item hands on (its provider keeps the intent in its model). */
    static String shared(Host host) {
        try {
            // ShareActionProvider keeps its share intent in this model. The class is looked up by
            // name and its get and getIntent methods are made accessible, so the test can read the
            // intent that a share would send.
            Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
            java.lang.reflect.Method get = model.getMethod("get", android.content.Context.class, String.class);
            java.lang.reflect.Method intent = model.getMethod("getIntent");
            get.setAccessible(true);
            intent.setAccessible(true);
            // get looks up the model under DEFAULT_SHARE_HISTORY_FILE_NAME, and the text comes
            // from the intent's EXTRA_TEXT.
            return ((Intent) intent.invoke(get.invoke(null, host.current, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME)))
                    .getStringExtra(Intent.EXTRA_TEXT);
        } catch (Exception e) {
            // Any reflection failure is rethrown unchecked, so the test fails with the original
            // cause.
            throw new RuntimeException(e);
        }
    }

    static Host linkList(String ids) {
        // The ids are joined into the link's path after recipes/, and the list shows them in that
        // order.
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse("kochrezepte://recipes/" + ids))
                .setClass(RuntimeEnvironment.getApplication(), ActRecipeList.class));
    }

    @Test
    public void detailShowsTheRecipeItsPhotosShareAndSaveAndPagesToTheNext() {
        // Two rows give the detail a next recipe, 4719, to page to and from.
        Host host = linkList("4701,4719");
        openRow(host, R.id.listview, 0);
        assertEquals("Kartoffelsuppe", text(host, R.id.recipeDetailViewName));
        assertEquals("4 Portionen · 45 Minuten · einfach", text(host, R.id.recipeDetailViewInfo));
        assertTrue(text(host, R.id.recipeDetailViewIngredients).contains("1 kg Kartoffeln"));
        assertEquals("Schmeckt aufgewärmt noch besser.", text(host, R.id.recipeDetailViewRemark));
        ViewGroup steps = host.current.findViewById(R.id.recipeDetailViewSteps);
        assertEquals(3, steps.getChildCount());
        ViewGroup photos = host.current.findViewById(R.id.recipeDetailViewImages);
        assertEquals(2, photos.getChildCount());

        // both photos in the swipe view, the step photo with its owner, and the folder choice for this recipe
        assertEquals("2", opened(host, ((ViewGroup) photos.getChildAt(0)).getChildAt(0), ActFullScreenView.class, R.id.pager));
        assertTrue(opened(host, steps.getChildAt(0).findViewById(R.id.imageview_step_image), ActFullScreenImage.class,
                R.id.fullimage_text).contains("Kochmaus"));
        assertTrue(opened(host, host.current.findViewById(R.id.recipeDetailViewSave), ActSaveRecipeInFolder.class,
                R.id.textViewSaveRecipeTitle).startsWith("Kartoffelsuppe"));
        assertTrue(((Toolbar) host.current.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_share).isVisible());
        // The shared text ends in the recipe's page path, built from its id 4701.
        assertTrue(shared(host).endsWith("/recipes/recipe.4701.html"));

        // the next recipe of the list, with its video, and back to the previous one
        host.current.findViewById(R.id.recipeDetailViewNext).performClick();
        host.run(2500);
        assertEquals("Pfannkuchen", text(host, R.id.recipeDetailViewName));
        ViewGroup videos = host.current.findViewById(R.id.recipeDetailViewVideos);
        // The video screen's URI contains the path segment /video/99001/ of the second recipe's
        // video.
        assertTrue(opened(host, videos.getChildAt(0), ActVideoView.class, R.id.VideoView).contains("/video/99001/"));
        host.current.findViewById(R.id.recipeDetailViewPrevious).performClick();
        host.run(2500);
        assertEquals("Kartoffelsuppe", text(host, R.id.recipeDetailViewName));
    }

    @Test
    public void aVideoThatFailsToLoadClosesItsLoadingDialog() {
        Host host = linkList("4719");
        openRow(host, R.id.listview, 0);
        ((ViewGroup) host.current.findViewById(R.id.recipeDetailViewVideos)).getChildAt(0).performClick();
        host.run(1000);
        assertEquals(ActVideoView.class, host.current.getClass());
        // The loading dialog stays open until the video reports back. Calling the error listener
        // directly acts as a failed load, after which the dialog must be dismissed.
        assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
        shadowOf((VideoView) host.current.findViewById(R.id.VideoView)).getOnErrorListener()
                .onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
    }

    /**
     * The land qualifier selects landscape resources for this test only.
     */
    @Test
    @Config(qualifiers = "land")
    public void inLandscapeThePhotoInfoTellsTheDescriptionOfThePhotoOnScreen() {
        Host host = linkList("4701");
        openRow(host, R.id.listview, 0);
        ((ViewGroup) ((ViewGroup) host.current.findViewById(R.id.recipeDetailViewImages)).getChildAt(0)).getChildAt(0).performClick();
        host.run(1000);
        // the pager has built the next photo's page too
        ViewPager pager = host.current.findViewById(R.id.pager);
        // The pager is still on page 0, so its child 0 is the page on screen. The info toast must
        // give this photo's description, even though the next page is built too.
        assertEquals(0, pager.getCurrentItem());
        pager.getChildAt(0).findViewById(R.id.btnInfo).performClick();
        assertEquals("Fertig angerichtet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareKeepsTheRecipeLinkWhenTheDrawerOpensAndCloses() {
        Host host = linkList("4701");
        openRow(host, R.id.listview, 0);
        DrawerLayout drawer = host.current.findViewById(R.id.drawer_layout_detail);
        // Passing false opens and closes the drawer without animation, so a short run settles each
        // move.
        drawer.openDrawer(host.current.findViewById(R.id.frame_drawer), false);
        host.run(500);
        drawer.closeDrawer(host.current.findViewById(R.id.frame_drawer), false);
        host.run(500);
        assertTrue(((Toolbar) host.current.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_share).isVisible());
        // Once the drawer has closed, the share item is visible again and still carries the
        // recipe's link.
        assertTrue(shared(host).endsWith("/recipes/recipe.4701.html"));
    }

    @Test
    public void similarRecipesFallBackFromTheExactSearchAndOpen() {
        // the recipe of the day comes without filters: the stored recipe's own are used; 4720 is the one exact hit,
        // the fallback searches the season rather than the dish
        Host host = start(screen(ActMain.class));
        tapTile(host, 4702);
        host.run(2500);
        tab(host, 2);
        assertEquals("4720,4717", rows((ListView) host.current.findViewById(R.id.listview_similars)));
        openRow(host, R.id.listview_similars, 1);
        // A recipe opened from the similar list has Ähnliche Rezepte as its title.
        assertEquals("Ähnliche Rezepte", host.current.getTitle().toString());
        assertEquals("Spargelsalat mit Erdbeeren", text(host, R.id.recipeDetailViewName));

        // from the dish list: no exact hit besides the recipe itself, the fallback searches the dish
        host = start(screen(ActRecipeList.class).putExtra("de.jaldezo.kochrezepte.GERICHT_ID", 1008).putExtra("listTitle", "Fleisch"));
        openRow(host, R.id.listview, 0);
        tab(host, 2);
        // The first Fleisch row is 4703, and leaving the recipe itself out leaves only 4704, the
        // other Fleisch recipe.
        assertEquals("4704", rows((ListView) host.current.findViewById(R.id.listview_similars)));
    }

    @Test
    public void similarRecipesReturnedToOpenInTheirOwnList() {
        Host host = start(screen(ActMain.class));
        tapTile(host, 4702);
        host.run(2500);
        tab(host, 2);
        // the similar recipes of a similar recipe, and back
        openRow(host, R.id.listview_similars, 1);
        tab(host, 2);
        host.current.finish();
        host.run(300);
        // Back on 4702's similar list, row 0 is 4720, and Next must give 4717 from this list, not
        // from the similar list of the recipe visited in between.
        openRow(host, R.id.listview_similars, 0);
        host.current.findViewById(R.id.recipeDetailViewNext).performClick();
        host.run(2500);
        assertEquals(4717, host.current.getIntent().getIntExtra("_recipeId", 0));
    }

    @Test
    public void recommendationsOpenTheirRecipe() {
        Host host = linkList("4711");
        openRow(host, R.id.listview, 0);
        ListView recommended = host.current.findViewById(R.id.recipeDetailViewRecommendations).findViewById(R.id.listview_similars);
        assertEquals(3, recommended.getCount());
        // Each row's view id is its recipe id, so the opened detail's _recipeId extra must equal
        // it.
        int id = recommended.getChildAt(1).getId();
        recommended.performItemClick(recommended.getChildAt(1), 1, 0);
        host.run(2500);
        assertEquals(id, host.current.getIntent().getIntExtra("_recipeId", 0));
        assertEquals(((TextView) recommended.getChildAt(1).findViewById(R.id.firstLine)).getText().toString(),
                text(host, R.id.recipeDetailViewName));
    }

    @Test
    public void recommendationsReturnedToOpenInTheirOwnList() {
        Host host = linkList("4711");
        openRow(host, R.id.listview, 0);
        ListView recommended = host.current.findViewById(R.id.recipeDetailViewRecommendations).findViewById(R.id.listview_similars);
        // Row 2's id is taken before anything changes, so the final Next can be checked against
        // this list as it first stood.
        int next = recommended.getChildAt(2).getId();
        // a saved recipe changes the recommendations of the detail opened next; back from there
        host.current.findViewById(R.id.recipeDetailViewSave).performClick();
        host.run(1000);
        AdapterView<?> folders = host.current.findViewById(R.id.listViewSaveRecipe);
        // getView builds the first folder row directly, and its child with view id 1000 is clicked
        // to save the recipe into that folder.
        folders.getAdapter().getView(0, null, folders).findViewById(1000).performClick();
        host.run(1000);
        recommended.performItemClick(recommended.getChildAt(0), 0, 0);
        host.run(2500);
        host.current.finish();
        host.run(300);
        // Back on 4711, opening row 1 and pressing Next must give row 2 of this recommendation
        // list, even though the save changed the recommendations of the detail opened in between.
        recommended.performItemClick(recommended.getChildAt(1), 1, 0);
        host.run(2500);
        host.current.findViewById(R.id.recipeDetailViewNext).performClick();
        host.run(2500);
        assertEquals(next, host.current.getIntent().getIntExtra("_recipeId", 0));
    }

    @Test
    public void aViewedRecipeIsListedUnderRecentlyViewedAndOpensWithItsMainIngredient() {
        Host host = linkList("4701");
        openRow(host, R.id.listview, 0);
        ListView drawer = host.current.findViewById(R.id.left_drawer);
        // Drawer items are matched by their text, and every item whose text equals
        // drawer_last_recipes is clicked.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView item = (TextView) drawer.getChildAt(i);
            if (item.getText().toString().equals(host.current.getString(R.string.drawer_last_recipes))) {
                item.performClick();
            }
        }
        host.run(1500);
        assertTrue(host.current instanceof ActRecipeListFavorites);
        ListView visited = host.current.findViewById(R.id.listview_favorites);
        // 4701 was viewed just before, so it is the first row of the recently viewed list.
        assertEquals(4701, visited.getChildAt(0).getId());
        visited.getChildAt(0).performClick();
        host.run(2500);
        assertEquals("Kartoffelsuppe", text(host, R.id.recipeDetailViewName));
        // similar recipes by its main ingredient (12): Kartoffelpuffer first
        tab(host, 2);
        assertEquals(4718, ((ListView) host.current.findViewById(R.id.listview_similars)).getChildAt(0).getId());
    }
}
