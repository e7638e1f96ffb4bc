/*
 * Checks what TeldatraActivity does when launched through the manifest: it starts
 * SetupWiFiMonitor, passes deep links and volume keys to the core, saves a crash report for the
 * next launch to send, and reports SSID and tablet state. It also checks that openSpotify falls
 * back from the app to the market to the web, and that analytics calls reach FirebaseAnalytics.
 * Every launch goes through Launch.app, and results are read from Robolectric shadows and from the
 * log tags the stubs and the core write to.
 */
package com.teldatra.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class TeldatraActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();

    private TeldatraActivity launch() throws Exception {
        return (TeldatraActivity) Launch.app(null).get();
    }

    @Test
    public void launchStartsSetupWiFiMonitor() throws Exception {
        launch();
        assertEquals(SetupWiFiMonitor.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void deepLinksReachTheCore() throws Exception {
        // The launch link and a later VIEW intent both reach the core; the ACTION_MAIN intent has
        // no data and must log nothing.
        final ActivityController<?> app = Launch.app("spark://track/42");
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("spark://album/7")));
        app.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(Arrays.asList("receivedUri spark://track/42", "receivedUri spark://album/7"),
                Launch.log("SparkCore"));
    }

    @Test
    public void crashReportIsKeptUntilTheNextLaunchSendsIt() throws Exception {
        final TeldatraActivity first = launch();
        // The second exception must not overwrite the first, since the report file is expected to
        // start with "first".
        first.RaiseExceptionOnSignal(new IllegalStateException("first"));
        first.RaiseExceptionOnSignal(new IllegalStateException("second"));
        final File report = new File(application.getFilesDir(), "crash_report");
        final String text = new String(Files.readAllBytes(report.toPath()));
        assertTrue(text.startsWith("java.lang.IllegalStateException: first"));

        // The next launch sends each report line as a log call, then one report of
        // "java.lang.Error: JNI Crash", and deletes the file; with n lines that is n + 1 entries.
        launch();
        assertFalse(report.exists());
        final String[] lines = text.split("\n");
        assertEquals("log " + lines[0], Launch.log("FirebaseCrash").get(0));
        assertEquals(lines.length + 1, Launch.log("FirebaseCrash").size());
        assertEquals("report java.lang.Error: JNI Crash", Launch.log("FirebaseCrash").get(lines.length));

        // With no file left, a third launch adds no entries.
        launch();
        assertEquals(lines.length + 1, Launch.log("FirebaseCrash").size());
    }

    @Test
    public void volumeKeysReachEveryControllerAndAreConsumed() throws Exception {
        final TeldatraActivity activity = launch();
        final KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // Volume keys are consumed even when no controller is added yet.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, event));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, event));
        activity.addVolumeController(new VolumeController(11));
        activity.addVolumeController(new VolumeController(22));
        // Each key reaches every controller in the order they were added, 11 before 22.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, event);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, event);
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, event));
        // Keys other than volume are not consumed.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(Arrays.asList("volumeUp 11", "volumeUp 22", "volumeDown 11", "volumeDown 22"),
                Launch.log("SparkCore"));
    }

    @Test
    public void getSSIDReadsTheConnectedNetwork() throws Exception {
        final WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Living room");
        shadowOf(application.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // The SSID comes back in quotes, as WifiInfo reports it.
        assertEquals("\"Living room\"", launch().getSSID());
    }

    @Test
    public void isTabletIsFalseOnAPhone() throws Exception {
        assertFalse(launch().isTablet());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void isTabletIsTrueOnSw600dp() throws Exception {
        assertTrue(launch().isTablet());
    }

    @Test
    public void openSpotifyFallsBackFromTheAppToTheMarketToTheWeb() throws Exception {
        launch();
        // With activity checks on, starting an intent that nothing resolves throws, so here only
        // the web link can succeed.
        shadowOf(application).checkActivities(true);
        final Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.spotify.music"));
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        TeldatraActivity.openSpotify();
        assertEquals(web.getData(), startedActivity().getData());

        final Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.spotify.music"));
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        // Once the market intent resolves too, it wins over the web link.
        TeldatraActivity.openSpotify();
        assertEquals(market.getData(), startedActivity().getData());

        final Intent spotify = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.spotify.music");
        final ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.spotify.music";
        app.activityInfo.name = "com.spotify.music.MainActivity";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(spotify, Collections.singletonList(app));
        // Checks go off once the Spotify package has a launcher activity, and the app itself is
        // expected to win over both.
        shadowOf(application).checkActivities(false);
        TeldatraActivity.openSpotify();
        assertEquals("com.spotify.music", startedActivity().getComponent().getPackageName());
    }

    /**
     * Every intent that openSpotify starts must carry FLAG_ACTIVITY_NEW_TASK; this also takes it
     * off the started-activity queue.
     */
    private Intent startedActivity() {
        final Intent intent = shadowOf(application).getNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent;
    }

    @Test
    public void analyticsTrackSessionUserAndEvents() throws Exception {
        // The Android ID must be set before launch, since the expected setUserId call carries it.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        final TeldatraActivity activity = launch();
        activity.addTrackEvent("track", "spark://track/42", "Song");
        activity.browsedNodeEvent("album", "spark://album/7", "Album");
        // The expected 600000 ms session timeout is 10 minutes. The stub prints event parameters
        // sorted by key, so content_type comes first: the second argument of each event call lands
        // in content_type, the first in item_id and the third in item_name.
        assertEquals(Arrays.asList("setSessionTimeoutDuration 600000", "setUserId a1b2",
                "logEvent select_content content_type=spark://track/42 item_id=track item_name=Song",
                "logEvent view_item content_type=spark://album/7 item_id=album item_name=Album"), Launch.log("FirebaseAnalytics"));
    }
}
