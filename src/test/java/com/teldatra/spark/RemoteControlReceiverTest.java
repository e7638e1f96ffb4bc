/*
 * Checks that RemoteControlReceiver turns media-button key-up events and the four action
 * broadcasts into a NotificationService start carrying the matching action, and starts nothing for
 * other input. Each broadcast is delivered on the main looper, and the next started service is
 * then read and checked to be NotificationService.
 */
package com.teldatra.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlReceiverTest {
    private final Application application = RuntimeEnvironment.getApplication();

    private String sent(final Intent broadcast) {
        // Setting the class makes the broadcast explicit, so only this receiver gets it.
        application.sendBroadcast(broadcast.setClass(application, RemoteControlReceiver.class));
        // Broadcasts are delivered on the main looper, so it must run before any started service
        // can be seen.
        ShadowLooper.idleMainLooper();
        final Intent started = shadowOf(application).getNextStartedService();
        // Null means the receiver started nothing for this broadcast.
        if (started == null) return null;
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        return started.getAction();
    }

    private String key(final int action, final int code) {
        return sent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
    }

    @Test
    public void mediaButtonsStartNotificationServiceOnKeyUp() {
        // Key-down is ignored, so one press gives one start on key-up.
        assertNull(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("action_play_pause", key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("action_next", key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals("action_previous", key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        // Stop is not mapped to any action and starts nothing.
        assertNull(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));
    }

    @Test
    public void actionBroadcastsStartNotificationServiceWithTheSameAction() {
        for (final String action : new String[] {"action_play", "action_pause", "action_next", "action_previous"}) {
            assertEquals(action, sent(new Intent(action)));
        }
        assertNull(sent(new Intent("action_stop")));
    }
}
