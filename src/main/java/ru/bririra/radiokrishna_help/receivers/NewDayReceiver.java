/*
 * Re-arms the next day's alarm when a broadcast arrives. It reads the preferences and schedules
 * the next occurrence in the same way as BootReceiver, but only while both the enable and repeat
 * settings are "true". After scheduling it enables the BootReceiver component, so the two
 * receivers keep each other enabled while the alarm repeats.
 */
package ru.bririra.radiokrishna_help.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Calendar;

public class NewDayReceiver extends BroadcastReceiver {
    String time_string, channel;
    boolean alarm_repeat, alarm_enable;
    SharedPreferences mSettings;
    Context mContext;
    Calendar calSet;

    public NewDayReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        mSettings = mContext.getSharedPreferences("alarm", Context.MODE_PRIVATE);
        alarm_enable = Boolean.valueOf(mSettings.getString("enable", "false"));
        time_string = mSettings.getString("time", "00:00");
        alarm_repeat = Boolean.valueOf(mSettings.getString("repeat", "false"));
        channel = mSettings.getString("channel_id", "0");
        if(channel.equals("0")) channel = "1";
        setAlarm();
    }

    private void setAlarm() {
        // A one-off alarm is not re-armed here; with repeat off, nothing is scheduled or enabled.
        if(alarm_enable && alarm_repeat) {
            Intent intent = new Intent(mContext, AlarmReceiver.class);
            intent.putExtra("track_id", channel);
            // Same request code and component as in BootReceiver, so this replaces any alarm still
            // pending from there rather than adding a second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            calSet = (Calendar) Calendar.getInstance().clone();
            String[] time = time_string.split(":");
            calSet.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
            calSet.set(Calendar.MINUTE, Integer.parseInt(time[1]));
            calSet.set(Calendar.SECOND, 0);
            calSet.set(Calendar.MILLISECOND, 0);
            // A time still ahead today is kept and one at or before now moves to tomorrow. For
            // example, at 06:00 a saved "07:30" stays today, while at 08:00 it becomes tomorrow.
            if(calSet.compareTo(Calendar.getInstance()) <= 0){
                calSet.add(Calendar.DATE, 1);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calSet.getTimeInMillis(), pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calSet.getTimeInMillis(), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, calSet.getTimeInMillis(), pendingIntent);
            }
            ComponentName receiver = new ComponentName(mContext, BootReceiver.class);
            PackageManager pm = mContext.getPackageManager();
            // DONT_KILL_APP keeps the running process alive while the component state changes.
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
}
