/*
 * Watches the Bluetooth adapter's on/off state through a broadcast receiver and tries to turn
 * Bluetooth off whenever it finds it on, reporting each outcome to a Handler. register stores the
 * context and handler, reads the current state, and subscribes to state-change broadcasts.
 * onReceive then updates the cached state and repeats the disable attempt on each switch to on.
 * safeState links the two paths: a failed disable sets it false, so a later switch to off is
 * reported as the leak disappearing. unregister relies on the context stored by a successful
 * register.
 */
package com.talsara.safer;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

class BluetoothMonitor extends BroadcastReceiver {
	private Context context = null;
	private Handler handler = null;

	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Last adapter state seen, one of the BluetoothAdapter STATE_ constants; getStatus and
	 * isBluetoothOn read it.
	 */
	private	int	state;
	// whether the last attempt to disable Bluetooth succeeded
	private boolean safeState = true;
	private	boolean	registered = false;
	
	BluetoothMonitor() {
	}
	
	/**
	 * The stored context and handler are cleared only after the system accepts the unregistration;
	 * on IllegalArgumentException they stay set and the error is logged.
	 */
	void unregister() {
		try {
			context.unregisterReceiver(this);
			context = null;
			handler = null;
			registered = false;			
		} catch (IllegalArgumentException iae) {
			DebugLog.error("IllegalArgumentException:" + iae.getMessage());
			DebugLog.writeLog(context.getPackageName(), "MonitorBluetooth:close IllegalArgumentException:" + iae.getMessage());
		}
	}
	
	boolean register(Context p_context, Handler p_Handler) {
		if ((p_context == null) || (p_Handler == null)) {
			return false;
		}
		// Registering again with the same context reports success and does nothing; a different
		// context while already registered is refused.
		if (context == p_context) {
			return true;
		}
		if (registered)
			return false;
		
		context = p_context;
		handler = p_Handler;
		
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth has no adapter; it counts as off.
		state = bluetoothAdapter != null ? bluetoothAdapter.getState() : BluetoothAdapter.STATE_OFF;
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		
		// registerReceiver returns null when no sticky broadcast matches. In that case the state
		// read above is acted on at once: if Bluetooth is already on, a disable is attempted and
		// its outcome reported, without waiting for the next broadcast.
		if (context.registerReceiver(this, intentFilter) == null) {
			if (state == BluetoothAdapter.STATE_ON) {
				if (disableBluetooth() == 1) {
					DebugLog.sendMessage(handler, SAFER.BLUETOOTH_DEACTIVATED, null);
					safeState = true;
				} else {
					DebugLog.sendMessage(handler, SAFER.BLUETOOTH_LEAK_APPEARED, null);
					safeState = false;
				}
			}
		}
		
		registered = true;
		
		return true;
	}
	
	/**
	 * Returns the last state seen by register or onReceive, not a fresh adapter query.
	 */
	int getStatus() {
		switch (state) {
			case BluetoothAdapter.STATE_OFF:
				DebugLog.debug("get bluetooth status : STATE_OFF");
				break;
			case BluetoothAdapter.STATE_ON:
				DebugLog.debug("get bluetooth status : STATE_ON");
				break;
			default:
				DebugLog.debug("get bluetooth status : unknown");
				break;
		}
		return state;
	}
	
	/**
	 * False until register has registered the receiver, whatever the adapter state.
	 */
	boolean isBluetoothOn() {
		if (registered == true && state == BluetoothAdapter.STATE_ON)
			return true;
		return false;
	}
	
	boolean isRegistered() {
		return registered;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// The state is re-read from the adapter rather than taken from the intent extras, so
			// it reflects the adapter when the broadcast is handled.
			state = bluetoothAdapter.getState();
			switch (state) {
				case BluetoothAdapter.STATE_OFF:
					DebugLog.debug("received bluetooth status : STATE_OFF");
					// BLUETOOTH_LEAK_DISAPPEARED is sent only when the last disable attempt
					// failed, so an off that follows a successful disable sends no message.
					if (!safeState) {
						DebugLog.sendMessage(handler, SAFER.BLUETOOTH_LEAK_DISAPPEARED, null);
					}
					break;
				case BluetoothAdapter.STATE_ON:
					DebugLog.debug("received bluetooth status : STATE_ON");
					// Each switch to on triggers another disable; its result sets safeState for
					// the next switch to off.
					if (disableBluetooth() == 1) {
						DebugLog.sendMessage(handler, SAFER.BLUETOOTH_DEACTIVATED, null);
						safeState = true;
					} else {
						DebugLog.sendMessage(handler, SAFER.BLUETOOTH_LEAK_APPEARED, null);
						safeState = false;
					}
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					DebugLog.debug("received bluetooth status : STATE_TURNING_OFF");
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					DebugLog.debug("received bluetooth status : STATE_TURNING_ON");
					break;
				default:
					DebugLog.debug("received bluetooth status : unknown");
					break;
			}
		}
	}
	
	/**
	 * Returns 1 when disable() accepted the request and 0 when it refused. It returns -1 when
	 * disable() threw, for example a SecurityException. Callers treat anything but 1 as failure,
	 * and the finally block logs the message that matches the code.
	 */
	private int disableBluetooth() {
		String logMsg = "Bluetooth_Disabling: Error";
		int resultCode = -1;
		try {
			resultCode = bluetoothAdapter.disable() ? 1 : 0;
			
			if (resultCode == 0) {
				logMsg = "Bluetooth_Disabling: Failed";
			} else if (resultCode == 1) {
				logMsg = "Bluetooth_Disabling: Succeed";
			} 
		} catch (SecurityException se) {
			DebugLog.error("SECURITY_EXCEPTION: " + se.getMessage());
			
			DebugLog.writeLog(context.getPackageName(), "MonitorBluetooth:disableBluetooth SecurityException: " + se.getMessage());
		} catch (Exception e) {
			DebugLog.error("Exception: " + e.getMessage());
			DebugLog.writeLog(context.getPackageName(), "MonitorBluetooth:disableBluetooth Exception: " + e.getMessage());
		} finally {
			DebugLog.debug(logMsg);
		}
		
		return resultCode;
	}
}
