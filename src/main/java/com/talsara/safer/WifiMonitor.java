/*
 * Watches Wi-Fi network state and, when the device connects to a network whose SSID is not in the
 * trusted list, tries to turn Wi-Fi off. It reports the outcome to a handler as SAFER codes.
 * register stores the context and handler, gets the WifiManager, seeds wifiState from the adapter
 * state, and may run the trust check right away. onReceive then updates wifiState from each
 * network-state broadcast and runs the same check on CONNECTED. wifiDisabled records the result of
 * the last disable attempt and decides whether a leak-disappeared message is due.
 */
package com.talsara.safer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.ArrayList;

class WifiMonitor extends BroadcastReceiver {
	private Context 				context 		= null;
	private Handler 				handler 		= null;
	private WifiManager 			wifiManager 	= null;
	/**
	 * Starts true so that no leak-disappeared message is sent before any disable attempt has
	 * failed.
	 */
	private boolean 				wifiDisabled 	= true;
	private NetworkInfo.State 		wifiState 		= NetworkInfo.State.UNKNOWN;
	private boolean 				registered 		= false;
	private ArrayList<String> trustedSsids;

	WifiMonitor(ArrayList<String> trustedSsids) {
		this.trustedSsids = trustedSsids;

		if(trustedSsids == null) {
			// With no list given, every known SSID is untrusted.
			this.trustedSsids = new ArrayList<String>();
		}
	}
	private boolean isCurrentSsidTrusted() {
		String currentSsid = wifiManager.getConnectionInfo().getSSID();

		// An unknown SSID, null or the platform's "<unknown ssid>", counts as trusted, so Wi-Fi
		// is left on.
		if(currentSsid == null || WifiManager.UNKNOWN_SSID.equals(currentSsid)) {
			//SSID를 알 수 없는 경우 OS 버전과 무관하게 true를 리턴한다.
			return true;
		}

		// Matched with equals against the exact string getSSID returns, so entries must use that
		// same form.
		return trustedSsids.contains(currentSsid);
	}

	/**
	 * For an untrusted SSID it sends WIFI_DEACTIVATED if setWifiEnabled(false) succeeded,
	 * otherwise WIFI_LEAK_APPEARED. For a trusted SSID it sends WIFI_LEAK_DISAPPEARED only when
	 * the last attempt failed.
	 */
	private void disableWifiIfUntrusted() {
		if(!isCurrentSsidTrusted()) {
			try {
				if(DeviceHelper.isWifiControlRestricted()) {
					// When control is restricted no call is made, and the attempt counts as
					// failed.
					wifiDisabled = false;
				} else {
					wifiDisabled = wifiManager.setWifiEnabled(false);
				}
			} catch(SecurityException e) {
				wifiDisabled = false;
				DebugLog.error("SECURITY_EXCEPTION: " + e.getMessage());
				DebugLog.writeLog(context.getPackageName(), "MonitorWifi:performDisablingWifi SecurityException:" + e.getMessage());
			} catch(Exception e) {
				wifiDisabled = false;
				DebugLog.error("EXCEPTION:" + e.getMessage());
				DebugLog.writeLog(context.getPackageName(), "MonitorWifi:performDisablingWifi EXCEPTION:" + e.getMessage());
			} finally {
				// The finally block runs after either catch too, so each untrusted check sends
				// exactly one message.
				if(wifiDisabled) {
					wifiState = NetworkInfo.State.DISCONNECTED;
					DebugLog.sendMessage(handler, SAFER.WIFI_DEACTIVATED, null);
				} else {
					DebugLog.sendMessage(handler, SAFER.WIFI_LEAK_APPEARED, null);
				}
			}
		} else if(!wifiDisabled) {
			DebugLog.sendMessage(handler, SAFER.WIFI_LEAK_DISAPPEARED, null);
		}
	}

	void unregister() {
		try {
			context.unregisterReceiver(this);
			context 	= null;
			handler		= null;
			registered 	= false;
		} catch(IllegalArgumentException e) {
			DebugLog.error("IllegalArgumentException:" + e.getMessage());
			DebugLog.writeLog(context.getPackageName(), "MonitorWifi:close IllegalArgumentException:" + e.getMessage());
		}
	}

	boolean register(Context context, Handler handler) {
		if(context == null || handler == null) {
			return false;
		}
		// Same registration rules as the USB monitor: same context returns true, a different one
		// while registered returns false.
		if(this.context == context) {
			return true;
		}

		if(!registered) {
			this.context 	= context;
			this.handler 	= handler;
			wifiManager 	= (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
			IntentFilter filter = new IntentFilter();
			// allow receiving wifi intents.
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			// initial state from the current wifi state
			int state = wifiManager.getWifiState();
			switch (state) {
			case WifiManager.WIFI_STATE_DISABLING:
				wifiState = NetworkInfo.State.DISCONNECTING;
				break;
			case WifiManager.WIFI_STATE_DISABLED:
				wifiState = NetworkInfo.State.DISCONNECTED;
				break;
			case WifiManager.WIFI_STATE_ENABLING:
				wifiState = NetworkInfo.State.CONNECTING;
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				wifiState = NetworkInfo.State.CONNECTED;
				break;
			case WifiManager.WIFI_STATE_UNKNOWN:
				wifiState = NetworkInfo.State.UNKNOWN;
				break;
			}
			Intent result = this.context.registerReceiver(this, filter);

			// Null means no earlier network-state broadcast exists, so the current network is
			// checked here if Wi-Fi is already on. Otherwise the retained broadcast reaches
			// onReceive.
			if(result == null) {
				if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
					// wifi already enabled before registration: check the current network now
					disableWifiIfUntrusted();
				}
			}

			registered = true;
			return true;
		}

		return false;
	}

	NetworkInfo.State getWifiStatus() {
		// DISCONNECTING and CONNECTING match no case and are returned without a log line.
		switch(wifiState) {
		case CONNECTED:
			DebugLog.debug("get wifi status : connected");
			break;
		case SUSPENDED:
			DebugLog.debug("get wifi status : suspended");
			break;
		case DISCONNECTED:
			DebugLog.debug("get wifi status : disconnected");
			break;
		case UNKNOWN:
			DebugLog.debug("get wifi status : unknown");
			break;
		}
		return wifiState;
	}

	/**
	 * Answers from the stored state without changing the radio. UNKNOWN counts as needing a
	 * disable, CONNECTED does only for an untrusted SSID, and any other state or an unregistered
	 * monitor gives false.
	 */
	boolean needsWifiDisable() {
		if(!registered) {
			return false;
		} else if(wifiState == NetworkInfo.State.UNKNOWN) {
			return true;
		} else if(wifiState == NetworkInfo.State.CONNECTED && !isCurrentSsidTrusted()) {
			return true;
		}

		return false;
	}

	boolean isRegistered() {
		return registered;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			NetworkInfo networkInfo = (NetworkInfo)(intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
			// Only network info of Wi-Fi type is acted on, and other types are ignored.
			switch(networkInfo.getType()) {
			case ConnectivityManager.TYPE_WIFI:
			{
				NetworkInfo.State state = networkInfo.getState();
				NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
				DebugLog.debug("Wifi State:"+state+" Detailed State:"+detailedState);
				// Stored before the branch, so getWifiStatus reflects the latest broadcast even
				// for states that are only logged.
				wifiState = state;

				switch (wifiState) {
				case DISCONNECTING:
					DebugLog.debug("receive wifi status : DISCONNECTING");
					break;
				case DISCONNECTED:
					// A false wifiDisabled means an untrusted connection was left up, so its loss
					// ends the leak.
					if(!wifiDisabled) {
						DebugLog.sendMessage(handler, SAFER.WIFI_LEAK_DISAPPEARED, null);
					}
					DebugLog.debug("receive wifi status : DISCONNECTED");
					break;
				case CONNECTING:
					DebugLog.debug("receive wifi status : CONNECTING");
					break;
				case CONNECTED:
					DebugLog.debug("receive wifi status : CONNECTED");
					disableWifiIfUntrusted();
					break;
				case SUSPENDED:
					DebugLog.debug("receive wifi status : SUSPENDED");
					break;
				case UNKNOWN:
					DebugLog.debug("receive wifi status : UNKNOWN");
					break;
				default:
					DebugLog.debug("receive wifi status : default");
					break;
				}
			}
			break;
			}
		}
	}
}
