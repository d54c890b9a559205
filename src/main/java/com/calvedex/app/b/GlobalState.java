package com.calvedex.app.b;

import android.app.AlertDialog;

import com.calvedex.app.b.k.ShakeDetector;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide plain statics with no synchronization; every value returns to these defaults
 * whenever the process restarts.
 */
public class GlobalState {
	public static boolean isRunning = false;
	public static long lastEventTime = 0;
	public static long lastSaveTime = 0;
	public static long lastPollTime = 0;
	public static boolean isPending = false;
	public static int timeoutSeconds = 30;
	public static int retryIntervalSeconds = 30;
	public static int pageIndex = 1;
	public static int selectedItem = 0;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int maxListSize = 50;
	public static int maxHistorySize = 100;
	public static int refreshIntervalSec = 30;
	public static int shakeCount = 0;
	public static String currentUrl;
	public static HashMap<String, String> itemMap = null;
	public static ArrayList<HashMap<String, String>> itemList = null;
	public static boolean isLoggedIn = false;

	public static ShakeDetector shakeDetector;
	/**
	 * Assigned in GpsHelper.showGpsSettingsDialog and reset to null by either of that dialog's
	 * buttons.
	 */
	public static AlertDialog gpsDialog; // GPS 설정 안내 대화상자 참조
	public static String deviceId = "";

	/**
	 * AppLog's static initializer reads fileLogEnabled. It must already be true when AppLog is
	 * first used, or no file logger is ever created.
	 */
	public static boolean logcatEnabled = false;       // logcat 출력 여부
	public static boolean fileLogEnabled = false;      // 파일 로그 저장 여부
	public static boolean debugMode = false;
	public static boolean gpsCheckEnabled = true;
	
	public static boolean vibrateEnabled = false;
	public static double shakeThreshold = 0;
	public static int shakeSensitivity = 0;
	public static long lastShakeMillis = 0;
	public static long lastCheckMillis = 0;
	public static long startMillis = 0;
	
	public static String userName = "";
	public static String totalScore = "0";
	public static String lastScore = "0";
	public static int badgeCount = 0;

	public static boolean soundEnabled = false;
	public static boolean notifyEnabled = false;
	public static boolean locationEnabled = false;

	public static String authToken = "";
	public static String nickname = "";
	public static String shareText = "";
	public static String shareUrl = "";
	public static String imageUrl = "";
	public static String phoneNumber = "";
	public static int networkType = 0;
	public static String statusMessage = "";
	public static double ratio = 0;
}
