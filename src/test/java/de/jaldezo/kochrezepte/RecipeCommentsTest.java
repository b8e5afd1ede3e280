/*
 * Opens the comments of recipe 4701 through RecipeDetailTest's helpers: a recipes link lists the
 * recipe, its row opens the detail, and tab 1 shows the comments. post fills edit_comment, taps
 * send and runs the host. Results are read from the comment list, from the count that
 * DB.LoadRecipe stores, and from ServiceStandIn's records of what reached the service. The last
 * test blocks AsyncTask's serial executor with a latch, so the comment load can run only after the
 * detail has been finished.
 */
package de.jaldezo.kochrezepte;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import de.jaldezo.standin.ServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import static de.jaldezo.kochrezepte.RecipeDetailTest.linkList;
import static de.jaldezo.kochrezepte.RecipeDetailTest.openRow;
import static de.jaldezo.kochrezepte.RecipeDetailTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The comments tab of a recipe: list, post anonymously or as the logged-in user, report. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecipeCommentsTest extends StandInTest {

    /** The comments tab of Kartoffelsuppe (4701), opened from a list. */
    static Host comments() {
        // linkList has already run the host, so the row is laid out by the time openRow clicks it.
        Host host = linkList("4701");
        openRow(host, R.id.listview, 0);
        tab(host, 1);
        return host;
    }

    static String line(ListView list, int row, int id) {
        // Reads a laid-out child row, so the row must be on screen; row 0 is the newest comment.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    static void post(Host host, String comment) {
        ((EditText) host.current.findViewById(R.id.edit_comment)).setText(comment);
        host.current.findViewById(R.id.button_send_comment).performClick();
        host.run(2500);
    }

    static int storedCount() {
        // A new DB on the application context reads the stored recipe, so the count reflects what
        // was saved, not what the screen shows.
        return new DB(RuntimeEnvironment.getApplication()).LoadRecipe("4701").CommentCount;
    }

    @Test
    public void listShowsAuthorsAndAvatarsAndAReportReachesTheService() {
        Host host = comments();
        ListView list = host.current.findViewById(R.id.listviewComments);
        assertEquals(2, list.getCount());
        // the newest first: an anonymous one, then Grillmeister's with his picture
        assertEquals(host.current.getString(R.string.somebody), line(list, 0, R.id.textViewCommentTitle));
        assertEquals("Ich gebe noch Majoran dazu.", line(list, 0, R.id.textViewComment));
        assertEquals("Grillmeister", line(list, 1, R.id.textViewCommentTitle));
        assertEquals(200, ((BitmapDrawable) ((ImageView) list.getChildAt(1).findViewById(R.id.userImage)).getDrawable())
                .getBitmap().getWidth());

        list.getChildAt(1).findViewById(R.id.buttonReportComment).performClick();
        // Confirming the dialog's positive button sends the report for the second comment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(1000);
        assertEquals(host.current.getString(R.string.report_success), ShadowToast.getTextOfLatestToast());
        // Reads the Reports value that ServiceStandIn holds for comment 3301, which must be 1
        // after a single report.
        assertEquals("1", ServiceStandIn.field("comment", "CommentID", "3301", "Reports"));
    }

    @Test
    public void anEmptyCommentIsRefusedAndAnAnonymousOneIsListedAndCounted() {
        Host host = comments();
        // An empty text is refused with the commentform_validation toast and adds no row.
        post(host, "");
        assertEquals(host.current.getString(R.string.commentform_validation), ShadowToast.getTextOfLatestToast());

        post(host, "Mit Schmand noch feiner.");
        ListView list = host.current.findViewById(R.id.listviewComments);
        assertEquals(3, list.getCount());
        assertEquals("Mit Schmand noch feiner.", line(list, 0, R.id.textViewComment));
        assertEquals(host.current.getString(R.string.somebody), line(list, 0, R.id.textViewCommentTitle));
        // The count goes from 2 comments to 3: the stored CommentCount follows a successful post.
        assertEquals(3, storedCount());
        // The comment form is hidden once a post has succeeded.
        assertTrue(!host.current.findViewById(R.id.edit_comment).isShown());
    }

    @Test
    public void aLoggedInUserPostsUnderHerName() {
        // logged in as ActLogin stores the user
        new DB(RuntimeEnvironment.getApplication()).insertUserData("1234", "tok-1234-kochmaus", "Kochmaus", "female",
                "kochmaus@example.org", "1234_5.jpg", "0");
        // The user row is stored before comments() opens the detail, so the post is sent with user
        // id 1234 and shown under the stored name.
        Host host = comments();
        post(host, "Gelingt immer!");
        ListView list = host.current.findViewById(R.id.listviewComments);
        assertEquals("Kochmaus", line(list, 0, R.id.textViewCommentTitle));
        assertEquals("Gelingt immer!", line(list, 0, R.id.textViewComment));
        assertEquals("1234", ServiceStandIn.field("comment", "Comment", "Gelingt immer!", "UserID"));
    }

    @Test
    public void leavingTheRecipeWhileItsCommentsLoadIsNoCrash() {
        Host host = linkList("4701");
        openRow(host, R.id.listview, 0);
        // a slow connection: the comments load only after the user has gone back to the list
        CountDownLatch slow = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this blocking task holds back every
        // AsyncTask queued after it until the latch is released.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        ((TabHost) host.current.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        // The tab is clicked directly rather than through tab(), which would run the host for
        // 2000, so the detail is finished while the comment load is still queued.
        host.current.finish();
        host.run(300);
        // Releasing the latch lets the queued work run after the detail is gone; the list must
        // still be on screen afterwards.
        slow.countDown();
        host.run(1000);
        assertTrue(host.current instanceof ActRecipeList);
    }
}
