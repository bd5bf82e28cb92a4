/*
 * Tests the silent MediaPlayer foreground service that MainActivity's switch and restart button
 * control. Robolectric doesn't run services an activity starts, so runStartedService takes the
 * intent the activity sent, builds the service once, and delivers each start command to it. A
 * local broadcast receiver records each player state (an Integer) or error message (a String) in
 * order in broadcasts, so tests can check the sequence. Every MediaPlayer is given 60-second media
 * info, so the player can load its asset.
 */
package com.tordevan.tunnelblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CompoundButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SilentPlayerTest {

    MainActivity activity;
    CompoundButton playerSwitch;
    ServiceController<SilentMediaPlayerService> service;
    List<Object> broadcasts = new ArrayList<>();

    @Before
    public void launch() {
        // Without registered media info the shadow player can't take a data source; the failure
        // test clears it to make creation fail.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity = Robolectric.setupActivity(MainActivity.class);
        playerSwitch = activity.findViewById(R.id.switch1);
        IntentFilter filter = new IntentFilter(SilentMediaPlayerService.ACTION_PLAYER_UPDATE);
        filter.addAction(SilentMediaPlayerService.ACTION_ERROR_MESSAGE);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records an int state when one is present, otherwise the error message, keeping
                // states and messages in one ordered list.
                broadcasts.add(intent.hasExtra(SilentMediaPlayerService.EXTRA_PLAYER_STATE)
                        ? intent.getIntExtra(SilentMediaPlayerService.EXTRA_PLAYER_STATE, -1)
                        : intent.getStringExtra(SilentMediaPlayerService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);
    }

    /** Plays the system's part: runs the start command that the app asked for. */
    SilentMediaPlayerService runStartedService() {
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(SilentMediaPlayerService.class.getName(), intent.getComponent().getClassName());
        // Built only once, so later start commands reach the same running instance, as they would
        // on a device.
        if (service == null)
            service = Robolectric.buildService(SilentMediaPlayerService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        // Idling delivers the service's posted work and broadcasts before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return service.get();
    }

    boolean restartEnabled() {
        return activity.findViewById(R.id.btn_restart).isEnabled();
    }

    boolean playerActive() {
        return TunnelBlockerApplication.getInstance(activity).isPlayerActive();
    }

    @Test
    public void switchOnPlaysInForegroundAndSwitchOffStops() {
        playerSwitch.setChecked(true);
        SilentMediaPlayerService running = runStartedService();
        assertTrue(playerSwitch.isChecked());
        assertTrue(restartEnabled());
        assertTrue(playerActive());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(running.player).getState());
        // The foreground notification carries the app name and the enabled text, and tapping it
        // opens MainActivity.
        Notification notification = shadowOf(running).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.enabled), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A second launch reads the shared player flag, so it shows the switch on and restart
        // enabled without any broadcast.
        MainActivity relaunched = Robolectric.setupActivity(MainActivity.class);
        assertTrue(((CompoundButton) relaunched.findViewById(R.id.switch1)).isChecked());
        assertTrue(relaunched.findViewById(R.id.btn_restart).isEnabled());

        // Unchecking clears the flag and asks to stop the service; the PLAYER_STOPPED broadcast
        // sent when it is destroyed leaves the switch off.
        playerSwitch.setChecked(false);
        assertFalse(playerActive());
        assertFalse(restartEnabled());
        assertEquals(SilentMediaPlayerService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SilentMediaPlayerService.PLAYER_STOPPED, broadcasts.get(broadcasts.size() - 1));
        assertFalse(playerSwitch.isChecked());
    }

    @Test
    public void destroyedActivityNoLongerFollowsThePlayer() {
        // A destroyed activity no longer reacts to broadcasts: a PLAYING broadcast turns on only
        // the live activity's switch.
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        rotated.destroy();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(SilentMediaPlayerService.ACTION_PLAYER_UPDATE)
                .putExtra(SilentMediaPlayerService.EXTRA_PLAYER_STATE, SilentMediaPlayerService.PLAYER_PLAYING));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((CompoundButton) rotated.get().findViewById(R.id.switch1)).isChecked());
        assertTrue(playerSwitch.isChecked());
    }

    @Test
    public void restartFromButtonOrNotificationRebuildsThePlayer() throws Exception {
        playerSwitch.setChecked(true);
        MediaPlayer first = runStartedService().player;
        broadcasts.clear();

        // Restart reaches the same service as a new start command, which releases the old player
        // (state END) and builds a new one.
        activity.findViewById(R.id.btn_restart).performClick();
        MediaPlayer second = runStartedService().player;
        assertNotSame(first, second);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // The broadcasts come in this order: initializing, a success message, then playing.
        assertEquals(Arrays.asList(SilentMediaPlayerService.PLAYER_INITIALIZING, "Successful creation of silent media player.",
                SilentMediaPlayerService.PLAYER_PLAYING), broadcasts);
        assertTrue(restartEnabled());

        // The first notification action is Restart, and sending its PendingIntent produces another
        // start command.
        Notification.Action restart = shadowOf(service.get()).getLastForegroundNotification().actions[0];
        assertEquals(activity.getString(R.string.btn_restart), restart.title.toString());
        restart.actionIntent.send();
        assertNotSame(second, runStartedService().player);

        // While the player is initializing, the switch stays on but restart is disabled until
        // playing is reported.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(SilentMediaPlayerService.ACTION_PLAYER_UPDATE)
                .putExtra(SilentMediaPlayerService.EXTRA_PLAYER_STATE, SilentMediaPlayerService.PLAYER_INITIALIZING));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(playerSwitch.isChecked());
        assertFalse(restartEnabled());
    }

    @Test
    public void failedPlayerClearsFlagAndBroadcastsFailure() {
        playerSwitch.setChecked(true);
        runStartedService();
        // With media info cleared, the next player can't take its asset, so the restart below
        // fails.
        ShadowMediaPlayer.resetStaticState(); // no media info: the player can't take the asset

        activity.findViewById(R.id.btn_restart).performClick();
        SilentMediaPlayerService failed = runStartedService();

        // A failed creation leaves no player, clears the active flag, ends with the failure
        // message and disables restart.
        assertEquals(null, failed.player);
        assertFalse(playerActive());
        assertEquals("Failed creation of silent media player: non-null player", broadcasts.get(broadcasts.size() - 1));
        assertFalse(restartEnabled());
    }

    @Test
    public void playerPausesAfterFiveSeconds() {
        playerSwitch.setChecked(true);
        // before and after bracket the start, so wherever the five-second pause is counted from,
        // the player is still started at before+4999 and paused by after+5000.
        long before = SystemClock.uptimeMillis();
        MediaPlayer player = runStartedService().player;
        long after = SystemClock.uptimeMillis();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(before + 4999 - after));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(after + 5000 - SystemClock.uptimeMillis()));
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
    }
}
