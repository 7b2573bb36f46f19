/*
 * Tests the full player opened from the mini bar. launchAndTap(2) starts track 1 playing, and the
 * tests wait with runUntil for the stub stream's title and history to arrive. The first test then
 * covers history rendering, copy on tap, the like toggle, pause, stop, and how "metatag" local
 * broadcasts update only the view that is currently shown. The second test feeds rows straight
 * into GetHistory.onPostExecute, and checks that detaching and reattaching the fragment replaces
 * its polling Timer and cancels the old one.
 */
package ru.bririra.radiokrishna_help.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.bririra.radiokrishna_help.AndroidHost;
import ru.bririra.radiokrishna_help.R;
import ru.bririra.radiokrishna_help.activities.PlaylistActivity;
import ru.bririra.radiokrishna_help.services.PlayerService;

@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {

    @Test
    public void miniBarOpensFullPlayerWithHistory() throws Exception {
        PlaylistActivity activity = AndroidHost.launchAndTap(2);
        AndroidHost.runUntil(() -> AndroidHost.text(AndroidHost.miniBar(activity), R.id.title).equals("Утренняя зарядка"));
        View bar = AndroidHost.miniBar(activity);
        bar.findViewById(R.id.click_zone).performClick();
        // History is loaded asynchronously, so the test waits until the list has an adapter.
        AndroidHost.runUntil(() -> ((ListView) player(activity).findViewById(R.id.lv)).getAdapter() != null);
        View player = player(activity);
        ListView history = player.findViewById(R.id.lv);

        // While the full player is open, the bottom navigation is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.navigation).getVisibility());
        assertEquals("Канал Утро", AndroidHost.text(player, R.id.f_artist));
        assertEquals("Утренняя зарядка", AndroidHost.text(player, R.id.f_title));
        assertEquals(R.drawable.ic_pause, AndroidHost.icon(player, R.id.play));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < history.getAdapter().getCount(); i++)
            titles.add(AndroidHost.text(history.getAdapter().getView(i, null, history), R.id.textChild));
        assertEquals(List.of("Песни у костра", "Утренняя зарядка", "Новости дня"), titles);
        View now = history.getAdapter().getView(1, null, history);
        // The row for the current title, position 1, is shown in red and bold, and offers download
        // and share.
        assertEquals(Color.parseColor("#FF0033"), ((TextView) now.findViewById(R.id.textTime)).getCurrentTextColor());
        assertEquals(Typeface.BOLD, ((TextView) now.findViewById(R.id.textChild)).getTypeface().getStyle());
        assertEquals(View.VISIBLE, now.findViewById(R.id.download).getVisibility());
        assertEquals(View.VISIBLE, now.findViewById(R.id.share).getVisibility());

        // Tapping a history row copies its title to the clipboard and shows a toast.
        history.performItemClick(now, 1, 1);
        AndroidHost.run(100);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Утренняя зарядка", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Скопировано в буфер обмена", ShadowToast.getTextOfLatestToast());

        player.findViewById(R.id.buttonlike).performClick();
        // The like button stores the playing track, 1. A second press leaves an empty string
        // rather than removing the key.
        assertEquals("1,", activity.getSharedPreferences("settings", 0).getString("favorites", null));
        assertEquals(R.drawable.ic_heart_pink_24dp, AndroidHost.icon(player, R.id.buttonlike));
        player.findViewById(R.id.buttonlike).performClick();
        assertEquals("", activity.getSharedPreferences("settings", 0).getString("favorites", null));

        // With playback running, the play button pauses it and its icon turns into the play icon.
        player.findViewById(R.id.play).performClick();
        AndroidHost.run(500);
        assertEquals(R.drawable.ic_play, AndroidHost.icon(player, R.id.play));

        player.findViewById(R.id.stop).performClick();
        AndroidHost.run(500);
        assertNull(AndroidHost.service(PlayerService.class));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        // After stop, a title broadcast changes the full player but not the mini bar, which still
        // holds the old title while the full player is in front.
        broadcasts.sendBroadcast(new Intent("metatag").putExtra("title", "Новости дня"));
        AndroidHost.run(50);
        assertEquals("Новости дня", AndroidHost.text(player, R.id.f_title));
        assertEquals("Утренняя зарядка", AndroidHost.text(bar, R.id.title));

        activity.onBackPressed();
        AndroidHost.run(100);
        // After back, the full player keeps its last title, and only the mini bar follows new
        // broadcasts.
        broadcasts.sendBroadcast(new Intent("metatag").putExtra("title", "Песни у костра"));
        AndroidHost.run(50);
        assertEquals("Новости дня", AndroidHost.text(player, R.id.f_title));
        assertEquals("Песни у костра", AndroidHost.text(AndroidHost.miniBar(activity), R.id.title));
    }

    @Test
    public void historyWithoutStyleShowsAndARebuiltViewPollsWithOneTimer() throws Exception {
        PlaylistActivity activity = AndroidHost.launchAndTap(2);
        AndroidHost.runUntil(() -> AndroidHost.miniBar(activity) != null);
        AndroidHost.miniBar(activity).findViewById(R.id.click_zone).performClick();
        AndroidHost.runUntil(() -> ((ListView) player(activity).findViewById(R.id.lv)).getAdapter() != null);
        PlayerFragment fragment = (PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("PlayerFragment");

        ArrayList<String[]> rows = new ArrayList<>();
        // The row fills only index 0 and index 2, leaving the others null. It must still render,
        // with the download icon hidden.
        rows.add(new String[]{"Без стиля", null, "12:00", null});
        // Calls onPostExecute directly on the main thread, skipping the background fetch.
        fragment.new GetHistory().onPostExecute(rows);
        ListView history = player(activity).findViewById(R.id.lv);
        View row = history.getAdapter().getView(0, null, history);
        assertEquals("Без стиля", AndroidHost.text(row, R.id.textChild));
        assertEquals(View.GONE, row.findViewById(R.id.download).getVisibility());

        Timer first = fragment.timer;
        // Detaching and reattaching recreates the fragment's view. After that a new Timer must be
        // in use, and the old one must already be cancelled, because Timer.schedule throws
        // IllegalStateException on a cancelled timer.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        assertNotSame(first, fragment.timer);
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    private static View player(PlaylistActivity activity) {
        // Returns the view of the fragment tagged PlayerFragment; the call fails with a
        // NullPointerException if that fragment is not present.
        return activity.getSupportFragmentManager().findFragmentByTag("PlayerFragment").getView();
    }
}
