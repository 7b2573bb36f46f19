/*
 * Runs when the scheduled alarm broadcast arrives. It reads a numeric track id from the intent
 * and, if the id is positive, opens PlaylistActivity with that id in a fresh task. A partial wake
 * lock is held for the whole handler.
 */
package ru.bririra.radiokrishna_help.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import ru.bririra.radiokrishna_help.activities.PlaylistActivity;

public class AlarmReceiver extends BroadcastReceiver {

    public AlarmReceiver(){
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "myapp:mytag");
        wakeLock.acquire();

        Bundle extras = intent.getExtras();
        int channel_id = 0;
        if (extras != null) {
            try {
                channel_id = Integer.parseInt(extras.getString("track_id"));
            } catch (NumberFormatException e) {
                // missing or invalid id: no track is started
            }
        }
        // Zero means the id was absent, unparsable or the default; negative ids are ignored too.
        if(channel_id > 0) {
            Intent i = new Intent(context, PlaylistActivity.class);
            // NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TASK
            // drops the activity's existing task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("track_id", String.valueOf(channel_id));
            context.startActivity(i);
        }
        wakeLock.release();
    }
}
