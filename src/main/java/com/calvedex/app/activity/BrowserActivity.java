/*
 * Hosts the web app and wires up its native side. onCreate sets up the WebView, ties the loading
 * dialog to page start and finish, starts the notify service and location updates, and then loads
 * a page chosen from the intent. onNewIntent reuses that same loading path, so a notification
 * changes the page without creating a new activity. WebAppInterface shares state with the rest of
 * the app through GlobalState, SharedApplication and the periodTimeKey preferences file. onDestroy
 * removes the location registration that onCreate made.
 */
package com.calvedex.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvedex.app.R;
import com.calvedex.app.SharedApplication;
import com.calvedex.app.b.ExitDialog;
import com.calvedex.app.b.GlobalState;
import com.calvedex.app.b.GpsHelper;
import com.calvedex.app.b.LoadingDialog;
import com.calvedex.app.b.UrlShortener;
import com.calvedex.app.b.k.ShakeController;
import com.calvedex.app.b.k.ShakeListener;
import com.calvedex.app.location.LocationTracker;
import com.calvedex.app.service.MyNotifyService;
import com.calvedex.app.service.SexOffenderService;

/**
 * Main screen: the web app in a WebView, with the native parts the page reaches through the
 * JavaScript interface "android".
 */
public class BrowserActivity extends Activity {

	private final String tag = BrowserActivity.class.getSimpleName();

	/* 웹앱 주소 */
	public static String baseUrl = "https://m.sexoffender.go.kr/";
	/* 알림 주기 설정 파일 이름이자 키 */
	public static String periodTimeKey = "periodTime";
	/* 기본 알림 주기(초) */
	public static int defaultPeriod = 600;

	/**
	 * Set in onCreate. loadFromIntent, onBackPressed and onNewIntent all assume onCreate has
	 * already run.
	 */
	private WebView webView;
	/**
	 * Shown on every onPageStarted and dismissed on onPageFinished and again in onDestroy, so a
	 * page still loading at teardown does not leave it showing.
	 */
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_activity);
		Log.i(tag, "####-------> BrowserActivity: onCreate()");

		loadingDialog = new LoadingDialog(this);

		webView = findViewById(R.id.webView);
		// JavaScript must be on for the page to call the "android" interface added below.
		webView.getSettings().setJavaScriptEnabled(true);
		// 페이지를 읽는 동안 로딩 대화상자를 보여준다
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loadingDialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				loadingDialog.dismiss();
			}
		});
		// The page sees this object as window.android, and only methods marked
		// @JavascriptInterface can be called from it.
		webView.addJavascriptInterface(new WebAppInterface(), "android");

		/* 알림 서비스를 실행하자 */
		startNotifyService();
		// Paired with removeLocationUpdates in onDestroy; getLocation and getAddress read from
		// this same LocationTracker instance.
		LocationTracker.getInstance(this).registerLocationUpdates();

		// Runs after addJavascriptInterface, so the first page loaded already has the interface.
		loadFromIntent(getIntent());
	}

	/**
	 * A tapped notification arrives here (SINGLE_TOP) and loads its page in this activity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the notification's intent instead of the
		// one that created the activity.
		setIntent(intent);
		loadFromIntent(intent);
	}

	/**
	 * Loads the "weburl" extra, else the deep link LauncherActivity left, else baseUrl. A non-empty
	 * "voicetexturl" extra also fetches the voice alert.
	 */
	private void loadFromIntent(Intent intent) {
		String url = intent.getStringExtra("weburl");
		if (TextUtils.isEmpty(url)) {
			url = TextUtils.isEmpty(GlobalState.deepLink) ? baseUrl : GlobalState.deepLink;
		}
		Log.i(tag, "####-------> BrowserActivity: loadUrl: " + url);
		webView.loadUrl(url);

		String voiceUrl = intent.getStringExtra("voicetexturl");
		if (!TextUtils.isEmpty(voiceUrl)) {
			// The voice fetch is separate from the page load; a missing or empty extra skips it.
			new VoiceRequestHandler(this).fetchVoiceInfo(voiceUrl);
		}
	}

	private void startNotifyService() {
		Intent intent = new Intent(this, MyNotifyService.class);
		// From Android O (API 26) a service started this way must use startForegroundService;
		// older levels use plain startService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent); else startService(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// GPS 가 꺼져 있으면 설정 안내 대화상자를 한 번만 띄운다
		if (GlobalState.gpsCheckEnabled && GlobalState.gpsDialog == null && !GpsHelper.isGpsEnabled(this)) {
			GpsHelper.showGpsSettingsDialog(this);
		}
	}

	@Override
	public void onBackPressed() {
		// The back key first walks the WebView history; the exit dialog appears only once there is
		// no page to go back to.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			ExitDialog.showExitDialog(this);
		}
	}

	@Override
	protected void onDestroy() {
		LocationTracker.getInstance(this).removeLocationUpdates();
		loadingDialog.dismiss();
		Log.i(tag, "####-------> BrowserActivity: onDestroy()");
		super.onDestroy();
	}

	/**
	 * What only the page can ask for. The WebView calls these on its own thread.
	 */
	public class WebAppInterface {
		/**
		 * The outer activity, used as the Context for intents, services and the shake detector.
		 */
		private final Context context = BrowserActivity.this;

		/* 보안 뷰어: "META^URL^RESET" */
		@JavascriptInterface
		public void openViewer(String note) {
			// The note reaches DrmViewerActivity through the application object rather than an
			// intent extra, so it must be set before startActivity.
			SharedApplication.getInstance().note = note;
			startActivity(new Intent(context, DrmViewerActivity.class));
		}

		/* 알림 주기(초)를 저장하고 알림 서비스를 다시 시작한다 */
		@JavascriptInterface
		public void setPeriod(int seconds) {
			// commit returns only after the write, so the new period is stored before the service
			// is stopped and started again.
			getSharedPreferences(periodTimeKey, Context.MODE_PRIVATE).edit().putInt(periodTimeKey, seconds).commit();
			stopService(new Intent(context, MyNotifyService.class));
			startNotifyService();
		}

		/* 안심귀가 보호: 위치와 화면 켜짐/꺼짐(SexOffenderService)은 주어진 분 동안, 흔들기 감지(사이렌)는 stopProtection() 까지 */
		@JavascriptInterface
		public void startProtection(int minutes) {
			// Example: minutes 30 gives now + 30 × 60 × 1000 = now + 1,800,000 ms. The 1000L makes
			// the final multiplication long.
			GlobalState.protectionEndTime = System.currentTimeMillis() + minutes * 60 * 1000L;
			startService(new Intent(context, SexOffenderService.class));
			ShakeController.start(context, GlobalState.threshold, ShakeController.minInterval, new ShakeListener() {
				@Override
				public void onShake(float magnitude) {
					Log.i(tag, "####-------> BrowserActivity: onShake: " + magnitude);
					// A new MediaPlayer is made for each shake. create returns null when the
					// resource cannot be prepared, and the completion listener releases each
					// player once it finishes.
					MediaPlayer siren = MediaPlayer.create(context, GlobalState.sirenSound);
					if (siren != null) {
						siren.setOnCompletionListener(MediaPlayer::release);
						siren.start();
					}
				}
			});
		}

		@JavascriptInterface
		public void stopProtection() {
			stopService(new Intent(context, SexOffenderService.class));
			ShakeController.stop(context);
		}

		/* "위도,경도" */
		@JavascriptInterface
		public String getLocation() {
			double[] loc = LocationTracker.getInstance(context).getLastKnownLocation();
			// Example: a location of {37.5, 127.0} is returned as "37.5,127.0". The array needs at
			// least two entries.
			return loc[0] + "," + loc[1];
		}

		@JavascriptInterface
		public String getAddress(double lat, double lng) {
			return LocationTracker.getInstance(context).getAddress(lat, lng);
		}

		@JavascriptInterface
		public String shortenUrl(String url) {
			return UrlShortener.shortenUrl(url);
		}
	}
}
