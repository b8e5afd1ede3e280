package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The host's part under Robolectric: runs the main looper, and starts the activities that the app starts. */
public class Host {

    /** Starts the service stand-in on the port of the app's setting (R.string.ws_base_url). */
    public static void startService() throws java.io.IOException {
        de.jaldezo.standin.ServiceStandIn.start(android.net.Uri.parse(
                org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.ws_base_url)).getPort());
    }

    public Activity current;

    public Host start(Intent intent) {
        current = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        return this;
    }

    /** Lets the app work for about the given milliseconds of its clock, and follows each activity it starts. */
    public Host run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            Intent next = shadowOf(current.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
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
