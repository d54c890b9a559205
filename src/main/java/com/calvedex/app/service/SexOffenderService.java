package com.calvedex.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.calvedex.app.R;
import com.calvedex.app.activity.BrowserActivity;
import com.calvedex.app.b.AppLog;
import com.calvedex.app.b.GlobalState;

/**
 * Marks GlobalState.isRunning, optionally requests fused location updates, and counts screen
 * on/off events. timeoutRunnable stops the service.
 */
public class SexOffenderService extends Service implements
			GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener,
			LocationListener
{
	/* 스크린 이벤트를 받아온다 - Receiver 패턴 쓰자*/
	public ScreenReceiver screenReceiver;

	/* Notification 노티메니저 */
	public static Notification foregroundNotification;
	public static NotificationManager notificationManager;
	
	/* Google API 연결과 위치 요청 설정 */
	protected GoogleApiClient googleApiClient;
	protected LocationRequest locationRequest;

	public static Context appContext;

	public Handler handler;

	/* 화면 이벤트 시간 */
	public long firstEventTime = 0, lastEventTime = 0;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	/**
	 * If the check does not return SUCCESS, the failure is only logged and no location updates are
	 * ever requested. An existing client is reconnected rather than rebuilt.
	 */
	private synchronized void connectGoogleApi()
	{	     
		AppLog.logDebug("service", "buildmGoogleApiClient...");
	        
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
		{
			if(googleApiClient == null)
			{
				googleApiClient = new GoogleApiClient.Builder(this)
										.addApi(LocationServices.API)
										.addConnectionCallbacks(this)
										.addOnConnectionFailedListener(this)
										.build();
		  	        
				/* Google API 연결 시작 */
				googleApiClient.connect();
				
				/* 위치 요청 설정을 만든다 */
				createLocationRequest();
			}
			else
			{
				// connect() completes asynchronously. The request built next therefore exists by
				// the time onConnected calls registerLocationUpdates.
				googleApiClient.connect();
				
				/* 위치 요청 설정을 만든다 */
				createLocationRequest();
			}
		}
		else
		{
			AppLog.logError("service", "unable to connect to google play services.");
		}
	}
		  
	/**
	 * Built once and reused on reconnects: a 1000 ms interval, a 1000 ms fastest interval, and
	 * high accuracy.
	 */
	protected void createLocationRequest()
	{
		if(locationRequest == null)
		{
			locationRequest = new LocationRequest();
			locationRequest.setInterval(1000);
			locationRequest.setFastestInterval(1000);
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		}
	}

	/* 포그라운드 노티피케이션 */
	void showForegroundNotification()
	{
		/* 포그라운드 서비스를 시작했음을 알리는 Notification */
		Context context = getApplicationContext();
		
		Intent notificationIntent = new Intent(context, BrowserActivity.class);
		
		// FLAG_CANCEL_CURRENT discards any earlier PendingIntent with request code 0 for this
		// intent before creating the new one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle("성범죄 알림e");
		builder.setContentText("안심귀가보호기능이 실행중입니다");
		builder.setTicker("안심귀가보호기능 실행중!!!");
		builder.setWhen(System.currentTimeMillis());
		
		builder.setContentIntent(contentIntent);
		// 1 is Notification.DEFAULT_SOUND.
		builder.setDefaults(1);
		builder.setAutoCancel(false);
		builder.setSmallIcon(R.drawable.sexoffender);
		
		foregroundNotification = builder.build();
		// Plain assignment replaces every flag the builder set, leaving FLAG_NO_CLEAR alone.
		foregroundNotification.flags = Notification.FLAG_NO_CLEAR;
		
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(1, foregroundNotification);
	}

	/**
	 * Counts screen events within a window that starts at the first event. The increment comes
	 * after the check. With events at 0, 500, 1000 and 1500 ms, the fourth event sees a count of 3
	 * and resets, and the count then ends at 1. An event more than two seconds after the first
	 * starts a new window.
	 */
	public class ScreenReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			/* 최초 이벤트 발생시 */
			if(firstEventTime == 0)
				firstEventTime = System.currentTimeMillis();
			
			if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				AppLog.logInfo("Check", "Screen went OFF");
				
				String printStr = "screen OFF";
				
				Toast.makeText(context, printStr, Toast.LENGTH_LONG).show();
			}
			else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
				AppLog.logInfo("Check", "Screen went ON");
				
				String printStr = "screen ON";
				
				Toast.makeText(context, printStr, Toast.LENGTH_LONG).show();
			}		

			lastEventTime = System.currentTimeMillis();

			/* 2초안에 3번 이상 버튼이 눌렸을 때 */
			if((lastEventTime - firstEventTime) <= 2000 && GlobalState.screenEventCount >= 3)
			{
				AppLog.logInfo("Check", "문자 날리기");
				GlobalState.screenEventCount = 0;
				firstEventTime = 0;
				lastEventTime = 0;
			}
			/* 2초가 지나면 이 이벤트부터 다시 센다 */
			else if((lastEventTime - firstEventTime) > 2000)
			{
				GlobalState.screenEventCount = 0;
				firstEventTime = lastEventTime;
			}

			/* 이벤트 횟수를 센다 */
			GlobalState.screenEventCount++;
		}
	}

	@Override
	public void onConnectionSuspended(int number)
	{
		AppLog.logError("service", "mGoogleApiClient connection has been suspend");
	}
		
	@Override
	public void onConnected(Bundle connectionHint)
	{
		AppLog.logDebug("service", "onConnected");
		
		/* 최신 위치정보가 업데이트 될 수 있도록 하자 */
		registerLocationUpdates();
	}
		
	protected void registerLocationUpdates()
	{
		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		AppLog.logError("service", "onConnectionFailed");

		/* 서비스 킬 */
		if(googleApiClient.isConnected())
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
		this.stopSelf();
	}

	/* 위치 갱신은 따로 처리하지 않는다 */
	@Override
	public void onLocationChanged(Location location)
	{
	}
	
	/*
	 * 스크린 이벤트 리스너를 처리하자
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		AppLog.logDebug("service", "sexoffender service start !!!!! ");
		
		/* 싱글톤으로 서비스가 동작됨을 알린다 */
		appContext = this;
		// onStartCommand sets this again, because onCreate runs only once per instance.
		GlobalState.isRunning = true;
		
		/* 비즈니스 로직 추가되어야 할 부분 */
		AudioManager myAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		/* Notify!!!! */
		showForegroundNotification();
		
		/* 현재 위치를 가져온다 */
		if(GlobalState.gpsCheckEnabled)
			connectGoogleApi();

		/* 스크린 On/Off 이벤트 처리를 위해 Receiver 등록시킨다 */
		IntentFilter scrOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		scrOnFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ScreenReceiver();
		// Screen on/off broadcasts reach only receivers registered at runtime, so this cannot be
		// declared in the manifest.
		registerReceiver(screenReceiver, scrOnFilter);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AppLog.logDebug("service", "onStartCommand");

		/* 싱글톤으로 서비스가 동작됨을 알린다 */
		GlobalState.isRunning = true;
	    super.onStartCommand(intent, flags, startId);
	    
	    handler = new Handler();
		handler.post(timeoutRunnable);

		return Service.START_STICKY;
	}

	/**
	 * Sets lastEventTime to now and checks again every second while now is at or before
	 * GlobalState.protectionEndTime. Once now passes it, the service stops itself.
	 */
	public final Runnable timeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			GlobalState.lastEventTime = System.currentTimeMillis();

			if(GlobalState.lastEventTime <= GlobalState.protectionEndTime)
				handler.postDelayed(this, 1000);
			else
				stopSelf();		//서비스 종료
		}
	};

	/**
	 * notificationManager is static and is set in showForegroundNotification during onCreate.
	 * cancelAll clears all of this app's notifications, not only id 1.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		/* 싱글톤으로 서비스가 동작 정지됨을 알린다 */
		GlobalState.isRunning = false;
		
		/* Notify 죽인다 */
		notificationManager.cancelAll();

		/* handler 해제한다 */
		handler.removeMessages(0);
		handler.removeCallbacks(timeoutRunnable);

		/* 스크린 Receiver 와 위치 갱신을 해제한다 */
		unregisterReceiver(screenReceiver);
		if(googleApiClient != null)
		{
			if(googleApiClient.isConnected())
				LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
			googleApiClient.disconnect();
		}
	}
}
