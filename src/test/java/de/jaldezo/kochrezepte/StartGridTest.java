/*
 * Robolectric tests of the app's start: the splash handing over to ActMain, the grid and drawer
 * ActMain fills from ServiceStandIn, the review dialog on a device where no activity handles the
 * store intent, a drawer row built in a reused view, and an ad screen whose load fails on the way
 * to a recipe list. Each test gets a fresh service from StandInTest and drives activities through
 * Host, checking its current activity after each run. Grid tiles are found by the ids their image
 * views carry, and the drawer is read back as one joined string.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static de.jaldezo.kochrezepte.RecipeBrowseTest.rows;
import static de.jaldezo.kochrezepte.RecipeBrowseTest.screen;
import static de.jaldezo.kochrezepte.RecipeBrowseTest.tapTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the splash hands over to ActMain, whose grid fills from the service stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGridTest extends StandInTest {

    @Test
    public void gridShowsRecipeOfTheDaySeasonAndTeaserFromTheService() {
        // 8000 ms lets the splash finish and ActMain fill its grid.
        Host host = new Host().start(new Intent(RuntimeEnvironment.getApplication(), ActSplashScreen.class)).run(8000);
        assertTrue(host.current instanceof ActMain);

        GridView grid = host.current.findViewById(R.id.gridview);
        // tile 0: the recipe of the day (seed: recipe 4702); tile 1: the season filter (id 3); tile 2: the teaser
        ImageView day = grid.getChildAt(0).findViewById(4702);
        ImageView season = grid.getChildAt(1).findViewById(3);
        assertEquals("Spargelzeit", ((TextView) grid.getChildAt(1).findViewById(R.id.text)).getText().toString());
        assertEquals("Unsere Sammlungen", ((TextView) grid.getChildAt(2).findViewById(R.id.text)).getText().toString());
        // their pictures are the stand-in's: a 160 x 120 thumbnail and a 400 x 300 category image
        assertEquals(160, ((BitmapDrawable) day.getDrawable()).getBitmap().getWidth());
        assertEquals(400, ((BitmapDrawable) season.getDrawable()).getBitmap().getWidth());

        // the drawer shows all 13 entries (the star row has no text)
        ListView drawer = host.current.findViewById(R.id.left_drawer);
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Each row is built with no view to reuse; the star row's empty text shows as "||" at
            // position 8, between Werbefrei mit Premium and Einstellungen.
            entries.append(((TextView) drawer.getAdapter().getView(i, null, drawer)).getText()).append('|');
        }
        assertEquals("Mein Profil|Meine Ordner|Meine Rezeptbilder|Meine Rezepte|Zuletzt angesehen|Rezept des Tages – Archiv|"
                + "Neuigkeiten|Werbefrei mit Premium||Einstellungen|Impressum|Datenschutz|AGB|", entries.toString());
    }

    @Test
    public void rateNowOnADeviceWithoutAStoreAppClosesTheReviewDialog() {
        // the seventh start, four days after the first
        RuntimeEnvironment.getApplication().getSharedPreferences("AppReview", Context.MODE_PRIVATE).edit().putLong("launch_count", 6)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000L).commit();
        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // as on a device without a store app; the test then expects the dialog closed and ActMain
        // still on top.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Host host = new Host().start(new Intent(RuntimeEnvironment.getApplication(), ActMain.class)).run(3000);
        Dialog review = null;
        // AlertDialogs and other subclasses are skipped by the exact class check, and the last
        // plain Dialog shown is taken.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.getClass() == Dialog.class) {
                review = d;
            }
        }
        ViewGroup buttons = (ViewGroup) ((ViewGroup) review.findViewById(android.R.id.content)).getChildAt(0);
        // The dialog's content holds a group of buttons, and child 1 is the rate-now button.
        buttons.getChildAt(1).performClick();
        assertFalse(review.isShowing());
        assertTrue(host.current instanceof ActMain);
    }

    @Test
    public void drawerRowWithoutIntentInARecycledRowOpensNothing() {
        Host host = new Host().start(new Intent(RuntimeEnvironment.getApplication(), ActMain.class)).run(3000);
        ListView drawer = host.current.findViewById(R.id.left_drawer);
        // the list builds the star row (no intent) in the row view that showed "Meine Ordner"
        View star = drawer.getAdapter().getView(8, drawer.getAdapter().getView(1, null, drawer), drawer);
        star.performClick();
        host.run(1000);
        // ActMain still on top after a second shows no activity was started.
        assertTrue(host.current instanceof ActMain);
    }

    @Test
    public void anAdThatFailsToLoadGoesOnToTheDishList() {
        Host host = new Host().start(screen(ActMain.class));
        // the connection drops while the ad loads, just after the ad screen is created, and is back for the list
        ConnectivityManager connectivity = (ConnectivityManager) host.current.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored after the drop.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        host.current.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityPostCreated(Activity activity, Bundle state) {
                // Only the ad activity triggers the drop, right after its creation; the posted
                // runnable restores the network on a later turn of the main looper, so the list
                // screen after the ad can load.
                if (activity instanceof ActAdMobInterstitial) {
                    shadowOf(connectivity).setActiveNetworkInfo(null);
                    new Handler(Looper.getMainLooper()).post(() -> shadowOf(connectivity).setActiveNetworkInfo(network));
                }
            }
            public void onActivityCreated(Activity activity, Bundle state) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        });
        // tapTile taps the tile whose image has id 1008; that tile leads through the ad screen to
        // a recipe list.
        tapTile(host, 1008);
        host.run(3000);
        assertTrue(host.current instanceof ActRecipeList);
        // The list holds recipes 4703 and 4704, so the failed ad did not stop the list from
        // loading.
        assertEquals("4703,4704", rows((ListView) host.current.findViewById(R.id.listview)));
    }
}
