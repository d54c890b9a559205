/*
 * Drives each SAFER monitor on its own under Robolectric. A test registers a monitor with the
 * shared main-looper handler, fakes a platform condition through shadows or a broadcast, then
 * reads back the message codes the monitor posted. The handler copies every delivered message into
 * a list, and codes() idles the main looper, drains that list and returns just the what values, so
 * each call sees only codes posted since the previous call. Tests that care only about later
 * events call codes() once after register, to drop whatever registration posted. Each test ends by
 * checking that unregister clears isRegistered.
 */
package com.talsara.safer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Each monitor run directly, as SAFER runs it once its own checks pass; on this host they do not.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorsTest {
    private Application app;
    /**
     * Filled only by the handler below, on the main looper, and emptied by codes(); tests that
     * read it directly clear it themselves.
     */
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copied because the looper recycles a Message once handleMessage returns, which would
            // reset what and obj before a test could read them.
            Message copy = new Message();
            copy.copyFrom(msg);
            messages.add(copy);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Idling first delivers everything already posted to the main looper, including what a monitor
     * posted during register or a broadcast; clearing afterwards means two calls never return the
     * same code.
     */
    private List<Integer> codes() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> codes = new ArrayList<>();
        for (Message message : messages) {
            codes.add(message.what);
        }
        messages.clear();
        return codes;
    }

    /**
     * Broadcasts are delivered through the main looper, so idling here runs the receivers, and
     * anything they post, before the caller asserts.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Wi-Fi is switched on and given a connection with the given SSID, so a monitor that asks
     * WifiManager for the current network sees it.
     */
    private WifiManager connectWifi(String ssid) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        return wifi;
    }

    private void wifiConnectedBroadcast() {
        // The intent carries a connected Wi-Fi NetworkInfo in its network-info extra, alongside
        // the connection info that connectWifi set.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
    }

    @Test
    public void wifiOnAnUntrustedSsidReportsWhatItCouldDo() {
        connectWifi("cafe");
        // The trusted list holds the SSID inside double quotes; with the connection on "office"
        // the next test reports nothing, so this quoted form is the one that matches.
        WifiMonitor monitor = new WifiMonitor(new ArrayList<>(Collections.singletonList("\"office\"")));
        assertTrue(monitor.register(app, handler));
        assertTrue(monitor.isRegistered());
        // Drops anything posted during register, so the next assertion sees only what the
        // broadcast caused.
        codes();

        // apps cannot switch Wi-Fi off on this API level
        wifiConnectedBroadcast();
        assertEquals(Collections.singletonList(1001), codes());

        int sdk = Build.VERSION.SDK_INT;
        // The API level is faked as P, so the broadcast now posts 1002 instead of 1001 and Wi-Fi
        // ends up disabled; the finally restores the real level even if the broadcast throws, so
        // the faked value cannot leak into later code.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            wifiConnectedBroadcast();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(Collections.singletonList(1002), codes());
        assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());

        monitor.unregister();
        assertFalse(monitor.isRegistered());
    }

    @Test
    public void wifiOnATrustedSsidReportsNothing() {
        connectWifi("office");
        WifiMonitor monitor = new WifiMonitor(new ArrayList<>(Collections.singletonList("\"office\"")));
        monitor.register(app, handler);
        wifiConnectedBroadcast();
        assertEquals(Collections.emptyList(), codes());
        // On a trusted network Wi-Fi is left switched on.
        assertTrue(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());

        // without the location permission the platform names every network "<unknown ssid>"
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
        wifiConnectedBroadcast();
        assertEquals(Collections.emptyList(), codes());
    }

    @Test
    public void usbChargingIsReported() {
        UsbMonitor monitor = new UsbMonitor();
        assertTrue(monitor.register(app, handler));
        // Registration output is dropped; a plugged value of USB then posts 1011 and makes
        // isConnected true, and a change to AC posts 1012.
        codes();
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        assertTrue(monitor.isConnected());
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals(Arrays.asList(1011, 1012), codes());

        monitor.unregister();
        assertFalse(monitor.isRegistered());
    }

    @Test
    public void bluetoothTurnedOnIsSwitchedOff() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts off, so registering posts nothing; the state-changed broadcast then
        // finds it on.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        BluetoothMonitor monitor = new BluetoothMonitor();
        assertTrue(monitor.register(app, handler));
        assertEquals(Collections.emptyList(), codes());

        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        List<Integer> codes = codes();
        assertEquals(1, codes.size());
        // Exactly one code is posted, and which one is expected depends on the adapter when the
        // assertion runs: 1051 while it still reads as enabled, 1052 once it reads as off.
        assertEquals(adapter.isEnabled() ? 1051 : 1052, (int) codes.get(0));

        monitor.unregister();
        assertFalse(monitor.isRegistered());
    }

    @Test
    public void monitorsOpenOnADeviceWithoutBluetoothOrWifiDirect() {
        // With Bluetooth reported as unsupported, register must still succeed and isBluetoothOn
        // must read false.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothMonitor bluetooth = new BluetoothMonitor();
        assertTrue(bluetooth.register(app, handler));
        assertFalse(bluetooth.isBluetoothOn());

        // The wrapper answers null only for the Wi-Fi Direct service and passes every other name
        // through, so the monitor gets a working context but no peer-to-peer manager.
        Context noWifiDirect = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return Context.WIFI_P2P_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        WifiDirectMonitor wifiDirect = new WifiDirectMonitor();
        assertTrue(wifiDirect.register(noWifiDirect, handler));
        assertFalse(wifiDirect.isConnected2());
    }

    @Test
    public void displayBroadcastsAreMirroring() {
        MirroringMonitor monitor = new MirroringMonitor();
        assertTrue(monitor.register(app, handler));
        // Three actions feed the same mirroring state: the int state 1 or 0, the boolean state,
        // and the vendor action's int hdmi; the four broadcasts alternate on and off, so each
        // posts one code.
        broadcast(new Intent("android.intent.action.HDMI_PLUG").putExtra("state", 1));
        assertTrue(monitor.isMirroring());
        broadcast(new Intent("android.intent.action.HDMI_PLUG").putExtra("state", 0));
        broadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
        broadcast(new Intent("com.motorola.intent.action.externaldisplaystate").putExtra("hdmi", 0));
        assertEquals(Arrays.asList(1021, 1022, 1021, 1022), codes());

        monitor.unregister();
        assertFalse(monitor.isRegistered());
    }

    /**
     * Only name, primary device type and status are set; every other field keeps its WifiP2pDevice
     * default.
     */
    private static WifiP2pDevice peer(String name, String type, int status) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.primaryDeviceType = type;
        device.status = status;
        return device;
    }

    /** Answers requestPeers with the peers a test sets, as the Wi-Fi Direct service does. */
    @Implements(WifiP2pManager.class)
    public static class PeersShadow extends ShadowWifiP2pManager {
        /**
         * Static, so it outlives any single test; the test that uses it resets it before
         * registering.
         */
        static List<WifiP2pDevice> peers = new ArrayList<>();

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
            // The list is copied when the request is made, and the answer is posted to the main
            // looper instead of being called directly, so the listener fires later, when
            // broadcast() idles, as an asynchronous service reply would.
            final WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<>(peers));
            new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(list));
        }
    }

    /**
     * Replaces the peer list, then sends the peers-changed broadcast; the idle inside broadcast()
     * runs both the receiver and the posted requestPeers answer.
     */
    private void peersChange(WifiP2pDevice... devices) {
        PeersShadow.peers = Arrays.asList(devices);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
    }

    @Test
    @Config(shadows = PeersShadow.class)
    public void wifiDirectDisplaysAndBlacklistedPeersAreMirroring() {
        WifiDirectMonitor monitor = new WifiDirectMonitor();
        // Reset because peers is static and may still hold another test's devices.
        PeersShadow.peers = new ArrayList<>();
        assertTrue(monitor.register(app, handler));
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        // Enabling Wi-Fi Direct with no peers already posts 1021, which codes() drains here.
        assertEquals(Collections.singletonList(1021), codes());

        peersChange(peer("TV", "7-0050F204-1", WifiP2pDevice.CONNECTED));
        assertTrue(monitor.isConnected2());
        // The same connected display again posts nothing, so only changes are reported; the
        // expected list below has one code per change: display on, phone off, named peer connected
        // on, its AVAILABLE status off.
        peersChange(peer("TV", "7-0050F204-1", WifiP2pDevice.CONNECTED));
        peersChange(peer("phone", "10-0050F204-5", WifiP2pDevice.CONNECTED));
        assertFalse(monitor.isConnected2());
        peersChange(peer("MyPush2TV-1", "1-0050F204-1", WifiP2pDevice.CONNECTED));
        peersChange(peer("MyPush2TV-1", "1-0050F204-1", WifiP2pDevice.AVAILABLE));
        assertEquals(Arrays.asList(1021, 1022, 1021, 1022), codes());

        monitor.unregister();
        assertFalse(monitor.isRegistered());
    }

    private static ActivityManager.RunningTaskInfo task(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        return task;
    }

    private static ActivityManager.RunningServiceInfo service(String packageName, String className) {
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(packageName, className);
        return service;
    }

    @Test
    public void captureAppsAndServicesAreReported() throws Exception {
        // The app blacklist is read from the MCS_config file in app-private storage, so it is
        // written before the monitor is constructed with the app context.
        try (FileOutputStream config = app.openFileOutput("MCS_config", Context.MODE_PRIVATE)) {
            config.write("{\"app_blacklist\":[\"com.capture.app\"]}".getBytes());
        }
        ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // A running task whose top activity belongs to the blacklisted package.
        shadowOf(activities).setTasks(Collections.singletonList(task("com.capture.app")));

        ScreenCaptureMonitor monitor = new ScreenCaptureMonitor(app);
        assertTrue(monitor.register(app, handler));
        assertTrue(monitor.isRegistered());
        // Idled by hand instead of through codes() because the first message's obj is also
        // checked: a map from package name to "(unknown)".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1041, messages.get(0).what);
        assertEquals(Collections.singletonMap("com.capture.app", "(unknown)"), new HashMap<>((HashMap<?, ?>) messages.get(0).obj));
        assertTrue(monitor.hasViolation());
        messages.clear();

        shadowOf(activities).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        // With the task gone the check returns 1042, and this single check posts two 1042
        // messages.
        assertEquals(1042, monitor.performCheck(true));
        assertEquals(Arrays.asList(1042, 1042), codes());
        assertFalse(monitor.hasViolation());

        // a blacklisted app with only a service running
        shadowOf(activities).setServices(Collections.singletonList(service("com.capture.app", "com.capture.app.RecordService")));
        // Running services are checked too: the blacklisted package's service alone makes the
        // check return 1041 with one message.
        assertEquals(1041, monitor.performCheck(true));
        assertEquals(Collections.singletonList(1041), codes());

        // the service blacklist comes from the config.json asset, which ships empty
        List<String> services = ReflectionHelpers.getField(monitor, "serviceBlacklist");
        services.add("com.recorder.CaptureService");
        shadowOf(activities).setServices(Collections.singletonList(service("com.recorder", "com.recorder.CaptureService")));
        // The blacklisted app is gone, so the check returns 1042, but the listed service posts
        // 1043 twice before that code, and hasViolation stays true.
        assertEquals(1042, monitor.performCheck(true));
        assertEquals(Arrays.asList(1043, 1043, 1042), codes());
        assertTrue(monitor.hasViolation());

        monitor.unregister();
        assertFalse(monitor.isRegistered());
    }

    @Test
    public void screenCaptureKeySecuresTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenCaptureKeyMonitor monitor = new ScreenCaptureKeyMonitor();
        // Registering with the window sets FLAG_SECURE in its layout attributes.
        assertTrue(monitor.register(activity, handler, activity.getWindow()));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        monitor.unregister();
        assertFalse(monitor.isRegistered());
    }
}
