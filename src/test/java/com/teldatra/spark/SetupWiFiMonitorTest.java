/*
 * Checks that SetupWiFiMonitor binds the process to a Wi-Fi network only while the connected SSID
 * is PhantomSetup-1, and unbinds once another network completes its connection. Each wifi() call
 * sets the connection info on the shadow WifiManager, broadcasts a Wi-Fi state change and runs the
 * main looper. Each available() call then fires the monitor's registered network callback by hand
 * with a network whose extra info is the quoted SSID. The test follows the bound network through
 * ConnectivityManager.
 */
package com.teldatra.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SetupWiFiMonitorTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);

    /**
     * Only the connection info and supplicant state change; the broadcast carries no extras, so
     * the monitor must read the state back from WifiManager.
     */
    private void wifi(final String ssid, final SupplicantState state) {
        final WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(state);
        shadowOf(application.getSystemService(WifiManager.class)).setConnectionInfo(info);
        application.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
    }

    private Network available(final String extraInfo) {
        final Network network = ShadowNetwork.newInstance(7);
        final NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The extra info holds the SSID in quotes, as Android reports it, so the monitor's match
        // is tested against the quoted form.
        shadowOf(info).setExtraInfo(extraInfo);
        shadowOf(connectivity).addNetwork(network, info);
        // The shadow does not call callbacks itself, so the first registered one is taken and
        // called directly.
        final ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        callback.onAvailable(network);
        // Once called, the callback must be unregistered, so every wifi() event needs a fresh
        // registration and none pile up.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        return network;
    }

    @Test
    public void routesTheProcessOntoAPhantomSetupNetwork() {
        // Two starts must still leave a single receiver, as the next line checks.
        final ServiceController<SetupWiFiMonitor> monitor = Robolectric.buildService(SetupWiFiMonitor.class)
                .create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(1, shadowOf(application).getReceiversForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)).size());

        wifi("PhantomSetup-1", SupplicantState.COMPLETED);
        // The Wi-Fi info says PhantomSetup-1 but the offered network's extra info says Home, so
        // nothing is bound.
        available("\"Home\"");
        assertNull(connectivity.getBoundNetworkForProcess());

        wifi("PhantomSetup-1", SupplicantState.COMPLETED);
        final Network setup = available("\"PhantomSetup-1\"");
        assertEquals(setup, connectivity.getBoundNetworkForProcess());

        // A network that is still associating leaves the setup binding in place; only a completed
        // connection to another SSID removes it.
        wifi("Home", SupplicantState.ASSOCIATING);
        assertEquals(setup, connectivity.getBoundNetworkForProcess());
        wifi("Home", SupplicantState.COMPLETED);
        assertNull(connectivity.getBoundNetworkForProcess());
        // A second completed event on Home must not unbind again, so "Unforce route" is logged
        // once.
        wifi("Home", SupplicantState.COMPLETED);
        assertEquals(1, Launch.log("SetupWiFiMonitor").stream().filter("Unforce route"::equals).count());

        monitor.destroy();
        // Destroying the monitor removes its receiver.
        assertTrue(shadowOf(application).getReceiversForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)).isEmpty());
    }
}
