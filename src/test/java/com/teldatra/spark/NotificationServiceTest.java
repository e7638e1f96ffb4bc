/*
 * Checks that NotificationService passes its instance to the core and shows and updates a media
 * notification and media session as playback changes. It also checks that button actions reach the
 * core and that the notification goes away only on pause, dismissal or destroy. Setup starts the
 * service as the core does, with 42 in the instance extra. It then swaps the media session's
 * private binder for a proxy that records each call's name and first argument in session before
 * forwarding it. Tests read the posted notification under id 412 from the shadow
 * NotificationManager, or the foreground one from the service's shadow.
 */
package com.teldatra.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private ServiceController<NotificationService> controller;
    private NotificationService service;
    private NotificationManager manager;
    /** The last value the service handed to its media session, by call. */
    private final Map<String, Object> session = new HashMap<>();

    @Before
    public void startAsTheCoreDoes() throws Exception {
        Launch.app(null);
        controller = Robolectric.buildService(NotificationService.class,
                new Intent().putExtra(NotificationService.NS_INSTANCE_EXTRA, 42L)).create().startCommand(0, 1);
        service = controller.get();
        manager = service.getSystemService(NotificationManager.class);

        // Both reflective lookups depend on private field names, mSession here and the framework's
        // mBinder below; if either name changes, setup throws NoSuchFieldException before any test
        // runs.
        final Field sessionField = NotificationService.class.getDeclaredField("mSession");
        sessionField.setAccessible(true);
        final Object mediaSession = sessionField.get(service);
        final Field binder = MediaSession.class.getDeclaredField("mBinder");
        binder.setAccessible(true);
        final Object system = binder.get(mediaSession);
        // The proxy takes every interface of the real binder, so the field assignment type-checks
        // whatever the binder's concrete class is.
        binder.set(mediaSession, Proxy.newProxyInstance(system.getClass().getClassLoader(),
                system.getClass().getInterfaces(), (proxy, method, args) -> {
                    // Only the first argument is kept, or null for a call with none, and a later
                    // call of the same name overwrites the earlier one, so asserts see only the
                    // latest value.
                    session.put(method.getName(), args == null ? null : args[0]);
                    // Forwarding keeps the session working normally, so the service sees no
                    // difference.
                    return method.invoke(system, args);
                }));
    }

    private void send(final String action) {
        // Reuses the running service with a bare action intent, so the action arrives without the
        // instance extra; 2 follows the start id 1 from setup.
        controller.withIntent(new Intent(action)).startCommand(0, 2);
    }

    private Notification posted() {
        // Null when nothing is posted under that id, which is how the asserts below detect a
        // removed notification.
        return shadowOf(manager).getNotification(412);
    }

    private static String actions(final Notification notification) {
        final StringBuilder titles = new StringBuilder();
        // Gives the button titles in order, joined by single spaces, for example "Previous Pause
        // Next".
        for (final Notification.Action action : notification.actions) titles.append(action.title).append(' ');
        return titles.toString().trim();
    }

    private String text() {
        return posted().extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void initHandsTheInstanceToTheCore() {
        assertEquals(Arrays.asList("NotificationService.nativeStart 42"), Launch.log("SparkCore"));
    }

    @Test
    public void playbackShowsAMediaNotification() {
        // An empty byte array as art is expected to give the placeholder vinyl bitmap, compared
        // pixel by pixel with sameAs.
        service.setNowPlayingInformations("Song", "Artist", "Album", new byte[0], 1000);
        final MediaMetadata metadata = (MediaMetadata) session.get("setMetadata");
        assertEquals("Song", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Album", metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
        assertEquals(1000, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertTrue(BitmapFactory.decodeResource(service.getResources(), R.drawable.img_placeholder_vinyl)
                .sameAs(metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)));
        // Metadata alone posts no notification; one appears only once a playback state is set.
        assertNull(posted());

        service.setProgress(5000);
        service.setPlaybackState(true);
        assertEquals(PlaybackState.STATE_PLAYING, ((PlaybackState) session.get("setPlaybackState")).getState());
        assertEquals(5000, ((PlaybackState) session.get("setPlaybackState")).getPosition());
        final Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Song", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist - Album", playing.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(playing.getLargeIcon());
        assertEquals("Previous Pause Next", actions(playing));
        assertEquals(TeldatraActivity.class.getName(),
                shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());

        // Pausing leaves the foreground state but keeps the notification posted, now with Play in
        // the middle.
        service.setPlaybackState(false);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("Previous Play Next", actions(posted()));
        // The text joins artist and album with " - " and drops a part that is empty or null: ""
        // and Album give "Album", Artist and null give "Artist", null and "" give "".
        service.setNowPlayingInformations("Song", "", "Album", new byte[0], 1000);
        assertEquals("Album", text());
        service.setNowPlayingInformations("Song", "Artist", null, new byte[0], 1000);
        assertEquals("Artist", text());
        service.setNowPlayingInformations("Song", null, "", new byte[0], 1000);
        assertEquals("", text());
    }

    @Test
    public void actionsReachTheCore() {
        send("action_play");
        send("action_pause");
        send("action_next");
        send("action_previous");
        send("action_play_pause");
        service.setPlaybackState(true);
        send("action_play_pause");
        assertEquals(Arrays.asList("NotificationService.nativeStart 42", "play", "pause", "next", "previous",
                "play", "pause"), Launch.log("SparkCore"));
    }

    @Test
    public void notificationIsRemovedOnlyWhenPausedDismissedOrDestroyed() {
        service.setNowPlayingInformations("Song", "Artist", "Album", new byte[0], 1000);
        service.setPlaybackState(true);
        // While playing, clearNotification keeps the service in the foreground.
        service.clearNotification();
        assertFalse(shadowOf(service).isForegroundStopped());

        service.setPlaybackState(false);
        service.clearNotification();
        assertNull(posted());

        // After a dismissal, new track information posts nothing until playback is started and
        // paused again.
        send("action_delete");
        service.setNowPlayingInformations("Other", "Artist", "Album", new byte[0], 1000);
        assertNull(posted());
        service.setPlaybackState(true);
        service.setPlaybackState(false);
        assertEquals("Other", posted().extras.getString(Notification.EXTRA_TITLE));

        // Destroying removes the notification and destroys the media session, which the proxy
        // records.
        controller.destroy();
        assertNull(posted());
        assertTrue(session.containsKey("destroySession"));
    }
}
