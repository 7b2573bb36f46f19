/*
 * Tests favourites end to end. Hearts on list rows append track ids, each followed by a comma, to
 * the "favorites" entry of "settings" in click order. The menu heart (menu item 0) toggles a
 * FavouritesFragment that lists those channels in stored order; a tap there plays the channel, and
 * a heart there removes it.
 */
package ru.bririra.radiokrishna_help.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.bririra.radiokrishna_help.AndroidHost;
import ru.bririra.radiokrishna_help.R;
import ru.bririra.radiokrishna_help.activities.PlaylistActivity;

@RunWith(RobolectricTestRunner.class)
public class FavouritesFragmentTest {

    private static String favorites(PlaylistActivity activity) {
        // Returns an empty string when nothing has been stored yet.
        return activity.getSharedPreferences("settings", 0).getString("favorites", "");
    }

    @Test
    public void heartsFillFavouritesWhichTheMenuHeartShowsAndPlays() throws Exception {
        PlaylistActivity activity = AndroidHost.launch();
        ExpandableListView list = activity.findViewById(R.id.lv);
        ExpandableListAdapter playlist = list.getExpandableListAdapter();
        // Child (0,1) is Канал Полдень, track 2. Group 1, Ночной эфир, is a single-channel
        // category whose heart sits on the group row, track 3. Child (0,0) is Канал Утро, track 1.
        // Together they give "2,3,1,".
        playlist.getChildView(0, 1, false, null, list).findViewById(R.id.checkBox).performClick();
        playlist.getGroupView(1, false, null, list).findViewById(R.id.checkBox).performClick();
        playlist.getChildView(0, 0, false, null, list).findViewById(R.id.checkBox).performClick();
        assertEquals("2,3,1,", favorites(activity));

        shadowOf(activity).clickMenuItem(0);
        AndroidHost.run(100);
        ListView favourites = activity.getSupportFragmentManager().findFragmentByTag("FavouritesFragment").getView().findViewById(R.id.lv);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < favourites.getAdapter().getCount(); i++)
            rows.add(AndroidHost.text(favourites.getAdapter().getView(i, null, favourites), R.id.textChild));
        // Rows follow the stored order, not the order of the playlist.
        assertEquals(List.of("Канал Полдень", "Канал Ночь", "Канал Утро"), rows);

        // Unhearting row 1, Канал Ночь, drops "3," and keeps the order of the rest.
        favourites.getAdapter().getView(1, null, favourites).findViewById(R.id.checkBox).performClick();
        assertEquals("2,1,", favorites(activity));

        favourites.performItemClick(favourites.getAdapter().getView(0, null, favourites), 0, favourites.getAdapter().getItemId(0));
        assertEquals("2", shadowOf(activity.getApplication()).getNextStartedService().getStringExtra("track_id"));
        // Playing from the favourites list leaves the bottom navigation visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation).getVisibility());

        // A second click on the same menu item closes the fragment and leaves nothing on the back
        // stack.
        shadowOf(activity).clickMenuItem(0);
        AndroidHost.run(100);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FavouritesFragment"));
        assertFalse(activity.getSupportFragmentManager().getBackStackEntryCount() > 0);
    }
}
