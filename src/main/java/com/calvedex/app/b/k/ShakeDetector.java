package com.calvedex.app.b.k;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.calvedex.app.b.AppLog;

/**
 * All state is static, so there is one detector and one listener per process.
 */
public class ShakeDetector {

    /**
     * 흔들림을 감지했을 때 실행할 콜백을 담은 {@link ShakeListener} 객체입니다.
     * 사용자는 {@link #register}를 통해 콜백을 등록합니다.
     */
    private static ShakeListener shakeListener;
    
    /**
     * These defaults (800 and 200 ms) apply until setThreshold or init runs.
     */
    private static float forceThreshold = 800;
    private static int minIntervalMs = 200;

    public static void setThreshold(int threshold, int minIntervalMs) {
        forceThreshold = threshold;
        ShakeDetector.minIntervalMs = minIntervalMs;
    }
    
    /**
     * 방향 변화 누적 횟수
     */
    public static int shakeCount = 0;
    
    /**
     * 가속도 데이터를 수신하고 흔들림 이벤트를 감지하는 센서 리스너 구현체입니다.
     * <p>
     * - 방향 센서: 휴대폰 방향이 바뀔 때마다 횟수를 누적합니다.
     * - 가속도 센서: 일정시간 내 가속도 변화 값이 임계값을 초과하면 흔들림으로 판정합니다.
     * </p>
     */
    private static SensorEventListener sensorListener = new SensorEventListener() {

        // 가속도 처리용 변수
    	private float x = 0.0f;
        private float y = 0.0f;
        private float z = 0.0f;
        private float prevX = 0.0f;
        private float prevY = 0.0f;
        private float prevZ = 0.0f;
        private float force = 0.0f; // 가속도 변화량
        
        // 방향 센서용 마지막 상태
		private int lastOrientation = 0;
		// Shared by both branches but updated only by evaluated accelerometer samples.
		private long lastTime = 0;


		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		/**
		 * 센서 이벤트 발생시 호출됩니다.
		 * 방향 변화 및 가속도 변화에 따라 흔들림을 감지하여 콜백을 호출합니다.
		 */
		@Override
		public void onSensorChanged(SensorEvent event) {

			// 방향 센서 처리
            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                float pitch = event.values[1];      // 앞/뒤로 기울임
                float roll = event.values[2];       // 좌/우로 기울임

                // 현재 방향 판정 (0~3)
                int currentOrientation = 0;
                // Angles are in degrees: 0 means roll >= 45, 1 means pitch < -45, 2 means roll <
                // -45, and 3 means pitch >= 45, the last three with level or pitch-centered axes.
                // Any other pose keeps the default 0.
                if (pitch >= -45 && pitch < 45 && roll >= 45) {
                    currentOrientation = 0;
            	} else if (pitch < -45 && roll >= -45 && roll < 45) {
            		currentOrientation = 1;
                } else if (pitch >= -45 && pitch < 45 && roll < -45) {
                	currentOrientation = 2;
                } else if (pitch >= 45 && roll >= -45 && roll < 45){
                	currentOrientation = 3;
                }

                // 이전 회전과 다르고 0.1초 이상 경과한 경우 흔들림 1회 증가
                long timeDiff = System.currentTimeMillis() - lastTime;
                // The 100 ms gap is measured from the last evaluated accelerometer sample, not
                // from the previous orientation change.
                if (lastOrientation != currentOrientation && timeDiff > 100) {
                    lastOrientation = currentOrientation;
                    shakeCount++;
                }
            }
            

            // 가속도 센서에서 흔들림 감지
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				long currentTime = System.currentTimeMillis();
				long diffTime = currentTime - lastTime;

            	// A sample is evaluated only if more than minIntervalMs has passed and at least
            	// two orientation changes were counted. Rejected samples leave lastTime and the
            	// previous values unchanged.
            	if (diffTime <= minIntervalMs || shakeCount <2)
            	{
                	return;
            	}
            	lastTime = currentTime;

				// 가속도 x, y, z축 값 추출
				x = event.values[0];
                // The force below is |(x+y+z − previous sum) / diffTime × 10000|. For example,
                // sums 12 then 3 over 250 ms give 360. The first evaluated sample is compared
                // against zeros.
                y = event.values[1];
                z = event.values[2];

                // 가속도 변화 계산 (현재 - 이전 축 차이 절대값 공식)
				force = Math.abs(((x + y + z - prevX - prevY - prevZ) / diffTime) * 10000);
				
				// 임계치 초과시 흔들림으로 판정 후 shakeListener 호출
				if (force > forceThreshold) {
					AppLog.logDebug("SexOffender", "onSensorChanged sensor force 2 =  " + String.valueOf(force) + " thresold = " + forceThreshold);

                    // Events arrive on the main thread, because register passes no Handler.
                    shakeListener.onShake(force); // 사용자 콜백 실행
                    
                    AppLog.logDebug("SexOffender", "sensor detected");
					computeMagnitude(event);
                }

                // 이전 x,y,z값 저장(가속도 변화 비교용)
                prevX = event.values[0];
                prevY = event.values[1];
                prevZ = event.values[2];

                // Reset after every evaluated sample, shake or not, so each detection needs two
                // fresh orientation changes.
                shakeCount = 0; // 매 감지 주기마다 리셋
            }
			
		}

		// 가속도 제곱합 계산
		private double computeMagnitude(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			return x*x + y*y + z*z;
		}
    	
        
    };

        // 센서 매니저와 가속도 센서 변수
    private static Context context;
    private static SensorManager sensorManager;
    private static Sensor accelerometer;
    private static Sensor orientationSensor;

    /**
     * ShakeDetector 초기화
     * - 임계값 설정 및 리스너 등록 및 등록 시작
     * @param contextParam 호출자가 전달한 Context
     * @param listenerParam 흔들림 이벤트 콜백 객체
     * @param threshold 흔들림 감지 임계값
     * @param minIntervalMs 최소 흔들림 감지 간격(ms)
     */
	public static void init(Context contextParam, ShakeListener listenerParam, int threshold, int minIntervalMs) {
		// Stays in a static field until the next init.
		context = contextParam;
		setThreshold(threshold, minIntervalMs);
		register(listenerParam);
	}

	/**
	 * 지정한 ShakeListener 등록 및 가속도/방향 센서 리스너 등록
	 * @param listener 흔들림 콜백 객체
	 * @return 등록 성공 여부 반환
	 */
	public static boolean register(final ShakeListener listener) {
		// get sensor manager from the context
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// If a sensor is already set, the listener has already been registered
		if (accelerometer != null) return true;
		// If either sensor is already held, this returns early and keeps the previous
		// shakeListener; a new listener takes effect only after unregister().
		if (orientationSensor != null) return true;
		// Take accelerometer sensor from sensor manager 
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Take orientation sensor from sensor manager
		orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		
		// Register acceleremoter if exists
		if (accelerometer != null)
			sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME );
		// Register orientation sensor if exists
		if (orientationSensor != null)
			sensorManager.registerListener(sensorListener, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
		// Returns true only when both sensors exist, although a single available sensor is still
		// registered.
		shakeListener = listener;
		if (accelerometer != null && orientationSensor != null) return true;
		else return false;
	}

	/**
	 * 현재 등록된 센서 리스너를 해제합니다.
	 */
    public static void unregister() {
		// ensure that we have the sensor manager and the accelerometer
		try {
			// Clearing the sensors lets the next register() register again. shakeListener and
			// shakeCount are kept, and any exception is swallowed.
			if (sensorManager != null && sensorListener != null) {
				// unregister the accelerometer			
				sensorManager.unregisterListener(sensorListener, accelerometer);
				sensorManager.unregisterListener(sensorListener, orientationSensor);
				sensorManager = null;
				accelerometer = null;
				orientationSensor = null;
			}
		}catch(Exception e) {}
	}

    // 아무 동작도 하지 않음
    public void setMode(int mode) {}

}
