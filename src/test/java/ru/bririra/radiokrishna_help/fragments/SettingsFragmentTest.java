/*
 * Checks the settings screen that the playlist activity's menu opens, against a running app and
 * its PlayerService. Buffer fields are written to the "settings" preferences on every change, and
 * only the next player the service builds uses them; buffers reads those values out of ExoPlayer
 * through reflection. The equalizer switch turns the band bars, the preset spinner and the
 * service's Equalizer on and off, and its state survives reopening the screen. Resetting the cache
 * asks first; once confirmed it deletes the playlist and its version and finishes the activity, so
 * the next launch downloads both again.
 */
package ru.bririra.radiokrishna_help.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.bririra.radiokrishna_help.AndroidHost;
import ru.bririra.radiokrishna_help.R;
import ru.bririra.radiokrishna_help.activities.PlaylistActivity;
import ru.bririra.radiokrishna_help.services.PlayerService;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private static View openSettings(PlaylistActivity activity) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Fragment transactions commit later on the main looper, so without this run the tag
        // lookup below could find nothing.
        AndroidHost.run(100);
        // Throws a NullPointerException if no fragment was added under the tag "SettingsFragment"
        // by now, or if it has no view yet.
        return activity.getSupportFragmentManager().findFragmentByTag("SettingsFragment").getView();
    }

    /**
     * Gives the current text of the EditText with that id; the cast fails if the id names another
     * kind of view.
     */
    private static String field(View settings, int id) {
        return ((EditText) settings.findViewById(id)).getText().toString();
    }

    /** The buffer durations, in ms, of the load control the service's player was built with. */
    private static List<Long> buffers(PlayerService service) {
        // Follows private fields by name, from the service's player to its internal player and on
        // to the DefaultLoadControl it was built with, so an ExoPlayer release with other field
        // names breaks this helper.
        Object internal = ReflectionHelpers.getField(ReflectionHelpers.getField(service.exoPlayer, "player"), "internalPlayer");
        DefaultLoadControl control = ReflectionHelpers.getField(internal, "loadControl");
        List<Long> buffers = new ArrayList<>();
        for (String name : new String[]{"minBufferUs", "maxBufferUs", "bufferForPlaybackUs", "bufferForPlaybackAfterRebufferUs"})
            buffers.add(ReflectionHelpers.<Long>getField(control, name) / 1000);
        return buffers;
    }

    @Test
    public void typedBuffersAreStoredAndUsedByTheNextPlayer() throws Exception {
        PlaylistActivity activity = AndroidHost.launchAndTap(3);
        // Waits for a ready player, so the service exists and buffers further down has an
        // exoPlayer to read.
        AndroidHost.runUntil(() -> AndroidHost.service(PlayerService.class).exoPlayer.getPlaybackState() == Player.STATE_READY);
        View settings = openSettings(activity);
        // Before any edit the four fields show 15000, 50000, 2500 and 5000, the same values the
        // running player reports further down.
        assertEquals(List.of("15000", "50000", "2500", "5000"), List.of(field(settings, R.id.DEFAULT_MIN_BUFFER_MS),
                field(settings, R.id.DEFAULT_MAX_BUFFER_MS), field(settings, R.id.DEFAULT_BUFFER_FOR_PLAYBACK_MS),
                field(settings, R.id.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)));

        ((EditText) settings.findViewById(R.id.DEFAULT_MIN_BUFFER_MS)).setText("");
        SharedPreferences stored = activity.getSharedPreferences("settings", 0);
        // Clearing a field stores 0 at once: values are saved on every text change, with no
        // separate save step.
        assertEquals(0, stored.getInt("DEFAULT_MIN_BUFFER_MS", -1));
        ((EditText) settings.findViewById(R.id.DEFAULT_MIN_BUFFER_MS)).setText("20000");
        ((EditText) settings.findViewById(R.id.DEFAULT_MAX_BUFFER_MS)).setText("60000");
        ((EditText) settings.findViewById(R.id.DEFAULT_BUFFER_FOR_PLAYBACK_MS)).setText("3000");
        ((EditText) settings.findViewById(R.id.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)).setText("6000");
        // Each setText above stored its own key, so min already reads 20000 here.
        assertEquals(20000, stored.getInt("DEFAULT_MIN_BUFFER_MS", -1));
        ((EditText) settings.findViewById(R.id.DEFAULT_MIN_BUFFER_MS)).setText("99999999999");
        // 99999999999 is larger than an int can hold (2147483647), so it is not stored and the
        // earlier 20000 stays.
        assertEquals(20000, stored.getInt("DEFAULT_MIN_BUFFER_MS", -1));
        ((EditText) settings.findViewById(R.id.DEFAULT_MIN_BUFFER_MS)).setText("20000");

        PlayerService service = AndroidHost.service(PlayerService.class);
        // The player built before the edits keeps its old buffers, because stored values are not
        // pushed into a running player.
        assertEquals(List.of(15000L, 50000L, 2500L, 5000L), buffers(service));
        // Pausing a stream drops its player, as PlayerServiceTest.userPauseDropsStreamButKeepsFile
        // shows, so this play builds a new player that reads the stored buffers.
        service.mediaSessionCallback.onPause();
        service.mediaSessionCallback.onPlay();
        // 20000, 60000, 3000 and 6000 ms are the typed values, now read back from the new load
        // control.
        assertEquals(List.of(20000L, 60000L, 3000L, 6000L), buffers(service));
    }

    @Test
    public void equalizerSwitchTurnsControlsAndThePlayersEqualizerOnAndOff() throws Exception {
        PlaylistActivity activity = AndroidHost.launchAndTap(3);
        // The service and its player must exist before their equalizer can be checked.
        AndroidHost.runUntil(() -> AndroidHost.service(PlayerService.class).exoPlayer.getPlaybackState() == Player.STATE_READY);
        PlayerService service = AndroidHost.service(PlayerService.class);
        View settings = openSettings(activity);
        Spinner presets = settings.findViewById(R.id.spinner);
        // The first band's bar is found by id 0, the same index its stored key seek_0 uses.
        SeekBar band = settings.findViewById(0);
        // With the equalizer off, the spinner offers only "Custom", and both it and the band bar
        // are disabled.
        assertEquals(1, presets.getAdapter().getCount());
        assertEquals("Custom", presets.getAdapter().getItem(0));
        assertFalse(band.isEnabled());
        assertFalse(presets.isEnabled());

        // One click turns the switch on, and the state is stored under the key "equilizer",
        // spelled as the app spells it.
        settings.findViewById(R.id.equilizer_switch).performClick();
        SharedPreferences stored = activity.getSharedPreferences("settings", 0);
        assertTrue(stored.getBoolean("equilizer", false));
        assertTrue(band.isEnabled());
        assertTrue(presets.isEnabled());
        // mEqualizer is a private field of the service, so it is read by name.
        Equalizer equalizer = ReflectionHelpers.getField(service, "mEqualizer");
        // The service's stored session id equals the player's audio session id.
        assertEquals(service.exoPlayer.getAudioSessionId(), service.maudioSessionId);
        assertTrue(equalizer.getEnabled());
        // Reuses the touch helper from SleepTimerFragmentTest. Dragging band 0 stores seek_0 and
        // sets the stored spinner position to 0.
        SleepTimerFragmentTest.drag(band, 0);
        assertTrue(stored.contains("seek_0"));
        assertEquals(0, stored.getInt("position", -1));

        // Back closes the fragment, and the reopened screen has a new view tree, so the band bar
        // must be looked up again.
        activity.onBackPressed();
        AndroidHost.run(50);
        settings = openSettings(activity);
        band = settings.findViewById(0);
        // The switch and the bar come back on from the stored state.
        assertTrue(((SwitchCompat) settings.findViewById(R.id.equilizer_switch)).isChecked());
        assertTrue(band.isEnabled());
        // A second click turns the switch off again.
        settings.findViewById(R.id.equilizer_switch).performClick();
        assertFalse(stored.getBoolean("equilizer", true));
        assertFalse(band.isEnabled());
        // Reads the field anew, so the check holds whether turning off keeps the Equalizer object
        // or replaces it.
        assertFalse(((Equalizer) ReflectionHelpers.getField(service, "mEqualizer")).getEnabled());
    }

    @Test
    public void resetCacheAsksThenDownloadsEverythingAgain() throws Exception {
        // No channel is tapped, because resetting the cache needs no player.
        PlaylistActivity activity = AndroidHost.launch();
        // This is where the app keeps the downloaded playlist; launch has already saved it, as the
        // check after cancelling shows.
        File playlist = new File(activity.getFilesDir(), "radiolist.xml");
        SharedPreferences stored = activity.getSharedPreferences("settings", 0);
        View settings = openSettings(activity);

        // The first dialog is cancelled with its negative button, so the file, the stored version
        // 3 and the activity all stay.
        settings.findViewById(R.id.settings_reset_cache).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AndroidHost.run(50);
        assertTrue(playlist.exists());
        assertEquals(3, stored.getInt("playlist_version", 0));
        assertFalse(activity.isFinishing());

        // The second dialog is confirmed: the file and the playlist_version key are removed and
        // the activity finishes.
        settings.findViewById(R.id.settings_reset_cache).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.run(50);
        assertFalse(playlist.exists());
        assertFalse(stored.contains("playlist_version"));
        assertTrue(activity.isFinishing());

        // Counts the requests before the relaunch, so only requests made after the reset are
        // searched below.
        int requests = AndroidHost.radio().requests.size();
        // Runs the PlaylistActivity that follows the finished one. It finds no playlist, fetches
        // it again and stores version 3 anew.
        AndroidHost.follow(PlaylistActivity.class);
        assertTrue(playlist.exists());
        assertEquals(3, stored.getInt("playlist_version", 0));
        // The new download must be among the requests made after the reset; searching the whole
        // list would also match the first launch's download.
        assertTrue(AndroidHost.radio().requests.subList(requests, AndroidHost.radio().requests.size())
                .contains("http://radio-server.example/radiolist.xml"));
    }
}
