/*
 * Watches Wi-Fi Direct broadcasts and reports, through a caller-supplied Handler, when the device
 * seems connected to a display or multimedia peer, or to a peer whose name contains a blacklisted
 * keyword. register stores the context and handler, gets a WifiP2pManager channel, registers for
 * four P2P actions and requests the peer list. Each broadcast received requests peers again.
 * PeerEventListener.onPeersAvailable refills the peer collection and sets connected and alerted:
 * it sends MIRRORING_LEAK_APPEARED once per detection and MIRRORING_LEAK_DISAPPEARED once when
 * that detection clears. unregister drops the receiver and resets the shared state.
 */
package com.talsara.safer;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

@TargetApi(14)
class WifiDirectMonitor extends BroadcastReceiver
{
	/**
	 * Keywords are matched without regard to case, as substrings of the peer device name.
	 */
	private static final ArrayList<String> blacklist = new ArrayList<>(Arrays.asList("push2tv"));

	private Context context = null;
	private Handler handler = null;
	private boolean connected = false;
	private boolean registered = false;
	private boolean alerted = false;
	private WifiP2pManager wifiManager = null;
	private WifiP2pManager.Channel channel = null;
	private PeerEventListener listener = null;
	private Collection<WifiP2pDevice> peers = null;

	/**
	 * Throws on API levels below 14, matching the TargetApi annotation.
	 */
	WifiDirectMonitor()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			throw new UnsupportedClassVersionError("Support ICS or later.");
		}
		listener = new PeerEventListener();
	}

	/**
	 * If unregisterReceiver throws, every field keeps its value, including registered, and context
	 * is still set for the log write in the catch.
	 */
	void unregister()
	{
		try
		{
			context.unregisterReceiver(this);
			context = null;
			handler = null;
			channel = null;
			wifiManager = null;
			registered = false;
			connected = false;
			alerted = false;
		}
		catch (IllegalArgumentException e)
		{
			DebugLog.error("IllegalArgumentException:" + e.getMessage());
			DebugLog.writeLog(context.getPackageName(), "MonitorWifiDirect:close IllegalArgumentException:"
																									+ e.getMessage());
		}
	}

	/**
	 * Returns false for null arguments. Returns true with no change when called again with the
	 * same context. A different context is refused with false while the monitor is still
	 * registered.
	 */
	boolean register(Context context, Handler handler)
	{
		if (context == null || handler == null)
		{
			return false;
		}
		if (this.context == context)
		{
			return true;
		}
		if (registered)
		{
			return false;
		}

		this.context = context;
		this.handler = handler;
		wifiManager = (WifiP2pManager)this.context.getSystemService(Context.WIFI_P2P_SERVICE);
		// When the P2P service is unavailable, channel stays null and no peer requests are made,
		// but the receiver is still registered.
		channel = wifiManager != null ? wifiManager.initialize(this.context, this.context.getMainLooper(), null) : null;
		peers = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

		try
		{
			Intent intent = this.context.registerReceiver(this, filter);
			if (intent == null)
			{
				DebugLog.writeLog(this.context.getPackageName(), "Not Sticky Intent");
			}
		}
		catch (IllegalArgumentException e)
		{
			DebugLog.error("IllegalArgumentException:" + e.getMessage());
			DebugLog.writeLog(this.context.getPackageName(), "MonitorWifiDirect:open IllegalArgumentException:"
																													+ e.getMessage());
			return false;
		}
		// registered is set only after registerReceiver succeeds, so onPeersAvailable ignores any
		// lists that arrive before this point.
		registered = true;

		if (wifiManager != null)
		{
			wifiManager.requestPeers(channel, listener);
		}

		return true;
	}

	boolean isConnected2()
	{
		return registered && connected;
	}

	boolean isRegistered()
	{
		return registered;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// Each of the four actions triggers a fresh peer request, so connection detection runs on
		// every broadcast, not only on PEERS_CHANGED.
		if (wifiManager != null)
		{
			wifiManager.requestPeers(channel, listener);
		}

		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action))
		{
			Log.i("SAFER", "STATE_CHANGED_ACTION ");

			// -1 is the default when the extra is missing. That value falls into the else branch
			// and reports the leak as gone, while an enabled Wi-Fi Direct state is itself reported
			// as appeared.
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED)
			{
				DebugLog.sendMessage(handler, SAFER.MIRRORING_LEAK_APPEARED, null);
			}
			else
			{
				DebugLog.sendMessage(handler, SAFER.MIRRORING_LEAK_DISAPPEARED, null);
			}
		}
		else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action))
		{
			Log.i("SAFER", "PEERS_CHANGED_ACTION ");
		}
		else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action))
		{
			Log.i("SAFER", "CONNECTION_CHANGED_ACTION ");

			if (wifiManager == null)
			{
				return;
			}

			NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
			if (networkInfo.isConnected()) {
				Log.i("SAFER", "networkInfo is Connected");
			} else
			{
				Log.i("SAFER", "networkInfo is disconnected");
			}
		}
		else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action))
		{
			Log.i("SAFER", "THIS_DEVICE_CHANGED_ACTION ");
		}
	}

	private class PeerEventListener implements WifiP2pManager.ConnectionInfoListener, WifiP2pManager.PeerListListener
	{

		@Override
		public void onConnectionInfoAvailable(WifiP2pInfo info)
		{
			Log.d("LOGGER", "Connected! Host addr: " + info.groupOwnerAddress.getHostAddress());
		}

		@Override
		public void onPeersAvailable(WifiP2pDeviceList peerList)
		{
			// Peer lists that arrive after unregister are ignored.
			if (!registered)
			{
				return;
			}

			peers.clear();
			peers.addAll(peerList.getDeviceList());

			for (WifiP2pDevice device : peers)
			{
				Log.d("LOGGER", "deviceName: " + device.deviceName + ", deviceAddress: " + device.deviceAddress);

				Log.d("LOGGER", "primary device type: " + device.primaryDeviceType + ", secondary device type: " + device.secondaryDeviceType + ", deviceStatus: " + device.status);

				// Only the part before the first "-" is parsed as the numeric category, so a
				// string starting "7-" gives 7. A non-numeric first part leaves the value at 0,
				// which matches neither category.
				String[] primaryDeviceTypeParts = device.primaryDeviceType.split("-");
				int primaryDeviceType = 0;
				try
				{
					primaryDeviceType = Integer.parseInt(primaryDeviceTypeParts[0]);
				}
				catch (NumberFormatException e)
				{
					DebugLog.error("WiFiDirect::NumberFormatException: " + e.getMessage());
					DebugLog.writeLog(context.getPackageName(), "WiFiDirect NumberFormatException : " + e.getMessage());
				}

				// Primary device category 7 = displays, 8 = multimedia devices
				if ((primaryDeviceType == 7 || primaryDeviceType == 8) && device.status == WifiP2pDevice.CONNECTED)
				{
					// The first matching connected peer ends the scan. alerted stops a repeated
					// detection from sending another message.
					connected = true;
					if (!alerted)
					{
						Log.e("LOGGER", "Connected to Displays/Multimedia devices...");
						alerted = true;
						DebugLog.sendMessage(handler, SAFER.MIRRORING_LEAK_APPEARED, null);
					}
					return;
				}

				// Peers that are not display or multimedia devices are still checked against the
				// blacklist, but only a CONNECTED status counts.
				for (String keyword : blacklist)
				{
					if (device.deviceName.toLowerCase(Locale.ENGLISH).contains(keyword.toLowerCase(Locale.ENGLISH)))
					{
						if (device.status == WifiP2pDevice.CONNECTED)
						{
							connected = true;
							if (!alerted)
							{
								Log.e("LOGGER", "Connected to blacklist device!!!");
								alerted = true;
								DebugLog.sendMessage(handler, SAFER.MIRRORING_LEAK_APPEARED, null);
							}
							return;
						}
					}
				}
			}

			// Reached only when no peer matched, so connected is cleared. A disappearance message
			// is sent only if an appearance was reported earlier.
			connected = false;
			if (alerted)
			{
				Log.e("LOGGER", "Disconnected from blacklist device!!!");
				alerted = false;
				DebugLog.sendMessage(handler, SAFER.MIRRORING_LEAK_DISAPPEARED, null);
			}
		}
	}
}
