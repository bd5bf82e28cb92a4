/*
 * Keeps a MediaPlayer on the music stream alive inside a foreground service. Each start command
 * builds a new player from a bundled MP3 asset, starts it and pauses it five seconds later. State
 * changes go out as local broadcasts: initializing when an old player is replaced, playing once it
 * is prepared, and stopped on destroy. The shared active flag in TunnelBlockerApplication is set
 * when the player is prepared and cleared when creation fails. The notification can reopen
 * MainActivity, and its restart action sends a start command that rebuilds the player.
 */
package com.tordevan.tunnelblocker;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

public class SilentMediaPlayerService extends Service implements MediaPlayer.OnPreparedListener {
	/**
	 * Codes carried in EXTRA_PLAYER_STATE. MainActivity treats a missing extra as PLAYER_STOPPED.
	 */
	public static final int PLAYER_STOPPED = 2;
	public static final int PLAYER_PLAYING = 0;
	public static final int PLAYER_INITIALIZING = 1;

	public static final String ACTION_PLAYER_UPDATE = "com.tordevan.tunnelblocker.SILENT_PLAYER_UPDATE";
	public static final String EXTRA_PLAYER_STATE = "com.tordevan.tunnelblocker.SILENT_PLAYER_STATE";

	public static final String ACTION_ERROR_MESSAGE = "com.tordevan.tunnelblocker.SILENT_PLAYER_MESSAGE";
	public static final String EXTRA_ERROR_MESSAGE = "com.tordevan.tunnelblocker.SILENT_PLAYER_MESSAGE";

	MediaPlayer player;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start, including the notification's restart action, so each time the
		// service is promoted to the foreground and the player is rebuilt. START_STICKY asks the
		// system to recreate the service after it is killed, calling this again with a null
		// intent, which this method never reads.
		startForeground(1, buildNotification());
		createSilentPlayer();
		return START_STICKY;
	}
	
	boolean destroyed = false;
	@Override
	public void onDestroy() {
		// Set first, so an onPrepared callback that arrives late cannot mark the player active or
		// broadcast playing after teardown.
		destroyed = true;
		sendPlayerState(PLAYER_STOPPED);
		super.onDestroy();
		if (player != null) {
			try{
				// Release errors are ignored so that teardown always clears the field.
				player.release();
			} catch(IllegalStateException e){
			}
			player = null;
		}
	}

	private void createSilentPlayer() {
		if (player != null) {
			// Initializing is reported only when an existing player is replaced; a first start
			// goes straight to playing via onPrepared.
			sendPlayerState(PLAYER_INITIALIZING);
			try {
				player.release();
			} catch (IllegalStateException e) {
				// The player may already be in a state in which it can't be released
			}
			player = null;
		}

		boolean retVal = false;
		AssetFileDescriptor fd = null;
		try {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			fd = getAssets().openFd("workaround_1min.mp3");
			// The offset and length are needed because a descriptor from openFd spans the whole
			// package file, not just the asset. Under MediaPlayer's contract, the caller may close
			// it once setDataSource returns.
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// prepare() blocks until the player is ready, so start() can follow at once.
			player.prepare();
			player.start();

			// pause the player after five seconds
			Handler handler = new Handler();
			// The runnable reads the player field when it runs five seconds later, so it pauses
			// whatever player is current then. If onDestroy has nulled the field, the resulting
			// null pointer is caught and logged.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						player.pause();
					} catch (IllegalStateException e) {
						Log.e("SilentMediaPlayerS", "Error pausing silent player: " + e.toString());
					} catch (NullPointerException e) {
						Log.w("SilentMediaPlayerS", "Tried to pause non-existent silent player: " + e.toString());
					}
				}
			}, 5000);

			// Reached only when every step above has succeeded. Otherwise the finally block below
			// cleans up.
			retVal = true;
			sendPlayerMessage("Successful creation of silent media player.");
		} catch (RuntimeException e) {
			Log.e("SilentMediaPlayerS", "createSilentMediaPlayer()", e);
		} catch (IOException e) {
			Log.e("SilentMediaPlayerS", "createSilentMediaPlayer()", e);
		} finally {
			// On failure the partly built player is released and the shared flag is cleared, so
			// MainActivity does not treat the player as active when it next reads the flag.
			if (! retVal) {
				if (player != null) {
					try {
						player.release();
						player = null;
					} catch (IllegalStateException e) {
					}
					if (fd != null) {
						try {
							fd.close();
						} catch (IOException e) {
							// ignore
						}
					}
					TunnelBlockerApplication.getInstance(this).setPlayerActive(false);
					sendPlayerMessage("Failed creation of silent media player: non-null player");
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is started only; binding returns no interface.
		return null;
	}

	Notification buildNotification(){
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.ic_notification);
		notificationBuilder.setContentTitle(getString(R.string.app_name));
		notificationBuilder.setContentText(getString(R.string.enabled));

		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(contentIntent);

		Intent restartIntent = new Intent(this, SilentMediaPlayerService.class);
		PendingIntent restartPendingIntent = PendingIntent.getService(getApplicationContext(), 0, restartIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// The restart action targets this service, so tapping it runs onStartCommand and rebuilds
		// the player.
		notificationBuilder.addAction(R.drawable.ic_menu_refresh, getString(R.string.btn_restart), restartPendingIntent);

		return notificationBuilder.build();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (! destroyed) {
			// Sets the flag that MainActivity reads in onCreate to seed its switch.
			TunnelBlockerApplication.getInstance(this).setPlayerActive(true);
			sendPlayerState(PLAYER_PLAYING);
		}
	}

	void sendPlayerState(int state) {
		Intent playerUpdate = new Intent(ACTION_PLAYER_UPDATE);
		playerUpdate.putExtra(SilentMediaPlayerService.EXTRA_PLAYER_STATE, state);
		// Local broadcasts stay inside the app's process; MainActivity's receiver picks them up.
		LocalBroadcastManager.getInstance(this).sendBroadcast(playerUpdate);
	}

	void sendPlayerMessage(String message) {
		Intent playerMessage = new Intent(ACTION_ERROR_MESSAGE);
		playerMessage.putExtra(EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(playerMessage);
	}
}
