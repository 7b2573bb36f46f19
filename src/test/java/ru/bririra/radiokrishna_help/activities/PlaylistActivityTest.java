/*
 * Tests for the playlist screen, run under Robolectric against the stub radio server that
 * AndroidHost provides. Each test launches the app through AndroidHost.launch and then drives the
 * expandable list, the app-update check or the review prompt. Results are read from started
 * services, dialogs, started activities, the "settings" preferences and the PlayCore log. Tests
 * that swap in their own RadioServer on an edited copy of the data stop it and call
 * AndroidHost.restartRadio in finally, so that later tests find the usual server again.
 */
package ru.bririra.radiokrishna_help.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;

import radioserver.RadioServer;

import ru.bririra.radiokrishna_help.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {

    /**
     * Pops the oldest service Intent that the application started and no test has read yet, or
     * returns null when there is none. Each call consumes one Intent, so assertions see the
     * Intents in start order.
     */
    private static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void listsDownloadedPlaylistAndPlaysTappedChannel() throws Exception {
        PlaylistActivity activity = AndroidHost.launch();

        // StartApp.screen asks the adapter for every child, so all channels print whether their
        // group is expanded or not. ♡ marks a channel that is not a favourite, and category rows
        // carry no mark.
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
        // With group 0 expanded, position 2 is its first child, Канал Утро, whose track id is 1,
        // as the stream URL and the track_id extra confirm.
        AndroidHost.tap(activity.lvMain, 2);

        Intent started = nextStartedService();
        assertEquals("http://radio.example/stream/1", started.getStringExtra("track_url"));
        assertEquals("1", started.getStringExtra("track_id"));
    }

    @Test
    public void categoryRowPlaysOnlyWhenItHoldsOneChannel() throws Exception {
        PlaylistActivity activity = AndroidHost.launch();

        // Position 1 is the Радиоканалы category, which holds two channels, so tapping it starts
        // no service.
        AndroidHost.tap(activity.lvMain, 1);
        assertNull(nextStartedService());

        // With group 0 collapsed, position 2 is the Ночной эфир category, which holds a single
        // channel, so tapping it plays that channel, track 3, directly.
        activity.lvMain.collapseGroup(0);
        AndroidHost.tap(activity.lvMain, 2);
        assertEquals("3", nextStartedService().getStringExtra("track_id"));
    }

    @Test
    public void newerAppVersionOnSiteOffersItsDownload() throws Exception {
        AndroidHost.launch();
        // The usual stub data offers no newer app, so a plain launch shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        Path data = AndroidHost.copyOfData();
        // Only this copy of the data reports the newer app version, so the shared server and other
        // tests keep the default behaviour.
        Files.writeString(data.resolve("getversion.json"), "{\"version_radiolist\": 3, \"version_app\": 2013}");
        RadioServer site = RadioServer.start(data.toFile(), 0);
        try {
            PlaylistActivity activity = AndroidHost.launch();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Новая версия", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            // Drains the activities that were started during launch, so that the next one read is
            // the activity the positive button opens.
            while (shadowOf(activity).getNextStartedActivity() != null)
                continue;
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets the click's work run before the browser Intent is read.
            AndroidHost.run(50);
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://radio.example/images/albums/app-release.apk", browser.getDataString());
        } finally {
            site.stop();
            AndroidHost.restartRadio();
        }
    }

    @Test
    public void rateRequestIsAskedAtMostOnceAWeek() throws Exception {
        PlaylistActivity activity = AndroidHost.launch();
        SharedPreferences settings = activity.getSharedPreferences("settings", 0);
        long now = System.currentTimeMillis() / 1000;
        // The first launch records the review request as Unix seconds, which the test checks lies
        // within a minute of now.
        assertTrue(Math.abs(settings.getInt("inapp_review_lasttime", 0) - now) < 60);

        assertEquals(1, reviewRequests());

        // A request one day (86400 seconds) old is too recent, so the next launch keeps the stored
        // time and logs no new request.
        int dayAgo = (int) (now - 86400);
        settings.edit().putInt("inapp_review_lasttime", dayAgo).commit();
        // Builds, starts and resumes a PlaylistActivity directly, skipping the splash screen, so
        // that only the review check is exercised.
        Robolectric.buildActivity(PlaylistActivity.class).setup();
        AndroidHost.run(100);
        assertEquals(dayAgo, settings.getInt("inapp_review_lasttime", 0));

        // Eight days ago is past the one-week limit, so the next launch asks again, rewrites the
        // time and brings the log count to 2.
        settings.edit().putInt("inapp_review_lasttime", (int) (now - 8 * 86400)).commit();
        Robolectric.buildActivity(PlaylistActivity.class).setup();
        AndroidHost.run(100);
        assertTrue(settings.getInt("inapp_review_lasttime", 0) >= now);
        assertEquals(2, reviewRequests());
    }

    /** Requests to Play's in-app review, which fail here as there is no Play Store. */
    private static long reviewRequests() {
        // Counts PlayCore log lines that mention requestInAppReview. Log entries accumulate over
        // the test, so the count is cumulative.
        return ShadowLog.getLogsForTag("PlayCore").stream().filter(log -> log.msg.contains("requestInAppReview")).count();
    }
}
