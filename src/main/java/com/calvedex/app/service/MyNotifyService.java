/*
 * Runs as a foreground service that keeps an ongoing status notification under id 1. Unless the
 * start intent carries isEmpty or the stored interval is zero, it then replaces any WorkManager
 * job tagged "default" with a periodic one at that interval. Two handlers post alerts through
 * showNotification: one with fixed text and link, the other with text and links read from a
 * message bundle. onStartCommand must run first, because it sets the notification manager and
 * application context that the other methods use.
 */
package com.calvedex.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.calvedex.app.R;
import com.calvedex.app.activity.BrowserActivity;
import com.calvedex.app.activity.PollingThread;
import com.calvedex.app.activity.WorkServiceManager;
import com.calvedex.app.b.AppLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class MyNotifyService extends Service
{

	/* 서비스 실행 주기 */
	public static long notifyIntervalSeconds;
	/**
	 * Log tag for the notification debug lines in showNotification.
	 */
	final String TAG = MyNotifyService.class.getSimpleName();
	/**
	 * Handed to PollingThread, and null-checked in onDestroy before its listener is removed.
	 */
	private LocationManager locationManager;
	private LocationListener locationListener;

	/**
	 * Cleared by outerHandler after each alert it shows.
	 */
	private Location lastLocation;

	private NotificationManager notificationManager;
	/**
	 * Only used to label outerHandler's log line.
	 */
	String prefix = "";
	/* 성범죄자 개수 URL */
	String countUrl = BrowserActivity.baseUrl + "getoffendercnt.nsc";

	/**
	 * Set only in onStartCommand; onDestroy uses it to reach WorkManager.
	 */
	Context appContext = null;

	/**
	 * Ignores the message contents and always shows the same text and link; it is the handler
	 * given to PollingThread.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			String voiceUrl = "";
			String webUrl = "https://m.sexoffender.go.kr/getLocation.nsc?bCode=1100000000&page=1&ctStat=1&dvMode=0";
			String message = "내 주변 성범죄 거주자 알림입니다.";

			try
			{
				showNotification(message, voiceUrl, webUrl);
			}
			catch(SecurityException se)
			{
				se.printStackTrace();
			}
		}
	};

	/**
	 * Expects a bundle with "message", "voicetexturl" and "weburl" keys; a missing message falls
	 * back to a fixed notice, while null URLs are passed on as they are.
	 */
	Handler outerHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();

			String message = bundle.getString("message");
			String voiceUrl = bundle.getString("voicetexturl");
			String webUrl = bundle.getString("weburl");

			if(message == null)
				message = "현재 알림정보를 취득할 수 없습니다";

			AppLog.logInfo("알림표시", "[" + prefix + "] 메세지:" + message);

			showNotification(message, voiceUrl, webUrl);

			lastLocation = null;
		}
	};


	/**
	 * Posts under id 1, the same id startForeground uses, so each alert replaces the status
	 * notification's content instead of adding a second entry.
	 */
	public void showNotification(String message, String voiceUrl, String webUrl)
	{
		/* 주변 성범죄자 발생 시 notification 생성하자
		 * */
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String notificationId = "01";
			Notification notification = null;
			
			CharSequence channelName = getString(R.string.default_notification_channel_name);
			// Recreating channel "01" on every call does no harm: Android keeps the existing
			// channel and updates only its name and description.
			NotificationChannel notificationChannel = new NotificationChannel(notificationId, channelName, NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setGroup("channel_group_id");
			notificationChannel.setShowBadge(false);

			notificationManager.createNotificationChannel(notificationChannel);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), notificationId);

			/* 주변 성범죄자 발생 시 notification 파라미터 설정하자 */
			String PACKAGE = "com.calvedex.app";
			String CLASS = "com.calvedex.app.activity.BrowserActivity";

			ComponentName componentName = new ComponentName(PACKAGE, CLASS);
			Intent intent = new Intent("com.calvedex.app.BROWSER");

			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(componentName);

			// The voice link is attached only when it is non-empty, so the activity can test
			// whether the extra is present.
			if(voiceUrl != null && !"".equals(voiceUrl))
				intent.putExtra("voicetexturl", voiceUrl);
			AppLog.logError(TAG, "@-------> setNotification(): weburl: before: " + webUrl);
			AppLog.logError(TAG, "@-------> setNotification(): weburl: after: " + webUrl);
			intent.putExtra("weburl", webUrl);

			// With SINGLE_TOP, an already open BrowserActivity on top receives the intent through
			// onNewIntent instead of being stacked again.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, so each alert
			// overwrites the extras of the one before.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			String tickerText   = "주변 성범죄자 알림";
			String contentTitle = "성범죄자알림e";
			
			builder.setContentTitle(contentTitle);
			builder.setAutoCancel(true);

			builder.setSmallIcon(R.drawable.baseline_location_on_24);
				
			builder.setWhen(System.currentTimeMillis());
			builder.setTicker(tickerText);
			builder.setDefaults(Notification.DEFAULT_ALL);
			
			builder.setContentText(message);
			builder.setContentIntent(pendingIntent);
			
			notification = builder.build();
			notificationManager.notify(1, notification);
		}
		else
		{
			Notification notification = null;
			Notification.Builder builder = null;

			String PACKAGE = "com.calvedex.app";
			String CLASS = "com.calvedex.app.activity.BrowserActivity";

			builder = new Notification.Builder(this);

			ComponentName componentName = new ComponentName(PACKAGE, CLASS);
			Intent intent = new Intent("com.calvedex.app.BROWSER");

			// Here the voice extra is added even when it is null or empty.
			intent.putExtra("voicetexturl", voiceUrl);
			AppLog.logError(TAG, "@-------> setNotification(): weburl: before: " + webUrl);
			AppLog.logError(TAG, "@-------> setNotification(): weburl: after: " + webUrl);
			intent.putExtra("weburl", webUrl);

			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(componentName);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			String tickerText   = "주변 성범죄자 알림";
			String contentTitle = "성범죄자알림e";
			
			String foreGroundChannelId = "01";
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				CharSequence channelName = getString(R.string.default_notification_channel_name);
				NotificationChannel notificationChannel = new NotificationChannel(foreGroundChannelId, channelName, NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.setGroup("channel_group_id");
				notificationChannel.setShowBadge(false);

				notificationManager.createNotificationChannel(notificationChannel);
			}

			builder.setTicker(tickerText);
			builder.setAutoCancel(true);

			builder.setSmallIcon(R.drawable.sexoffender);
			builder.setWhen(System.currentTimeMillis());
			builder.setDefaults(Notification.DEFAULT_ALL);
			
			builder.setContentTitle(contentTitle);
			builder.setContentText(message);
			builder.setContentIntent(pendingIntent);
			
			notification = builder.getNotification();
			notificationManager.notify(1, notification);
		}
	}


	/**
	 * Turns the service into a foreground service. On Android 8 and later it first creates channel
	 * group "channel_group_id" and then channel "01" inside it, so the later alerts in
	 * showNotification find that channel already in place.
	 */
	public void startForegroundNotification()
	{
		// The action is looked up in this app only, so a tap opens its own BrowserActivity.
		Intent notifyIntent = new Intent("com.calvedex.app.BROWSER").setPackage(getPackageName());

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder mBuilder;

		CharSequence channelName = getString(R.string.default_notification_channel_name);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup("channel_group_id", getString(R.string.default_notification_channel_name));
			// This uses the field, which is why onStartCommand has to assign notificationManager
			// before calling this method.
			notificationManager.createNotificationChannelGroup(notificationChannelGroup);

			String channelId = "01";
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setGroup("channel_group_id");
			notificationChannel.setShowBadge(false);
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(notificationChannel);

			mBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);
		}
		else
		{
			mBuilder = new NotificationCompat.Builder(this);
		}

		mBuilder.setSmallIcon(R.drawable.sexoffender);

		mBuilder.setContentTitle("알림서비스가 동작중 입니다.");

		mBuilder.setSmallIcon(R.drawable.baseline_location_on_24);
		// Ongoing, so the user cannot swipe the status notification away while the service runs.
		mBuilder.setOngoing(true);
		
		mBuilder.setContentIntent(pendingIntent);

		// Android requires a service started as a foreground service to call this soon after
		// starting.
		startForeground(1, mBuilder.build());
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	@Override
    public void onCreate() 
	{
		super.onCreate();

		// The callbacks do nothing. The listener is created here so that onStartCommand can pass
		// it to PollingThread and onDestroy can remove it.
		locationListener = new LocationListener()
		{

			@Override
			public void onLocationChanged(Location location) {

			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {

			}
		};
    }
    
	/**
	 * Cancels the periodic job by its shared tag, then detaches the location listener.
	 */
	@Override
    public void onDestroy()
	{
		/* 작업매니저 종료하자
		 * */
		WorkManager.getInstance(appContext).cancelAllWorkByTag("default");

		/* gps 정지시키자 */
		if(locationManager != null)
		{
			// Updates are removed only when the GPS or network provider is enabled; otherwise the
			// listener stays registered.
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
					|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true)
				locationManager.removeUpdates(locationListener);
		}

		/* 서비스 종료 시킨다 */
        super.onDestroy();
    }
		
	/**
	 * The notification manager is fetched and the foreground notification is posted before any
	 * early return, so every start, including empty ones, leaves the service in the foreground.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		appContext = getApplicationContext();

		/* 알림 매니저를 가져온다 */
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		/* 포그라운드 서비스를 실행하자 */
		startForegroundNotification();

		/* 빈 요청이면 작업을 등록하지 않는다 */
		boolean isEmpty = false;
		// After a sticky restart the intent is null, so isEmpty stays false and the job is
		// scheduled again.
		if(intent != null)
			isEmpty = intent.getBooleanExtra("isEmpty", false);

		// 1 is the value of START_STICKY, so this early exit still asks the system to restart the
		// service.
		if(isEmpty)
			return 1;

		/* 알림 주기(초)를 읽어오자 */
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(BrowserActivity.periodTimeKey, Context.MODE_PRIVATE);
		// The preferences file and the key share the name periodTimeKey; if the key is missing,
		// BrowserActivity.defaultPeriod is used.
		notifyIntervalSeconds = sharedPreferences.getInt(BrowserActivity.periodTimeKey, BrowserActivity.defaultPeriod);
		// A stored zero turns off scheduling, but the status notification stays up.
		if(notifyIntervalSeconds == 0)
			return 1;

		long mNow = System.currentTimeMillis();
		Calendar mCal = Calendar.getInstance();
		mCal.setTimeInMillis(mNow);
		SimpleDateFormat mFormat = new SimpleDateFormat("HH:mm:ss");
		String today = mFormat.format(mCal.getTime());
		
		/* 일정한 간격으로 가상의 메세지를 전달하자 */
		IntentFilter mIntentFlt = new IntentFilter();
		mIntentFlt.addAction("NotifyServiceAction");
		
		PollingThread pollingThread = new PollingThread(appContext, handler, locationListener, locationManager);

		/* 주기 작업을 등록한다 */
		PeriodicWorkRequest pwr = new PeriodicWorkRequest.Builder(WorkServiceManager.class, notifyIntervalSeconds, TimeUnit.SECONDS).addTag("default")
				.build();

		// A new start replaces the earlier job: all of them share the tag "default".
		WorkManager.getInstance(appContext).cancelAllWorkByTag("default");
		// WorkManager raises any period below fifteen minutes to fifteen minutes, so a stored 60
		// seconds runs every 900 seconds.
		WorkManager.getInstance(appContext).enqueue(pwr);

		/* 서비스 시작을 알리고, 서비스를 실행하자 */
        return Service.START_STICKY;
    }
}
