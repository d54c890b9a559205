/*
 * Three static checks on API level and manufacturer. needsRefresh just negates
 * DeviceHelper.isSecureFlagSupported, so both classes share the JELLY_BEAN cutoff.
 */
package com.talsara.safer;

import android.os.Build;

/**
 * Device rules SAFER consults, read from Build.
 */
class DeviceCapabilities {

	/**
	 * SAFER's monitors need ICS (API 14) or later; WifiDirectMonitor refuses anything older.
	 */
	static boolean isUnsupportedModel() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * Where FLAG_SECURE is not honoured, the screen is covered briefly on resume and redrawn.
	 */
	static boolean needsRefresh() {
		return !DeviceHelper.isSecureFlagSupported();
	}

	/**
	 * MHL adapters on older Samsung devices mirror over the USB port and show up as USB charging.
	 */
	static boolean isMirroringByCharging() {
		// Example: a Samsung device on API 19 gives true; API 21, or any other maker, gives false.
		// equalsIgnoreCase also matches "SAMSUNG".
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER)
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	}
}
