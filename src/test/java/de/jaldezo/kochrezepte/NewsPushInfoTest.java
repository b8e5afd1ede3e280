/*
 * Runs the app from its splash screen through Host and checks news, the unread badge, push tag
 * registration and notifications, settings, imprint, web pages, the update notice and the review
 * reminder. Background work runs on real threads, so until polls a condition in 500 ms steps, at
 * most 60 times, and fails if it never holds. drawer taps an entry through a row built by the
 * adapter and waits until Host's current screen changes. Push registration is read through
 * NotificationHub.getRegisteredTags; pushes go through NotificationsManager.deliver, and the test
 * checks the posted notification's content intent.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.notifications.NotificationsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** News, the unread badge, push set-up and receipt, settings, imprint, web pages, update notice, review reminder. */
@RunWith(RobolectricTestRunner.class)
public class NewsPushInfoTest extends StandInTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Host startApp() {
        // 8000 ms covers the splash screen; the helper fails unless ActMain is on top afterwards.
        Host host = new Host().start(new Intent(app, ActSplashScreen.class)).run(8000);
        assertTrue(host.current instanceof ActMain);
        return host;
    }

    /** Runs the app until done: its background tasks run one after another in real time. */
    private static Host until(Host host, BooleanSupplier done) {
        // 60 rounds of 500 ms allow up to 30 s of app clock, and each round also waits for running
        // AsyncTasks as Host.run does.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            host.run(500);
        }
        assertTrue(done.getAsBoolean());
        return host;
    }

    /** Taps the drawer entry at this position of the current screen, and runs until the next screen is up. */
    private static Host drawer(Host host, int position) {
        ListView list = host.current.findViewById(R.id.left_drawer);
        Activity before = host.current;
        // getView without a convertView builds a fresh row that carries the adapter's click
        // handling, so the position need not be laid out on screen.
        list.getAdapter().getView(position, null, list).performClick();
        // Compares by identity, so any new screen ends the wait; one more second then lets that
        // screen load.
        return until(host, () -> host.current != before).run(1000);
    }

    private static View row(Activity screen, int position) {
        ListView lv = screen.findViewById(R.id.lv_messages);
        // Builds a fresh row from the adapter, so any position can be read, not only the laid-out
        // ones.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void newsFromTheDrawerOpenShowDeleteAndFollowALink() {
        Host host = drawer(startApp(), 6);
        assertTrue(host.current instanceof ActRdMessageList);
        ListView lv = host.current.findViewById(R.id.lv_messages);
        // Two messages are expected from the service at start, newest first.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Neue Sammlung: Italienische Küche", text(row(host.current, 0), R.id.tv_rdtitle));
        assertEquals("Die Spargelzeit ist da", text(row(host.current, 1), R.id.tv_rdtitle));

        row(host.current, 0).performClick();
        host.run(1000);
        LinearLayout blocks = host.current.findViewById(R.id.ll_blocks);
        assertEquals(4, blocks.getChildCount()); // headline, text, image, link
        assertEquals("Pizza, Pasta und Risotto: unsere neue Sammlung gibt es gratis.", ((TextView) blocks.getChildAt(1)).getText().toString());
        assertEquals("ZU DEN REZEPTEN", ((TextView) blocks.getChildAt(3)).getText().toString());
        blocks.getChildAt(3).performClick();
        Intent link = shadowOf(host.current).getNextStartedActivity();
        assertEquals("kochrezepte://recipes/4705,4707,4720", link.getDataString());
        assertEquals(ActRecipeList.class.getName(), link.resolveActivity(app.getPackageManager()).getClassName());

        host.current.findViewById(R.id.iv_delete_message_detailview).performClick();
        // Confirming the delete returns to the list, which should then hold only the second
        // message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(host, () -> host.current instanceof ActRdMessageList && ((ListView) host.current.findViewById(R.id.lv_messages)).getCount() == 1);
        assertEquals("Die Spargelzeit ist da", text(row(host.current, 0), R.id.tv_rdtitle));
    }

    @Test
    public void badgeCountsUnreadNewsAndClearsWhenRead() {
        Host host = until(startApp(), () -> new DB(app).LoadUnreadRdMessagesCount() == 2); // the start's news fetch
        drawer(host, 10); // a screen opened now shows the badge
        TextView badge = host.current.findViewById(R.id.notif_count);
        assertEquals("2", badge.getText().toString());
        badge.performClick();
        until(host, () -> host.current instanceof ActRdMessageList).run(1000);
        // Opening the news through the badge leaves the list screen without a badge view and
        // stores the newest message as read.
        assertNull(host.current.findViewById(R.id.notif_count));
        assertTrue(new DB(app).LoadRdMessages(20).get(0).isRead);
    }

    @Test
    public void firstRunSubscribesAllTagsAndItsDialogLeadsToTheSettings() {
        // The three tags a first run registers; comparing as sets ignores their order.
        HashSet<String> all = new HashSet<>(Arrays.asList("recipeofthedayandroid", "defaultandroid", "rdmessageandroid"));
        Host host = until(startApp(), () -> all.equals(NotificationHub.getRegisteredTags(app)));
        // The first-run dialog's positive button leads to ActConfig with both categories ticked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(1000);
        assertTrue(host.current instanceof ActConfig);
        assertTrue(((CheckBox) host.current.findViewById(R.id.CBxRecipeOfTheDay)).isChecked());
        assertTrue(((CheckBox) host.current.findViewById(R.id.CBxRdMessages)).isChecked());
    }

    @Test
    public void settingsChoosePushCategoriesKeptAcrossRestarts() {
        Host host = drawer(startApp(), 9);
        // Unticking recipe of the day leaves only the two other tags registered.
        host.current.findViewById(R.id.CBxRecipeOfTheDay).performClick();
        HashSet<String> chosen = new HashSet<>(Arrays.asList("defaultandroid", "rdmessageandroid"));
        until(host, () -> chosen.equals(NotificationHub.getRegisteredTags(app)));

        app.getSharedPreferences("NotificationHubStandIn", Context.MODE_PRIVATE).edit().clear().commit(); // forget the registration
        host = until(drawer(startApp(), 9), () -> chosen.equals(NotificationHub.getRegisteredTags(app))); // a later start
        // The choice outlasts the restart: the box is still unticked and the same two tags are
        // registered again.
        assertFalse(((CheckBox) host.current.findViewById(R.id.CBxRecipeOfTheDay)).isChecked());
        assertTrue(((CheckBox) host.current.findViewById(R.id.CBxRdMessages)).isChecked());
    }

    private Intent notified(String key, String value) {
        // Every push carries "msg"; a null key sends a push without a kind.
        Bundle push = new Bundle();
        push.putString("msg", "Hallo");
        if (key != null) push.putString(key, value);
        NotificationsManager.deliver(app, push);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under NotificationsHandler.NOTIFICATION_ID, so each call
        // sees the latest push. The PendingIntent's saved intent is what a tap would start.
        return shadowOf(shadowOf(nm).getNotification(NotificationsHandler.NOTIFICATION_ID).contentIntent).getSavedIntent();
    }

    @Test
    public void notificationOpensByItsKindTheMessageALinkTheRecipeOfTheDayOrTheStart() {
        startApp(); // registers the handler with the push stand-in

        // The key picks the target: recipeOfTheDay opens ActRecipeDetail with 4702 as an int
        // extra, no key opens ActMain, and link keeps the URL as the intent's data.
        Intent recipe = notified("recipeOfTheDay", "4702");
        assertEquals(ActRecipeDetail.class.getName(), recipe.getComponent().getClassName());
        assertEquals(4702, recipe.getIntExtra("_recipeId", 0));
        assertEquals(ActMain.class.getName(), notified(null, null).getComponent().getClassName());
        assertEquals("http://127.0.0.1/aktion", notified("link", "http://127.0.0.1/aktion").getDataString());

        // Starts the rdMessage intent as a tap would; message 18 is expected to open with its
        // headline in the first block.
        Host host = new Host().start(notified("rdMessage", "18"));
        until(host, () -> host.current instanceof ActRdMessage);
        LinearLayout blocks = host.current.findViewById(R.id.ll_blocks);
        assertEquals("Die Spargelzeit ist da", ((TextView) blocks.getChildAt(0)).getText().toString());
    }

    @Test
    public void imprintShowsItsTextsAndMailsOrCalls() {
        Host host = drawer(startApp(), 10);
        assertEquals(app.getString(R.string.imprintText), text(host.current, R.id.imprintInfo));
        assertEquals("Version: 1.0", text(host.current, R.id.appVersion));
        host.current.findViewById(R.id.mail).performClick();
        // The mail button starts a wrapping intent whose EXTRA_INTENT holds the mail intent; the
        // address is that Uri's scheme-specific part.
        Intent mail = shadowOf(host.current).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("kontakt@kochrezepte.example", mail.getData().getSchemeSpecificPart());
        host.current.findViewById(R.id.telInfo).performClick();
        Intent dial = shadowOf(host.current).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+49-30-0000000", dial.getDataString());
    }

    @Test
    public void webPagesFromTheDrawerAndTheCollections() {
        Host host = drawer(startApp(), 11);
        WebView page = host.current.findViewById(R.id.webviewExternal);
        // Entry 11 loads the privacy policy URL into the WebView under its headline.
        assertEquals(app.getString(R.string.privacy_policy_url), shadowOf(page).getLastLoadedUrl());
        assertEquals("Datenschutz", text(host.current, R.id.webviewHeadline));

        // drawer returns the same Host. On entry 1's screen, tapping the collection title loads
        // the FAQ page.
        drawer(host, 1).current.findViewById(R.id.title_folders_collection).performClick();
        host.run(1000);
        page = host.current.findViewById(R.id.webviewExternal);
        assertEquals(app.getString(R.string.faqUrlCollectionInfo), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void outdatedVersionGetsTheUpdateNotice() {
        // Lowering the installed versionCode to 56 makes the app treat itself as outdated.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 56; // outdated
        startApp();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.update_message_title), shadowOf(notice).getTitle().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the looper so that the work posted by the click runs before the started intent is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("market://details?id=de.jaldezo.kochrezepte", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void reviewReminderAfterSevenLaunchesAndThreeDays() {
        // Stores six launches and a first launch four days ago, which is 345,600,000 ms. This
        // start is the seventh launch, so both the launch count and the three-day rule are met.
        app.getSharedPreferences("AppReview", Context.MODE_PRIVATE).edit().putLong("launch_count", 6)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        startApp();
        boolean shown = false;
        // Scans every shown dialog, since the reminder need not be the latest one.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            shown |= app.getString(R.string.rate).equals(shadowOf(d).getTitle().toString());
        }
        assertTrue(shown);
    }
}
