/*
 * Runs a sleep countdown that stops playback and then the service itself when it reaches zero. A
 * start intent with a positive "seektime" in milliseconds starts the timer, and a bound client can
 * reset, cancel or read it through the binder. The remaining time is kept in counter, which the
 * timer refreshes every second. While counting, the service stays in the foreground with a
 * notification showing the remaining hours and minutes. A partial wake lock is held from creation
 * to destruction.
 */
package ru.bririra.radiokrishna_help.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.bririra.radiokrishna_help.R;
import ru.bririra.radiokrishna_help.activities.PlaylistActivity;

public final class SleepService extends Service {
    private String TAG    = "VL108";
    Context mContext;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    private final IBinder mBinder = new SleepServiceBinder();
    private final int NOTIFICATION_ID    = 108110;
    /**
     * The tag serves as both the notification channel id and its name.
     */
    private final String NOTIFICATION_DEFAULT_CHANNEL_ID = TAG;
    private CountDownTimer sleepTimer;
    /**
     * Remaining milliseconds, zero when no timer is running; returned by getSleepTimer.
     */
    long counter = 0;
    /**
     * Last text shown in the notification; because it starts empty, the first tick always posts
     * the notification.
     */
    String CountDownTitle = "";

    @Override
    public void onCreate() {
        super.onCreate();
        mContext  = this.getApplicationContext();
        // Creates the channel before any notification is posted to it.
        androido();
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:mytag");
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
     }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts may deliver a null intent. The previous timer is not restored
        // then, so the service stops itself.
        if (intent != null) {
            Long seektime = intent.getLongExtra("seektime", 0);
            // A missing extra reads as 0, so no timer is started then.
            if(seektime !=null && seektime > 0) {
                counter = seektime;
                setSleepTimer(seektime);
            }
        } else {
            stopSelf();
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        counter = 0;
        cancelSleepTimer();
        if (android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.O)
            stopForeground(true);
        else
            stopSelf();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return this.mBinder;
    }

    private void androido() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID, NOTIFICATION_DEFAULT_CHANNEL_ID,
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Silences the channel; on API 26+ its low importance, not the builder's priority,
            // governs how the notification behaves.
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private Notification getNotification(String CountDownTitle){
        Intent notificationIntent = new Intent(this, PlaylistActivity.class);
        // FLAG_CANCEL_CURRENT replaces the previous PendingIntent each time the notification is
        // rebuilt.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentIntent(contentIntent)
            .setSmallIcon(R.drawable.ic_timer)
            .setContentTitle(getResources().getString(R.string.app_name))
            .setContentText("Таймер сна ("+CountDownTitle+")")
            .setLargeIcon(BitmapFactory.decodeResource(this.mContext.getResources(), R.mipmap.ic_launcher))
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(false)
            .setChannelId(NOTIFICATION_DEFAULT_CHANNEL_ID)
            .setSound(null)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setShowWhen(false)
            .setOnlyAlertOnce(true);
        return builder.build();
    }

    public class SleepServiceBinder extends Binder {
        /**
         * Hands out the service instance so a client in the same process can call its timer
         * methods directly.
         */
        public SleepService getService() {
            return SleepService.this;
        }
    }

    public void setSleepTimer(Long time) {
        if(time > 0) {
            if (sleepTimer != null)
                sleepTimer.cancel();
            // Ticks once per second, but the title changes only once a minute, so the notification
            // is reposted about once a minute.
            sleepTimer = new CountDownTimer(time, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    counter = millisUntilFinished;
                    String title = getCountDownTitle(millisUntilFinished);
                    if(!CountDownTitle.equals(title)){
                        CountDownTitle = title;
                        // Reusing NOTIFICATION_ID updates the same notification in place; the
                        // first call also moves the service to the foreground.
                        startForeground(NOTIFICATION_ID, getNotification(CountDownTitle));
                    }
                }
                @Override
                public void onFinish() {
                    counter = 0;
                    // Local broadcasts reach only receivers registered in this app's process;
                    // playback is told to stop before PlayerService itself is stopped.
                    sendBroadcast("activity_controls", "action", "stop");
                    sendBroadcast("service_controls", "action", "stop");
                    sendBroadcast("activity_controls", "action", "stop_sleep_timer");
                    Intent intent = new Intent(mContext, PlayerService.class);
                    stopService(intent);
                    // Also clears counter, so a client polling getSleepTimer sees 0.
                    cancelSleepTimer();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                        stopForeground(true);
                    stopSelf();
                }
            }.start();
        }else{
            // A non-positive time cancels the countdown and zeroes counter but keeps the timer
            // reference, unlike cancelSleepTimer.
            if (sleepTimer != null)
                sleepTimer.cancel();
            counter = 0;
        }
    }

    public void cancelSleepTimer(){
        if(sleepTimer != null) sleepTimer.cancel();
        sleepTimer = null;
        counter = 0;
    }

    public Long getSleepTimer(){
        return counter;
    }

    private void sendBroadcast(String input_action, String input_key, String input_value) {
        Intent intent = new Intent(input_action);
        intent.putExtra(input_key, input_value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private String getCountDownTitle(long input){
        // Seconds are truncated. For example, 5,430,000 ms is 5430 s, which gives 1 h and 30 min,
        // "01:30"; anything under a minute shows "00:00".
        Long value = input / 1000;
        Long hrs = value / 3600;
        Long mins = value % 3600 / 60;
        return String.format("%02d:%02d",hrs,mins);
    }
}
