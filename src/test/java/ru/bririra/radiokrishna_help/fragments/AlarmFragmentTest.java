/*
 * Tests for the alarm screen. Turning the alarm on schedules one exact, idle-allowed RTC_WAKEUP
 * alarm whose PendingIntent targets AlarmReceiver with a track id. It also enables BootReceiver,
 * and NewDayReceiver when the alarm repeats, so the alarm is re-armed after a reboot or a date
 * change; turning it off cancels the alarm and disables both receivers. Helpers open the screen,
 * pick a time through the dialog and read ShadowAlarmManager's scheduled alarms. Waking is tested
 * by sending an alarm's PendingIntent by hand.
 */
package ru.bririra.radiokrishna_help.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import ru.bririra.radiokrishna_help.AndroidHost;
import ru.bririra.radiokrishna_help.R;
import ru.bririra.radiokrishna_help.activities.PlaylistActivity;
import ru.bririra.radiokrishna_help.receivers.AlarmReceiver;
import ru.bririra.radiokrishna_help.receivers.BootReceiver;
import ru.bririra.radiokrishna_help.receivers.NewDayReceiver;
import ru.bririra.radiokrishna_help.services.PlayerService;

@RunWith(RobolectricTestRunner.class)
public class AlarmFragmentTest {

    /** Opens the alarm screen, with channels 2 and 3 as favourites, and turns the alarm on. */
    private static View enableAlarm(PlaylistActivity activity) throws InterruptedException {
        // Channels 2 and 3 are stored as favourites before the screen opens. With them, spinner
        // position 2 selects track 3, and leaving the spinner alone gives track 1, as the
        // repeating test shows.
        activity.getSharedPreferences("settings", 0).edit().putString("favorites", "2,3,").commit();
        shadowOf(activity).clickMenuItem(R.id.action_alarm);
        AndroidHost.run(100);
        View alarm = activity.getSupportFragmentManager().findFragmentByTag("AlarmFragment").getView();
        alarm.findViewById(R.id.alarm_enable).performClick();
        return alarm;
    }

    /** Picks the time in the dialog that a tap on the time opens. */
    private static void pickTime(View alarm, Calendar time) throws InterruptedException {
        alarm.findViewById(R.id.time).performClick();
        // The click on the time opens a TimePickerDialog, which is then the latest dialog.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker carries only the hour and minute; the day is chosen by the app.
        dialog.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.run(100);
    }

    /** Now moved by the minutes, on a whole minute. */
    private static Calendar minutesFromNow(int minutes) {
        // Seconds and milliseconds are zeroed because the picker sets only hours and minutes; for
        // example, 10:17:42.500 plus 90 minutes becomes 11:47:00.000, the instant the app should
        // schedule.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutes);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Clears the scheduled alarms, as a reboot does, or as ringing does. */
    private static void clearAlarms(Context context) {
        // Cancels each alarm through its own PendingIntent, then checks that none remain, so later
        // assertions see only alarms that were re-armed.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(context))
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        assertTrue(alarms(context).isEmpty());
    }

    private static Intent target(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The Intent that the alarm's PendingIntent wraps, which holds the receiver component and
        // the track_id extra.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private static int enabled(Context context, Class<?> receiver) {
        // Reads the component state the app set through PackageManager.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, receiver));
    }

    @Test
    public void alarmWakesToTheChosenChannelAtItsVolume() throws Exception {
        PlaylistActivity activity = AndroidHost.launch();
        View alarm = enableAlarm(activity);
        Calendar time = minutesFromNow(90);
        pickTime(alarm, time);
        ((Spinner) alarm.findViewById(R.id.channel)).setSelection(2);
        SeekBar volume = alarm.findViewById(R.id.seekBar);
        // A SeekBar reports a change only when the value differs, so moving the bar to 7 and then
        // to 6 guarantees a change event for 6 whatever the starting value.
        volume.setProgress(7);
        volume.setProgress(6);
        AndroidHost.run(100);

        ShadowAlarmManager.ScheduledAlarm scheduled = alarms(activity).get(0);
        assertEquals(1, alarms(activity).size());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type);
        assertEquals(time.getTimeInMillis(), scheduled.triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, scheduled.getWindowLengthMs());
        assertTrue(scheduled.allowWhileIdle);
        assertEquals(AlarmReceiver.class.getName(), target(scheduled).getComponent().getClassName());
        assertEquals("3", target(scheduled).getStringExtra("track_id"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled(activity, BootReceiver.class));
        // A fresh PlaylistActivity is created to show that recreating the screen leaves the stored
        // alarm enabled.
        Robolectric.buildActivity(PlaylistActivity.class).setup();
        assertEquals("true", activity.getSharedPreferences("alarm", 0).getString("enable", null));

        // Firing the PendingIntent drives AlarmReceiver. The receiver opens PlaylistActivity,
        // plays track 3 at music volume 6, and records the one-shot alarm as off.
        scheduled.operation.send();
        PlaylistActivity woken = AndroidHost.follow(PlaylistActivity.class);
        AndroidHost.runUntil(() -> AndroidHost.service(PlayerService.class) != null);
        assertEquals("3", AndroidHost.service(PlayerService.class).getTrackId());
        assertEquals(6, ((AudioManager) woken.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("false", woken.getSharedPreferences("alarm", 0).getString("enable", null));
    }

    @Test
    public void pastTimeRingsTomorrowAndRepeatingRearmsEachDay() throws Exception {
        PlaylistActivity activity = AndroidHost.launch();
        View alarm = enableAlarm(activity);
        alarm.findViewById(R.id.alarm_repeat).performClick();
        Calendar time = minutesFromNow(-90);
        pickTime(alarm, time);
        // A time 90 minutes in the past is scheduled for the same time tomorrow, so the expected
        // trigger is moved on by one day.
        time.add(Calendar.DATE, 1);

        ShadowAlarmManager.ScheduledAlarm scheduled = alarms(activity).get(0);
        assertEquals(time.getTimeInMillis(), scheduled.triggerAtTime);
        // No channel was chosen, so the spinner's default, track 1, is used.
        assertEquals("1", target(scheduled).getStringExtra("track_id"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled(activity, NewDayReceiver.class));

        clearAlarms(activity);
        // The boot broadcast reaches the now-enabled BootReceiver, which re-arms the same pending
        // instant as an exact alarm.
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AndroidHost.run(100);
        assertEquals(time.getTimeInMillis(), alarms(activity).get(0).triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms(activity).get(0).getWindowLengthMs());
        assertEquals("1", target(alarms(activity).get(0)).getStringExtra("track_id"));

        clearAlarms(activity);
        // A date change reaches NewDayReceiver, which also re-arms the pending instant exactly.
        activity.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        AndroidHost.run(100);
        assertEquals(time.getTimeInMillis(), alarms(activity).get(0).triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms(activity).get(0).getWindowLengthMs());
    }

    @Test
    public void disablingCancelsTheAlarmAndItsReceivers() throws Exception {
        PlaylistActivity activity = AndroidHost.launch();
        View alarm = enableAlarm(activity);
        alarm.findViewById(R.id.alarm_repeat).performClick();
        assertEquals(1, alarms(activity).size());

        // A second click on the enable switch turns the alarm off.
        alarm.findViewById(R.id.alarm_enable).performClick();
        assertTrue(alarms(activity).isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled(activity, BootReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled(activity, NewDayReceiver.class));
        SharedPreferences settings = activity.getSharedPreferences("alarm", 0);
        assertEquals("false", settings.getString("enable", null));
    }
}
