package com.calvedex.app.b.k;

/**
 * ShakeDetector passes its computed force as magnitude, and it is always above that detector's
 * threshold.
 */
public interface ShakeListener {
    /**
     * 사용자가 휴대폰을 “흔들었을 때” 호출되는 콜백입니다.
     *
     * @param magnitude 흔들림 강도
     */
    void onShake(float magnitude);
}
