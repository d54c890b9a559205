/*
 * Runs as the app's first screen: onCreate clears GlobalState.deepLink, asks the dynamic-links
 * library to resolve the launch intent, and schedules a move to IntroActivity 200 ms later. Only
 * the success listener writes a non-empty deepLink here, so IntroActivity sees a link only if
 * resolution finishes before it reads the field. The other lifecycle methods mostly log. onDestroy
 * also clears two notification ids, and back ends the whole process.
 */
package com.calvedex.app.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import com.calvedex.app.R;
import com.calvedex.app.b.GlobalState;

/**
 * Entry screen that resets GlobalState.deepLink, fills it from an incoming link if one arrives,
 * and moves on to IntroActivity.
 */
public class LauncherActivity extends Activity {

	private final String tag = LauncherActivity.class.getSimpleName();

	/**
	 * Finishing right after startActivity drops the launcher from the back stack, so back from
	 * IntroActivity does not return here.
	 */
	private void openIntroActivity() {
		Intent intent = new Intent(this, IntroActivity.class);
		startActivity(intent);
		finish();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(tag, "####-------> LauncherActivity: onActivityResult():" + resultCode);
	}

	@Override
	public void onBackPressed() {
		// Kills this app's own process, so the finish and log calls below may not get to run.
		android.os.Process.killProcess(android.os.Process.myPid());
		finish();
		Log.i(tag, "####-------> LauncherActivity: onBackPressed()");
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.launcher_activity); 
		Log.e(tag, "####-------> LauncherActivity: onCreate(): start application");
		
		// Cleared before the lookup so that a link from an earlier launch in the same process is
		// not carried into this one.
		GlobalState.deepLink = "";

		Task<PendingDynamicLinkData> pendingDynamicLinkData = FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent());
		// Passing the activity scopes each listener to it, and the Tasks API drops activity-scoped
		// listeners once the activity stops.
		pendingDynamicLinkData.addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
			@Override
			public void onSuccess(PendingDynamicLinkData data) {
				Log.w(tag, "####--------> LauncherActivity: onCreate(): getDynamicLink:onSuccess");
				// With null data, deepLink stays the empty string set above.
				if(data != null) {
					Uri deepLink = data.getLink();
					Log.e(tag, "####--------> LauncherActivity: onCreate(): received deepLink : " + deepLink);
					GlobalState.deepLink = deepLink.toString();
				}
			}
		});

		pendingDynamicLinkData.addOnFailureListener(this, new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Log.w(tag, "####--------> LauncherActivity: onCreate(): getDynamicLink:onFailure", e);
			}
		});

		// The hand-off runs on a fixed 200 ms timer and does not wait for the listeners above. A
		// result that arrives later still updates GlobalState.deepLink after IntroActivity has
		// started.
		new Handler().postDelayed(this::openIntroActivity , 200);
	}

	protected void onDestroy() {
		super.onDestroy();
		NotificationManager mNotificationManager = (NotificationManager)this.getSystemService( Context.NOTIFICATION_SERVICE );
		// Only these two ids are cancelled; cancelling an id with nothing posted does nothing.
		mNotificationManager.cancel(12345);
		mNotificationManager.cancel(123456);

		finish();
		Log.i(tag, "####-------> LauncherActivity: onDestroy()");
	}

	public void onPause() {
		super.onPause();
		Log.i(tag, "####-------> LauncherActivity: onPause()");
	}

	public void onSaveInstanceState(Bundle outState) {
		Log.i(tag, "####-------> LauncherActivity: onSaveInstanceState()");
	}

	public void onStop() {
		super.onStop();
		Log.i(tag, "####-------> LauncherActivity: onStop()");
	}
}
