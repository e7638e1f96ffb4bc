/*
 * Hosts the Qt application and gives it helpers. On creation it stores the application context in
 * a static field for static callers, forwards any URI in the launch intent to UrlParser, and
 * uploads a crash report that RaiseExceptionOnSignal wrote on an earlier run. It then configures
 * Firebase Analytics and, on API 21+, starts SetupWiFiMonitor. Volume keys go to the registered
 * VolumeControllers instead of the default handling.
 */
package com.teldatra.spark;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.qtproject.qt5.android.bindings.QtActivity;

public class TeldatraActivity extends QtActivity {

	/**
	 * Set in onCreate; getAppContext returns null before then.
	 */
	private static Context context;
	
	private ArrayList<VolumeController>					volumeControllers;
	
	private static final String DA_LOGTAG 						= "TeldatraActivity";
	private static final boolean DA_RELEASE                     = true;
    private static final String DA_FILENAME                     = "crash_report";

    private FirebaseAnalytics firebaseAnalytics;

	private static synchronized void setContext(final Context context) {
		TeldatraActivity.context = context;
	}

	/**
	 * Writes the stack trace to crash_report in the files directory. createNewFile fails if the
	 * file exists, so a report that has not been sent yet is kept until sendReport deletes it.
	 */
	public void RaiseExceptionOnSignal(final Throwable th) {
		File report;
		try {
			report = new File(getApplicationContext().getFilesDir(),DA_FILENAME);
		} catch (final NullPointerException npe) {
			Log.e(DA_LOGTAG, "NullPointerException", npe);
			return;
		}

		try {
			if (!report.createNewFile()) {
				Log.e(DA_LOGTAG, "Failed to create crash file");
				return;
			}
		} catch (final Exception cfe) {
			Log.e(DA_LOGTAG, "Failed to create new file", cfe);
			return;
		}

		try (PrintWriter writer = new PrintWriter(report)) {
			th.printStackTrace(writer);
		} catch (final Exception e) {
			Log.e(DA_LOGTAG, "Failed to create PrintWriter", e);
		}
	}
	/**
	 * Returns the SSID as WifiInfo reports it, which the platform wraps in double quotes when it
	 * decodes as UTF-8.
	 */
	public String getSSID() {
		final WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		final WifiInfo info = wifiManager.getConnectionInfo ();
		Log.d("wifiInfo", info.toString());
		return info.getSSID(); 
	}

	public boolean isTablet() {
		return getResources().getBoolean(R.bool.isTablet);
	}
	
	/**
	 * The list is created on first use and allows duplicates, so a controller added twice gets
	 * each key press twice.
	 */
	public void addVolumeController(final VolumeController volumeController) {
		if (volumeControllers == null) volumeControllers = new ArrayList<VolumeController>();
		volumeControllers.add(volumeController);
	}
	
	/**
	 * Launches the installed app for the fixed package. If it is missing, this opens its store
	 * listing through the market: scheme, falling back to the web page. NEW_TASK is needed because
	 * these are started from the application context.
	 */
	public static void openSpotify() {
		final Context context = TeldatraActivity.getAppContext();
		final Intent spotifyIntent = context.getPackageManager().getLaunchIntentForPackage("com.spotify.music");
		if (spotifyIntent != null ) {
			spotifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(spotifyIntent);
		} else {
			try {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.spotify.music"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (final ActivityNotFoundException anfe) {
				Log.e(DA_LOGTAG, "ActivityNotFoundException", anfe);
				try {
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.spotify.music"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} catch (final ActivityNotFoundException anfe1) {
					Log.e(DA_LOGTAG, "ActivityNotFoundException", anfe1);
				}
			}
		}
	}

	public static Context getAppContext() { return TeldatraActivity.context; }

    /**
     * Each line of the saved trace goes to FirebaseCrash.log, the file is deleted, and then a
     * generic "JNI Crash" error is reported so that those lines go with it. If the delete fails,
     * the same lines are sent again on the next launch.
     */
    public void sendReport() {
        File crashFile;
		try {
			crashFile = new File(getApplicationContext().getFilesDir(),DA_FILENAME);
		} catch (final Exception e) {
			Log.e(DA_LOGTAG, "Failed to create report file", e);
			return;
		}

        if (!crashFile.exists())
            return;

		try (BufferedReader br = new BufferedReader(new FileReader(crashFile))) {
			final Error jniCrashError = new Error("JNI Crash");
			String line;
			while ((line = br.readLine()) != null) {
				FirebaseCrash.log(line);
			}
			if (!crashFile.delete()) {
				Log.e(DA_LOGTAG  , "Failed to remove" + crashFile);
			}
			FirebaseCrash.report(jniCrashError);
		} catch (final Exception e) {
			Log.e(DA_LOGTAG, "Failed to create FileReader or BufferedReader", e);
		}
	}

    /**
     * Both event methods do nothing until onCreate has created firebaseAnalytics. contentType goes
     * into ITEM_ID and uri into CONTENT_TYPE.
     */
    public void addTrackEvent(final String contentType, final String uri, final String name) {
        if (firebaseAnalytics != null) {
                final Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, contentType);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, uri);

            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    /**
     * Builds the same bundle as addTrackEvent but logs VIEW_ITEM.
     */
    public void browsedNodeEvent(final String contentType, final String uri, final String name) {
        if (firebaseAnalytics != null) {
            final Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, contentType);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, uri);

            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        }
    }

    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The context is set before parseIntent and sendReport run.
		setContext(this.getApplicationContext());
		parseIntent(getIntent());

        sendReport();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // 10 min × 60 s × 1000 ms = 600000 ms session timeout.
        firebaseAnalytics.setSessionTimeoutDuration(10 * 60 * 1000L);
        // Analytics user ID is the device's ANDROID_ID.
        firebaseAnalytics.setUserId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startService(new Intent(this, SetupWiFiMonitor.class));
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		parseIntent(intent);
	}

	void parseIntent(final Intent intent) {
		final Uri uri = intent.getData();
		if (uri != null) {
			Log.i("SPARK", uri.toString());
			UrlParser.receivedUri(uri);
		}
	}

	@Override
    public boolean onKeyDown (final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (volumeControllers != null) {
				for (final VolumeController volumeCtrl : volumeControllers) {
					volumeCtrl.volumeDown();
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (volumeControllers != null) {
				for (final VolumeController volumeCtrl : volumeControllers) {
					volumeCtrl.volumeUp();
				}
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}
	
	@Override
    public boolean onKeyUp (final int keyCode, final KeyEvent event) {
    	// The matching key-up is also consumed, so the default handler never sees half of a volume
    	// key press.
    	if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
    		return true;
    	} else {
			return super.onKeyUp(keyCode, event);
		}
	}

}
