/*
 * Guards an activity's screen against capture by stacking four full-screen views over its content
 * and switching them as device state changes: an overlay cover image, a tiled watermark pattern, a
 * decoded secure image and a web view. A single shared instance is built by getInstance. It reads
 * the bundled config.json, runs emulator and suspicious-file checks, registers the screen-capture
 * key monitor and then fetches a remote XML config on worker threads. Monitors and worker threads
 * report through messageHandler, which recomputes visibility on the creating thread and forwards
 * public event codes to the app's own handler. Callers choose monitors with setSecureFlag,
 * addSecureFlag and removeSecureFlag, and pass lifecycle events through setEvent. They may also
 * decode protected content with DecodeMeta before arming its buttons with SetButton and
 * SetButtonDel.
 */
package com.talsara.safer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class SAFER {
    /**
     * Public event codes sent to the app's handler; the tens digit groups a subsystem, e.g. 101x
     * USB, 102x mirroring, 103x emulator and rooting, 104x capture apps, 105x Bluetooth, 106x
     * screenshot key, 107x availability.
     */
    public static final int MIRRORING_LEAK_APPEARED = 1021;
    public static final int MIRRORING_LEAK_DISAPPEARED = 1022;
    /**
     * WIFI_CODE_BASE derives the Wi-Fi codes 1001, 1002 and 1003 and the two internal message
     * codes 2000 and 3000, which stay clear of every public code including the 3001–3005 error
     * range.
     */
    private static final int WIFI_CODE_BASE = 1000;
    public static final int USB_LEAK_APPEARED = 1011;
    public static final int WIFI_LEAK_APPEARED = WIFI_CODE_BASE+1;
    public static final int USB_LEAK_DISAPPEARED = 1012;
    public static final int SAFER_AVAILABLE = 1071;
    public static final int NOT_SUPPORT_MODEL = 1073;
    public static final int NOT_LATEST_LIBRARY = 1074;
    public static final int LICENSE_CHECK_FAILED = 1075;
    public static final int NOT_SUPPORT_APP = 1077;
    public static final int BLUETOOTH_LEAK_APPEARED = 1051;
    public static final int SCREENSHOT_PROTECTED = 1061;
    public static final int SCREENSHOT_NOT_PROTECTED = 1062;
    public static final int ROOTING_LEAK_APPEARED = 1032;
    public static final int EMULATOR_LEAK_APPEARED = 1031;
    public static final int MONITERING_EMULATOR_LEAK = 1044;
    public static final int BLUETOOTH_DEACTIVATED = 1052;
    public static final int BLUETOOTH_LEAK_DISAPPEARED = 1053;
    public static final int WIFI_DEACTIVATED = WIFI_CODE_BASE+2;
    public static final int WIFI_LEAK_DISAPPEARED = WIFI_CODE_BASE+3;

    public static final int SCREENCAPTUREAPP_LEAK_APPEARED_RUNNING = 1043;
    public static final int SCREENCAPTUREAPP_LEAK_APPEARED = 1041;
    public static final int SCREENCAPTUREAPP_LEAK_DISAPPEARED = 1042;
    /**
     * Internal only: SaferHandler consumes 2000 and 3000 itself and never forwards them to the
     * app's handler.
     */
    private static final int REFRESH_DONE_WHAT = WIFI_CODE_BASE*2;
    private static final int INIT_DONE_WHAT = WIFI_CODE_BASE * 3;

    /**
     * Name of the file written under the app's internal files directory;
     * saveConfigToInternalStorage spells the same name as a literal.
     */
    final static String CONFIG_FILE_NAME = "MCS_config";
    final static String CONFIG_ASSET_NAME = "config.json";
    final static String APP_VERSION_KEY = "app_version";
    final static String WIFI_WHITELIST_KEY = "wifi_whitelist";
    final static String APP_BLACKLIST_KEY = "app_blacklist";

    /**
     * Error codes posted by startNetworkTask and the constructor; they pass through SaferHandler
     * and reach the app with the same what value.
     */
    public static final int NETWORK_IO_EXCEPTION = 3001;
    public static final int SOCKET_TIMEOUT_EXCEPTION = 3002;
    public static final int MALFORMED_URL_EXCEPTION = 3003;
    public static final int XML_PULLPARSER_EXCEPTION = 3004;
    public static final int FILE_NOT_EXIST = 3005;

    /**
     * Lifecycle events the host activity passes to setEvent; APP_PAUSE tears down every monitor
     * and APP_RESUME starts them again.
     */
    public enum APPLICATION_EVENT{APP_RESUME, APP_PAUSE}
    /**
     * Monitors a caller can request; each maps to one start/stop pair, while SAFER_WATERMARK only
     * toggles the pattern and overlay views and has no monitor behind it.
     */
    public enum SECURE_FLAGS{SAFER_WIFI, SAFER_USB, SAFER_MIRRORING, SAFER_BLUETOOTH, SAFER_WATERMARK}
    /**
     * setSecureFlag returns a set of these that always holds SUCCESS or FAIL, plus any specific
     * start errors or the reason for failure.
     */
    public enum RETURN_CODES{SUCCESS, FAIL, SECURE_FLAGS_NULL,
        SAFER_UNAVAILABLE,
        WIFI_START_ERROR, WIFI_STOP_ERROR,
        BLUETOOTH_START_ERROR, BLUETOOTH_STOP_ERROR,
        USB_START_ERROR, USB_STOP_ERROR,
        MIRRORING_START_ERROR, MIRRORING_STOP_ERROR,
        SCREENCAPTURE_APP_START_ERROR, SCREENCAPTURE_APP_STOP_ERROR, VIOLATION_APP_RUNNING_ERROR,
        EMULATOR_START_ERROR,
        ROOTING_START_ERROR,
        SCREENCAPTURE_KEY_START_ERROR,
        WATERMARK_START_ERROR,
        WATERMARK_STOP_ERROR
    }

    /**
     * The SharedPreferences file name is this prefix plus the host package name; the five keys
     * below record which monitors were registered when setSecureFlag last ran with persistState
     * on.
     */
    private static final String STARTED_FUNCTIONS_PREFIX = "com.talsara.capture_safer.started_functions.";
    private static final String WIFI_START_PREF = "SAFER.WIFI_START";
    private static final String BLUETOOTH_START_PREF = "SAFER.BLUETOOTH_START";
    private static final String MIRRORING_START_PREF = "SAFER.MIRRORING_START";
    private static final String WATERMARK_START_PREF = "SAFER.WATERMARK_START";
    private static final String USB_START_PREF = "SAFER.USB_START";

    /**
     * activity and context always refer to the same object; reinitialize swaps both together when
     * the host activity changes.
     */
    private Activity activity = null;
    private Context context = null;
    /**
     * handler is the app's handler that receives forwarded events, while messageHandler is the
     * internal one given to monitors and worker threads.
     */
    private Handler handler = null;
    /**
     * overlayView is the full-screen cover that shows the bundled landscape or portrait bitmap
     * whenever content must be hidden.
     */
    private ImageView overlayView = null;
    private WifiMonitor wifiService = null;
    private UsbMonitor usbService = null;
    private MirroringMonitor mirrorService = null;
    private WifiDirectMonitor mirrorDisplayService = null;
    private ScreenCaptureKeyMonitor captureKeyService = null;
    private ScreenCaptureMonitor captureAppService = null;
    private BluetoothMonitor bluetoothService = null;
    /**
     * Monitors currently requested; setSecureFlag replaces this with the caller's own set object.
     */
    private EnumSet<SECURE_FLAGS> secureFlags = null;
    private String mcsConfigUrl = null;
    /**
     * initialized and running together make up isRunning(): initialized comes from the startup
     * checks and running from the capture-key monitor and setEvent.
     */
    private boolean initialized = false;
    private boolean running = false;
    /**
     * False on models that DeviceCapabilities reports as unsupported; that makes initialize return
     * at once and keeps the overlay up.
     */
    private boolean supported = true;
    /**
     * Set true in the constructor and by checkPermittedPackage; initialize returns early unless it
     * is true.
     */
    private boolean blocked = false;
    /**
     * serverVersion, ssidList and packageNameList are filled by the network thread from the remote
     * XML and are merged into the whitelist and blacklist afterwards.
     */
    private String serverVersion = null;
    private ArrayList<String> ssidList = null;
    private ArrayList<String> packageNameList = null;
    private String updatedVersion = null;
    private ArrayList<String> wifiWhitelist = null;
    private ArrayList<String> appBlacklist = null;
    /**
     * -1 while the remote fetch is pending, then 1 for a fully parsed document or 0 otherwise;
     * volatile so the polling thread sees this write, and with it the lists filled before it.
     */
    private volatile int configStatus = -1;
    /**
     * When true, setSecureFlag saves which monitors registered and restorePreferences starts them
     * again.
     */
    private boolean persistState = false;
    private Bitmap landscapeBitmap = null;
    private Bitmap portraitBitmap = null;
    private Bitmap decodedBitmap = null;
    /**
     * Created along with the instance, so its messages are handled on the thread that ran
     * getInstance; it holds the instance only through a weak reference.
     */
    private SaferHandler messageHandler = new SaferHandler(this);
    private Bitmap watermarkBitmap = null;
    private ImageView patternView = null;
    private ViewTouchImage secureImageView = null;
    private WebView webView = null;
    /**
     * webViewShown and backgroundViewable are set by the SetButton click and decide which of the
     * web view, secure image and pattern show while no leak is active.
     */
    private boolean webViewShown = false;
    private boolean backgroundViewable = false;
    /**
     * Created only by DecodeMeta, so SetButton and SetButtonDel need a successful DecodeMeta call
     * first.
     */
    Button mapButton = null;
    Button deleteButton = null;
    TextView infoText = null;

    /**
     * Connect and read timeout for UrlDownloadTask only; the config fetch uses its own 1000 ms.
     */
    private int timeoutMs = 5000;  // 5 seconds

    /**
     * volatile so that other threads see a fully built instance once it is published.
     */
    private static volatile SAFER instance = null;

    static {
        // Loads the native library behind DecodeData when the class is first initialized; if the
        // library cannot be loaded, class initialization fails before any instance exists.
        System.loadLibrary("ma_api");
    }

    private SAFER(Activity mActivity, Handler mHandler, boolean bRestoreState) {
        DebugLog.debug("Create Safer Instance");
        this.activity = mActivity;
        this.context = mActivity;
        this.handler = mHandler;
        this.persistState = bRestoreState;
        secureFlags = EnumSet.noneOf(SECURE_FLAGS.class);
        // Forced on here, so the blocked check in initialize always passes for a new instance.
        blocked = true;
        InputStream stream = null;
        InputStream stream2 = null;
        boolean isExist = true;
        AssetManager camAssetManager = context.getResources().getAssets();
        try {
            stream = camAssetManager.open("secure_landscape.png");
            stream2 = camAssetManager.open("secure_portrait.png");
        } catch (IOException e) {
            isExist = false;
            try {
                if (stream != null) stream.close();
            } catch (IOException ignored) {
            }
            DebugLog.error("There is no \"secure image file\" file in Asset");
            DebugLog.writeLog(context.getPackageName(), ":SAFER:SAFER (There is no \"secure image file\" file in Asset) " + e.getMessage());
            DebugLog.sendMessage(handler, FILE_NOT_EXIST, null);
        } finally {
            if (isExist) {
                landscapeBitmap = BitmapFactory.decodeStream(stream);
                portraitBitmap = BitmapFactory.decodeStream(stream2);
                try {
                    stream.close();
                    stream2.close();
                } catch (IOException e) {
                    DebugLog.error("close inputStream failed!!!");
                    DebugLog.writeLog(context.getPackageName(), ":SAFER:SAFER (InputStream close failed) " + e.getMessage());
                }
            } else {
                // Fallback when either asset is missing: 1x1 opaque black bitmaps, which the
                // overlay's FIT_XY scaling stretches into a full black cover.
                landscapeBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                portraitBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                Canvas c1 = new Canvas(landscapeBitmap);
                c1.drawColor(0xff000000);
                c1.save();
                Canvas c2 = new Canvas(portraitBitmap);
                c2.drawColor(0xff000000);
                c2.save();
            }
        }
        // setupViews needs landscapeBitmap and portraitBitmap already set, because it picks one of
        // them for the overlay.
        setupViews();
        initialized = false;
        running = false;
        if (DeviceCapabilities.isUnsupportedModel()) {
            supported = false;
            DebugLog.sendMessage(handler, NOT_SUPPORT_MODEL, null);
        } else {
            supported = true;
        }
        // Starts with everything hidden except the overlay, so content stays covered until
        // INIT_DONE_WHAT reveals it.
        secureImageView.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.INVISIBLE);
        patternView.setVisibility(View.INVISIBLE);
        overlayView.setVisibility(View.VISIBLE);
    }

    /**
     * The first call builds and initializes the instance inside the class lock. Later calls keep
     * the instance and rebind it to the new activity, handler and persistence choice through
     * reinitialize.
     */
    public static SAFER getInstance(Activity mActivity, Handler mHandler, boolean bRestoreState) {
        Log.i("MCS-A", "Start instance creation...20190508");
        DebugLog.debug(getVersion());
        if (instance == null) {
            synchronized (SAFER.class) {
                instance = new SAFER(mActivity, mHandler, bRestoreState);
                instance.initialize();
            }
        } else {
            // change instance with new dependencies
            instance.reinitialize(mActivity, mHandler, bRestoreState);
        }
        Log.i("MCS-A", "Instance creation ended.");
        return instance;
    }

    public static String getVersion() {
        return "CaptureSAFER v1.2.35";
    }

    /**
     * Runs once per new instance. It loads the asset config; then, if checkSupport passes and the
     * capture-key monitor registers, it marks the instance running and starts two threads.
     * configNetworkTask stores the fetch result in configStatus. configReceiver polls every 100 ms
     * until that value leaves -1, merges and saves the config, and posts INIT_DONE_WHAT so that
     * the reveal happens on the handler's thread.
     */
    private void initialize() {
        if (!supported)
            return;

        if (!blocked)
            return;

        Log.i("MCS-A", "Start instance initialization...");
        updatedVersion = "";
        wifiWhitelist = new ArrayList<String>();
        ssidList = new ArrayList<String>();
        packageNameList = new ArrayList<String>();
        appBlacklist = new ArrayList<String>();
        // Marks the remote fetch as pending; configReceiver waits for exactly this value to
        // change.
        configStatus = -1;

        try {
            AssetManager camAssetManager = context.getResources().getAssets();
            AssetManager.AssetInputStream stream = (android.content.res.AssetManager.AssetInputStream) camAssetManager.open("config.json");
            // available() is taken as the whole asset size and read in one call; e.g. a 120-byte
            // config gives a 120-byte buffer, decoded with the platform charset.
            int size = stream.available();
            DebugLog.debug("config size : " + size);
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            String text = new String(buffer);
            DebugLog.debug("text : " + text);
            JSONObject object = new JSONObject(text);
            // Both keys are required: a missing mcs_config_url throws JSONException before the
            // blacklist is read, leaving mcsConfigUrl null, so startNetworkTask returns 0 at once.
            mcsConfigUrl = object.getString("mcs_config_url");
            DebugLog.debug("mconfigURL : " + mcsConfigUrl);
            JSONArray arrayJSON = object.getJSONArray("determined_app_blacklist");
            int len = arrayJSON.length();
            for (int i = 0; i < len; i++) {
                DebugLog.debug("blacklist(asset): " + arrayJSON.getString(i));
                appBlacklist.add(arrayJSON.getString(i));
            }
        } catch (IOException e) {
            DebugLog.error("SAFER:init:IOException" + e.getMessage());
            DebugLog.writeLog(context.getPackageName(), "SAFER:init IOException: " + e.getMessage());
        } catch (JSONException e) {
            DebugLog.error("SAFER:init:JSONException" + e.getMessage());
            DebugLog.writeLog(context.getPackageName(), "SAFER:init JSONException: " + e.getMessage());
        }
        Thread configReceiver = new Thread() {
            public void run() {
                // Any result, 0 or 1, ends the wait, so a failed fetch still leads to saving and
                // INIT_DONE_WHAT.
                while (configStatus == -1) {
                    try {
                        synchronized (this) {
                            // wait(100) on the thread object itself serves only as a 100 ms pause;
                            // nothing notifies it.
                            wait(100);
                        }
                    } catch (InterruptedException e) {
                        DebugLog.error("SAFER:init:InterruptedException" + e.getMessage());
                        DebugLog.writeLog(context.getPackageName(), ":SAFER:init InterruptedException: " + e.getMessage());
                    }
                }
                // Runs on this worker thread, so the file write stays off the handler's thread.
                saveConfigToInternalStorage();
                DebugLog.sendMessage(messageHandler, INIT_DONE_WHAT, null);
            }
        };
        Thread configNetworkTask = new Thread() {
            public void run() {
                configStatus = startNetworkTask(mcsConfigUrl);
            }
        };
        // On emulator or suspicious-file detection, initialized stays false, no threads start, and
        // the app has already received the matching leak code.
        if (checkSupport()) {
            // Set before the fetch finishes, so isRunning can already be true while the reveal in
            // INIT_DONE_WHAT is still pending.
            initialized = true;
            if (startCaptureKeyService()) {
                running = true;
                configNetworkTask.start();
                configReceiver.start();
            } else {
                // Without the capture-key monitor, running stays false and no config fetch
                // happens, so INIT_DONE_WHAT is never posted.
                DebugLog.sendMessage(handler, SCREENSHOT_NOT_PROTECTED, null);
            }
        }
        Log.i("MCS-A", "Instance initialization ended.");
    }

    /**
     * Rebinds an existing instance. New views are built only when the activity object changes, the
     * requested flags are cleared, and the capture-key monitor is registered again to decide
     * running. The asset blacklist is then read again and appended to the current list without a
     * duplicate check.
     */
    private void reinitialize(Activity mActivity, Handler mHandler, boolean bRestoreState) {
        if (!mActivity.equals(activity)) {
            activity = mActivity;
            this.context = mActivity;
            setupViews();
            DebugLog.debug("change activity...");
        }

        if (!mHandler.equals(handler)) {
            handler = mHandler;
            DebugLog.debug("change handler...");
        }

        this.persistState = bRestoreState;

        // A reused instance starts with no monitors requested until setSecureFlag or
        // restorePreferences adds them.
        secureFlags = EnumSet.noneOf(SECURE_FLAGS.class);

        if (supported) {
            if (startCaptureKeyService()) {
                running = true;
            } else {
                running = false;
                secureImageView.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.INVISIBLE);
                patternView.setVisibility(View.INVISIBLE);
                overlayView.setVisibility(View.VISIBLE);
                DebugLog.sendMessage(handler, SCREENSHOT_NOT_PROTECTED, null);
            }

            // Repeats updateVisibility's no-leak branch without consulting hasActiveSecurity, then
            // tells the app the instance is available.
            if (isRunning()) {
                if (webViewShown) {
                    webView.setVisibility(View.VISIBLE);
                    secureImageView.setVisibility(View.INVISIBLE);
                    if (!backgroundViewable) {
                        patternView.setVisibility(View.INVISIBLE);
                    } else {
                        patternView.setVisibility(View.VISIBLE);
                    }
                } else {
                    secureImageView.setVisibility(View.VISIBLE);
                    patternView.setVisibility(View.VISIBLE);
                }
                overlayView.setVisibility(View.INVISIBLE);
                DebugLog.sendMessage(handler, SAFER_AVAILABLE, null);
            }
        } else
            overlayView.setVisibility(View.VISIBLE);

        try {
            // Guards against an instance whose initialize returned before creating the list, for
            // example on an unsupported model.
            if (this.appBlacklist == null) {
                this.appBlacklist = new ArrayList<String>();
            }
            AssetManager camAssetManager = context.getResources().getAssets();
            AssetManager.AssetInputStream stream = (android.content.res.AssetManager.AssetInputStream) camAssetManager.open("config.json");
            int size = stream.available();
            DebugLog.debug("config size : " + size);
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            String text = new String(buffer);
            DebugLog.debug("text : " + text);
            JSONObject object = new JSONObject(text);
            mcsConfigUrl = object.getString("mcs_config_url");
            DebugLog.debug("mconfigURL : " + mcsConfigUrl);
            JSONArray arrayJSON = object.getJSONArray("determined_app_blacklist");
            int len = arrayJSON.length();
            for (int i = 0; i < len; i++) {
                DebugLog.debug("blacklist(asset): " + arrayJSON.getString(i));
                appBlacklist.add(arrayJSON.getString(i));
            }
        } catch (IOException e) {
            DebugLog.error("SAFER:init:IOException" + e.getMessage());
            DebugLog.writeLog(context.getPackageName(), "SAFER:init IOException: " + e.getMessage());
        } catch (JSONException e) {
            DebugLog.error("SAFER:init:JSONException" + e.getMessage());
            DebugLog.writeLog(context.getPackageName(), "SAFER:init JSONException: " + e.getMessage());
        } catch (Exception e) {
            DebugLog.error("SAFER:init:Exception" + e.getMessage());
            DebugLog.writeLog(context.getPackageName(), "SAFER:init Exception: " + e.getMessage());
        }
    }

    /**
     * Creates fresh views for the current activity and adds only the pattern and the overlay to
     * its content; secureImageView and webView are attached later, by DecodeMeta and SetButton.
     */
    private void setupViews() {
        overlayView = new ImageView(activity);
        patternView = new ImageView(activity);
        patternView.setScaleType(ImageView.ScaleType.FIT_XY);
        patternView.setClickable(false);
        patternView.setFocusable(false);
        secureImageView = new ViewTouchImage(activity);
        secureImageView.setClickable(false);
        secureImageView.setFocusable(false);
        webView = new WebView(activity);
        // On the first build no watermark exists yet, so initWatermark(null) leaves
        // watermarkBitmap null. On later builds the existing bitmap is applied again to the new
        // patternView.
        if (watermarkBitmap == null) {
            initWatermark(null);
        } else {
            setWatermarkAlpha(255.0);
        }
        // Orientation is read once here; the overlay keeps this bitmap until setupViews runs
        // again.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            overlayView.setImageBitmap(landscapeBitmap);
        } else {
            overlayView.setImageBitmap(portraitBitmap);
        }
        overlayView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The pattern is added before the overlay, so the overlay draws above it in the content
        // frame.
        activity.addContentView(patternView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        activity.addContentView(overlayView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // A fresh activity starts without the web view mode, so the visibility logic falls back to
        // the secure image and the pattern.
        webViewShown = false;
        backgroundViewable = false;
        if (patternView != null) {
            patternView.setVisibility(View.INVISIBLE);
        }
        if (overlayView != null) {
            overlayView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both flags are needed: initialized comes from the startup checks, running from the
     * capture-key monitor.
     */
    private boolean isRunning() {
        return this.initialized && this.running;
    }

    /**
     * Always true, so INIT_DONE_WHAT always takes the reveal branch.
     */
    private boolean isSupported() {
        return true;
    }

    /**
     * The emulator check runs first, and each failure sends its leak code and returns at once; a
     * rooted emulator therefore reports only EMULATOR_LEAK_APPEARED.
     */
    private boolean checkSupport() {
        if (StatusProxy.isEmulator()) {
            DebugLog.sendMessage(handler, EMULATOR_LEAK_APPEARED, null);
            return false;
        }
        if (CryptoUtil.detectSuspiciousFiles()) {
            DebugLog.sendMessage(handler, ROOTING_LEAK_APPEARED, null);
            return false;
        }
        return true;
    }

    // Marks this app as permitted when its package name is in the encoded list
    private void checkPermittedPackage(String packageName) {
        ArrayList<String> list = new ArrayList<String>();
        list.add("Y29tLm1hcmthbnkuYXBw");
        list.add("Y29tLm1hcmthbnkuc2VjdXJlcGRmdmlld2Vy");
        list.add("a3Iub3Iubmhpcy5teWhlYWx0aGJhbms=");
        list.add("a3Iub3Iubmhpcy5mb2xsb3dVcENhcmU=");
        list.add("ZG9jdmlldy5rc3N0YW5kYXJkLmtzZG9jdmlldw==");
        list.add("a3IuZ28uaXJvcw==");
        list.add("a3IuZ28ua2NzLm1vYmlsZS5wdWJsaWM=");
        list.add("a3IuZ28ua2NzLm1vYmlsZS5jaXJjZGNscg==");
        list.add("a3IuZ28ua2NzLm1vYmlsZS5zbWdsZGNscg==");
        list.add("a3IuZ28ua2NzLm1vYmlsZS5jaXJjaW52Zw==");
        list.add("a3IuZ28ua2NzLm1vYmlsZS5mbGRhZG0=");
        list.add("a3IuY28uanVpcy5hbmRyb2lkLmhvbWV0ZXg=");
        list.add("a3IuZ28ubnRzLmFuZHJvaWQy");
        list.add("a3IuZ28ubnRzLmFuZHJvaWQ=");
        list.add("Y29tLnNjaWMzLmNpdy5zbHA=");
        list.add("bmV0LmVkdXR0by5tb2JpbGUy");
        // A substring match here sets blocked even for package names that are absent from the
        // encoded list.
        if (packageName != null && packageName.contains("com.scic3.ciw")) {
            blocked = true;
        }
        list.add("Y29tLmFjdW9uc2F2aW5nc2JhbmsuYWN1b25zYg==");
        list.add("Y29tLnNhbXN1bmcuZmFtaWx5bmV0bWFsbA==");
        list.add("Y29tLnNhbXN1bmcuc29scG9wbWFsbA==");
        list.add("a3IuZ28uc2VvdWwubW9iaWxlc2VvdWxqb2I=");
        list.add("Y29tLmhpZ2hvbmUuaGlnaG9uZXJlc29ydA==");
        list.add("Y29tLm1ldGxpZmUua29yZWEuaW50ZXJuYWwubWV0ZG8uYW5kcm9pZA==");
        list.add("Y29tLnNraHkubGltZS5ncm91cHdhcmU=");
        list.add("Y29tLnNraHkubGltZS5ncm91cHdhcmVfdA==");
        list.add("Y29tLnNraHkubGltZS5hcHByb3ZhbA==");
        list.add("Y29tLnNraHkubGltZS5hcHByb3ZhbF90");
        list.add("Y29tLnNraHkuY29tbW9uLmZ0dw==");
        list.add("Y29tLnNraHkuY29tbW9uLmZ0d190");
        list.add("Y29tLnNoaWxsYWR1dHlmcmVl");
        list.add("Y29tLnNoaWxsYWRmcy5zaGlsbGFDbk1vYmlsZQ==");
        list.add("Y29tLnNoaWxsYWRmcy50Z3M=");
        list.add("Y29tLnNoaWxsYWRmcy5oZGM=");
        list.add("Y29tLnNib2JkLmhkYw==");
        list.add("Y29tLm1ldGxpZmUua29yZWEuaW50ZXJuYWwucXVpY2t3aW4uYW5kcm9pZA==");
        list.add("Y29tLm1ldGxpZmUua29yZWEuaW50ZXJuYWwubWV0ZG8uYW5kcm9pZA==");
        list.add("Y29tLmNvdmltZG0ud29uaWs=");
        list.add("Y29tLmxndXBsdXMuc2FsZXNwZXJm");
        list.add("Y29tLmxndXBsdXMudWNybQ==");
        list.add("Y29tLnNhbXN1bmcuaHJk");
        list.add("Y29tLnNhbXN1bmcuY2lj");
        list.add("Y29tLnNhbXN1bmcuaHJkLmRldg==");
        list.add("Y29tLnNhbXN1bmcuaHJkLnN0Zw==");
        list.add("Y29tLnNhbXN1bmcuaHJkLnRlc3Q=");
        if (packageName != null && (packageName.contains("com.samsung.hrd") || packageName.contains("com.samsung.cic"))) {
            blocked = true;
        }
        // The package name is Base64-encoded with NO_WRAP and compared exactly, so the list
        // entries must be exact NO_WRAP encodings of whole package names.
        if (packageName != null && list.contains(encodeBase64(packageName))) {
            blocked = true;
        }
    }

    // Demo expiry check: true while the current time is before the fixed limit
    private Boolean isBeforeExpiry() {
        // Both sides are 14-digit yyyyMMddHHmmss timestamps compared as numbers, so a later time
        // compares greater.
        String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(new Date(System.currentTimeMillis()));
        if (Float.parseFloat("99991231235959") > Float.parseFloat(now)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Receives every monitor, worker-thread and error message. For public event codes it logs the
     * message, recomputes visibility and forwards the same what and obj to the app's handler.
     * INIT_DONE_WHAT and REFRESH_DONE_WHAT are handled here and not forwarded, and unknown codes
     * are dropped after the visibility update.
     */
    static class SaferHandler extends Handler {
        /**
         * Weak, so a queued message does not keep the instance reachable on its own.
         */
        WeakReference<SAFER> saferRef = null;

        SaferHandler(SAFER safer) {
            saferRef = new WeakReference<SAFER>(safer);
        }

        @Override
        public void handleMessage(Message msg) {
            boolean proceed = true;
            SAFER safer = saferRef.get();
            // If the instance has been collected, the message is dropped without reaching the app.
            if (safer == null) {
                DebugLog.log("e", "MyInnerHandler:handleMessage: safer is null: " + msg.what);
                return;
            }
            // Without a context and an app handler nothing is processed, not even the visibility
            // update.
            if (!safer.isHandlerReady())
                return;
            switch (msg.what) {
                case WIFI_LEAK_APPEARED:
                case WIFI_DEACTIVATED:
                case WIFI_LEAK_DISAPPEARED:
                case USB_LEAK_APPEARED:
                case USB_LEAK_DISAPPEARED:
                case MIRRORING_LEAK_APPEARED:
                case MIRRORING_LEAK_DISAPPEARED:
                case BLUETOOTH_LEAK_APPEARED:
                case BLUETOOTH_LEAK_DISAPPEARED:
                case BLUETOOTH_DEACTIVATED:
                case SCREENCAPTUREAPP_LEAK_APPEARED:
                case SCREENCAPTUREAPP_LEAK_DISAPPEARED:
                case SCREENCAPTUREAPP_LEAK_APPEARED_RUNNING:
                case MONITERING_EMULATOR_LEAK:
                case SCREENSHOT_PROTECTED:
                case SCREENSHOT_NOT_PROTECTED:
                case NETWORK_IO_EXCEPTION:
                case SOCKET_TIMEOUT_EXCEPTION:
                case MALFORMED_URL_EXCEPTION:
                case XML_PULLPARSER_EXCEPTION:
                case FILE_NOT_EXIST:
                    DebugLog.debug("MyInnerHandler:handleMessage: " + msg.what + " message received");
                    break;
                // Startup is complete: marks the instance initialized, shows whichever content
                // mode is active, hides the overlay, reports SAFER_AVAILABLE and then starts the
                // monitors saved under persistState.
                case INIT_DONE_WHAT:
                    if (safer.isSupported()) {
                        safer.initialized = true;
                        if (safer.webViewShown) {
                            safer.webView.setVisibility(View.VISIBLE);
                            safer.secureImageView.setVisibility(View.INVISIBLE);
                            if (!safer.backgroundViewable) {
                                safer.patternView.setVisibility(View.INVISIBLE);
                            } else {
                                safer.patternView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            safer.secureImageView.setVisibility(View.VISIBLE);
                            safer.patternView.setVisibility(View.VISIBLE);
                        }
                        safer.overlayView.setVisibility(View.INVISIBLE);
                        DebugLog.sendMessage(safer.handler, SAFER_AVAILABLE, null);
                        // Must follow the assignment to initialized, because restorePreferences
                        // checks isRunning.
                        safer.restorePreferences();
                    } else {
                        DebugLog.sendMessage(safer.handler, NOT_LATEST_LIBRARY, null);
                    }
                    proceed = false;
                    break;
                // Second half of refreshScreen: every view is flipped to the opposite state and
                // back, so each setVisibility is a real change rather than a no-op. The final
                // states match updateVisibility, which runs right after; e.g. with no leak and no
                // web view, the secure image and pattern end up visible and the overlay hidden.
                case REFRESH_DONE_WHAT:
                    if (!safer.hasActiveSecurity()) {
                        if (safer.webViewShown) {
                            safer.webView.setVisibility(View.INVISIBLE);
                            safer.webView.setVisibility(View.VISIBLE);
                            safer.secureImageView.setVisibility(View.VISIBLE);
                            safer.secureImageView.setVisibility(View.INVISIBLE);
                            if (!safer.backgroundViewable) {
                                safer.patternView.setVisibility(View.VISIBLE);
                                safer.patternView.setVisibility(View.INVISIBLE);
                            } else {
                                safer.patternView.setVisibility(View.INVISIBLE);
                                safer.patternView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            safer.secureImageView.setVisibility(View.INVISIBLE);
                            safer.secureImageView.setVisibility(View.VISIBLE);
                            safer.patternView.setVisibility(View.INVISIBLE);
                            safer.patternView.setVisibility(View.VISIBLE);
                        }
                        safer.overlayView.setVisibility(View.VISIBLE);
                        safer.overlayView.setVisibility(View.INVISIBLE);
                    } else {
                        safer.webView.setVisibility(View.VISIBLE);
                        safer.webView.setVisibility(View.INVISIBLE);
                        safer.secureImageView.setVisibility(View.VISIBLE);
                        safer.secureImageView.setVisibility(View.INVISIBLE);
                        safer.patternView.setVisibility(View.VISIBLE);
                        safer.patternView.setVisibility(View.INVISIBLE);
                        safer.overlayView.setVisibility(View.INVISIBLE);
                        safer.overlayView.setVisibility(View.VISIBLE);
                    }
                    proceed = false;
                    break;
                default:
                    proceed = false;
                    break;
            }

            DebugLog.debug("MyInnerHandler:handleMessage: " + msg.what + " message received");
            // Runs for every message, so each monitor event immediately decides again whether the
            // overlay must cover the screen.
            safer.updateVisibility();

            if (proceed) {
                // Forwards the original what and obj, so the app sees the same codes the monitors
                // sent.
                DebugLog.sendMessage(safer.handler, msg.what, msg.obj);
            }
        }
    }

    /**
     * @return returns true if at least one monitor currently reports a leak
     */
    private boolean hasActiveSecurity() {
        // Any one condition is enough; the Bluetooth and capture-key monitors are not consulted
        // here, so their events alone never raise the overlay.
        boolean protect = false;
        if (wifiService != null && wifiService.needsWifiDisable()) {
            protect = true;
        }
        if (usbService != null && usbService.isConnected()) {
            protect = true;
        }
        if (mirrorService != null && mirrorService.isMirroring()) {
            protect = true;
        }
        // The Wi-Fi Direct monitor is a second mirroring source; the field stays null when its
        // class could not be loaded.
        if (mirrorDisplayService != null && mirrorDisplayService.isConnected2()) {
            protect = true;
        }
        if (captureAppService != null && captureAppService.hasViolation()) {
            protect = true;
        }
        return protect;
    }

    /**
     * Acts only while running; otherwise the views keep their last state. A leak hides all content
     * and raises the overlay. Without one, the web view or the secure image is shown, and in web
     * view mode the pattern follows backgroundViewable.
     */
    private void updateVisibility() {
        if (isRunning()) {
            if (hasActiveSecurity()) {
                secureImageView.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.INVISIBLE);
                patternView.setVisibility(View.INVISIBLE);
                overlayView.setVisibility(View.VISIBLE);
            } else {
                if (webViewShown) {
                    webView.setVisibility(View.VISIBLE);
                    secureImageView.setVisibility(View.INVISIBLE);
                    if (!backgroundViewable) {
                        patternView.setVisibility(View.INVISIBLE);
                    } else {
                        patternView.setVisibility(View.VISIBLE);
                    }
                } else {
                    secureImageView.setVisibility(View.VISIBLE);
                    patternView.setVisibility(View.VISIBLE);
                }
                overlayView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Gate used before registering monitors, since monitors post to messageHandler and their
     * events are forwarded to handler.
     */
    private boolean isHandlerReady() {
        if (context != null && handler != null) {
            return true;
        } else {
            DebugLog.log("e", "checkHandler: handler is null");
            return false;
        }
    }

    @SuppressLint("InlinedApi")
    private boolean isUsbDebuggingEnabled() {
        // Reads the adb_enabled setting with 0 as the default, so an absent value counts as
        // disabled.
        ContentResolver resolver = context.getContentResolver();
        boolean enabled = false;
        if (Settings.Secure.getInt(resolver, "adb_enabled", 0) > 0) {
            enabled = true;
        }
        Log.i("MCS-A", "USB Debugging Mode : " + enabled);
        return enabled;
    }

    /**
     * Creates the monitor once with the current wifiWhitelist and registers it only when it is not
     * registered already, so repeated calls return true without registering twice. Returns false
     * when not running or when no handler is ready.
     */
    private boolean startWifiService() {
        boolean started = false;
        if (isRunning() && isHandlerReady()) {
            if (wifiService == null) {
                wifiService = new WifiMonitor(wifiWhitelist);
            }
            if (wifiService != null) {
                if (!wifiService.isRegistered()) {
                    started = wifiService.register(context, messageHandler);
                } else {
                    started = true;
                }
            }
            if (!started) {
                DebugLog.log("e", "WIFI_startService: Start wifi service has failed.");
            }
        }
        return started;
    }

    /**
     * Does nothing when the monitor was never created; exceptions from unregister are logged and
     * swallowed, so a pause goes on to stop the other monitors.
     */
    private void stopWifiService() {
        try {
            if (wifiService == null) {
                return;
            }
            if (wifiService.isRegistered()) {
                wifiService.unregister();
            }
        } catch (Exception e) {
            DebugLog.error("wifiStopService - Exception");
        }
    }

    /**
     * Same create-once, register-once pattern as startWifiService, with nothing passed to the
     * monitor's constructor.
     */
    private boolean startUsbService() {
        boolean started = false;
        if (isRunning() && isHandlerReady()) {
            if (usbService == null) {
                usbService = new UsbMonitor();
            }
            if (usbService != null) {
                if (!usbService.isRegistered()) {
                    started = usbService.register(context, messageHandler);
                } else {
                    started = true;
                }
            }
            if (!started) {
                DebugLog.log("e", "USB_startService: Start usb service has failed.");
            }
        }
        return started;
    }

    /**
     * Same shape as stopWifiService: a missing monitor is skipped and exceptions are only logged.
     */
    private void stopUsbService() {
        try {
            if (usbService == null) {
                return;
            }
            if (usbService.isRegistered()) {
                usbService.unregister();
            }
        } catch (Exception e) {
            DebugLog.error("usbStopService - Exception");
        }
    }

    /**
     * Same create-once, register-once pattern; a false result is logged and reported to
     * setSecureFlag as BLUETOOTH_START_ERROR.
     */
    private boolean startBluetoothService() {
        boolean started = false;
        if (isRunning() && isHandlerReady()) {
            if (bluetoothService == null) {
                bluetoothService = new BluetoothMonitor();
            }
            if (bluetoothService != null) {
                if (!bluetoothService.isRegistered()) {
                    started = bluetoothService.register(context, messageHandler);
                } else {
                    started = true;
                }
            }
            if (!started) {
                DebugLog.log("e", "BLUETOOTH_startService: bluetooth not register");
            }
        }
        return started;
    }

    /**
     * Same shape as the other stop methods: a missing monitor is skipped and exceptions are only
     * logged.
     */
    private void stopBluetoothService() {
        try {
            if (bluetoothService == null) {
                return;
            }
            if (bluetoothService.isRegistered()) {
                bluetoothService.unregister();
            }
        } catch (Exception e) {
            DebugLog.error("bluetoothStopService - Exception");
        }
    }

    /**
     * Combines two monitors. If the Wi-Fi Direct monitor's class cannot be loaded
     * (UnsupportedClassVersionError), mirroring proceeds with MirroringMonitor alone. When both
     * exist, the result is that of the last registration made: e.g. mirroring registers true but
     * the display monitor returns false, giving false.
     */
    private boolean startMirroringService() {
        boolean started = false;
        if (isRunning() && isHandlerReady()) {
            if (mirrorService == null) {
                mirrorService = new MirroringMonitor();
            }
            boolean displayCreated;
            if (mirrorDisplayService == null) {
                try {
                    mirrorDisplayService = new WifiDirectMonitor();
                    displayCreated = true;
                } catch (UnsupportedClassVersionError e) {
                    e.printStackTrace();
                    displayCreated = false;
                }
            } else {
                displayCreated = true;
            }
            // Passes when the display monitor exists or could never be loaded; the else branch
            // discards both monitors so that the next call creates them again.
            if (mirrorService != null && (!displayCreated || mirrorDisplayService != null)) {
                if (!mirrorService.isRegistered()) {
                    started = mirrorService.register(context, messageHandler);
                } else {
                    started = true;
                }
                if (mirrorDisplayService != null && !mirrorDisplayService.isRegistered()) {
                    started = mirrorDisplayService.register(context, messageHandler);
                }
            } else {
                mirrorService = null;
                mirrorDisplayService = null;
            }
            if (!started) {
                DebugLog.log("e", "mirroringStartService: mirroring not register");
            }
        }
        return started;
    }

    /**
     * Unregisters each monitor in turn; an exception from the first one skips the second.
     */
    private void stopMirroringService() {
        try {
            if (mirrorService != null && mirrorService.isRegistered()) {
                mirrorService.unregister();
            }
            if (mirrorDisplayService != null && mirrorDisplayService.isRegistered()) {
                mirrorDisplayService.unregister();
            }
        } catch (Exception e) {
            DebugLog.error("mirroringStopService - Exception");
        }
    }

    /**
     * Unlike the other monitors, this one calls register on every start, even when it is already
     * registered. An exception during creation or registration is counted as started and returns
     * true.
     */
    private boolean startCaptureAppService() {
        boolean started = false;
        try {
            if (!isRunning() || !isHandlerReady()) {
                return false;
            }
            if (captureAppService == null) {
                captureAppService = new ScreenCaptureMonitor(context);
            }
            if (captureAppService != null) {
                started = captureAppService.register(context, messageHandler);
            }
            if (!started) {
                DebugLog.log("e", "SCREENCAPTUREAPP_startService: capture app not register");
            }
        } catch (Exception e) {
            started = true;
            DebugLog.log("e", e.getMessage());
        }
        return started;
    }

    private void stopCaptureAppService() {
        try {
            if (captureAppService == null) {
                return;
            }
            if (captureAppService.isRegistered()) {
                captureAppService.unregister();
            }
        } catch (Exception e) {
            DebugLog.error("captureAppStopService - Exception");
        }
    }

    /**
     * started begins as true, so an already registered monitor reports success. Only handler
     * readiness is checked, not isRunning, because this result is what sets running; the monitor
     * also receives the activity window.
     */
    private boolean startCaptureKeyService() {
        boolean started = true;
        try {
            DebugLog.debug("starting screen capture key....");
            if (!isHandlerReady()) {
                return false;
            }
            if (captureKeyService == null) {
                captureKeyService = new ScreenCaptureKeyMonitor();
            }
            if (captureKeyService == null) {
                started = false;
            } else if (!captureKeyService.isRegistered()) {
                started = captureKeyService.register(context, messageHandler, activity.getWindow());
            }
            if (!started) {
                DebugLog.log("e", "SCREENCAPTUREKEY_startService: screenshot not register");
            }
        } catch (Exception e) {
            DebugLog.log("e", "captureKeyStartService - Exception");
            DebugLog.log("e", e.getMessage());
            started = false;
        }
        return started;
    }

    /**
     * Stopping this monitor is what leaves running false during a pause; exceptions are only
     * logged.
     */
    private void stopCaptureKeyService() {
        try {
            if (captureKeyService == null) {
                return;
            }
            if (captureKeyService.isRegistered()) {
                captureKeyService.unregister();
            }
            DebugLog.debug("stop screen capture key....");
        } catch (Exception e) {
            DebugLog.error("captureKeyStopService - Exception");
        }
    }

    /**
     * Merges the fetched lists only when the fetch fully succeeded (configStatus 1), skipping
     * duplicates, and records a differing server version in updatedVersion. The file is written
     * when it is absent or when the fetch succeeded; otherwise an existing file is kept as it is.
     */
    private void saveConfigToInternalStorage() {
        if (configStatus == 1) {
            if (!getVersion().equals(serverVersion)) {
                updatedVersion = serverVersion;
            }
            for (String ssid : ssidList) {
                if (!wifiWhitelist.contains(ssid)) {
                    wifiWhitelist.add(ssid);
                    DebugLog.debug("configFileToInternalStorage: " + ssid + " has added.");
                }
            }
            for (String packageName : packageNameList) {
                if (!appBlacklist.contains(packageName)) {
                    appBlacklist.add(packageName);
                    DebugLog.debug("configFileToInternalStorage: " + packageName + " has added.");
                }
            }
        }
        // fileList names the files in the app's private files directory, the same place the file
        // is written below.
        String[] files = context.fileList();
        boolean isExistFile = false;
        for (int i = 0; i < files.length; i++) {
            if (files[i].equals("MCS_config")) {
                isExistFile = true;
                break;
            }
        }
        Log.d("jdoe", "isExistFile==" + isExistFile);
        if (!isExistFile || configStatus == 1) {
            String dirPath = context.getFilesDir().getAbsolutePath();
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File configFile = new File(dirPath + "/MCS_config");
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(configFile);
                JSONArray blacklistArray = new JSONArray(appBlacklist);
                JSONArray whitelistArray = new JSONArray(wifiWhitelist);
                // The file holds two JSON objects back to back, not one document: e.g.
                // {"app_blacklist":["a.b"]}{"wifi_whitelist":["Net1"]}.
                String blacklistJson = "{\"app_blacklist\":" + blacklistArray.toString() + "}";
                String whitelistJson = "{\"wifi_whitelist\":" + whitelistArray.toString() + "}";
                // getBytes uses the platform default charset for both parts.
                stream.write(blacklistJson.getBytes());
                stream.write(whitelistJson.getBytes());
            } catch (FileNotFoundException e) {
                DebugLog.error("SAFER:configFileToInternalStorage:FileNotFoundException" + e.getMessage());
                DebugLog.writeLog(context.getPackageName(), ":SAFER:configFileToInternalStorage FileNotFoundException: " + e.getMessage());
            } catch (IOException e) {
                DebugLog.error("SAFER:configFileToInternalStorage:IOException" + e.getMessage());
                DebugLog.writeLog(context.getPackageName(), ":SAFER:configFileToInternalStorage IOException: " + e.getMessage());
            } catch (NullPointerException e) {
                DebugLog.error("SAFER:configFileToInternalStorage:NullPointerExceptionn" + e.getMessage());
                DebugLog.writeLog(context.getPackageName(), ":SAFER:configFileToInternalStorage NullPointerException: " + e.getMessage());
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        DebugLog.error("SAFER:configFileToInternalStorage:IOException" + e.getMessage());
                        DebugLog.writeLog(context.getPackageName(), ":SAFER:configFileToInternalStorage IOException(FileOutput close): " + e.getMessage());
                    }
                }
            }
            DebugLog.debug("configFileToInternalStorage: saving a list...");
        }
    }

    /**
     * Starts each monitor whose key was saved as true and adds its flag back. The flag is added
     * even if the start fails, so getSecureFlags can list a monitor that is not registered.
     * Nothing happens unless running and persistState are both true.
     */
    private void restorePreferences() {
        if (isRunning() && persistState) {
            SharedPreferences prefs = context.getSharedPreferences(STARTED_FUNCTIONS_PREFIX + context.getPackageName(), Context.MODE_PRIVATE);
            if (prefs.getBoolean(WIFI_START_PREF, false)) {
                startWifiService();
                DebugLog.debug("restorePreferences: start wifi security....");
                secureFlags.add(SECURE_FLAGS.SAFER_WIFI);
            }
            if (prefs.getBoolean(BLUETOOTH_START_PREF, false)) {
                startBluetoothService();
                DebugLog.debug("restorePreferences: start bluetooth security....");
                secureFlags.add(SECURE_FLAGS.SAFER_BLUETOOTH);
            }
            if (prefs.getBoolean(MIRRORING_START_PREF, false)) {
                startMirroringService();
                DebugLog.debug("restorePreferences: start Mirroring security....");
                secureFlags.add(SECURE_FLAGS.SAFER_MIRRORING);
            }
            if (prefs.getBoolean(WATERMARK_START_PREF, false)) {
                startWatermark();
                DebugLog.debug("restorePreferences: start Mirroring security....");
                secureFlags.add(SECURE_FLAGS.SAFER_WATERMARK);
            }
            if (prefs.getBoolean(USB_START_PREF, false)) {
                startUsbService();
                DebugLog.debug("restorePreferences: start usb security....");
                secureFlags.add(SECURE_FLAGS.SAFER_USB);
            }
        }
    }

    /**
     * Defaults: a normal serif face, text size 18 scaled by display density, gray text and 10%
     * opacity.
     */
    public void initWatermark(String strWatermark) {
        initWatermark(strWatermark, Typeface.create("Serif", Typeface.NORMAL), 18,
                Color.GRAY, 0.1f);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void initWatermark(String strWatermark, Typeface typeface, int textSize, int textColor, float alpha) {
        if (strWatermark == null || strWatermark == "") {
            watermarkBitmap = null;
        } else {
            float scale = context.getResources().getDisplayMetrics().density;
            float scaleTextSize = textSize * scale;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(typeface);
            paint.setColor(textColor);
            paint.setTextSize(scaleTextSize);

            float textWidth = paint.measureText(strWatermark);
            watermarkBitmap = Bitmap.createBitmap((int) (textWidth + 10), (int) (2.3 * scaleTextSize), Bitmap.Config.ARGB_8888);
            Canvas watermarkCanvas = new Canvas(watermarkBitmap);

            Rect bounds = new Rect();
            paint.getTextBounds(strWatermark, 0, strWatermark.length(), bounds);
            // The offsets are a sixth of the free space and are later multiplied by density: e.g.
            // width 210 and bounds width 196 give x = 2, drawn at 4 px; height 82 and bounds
            // height 26 give y = (82 + 33.8) / 6 → 19, drawn at 38 px.
            int x = (watermarkBitmap.getWidth() - bounds.width()) / 6;
            int y = (int) ((watermarkBitmap.getHeight() + bounds.height() * 1.3) / 6);
            watermarkCanvas.drawText(strWatermark, x * scale, y * scale, paint);

            // Alpha is applied only when a bitmap was produced; the null branch above returns
            // without changing patternView's current background.
            setWatermarkAlpha(alpha);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setWatermarkAlpha(double alpha) {
        // Needs both the bitmap and the view; during the first setupViews call the bitmap is still
        // null, so nothing is drawn.
        if (watermarkBitmap == null || patternView == null)
            return;

        Bitmap newBitmap = watermarkBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int opacity = (int) (255.0 * alpha);
        int mask = (opacity << 24) | 0x00FFFFFF;
        // A per-pixel getPixel/setPixel loop, so the cost grows with the text bitmap's width times
        // height, not with the screen size.
        for (int x = 0; x < newBitmap.getWidth(); x++) {
            for (int y = 0; y < newBitmap.getHeight(); y++) {
                newBitmap.setPixel(x, y, newBitmap.getPixel(x, y) & mask);
            }
        }

        BitmapDrawable background = new BitmapDrawable(null, newBitmap);
        background.setTileModeX(Shader.TileMode.REPEAT);
        background.setTileModeY(Shader.TileMode.REPEAT);
        // setBackground exists from API 16; older platforms throw NoSuchMethodError and get the
        // deprecated equivalent.
        try {
            patternView.setBackground(background);
        } catch (NoSuchMethodError e) {
            patternView.setBackgroundDrawable(background);
        }
    }

    /**
     * Ignored until initialized. Resume registers the capture-key monitor again (its result
     * becomes running), then the capture-app monitor and any persisted monitors, and refreshes the
     * screen on devices that DeviceCapabilities flags. Pause stops all monitors and the watermark
     * but keeps saved preferences, so a later resume with persistState restores them.
     */
    public void setEvent(APPLICATION_EVENT flag) {
        if (!initialized)
            return;
        if (APPLICATION_EVENT.APP_RESUME == flag) {
            DebugLog.debug("onResume event received");
            // The capture-key monitor must come first: the other starts check isRunning, which
            // depends on running.
            running = startCaptureKeyService();
            startCaptureAppService();
            restorePreferences();
            if (DeviceCapabilities.needsRefresh()) {
                refreshScreen();
            }
        } else if (APPLICATION_EVENT.APP_PAUSE == flag) {
            DebugLog.debug("onPause event received");
            stopWifiService();
            stopUsbService();
            stopMirroringService();
            stopBluetoothService();
            stopCaptureAppService();
            stopWatermark();
            stopCaptureKeyService();
            running = false;
        }
    }

    /**
     * Brings every monitor in line with flags: requested ones are started and the others stopped,
     * and a failed start removes its flag and adds its error code. The caller's set becomes
     * secureFlags and is edited in place. Example: {SAFER_WIFI, SAFER_USB} with USB failing
     * returns {FAIL, USB_START_ERROR} and leaves secureFlags as {SAFER_WIFI}.
     */
    public EnumSet<RETURN_CODES> setSecureFlag(EnumSet<SECURE_FLAGS> flags) {
        EnumSet<RETURN_CODES> set = EnumSet.noneOf(RETURN_CODES.class);
        RETURN_CODES code;
        // When not running, content is covered and the result is {FAIL, SAFER_UNAVAILABLE}.
        if (!isRunning()) {
            secureImageView.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.INVISIBLE);
            patternView.setVisibility(View.INVISIBLE);
            overlayView.setVisibility(View.VISIBLE);
            code = RETURN_CODES.SAFER_UNAVAILABLE;
            set.add(RETURN_CODES.FAIL);
        } else {
            if (flags != null) {
                secureFlags = flags;
                if (secureFlags.contains(SECURE_FLAGS.SAFER_WIFI)) {
                    if (!startWifiService()) {
                        set.add(RETURN_CODES.WIFI_START_ERROR);
                        secureFlags.remove(SECURE_FLAGS.SAFER_WIFI);
                    }
                } else stopWifiService();

                if (secureFlags.contains(SECURE_FLAGS.SAFER_USB)) {
                    if (!startUsbService()) {
                        set.add(RETURN_CODES.USB_START_ERROR);
                        secureFlags.remove(SECURE_FLAGS.SAFER_USB);
                    }
                } else stopUsbService();

                if (secureFlags.contains(SECURE_FLAGS.SAFER_MIRRORING)) {
                    if (!startMirroringService()) {
                        set.add(RETURN_CODES.MIRRORING_START_ERROR);
                        secureFlags.remove(SECURE_FLAGS.SAFER_MIRRORING);
                    }
                } else stopMirroringService();

                if (secureFlags.contains(SECURE_FLAGS.SAFER_BLUETOOTH)) {
                    if (!startBluetoothService()) {
                        set.add(RETURN_CODES.BLUETOOTH_START_ERROR);
                        secureFlags.remove(SECURE_FLAGS.SAFER_BLUETOOTH);
                    }
                } else stopBluetoothService();

                if (secureFlags.contains(SECURE_FLAGS.SAFER_WATERMARK)) {
                    if (!startWatermark()) {
                        set.add(RETURN_CODES.WATERMARK_START_ERROR);
                        secureFlags.remove(SECURE_FLAGS.SAFER_WATERMARK);
                    }
                } else stopWatermark();

                // Runs after startWatermark, which forces the overlay visible, so the overlay is
                // hidden again here when no leak is active.
                updateVisibility();
                code = set.isEmpty() ? RETURN_CODES.SUCCESS : RETURN_CODES.FAIL;
                set.add(code);
                // Saves what actually registered rather than what was requested; the watermark has
                // no monitor, so its flag is saved instead.
                if (persistState) {
                    SharedPreferences prefs = context.getSharedPreferences(STARTED_FUNCTIONS_PREFIX + context.getPackageName(), Context.MODE_PRIVATE);
                    prefs.edit()
                            .putBoolean(WIFI_START_PREF, wifiService != null && wifiService.isRegistered())
                            .putBoolean(BLUETOOTH_START_PREF, bluetoothService != null && bluetoothService.isRegistered())
                            .putBoolean(MIRRORING_START_PREF, mirrorService != null && mirrorService.isRegistered())
                            .putBoolean(USB_START_PREF, usbService != null && usbService.isRegistered())
                            .putBoolean(WATERMARK_START_PREF, secureFlags.contains(SECURE_FLAGS.SAFER_WATERMARK))
                            .commit();
                }
                // Returns here so the two failure paths below share the tail that adds code.
                return set;
            } else {
                code = RETURN_CODES.SECURE_FLAGS_NULL;
                set.add(RETURN_CODES.FAIL);
            }
        }
        set.add(code);
        return set;
    }

    /**
     * Adds the flag to the stored set and applies the whole set again through setSecureFlag, so
     * every other monitor is rechecked too. A flag that is already present returns SUCCESS without
     * touching any monitor; any start error in the result gives FAIL.
     */
    public RETURN_CODES addSecureFlag(SECURE_FLAGS flag) {
        RETURN_CODES code;
        if (!isRunning()) {
            secureImageView.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.INVISIBLE);
            patternView.setVisibility(View.INVISIBLE);
            overlayView.setVisibility(View.VISIBLE);
            code = RETURN_CODES.SAFER_UNAVAILABLE;
        } else {
            if (!secureFlags.contains(flag)) {
                secureFlags.add(flag);
                if (setSecureFlag(secureFlags).contains(RETURN_CODES.SUCCESS)) {
                    return RETURN_CODES.SUCCESS;
                } else {
                    return RETURN_CODES.FAIL;
                }
            }
            return RETURN_CODES.SUCCESS;
        }
        return code;
    }

    /**
     * The reverse of addSecureFlag: removing the flag and applying the set again stops that
     * monitor, and a flag that is absent returns SUCCESS at once.
     */
    public RETURN_CODES removeSecureFlag(SECURE_FLAGS flag) {
        RETURN_CODES code;
        if (!isRunning()) {
            secureImageView.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.INVISIBLE);
            patternView.setVisibility(View.INVISIBLE);
            overlayView.setVisibility(View.VISIBLE);
            code = RETURN_CODES.SAFER_UNAVAILABLE;
        } else {
            if (secureFlags.contains(flag)) {
                secureFlags.remove(flag);
                if (setSecureFlag(secureFlags).contains(RETURN_CODES.SUCCESS)) {
                    return RETURN_CODES.SUCCESS;
                } else {
                    return RETURN_CODES.FAIL;
                }
            }
            return RETURN_CODES.SUCCESS;
        }
        return code;
    }

    /**
     * Returns the live set, so changes made by the caller alter the instance's record without
     * starting or stopping any monitor.
     */
    public EnumSet<SECURE_FLAGS> getSecureFlags() {
        return secureFlags;
    }

    /**
     * Hides the pattern and the overlay with GONE, so neither covers content until a later
     * visibility update sets them again.
     */
    private void stopWatermark() {
        try {
            hideViews();
        } catch (Exception e) {
            DebugLog.error("StopServiceWaterMark - Exception");
        }
    }

    /**
     * NO_WRAP keeps the output free of line breaks so it can be compared with the stored list
     * entries; the bytes come from the platform default charset.
     */
    private String encodeBase64(String f_str_word) {
        String org_message = f_str_word;
        String encodemessage = null;
        byte[] encodebyte = org_message.getBytes();
        encodemessage = Base64.encodeToString(encodebyte, Base64.NO_WRAP);
        return encodemessage;
    }

    /**
     * Base64.DEFAULT decoding accepts line breaks in the input; the bytes become a string with the
     * default charset.
     */
    private String decodeBase64(String f_str_word) {
        String encodemessage = f_str_word;
        String decodemessage = null;
        byte[] decodebyte = Base64.decode(encodemessage, Base64.DEFAULT);
        decodemessage = new String(decodebyte);
        return decodemessage;
    }


    /**
     * Always reports success, since showing the two views cannot fail here.
     */
    private boolean startWatermark() {
        showViews();
        return true;
    }

    /**
     * Makes both the pattern and the overlay visible; callers run updateVisibility afterwards to
     * hide the overlay again when no leak is active.
     */
    private void showViews() {
        if (patternView != null) {
            patternView.setVisibility(View.VISIBLE);
        }
        if (overlayView != null) {
            overlayView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses GONE rather than the INVISIBLE used elsewhere; updateVisibility later sets these views
     * back to VISIBLE or INVISIBLE.
     */
    private void hideViews() {
        if (patternView != null) {
            patternView.setVisibility(View.GONE);
        }
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    private void createExpiredWatermark() {
        // Draws this fixed message in blue at size 10 with a gray shadow, on a bitmap 20 px wider
        // than the text and 170 px tall, with its baseline at (10, 160), then applies it to
        // patternView.
        String strWatermark = "\ud654\uba74 \ucea1\uccd0 \ubc29\uc9c0 \ubaa8\ub4c8\uc758 \ub370\ubaa8 \uc0ac\uc6a9\uae30\uac04\uc774 \ub9cc\ub8cc\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";

        Typeface typeface = Typeface.create("Serif", Typeface.NORMAL);
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setColor(Color.BLUE);
        paint.setTextSize(10);
        paint.setShadowLayer(1, 0f, 1, Color.GRAY);

        float textWidth = paint.measureText(strWatermark);
        watermarkBitmap = Bitmap.createBitmap((int) (textWidth + 20), 170, Bitmap.Config.ARGB_8888);
        Canvas watermarkCanvas = new Canvas(watermarkBitmap);

        Rect bounds = new Rect();
        // Measures only the first 30 characters, so the fixed text must be at least that long or
        // the call throws.
        paint.getTextBounds(strWatermark, 0, 30, bounds);
        watermarkCanvas.drawText(strWatermark, 10, 160, paint);

        setWatermarkAlpha(255.0);
    }

    /**
     * Replaces the process-wide default SSL socket factory for HttpsURLConnection through
     * installTrustAllManager.
     */
    static void trustAllCertificates() {
        installTrustAllManager();
    }

    /**
     * Passes every check on to the platform default verifier, so its result is the same as
     * HttpsURLConnection's own default decision.
     */
    public static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Fetches the remote XML config and collects the text of version, ssid and packageName
     * elements into serverVersion, ssidList and packageNameList. Returns 1 only when the whole
     * document was read, and 0 for a missing or scheme-only URL or any failure. Failures also post
     * their error code through messageHandler, which forwards it to the app.
     */
    private int startNetworkTask(String URL) {
        boolean res = false;

        if (URL == null || URL.isEmpty() || URL.equals("http://") || URL.equals("https://"))
            return 0;

        InputStream stream = null;
        try {
            URLConnection connection = new URL(URL).openConnection();
            // One second each for connecting and reading, so a slow server fails quickly and
            // configReceiver stops waiting.
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            stream = new BufferedInputStream(connection.getInputStream());

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(stream, null);

            boolean boolVersion = false;
            boolean boolSsid = false;
            boolean boolPackageName = false;
            int parserEvent = parser.getEventType();
            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                switch (parserEvent) {
                    case XmlPullParser.START_TAG:

                        String tagName = parser.getName();
                        // Each flag stays true from its start tag to its end tag, so only text
                        // inside those elements is collected; e.g. <ssid> Guest Net </ssid> adds
                        // "GuestNet", because all whitespace is removed.
                        if (tagName.compareTo("version") == 0)
                            boolVersion = true;
                        if (tagName.compareTo("ssid") == 0)
                            boolSsid = true;
                        if (tagName.compareTo("packageName") == 0)
                            boolPackageName = true;
                        break;

                    case XmlPullParser.TEXT:
                        // Text is kept only when the URL fetched is the configured one, so any
                        // other URL is parsed but nothing is stored.
                        if (boolVersion && URL.equals(mcsConfigUrl))
                            serverVersion = parser.getText().replaceAll("\\p{Space}", "");
                        if (boolSsid && URL.equals(mcsConfigUrl))
                            ssidList.add(parser.getText().replaceAll("\\p{Space}", ""));
                        if (boolPackageName && URL.equals(mcsConfigUrl))
                            packageNameList.add(parser.getText().replaceAll("\\p{Space}", ""));
                        break;

                    case XmlPullParser.END_TAG:
                        tagName = parser.getName();
                        if (tagName.compareTo("version") == 0)
                            boolVersion = false;
                        if (tagName.compareTo("ssid") == 0)
                            boolSsid = false;
                        if (tagName.compareTo("packageName") == 0)
                            boolPackageName = false;
                        break;

                    // Any other event, such as the start of the document, is only logged.
                    default:
                        DebugLog.writeLog(context.getPackageName(), "startNetworkTask default");
                        break;

                }
                parserEvent = parser.next();
            }

            // Reached only after END_DOCUMENT; an error part way through lands in a catch and
            // returns 0, while values collected before it stay in the lists.
            res = true;
        } catch (XmlPullParserException e) {
            DebugLog.writeLog(context.getPackageName(), ":SAFER:startNetworkTask(" + URL + ") XmlPullParserException: " + e.getMessage());
            DebugLog.sendMessage(messageHandler, XML_PULLPARSER_EXCEPTION, null);
        } catch (SocketTimeoutException e) {
            DebugLog.writeLog(context.getPackageName(), ":SAFER:startNetworkTask(" + URL + ") SocketTimeoutException: " + e.getMessage());
            DebugLog.sendMessage(messageHandler, SOCKET_TIMEOUT_EXCEPTION, null);
        } catch (MalformedURLException e) {
            DebugLog.writeLog(context.getPackageName(), ":SAFER:startNetworkTask(" + URL + ") MalformedURLException: " + e.getMessage());
            DebugLog.sendMessage(messageHandler, MALFORMED_URL_EXCEPTION, null);
        } catch (IOException e) {
            DebugLog.writeLog(context.getPackageName(), ":SAFER:startNetworkTask(" + URL + ") IOException: " + e.getMessage());
            DebugLog.sendMessage(messageHandler, NETWORK_IO_EXCEPTION, null);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    DebugLog.writeLog(context.getPackageName(), ":SAFER:startNetworkTask(" + URL + ") IOException: " + e.getMessage());
                }
            }
        }
        return res ? 1 : 0;
    }

    /**
     * Implemented in the loaded native library; DecodeMeta treats a return of 0 as success and
     * expects the decoded output written to the destination path.
     */
    public native int DecodeData(String f_str_src, String f_str_dest);


    /**
     * Decodes protected content through DecodeData into a temporary file named by the current
     * time, reads a text part and an image from it, and shows the image in secureImageView. It
     * then lays out the content area again with two buttons and an info line. The temporary file
     * is deleted on success and on failure, and the decoded text, or an empty string if anything
     * failed, becomes the watermark.
     */
    public void DecodeMeta(String strChar, Typeface typeface, int textSize, int textColor, float alpha, int nTrans) {
        String strDecode = "";
        String strCurDir = context.getFilesDir().toString();
        SimpleDateFormat secFormat = new SimpleDateFormat("yyyyMMdd-HH-mm-ss-SSS", Locale.KOREA);
        String strCurTime = secFormat.format(new java.util.Date());
        String strDecodeImgFile = new String(strCurDir + "/" + strCurTime + "meta_DecImg.dat");
        // Empty or single-character input skips decoding entirely and goes straight to
        // initWatermark with the empty string.
        if (strChar.length() > 1 && DecodeData(strChar, strDecodeImgFile) == 0) {
            try {
                FileInputStream fis = new FileInputStream(strDecodeImgFile);
                BufferedInputStream bis = new BufferedInputStream(fis);
                // 10-byte length header, then the text, then another 10-byte header and the image
                byte[] b1 = new byte[10];
                bis.read(b1, 0, 10);
                String strLike1 = new String(b1);
                // The header must hold only decimal digits: e.g. "0000000012" gives 12 text bytes,
                // while spaces or letters throw and land in the catch below.
                int textLength = Integer.valueOf(strLike1);
                byte[] b2 = new byte[textLength];
                bis.read(b2, 0, textLength);
                String strText = new String(b2, "KSC5601");
                byte[] b3 = new byte[10];
                bis.read(b3, 0, 10);
                String strLike2 = new String(b3);
                // Everything after the second header is decoded as the image; BitmapFactory yields
                // null for unreadable data, which leaves secureImageView blank.
                decodedBitmap = BitmapFactory.decodeStream(bis);

                secureImageView.setImageBitmap(decodedBitmap);

                // nTrans runs from 0 to 255 and is scaled to the 0–1 range of setAlpha: e.g. 128
                // gives about 0.502.
                double ntmpTrans = nTrans;
                ntmpTrans = (ntmpTrans / 255.0);
                try {
                    secureImageView.setAlpha((float) ntmpTrans);
                } catch (NoSuchMethodError e) {
                    // Fallback for platforms without View.setAlpha(float), passing the raw 0–255
                    // value instead.
                    secureImageView.setAlpha(nTrans);
                }
                bis.close();
                File myFile = new File(strDecodeImgFile);
                if (myFile.exists()) {
                    myFile.delete();
                }
                strDecode = new String(strText);

                mapButton = new Button(activity);
                mapButton.setText("\uc2e4\uc81c \uac70\uc8fc\uc9c0 \uc9c0\ub3c4\ub85c \ubcf4\uae30");
                deleteButton = new Button(activity);
                deleteButton.setText("\uc0c8\ub85c\uace0\uce68");
                infoText = new TextView(activity);
                infoText.setText("\ub370\uc774\ud130 \uc624\ub958\uc2dc \uc0c8\ub85c\uace0\uce68 \ubc84\ud2bc\uc744 \ub204\ub978 \ud6c4 \ub2e4\uc2dc \uc870\ud68c\ud558\uc138\uc694.");
                infoText.setTextColor(Color.parseColor("#000000"));
                infoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);

                // status bar height, except on xlarge screens
                int statusBarHeight;
                int resourceId;
                // Status bar height is reserved except on xlarge screens or when the system
                // dimension cannot be found.
                if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE
                        && (resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android")) > 0) {
                    statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
                } else {
                    statusBarHeight = 0;
                }
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                int screenHeight;
                // Landscape takes the shorter side as the height and portrait the longer one,
                // whichever way the metrics report width and height.
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    screenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
                } else {
                    screenHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
                }
                // Example: a portrait screen 1920 px tall gives buttons 153 px high; with a 63 px
                // status bar, 216 px are reserved and the image area is 1704 px.
                int buttonHeight = (int) (screenHeight * 0.08);
                int reservedHeight = statusBarHeight + buttonHeight;

                FrameLayout.LayoutParams mapParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, buttonHeight, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, buttonHeight / 2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                FrameLayout.LayoutParams refreshParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, buttonHeight, Gravity.BOTTOM | Gravity.RIGHT);
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 49.0f);
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, screenHeight - reservedHeight, 49.0f);

                // Each view is detached from any previous parent first, because adding a view that
                // already has a parent throws IllegalStateException.
                if (patternView != null && patternView.getParent() != null) {
                    ((ViewManager) patternView.getParent()).removeView(patternView);
                }
                if (secureImageView != null && secureImageView.getParent() != null) {
                    ((ViewManager) secureImageView.getParent()).removeView(secureImageView);
                }
                if (mapButton != null && mapButton.getParent() != null) {
                    ((ViewManager) mapButton.getParent()).removeView(mapButton);
                }
                if (deleteButton != null && deleteButton.getParent() != null) {
                    ((ViewManager) deleteButton.getParent()).removeView(deleteButton);
                }
                if (infoText != null && infoText.getParent() != null) {
                    ((ViewManager) infoText.getParent()).removeView(infoText);
                }
                // The map and refresh buttons sit half a button height above the bottom edge,
                // leaving that strip for the info text.
                mapParams.setMargins(0, 0, 0, buttonHeight / 2);
                refreshParams.setMargins(0, 0, 0, buttonHeight / 2);
                textParams.setMargins(0, 0, 0, 0);
                // The pattern and the secure image share one params object; views added later draw
                // above earlier ones in the content frame.
                activity.addContentView(patternView, imageParams);
                activity.addContentView(secureImageView, imageParams);
                activity.addContentView(mapButton, mapParams);
                activity.addContentView(deleteButton, refreshParams);
                activity.addContentView(infoText, textParams);
                // The buttons stay hidden until SetButton or SetButtonDel gives them their
                // actions.
                mapButton.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                DebugLog.error("DecodeMeta:Exception: " + e.getMessage());
                DebugLog.writeLog(context.getPackageName(), "SAFER:DecodeMeta Exception: " + e.getMessage());
                // Deletes the partial temporary file on any failure, including a bad header.
                new File(strDecodeImgFile).delete();
            }
        }

        // Runs whether or not decoding worked, so a failed decode clears the watermark.
        initWatermark(strDecode, typeface, textSize, textColor, alpha);
    }

    /**
     * Shows the map button and arms it to open strURL in a new full-screen WebView with JavaScript
     * enabled; mapButton must already exist from DecodeMeta. The click records webViewShown and
     * backgroundViewable, which updateVisibility, reinitialize and SaferHandler use to keep the
     * web view showing while no leak is active.
     */
    public void SetButton(final String strURL, final boolean bViewableBackground) {
        Log.d("[MA]", "[SetButton][mActivity=" + activity + "]");
        // The new WebView replaces the field at once, so visibility changes made before the click
        // act on a view that is not yet attached.
        this.webView = new WebView(activity);
        mapButton.setVisibility(View.VISIBLE);
        Log.d("[MA]", "[strURL=" + strURL + "]");
        Log.d("[MA]", "[bViewableBackground=" + bViewableBackground + "]");
        mapButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("[MA]", "[SetButton][Listen Click]mActivity=" + activity + "]");
                Log.d("[MA]", "[Listen Click]");
                // Set to GONE and then INVISIBLE; the button ends INVISIBLE.
                mapButton.setVisibility(View.GONE);
                Log.d("[MA]", "[Map button GONE]");
                mapButton.setVisibility(View.INVISIBLE);
                Log.d("[MA]", "[Map button INVISIBLE]");
                webView.setWebChromeClient(new SecureWebChromeClient());
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                // euc-kr applies only to pages that declare no encoding of their own.
                settings.setDefaultTextEncodingName("euc-kr");
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                activity.addContentView(webView, params);


                Log.d("[MA]", "[add view]");
                webView.loadUrl(strURL);
                Log.d("[MA]", "[load url]");

                backgroundViewable = bViewableBackground;
                webViewShown = true;
                if (webViewShown) {
                    webView.setVisibility(View.VISIBLE);
                    Log.d("[MA]", "[make visible webview]");
                    secureImageView.setVisibility(View.INVISIBLE);
                    if (!backgroundViewable) {
                        Log.d("[MA]", "[2]");
                        patternView.setVisibility(View.INVISIBLE);
                    } else {
                        Log.d("[MA]", "[1]");
                        // 0.5882353 is 150/255, which makes the page partly transparent.
                        webView.setAlpha(0.5882353f);
                        patternView.setVisibility(View.VISIBLE);

                        LinearLayout.LayoutParams patternParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                49.0f);

                        ((ViewManager) secureImageView.getParent()).removeView(secureImageView);
                        ((ViewManager) patternView.getParent()).removeView(patternView);

                        // Adding the secure image and the pattern again after the web view places
                        // them above it in drawing order, with the pattern on top.
                        activity.addContentView(secureImageView, patternParams);
                        activity.addContentView(patternView, patternParams);
                    }
                } else {
                    Log.d("[MA]", "[3]");
                }
                // The overlay is hidden here without consulting hasActiveSecurity; the next
                // message handled recomputes it.
                overlayView.setVisibility(View.INVISIBLE);


            }
        });
    }


    /**
     * Shows the refresh button and arms it to start UrlDownloadTask for strURL and then finish the
     * activity at once, without waiting for the download. deleteButton must already exist from
     * DecodeMeta.
     */
    public void SetButtonDel(final String strURL) {
        Log.d("[MA]", "[SetButtonDel]"+"]mActivity=" + activity + "]");
        this.webView = new WebView(activity);
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("[MA]", "[SetButtonDel]][Listen click]mActivity=" + activity + "]");
                deleteButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.INVISIBLE);
                new UrlDownloadTask().execute(strURL);
                activity.finish();
            }
        });
    }

    /**
     * Covers content with the overlay at once; after 500 ms on a worker thread it posts
     * REFRESH_DONE_WHAT, so the handler restores the views on its own thread. An interrupted sleep
     * posts early.
     */
    private void refreshScreen() {
        secureImageView.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.INVISIBLE);
        patternView.setVisibility(View.INVISIBLE);
        overlayView.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    DebugLog.writeLog(context.getPackageName(), ":SAFER:refreshScreen() InterruptedException: " + e.getMessage());
                }
                DebugLog.sendMessage(messageHandler, REFRESH_DONE_WHAT, null);
            }
        }.start();
    }

    /**
     * SSLContext.init with null key and trust managers uses the platform defaults; the resulting
     * factory becomes the default for every later HttpsURLConnection in the process. Failures are
     * only printed.
     */
    private static void installTrustAllManager() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The empty onShowCustomView means a page's request to show a full-screen custom view is
     * neither displayed nor answered through its callback.
     */
    private class SecureWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        }
    }

    /**
     * Downloads strURL on a background thread and returns a status string: "OK" once the body has
     * been read to its end, otherwise a fixed message. onPostExecute is empty, so nothing acts on
     * the result.
     */
    private class UrlDownloadTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String strURL = params[0];

            String strContent = "";
            // A URL of one character or less is not fetched and yields the fixed no-data message.
            if (strURL.length() > 1) {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(strURL);
                    conn = (HttpURLConnection) url.openConnection();
                    // For https, the connection is opened again after the default SSL factory is
                    // installed, so the new connection uses that factory; the earlier conn is
                    // simply replaced.
                    if (url.getProtocol().toLowerCase(Locale.getDefault()).equals("https")) {
                        // Use the platform's certificate validation
                        SAFER.trustAllCertificates();
                        HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
                        conn = httpsConnection;

                        // Verify the host name with the platform's verifier
                        httpsConnection.setHostnameVerifier(SAFER.DO_NOT_VERIFY);

                        httpsConnection.setRequestProperty("Accept", "text/*");
                        httpsConnection.setRequestProperty("User-Agent", "Chrome");
                        httpsConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

                        httpsConnection.setUseCaches(true);
                    } else {
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("Accept", "text/*");
                        conn.setRequestProperty("User-Agent", "Chrome");
                        conn.setRequestProperty("Content-type", "text/html");

                        conn.setUseCaches(true);
                    }
                    // Both timeouts come from timeoutMs, 5000 ms.
                    conn.setConnectTimeout(timeoutMs);
                    conn.setReadTimeout(timeoutMs);
                    BufferedInputStream bin = new BufferedInputStream(conn.getInputStream());
                    int nTotalSize = conn.getContentLength();

                    // Without a Content-Length header, as with chunked responses, the size is -1
                    // and the task stops with an error message before allocating a buffer.
                    if (nTotalSize == -1) {
                        conn.disconnect();
                        Log.d("ContentValues", "+++++++++nTotalSize = -1");
                        return "파일다운로드중 오류 발생.\nSize is -1.";
                    }
                    byte[] buffer = new byte[nTotalSize];
                    int nPos = 0;

                    int nRead = 0;
                    byte[] tmp = null;
                    // Drains the stream until the end of the data; nPos sums the bytes read so
                    // far.
                    while ((nRead = bin.read(buffer)) != -1) {
                        tmp = new byte[nRead];
                        System.arraycopy(buffer, nPos, tmp, 0, nRead);
                        nPos += nRead;
                    }

                    if (bin != null) {
                        try {
                            bin.close();
                        } catch (IOException e) {
                        }
                    }
                    conn.disconnect();
                    strContent = "OK";

                } catch (Exception e) {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    strContent = "파일다운로드중 오류 발생.\nException.";
                }
            } else {
                strContent = "처리할 데이터가 없습니다.";
            }
            return strContent;

        }

        protected void onPreExecute() {
            super.onPreExecute();

        }

        protected void onProgressUpdate(String... progress) {


        }

        protected void onPostExecute(String result) {


        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }
    }
}
