/*
 * Tests the journal screen. Entries are written through JournalClass, and the fragment lists them
 * newest first. A download mark ⇩ and a share mark ⇪ appear only for entries that have a file URL.
 * New titles that arrive while a channel plays are added to the open list.
 */
package ru.bririra.radiokrishna_help.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.bririra.radiokrishna_help.AndroidHost;
import ru.bririra.radiokrishna_help.R;
import ru.bririra.radiokrishna_help.activities.PlaylistActivity;
import ru.bririra.radiokrishna_help.classes.JournalClass;

@RunWith(RobolectricTestRunner.class)
public class JournalFragmentTest {

    private static List<String> rows(ListView journal) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < journal.getAdapter().getCount(); i++) {
            View row = journal.getAdapter().getView(i, null, journal);
            // Each row is rendered as "time channel: title", plus ⇩ when the download icon is
            // visible and ⇪ when the share icon is visible.
            rows.add(AndroidHost.text(row, R.id.journal_time) + " " + AndroidHost.text(row, R.id.journal_channel) + ": "
                    + AndroidHost.text(row, R.id.journal_title) + (row.findViewById(R.id.journal_download).getVisibility() == View.VISIBLE ? " ⇩" : "")
                    + (row.findViewById(R.id.share).getVisibility() == View.VISIBLE ? " ⇪" : ""));
        }
        return rows;
    }

    @Test
    public void menuJournalListsNewestFirstAndFollowsNewTitles() throws Exception {
        PlaylistActivity activity = AndroidHost.launch();
        JournalClass journal = new JournalClass(activity);
        // Timestamps are epoch milliseconds passed as strings. The first entry has a file URL, and
        // the second has an empty one, so the second shows neither mark.
        journal.add_string("1700000000000", "1", "Канал Утро", "Новости дня", "http://radio-server.example/files/news.mp3", false);
        journal.add_string("1700000600000", "2", "Канал Полдень", "Полуденный джаз", "", false);
        // The journal is closed so both entries are saved before the fragment reads them.
        journal.close();
        // HH:mm of a fixed instant depends on the default time zone, so the expected times are
        // formatted here instead of written out.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");

        shadowOf(activity).clickMenuItem(R.id.action_journal);
        AndroidHost.run(100);
        ListView list = activity.getSupportFragmentManager().findFragmentByTag("JournalFragment").getView().findViewById(R.id.lv);
        assertEquals(List.of(time.format(1700000600000L) + " Канал Полдень: Полуденный джаз",
                time.format(1700000000000L) + " Канал Утро: Новости дня ⇩ ⇪"), rows(list));

        // Row 1 is the older entry, the only one with a URL, so its share button sends that URL as
        // plain text.
        list.getAdapter().getView(1, null, list).findViewById(R.id.share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://radio-server.example/files/news.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

        activity.start_play(3, true);
        AndroidHost.runUntil(() -> list.getAdapter().getCount() == 3);
        // substring(6) drops the "HH:mm " prefix, since the new entry's time is the current time.
        assertEquals("Канал Ночь: Тихая музыка", rows(list).get(0).substring(6));
    }
}
