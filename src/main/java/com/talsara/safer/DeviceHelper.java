/*
 * Two static API-level checks. isSecureFlagSupported also decides whether ScreenCaptureKeyMonitor
 * sets FLAG_SECURE and whether DeviceCapabilities asks for a refresh.
 */
package com.talsara.safer;

import android.os.Build;

/**
 * Platform rules for the capture and Wi-Fi monitors, read from Build.
 */
class DeviceHelper {

	/**
	 * From JELLY_BEAN on, FLAG_SECURE keeps the window out of screenshots; older levels rely on
	 * ScreenCaptureKeyMonitor replacing the saved file.
	 */
	static boolean isSecureFlagSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * From API 29 (Q) on, apps can no longer switch Wi-Fi off.
	 */
	static boolean isWifiControlRestricted() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}
}
