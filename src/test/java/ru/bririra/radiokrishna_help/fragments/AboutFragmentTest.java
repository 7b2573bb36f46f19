/*
 * Checks that the About menu item shows the fragment tagged AboutFragment with the app name and
 * version text.
 */
package ru.bririra.radiokrishna_help.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.bririra.radiokrishna_help.AndroidHost;
import ru.bririra.radiokrishna_help.R;
import ru.bririra.radiokrishna_help.activities.PlaylistActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void menuAboutShowsNameAndVersion() throws Exception {
        PlaylistActivity activity = AndroidHost.launch();

        shadowOf(activity).clickMenuItem(R.id.action_about);
        // Lets the fragment transaction from the menu click commit before the fragment is looked
        // up by tag.
        AndroidHost.run(100);

        LinearLayout about = (LinearLayout) activity.getSupportFragmentManager().findFragmentByTag("AboutFragment").getView();
        // The app name is the first child of the fragment's root LinearLayout.
        assertEquals("Радио", ((TextView) about.getChildAt(0)).getText().toString());
        assertEquals("Версия 2.0.1.2", AndroidHost.text(about, R.id.version));
        assertEquals(View.VISIBLE, about.getVisibility());
    }
}
