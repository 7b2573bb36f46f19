/*
 * Checks the sleep timer dialog, opened by toolbar menu item 1, and the SleepService behind it.
 * Dragging the picker starts the service with a foreground notification and a countdown, and
 * switches the toolbar icon to the pink bordered timer. When the time runs out on the main
 * looper's clock, the player and timer services both stop and the icon returns. Dragging to 0
 * cancels the timer, and a restart with a null intent makes the service stop itself. drag is
 * package-visible because SettingsFragmentTest uses it for equalizer bands.
 */
package ru.bririra.radiokrishna_help.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ru.bririra.radiokrishna_help.AndroidHost;
import ru.bririra.radiokrishna_help.R;
import ru.bririra.radiokrishna_help.activities.PlaylistActivity;
import ru.bririra.radiokrishna_help.services.PlayerService;
import ru.bririra.radiokrishna_help.services.SleepService;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerFragmentTest {

    /** A finger put down on the bar, dragged to the value and lifted there. */
    static void drag(SeekBar bar, int value) {
        // x is the point on the track for value: the left padding plus the track's width times
        // value over max. With a width of 200, paddings of 10 and a max of 120, value 60 gives 10
        // + 180 * 60 / 120 = 100. Dividing by a float keeps the fraction.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * value / (float) bar.getMax();
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Sends down, move and up at one point, all stamped with the same time. A SeekBar starts
        // tracking on down, takes its progress from the touch point and stops tracking on up, so
        // listeners see a user change followed by a stop.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * The timer item has the plain id 1 rather than an R.id, and timerIcon looks up the same 1.
     */
    private static PlaylistActivity openTimer(PlaylistActivity activity) throws InterruptedException {
        shadowOf(activity).clickMenuItem(1);
        AndroidHost.run(100);
        return activity;
    }

    private static SeekBar picker(PlaylistActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("SleepTimerFragment").getView().findViewById(R.id.timepicker);
    }

    private static int timerIcon(PlaylistActivity activity) {
        // Gives the resource id the current icon drawable was loaded from, as Robolectric's shadow
        // records it; this tells the pink timer from the plain one.
        return shadowOf(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(1).getIcon()).getCreatedFromResId();
    }

    @Test
    public void timerStopsPlaybackWhenItRunsOut() throws Exception {
        PlaylistActivity activity = openTimer(AndroidHost.launchAndTap(3));
        drag(picker(activity), 60);
        AndroidHost.run(1500);

        SleepService timer = AndroidHost.service(SleepService.class);
        Notification notification = shadowOf(timer).getLastForegroundNotification();
        // After 1.5 s of the 60 minutes, 59 min 58.5 s are left. The notification shows only hours
        // and minutes, truncated, so it reads 00:59.
        assertEquals("Таймер сна (00:59)", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_timer_border_pink_24, timerIcon(activity));
        activity.onBackPressed();
        AndroidHost.run(100);
        openTimer(activity);
        // About 1.7 s have passed over the runs of 1500, 100 and 100 ms, leaving 3598.3 s, which
        // truncates to 00:59:58. The countdown is found under the playlist view.
        assertEquals("00:59:58", AndroidHost.text(activity.findViewById(R.id.playlist), R.id.countdown));
        // Playback still runs before the time is up.
        assertNotNull(AndroidHost.service(PlayerService.class));

        // Moves the main looper's clock through the full hour, so the delayed tasks set for the
        // timer's end run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60));
        AndroidHost.run(500);
        assertNull(AndroidHost.service(PlayerService.class));
        assertNull(AndroidHost.service(SleepService.class));
        // The timer service ended through its own stopSelf.
        assertTrue(shadowOf(timer).isStoppedBySelf());
        assertEquals(R.drawable.ic_timer, timerIcon(activity));
    }

    @Test
    public void restartWithoutItsTimerStopsTheService() {
        SleepService timer = Robolectric.buildService(SleepService.class).create().get();
        // Android passes a null intent when it restarts a sticky service after killing it; with no
        // timer to continue, the service stops itself.
        timer.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(timer).isStoppedBySelf());
    }

    @Test
    public void droppingAtZeroCancelsTheTimer() throws Exception {
        // No channel is tapped, because the timer runs without playback.
        PlaylistActivity activity = openTimer(AndroidHost.launch());
        drag(picker(activity), 30);
        AndroidHost.run(1500);
        assertNotNull(AndroidHost.service(SleepService.class));

        // Dropping the thumb at 0 stops the running timer service and resets both the countdown
        // and the icon.
        drag(picker(activity), 0);
        AndroidHost.run(100);
        assertNull(AndroidHost.service(SleepService.class));
        assertEquals("00:00:00", AndroidHost.text(activity.findViewById(R.id.playlist), R.id.countdown));
        assertEquals(R.drawable.ic_timer, timerIcon(activity));
    }
}
