/*
 * Runs a loop that posts a message carrying provider "nil" to the given handler and then sleeps,
 * for as long as running stays true.
 */
package com.calvedex.app.activity;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.calvedex.app.service.MyNotifyService;

public class PollingThread extends Thread {

    private int margin = 30;
    Handler handler;
    boolean running = true;
    
  	public PollingThread(Context context, Handler handler,
  			LocationListener gpsLocationListener,
  			LocationManager locManager) {
  		this.handler = handler;
  	}
  	
  	/** 더미 LocationProvider를 삽입함. */
  	private void sendNilProviderMessage() {
  		Log.e("SexOffender", "sendEmptyMessage");
        // obtainMessage sets this handler as the target, so sendMessage delivers the message on
        // the handler's own looper thread, not on this one.
        Message msg = handler.obtainMessage();
 		Bundle bundle = new Bundle();
 		bundle.putString("provider", "nil"); 
 		msg.setData(bundle);
 		handler.sendMessage(msg);        
  	}
  	
  	/**
  	 * 일정한 시간을 가지고 위치정보 갱신함.
  	 */  	  	  	
  	public void run() {
  		Looper.prepare();
  		while (running) {
  			try {
  				sendNilProviderMessage();
  		        // Sleeps notifyIntervalSeconds minus 60 seconds (margin twice), so an interval of
  		        // 300 gives 240 s. An interval under 60 gives a negative value: sleep throws, and
  		        // the catch lets the loop send again at once.
  		        Thread.sleep((MyNotifyService.notifyIntervalSeconds-margin*2) * 1000L);
  			} catch (Exception e) {
  				Log.e("ERROR", "Thread Interrupted");
  			}
  		}

  		if (running) {
  			Looper.loop();
  		} else {
  			Looper.myLooper().quit();
  		}
  	}	//run() 의 끝  
  
}
