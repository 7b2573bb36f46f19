/*
 * Stores the recently played ids as one comma-joined string in private SharedPreferences.
 * setLastPlay reads the current list through getLastPlay, moves the given id to the front and
 * writes the whole string back with apply. The static ListView helper is separate and sizes a list
 * by measuring its rows.
 */
package ru.bririra.radiokrishna_help.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps the last played track ids in the "settings" preferences under "lastplay", newest first,
 * each followed by a comma like "favorites".
 */
public class Utility {

    SharedPreferences mSettings;

    public Utility(Context context) {
        mSettings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Example: the stored value "b,a," with setLastPlay("a") becomes the list [a, b] and is saved
     * as "a,b,". A new id "c" then gives "c,a,b,". Nothing limits the length.
     */
    public void setLastPlay(String track_id) {
        ArrayList<String> ids = getLastPlay();
        ids.remove(track_id);
        ids.add(0, track_id);
        StringBuilder lastplay = new StringBuilder();
        for (String id : ids)
            lastplay.append(id).append(",");
        mSettings.edit().putString("lastplay", lastplay.toString()).apply();
    }

    public ArrayList<String> getLastPlay() {
        // split drops trailing empty strings, so "a,b," gives [a, b]. An empty stored value gives
        // [""], which the next line removes.
        ArrayList<String> ids = new ArrayList<>(Arrays.asList(mSettings.getString("lastplay", "").split(",")));
        ids.remove("");
        return ids;
    }

    /**
     * Gives a list inside a scrolling parent the full height of its rows.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int height = 0;
        // Builds and measures every row, with its width capped at the list's current width, so the
        // list needs a width before this is called. Rows are measured with unlimited height, and
        // their heights are added up.
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, so n rows add n - 1 dividers; Math.max keeps an empty
        // list at height 0.
        params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }
}
