/*
 * Checks the options menu. Building it into a RoboMenu yields both items, and the help item
 * toggles the help panel between visible and gone. The about item opens an AlertDialog titled with
 * the formatted version string, whose message holds URL links that react to taps and use a fixed
 * link colour.
 */
package com.tordevan.tunnelblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void helpTogglesThePanelAndAboutShowsVersionAndLinks() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // RoboMenu is Robolectric's in-memory menu, so onCreateOptionsMenu can be called directly.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_toggle_help));
        assertNotNull(menu.findItem(R.id.action_about));
        View help = activity.findViewById(R.id.help);
        assertEquals(View.VISIBLE, help.getVisibility());

        // clickMenuItem routes through the activity's item handling, as a tap would.
        shadowOf(activity).clickMenuItem(R.id.action_toggle_help);
        assertEquals(View.GONE, help.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_toggle_help);
        assertEquals(View.VISIBLE, help.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // The title is the version resource formatted with "1.0".
        assertEquals(activity.getString(R.string.version, "1.0"), shadowOf(about).getTitle().toString());
        TextView message = about.findViewById(android.R.id.message);
        // Links in a TextView only react to taps with LinkMovementMethod set, and the URLSpan
        // check confirms the message text actually contains links.
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(0xff1e84ff, message.getLinkTextColors().getDefaultColor());
        Spanned text = (Spanned) message.getText();
        assertTrue(text.getSpans(0, text.length(), URLSpan.class).length > 0);
    }
}
