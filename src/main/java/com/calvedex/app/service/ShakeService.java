/*
 * Creates a shake detector on each start, stores it in GlobalState with the settings from
 * ShakeController, and unregisters it when the service is destroyed.
 */
package com.calvedex.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.calvedex.app.b.GlobalState;
import com.calvedex.app.b.k.ShakeController;
import com.calvedex.app.b.k.ShakeDetector;

public class ShakeService extends Service
{
	/**
	 * This is the service itself, used as the detector's context.
	 */
	private Context context = this;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {

		/* Shake Detect 중지 */
		GlobalState.shakeDetector.unregister();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		/* 셰이크 감지를 위해 생성한다 */
		GlobalState.shakeDetector = new ShakeDetector();
		GlobalState.shakeDetector.init(context,
									  ShakeController.listener, 
									  ShakeController.threshold, 
									  ShakeController.minInterval);
	
		return Service.START_STICKY;
	}
}
