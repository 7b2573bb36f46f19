/*
 * Renders the playlist screen as plain text, so a test can compare it with one string and a
 * developer can print it through start. The screen method reads the action bar title, the two
 * horizontal RecyclerView rows and every group and child from the expandable list's adapter. It
 * asks for freshly built views rather than reading what is laid out on screen, so the output does
 * not depend on scrolling or expansion.
 */
package ru.bririra.radiokrishna_help.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.bririra.radiokrishna_help.AndroidHost;
import ru.bririra.radiokrishna_help.R;

/**
 * Starts the app as a user would, under Robolectric: the stub radio server with this JVM's http
 * proxy pointed at it, then SplashActivity, followed to the playlist screen, which it prints.
 * Not part of the test run; README: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println(screen(AndroidHost.launch()));
    }

    /** The playlist screen as text: title, the "new" and "last played" rows, then the list. */
    static String screen(PlaylistActivity activity) {
        StringBuilder screen = new StringBuilder("== ").append(activity.getSupportActionBar().getTitle()).append(" ==\n");
        screen.append("Новое: ").append(String.join(" | ", rowTexts(activity.recycleView))).append('\n');
        // The "recently played" row is printed only while the lastPlay view is visible, so a first
        // launch prints no such line.
        if (activity.lastPlay.getVisibility() == View.VISIBLE)
            screen.append("Недавно слушали: ").append(String.join(" | ", rowTexts(activity.recycleView2))).append('\n');
        ExpandableListAdapter list = activity.lvMain.getExpandableListAdapter();
        for (int g = 0; g < list.getGroupCount(); g++) {
            // Each group view is built with a null convertView. Its children follow with four
            // extra spaces, so they start six spaces in, as the expected text in
            // PlaylistActivityTest shows.
            screen.append(row(list.getGroupView(g, false, null, activity.lvMain), R.id.textGroup));
            for (int c = 0; c < list.getChildrenCount(g); c++)
                screen.append("    ").append(row(list.getChildView(g, c, false, null, activity.lvMain), R.id.textChild));
        }
        return screen.toString();
    }

    /** A row's text, with its heart: ♥ a favourite, ♡ not one, none on a category. */
    private static String row(View row, int text) {
        CheckBox heart = row.findViewById(R.id.checkBox);
        // A hidden heart adds no mark; otherwise the mark shows whether the box is checked.
        String mark = heart.getVisibility() != View.VISIBLE ? "" : heart.isChecked() ? " ♥" : " ♡";
        return "  " + ((TextView) row.findViewById(text)).getText() + mark + "\n";
    }

    /** The artists a horizontal row shows, each bound as the row binds it. */
    static List<String> rowTexts(RecyclerView row) {
        RecyclerView.Adapter adapter = row.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Creates a fresh view-type-0 holder for every position and binds it, so each item's
            // text comes out as the adapter would show it when scrolled into view.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(row, 0);
            adapter.bindViewHolder(holder, i);
            texts.add(((TextView) holder.itemView.findViewById(R.id.textChild)).getText().toString());
        }
        return texts;
    }
}
