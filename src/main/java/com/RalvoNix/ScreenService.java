/*
 * Wakes the display when the service is started. If the screen is off, it takes a bright wake lock
 * that forces the screen on, held for 7000 ms, and then the service stops itself straight away.
 * Binding returns null, so it can only be started, not bound.
 */
package com.RalvoNix;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

public class ScreenService extends Service {
    private PowerManager pm;
    private PowerManager.WakeLock wakeLock;
    KeyguardManager mKeyguardManager = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    	this.pm = (PowerManager) this.getApplicationContext().getSystemService(POWER_SERVICE);
        mKeyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
    	Common.Log("I am screen superman, i am Creating......", false);
        super.onCreate();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        
        // Turn the screen on for a few seconds if it is off
        if(!pm.isScreenOn() ) {
        	wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ScreenService");
            // The timed acquire releases the lock by itself after 7000 ms, so nothing needs to
            // release it after stopSelf.
            wakeLock.acquire(7000L);
        }
  	  	Common.Log("I am screen superman, i am coming......", false);
        // Stops on every start, whether or not a lock was taken.
        stopSelf();
    }
    @Override
    public void onDestroy() {
    	Common.Log("I am screen superman, i am out......", false);
        super.onDestroy();
    }
}
