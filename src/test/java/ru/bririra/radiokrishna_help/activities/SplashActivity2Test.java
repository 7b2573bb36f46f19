package ru.bririra.radiokrishna_help.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import radioserver.RadioServer;
import ru.bririra.radiokrishna_help.AndroidHost;
import ru.bririra.radiokrishna_help.R;

@RunWith(RobolectricTestRunner.class)
public class SplashActivity2Test {

    private Context context;

    @Before
    public void application() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void launchDownloadsPlaylistAndArtThenOpensPlaylist() throws Exception {
        PlaylistActivity playlist = AndroidHost.launch();

        File served = new File("stubs/data/radiolist.xml");
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(context.getFilesDir(), "radiolist.xml").toPath()));
        String[] art = new File(context.getFilesDir(), "art").list();
        Arrays.sort(art);
        String[] expected = new File("stubs/data/art").list();
        Arrays.sort(expected);
        assertArrayEquals(expected, art);
        assertEquals(3, context.getSharedPreferences("settings", 0).getInt("playlist_version", 0));
        assertEquals(3, playlist.adapter.getGroupCount());
    }

    @Test
    public void unreachableServerShowsErrorAndOpensStoredPlaylist() throws Exception {
        Files.copy(new File("stubs/data/radiolist.xml").toPath(), new File(context.getFilesDir(), "radiolist.xml").toPath());
        context.getSharedPreferences("settings", 0).edit().putInt("playlist_version", 3).commit();
        RadioServer radio = AndroidHost.radio();
        radio.stop();
        try {
            SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
            PlaylistActivity playlist = AndroidHost.follow(PlaylistActivity.class);
            shadowOf(splash.getMainLooper()).idle();
            assertEquals("Ошибка подключения к серверу", ((TextView) splash.findViewById(R.id.status)).getText().toString());
            assertEquals(3, playlist.adapter.getGroupCount());
            assertTrue(!new File(context.getFilesDir(), "art").exists());
        } finally {
            AndroidHost.restartRadio();
        }
    }
}
