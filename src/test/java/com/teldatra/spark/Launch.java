package com.teldatra.spark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches the app under Robolectric as Android does, through the manifest's launcher
 * intent, or through its VIEW filter when a deep link is given, and prints what the app did.
 * Run: mvn -B -q test -Dtest=Launch [-Duri=spark://...]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    static ActivityController<? extends Activity> app(final String uri) throws ClassNotFoundException {
        final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        final Intent intent = uri == null
                ? pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        final String name = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
        intent.setClassName(RuntimeEnvironment.getApplication(), name);
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
    }

    /** What the app wrote to the log under the tag, in order. */
    static List<String> log(final String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        System.out.println("Started activity " + app(System.getProperty("uri")).get().getLocalClassName());
        final Application application = RuntimeEnvironment.getApplication();
        for (Intent service; (service = shadowOf(application).getNextStartedService()) != null; ) {
            System.out.println("Started service " + service.getComponent().getClassName());
        }
    }
}
