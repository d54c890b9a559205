/*
 * Gives package code an isEmulator call that returns DebugLog.isEmulator().
 */
package com.talsara.safer;

class StatusProxy {

	static boolean isEmulator() {
		return DebugLog.isEmulator();
	}
}
