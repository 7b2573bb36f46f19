/*
 * Re-creates the daily alarm from saved settings each time a broadcast arrives. The settings are
 * strings in the private "alarm" preferences. When the alarm is enabled, the next occurrence of
 * the saved HH:MM time is registered with AlarmManager, which then broadcasts to AlarmReceiver
 * with the channel as "track_id". A repeating alarm also enables NewDayReceiver. Scheduling and
 * the PendingIntent identity match NewDayReceiver's, so either receiver replaces the alarm the
 * other set.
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

public class BootReceiver extends BroadcastReceiver {
    String time_string, channel;
    Boolean alarm_repeat, alarm_enable;
    SharedPreferences mSettings;
    Context mContext;
    Calendar calSet;

    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        mSettings = mContext.getSharedPreferences("alarm", Context.MODE_PRIVATE);
        // Boolean.valueOf gives true only for the text "true" in any letter case; anything else,
        // including the default, means false.
        alarm_enable = Boolean.valueOf(mSettings.getString("enable", "false"));
        time_string = mSettings.getString("time", "00:00");
        alarm_repeat = Boolean.valueOf(mSettings.getString("repeat", "false"));
        channel = mSettings.getString("channel_id", "0");
        // A stored "0" falls back to channel 1, so the default never reaches AlarmReceiver as 0,
        // which it would ignore.
        if(channel.equals("0")) channel = "1";
        setAlarm();
    }

    private void setAlarm() {
        if(alarm_enable) {
            Intent intent = new Intent(mContext, AlarmReceiver.class);
            intent.putExtra("track_id", channel);
            // Request code 1 with this component and FLAG_UPDATE_CURRENT yields the same
            // PendingIntent each time with refreshed extras, so scheduling again replaces the
            // pending alarm instead of adding one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            calSet = (Calendar) Calendar.getInstance().clone();
            String[] time = time_string.split(":");
            calSet.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
            calSet.set(Calendar.MINUTE, Integer.parseInt(time[1]));
            calSet.set(Calendar.SECOND, 0);
            calSet.set(Calendar.MILLISECOND, 0);
            // Example: at 08:00 a saved "07:30" is already past, so the alarm moves to 07:30
            // tomorrow; a time equal to now is also pushed a day.
            if(calSet.compareTo(Calendar.getInstance()) <= 0){
                calSet.add(Calendar.DATE, 1);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Exact, as on older versions, and allowed to fire even while the device is
                // dozing.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calSet.getTimeInMillis(), pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calSet.getTimeInMillis(), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, calSet.getTimeInMillis(), pendingIntent);
            }
            if(alarm_repeat){
                ComponentName receiver = new ComponentName(mContext, NewDayReceiver.class);
                PackageManager pm = mContext.getPackageManager();
                pm.setComponentEnabledSetting(receiver,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }
}
