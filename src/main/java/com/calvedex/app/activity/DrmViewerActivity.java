/*
 * Shows DRM-protected content through the SAFER library and reacts to the security events that
 * SAFER reports. Each onResume takes the SAFER instance bound to this activity's DrmHandler. It
 * reads a caret-separated note from SharedApplication and splits it into meta data, a button URL
 * and a reset URL. It hands these to SAFER and then signals APP_RESUME. onPause signals APP_PAUSE
 * and clears the shared note, so a later resume without a fresh note finishes the activity. SAFER
 * posts event codes back to DrmHandler, which turns most of them into a short toast.
 */
package com.calvedex.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.talsara.safer.SAFER;
import com.calvedex.app.R;
import com.calvedex.app.SharedApplication;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public class DrmViewerActivity extends Activity {
    private Context context = null;
    /**
     * Fetched again on every onResume and set to null in onDestroy, so it stays null until the
     * first resume.
     */
    private SAFER safer = null;
    private DrmHandler handler = null;

    /**
     * Read only to pick the log text in the SAFER_AVAILABLE branch.
     */
    private boolean captureEnabled = true;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.drm_viewer);

        // Kept so the static handler can build toasts through its weak activity reference.
        this.context = this;
        // Created in onCreate because onResume passes it to SAFER.getInstance as the target for
        // event messages.
        this.handler = new DrmHandler(this);
        Log.e("DrmViewerActivity", "-------> start application: DrmViewerActivity: onCreate()");
    }

    //Memory Leak \ubc29\uc9c0\ub97c \uc704\ud55c static \uc120\uc5b8 handler class
    private static class DrmHandler extends Handler {
        /**
         * Held weakly so a pending message does not keep a destroyed activity reachable.
         */
        WeakReference<DrmViewerActivity>  activityRef;
        DrmHandler(DrmViewerActivity activity) {
            activityRef = new WeakReference<DrmViewerActivity>(activity);
        }

        /**
         * Maps the SAFER event code in msg.what to a toast text. SAFER_AVAILABLE and unlisted
         * codes return early, so only the other branches reach the toast at the end.
         */
        @Override
        public void handleMessage(Message msg) {
            String strToast = "";
            DrmViewerActivity activity = activityRef.get();

            Log.d("\ub9c8\ud06c\uc560\ub2c8", "-------> DrmViewerActivity: handleMessage : " + msg.what);

            if (msg.what == SAFER.WIFI_DEACTIVATED) {
                strToast = "Wi-Fi 보안 위험이 발생하였습니다. Wi-Fi 연결을 종료합니다.";
            } else if (msg.what == SAFER.WIFI_LEAK_APPEARED) {
                strToast = "허가되지 않은 Wi-Fi(SSID)에 연결되었습니다.";
            } else if (msg.what == SAFER.BLUETOOTH_DEACTIVATED) {
                strToast = "Bluetooth를 종료합니다.: DrmViewerActivity";
            } else if (msg.what == SAFER.BLUETOOTH_LEAK_APPEARED) {
                strToast = "Bluetooth 보안 위험이 발생하였습니다. Bluetooth를 종료합니다.: DrmViewerActivity";
            } else if (msg.what == SAFER.BLUETOOTH_LEAK_APPEARED) {
                strToast = "허가되지 않은 Bluetooth에 연결되었습니다.: DrmViewerActivity";
            } else if (msg.what == SAFER.EMULATOR_LEAK_APPEARED) {
                strToast = "에뮬레이터에서 사용이 불가합니다.";
            } else if (msg.what == SAFER.MIRRORING_LEAK_APPEARED) {
                strToast = "Mirroring 연결이 감지되었습니다.";
            } else if (msg.what == SAFER.ROOTING_LEAK_APPEARED) {
                strToast = "루팅된 단말에서 사용이 불가합니다.";
            } else if (msg.what == SAFER.SCREENCAPTUREAPP_LEAK_APPEARED) {
                // Builds one line per map entry as "value : key" from the HashMap in msg.obj, then
                // appends the trailing notice.
                StringBuilder sb = new StringBuilder();
                HashMap hashApp = null;
                if (msg.obj instanceof HashMap) {
                    hashApp = (HashMap) msg.obj;
                }

                for(Iterator iterator = hashApp.keySet().iterator(); iterator.hasNext(); ) {
                    String key = (String)iterator.next();
                    sb.append( hashApp.get(key) + " : " + key + "\r\n");
                }
                strToast = sb.toString() + "스크린캡처 앱이 발견되었습니다.";
            } else if(msg.what == SAFER.USB_LEAK_APPEARED) {
                strToast = "USB 연결이 감지 되었습니다.";
            } else if(msg.what == SAFER.SCREENSHOT_PROTECTED) {
                strToast = "화면 캡처 기능을 사용할 수 없습니다.";
            }
            else if(msg.what == SAFER.SAFER_AVAILABLE) {
                EnumSet<SAFER.SECURE_FLAGS> flags_allActive  = EnumSet. of( SAFER.SECURE_FLAGS.SAFER_BLUETOOTH);
                EnumSet<SAFER.SECURE_FLAGS> flags_allDeActive = EnumSet. noneOf(SAFER.SECURE_FLAGS.class);
                // Both setSecureFlag calls pass the empty set, so no SECURE_FLAGS value is
                // requested whichever way captureEnabled is set; that field only changes the log
                // line.
                activity.safer.setSecureFlag(flags_allDeActive);
                Log.d("마크애니", (activity.captureEnabled)?"-------> DrmViewerActivity: flags_allActive : SAFER.SAFER_AVAILABLE: ENABLE_CAPTURESAFER is true":
                        "-------> DrmViewerActivity: flags_allDeActive : SAFER.SAFER_AVAILABLE: ENABLE_CAPTURESAFER is false");

                activity.safer.setSecureFlag(flags_allDeActive);
                // Returns without a toast, since this code reports availability rather than a
                // risk.
                return;
            } else if(msg.what == SAFER.NOT_SUPPORT_MODEL) {
                strToast = "지원하지 않는 단말입니다.";
            } else if(msg.what == SAFER.NOT_LATEST_LIBRARY) {
                strToast = "최신버전의 라이브러리가 아닙니다.";
            } else {
                // Unlisted codes are only logged and never shown to the user.
                Log.d("Received Message", "message : " + msg.what);
                return;
            }

            // Reached only by the branches that assign strToast.
            Toast.makeText(activity.context, strToast, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onDestroy(){
        super.onDestroy();

        if(this.safer != null) {
            this.safer = null;
        }
        this.finish();
    }

    @Override
    public void onPause() {
        if(this.safer != null) {
            // Tells SAFER the app is leaving the foreground before the shared note is cleared.
            this.safer.setEvent(SAFER.APPLICATION_EVENT.APP_PAUSE);
        }

        Log.v("DrmViewActivity", "-------> check SharedApplication.getInstance(): onPause()" + SharedApplication.getInstance());
        // Because the note is emptied here, a resume without a new note from the caller takes the
        // early finish in onResume.
        SharedApplication.getInstance().note = "";

        super.onPause();
    }

    @Override
    public void onResume() {
        Log.e("DrmViewerActivity", "-------> start application: DrmViewerActivity: onResume()");
        Log.i("DrmViewerActivity", "onResume");

        // Fetched before the note check, so SAFER is bound to the handler even when the activity
        // then finishes at once.
        this.safer = SAFER.getInstance(this, this.handler, true);

        Intent intent = getIntent();
        // Acts only as a fallback, because token 0 of the note overwrites it. The extra survives
        // only when the note yields no tokens, as with "^^".
        String decodeMeta = intent.getStringExtra("meta");
        String strURL = "", strResetURL = "";
        int index = 0;

        Log.v("DrmViewActivity", "-------> check SharedApplication.getInstance(): onResume()" + SharedApplication.getInstance());
        String metaData = SharedApplication.getInstance().note;

        // With no note (for example after onPause cleared it) there is nothing to decode.
        if (metaData == null || metaData.equals("")) {
            finish();
            super.onResume();
            return;
        }

        // StringTokenizer skips empty fields. For example, "meta^^reset" yields two tokens, so
        // "reset" lands in strURL and strResetURL stays empty.
        StringTokenizer st = new StringTokenizer(metaData, "^");
        Log.d("DrmViewerActivity", "------> metaData = [" + metaData + "]");

        while (st.hasMoreTokens()) {
            String temp = st.nextToken();

            // Position decides meaning: token 0 is the meta data, token 1 the button URL and token
            // 2 the reset URL; any further tokens are logged and ignored.
            switch (index) {
                case 0://metaInfo
                    Log.e("DrmViewerActivity", "------> index\t\t\t= " + temp.length());
                    // Logs the length and the first ten characters rather than the whole meta
                    // token.
                    Log.e("DrmViewerActivity", "------> meta(10개만) \t= " + temp.substring(0, 10) + " ...");
                    decodeMeta = temp;
                    break;

                case 1://strURL
                    Log.e("DrmViewerActivity", "------> strURL \t\t= " + temp);
                    strURL = temp;
                    break;

                case 2://strResetURL
                    Log.e("DrmViewerActivity", "------> strResetUrl \t= " + temp);
                    strResetURL = temp;
                    break;

                default:
                    Log.e("DrmViewerActivity", "------> 필요한 drm 정보가 아닙니다.");
                    break;
            }
            // Counts tokens, not separators, so skipped empty fields do not move later values to
            // later slots.
            index++;
        }

        Typeface tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

        this.safer.DecodeMeta(decodeMeta, tf, 20, 0xFF000000, 0.6f, 200);
        this.safer.SetButton(strURL, false);

        this.safer.SetButtonDel(strResetURL);
        Log.e("DrmViewerActivity", "------> strResetUrl after SetButtonDel\t= " + strResetURL);

        if(this.safer != null) {
            // Sent only after the content and both buttons are set up, matching APP_PAUSE in
            // onPause.
            this.safer.setEvent(SAFER.APPLICATION_EVENT.APP_RESUME);
        }

        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
