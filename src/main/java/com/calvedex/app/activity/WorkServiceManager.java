/*
 * Runs as a WorkManager job that posts one fixed notification and reports success. doWork passes a
 * set message, an empty voice URL and a fixed page URL to showNotification. showNotification
 * builds an explicit intent for BrowserActivity that carries those URLs and wraps it in a
 * PendingIntent for the tap action. API 26 and later use a channel and NotificationCompat, older
 * versions use the platform builder, and both post under id 1, so each run replaces the previous
 * notification.
 */
package com.calvedex.app.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.calvedex.app.R;

public class WorkServiceManager extends Worker {
    final String tag = WorkServiceManager.class.getSimpleName();

    private Context context;
    private NotificationManager notificationManager;

    public WorkServiceManager(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }
    @Override
    public Result doWork() {
        Log.e(tag, "@-------> doWork ");

        String message = "내 주변 성범죄 거주자 알림입니다.";
        String voiceTextUrl = "";
        String webUrl = "https://m.sexoffender.go.kr/getLocation.nsc?bCode=1100000000&page=1&ctStat=1&dvMode=0";
        showNotification(message, voiceTextUrl, webUrl);
        // No outcome of showNotification is checked, and an exception there leaves doWork before
        // this return.
        return Result.success();
    }


    public void showNotification(String message, String voiceTextUrl, String webUrl) {
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String default_notification_Channel_name = context.getString(R.string.default_notification_channel_name);

            // Creating a channel whose id already exists does not fail: the system keeps the
            // channel and updates only permitted fields such as the name, so this can run on every
            // call.
            final NotificationChannel channel = new NotificationChannel( "01", default_notification_Channel_name, NotificationManager.IMPORTANCE_HIGH);
            channel.setGroup("channel_group_id");
            channel.setShowBadge( false);
            notificationManager.createNotificationChannel(channel);

            NotificationCompat.Builder builder
                    = new NotificationCompat.Builder(getApplicationContext(), "01");

            ComponentName componentName = new ComponentName("com.calvedex.app", "com.calvedex.app.activity.BrowserActivity");
            Intent notificationIntent = new Intent("com.calvedex.app.BROWSER");

            // The extra is left out when the URL is null or empty, so the receiver then finds no
            // voicetexturl; the older branch below always adds it.
            if(voiceTextUrl != null && !voiceTextUrl.equals("")) {
                notificationIntent.putExtra("voicetexturl", voiceTextUrl);
            }

            Log.e(tag, "@-------> setNotification(): weburl: before: " + webUrl);
            Log.e(tag, "@-------> setNotification(): weburl: after: " + webUrl);

            notificationIntent.putExtra("weburl", webUrl);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // setComponent makes the intent explicit, so BrowserActivity receives it regardless of
            // how the action and category match.
            notificationIntent.setComponent(componentName);
            // SINGLE_TOP sends the intent to an existing BrowserActivity at the top of the task
            // through onNewIntent instead of creating a second one.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call and
            // replaces its extras, so a tap always carries the latest weburl.
            PendingIntent contentIntent =
                    PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setTicker("주변 성범죄자 알림");

            // build style notification
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.baseline_location_on_24);
            builder.setWhen(System.currentTimeMillis());
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setContentTitle("성범죄자알림e");
            builder.setContentText(message);
            builder.setContentIntent(contentIntent);

            Notification n = builder.build();
            // Both branches use id 1, and a new notify with the same id replaces the notification
            // already shown.
            notificationManager.notify( 1, n);
        }
        else {
            // The pre-26 path uses the same intent setup but adds only FLAG_ACTIVITY_NEW_TASK and
            // uses a different small icon.
            Notification.Builder builder
                    = new Notification.Builder(context);

            ComponentName componentName = new ComponentName("com.calvedex.app", "com.calvedex.app.activity.BrowserActivity");
            Intent notificationIntent = new Intent("com.calvedex.app.BROWSER");

            notificationIntent.putExtra("voicetexturl", voiceTextUrl);
            Log.e(tag, "@-------> setNotification(): weburl: before: " + webUrl);
            Log.e(tag, "@-------> setNotification(): weburl: after: " + webUrl);
            notificationIntent.putExtra("weburl", webUrl);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.setComponent(componentName);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String default_notification_Channel_name = context.getString(R.string.default_notification_channel_name);
                final NotificationChannel channel = new NotificationChannel("01", default_notification_Channel_name, NotificationManager.IMPORTANCE_HIGH);
                channel.setGroup("channel_group_id");
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }

            builder.setTicker("주변 성범죄자 알림");
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.sexoffender);
            builder.setWhen(System.currentTimeMillis());
            builder.setDefaults( Notification.DEFAULT_ALL);
            builder.setContentTitle("성범죄자알림e");
            builder.setContentText(message);
            builder.setContentIntent(contentIntent);
            // getNotification is the older name for build on this platform builder.
            notificationManager.notify(1, builder.getNotification());
        }
    }
}
