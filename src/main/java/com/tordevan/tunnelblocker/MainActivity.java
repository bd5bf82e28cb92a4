/*
 * Hosts the main screen. It has a switch and a restart button that start and stop
 * SilentMediaPlayerService, two app shortcut buttons, a help panel, an about dialog and a libGDX
 * tunnel scene. The service reports its state through local broadcasts, which set the switch and
 * the restart button; the switch listener in turn starts or stops the service. On creation the
 * controls are seeded from the process-wide player flag in TunnelBlockerApplication. onResume
 * reorients the layout and rebinds the shortcuts each time the activity returns.
 */
package com.tordevan.tunnelblocker;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

public class MainActivity extends AndroidApplication implements TunnelScene.FrameListener {

	VisualizerAudioSource gameHost;
	
	boolean noTunnelMode;


	/**
	 * Maps each player state to the controls. Playing turns the switch on and enables restart,
	 * initializing keeps the switch on but disables restart, and stopped turns both off. A
	 * broadcast with no state extra counts as stopped.
	 */
	private BroadcastReceiver silentPlayerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SilentMediaPlayerService.ACTION_PLAYER_UPDATE)) {
				int state = intent.getIntExtra(SilentMediaPlayerService.EXTRA_PLAYER_STATE, SilentMediaPlayerService.PLAYER_STOPPED);
				switch (state) {
				case SilentMediaPlayerService.PLAYER_PLAYING: {
					updatePlayerSwitch(true);
					enableRestart();
					break;
				}
				case SilentMediaPlayerService.PLAYER_INITIALIZING: {
					updatePlayerSwitch(true);
					disableRestart();
					break;
				}
				case SilentMediaPlayerService.PLAYER_STOPPED: {
					updatePlayerSwitch(false);
					disableRestart();
					break;
				}
				}
			} else if (intent.getAction().equals(SilentMediaPlayerService.ACTION_ERROR_MESSAGE)) {
				// Player messages are not displayed
			}
		}
	};

	private void updatePlayerSwitch(boolean isChecked) {
		final CompoundButton switchBtn = (CompoundButton) this.findViewById(R.id.switch1);
		// Without detaching the listener, setChecked would fire switchListener and start or stop
		// the service in reply to the service's own report.
		switchBtn.setOnCheckedChangeListener(null); // temporarily disable
		switchBtn.setChecked(isChecked);
		switchBtn.setOnCheckedChangeListener(switchListener); // re-enable
	}

	private void registerPlayerReceiver() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SilentMediaPlayerService.ACTION_PLAYER_UPDATE);
		intentFilter.addAction(SilentMediaPlayerService.ACTION_ERROR_MESSAGE);
		// Registered in onCreate and unregistered in onDestroy, so updates reach the activity for
		// its whole lifetime, including while it is paused.
		localBroadcastManager.registerReceiver(silentPlayerReceiver, intentFilter);
	}

	private void toggleHelp() {
		View helpView = findViewById(R.id.help);
		// Any visibility other than GONE, including INVISIBLE, counts as shown, so the toggle
		// hides the view.
		boolean visible = (helpView.getVisibility() != View.GONE);
		helpView.setVisibility(visible ? View.GONE : View.VISIBLE);
	}

	private void showAbout() {
		final TextView message;
		String versionName;
		try {
			PackageManager pManager = getPackageManager();
			PackageInfo info = pManager.getPackageInfo(getPackageName(), 0);
			versionName = String.format(getString(R.string.version), info.versionName);
		} catch (Exception e) {
			versionName = "";
		}
		// show() has to run before findViewById, because the dialog creates its message view only
		// when it is shown.
		message = (TextView) new AlertDialog.Builder(this).setTitle(versionName).setIcon(
				getResources().getDrawable(R.drawable.ic_launcher)).setMessage(
				Html.fromHtml(getString(R.string.about_message))).setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				}).show().findViewById(android.R.id.message);
		// Without this movement method, links in the HTML message would not respond to taps.
		message.setMovementMethod(LinkMovementMethod.getInstance());

		// Keep the default text color and use a custom link color
		message.setTextColor(message.getTextColors().getDefaultColor());
		message.setLinkTextColor(0xff1e84ff);
	}

   private void disableRestart() {
      Button restart = (Button) findViewById(R.id.btn_restart);
      restart.setEnabled(false);
   }

   private void enableRestart() {
      Button restart = (Button) findViewById(R.id.btn_restart);
      restart.setEnabled(true);
   }

   /**
    * Returns the longer screen side in inches. For example, 1080 px at 420 dpi is about 2.57 in
    * and 1920 px at 420 dpi about 4.57 in, giving 4.57. The result is passed to the TunnelScene
    * constructor.
    */
   float getScreenSizeInches(){
	   DisplayMetrics metrics = getResources().getDisplayMetrics();
	   float widthInches = metrics.widthPixels / metrics.xdpi;
	   float heightInches = metrics.heightPixels / metrics.ydpi;
	   return Math.max(widthInches, heightInches);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Broadcasts are delivered on the main thread, so none is handled until onCreate has
		// finished setting up the views.
		registerPlayerReceiver();

		noTunnelMode = false;

		if (!noTunnelMode) {
			setContentView(R.layout.activity_main);

			CompoundButton playerSwitch = (CompoundButton) findViewById(R.id.switch1);
			playerSwitch.setOnCheckedChangeListener(switchListener);
			playerSwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			Button restartBtn = (Button) findViewById(R.id.btn_restart);
			restartBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starting the running service again makes it rebuild its player, which
					// reports initializing and then playing.
					startSilentPlayer();
				}
			});

			// Earlier broadcasts are not replayed to this new receiver, so the shared flag sets
			// the starting state instead.
			boolean playerActive = TunnelBlockerApplication.getInstance(this).isPlayerActive();
			if (playerActive) {
				updatePlayerSwitch(true);
				enableRestart();
			} else {
				updatePlayerSwitch(false);
				disableRestart();
			}
		} else{
			setContentView(R.layout.activity_main_notunnel);
			Button uninstallBtn = (Button) findViewById(R.id.btn_uninstall);
			uninstallBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					uninstallApp();
				}
			});
		}

	   gameHost = new VisualizerAudioSource(this);

	   AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
	   // Eight bits for each RGBA channel and 4 samples request a multisampled surface with an
	   // alpha channel.
	   config.useWakelock = false;
	   config.a = 8;
	   config.r = 8;
	   config.g = 8;
	   config.b = 8;
	   config.numSamples = 4;

	   TunnelScene tunnelScene = new TunnelScene(getScreenSizeInches(), gameHost);
	   tunnelScene.frameListener = this;
	   View gameView = initializeForView(tunnelScene, config);

	   FrameLayout glContainer = (FrameLayout) findViewById(R.id.libgdx_container);
	   // The scene's hue offset is scaled by 360 to degrees and combined with full saturation and
	   // value 0.8 for the container background.
	   glContainer.setBackgroundColor(Color.HSVToColor(new float[]{ TunnelScene.hueOffset * 360f,1f,0.8f }));
	   // Index 0 makes the GL view the container's first child, so it is drawn beneath any
	   // children the layout already declares.
	   glContainer.addView(gameView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
   }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(silentPlayerReceiver);
		// Releases the audio source created in onCreate.
		gameHost.release();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_toggle_help:
				toggleHelp();
				return true;
			case R.id.action_about:
				showAbout();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checking only starts the service; the restart button is enabled later, when the
			// service reports playing. Unchecking disables it immediately.
			if (isChecked) {
				startSilentPlayer();
			} else {
				stopSilentPlayer();
				disableRestart();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		if (!noTunnelMode) {
			boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			// Controls are placed side by side in landscape or on large and xlarge screens, and
			// stacked otherwise.
			boolean largeScreen = (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
			LinearLayout layout = (LinearLayout) findViewById(R.id.flipper_layout);
			layout.setOrientation(landscape || largeScreen ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

			// Rebinding on every resume picks up any change to the stored shortcuts since the
			// activity was last shown.
			updateShortcutButtons();
		}
	}

	public void updateShortcutButtons() {
		Button shortcutButton0 = (Button) findViewById(R.id.btn_app0);
		Button shortcutButton1 = (Button) findViewById(R.id.btn_app1);

		AppShortcuts.bindShortcut(this, shortcutButton0, 0);
		AppShortcuts.bindShortcut(this, shortcutButton1, 1);
	}

	void stopSilentPlayer() {
		stopService(new Intent(this, SilentMediaPlayerService.class));
		// The flag is cleared here because the service's teardown only broadcasts stopped and
		// leaves the flag as it was.
		TunnelBlockerApplication.getInstance(this).setPlayerActive(false);
	}

	void startSilentPlayer() {
		// Each call reaches onStartCommand, which rebuilds the player even when one is already
		// running.
		startService(new Intent(this, SilentMediaPlayerService.class));
	}

	void uninstallApp(){
		Intent intent = new Intent(Intent.ACTION_DELETE);
		intent.setData(Uri.parse("package:"+getPackageName()));
		startActivity(intent);
	}

	@Override
	public void onFrame() {
	}
	}
