/*
 * register stores the context, handler and window, then listens for file-scheme media-scan
 * broadcasts at high priority and sets FLAG_SECURE where supported. unregister stops the listening
 * and drops the references. onReceive turns a scan URI into a path and passes it to
 * replaceScreenshot. That method checks the path lies under external storage, then on its own
 * thread deletes the file, writes the bundled image in its place, triggers a rescan and posts
 * SCREENSHOT_PROTECTED to the handler. The registered flag and the stored context together decide
 * whether register may run again, and onReceive needs the context that register set.
 */
package com.talsara.safer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Replaces a screenshot with the bundled secure_portrait.png when a file: URI media scan is
 * received on API levels below JELLY_BEAN. When DeviceHelper reports support, it also sets
 * FLAG_SECURE on the registered window.
 */
class ScreenCaptureKeyMonitor extends BroadcastReceiver {
	/**
	 * True only between a successful register and an error-free unregister. While it is true,
	 * register refuses any other context.
	 */
	private boolean 	registered 	= false;
	/**
	 * Set by register and cleared only by a successful unregister; register also uses it as its
	 * same-context check.
	 */
	private Context 	context 	= null;
	private Handler 	handler 	= null;
	/**
	 * Holds the last stripped path; the worker thread takes its own copy before starting.
	 */
	private String 		imagePath 	= null;
	/**
	 * Kept so register can add FLAG_SECURE; unregister only drops the reference.
	 */
	private Window 		window		= null;

	private void replaceScreenshot(String imagePath) {
		DebugLog.writeLog(context.getPackageName(), "blockScreenShot START");

		if(imagePath == null || imagePath.length() <= 7) {
			return;
		}

		// strip the "file://" prefix
		this.imagePath = imagePath.substring(7);

		DebugLog.writeLog(context.getPackageName(), "image path : " + this.imagePath);
		DebugLog.debug("image path : " + this.imagePath);

		// Only files whose canonical path lies under external storage are deleted and rewritten.
		if(!isInExternalStorage(new File(this.imagePath))) {
			DebugLog.writeLog(context.getPackageName(), "MonitorScreenCaptureKey:blockScreenShot \"Image not in external storage!!!\"");
			return;
		}

		// The thread keeps this call's path, context and handler, so neither a later call nor
		// unregister() changes what it works with.
		final String screenshotPath = this.imagePath;
		final Context context = this.context;
		final Handler handler = this.handler;
		// The file work runs off the broadcast thread, so onReceive returns without waiting for
		// the delete and rewrite.
		Thread defender = new Thread() {
			@Override
			public void run() {
				File sdImageFile = new File(screenshotPath);

				// The path passed the storage check earlier, but the file may be gone by the time
				// the thread runs; that case is only logged.
				if(sdImageFile.exists()) {
					// The original is deleted before the replacement is written. success reflects
					// only the delete, so a failed write still leads to the rescan and message
					// 1061.
					boolean success = sdImageFile.delete();

					AssetManager asset =  context.getResources().getAssets();
					InputStream in = null;
					FileOutputStream out = null;

					try {
						Bitmap bmp;

						DebugLog.writeLog(context.getPackageName(), "Image compress");

						// 파일 생성
						sdImageFile.createNewFile();

						// 이미지를 가져와서 비트맵에 매핑
						in = asset.open("secure_portrait.png");
						bmp = BitmapFactory.decodeStream(in);

						// 비트맵을 파일에 쓴다
						out = new FileOutputStream(sdImageFile);
						// The quality value 100 has no effect for PNG, which is lossless.
						bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
					} catch(FileNotFoundException ffe) {
						DebugLog.error("blockScreenShot:FileNotFoundException: " + ffe.getMessage());
						DebugLog.writeLog(context.getPackageName(), "MonitorScreenCaptureKey:blockScreenShot FileNotFoundException: " + ffe.getMessage());
					} catch(IOException e1) {
						DebugLog.error("blockScreenShot:IOException: " + e1.getMessage());
						DebugLog.writeLog(context.getPackageName(), "MonitorScreenCaptureKey:blockScreenShot IOException: " + e1.getMessage());
					} finally {
						// Each stream is closed in its own try, so a failure closing the output
						// still lets the asset input be closed.
						if(out != null) {
							try {
								out.close();
							} catch (IOException e2) {
								DebugLog.error("blockScreenShot:IOException: " + e2.getMessage());
								DebugLog.writeLog(context.getPackageName(), "MonitorScreenCaptureKey:blockScreenShot IOException: " + e2.getMessage());
							}
						}
						if(in != null) {
							try {
								in.close();
							} catch (IOException e3) {
								DebugLog.error("blockScreenShot:IOException: " + e3.getMessage());
								DebugLog.writeLog(context.getPackageName(), "MonitorScreenCaptureKey:blockScreenShot IOException: " + e3.getMessage());
							}
						}
					}

					if(success) {
						try {
							DebugLog.debug("screenshot protected");

							if(context != null) {
								DebugLog.writeLog(context.getPackageName(), "screenshot protected");
								// Both branches send 1061 after the broadcast; only the broadcast
								// action depends on the API level.
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
									// The URI names the whole external storage root rather than
									// the one rewritten file.
									Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
											Uri.parse("file://" +  Environment.getExternalStorageDirectory()));
									context.sendBroadcast(intent);
									DebugLog.sendMessage(handler, SAFER.SCREENSHOT_PROTECTED, null);
								} else {
									Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED,
											Uri.parse("file://" +  Environment.getExternalStorageDirectory()));
									context.sendBroadcast(intent);
									DebugLog.sendMessage(handler, SAFER.SCREENSHOT_PROTECTED, null);
								}
							}
						} catch(SecurityException e) {
							DebugLog.error("blockScreenShot() SecurityException" + e.getMessage());
							DebugLog.writeLog(context.getPackageName(), "MonitorScreenCaptureKey:blockScreenShot \"SecurityException!!!\"");
						}
					} else {
						DebugLog.log("e", "screenshot not protected");
						DebugLog.writeLog(context.getPackageName(), "MonitorScreenCaptureKey:blockScreenShot \"Delete image fail!!!\"");
					}
				} else { // image not exist
					DebugLog.log("e", "image not exist");
					DebugLog.writeLog(context.getPackageName(), "MonitorScreenCaptureKey:blockScreenShot \"Image not exist!!!\"");
				}
			}
		};

		defender.start();
	}

	/**
	 * Canonical paths resolve ".." and symlinks, so "/sdcard/../data/x" does not pass. The added
	 * separator keeps "/sdcard0/x" from matching the base "/sdcard".
	 */
	private static boolean isInExternalStorage(File file) {
		try {
			// Example: a base of "/storage/emulated/0" becomes "/storage/emulated/0/", so
			// "/storage/emulated/0/DCIM/a.png" passes and "/storage/emulated/0x/a.png" does not.
			String base = Environment.getExternalStorageDirectory().getCanonicalPath();
			if(!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch(IOException e) {
			// A path that cannot be resolved counts as outside storage, so nothing is deleted.
			return false;
		}
	}

	/**
	 * If unregisterReceiver throws, context, handler and registered keep their values, so
	 * isRegistered still returns true.
	 */
	void unregister() {
		// Records whether unregisterReceiver failed, so registered is cleared only after a real
		// unregistration.
		boolean error = false;

		try {
			// unregisterReceiver throws IllegalArgumentException when this receiver is not
			// registered with that context.
			context.unregisterReceiver(this);
			context = null;
			handler = null;
		} catch(IllegalArgumentException e) {
			error = true;
			DebugLog.error("IllegalArgumentException:" + e.getMessage());
			DebugLog.writeLog(context.getPackageName(), "MonitorScreenCaptureKey:close IllegalArgumentException:" + e.getMessage());
		}

		try {
			if(DeviceHelper.isSecureFlagSupported()) {
				// This only drops the reference; FLAG_SECURE stays set on the window.
				window = null;
			}
			if(!error) {
				registered = false;
			}
		} catch(Exception e) {
			DebugLog.error("Exception:" + e.getMessage());
			registered = false;
		}
	}

	boolean register(Context context, Handler handler, Window window) {
		// A null argument returns false without touching any state.
		if(context == null || handler == null || window == null) {
			return false;
		}

		try {
			// already registered with this context
			if(this.context == context) {
				return true;
			}
			if(!registered) {
				this.context    = context;
				this.handler 	= handler;
				this.window		= window;
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				// Only file: URIs match, so scans reported with content: URIs never reach
				// onReceive.
				filter.addDataScheme("file");
				// Priority 1000 places this receiver early among the receivers of an ordered
				// broadcast.
				filter.setPriority(1000);
				Intent result = this.context.registerReceiver(this, filter);

				// null only means there was no sticky intent to replay; registration still
				// succeeded.
				if(result == null) {
					DebugLog.writeLog(this.context.getPackageName(), "CaptureKey Not Sticky intent");
				}
				if(DeviceHelper.isSecureFlagSupported()) {
					this.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
				}
				// Set only after every step above has succeeded; any exception goes to the catch,
				// which leaves it false.
				registered = true;
				return true;
			}
			return false;
		} catch(Exception e) {
			DebugLog.error("Exception:" + e.getMessage());
			// The context is dropped, so register can be tried again with it.
			this.context = null;
			registered = false;
			return false;
		}
	}

	boolean isRegistered() {
		return registered;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.debug("receive screenshot broadcast");
		// this.context must be set, so a broadcast is expected only while registered.
		DebugLog.writeLog(this.context.getPackageName(), "receive screenshot broadcast");
		DebugLog.writeLog(this.context.getPackageName(), "Get Intent = " + intent.getAction());

		if(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) == false)
			return;

		// On JELLY_BEAN and later the broadcast is only logged and no file is replaced.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

			DebugLog.writeLog(this.context.getPackageName(), "GetAction ACTION_MEDIA_SCANNER_SCAN_FILE");
			DebugLog.debug("pressed screenshot H/W key");
			// Only "%20" is turned back into a space; other percent escapes stay in the path.
			String imgPath = intent.getData().toString().replace("%20", " ");
			if(imgPath != null && imgPath.length() > 0) {
				replaceScreenshot(imgPath);
			}
		}
	}
}
