/*
 * Checks that starting ActMain with a heap reading of 61 % makes the app restart itself through
 * ProcessPhoenix. FullHeap replaces GlobalApplicationState.getMemoryUsageInPercent, and
 * Robolectric can only shadow that class because it is listed in instrumentedPackages. A
 * SecurityManager turns the process exit into an exception, which the test looks for in the cause
 * chain. It then reads the started ProcessPhoenix intent to confirm that ActMain is queued for the
 * restart.
 */
package de.jaldezo.kochrezepte;

import android.app.Application;
import android.content.Intent;

import com.jakewharton.processphoenix.ProcessPhoenix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ActMain restarts the process through ProcessPhoenix when the heap is past its threshold (60 %). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemoryRestartTest.FullHeap.class, instrumentedPackages = "de.jaldezo.kochrezepte.GlobalApplicationState")
public class MemoryRestartTest {

    /** The heap reading past the threshold. */
    @Implements(GlobalApplicationState.class)
    public static class FullHeap extends ShadowApplication {
        @Implementation
        protected static long getMemoryUsageInPercent() {
            // Returns 61, one point past the threshold.
            return 61;
        }
    }

    @Test
    public void startScreenRestartsTheProcessPastTheMemoryThreshold() {
        Application app = RuntimeEnvironment.getApplication();
        // ProcessPhoenix ends the process with Runtime.exit: keep this JVM alive and see the call
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission p) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        boolean exited = false;
        try {
            new Host().start(new Intent(app, ActMain.class));
        } catch (RuntimeException e) {
            // The SecurityException may arrive wrapped in other exceptions, so the whole cause
            // chain is checked.
            for (Throwable t = e; t != null; t = t.getCause()) {
                exited |= t instanceof SecurityException;
            }
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(exited);
        Intent started, phoenix = null;
        // Drains every intent the application started and keeps the last one aimed at
        // ProcessPhoenix. If none is found, the next line fails with a null.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent().getClassName().equals(ProcessPhoenix.class.getName())) phoenix = started;
        }
        // ProcessPhoenix carries the intents to restart in this extra, and the first one must be
        // ActMain.
        ArrayList<Intent> rebirth = phoenix.getParcelableArrayListExtra("phoenix_restart_intents");
        assertEquals(ActMain.class.getName(), rebirth.get(0).getComponent().getClassName());
    }
}
