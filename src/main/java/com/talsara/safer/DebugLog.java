/*
 * Small static helpers for diagnostics. debug and error both route through log, whose body is
 * empty. The other helpers post a Handler message, check Build fields for emulator signatures, and
 * append timestamped lines to a per-day file on external storage through writeLog. writeLog prunes
 * files older than a day before it writes.
 */
package com.talsara.safer;

import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

class DebugLog
{
	static void log(String type, String string)
	{
	}

	/**
	 * Builds a new Message with the given what code and object and posts it to handler; a null
	 * handler throws a NullPointerException.
	 */
	public static void sendMessage(Handler handler, int what, Object message)
	{
		Message msg = new Message();
		msg.what = what;
		msg.obj = message;
		handler.sendMessage(msg);

	}

	static void debug(String string)
	{
		log("d", string);
	}

	static void error(String string)
	{
		log("e", string);
	}
	
	public static boolean isEmulator()
    {
		return  Build.FINGERPRINT.startsWith("generic")
	      || Build.FINGERPRINT.startsWith("unknown")
	      || Build.MODEL.contains("google_sdk")
	      || Build.MODEL.contains("Emulator")
	      || Build.MODEL.contains("Android SDK built for x86")
	      || Build.MANUFACTURER.contains("Genymotion")
	      || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
	      || "google_sdk".equals(Build.PRODUCT);
    }
	
	/**
	 * Deletes each entry whose last-modified time is more than 24 hours (86,400,000 ms) old. A
	 * null listing, as when the path is not a readable directory, is skipped.
	 */
	private static void deleteStaleFiles(File dir_path)
	{
		File[] files = dir_path.listFiles();
		if(files != null)
		{
			for(File file : files)
			{
				if(file.lastModified()+ 24 * 60 *60 * 1000 < System.currentTimeMillis())
					file.delete();
			}
		}	
	}
	
	/**
	 * Appends one timestamped line to <external storage>/mcs/<packageName>/<yyyyMMdd>_error.log, so
	 * a new file starts each day.
	 */
	static void writeLog(String packageName, String message)
	{
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			Log.d("writeLog", "sdcard is not available");
			return;
		}

		CharSequence logTime = DateFormat.format("kk:mm:ss", Calendar.getInstance());
		String text = logTime + " " + message;
		
		String dirpath =
			Environment.getExternalStorageDirectory().getPath() + "/" + "mcs" + "/"+packageName+"/";
		
		File dir_path = new File(dirpath);
								
		// Old files are pruned only when the directory already existed, so the call that creates
		// the directory skips pruning.
		if(!dir_path.exists())
		{
			if(!dir_path.mkdirs())
			{
				error("writeLog: cannot make log directory");
				return;
			}
		}
		else
		{
			deleteStaleFiles(dir_path);			
		}
		
		CharSequence logDate = DateFormat.format("yyyyMMdd", Calendar.getInstance());
		String filename = logDate + "_error.log";
		File log_file = new File(dirpath + filename);
		
		// FileWriter opens in append mode, so earlier lines from the same day are kept.
		// try-with-resources closes the writer even when a write fails.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(log_file, true)))
		{
			writer.write(text);
			writer.newLine();
			writer.flush();
		}
		catch(IOException e)
		{
			error("writeLog: IOException!!");
		}
    }
}
