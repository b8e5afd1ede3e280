/*
 * Drives the app under Robolectric, starting either from the start screen or from list intents,
 * and checks which activity ends up in host.current and which recipe ids its list shows. start
 * builds a Host, launches the intent and runs it for 3000 before any check. Each later tap or
 * search is followed by host.run, so the next screen and its loads are in place before the asserts
 * read host.current. RecipeDetailTest imports the static helpers screen, start, rows and tapTile,
 * so changing how they behave changes those tests too. search plays the system's part by handing
 * the toolbar's SearchView the searchable parsed from res/xml/searchable.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.jaldezo.standin.ServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** From the start screen's tiles, the action bar's search and a link to recipe lists. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecipeBrowseTest extends StandInTest {

    /**
     * Host.start returns the host, so run can be chained onto it. recipeLinkListsItsRecipes reads
     * rows straight after start with no further run, so this first run must be long enough for the
     * list to load.
     */
    static Host start(Intent intent) {
        return new Host().start(intent).run(3000);
    }

    /**
     * Builds an explicit intent on the application context with no extras; callers add GERICHT_ID
     * and listTitle where a dish list needs them.
     */
    static Intent screen(Class<?> activity) {
        return new Intent(RuntimeEnvironment.getApplication(), activity);
    }

    /**
     * Throws a ClassCastException if the view with this id is not a TextView, and a
     * NullPointerException if parent has no view with this id.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The recipe ids of a list's rows (each row's view id is its recipe id). */
    static String rows(ListView list) {
        // Reads only the rows laid out as children, not the adapter's count, so a list longer than
        // the screen yields just its visible ids. For example, two laid-out rows with ids 4703 and
        // 4704 give "4703,4704".
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            ids.append(i > 0 ? "," : "").append(list.getChildAt(i).getId());
        }
        return ids.toString();
    }

    static void tapTile(Host host, int id) {
        // The lookup is confined to R.id.gridview, so the id must be the view id of a tile inside
        // the grid, as 1008, 1011, 4702, 1 and 3 are in these tests.
        host.current.findViewById(R.id.gridview).findViewById(id).performClick();
    }

    @Test
    public void dishTileShowsTheAdThenTheDishListWithThumbnails() {
        Host host = start(screen(ActMain.class));
        // Tile 1008 first shows ActAdMobInterstitial after a short run; the Fleisch list replaces
        // it only after the longer run that follows.
        tapTile(host, 1008);
        host.run(100);
        assertTrue(host.current instanceof ActAdMobInterstitial);
        host.run(3000);
        assertTrue(host.current instanceof ActRecipeList);
        assertEquals("Fleisch", host.current.getTitle().toString());
        ListView list = host.current.findViewById(R.id.listview);
        assertEquals("4703,4704", rows(list));
        assertEquals("Rinderrouladen", text(list.getChildAt(0), R.id.firstLine));
        // the thumbnail that LoadFirstImageOfRecipe names, a 160 x 120 picture of the stand-in
        ImageView icon = list.getChildAt(0).findViewById(R.id.icon);
        // Checking a width of 160 proves the thumbnail was decoded at its size, not merely that
        // some drawable was set.
        assertEquals(160, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void buyButtonOfTheAdIsAnsweredUnpaidAndTheListFollows() {
        Host host = start(screen(ActMain.class));
        tapTile(host, 1011);
        host.run(2000);
        // back from the list to the ad screen, whose buy button goes to the billing stand-in
        host.current.finish();
        host.run(300);
        assertTrue(host.current instanceof ActAdMobInterstitial);
        // relMain2 is the buy button on the ad screen. The test expects the payment_error toast,
        // and the Gemüse list still follows.
        host.current.findViewById(R.id.relMain2).performClick();
        host.run(3000);
        assertEquals(host.current.getString(R.string.payment_error), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current instanceof ActRecipeList);
        assertEquals("Gemüse", host.current.getTitle().toString());
        assertEquals("4702,4701,4720", rows((ListView) host.current.findViewById(R.id.listview)));
    }

    @Test
    public void recipeOfTheDaySeasonTileAndTeaserOpenTheirTargets() {
        Host host = start(screen(ActMain.class));
        tapTile(host, 4702);
        host.run(2000);
        assertTrue(host.current instanceof ActRecipeDetail);
        assertEquals("Spargel mit Sauce Hollandaise", text(host.current.getWindow().getDecorView(), R.id.recipeDetailViewName));
        host.current.finish();
        host.run(300);
        tapTile(host, 3);
        host.run(2000);
        assertEquals("Spargelzeit", host.current.getTitle().toString());
        assertEquals("4702,4720,4717", rows((ListView) host.current.findViewById(R.id.listview)));
        host.current.finish();
        host.run(300);
        tapTile(host, 1);
        host.run(300);
        assertTrue(host.current instanceof ActFolders);
    }

    /** The system's part of a SearchView: it hands the view the app's searchable (res/xml/searchable). */
    static void search(Activity activity, String query) throws Exception {
        // The toolbar R.id.action_bar holds the options menu. Expanding menu_search creates its
        // SearchView action view, which has to exist before a searchable can be set on it.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.menu_search);
        item.expandActionView();
        SearchView view = (SearchView) item.getActionView();
        // getActivityMetaData is a non-public static method of SearchableInfo, so it is reached by
        // reflection and made accessible. It is invoked with a null receiver and parses the
        // searchable XML with ActRecipeList as the searching component.
        Method parse = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class,
                ComponentName.class);
        parse.setAccessible(true);
        view.setSearchableInfo((SearchableInfo) parse.invoke(null, activity, activity.getResources().getXml(R.xml.searchable),
                new ComponentName(activity, ActRecipeList.class)));
        // Passing true submits the query as the keyboard's search key would; the tests then find
        // ActRecipeList showing the hits.
        view.setQuery(query, true);
    }

    @Test
    public void searchPagesThroughTheHitsAndSaysWhenThereAreNone() throws Exception {
        Host host = start(screen(ActMain.class));
        search(host.current, "e");
        host.run(2000);
        assertTrue(host.current instanceof ActRecipeList);
        assertEquals("Suche: e", host.current.getTitle().toString());
        ListView list = host.current.findViewById(R.id.listview);
        // A page holds 10 hits for "e", so the first load gives 10 rows and loading the second
        // page makes 20.
        assertEquals(10, list.getCount());
        // scrolled to the end, the list loads the next page of SearchForRecipesV1
        list.setSelection(9);
        host.run(2000);
        assertEquals(20, list.getCount());

        search(host.current, "Sushi");
        host.run(2000);
        assertEquals("Suche: Sushi", host.current.getTitle().toString());
        // For a query with no hits, the title still changes to the query and textViewNoResults
        // shows recipelist_empty.
        assertEquals(host.current.getString(R.string.recipelist_empty), text(host.current.getWindow().getDecorView(), R.id.textViewNoResults));
    }

    @Test
    public void aPageThatFailsToLoadAddsNoRows() throws Exception {
        Host host = start(screen(ActMain.class));
        search(host.current, "e");
        host.run(2000);
        ListView list = host.current.findViewById(R.id.listview);
        assertEquals(10, list.getCount());
        // With the service stopped, loading the next page fails, and the count stays at 10 instead
        // of growing.
        ServiceStandIn.stop();
        list.setSelection(9);
        host.run(2000);
        assertEquals(10, list.getCount());
    }

    @Test
    public void aListReturnedToAfterASearchOpensItsOwnRecipes() throws Exception {
        // Opens the Fleisch dish list directly through its extras, without going through the start
        // screen's tile.
        Host host = start(screen(ActRecipeList.class).putExtra("de.jaldezo.kochrezepte.GERICHT_ID", 1008).putExtra("listTitle", "Fleisch"));
        search(host.current, "Spargel");
        host.run(2000);
        host.current.finish();
        host.run(300);
        // Finishing the search results returns to the list it started from, still under its own
        // title.
        assertEquals("Fleisch", host.current.getTitle().toString());
        ListView list = host.current.findViewById(R.id.listview);
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.run(2500);
        // the detail pages through the list it came from
        host.current.findViewById(R.id.recipeDetailViewNext).performClick();
        host.run(2500);
        // The first Fleisch row is 4703, and Next leads to 4704, its second row. So the detail
        // pages through the Fleisch list, not through the Spargel hits shown in between.
        assertEquals(4704, host.current.getIntent().getIntExtra("_recipeId", 0));
    }

    @Test
    public void recipeLinkListsItsRecipes() {
        // The path after recipes/ carries comma-separated recipe ids, and the list shows them in
        // that order.
        Host host = start(new Intent(Intent.ACTION_VIEW, Uri.parse("kochrezepte://recipes/4705,4707"))
                .setClass(RuntimeEnvironment.getApplication(), ActRecipeList.class));
        ListView list = host.current.findViewById(R.id.listview);
        assertEquals("4705,4707", rows(list));
        assertEquals("Pizza Margherita", text(list.getChildAt(0), R.id.firstLine));
    }
}
