/*
 * Checks that BackgroundService passes the caller value from its start extra to the core and keeps
 * a handle in the static whatsup that is nonzero and new on each start. It also checks that a
 * start with a null intent, as after a restart, makes the service stop itself without calling the
 * core.
 */
package com.teldatra.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    @Test
    public void startHandsTheCallerToTheCoreAndKeepsItsHandle() throws Exception {
        Launch.app(null);
        final Intent intent = new Intent().putExtra(BackgroundService.BS_CALLEREXTRA, 77L);
        Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1);
        final long first = BackgroundService.whatsup;
        // The expected log is the first SparkCore entry, so the launch before it must log nothing
        // under that tag.
        assertEquals("BackgroundService.nativeStart 77 -> " + first, Launch.log("SparkCore").get(0));
        Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1);
        assertNotEquals(0L, first);
        assertNotEquals(first, BackgroundService.whatsup);

        // Built without an intent and started with null, so the SparkCore log must stay at the two
        // starts above.
        final BackgroundService restarted = Robolectric.buildService(BackgroundService.class).create().get();
        restarted.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
        assertEquals(2, Launch.log("SparkCore").size());
    }
}
