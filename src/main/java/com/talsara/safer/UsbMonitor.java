/*
 * Tracks whether the device is plugged into USB by listening to battery-change broadcasts. It
 * stores the result as a SAFER USB status code and forwards each value to the handler given at
 * registration. register must succeed, with a non-null context and handler, before any events
 * arrive, and unregister detaches the receiver and clears both references. getUsbStatus and
 * isConnected only read the last stored status.
 */
package com.talsara.safer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

class UsbMonitor extends BroadcastReceiver {
	private Context 	context 	= null;
	private Handler 	handler 	= null;
	private boolean 	pluggedIn 	= false;
	// 1011: connected, 1012: disconnected
	private int 		usbStatus 	= SAFER.USB_LEAK_DISAPPEARED;
	private boolean 	registered  = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		// 이핸들러로 넘기자

		DebugLog.debug("receive usb broadcast");
		if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			// EXTRA_PLUGGED gives 0 for unplugged, 1 for an AC charger and 2 for USB. Any other
			// value matches no case and leaves pluggedIn as the previous broadcast set it.
			int usbState = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);// usb 상태값을 받아온다
			switch (usbState) {
			case 0:// 연결 해제
				pluggedIn = false;
				break;
			case 1:// ac 충전기로 충전
				pluggedIn = false;
				break;
			case 2:// usb로 충전
				pluggedIn = true;
				break;
			}
			if(pluggedIn) {
				DebugLog.debug("receive usb status : connected");
				usbStatus = SAFER.USB_LEAK_APPEARED;
			} else {
				DebugLog.debug("receive usb status : disconnected");
				usbStatus = SAFER.USB_LEAK_DISAPPEARED;
			}
			// Sent on every battery broadcast, even when the status has not changed since the last
			// one.
			DebugLog.sendMessage(handler, usbStatus, null);
		}
	};

	void unregister() {
		try {
			context.unregisterReceiver(this);
			context = null;
			handler = null;
			registered = false;
		} catch(IllegalArgumentException e) {
			DebugLog.error("IllegalArgumentException:" + e.getMessage());
			DebugLog.writeLog(context.getPackageName(), "MonitorUsb:close IllegalArgumentException:" + e.getMessage());
		}
	}

	boolean register(Context context, Handler handler) {
		if(context == null || handler == null) {
			return false;
		}
		// Registering again with the same context is a no-op success. A different context while
		// registered falls through to return false.
		if(this.context == context) {
			return true;
		}
		if(!registered) {
			this.context 	= context;
			this.handler 	= handler;
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			filter.setPriority(1000);
			// For this sticky action the call returns the last battery broadcast, and null is only
			// logged.
			Intent result = this.context.registerReceiver(this, filter);

			if(result == null)
				DebugLog.writeLog(this.context.getPackageName(), "Not Sticky Intent");
			registered = true;
			return true;
		}
		return false;
	}

	int getUsbStatus() {
		switch(usbStatus) {
		case SAFER.USB_LEAK_APPEARED:
			DebugLog.debug("get usb status : connected");
			break;
		case SAFER.USB_LEAK_DISAPPEARED:
			DebugLog.debug("get usb status : disconnected");
			break;
		default:
			DebugLog.debug("get usb status : unknown");
			break;
		}

		// The stored code survives unregister, unlike the answer from isConnected.
		return usbStatus;
	}

	boolean isConnected() {
		// After unregister this returns false whatever the last status was.
		return (registered && usbStatus == SAFER.USB_LEAK_APPEARED);
	}

	boolean isRegistered() {
		return registered;
	}
}
