/*
 * Looks for screen-capture or emulator software by matching running services and tasks against
 * three lists. Package names come from the private file MCS_config; service class names come from
 * the bundled asset config.json. The constructor loads the lists. register runs performCheck once
 * with reporting on and then marks the monitor started, after which hasViolation repeats the same
 * checks without messages. Each check catches its own exceptions, so a failed system query counts
 * as no match.
 */
package com.talsara.safer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Handler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ScreenCaptureMonitor {
	private Context context = null;
	private Handler handler = null;
	private ArrayList<String> appBlacklist = null;
	private ArrayList<String> serviceBlacklist = null;
	private ArrayList<String> emulatorBlacklist = null;
	/**
	 * Holds the outcome of the last performCheck, one of the SCREENCAPTUREAPP_ codes.
	 */
	private int resultCode = SAFER.SCREENCAPTUREAPP_LEAK_APPEARED;
	
	private boolean started = false;
	/**
	 * Packages found by the last checkBlacklistedApps, keyed by package name with the app label as
	 * value. performCheck sends this map and then sets it to null.
	 */
	private HashMap<String, String> foundApps = null;


	ScreenCaptureMonitor(Context p_Context) {
		context = p_Context;
		appBlacklist = new ArrayList<String>();
		serviceBlacklist = new ArrayList<String>();
		emulatorBlacklist = new ArrayList<String>();
		// The lists are loaded only here; nothing else in this class fills them again.
		loadAppBlacklist();
		loadServiceBlacklist(context);
		loadEmulatorBlacklist(context);
	}	

	private String getAppName(String packageName)
	{
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			DebugLog.error("getAppName:NameNotFoundException: " + e.getMessage());
			DebugLog.writeLog(context.getPackageName(), "MonitorScreenCaptureApp:getAppName NameNotFoundException: " + e.getMessage());
		}
		// A package that cannot be found is reported under the name "(unknown)" instead of failing
		// the check.
		return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
	}

	private boolean loadEmulatorBlacklist(Context c) {
		try {
			AssetManager.AssetInputStream ais = (AssetManager.AssetInputStream) context.getResources().getAssets().open("config.json");
			int size = ais.available();
			DebugLog.debug("config size : " + size);
			// The buffer is sized by available() and filled by a single read.
			byte[] buffer = new byte[size];
			ais.read(buffer);
			ais.close();
			String text = new String(buffer);
			DebugLog.debug("text : " + text);
			
			JSONObject jsonObject = new JSONObject(text);
			// A missing or malformed "determined_blacklist_emulator" array is caught here and
			// leaves the list empty. An unreadable or unparsable config.json is handled by the
			// outer catches.
			try {
				JSONArray jsonArray = jsonObject.getJSONArray("determined_blacklist_emulator");
				int length = jsonArray.length();
				
				if (length > 0) {
					for (int i = 0; i < length; i++) {
						DebugLog.debug("emulator blacklist(asset): " + jsonArray.getString(i));
						emulatorBlacklist.add(jsonArray.getString(i));
					}
				}
			} catch (Exception e) {
				DebugLog.error("Exception emulator blacklist checking");
			}
		} catch (IOException e) {
			DebugLog.error("SAFER:init:IOException" + e.getMessage());
			DebugLog.writeLog(context.getPackageName(), "SAFER:init IOException: " + e.getMessage());
			return false;
		} catch (JSONException e) {
			DebugLog.error("SAFER:init:JSONException" + e.getMessage());
			DebugLog.writeLog(context.getPackageName(), "SAFER:init JSONException: " + e.getMessage());
			return false;
		}
		
		return false;
	}
	
	private boolean loadServiceBlacklist(Context c) {
		try {
			AssetManager.AssetInputStream ais = (AssetManager.AssetInputStream) context.getResources().getAssets().open("config.json");
			int size = ais.available();
			DebugLog.debug("config size : " + size);
			byte[] buffer = new byte[size];
			ais.read(buffer);
			ais.close();
			String text = new String(buffer);
			DebugLog.debug("text : " + text);
			
			JSONObject jsonObject = new JSONObject(text);
			// A missing or malformed "determined_blacklist_service" array is caught here and
			// leaves the list empty, as in the emulator loader.
			try {
				JSONArray jsonArray = jsonObject.getJSONArray("determined_blacklist_service");
				int length = jsonArray.length();
				
				if (length > 0) {
					for (int i = 0; i < length; i++) {
						DebugLog.debug("Service blacklist(asset): " + jsonArray.getString(i));
						serviceBlacklist.add(jsonArray.getString(i));
					}
				}
			} catch (Exception e) {
				DebugLog.error("Exception Service blacklist checking");
			}
		} catch (IOException e) {
			DebugLog.error("SAFER:init:IOException" + e.getMessage());
			DebugLog.writeLog(context.getPackageName(), "SAFER:init IOException: " + e.getMessage());
			return false;
		} catch (JSONException e) {
			DebugLog.error("SAFER:init:JSONException" + e.getMessage());
			DebugLog.writeLog(context.getPackageName(), "SAFER:init JSONException: " + e.getMessage());
			return false;
		}
		
		return false;
	}
	
	/**
	 * Compares the class name of each running service with emulatorBlacklist and stops at the
	 * first match, so the map holds at most one entry. It is sent as MONITERING_EMULATOR_LEAK only
	 * when doReport is set and something matched.
	 */
	private boolean checkEmulatorServices(boolean doReport) {
		HashMap<String, String> foundAppsTemp = new HashMap<String, String>();
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			
			if (emulatorBlacklist != null) {
				List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
				for (ActivityManager.RunningServiceInfo info : serviceList) {
					if (emulatorBlacklist.contains(info.service.getClassName())) {
						String appName = this.getAppName(info.service.getPackageName());
						
						foundAppsTemp.put(info.service.getPackageName(), appName);
						// only the first match is recorded
						break;
					}
				}
			}
			
			if (doReport) {
				if (foundAppsTemp.isEmpty() != true ) {
					DebugLog.sendMessage(handler, SAFER.MONITERING_EMULATOR_LEAK, foundAppsTemp);
				}
			}
		} catch (Exception e) {
			DebugLog.error(e.getMessage());
		}
		
		return !foundAppsTemp.isEmpty();
	}
	
	private boolean checkBlacklistedApps(boolean doReport) {
		// A fresh map on each call, so matches from an earlier check never carry over;
		// performCheck sends this map itself.
		foundApps = new HashMap<String, String>();
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Up to 200 services and 200 tasks are examined. A package found in both appears once,
			// since the map is keyed by package name.
			List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(200);

			for (ActivityManager.RunningServiceInfo info : serviceList) {
				// For services the owning package is compared with appBlacklist, as the package of
				// the top activity is for tasks below.
				String packageName = info.service.getPackageName();
				DebugLog.debug("RunningService  : " + packageName);
				
				if(appBlacklist.contains(packageName))
				{
					String appName = this.getAppName(packageName);
					foundApps.put(packageName, appName);
				}
			}

			// For tasks, only the package of the top activity is compared.
			List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(200);
			for (ActivityManager.RunningTaskInfo runTask : taskList) {
				String packageName = runTask.topActivity.getPackageName();
				DebugLog.debug("RunningTasks  : " + packageName);
				
				if(appBlacklist.contains(packageName))
				{
					foundApps.put(packageName, this.getAppName(packageName));
				}
			}
		} 
		catch (Exception e) {
			DebugLog.error(e.getMessage());
		}
		return !foundApps.isEmpty();
	}
	
	private void clearLists()
	{
		try
		{
			appBlacklist.clear();
			serviceBlacklist.clear();
			emulatorBlacklist.clear();
		}
		catch(NullPointerException ne)
		{
			DebugLog.error("clearList:NullPointerException" + ne.getMessage());
			DebugLog.writeLog(context.getPackageName(), "MonitorScreenCaptureApp:clearList NullPointerException: " + ne.getMessage());		
		}
	}
	
	/**
	 * Like checkEmulatorServices, but against serviceBlacklist. A match is sent as
	 * SCREENCAPTUREAPP_LEAK_APPEARED_RUNNING together with the matched package and label.
	 */
	private boolean checkBlacklistedServices(boolean doReport) {
		HashMap<String, String> foundAppsTemp = new HashMap<String, String>();
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			
			if (serviceBlacklist != null) {
				List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
				for (ActivityManager.RunningServiceInfo info : serviceList) {
					if (serviceBlacklist.contains(info.service.getClassName())) {
						String appName = this.getAppName(info.service.getPackageName());
						
						foundAppsTemp.put(info.service.getPackageName(), appName);
						// only the first match is recorded
						break;
					}
				}
			}
			
			if (doReport && foundAppsTemp.isEmpty() == false) {
				DebugLog.sendMessage(handler, SAFER.SCREENCAPTUREAPP_LEAK_APPEARED_RUNNING, foundAppsTemp);
			}
		} 
		catch (Exception e) {
			DebugLog.error(e.getMessage());
		}
		return !foundAppsTemp.isEmpty();
	}

	private boolean loadAppBlacklist() {
		try {
			// This list comes from the app's private files via openFileInput, not from the APK
			// assets. If the file is absent, the list stays empty and false is returned.
			FileInputStream istream = context.openFileInput("MCS_config");
			int size = istream.available();
			DebugLog.debug("setAppBlackList: list size : " + size);
			
			byte[] buffer = new byte[size];
			istream.read(buffer);
			istream.close();
			String text = new String(buffer);
			JSONObject jObject = new JSONObject(text);			

			JSONArray jsonArray = jObject.getJSONArray("app_blacklist");
			for(int i=0; i<jsonArray.length(); i++)
			{
				appBlacklist.add(jsonArray.getString(i));
				DebugLog.debug("package name: " + jsonArray.getString(i));
			}
		} catch (FileNotFoundException fne) {
			DebugLog.error("setAppBlackListFromAsset:FileNotFoundException" + fne.getMessage());
			DebugLog.writeLog(context.getPackageName(), "MonitorScreenCaptureApp:setAppBlackListFromAsset FileNotFoundException: " + fne.getMessage());
			return false;
		} catch (JSONException je) {
			DebugLog.error("setAppBlackListFromAsset:JSONException" + je.getMessage());
			DebugLog.writeLog(context.getPackageName(), "MonitorScreenCaptureApp:setAppBlackListFromAsset IOException: " + je.getMessage());
			return false;
		} catch (IOException ie) {
			DebugLog.error("setAppBlackListFromAsset:IOException" + ie.getMessage());
			DebugLog.writeLog(context.getPackageName(), "MonitorScreenCaptureApp:setAppBlackListFromAsset IOException: " + ie.getMessage());
			return false;
		}

		return true;
	}
	
	int performCheck(boolean early)
	{	
		// A blacklisted package ends the check at once with SCREENCAPTUREAPP_LEAK_APPEARED, and
		// the service and emulator checks do not run.
		if (checkBlacklistedApps(early)) {
			resultCode = SAFER.SCREENCAPTUREAPP_LEAK_APPEARED;
			if (early) {
				DebugLog.sendMessage(handler, SAFER.SCREENCAPTUREAPP_LEAK_APPEARED, foundApps);
			}
			// The next checkBlacklistedApps call creates a new map.
			foundApps = null;
			return resultCode;
		}
		
		//check at service level
		if (checkBlacklistedServices(early)) {
			resultCode = SAFER.SCREENCAPTUREAPP_LEAK_APPEARED_RUNNING;
		} else {
			resultCode = SAFER.SCREENCAPTUREAPP_LEAK_DISAPPEARED;
			
		}
		if (early) {
			if (resultCode == SAFER.SCREENCAPTUREAPP_LEAK_APPEARED_RUNNING) {
				DebugLog.sendMessage(handler, SAFER.SCREENCAPTUREAPP_LEAK_APPEARED_RUNNING, null);
			} else {
				DebugLog.sendMessage(handler, SAFER.SCREENCAPTUREAPP_LEAK_DISAPPEARED, null);
			}
		}
		
		// The emulator check runs whatever the service check found.
		if (checkEmulatorServices(early)) {
			resultCode = SAFER.SCREENCAPTUREAPP_LEAK_APPEARED_RUNNING;
		} else {
			resultCode = SAFER.SCREENCAPTUREAPP_LEAK_DISAPPEARED;
			
		}
		if (early) {
			if (resultCode == SAFER.SCREENCAPTUREAPP_LEAK_APPEARED_RUNNING) {
				DebugLog.sendMessage(handler, SAFER.MONITERING_EMULATOR_LEAK, null);
			} else {
				DebugLog.sendMessage(handler, SAFER.SCREENCAPTUREAPP_LEAK_DISAPPEARED, null);
			}
		}
		return resultCode;
	}
	
	
	/**
	 * Only clears started; context and handler stay set, and hasViolation then returns false.
	 */
	void unregister() {
		started = false;
	}
	
	/**
	 * Replaces context and handler and runs the first, reporting check before started is set, so
	 * hasViolation stays false until that check has finished.
	 */
	boolean register(Context p_Context, Handler p_Handler) {
		context = p_Context;
		handler = p_Handler;
		performCheck(true);
		started = true;

		return true;
	}
	
	
	/**
	 * A silent re-check that sends no messages and returns false until register has run. It stops at
	 * the first category that matches.
	 */
	boolean hasViolation() {
		if (started == true) {
			if (checkBlacklistedApps(false)) {
				return true;
			} else if (checkBlacklistedServices(false)) {
				return true;
			} else if (checkEmulatorServices(false)) {
				return true;
			}
		}
		return false;
	}

	boolean isRegistered() {
		return started;
	}
}
