/*
 * Launches MainActivity under Robolectric and checks its starting state: the player switch off,
 * restart disabled, both shortcut buttons showing the add label, and the shortcut row vertical in
 * portrait. Resource qualifiers for landscape and for large portrait screens switch that row to
 * horizontal.
 */
package com.tordevan.tunnelblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsSwitchOffRestartDisabledAndEmptyShortcuts() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // A fresh launch has no saved shortcuts and no active player.
        assertFalse(((CompoundButton) activity.findViewById(R.id.switch1)).isChecked());
        assertFalse(activity.findViewById(R.id.btn_restart).isEnabled());
        String add = activity.getString(R.string.shortcut);
        assertEquals(add, ((Button) activity.findViewById(R.id.btn_app0)).getText().toString());
        assertEquals(add, ((Button) activity.findViewById(R.id.btn_app1)).getText().toString());
        assertEquals(LinearLayout.VERTICAL, shortcutOrientation(activity));
    }

    static int shortcutOrientation(MainActivity activity) {
        // The orientation of flipper_layout comes from whichever layout resource the qualifiers
        // select.
        return ((LinearLayout) activity.findViewById(R.id.flipper_layout)).getOrientation();
    }

    @Test
    @Config(qualifiers = "land")
    public void shortcutsSitSideBySideInLandscape() {
        // The "land" qualifier makes Robolectric load the landscape resources before the activity
        // is created.
        assertEquals(LinearLayout.HORIZONTAL, shortcutOrientation(Robolectric.setupActivity(MainActivity.class)));
    }

    @Test
    @Config(qualifiers = "large-port")
    public void shortcutsSitSideBySideOnLargeScreens() {
        assertEquals(LinearLayout.HORIZONTAL, shortcutOrientation(Robolectric.setupActivity(MainActivity.class)));
    }
}
