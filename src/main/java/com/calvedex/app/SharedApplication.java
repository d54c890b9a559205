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

/**
 * Installs the crash handler and loads stored preferences into GlobalState when the process
 * starts.
 */
public class SharedApplication extends Application {
	
	private static final String TAG = SharedApplication.class.getSimpleName();

	private Thread.UncaughtExceptionHandler defaultHandler;
	private static SharedApplication instance;
	public static PrefsStore prefs;
	public String note = "";
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static synchronized SharedApplication getInstance() {
		AppLog.logError(TAG, "####-------> SharedApplication: getInstance");
		return instance;
	}
	
	private void init() {
		loadSettings();
	}

	public void loadSettings() {
		// Each call replaces prefs, itemList and itemMap. References other code took earlier keep
		// pointing at the old objects.
		prefs = new PrefsStore(this, "sexoffender_pref");
		
		GlobalState.itemList = new ArrayList<>(3);
		GlobalState.itemMap = new HashMap<>();
		
		// Any exception stops loading partway. Fields assigned before it keep their new values;
		// later ones keep whatever they held.
		try	{
			GlobalState.totalScore = prefs.getString("sexoffender_pref_run_state");
			if (TextUtils.isEmpty(GlobalState.totalScore)) {
				GlobalState.totalScore = "0";
			}
			GlobalState.lastScore = prefs.getString("sexoffender_pref_user_agree");
			if (TextUtils.isEmpty(GlobalState.lastScore)) {
				GlobalState.lastScore = "0";
			}
			GlobalState.soundEnabled = prefs.getBoolean("sexoffender_pref_guardian_1_save");
			GlobalState.notifyEnabled = prefs.getBoolean("sexoffender_pref_guardian_2_save");
			GlobalState.locationEnabled = prefs.getBoolean("sexoffender_pref_guardian_3_save");		
			
			GlobalState.authToken = prefs.getString("sexoffender_pref_guardian_1_name");
			GlobalState.nickname = prefs.getString("sexoffender_pref_guardian_2_name");
			GlobalState.shareText = prefs.getString("sexoffender_pref_guardian_3_name");	
			
			GlobalState.shareUrl = prefs.getString("sexoffender_pref_guardian_1_tel_no");
			GlobalState.imageUrl = prefs.getString("sexoffender_pref_guardian_2_tel_no");
			GlobalState.phoneNumber = prefs.getString("sexoffender_pref_guardian_3_tel_no");
			
			// Defaults are written into the first name and number slot only when all three
			// name/number pairs are empty. This also turns soundEnabled on.
			if (TextUtils.isEmpty(GlobalState.authToken) && TextUtils.isEmpty(GlobalState.shareUrl)) {
				if (TextUtils.isEmpty(GlobalState.nickname) && TextUtils.isEmpty(GlobalState.imageUrl)) {
					if (TextUtils.isEmpty(GlobalState.shareText) && TextUtils.isEmpty(GlobalState.phoneNumber)) {
						GlobalState.soundEnabled = true;
						GlobalState.authToken = "긴급구조요청";
						GlobalState.shareUrl = "112";
						GlobalState.networkType = 1;
						AppLog.logDebug(TAG, "####-------> SharedApplication: " + "긴급구조요청" + " 112 초기화");
					}
				}				
			}			
			
			// Both fields receive the same stored value.
			GlobalState.timeoutSeconds = GlobalState.retryIntervalSeconds = prefs.getInt("sexoffender_pref_func_run_time");
			// 사이렌1, 사이렌2, 사이렌3
			GlobalState.pageIndex = prefs.getInt("sexoffender_pref_siren_sound");
						
			// Stored values 0 and 1 both select siren1 and normalise the index to 1. Values
			// outside 0-3 leave selectedItem unchanged and keep the stored index.
			switch (GlobalState.pageIndex){
				case 0: //"사이렌1"
				case 1: //"사이렌1"
					GlobalState.selectedItem = R.raw.siren1;
					GlobalState.pageIndex = 1;
					break;
				case 2: //"사이렌2"
					GlobalState.selectedItem = R.raw.siren2;
					GlobalState.pageIndex = 2;
					break;
				case 3: //"사이렌3"
					GlobalState.selectedItem = R.raw.siren3;
					GlobalState.pageIndex = 3;
					break;
			}
			if(GlobalState.pageIndex == 0){
				GlobalState.pageIndex = 1;
			}			
			GlobalState.screenHeight = prefs.getInt("sexoffender_pref_shake_threshold");			
			// maxListSize and screenWidth both become maxHistorySize + refreshIntervalSec *
			// screenHeight, e.g. 10 + 2 * 5 = 20.
			GlobalState.screenWidth = GlobalState.maxListSize = GlobalState.maxHistorySize + GlobalState.refreshIntervalSec * GlobalState.screenHeight;

				AppLog.logDebug(TAG, "####-------> SharedApplication: Constant.guardian_1_name = " + GlobalState.authToken);
				AppLog.logDebug(TAG, "####-------> SharedApplication: Constant.guardian_1_tel_no = " + GlobalState.shareUrl);
				AppLog.logDebug(TAG, "####-------> SharedApplication: Constant.guardian_2_name = " + GlobalState.nickname);			
				AppLog.logDebug(TAG, "####-------> SharedApplication: Constant.guardian_2_tel_no = " + GlobalState.imageUrl);
				AppLog.logDebug(TAG, "####-------> SharedApplication: Constant.guardian_3_name = " + GlobalState.shareText);
				AppLog.logDebug(TAG, "####-------> SharedApplication: Constant.guardian_3_tel_no = " + GlobalState.phoneNumber);			
				AppLog.logDebug(TAG, "####-------> SharedApplication: Constant.timeIndex = " + GlobalState.timeoutSeconds);
				AppLog.logDebug(TAG, "####-------> SharedApplication: Constant.soundIndex = " + GlobalState.pageIndex);
				AppLog.logDebug(TAG, "####-------> SharedApplication: Constant.sensitivity = " + GlobalState.screenHeight);
				AppLog.logDebug(TAG, "####-------> SharedApplication: Constant.shake_threshold = " + GlobalState.maxListSize);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	public void onCreate() {
		// The previous default handler is captured before being replaced so that CrashHandler can
		// pass non-main-thread crashes on to it.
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
	
	public class CrashHandler implements Thread.UncaughtExceptionHandler {
		private Thread.UncaughtExceptionHandler defaultHandler;

		public CrashHandler(Context pContext, ContentResolver contentResolver,	Thread.UncaughtExceptionHandler handler) {
			defaultHandler = handler;
		}

		@Override
		public void uncaughtException(Thread t, Throwable e) {        
			StringWriter stackTrace = new StringWriter();
			PrintWriter writer = new PrintWriter(stackTrace);
			e.printStackTrace(writer);
			String stacktrace = stackTrace.toString();
			writer.close();
			AppLog.logError(TAG, "####-------> SharedApplication: " + "uncaughtException: stacktrace : " + stacktrace);
			
			// A crash on the main thread kills the process here, so the previous handler sees only
			// crashes from other threads.
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(10);
			}
			defaultHandler.uncaughtException(t, e);
		}
	}		
}
