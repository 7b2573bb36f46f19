/*
 * Tests of the splash screen's startup work: the version check, the playlist download and the art
 * download, each ending on the playlist screen. They also cover the cases where the server is down
 * or the playlist file is missing. Tests seed the app's files dir and the "settings" preferences,
 * build SplashActivity2 directly, and follow it to PlaylistActivity with AndroidHost.follow. They
 * then idle the main looper so the splash status text reaches its final value before it is read.
 */
package ru.bririra.radiokrishna_help.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import radioserver.RadioServer;
import ru.bririra.radiokrishna_help.AndroidHost;
import ru.bririra.radiokrishna_help.R;

@RunWith(RobolectricTestRunner.class)
public class SplashActivity2Test {

    /**
     * Set before each test and used to reach the files dir and the shared preferences.
     */
    private Context context;

    @Before
    public void application() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void launchDownloadsPlaylistAndArtThenOpensPlaylist() throws Exception {
        PlaylistActivity playlist = AndroidHost.launch();

        File served = new File("stubs/data/radiolist.xml");
        // The downloaded playlist must match the served stub byte for byte.
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(context.getFilesDir(), "radiolist.xml").toPath()));
        String[] art = new File(context.getFilesDir(), "art").list();
        // File.list gives no fixed order, so both listings are sorted before the comparison.
        Arrays.sort(art);
        String[] expected = new File("stubs/data/art").list();
        Arrays.sort(expected);
        assertArrayEquals(expected, art);
        // The app records the playlist version the server reported, which is 3 for the stub data.
        assertEquals(3, context.getSharedPreferences("settings", 0).getInt("playlist_version", 0));
        assertEquals(3, playlist.adapter.getGroupCount());
    }

    /**
     * Simulates an earlier run by placing the stub playlist in the files dir and recording version
     * 3, so the fallback tests have a stored playlist to open.
     */
    private void storePlaylist() throws Exception {
        Files.copy(new File("stubs/data/radiolist.xml").toPath(), new File(context.getFilesDir(), "radiolist.xml").toPath());
        context.getSharedPreferences("settings", 0).edit().putInt("playlist_version", 3).commit();
    }

    @Test
    public void unreachableServerShowsErrorAndOpensStoredPlaylist() throws Exception {
        storePlaylist();
        RadioServer radio = AndroidHost.radio();
        // Stopping the shared server makes every request fail. The finally block restarts it for
        // the tests that follow.
        radio.stop();
        try {
            SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
            PlaylistActivity playlist = AndroidHost.follow(PlaylistActivity.class);
            // Idling after following ensures the status text shown is the final error, not an
            // earlier progress message.
            shadowOf(splash.getMainLooper()).idle();
            assertEquals("Ошибка подключения к серверу", ((TextView) splash.findViewById(R.id.status)).getText().toString());
            assertEquals(3, playlist.adapter.getGroupCount());
            // No art request succeeded, so the art directory was never created.
            assertFalse(new File(context.getFilesDir(), "art").exists());
        } finally {
            AndroidHost.restartRadio();
        }
    }

    @Test
    public void failedPlaylistDownloadShowsErrorAndOpensStoredPlaylist() throws Exception {
        storePlaylist();
        Path data = AndroidHost.copyOfData();
        // Version 4 is above the stored 3, so the app tries to fetch the playlist, and deleting
        // radiolist.xml makes that fetch fail.
        Files.writeString(data.resolve("getversion.json"), "{\"version_radiolist\": 4, \"version_app\": 2012}");
        Files.delete(data.resolve("radiolist.xml"));
        RadioServer site = RadioServer.start(data.toFile(), 0);
        try {
            SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
            PlaylistActivity playlist = AndroidHost.follow(PlaylistActivity.class);
            shadowOf(splash.getMainLooper()).idle();
            assertEquals("Ошибка загрузки нового плейлиста", ((TextView) splash.findViewById(R.id.status)).getText().toString());
            assertEquals(3, playlist.adapter.getGroupCount());
            // After the failed download the stored version stays 3, and the "playlist updated"
            // toast never appears.
            assertEquals(3, context.getSharedPreferences("settings", 0).getInt("playlist_version", 0));
            assertFalse(ShadowToast.showedToast("Плейлист обновлен"));
        } finally {
            site.stop();
            AndroidHost.restartRadio();
        }
    }

    @Test
    public void artIsDownloadedWhenMissingOrAWeekOld() throws Exception {
        File art = new File(context.getFilesDir(), "art");
        art.mkdirs();
        File fresh = new File(art, "channel_noon.png");
        File old = new File(art, "channel_night.png");
        Files.write(fresh.toPath(), new byte[1]);
        Files.write(old.toPath(), new byte[1]);
        // Backdates the file by eight days, past the one-week limit, while channel_noon keeps the
        // current time.
        old.setLastModified(System.currentTimeMillis() - 8 * 86400 * 1000L);
        RadioServer radio = AndroidHost.radio();
        // Records how many requests the shared server has already seen, so only requests from this
        // launch are counted.
        int before = radio.requests.size();

        SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        AndroidHost.follow(PlaylistActivity.class);
        shadowOf(splash.getMainLooper()).idle();

        List<String> requests = radio.requests.subList(before, radio.requests.size());
        // Seven art requests are made and the status shows 7/7. The stale channel_night is among
        // them; the fresh channel_noon is not fetched and keeps its single byte.
        assertEquals(7, requests.stream().filter(request -> request.contains("/art/")).count());
        assertTrue(requests.contains("http://radio-server.example/art/channel_night.png"));
        assertFalse(requests.contains("http://radio-server.example/art/channel_noon.png"));
        assertEquals(1, Files.size(fresh.toPath()));
        assertEquals("Обновление изображений 7/7", ((TextView) splash.findViewById(R.id.status)).getText().toString());
    }
}
