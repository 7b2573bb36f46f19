package ru.bririra.radiokrishna_help.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.bririra.radiokrishna_help.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {

    private static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void listsDownloadedPlaylistAndPlaysTappedChannel() throws Exception {
        PlaylistActivity activity = AndroidHost.launch();

        assertEquals("== Радио ==\n"
                + "Новое: Вечерний концерт | Утренняя беседа | Канал Полдень | Канал Ночь | Канал Утро\n"
                + "  Радиоканалы\n"
                + "      Канал Утро ♡\n"
                + "      Канал Полдень ♡\n"
                + "  Ночной эфир ♡\n"
                + "  Записи\n"
                + "      Вечерний концерт ♡\n"
                + "      Утренняя беседа ♡\n", StartApp.screen(activity));

        activity.lvMain.expandGroup(0);
        AndroidHost.tap(activity.lvMain, 2);

        Intent started = nextStartedService();
        assertEquals("http://radio.example/stream/1", started.getStringExtra("track_url"));
        assertEquals("1", started.getStringExtra("track_id"));
    }

    @Test
    public void categoryRowPlaysOnlyWhenItHoldsOneChannel() throws Exception {
        PlaylistActivity activity = AndroidHost.launch();

        AndroidHost.tap(activity.lvMain, 1);
        assertNull(nextStartedService());

        activity.lvMain.collapseGroup(0);
        AndroidHost.tap(activity.lvMain, 2);
        assertEquals("3", nextStartedService().getStringExtra("track_id"));
    }
}
