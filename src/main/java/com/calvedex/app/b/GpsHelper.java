/*
 * Checks whether the GPS provider is on and shows a dialog that leads the user to the system
 * location settings. The dialog is built on the UI thread and its reference is kept in
 * GlobalState.gpsDialog while open, so other code can tell whether it is showing. Both buttons
 * clear that reference before dismissing.
 */
package com.calvedex.app.b;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

public class GpsHelper {

	// GPS 사용 여부 확인
	public static boolean isGpsEnabled(Context context) {
	    LocationManager locationManager =
	        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

	    // Only the GPS provider is checked; network-based location being on does not count.
	    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	
    /**
     * 사용자를 위치 설정 화면으로 안내하는 대화상자를 띄운다.
     * @param activity 현재 액티비티 (토스트, 다이얼로그용)
     */
	public static void showGpsSettingsDialog(final Activity activity) {
       
    	activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				GlobalState.gpsDialog = builder.create();


		        builder.setTitle("위치 서비스 설정");
		        builder.setMessage("GPS 사용을 체크하셔야 정확한 위치 서비스가 가능합니다.\n위치 서비스 기능을 설정하시겠습니까?");
		        // 확인 버튼 설정
		        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
		        	@Override
		            public void onClick(DialogInterface dialog, int which) {
		                try {
		    		    		// A failure to open the settings screen is printed and swallowed,
		    		    		// so the reference is still cleared and the dialog closed.
		    		    		IntentLauncher.startActivityWithAction(activity, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		                } catch (Exception ignored) {
		                	ignored.printStackTrace();
		                }
		                
		                GlobalState.gpsDialog = null;  // 대화상자 종료 후 null 처리
		                dialog.dismiss();
		            }
		        });

		        // 취소 버튼 설정
		        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
		        	   
		        	@Override
		        	public void onClick(DialogInterface dialog, int which) {
		            	GlobalState.gpsDialog = null;  // 대화상자 종료 후 null 처리
		                dialog.dismiss();
		                Toast.makeText(activity, "GPS 연결을 해주세요.", Toast.LENGTH_SHORT).show();
		            }
		        });

		        // 다이얼로그 바깥영역 터치로 닫히지 않게 설정
		        builder.setCancelable(false);

		        // 창 보이기
		        GlobalState.gpsDialog = builder.show();

				
			
			}
		});
        
    }
    

 
}
