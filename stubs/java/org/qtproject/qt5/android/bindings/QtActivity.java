/*
 * Stand-in for Qt for Android's QtActivity, which is not served here. Like Qt's loader, it loads
 * the app's native core library named by the activity's android.app.lib_name meta-data.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class QtActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            final Bundle metaData = getPackageManager()
                    .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            System.loadLibrary(metaData.getString("android.app.lib_name"));
        } catch (final PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
