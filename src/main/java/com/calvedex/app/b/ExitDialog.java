/*
 * Asks the user to confirm leaving the app; confirming sends them to the home screen and finishes
 * the given activity, while cancelling just closes the dialog.
 */
package com.calvedex.app.b;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

public class ExitDialog {

	static public void showExitDialog(final Activity activity) {
		// Posting to the UI thread lets callers on any thread show the dialog.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("종료 알림");
				builder.setMessage("앱을 종료하시겠습니까?");

				// 확인 버튼 설정
				builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Launching the home screen first moves the task to the background;
						// finish() then closes only this activity.
						Intent homeIntent = new Intent();
						homeIntent.setAction(Intent.ACTION_MAIN);
						homeIntent.addCategory(Intent.CATEGORY_HOME);
						activity.startActivity(homeIntent);

						activity.finish();

					}
				});

				// 취소 버튼 설정
				builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				// 다이얼로그 바깥영역 테치해도 종료되게 설정
				builder.setCancelable(true);

				// 창 보이기
				builder.show();

				
			
			}
		});

	}
	
	
	

}
