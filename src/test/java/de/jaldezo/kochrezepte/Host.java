package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/** The host's part under Robolectric: runs the main looper, and starts the activities that the app starts. */
public class Host {

    /**
     * Starts the service stand-in on the port of the app's setting (R.string.ws_base_url), for an app as newly
     * installed: the database helper that an earlier test left in DBHelperRecipe's static field is dropped.
     */
    public static void startService() throws Exception {
        java.lang.reflect.Field helper = DBHelperRecipe.class.getDeclaredField("sInstance");
        helper.setAccessible(true);
        helper.set(null, null);
        de.jaldezo.standin.ServiceStandIn.start(Uri.parse(
                RuntimeEnvironment.getApplication().getString(R.string.ws_base_url)).getPort());
    }

    /** The device's camera app and its media scanner, which a camera intent writing to a file:// Uri needs. */
    {
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /** Scans a file as the media provider does: hands back its Uri. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The screen on top. */
    public Activity current;

    /** The open screens, the top last, each with the intent and request code it was started with. */
    private final ArrayList<Screen> screens = new ArrayList<>();

    private static class Screen {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
    }

    public Host start(Intent intent) {
        return start(intent, -1);
    }

    private Host start(Intent intent, int requestCode) {
        if (!screens.isEmpty()) {
            top().controller.pause().stop();
        }
        Screen screen = new Screen();
        screen.intent = intent;
        screen.requestCode = requestCode;
        screen.controller = Robolectric.buildActivity(classOf(intent), intent).setup();
        screens.add(screen);
        current = screen.controller.get();
        return this;
    }

    private Screen top() {
        return screens.get(screens.size() - 1);
    }

    /**
     * Lets the app work for about the given milliseconds of its clock: starts each activity that it starts, closes
     * each that finishes, and hands a result back to the screen that asked for it.
     */
    public Host run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // the app's background tasks (AsyncTask) run on real threads: give them up to a second to finish
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            try {
                Thread.sleep(20);
                for (int i = 0; i < 50 && tasks.getActiveCount() > 0; i++) {
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowActivity.IntentForResult next = shadowOf(current).getNextStartedActivityForResult();
            shadowOf(current.getApplication()).getNextStartedActivity();
            if (next != null && next.intent.getComponent() != null) {
                start(next.intent, next.requestCode);
            }
            for (int i = screens.size() - 2; i >= 0; i--) {
                if (screens.get(i).controller.get().isFinishing()) {
                    screens.remove(i).controller.destroy();
                }
            }
            if (current.isFinishing() && screens.size() > 1) {
                Screen done = screens.remove(screens.size() - 1);
                done.controller.pause().stop().destroy();
                Screen back = top();
                current = back.controller.get();
                if (done.requestCode >= 0) {
                    shadowOf(current).receiveResult(done.intent, shadowOf(done.controller.get()).getResultCode(),
                            shadowOf(done.controller.get()).getResultIntent());
                }
                back.controller.restart().resume();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The view tree of the current screen: class, id name and text of each shown view. */
    public static void tree(View v, String indent, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(v.getClass().getSimpleName());
        if (v.getId() > 0) {
            String id;
            try {
                id = v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                id = "" + v.getId();
            }
            out.append(" #").append(id);
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" \"").append(((TextView) v).getText()).append('"');
        }
        out.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                tree(g.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
