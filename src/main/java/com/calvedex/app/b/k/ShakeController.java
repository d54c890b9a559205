/*
 * Starts and stops ShakeService, first storing the force threshold, minimum interval in
 * milliseconds and listener in static fields; stop clears the listener before stopping the
 * service.
 */
package com.calvedex.app.b.k;

import android.content.Context;
import android.content.Intent;

import com.calvedex.app.service.ShakeService;

public class ShakeController {
    /**
     * Defaults until start overwrites them.
     */
    public static int threshold = 800;
    public static int minInterval = 600;

    public static ShakeListener listener;

    public static void start(Context ctx, int threshold, int intervalMs, ShakeListener listenerParam) {
    	ShakeController.threshold = threshold;
    	ShakeController.minInterval = intervalMs;
    	ShakeController.listener = listenerParam;
    	
    	Intent i = new Intent(ctx, ShakeService.class);
        ctx.startService(i);
    }

    public static void stop(Context ctx) {
        ShakeController.listener = null;
        ctx.stopService(new Intent(ctx, ShakeService.class));
    }
}
