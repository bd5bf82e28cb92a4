/*
 * Holds a process-wide flag telling whether the player service is active, shared by MainActivity
 * and the service through getInstance.
 */
package com.tordevan.tunnelblocker;

import android.app.Application;
import android.content.Context;

public class TunnelBlockerApplication extends Application {

	private boolean silentPlayerStarted;
	
	public static TunnelBlockerApplication getInstance(Context context) {
		// The cast requires this class to be the app's declared Application class.
		return (TunnelBlockerApplication) context.getApplicationContext();
	}
	
	public void setPlayerActive(boolean active){
		silentPlayerStarted = active;
	}
	
	public boolean isPlayerActive(){
		return silentPlayerStarted;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        silentPlayerStarted = false;
    }
}
