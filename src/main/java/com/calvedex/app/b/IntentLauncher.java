/*
 * Starts the activity that handles an action string; NEW_TASK allows launching from non-activity
 * contexts.
 */
package com.calvedex.app.b;

import android.content.Context;
import android.content.Intent;

public class IntentLauncher {
	// 인텐트 액션명을 통한 가동
	 public static void startActivityWithAction(Context context, String action) {
	    Intent intent = new Intent(action);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(intent);
	}
}
