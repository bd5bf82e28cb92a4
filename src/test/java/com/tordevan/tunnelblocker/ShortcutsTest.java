/*
 * Exercises MainActivity's two app-shortcut buttons against Robolectric's package manager, which
 * holds two installed launchable apps. A button opens an AppChooserDialog tagged "dialog", and
 * picking a row stores that app in the button's slot, shows its label and icon, and makes a later
 * click launch it. The tests also cover a chooser that survives activity recreation, clicks on a
 * saved app that is no longer installed, and the long press that asks before clearing a slot.
 * AsyncTasks run inline, so the app list is ready whenever a test looks.
 */
package com.tordevan.tunnelblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

    MainActivity activity;
    Button button0;
    Button button1;

    @Before
    public void launch() {
        // Each AsyncTask runs on the calling thread; set before launch so any loading the activity
        // starts finishes synchronously.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Installed before launch; the labels differ in case so the sort order can be checked.
        install("com.example.zebra", "Zebra");
        install("com.example.apple", "apple");
        activity = Robolectric.setupActivity(MainActivity.class);
        button0 = activity.findViewById(R.id.btn_app0);
        button1 = activity.findViewById(R.id.btn_app1);
    }

    /** Installs a launchable app in Robolectric's package manager. */
    void install(String packageName, String label) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // nonLocalizedLabel is the label the chooser shows, and the launcher filter below makes
        // the activity count as launchable.
        packages.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        // An icon lets the button show a compound drawable once the app is chosen.
        packages.setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
    }

    ListView openChooser(Button button) {
        button.performClick();
        // Idling runs the posted fragment transaction, so the dialog can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        AppChooserDialog chooser = (AppChooserDialog) activity.getFragmentManager().findFragmentByTag("dialog");
        return chooser.getView().findViewById(android.R.id.list);
    }

    String shortcutLabel() {
        return activity.getString(R.string.shortcut);
    }

    @Test
    public void shortcutAddedThroughChooserLaunchesTheApp() {
        ListView list = openChooser(button0);
        // Row 1 because the app itself, "Tunnel Blocker", sorts first, as the next test shows.
        int zebra = 1;
        assertEquals("Zebra", ((AppChooserDialog.AppInfo) list.getAdapter().getItem(zebra)).label);
        // performItemClick needs a row view, so the adapter builds one.
        list.performItemClick(list.getAdapter().getView(zebra, null, list), zebra, zebra);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(activity.getFragmentManager().findFragmentByTag("dialog"));
        assertEquals("Zebra", button0.getText().toString());
        // Index 1 of getCompoundDrawables is the top drawable, where the app icon goes.
        assertNotNull(button0.getCompoundDrawables()[1]);
        assertEquals(shortcutLabel(), button1.getText().toString());

        button0.performClick();
        assertEquals("com.example.zebra", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void chooserListsLaunchableAppsSortedByLabel() {
        ListView list = openChooser(button1);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString());
        // Matches plain String ordering, where uppercase letters sort before lowercase, so "apple"
        // comes last.
        assertEquals(Arrays.asList("Tunnel Blocker", "Zebra", "apple"), labels);
    }

    @Test
    public void chooserRecreatedByRotationStillListsAndSaves() {
        // A separate controller so recreate() can rebuild the activity while the fragment manager
        // restores the open chooser.
        ActivityController<MainActivity> rotating = Robolectric.buildActivity(MainActivity.class).setup();
        activity = rotating.get();
        openChooser(activity.findViewById(R.id.btn_app0));
        activity = rotating.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AppChooserDialog) activity.getFragmentManager().findFragmentByTag("dialog"))
                .getView().findViewById(android.R.id.list);
        // Three rows: the app itself and the two installed apps; row 2 is "apple", saved to slot 0
        // of the new activity.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("apple", ((Button) activity.findViewById(R.id.btn_app0)).getText().toString());
    }

    @Test
    public void failedLaunchOpensMarketForAudioGlowElseShowsAddButton() {
        // Saves slots directly, bypassing the chooser, and updateShortcutButtons reloads the
        // labels; neither package is installed.
        AppShortcuts.saveShortcut(activity, 0, "AudioGlow", "com.tordevan.audioglowfs");
        AppShortcuts.saveShortcut(activity, 1, "Gone", "com.example.gone");
        activity.updateShortcutButtons();

        // The missing AudioGlow package sends the click to its market page instead of doing
        // nothing.
        button0.performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.tordevan.audioglowfs", market.getDataString());

        assertEquals("Gone", button1.getText().toString());
        // Any other missing app starts nothing and returns the slot to the add label, so the next
        // click opens the chooser.
        button1.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(shortcutLabel(), button1.getText().toString());
        assertNotNull(openChooser(button1));
    }

    @Test
    public void longPressAsksBeforeClearingTheSlot() {
        AppShortcuts.saveShortcut(activity, 0, "Zebra", "com.example.zebra");
        activity.updateShortcutButtons();

        long down = SystemClock.uptimeMillis();
        // A long press done by touch: press, advance the main looper past the long-press timeout,
        // then lift.
        button0.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        button0.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity()); // the press that asks launches nothing
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.clear_shortcut), shadowOf(ask).getMessage().toString());
        // Cancel keeps the shortcut; the positive button below clears it.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Zebra", button0.getText().toString());

        button0.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shortcutLabel(), button0.getText().toString());
        // Reloading still shows the add label, so the clear was saved, not just shown.
        activity.updateShortcutButtons();
        assertEquals(shortcutLabel(), button0.getText().toString());
    }
}
