/*
 * Exercises PlayerService through the playlist UI while the radio server answers, checking the
 * media session state, the notification with id 108108, the mini bar, the journal, wake locks and
 * audio focus. Tapping a list position starts playback; as the request and journal checks show,
 * position 3 plays a live stream, 2 a downloadable channel and 6 a file. Most tests wait for the
 * player's STATE_READY before acting, since the service and its exoPlayer only exist after the
 * tap. journal opens and closes a JournalClass on every call, so it can be polled inside runUntil.
 */
package ru.bririra.radiokrishna_help.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ExpandableListView;

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

import ru.bririra.radiokrishna_help.AndroidHost;
import ru.bririra.radiokrishna_help.R;
import ru.bririra.radiokrishna_help.activities.PlaylistActivity;
import ru.bririra.radiokrishna_help.classes.JournalBag;
import ru.bririra.radiokrishna_help.classes.JournalClass;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * Opens the journal on the application, reads its lines and closes it again, so each call sees
     * what is stored now and leaves nothing open between polls.
     */
    private List<JournalBag.Line> journal() {
        JournalClass journal = new JournalClass(RuntimeEnvironment.getApplication());
        List<JournalBag.Line> lines = journal.getLines();
        journal.close();
        return lines;
    }

    @Test
    public void tappedChannelStreamsAndShowsItsTitleEverywhere() throws Exception {
        PlaylistActivity activity = AndroidHost.launchAndTap(3);
        // Waits until the scheduled title reaches the mini bar; the service exists by then.
        AndroidHost.runUntil(() -> AndroidHost.text(AndroidHost.miniBar(activity), R.id.title).equals("Полуденный джаз"));

        PlayerService service = AndroidHost.service(PlayerService.class);
        // Position 3 plays the live stream of channel 2.
        assertTrue(AndroidHost.radio().requests.contains("http://radio.example/stream/2"));
        assertNotNull(service.exoPlayer);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, service.mediaSession.getController().getPlaybackState().getState());
        // The playback notification is posted under id 108108.
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(108108);
        assertEquals("Полуденный джаз", notification.extras.getString(Notification.EXTRA_TITLE));
        // Action 0 toggles and shows Pause while playing; action 1 stops.
        assertEquals("Пауза", notification.actions[0].title);
        assertEquals("Стоп", notification.actions[1].title);
        assertEquals("Канал Полдень", AndroidHost.text(AndroidHost.miniBar(activity), R.id.artist));
        assertEquals(R.drawable.ic_pause, AndroidHost.icon(AndroidHost.miniBar(activity), R.id.play));
        // The newest journal line is at index 0. A live stream's line has an empty murl, because
        // there is no recording to link.
        JournalBag.Line line = journal().get(0);
        assertEquals("Канал Полдень", line.mchannel);
        assertEquals("Полуденный джаз", line.mtitle);
        assertEquals("", line.murl);
    }

    @Test
    public void titleOfDownloadableChannelIsJournaledWithCurrentRecording() throws Exception {
        AndroidHost.launchAndTap(2);
        // Polls until a line is journaled, opening the journal anew each time.
        AndroidHost.runUntil(() -> !journal().isEmpty());

        assertEquals("Утренняя зарядка", journal().get(0).mtitle);
        // For a downloadable channel, the line carries the link of the recording scheduled now.
        assertEquals("http://radio-server.example/files/exercise.mp3", journal().get(0).murl);
    }

    @Test
    public void fileIsJournaledOnceAtStart() throws Exception {
        AndroidHost.launchAndTap(6);
        // Plays three seconds of a file about 30 s long, which is enough for repeated journaling
        // to show if it happened.
        AndroidHost.run(3000);

        assertEquals(1, journal().size());
        assertEquals("Вечерний концерт", journal().get(0).mtitle);
        assertEquals("http://radio-server.example/files/concert.mp3", journal().get(0).murl);
        // There is no player error, so the served frames decode.
        assertNull(AndroidHost.service(PlayerService.class).exoPlayer.getPlayerError());
    }

    private static int sessionState(PlayerService service) {
        return service.mediaSession.getController().getPlaybackState().getState();
    }

    private static Notification notification(Context context) {
        // Gives null once the notification is cancelled, which the stop check relies on.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(108108);
    }

    @Test
    public void miniBarPausesAndNotificationResumesAndStops() throws Exception {
        PlaylistActivity activity = AndroidHost.launchAndTap(3);
        AndroidHost.runUntil(() -> AndroidHost.service(PlayerService.class).exoPlayer.getPlaybackState() == Player.STATE_READY);
        PlayerService service = AndroidHost.service(PlayerService.class);

        // Tapping the mini bar's play button while playing pauses.
        AndroidHost.miniBar(activity).findViewById(R.id.play).performClick();
        AndroidHost.run(500);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, service.currentState);
        assertEquals(R.drawable.ic_play, AndroidHost.icon(AndroidHost.miniBar(activity), R.id.play));
        // While paused, the notification's first action turns into Play.
        assertEquals("Играть", notification(activity).actions[0].title);

        notification(activity).actions[0].actionIntent.send();
        // Sending the action's PendingIntent resumes playback. exoPlayer is checked for null first
        // because a paused stream may have no player (see userPauseDropsStreamButKeepsFile).
        AndroidHost.runUntil(() -> service.exoPlayer != null && service.exoPlayer.getPlaybackState() == Player.STATE_READY);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState(service));
        assertEquals(R.drawable.ic_pause, AndroidHost.icon(AndroidHost.miniBar(activity), R.id.play));

        // Action 1 stops: the service ends, the notification is removed and the mini bar shows
        // play again.
        notification(activity).actions[1].actionIntent.send();
        AndroidHost.run(500);
        assertNull(AndroidHost.service(PlayerService.class));
        assertNull(notification(activity));
        assertEquals(R.drawable.ic_play, AndroidHost.icon(AndroidHost.miniBar(activity), R.id.play));
    }

    @Test
    public void stopWithTheAppClosedEndsTheServiceAndTheReopenedAppPlaysAgain() throws Exception {
        // Closing the activity right after the tap leaves the service playing on its own, so the
        // notification is reached through the application context.
        AndroidHost.close(AndroidHost.launchAndTap(3));
        AndroidHost.runUntil(() -> AndroidHost.service(PlayerService.class).exoPlayer.getPlaybackState() == Player.STATE_READY);
        notification(RuntimeEnvironment.getApplication()).actions[1].actionIntent.send();
        AndroidHost.run(500);
        assertNull(AndroidHost.service(PlayerService.class));

        // A freshly built activity stands for the reopened app. Group 0 is expanded before the tap
        // so that position 2 is one of its children.
        ExpandableListView list = Robolectric.buildActivity(PlaylistActivity.class).setup().get().findViewById(R.id.lv);
        list.expandGroup(0);
        AndroidHost.tap(list, 2);
        AndroidHost.runUntil(() -> AndroidHost.service(PlayerService.class) != null
                && AndroidHost.service(PlayerService.class).exoPlayer.getPlaybackState() == Player.STATE_READY);
        // Position 2 starts track id 1, here and in the wake lock test below.
        assertEquals("1", AndroidHost.service(PlayerService.class).getTrackId());
    }

    @Test
    public void anotherTrackReleasesTheWakeLockOfTheOneBefore() throws Exception {
        PlaylistActivity activity = AndroidHost.launchAndTap(3);
        AndroidHost.runUntil(() -> AndroidHost.service(PlayerService.class).exoPlayer.getPlaybackState() == Player.STATE_READY);
        // The lock taken for the first track.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();

        AndroidHost.tap(activity.findViewById(R.id.lv), 2);
        AndroidHost.run(100);
        assertEquals("1", AndroidHost.service(PlayerService.class).getTrackId());
        // Switching tracks releases the previous lock and holds a new one.
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void fileThatPlayedToItsEndStaysThere() throws Exception {
        AndroidHost.launchAndTap(6);
        AndroidHost.runUntil(() -> AndroidHost.service(PlayerService.class).exoPlayer.getPlaybackState() == Player.STATE_READY);
        PlayerService file = AndroidHost.service(PlayerService.class);
        // Moves the file near its end so that STATE_ENDED comes soon.
        file.setProgress(95);
        AndroidHost.runUntil(() -> file.exoPlayer.getPlaybackState() == Player.STATE_ENDED);
        // Counts the requests so far; none may follow.
        int requests = AndroidHost.radio().requests.size();

        // Six more seconds pass with no replay or reload, because an ended file stays ended and
        // asks the server for nothing.
        AndroidHost.run(6000);
        assertEquals(Player.STATE_ENDED, file.exoPlayer.getPlaybackState());
        assertEquals(requests, AndroidHost.radio().requests.size());
    }

    @Test
    public void userPauseDropsStreamButKeepsFile() throws Exception {
        AndroidHost.launchAndTap(3);
        AndroidHost.runUntil(() -> AndroidHost.service(PlayerService.class).exoPlayer.getPlaybackState() == Player.STATE_READY);
        PlayerService stream = AndroidHost.service(PlayerService.class);
        // Pausing a live stream releases the player at once, within this call, and reports STOPPED
        // rather than PAUSED.
        stream.mediaSessionCallback.onPause();
        assertNull(stream.exoPlayer);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState(stream));

        PlaylistActivity activity = AndroidHost.launchAndTap(6);
        // Waits past one second of the file so the pause has a position to keep.
        AndroidHost.runUntil(() -> AndroidHost.service(PlayerService.class).exoPlayer.getCurrentPosition() > 1000);
        PlayerService file = AndroidHost.service(PlayerService.class);
        file.mediaSessionCallback.onPause();
        long position = file.exoPlayer.getCurrentPosition();
        // A paused file keeps its player and reports PAUSED.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState(file));
        AndroidHost.run(1000);
        file.mediaSessionCallback.onPlay();
        AndroidHost.run(500);
        // After 1 s paused and 0.5 s of play, the position is at or past the paused one and less
        // than 1 s beyond it. So playback neither restarted at 0 nor ran on while paused.
        assertTrue(file.exoPlayer.getCurrentPosition() >= position);
        assertTrue(file.exoPlayer.getCurrentPosition() < position + 1000);
    }

    @Test
    public void unpluggedHeadphonesAndLostFocusPause() throws Exception {
        PlaylistActivity activity = AndroidHost.launchAndTap(3);
        AndroidHost.runUntil(() -> AndroidHost.service(PlayerService.class).exoPlayer.getPlaybackState() == Player.STATE_READY);
        PlayerService service = AndroidHost.service(PlayerService.class);

        // The listener the service registered with its latest focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A transient loss pauses, and the next gain resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState(service));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState(service));

        // Unplugging headphones sends the noisy broadcast, which pauses; unlike after a transient
        // loss, a later focus gain does not resume.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AndroidHost.run(100);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, service.currentState);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, service.currentState);

        // Resumes by hand and keeps the current focus request to compare with later.
        service.mediaSessionCallback.onPlay();
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        // A permanent loss pauses too.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, service.currentState);
        service.mediaSessionCallback.onPlay();
        // Playing after a permanent loss asks for audio focus anew, so the last request is a
        // different object.
        assertNotSame(request, audio.getLastAudioFocusRequest());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState(service));
    }
}
