/*
 * Robolectric tests of BrowserActivity: which page the intent selects, reloads on a new intent,
 * the loading dialog, back handling and the GPS prompt. setUp resets the static GlobalState fields
 * the activity reads and turns GPS on, because static state outlives each activity that is built.
 * The helpers read the shadow WebView's last loaded URL and click dialog buttons, idling the main
 * looper so posted handlers run.
 */
package com.calvedex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvedex.app.R;
import com.calvedex.app.b.GlobalState;
import com.calvedex.app.b.LoadingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // An empty deepLink makes an intent without weburl fall back to baseUrl.
        GlobalState.deepLink = "";
        // A leftover dialog would suppress the prompt, because onResume shows one only while
        // gpsDialog is null.
        GlobalState.gpsDialog = null;
        setGps(true);
    }

    private void setGps(boolean on) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS-off tests rely on the activity's GPS check reading this provider flag.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private static Intent withWebUrl(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("weburl", url);
    }

    private static void click(AlertDialog dialog, int which) {
        // getButton returns a button only for a dialog that is already shown.
        dialog.getButton(which).performClick();
        // Button handlers may post work; idling runs it before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String loaded(BrowserActivity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void loadsWebUrlElseDeepLinkElseBaseUrl() {
        GlobalState.deepLink = "https://m.sexoffender.go.kr/deep";
        // weburl wins even while a deep link is set.
        assertEquals("https://m.sexoffender.go.kr/a", loaded(Robolectric.buildActivity(BrowserActivity.class, withWebUrl("https://m.sexoffender.go.kr/a")).setup().get()));
        assertEquals("https://m.sexoffender.go.kr/deep", loaded(Robolectric.buildActivity(BrowserActivity.class).setup().get()));
        GlobalState.deepLink = "";
        assertEquals(BrowserActivity.baseUrl, loaded(Robolectric.buildActivity(BrowserActivity.class).setup().get()));
    }

    @Test
    public void newIntentLoadsItsPageInTheSameActivity() {
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        // newIntent delivers to onNewIntent on the same activity, so the existing WebView loads
        // the alert page.
        controller.newIntent(withWebUrl("https://m.sexoffender.go.kr/alert"));
        assertEquals("https://m.sexoffender.go.kr/alert", loaded(controller.get()));
    }

    @Test
    public void loadingDialogShowsWhilePageLoads() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The client is called directly; no page loads, and only the dialog effects of the
        // callbacks are checked.
        client.onPageStarted(webView, BrowserActivity.baseUrl, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoadingDialog);
        assertTrue(dialog.isShowing());

        client.onPageFinished(webView, BrowserActivity.baseUrl);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backGoesBackInTheWebViewThenAsksToExit() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // With canGoBack true, back only steps the WebView and shows no dialog.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        // Idle so the exit dialog is showing before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button closes the dialog and keeps the activity open.
        click(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent home = shadowOf(app).getNextStartedActivity();
        // Skips any other started activities until the ACTION_MAIN one.
        while (home != null && !Intent.ACTION_MAIN.equals(home.getAction())) {
            home = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(home);
        // Confirming exit both opens the home screen and finishes the activity.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gpsOffPromptsOnceAndConfirmOpensLocationSettings() {
        setGps(false);
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(GlobalState.gpsDialog);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();

        // pause then resume runs onResume again. With gpsDialog still set, no second dialog
        // appears, so the latest is still the first prompt.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());

        click(prompt, DialogInterface.BUTTON_POSITIVE);
        // Clicking the button clears gpsDialog, so a later resume can prompt again.
        assertNull(GlobalState.gpsDialog);
        Intent settings = shadowOf(app).getNextStartedActivity();
        while (settings != null && !Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(settings);
    }

    @Test
    public void gpsPromptCancelShowsToast() {
        setGps(false);
        Robolectric.buildActivity(BrowserActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Cancelling also clears gpsDialog before the toast is checked.
        assertNull(GlobalState.gpsDialog);
        assertEquals("GPS 연결을 해주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gpsOnShowsNoPrompt() {
        Robolectric.buildActivity(BrowserActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(GlobalState.gpsDialog);
        // With GPS on, neither gpsDialog nor any alert dialog is set.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
