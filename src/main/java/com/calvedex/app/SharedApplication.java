/*
 * Loads saved settings into the static fields of GlobalState when the process starts, and installs
 * a process-wide uncaught-exception handler. onCreate first swaps in CrashHandler, which wraps
 * whatever default handler was already set. It then records the instance and calls init, which
 * runs loadSettings. loadSettings creates the static prefs store and replaces GlobalState's item
 * collections. It then reads the run state, the agreement flag, three guardian slots, the run
 * time, the siren choice and the shake sensitivity, filling in defaults where values are empty. An
 * exception while reading is printed and leaves every later field as it was.
 */
package com.calvedex.app;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.calvedex.app.b.AppLog;
import com.calvedex.app.b.GlobalState;
import com.calvedex.app.b.PrefsStore;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class SharedApplication extends Application {
	
	private static final String TAG = SharedApplication.class.getSimpleName();

	private Thread.UncaughtExceptionHandler defaultHandler;
	private static SharedApplication instance;
	public static PrefsStore prefs;
	public String note = "";
	
	/**
	 * Returns null until onCreate has run, because instance is assigned only there.
	 */
	public static synchronized SharedApplication getInstance() {
		AppLog.logError(TAG, "####-------> SharedApplication: getInstance");
		return instance;
	}
	
	private void init() {
		loadSettings();
	}

	/**
	 * Can be called again to reload settings; each call builds a new PrefsStore and discards
	 * whatever GlobalState.itemList and itemMap held before.
	 */
	public void loadSettings() {
		prefs = new PrefsStore(this, "sexoffender_pref");
		
		GlobalState.itemList = new ArrayList<>(3);
		GlobalState.itemMap = new HashMap<>();
		
		try	{
			// A missing or empty run state or agreement value becomes the string "0", so later
			// readers see a non-empty value unless an exception cut the load short.
			GlobalState.runState = prefs.getString("sexoffender_pref_run_state");
			if (TextUtils.isEmpty(GlobalState.runState)) {
				GlobalState.runState = "0";
			}
			GlobalState.userAgree = prefs.getString("sexoffender_pref_user_agree");
			if (TextUtils.isEmpty(GlobalState.userAgree)) {
				GlobalState.userAgree = "0";
			}
			GlobalState.guardian1Save = prefs.getBoolean("sexoffender_pref_guardian_1_save");
			GlobalState.guardian2Save = prefs.getBoolean("sexoffender_pref_guardian_2_save");
			GlobalState.guardian3Save = prefs.getBoolean("sexoffender_pref_guardian_3_save");		
			
			GlobalState.guardian1Name = prefs.getString("sexoffender_pref_guardian_1_name");
			GlobalState.guardian2Name = prefs.getString("sexoffender_pref_guardian_2_name");
			GlobalState.guardian3Name = prefs.getString("sexoffender_pref_guardian_3_name");	
			
			GlobalState.guardian1TelNo = prefs.getString("sexoffender_pref_guardian_1_tel_no");
			GlobalState.guardian2TelNo = prefs.getString("sexoffender_pref_guardian_2_tel_no");
			GlobalState.guardian3TelNo = prefs.getString("sexoffender_pref_guardian_3_tel_no");
			
			// Defaults are written into the first name and number slot only when all three
			// name/number pairs are empty. This also turns guardian1Save on.
			if (TextUtils.isEmpty(GlobalState.guardian1Name) && TextUtils.isEmpty(GlobalState.guardian1TelNo)) {
				if (TextUtils.isEmpty(GlobalState.guardian2Name) && TextUtils.isEmpty(GlobalState.guardian2TelNo)) {
					if (TextUtils.isEmpty(GlobalState.guardian3Name) && TextUtils.isEmpty(GlobalState.guardian3TelNo)) {
						// networkType is set only on this first-default path; otherwise it keeps
						// whatever value GlobalState already holds.
						GlobalState.guardian1Save = true;
						GlobalState.guardian1Name = "긴급구조요청";
						GlobalState.guardian1TelNo = "112";
						GlobalState.networkType = 1;
						AppLog.logDebug(TAG, "####-------> SharedApplication: " + "긴급구조요청" + " 112 초기화");
					}
				}				
			}			
			
			// timeIndex and funcRunTime both receive the same stored run-time value.
			GlobalState.timeIndex = GlobalState.funcRunTime = prefs.getInt("sexoffender_pref_func_run_time");
			// 사이렌1, 사이렌2, 사이렌3
			GlobalState.soundIndex = prefs.getInt("sexoffender_pref_siren_sound");
						
			// Stored values 0 and 1 both select siren1 and normalise the index to 1. Values
			// outside 0-3 leave sirenSound unchanged and keep the stored index.
			switch (GlobalState.soundIndex){
				case 0: //"사이렌1"
				case 1: //"사이렌1"
					GlobalState.sirenSound = R.raw.siren1;
					GlobalState.soundIndex = 1;
					break;
				case 2: //"사이렌2"
					GlobalState.sirenSound = R.raw.siren2;
					GlobalState.soundIndex = 2;
					break;
				case 3: //"사이렌3"
					GlobalState.sirenSound = R.raw.siren3;
					GlobalState.soundIndex = 3;
					break;
			}
			if(GlobalState.soundIndex == 0){
				GlobalState.soundIndex = 1;
			}			
			// sensitivity is stored as read, without range checking, so any stored integer feeds
			// straight into the threshold calculation below.
			GlobalState.sensitivity = prefs.getInt("sexoffender_pref_shake_threshold");			
			// threshold and screenWidth both become thresholdBase + thresholdStep * sensitivity,
			// e.g. 10 + 2 * 5 = 20.
			GlobalState.screenWidth = GlobalState.threshold = GlobalState.thresholdBase + GlobalState.thresholdStep * GlobalState.sensitivity;

				AppLog.logDebug(TAG, "####-------> SharedApplication: Constant.guardian_1_name = " + GlobalState.guardian1Name);
				AppLog.logDebug(TAG, "####-------> SharedApplication: Constant.guardian_1_tel_no = " + GlobalState.guardian1TelNo);
				AppLog.logDebug(TAG, "####-------> SharedApplication: Constant.guardian_2_name = " + GlobalState.guardian2Name);			
				AppLog.logDebug(TAG, "####-------> SharedApplication: Constant.guardian_2_tel_no = " + GlobalState.guardian2TelNo);
				AppLog.logDebug(TAG, "####-------> SharedApplication: Constant.guardian_3_name = " + GlobalState.guardian3Name);
				AppLog.logDebug(TAG, "####-------> SharedApplication: Constant.guardian_3_tel_no = " + GlobalState.guardian3TelNo);			
				AppLog.logDebug(TAG, "####-------> SharedApplication: Constant.timeIndex = " + GlobalState.timeIndex);
				AppLog.logDebug(TAG, "####-------> SharedApplication: Constant.soundIndex = " + GlobalState.soundIndex);
				AppLog.logDebug(TAG, "####-------> SharedApplication: Constant.sensitivity = " + GlobalState.sensitivity);
				AppLog.logDebug(TAG, "####-------> SharedApplication: Constant.shake_threshold = " + GlobalState.threshold);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	public void onCreate() {
		// The previous default handler is captured before it is replaced, so CrashHandler can hand
		// off to it for crashes on threads other than the main one.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getBaseContext(), getContentResolver(), defaultHandler));		
		
		super.onCreate();			
		AppLog.logError(TAG, "####-------> SharedApplication: start application");
		instance = this;
		
		init();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	/**
	 * Logs the full stack trace. On the main thread it then kills the process and exits with
	 * status 10; on any other thread it passes the exception on to the handler that was installed
	 * before it.
	 */
	public class CrashHandler implements Thread.UncaughtExceptionHandler {
		private Thread.UncaughtExceptionHandler defaultHandler;

		public CrashHandler(Context pContext, ContentResolver contentResolver,	Thread.UncaughtExceptionHandler handler) {
			defaultHandler = handler;
		}

		@Override
		public void uncaughtException(Thread t, Throwable e) {        
			// Printing into a StringWriter turns the whole trace into one string, so it can go out
			// in a single log call.
			StringWriter stackTrace = new StringWriter();
			PrintWriter writer = new PrintWriter(stackTrace);
			e.printStackTrace(writer);
			String stacktrace = stackTrace.toString();
			writer.close();
			AppLog.logError(TAG, "####-------> SharedApplication: " + "uncaughtException: stacktrace : " + stacktrace);
			
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(10);
			}
			defaultHandler.uncaughtException(t, e);
		}
	}		
}
