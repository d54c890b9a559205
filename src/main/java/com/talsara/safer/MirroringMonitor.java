/*
 * Tracks whether an external display is connected by listening for HDMI, TV-out and vendor display
 * broadcasts. On devices flagged by DeviceCapabilities.isMirroringByCharging, it also listens for
 * USB charging. onReceive turns each broadcast it handles into MIRRORING_LEAK_APPEARED or
 * MIRRORING_LEAK_DISAPPEARED, stores that in state, and sends the same code to the handler given
 * to register. getStatus and isMirroring only read the cached state. unregister relies on the
 * context stored by a successful register.
 */
package com.talsara.safer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;

class MirroringMonitor extends BroadcastReceiver {
	private static final String HDMI_EXTRA = "hdmi";
	private static final String HDMI_PLUG_ACTION = "android.intent.action.HDMI_PLUG";
	private static final String HDMI_PLUGGED_ACTION = "android.intent.action.HDMI_PLUGGED";
	private static final String MOTOROLA_DISPLAY_ACTION = "com.motorola.intent.action.externaldisplaystate"; //to check on Motorola device.
	private static final String TVOUT_PLUG_ACTION = "android.intent.action.TVOUT_PLUG";
	
	private Context context = null;
	private Handler handler = null;

	/**
	 * Last USB-charging state seen, so that only a change between charging by USB and not sends a
	 * message.
	 */
	private boolean batteryPlugged = false;
	
	/**
	 * Starts as disconnected, so getStatus reports no mirroring until a broadcast says otherwise.
	 */
	private	int	state = SAFER.MIRRORING_LEAK_DISAPPEARED;
	private	boolean	registered = false;
	
	MirroringMonitor() {
		registered = false;
	}

	void unregister() {
		try {
			context.unregisterReceiver(this);
			context = null;
			handler = null;
			registered = false;
		} catch (IllegalArgumentException iae) {
			DebugLog.error("IllegalArgumentException:" + iae.getMessage());
			DebugLog.writeLog(context.getPackageName(), "MonitorMIRRORING:close IllegalArgumentException:" + iae.getMessage());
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

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(HDMI_PLUG_ACTION);
		intentFilter.addAction(HDMI_PLUGGED_ACTION);
		intentFilter.addAction(MOTOROLA_DISPLAY_ACTION);
		intentFilter.addAction("com.lge.bridge.HDMI_STATUS");
		intentFilter.addAction(TVOUT_PLUG_ACTION);
		if (DeviceCapabilities.isMirroringByCharging()) {
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		}
		
		// Only a null result, meaning no matching sticky broadcast, is logged; the returned intent
		// is not otherwise used.
		if(context.registerReceiver(this, intentFilter) == null){
			DebugLog.writeLog(context.getPackageName(), "Not Sticky intent");
		}
		
		registered = true;
		
		return true;
	}
	
	int getStatus() {
		switch (state) {
			case SAFER.MIRRORING_LEAK_APPEARED:
				DebugLog.debug("get MIRRORING status : connected");
				break;
			case SAFER.MIRRORING_LEAK_DISAPPEARED:
				DebugLog.debug("get MIRRORING status : disconnected");
				break;
			default:
				DebugLog.debug("get MIRRORING status : default");
				break;
		}
		return state;
	}
	
	/**
	 * Goes through getStatus, so each call also writes a debug line.
	 */
	boolean isMirroring() {	
		if (registered == true && getStatus() == SAFER.MIRRORING_LEAK_APPEARED)
			return true;
		return false;
	}

	boolean isRegistered() {
		return registered;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		int externalSource = 0;
		Bundle data = null;
		
		if (intent != null)
			data = intent.getExtras();
		// The display state is an int extra "hdmi" where 1 means connected. Any other value,
		// including the default 0 for a missing key, counts as disconnected.
		if(action.equals(MOTOROLA_DISPLAY_ACTION)) {
			if (data != null)
			{	//intent includes extra data
				externalSource = data.getInt("hdmi");
				if (1 == externalSource) {
					state = SAFER.MIRRORING_LEAK_APPEARED;
					DebugLog.debug("recevie hdmi status : connected");
					
					DebugLog.sendMessage(handler, SAFER.MIRRORING_LEAK_APPEARED, null);
				}
				else {
					state = SAFER.MIRRORING_LEAK_DISAPPEARED;
					DebugLog.debug("recevie hdmi status : disconnected");
					
					DebugLog.sendMessage(handler, SAFER.MIRRORING_LEAK_DISAPPEARED, null);
				}
				// The HDCP value is only logged.
				int extraHdcp = data.getInt("EXTRA_HDCP");
				DebugLog.debug("hdcp : " + extraHdcp);
			}
		}
		if(action.equals(HDMI_PLUG_ACTION)) {
			// A missing "state" extra reads as -1 and so reports disconnected.
			externalSource = intent.getIntExtra("state", -1);
			if (1 == externalSource) {
				state = SAFER.MIRRORING_LEAK_APPEARED;
				DebugLog.debug("recevie hdmi status : connected");
				
				DebugLog.sendMessage(handler, SAFER.MIRRORING_LEAK_APPEARED, null);
			}
			else {
				state = SAFER.MIRRORING_LEAK_DISAPPEARED;
				DebugLog.debug("recevie hdmi status : disconnected");
				
				
				DebugLog.sendMessage(handler, SAFER.MIRRORING_LEAK_DISAPPEARED, null);
			}
		}
		if(action.equals(HDMI_PLUGGED_ACTION)) {
			// Here "state" is a boolean read from the extras bundle; if absent it reads false,
			// which reports disconnected.
			boolean plugged = data.getBoolean("state");
			if (plugged) {
				state = SAFER.MIRRORING_LEAK_APPEARED;
				DebugLog.debug("recevie hdmi status : connected");
				
				DebugLog.sendMessage(handler, SAFER.MIRRORING_LEAK_APPEARED, null);
			}
			else {
				state = SAFER.MIRRORING_LEAK_DISAPPEARED;
				DebugLog.debug("recevie hdmi status : disconnected");
				
				DebugLog.sendMessage(handler, SAFER.MIRRORING_LEAK_DISAPPEARED, null);
			}
		}
		if(action.equals("com.lge.bridge.MIRRORING_STATUS")) {
			// A status of 1 means connected; any other value, including 0 for a missing key, means
			// disconnected.
			externalSource = data.getInt("status");
			if (1 == externalSource) {
				state = SAFER.MIRRORING_LEAK_APPEARED;
				DebugLog.debug("recevie hdmi status : connected");
				DebugLog.sendMessage(handler, SAFER.MIRRORING_LEAK_APPEARED, null);

			}
			else {
				state = SAFER.MIRRORING_LEAK_DISAPPEARED;
				DebugLog.debug("recevie hdmi status : disconnected");
				
				DebugLog.sendMessage(handler, SAFER.MIRRORING_LEAK_DISAPPEARED, null);
			}
		}
		// on devices that need it, USB charging is taken as a mirroring connection
		if (DeviceCapabilities.isMirroringByCharging() && (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))) {
			// USB charging sets batteryPlugged, while AC or 0 (unplugged) clears it. Any other
			// plug type, such as wireless, keeps the previous value. Example: USB then AC gives
			// old true and new false, so DISAPPEARED is sent once; repeated USB broadcasts send
			// nothing.
			boolean oldPluggedState = batteryPlugged;
			int batteryPlugState = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			if (BatteryManager.BATTERY_PLUGGED_USB == batteryPlugState) {
				batteryPlugged = true;
			}
			else if (BatteryManager.BATTERY_PLUGGED_AC == batteryPlugState) {
				batteryPlugged = false;
			}
			else if (0 == batteryPlugState) {
				batteryPlugged = false;
			}
			
			if (oldPluggedState != batteryPlugged) {
				if (true == batteryPlugged) {
					state = SAFER.MIRRORING_LEAK_APPEARED;
					DebugLog.debug("receive MIRRORING status : connected");
					DebugLog.sendMessage(handler, SAFER.MIRRORING_LEAK_APPEARED, null);
				}
				else {
					state = SAFER.MIRRORING_LEAK_DISAPPEARED;
					DebugLog.debug("receive MIRRORING status : disconnected");
					
					DebugLog.sendMessage(handler, SAFER.MIRRORING_LEAK_DISAPPEARED, null);
				}
			}
		}
	}
}
