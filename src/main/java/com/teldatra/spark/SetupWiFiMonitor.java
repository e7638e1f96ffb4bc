/*
 * Keeps this process's network traffic on a Wi-Fi network whose SSID starts with "PhantomSetup"
 * while the device is joined to it. Starting the service registers a receiver for Wi-Fi
 * network-state broadcasts, and each broadcast whose supplicant state is COMPLETED checks the
 * current SSID. A matching SSID triggers a Wi-Fi network request, and its callback binds the
 * process to that network. Joining any other SSID releases the binding if one was made.
 * mRouteForced records whether a binding is in place, and the receiver is unregistered on destroy.
 */
package com.teldatra.spark;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

/**
 * Service that forces the process route onto a Phantom setup Wi-Fi network while connected to it.
 */
public class SetupWiFiMonitor extends Service
{
    private static final String TAG = SetupWiFiMonitor.class.getSimpleName();
    private static final String PHANTOM_SETUP_PREFIX = "PhantomSetup";

    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;
    /**
     * Guards against registering the receiver twice, since onStartCommand runs on every
     * startService call. It also prevents unregistering a receiver that was never registered,
     * which would throw IllegalArgumentException.
     */
    private boolean mWifiConnectionRegistered;
    /**
     * True once forceRoute has bound the process, so the receiver only unbinds when a binding was
     * made.
     */
    private boolean mRouteForced;


    @Override
    public void onCreate()
    {
        super.onCreate();
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        registerReceiver();
        // START_STICKY lets the system recreate the service after it is killed; onStartCommand
        // then runs again with a null intent, which is ignored here, and re-registers the
        // receiver.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // We don't support binding
        return null;
    }

    /**
     * These no-argument helpers overload the Context methods of the same name and call them with
     * the Wi-Fi receiver.
     */
    private void registerReceiver()
    {
        if (!mWifiConnectionRegistered)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            mWifiConnectionRegistered = true;
            registerReceiver(mWiFiConnectionReceiver, intentFilter);
        }
    }

    private void unregisterReceiver()
    {
        if (mWifiConnectionRegistered)
        {
            unregisterReceiver(mWiFiConnectionReceiver);
            mWifiConnectionRegistered = false;
        }
    }

    private BroadcastReceiver mWiFiConnectionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // NETWORK_STATE_CHANGED_ACTION fires at several connection stages. Acting only on
            // COMPLETED means the SSID is checked after association and authentication have
            // finished.
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            SupplicantState supplicantState = wifiInfo.getSupplicantState();
            if (supplicantState == SupplicantState.COMPLETED)
            {
                String ssid = wifiInfo.getSSID();
                Log.d(TAG, "Connected to SSID : " + ssid);
                // For example, joining "PhantomSetup_A" requests and binds the network, while
                // later joining "HomeNet" unbinds it. Other supplicant states, such as
                // disconnecting, change nothing.
                if (isPhantomNetwork(ssid))
                    getNetworkAndForce();
                else if (mRouteForced)
                    unforceRoute();
            }
        }
    };

    private boolean isPhantomNetwork(String ssid)
    {
        // getSSID can return the name wrapped in double quotes, so the quotes are stripped before
        // the prefix test. "\"PhantomSetup-1\"" becomes "PhantomSetup-1" and matches, while a null
        // or empty SSID never matches.
        return !TextUtils.isEmpty(ssid) && ssid.replace("\"", "").startsWith(PHANTOM_SETUP_PREFIX);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void getNetworkAndForce()
    {
        // The request matches any Wi-Fi network; the SSID is checked again in onAvailable using
        // NetworkInfo extra info.
        NetworkRequest.Builder req = new NetworkRequest.Builder();
        req.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // no need to filter on SSID, we already do it through receiver.
        mConnectivityManager.requestNetwork(req.build(), new ConnectivityManager.NetworkCallback()
        {
            @Override
            public void onAvailable(Network network)
            {
                NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);
                String ssid = networkInfo.getExtraInfo();
                if (isPhantomNetwork(ssid))
                {
                    Log.d(TAG, "Let's route requests on " + ssid);
                    forceRoute(network);
                }
                // The callback is unregistered even when the network is not a setup network, so
                // each request is released after its first onAvailable.
                unregister();
            }

            private void unregister()
            {
                mConnectivityManager.unregisterNetworkCallback(this);
            }
        });
    }

    private void unforceRoute()
    {
        Log.d(TAG, "Unforce route");
        // bindProcessToNetwork is used from API 23 (M), and the static setProcessDefaultNetwork
        // below it; both clear the binding when given null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            unforceRouteL();
        else
            unforceRouteM();
        mRouteForced = false;
    }

    private void forceRoute(Network network)
    {
        // A null network only logs an error and leaves mRouteForced unchanged.
        if (network == null)
        {
            Log.e(TAG, "Unable to route, Network null");
            return;
        }
        if (Build.VERSION.SDK_INT <  Build.VERSION_CODES.M)
            forceRouteL(network);
        else
            forceRouteM(network);
        mRouteForced = true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void forceRouteM(Network network)
    {
        // The boolean reports whether binding succeeded; it is only logged here.
        boolean res = mConnectivityManager.bindProcessToNetwork(network);
        Log.d(TAG, "Force route : " + res);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void forceRouteL(Network network)
    {
        boolean res = ConnectivityManager.setProcessDefaultNetwork(network);
        Log.d(TAG, "Force route : " + res);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void unforceRouteL()
    {
        // Passing null clears the process default, so traffic follows the system's default network
        // again.
        ConnectivityManager.setProcessDefaultNetwork(null);
    }

    @TargetApi(Build.VERSION_CODES.M)
	private void unforceRouteM()
	{
		mConnectivityManager.bindProcessToNetwork(null);
	}
}
