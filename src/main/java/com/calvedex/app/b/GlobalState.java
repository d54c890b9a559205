/*
 * Holds process-wide settings and state as mutable static fields that other classes read and write
 * directly, with no synchronization and no persistence, so every value returns to these defaults
 * when the process restarts.
 */
package com.calvedex.app.b;

import android.app.AlertDialog;

import com.calvedex.app.b.k.ShakeDetector;

import java.util.ArrayList;
import java.util.HashMap;

public class GlobalState {
	public static boolean isRunning = false;
	public static long lastEventTime = 0;
	public static long lastSaveTime = 0;
	public static long protectionEndTime = 0;
	public static boolean isPending = false;
	public static int timeIndex = 30;
	public static int funcRunTime = 30;
	public static int soundIndex = 1;
	public static int sirenSound = 0;
	public static int screenWidth = 0;
	public static int sensitivity = 0;
	public static int threshold = 50;
	public static int thresholdBase = 100;
	public static int thresholdStep = 30;
	public static int shakeCount = 0;
	public static String currentUrl;
	/**
	 * Both stay null until assigned elsewhere, so readers need a null check.
	 */
	public static HashMap<String, String> itemMap = null;
	public static ArrayList<HashMap<String, String>> itemList = null;
	public static boolean isLoggedIn = false;

	public static ShakeDetector shakeDetector;
	/**
	 * GpsHelper sets this to the dialog it shows and resets it to null when either of that
	 * dialog's buttons is pressed.
	 */
	public static AlertDialog gpsDialog; // GPS 설정 안내 대화상자 참조
	public static String deepLink = "";

	/**
	 * AppLog checks this on every call, so it can be toggled at runtime.
	 */
	public static boolean logcatEnabled = false;       // logcat 출력 여부
	/**
	 * AppLog reads this only once, when it first loads, to decide whether to open its log file;
	 * later changes do not create it.
	 */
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
	public static String runState = "0";
	public static String userAgree = "0";
	public static int screenEventCount = 0;

	public static boolean guardian1Save = false;
	public static boolean guardian2Save = false;
	public static boolean guardian3Save = false;

	public static String guardian1Name = "";
	public static String guardian2Name = "";
	public static String guardian3Name = "";
	public static String guardian1TelNo = "";
	public static String guardian2TelNo = "";
	public static String guardian3TelNo = "";
	public static int networkType = 0;
	public static String statusMessage = "";
	public static double ratio = 0;
}
