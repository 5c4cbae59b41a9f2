/*
 * Starts the splash screen activity when a broadcast arrives, but only if the runAtStartup boolean
 * in the default shared preferences is true. An unset value counts as false.
 */
package com.RalvoNix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class StartupIntentReceiver extends BroadcastReceiver {

   @Override
   public void onReceive(Context context, Intent intent) {
      Common.Log("Preparing to launch HMSoft ComAssistant at boot", false);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      if (prefs.getBoolean("runAtStartup", false)) {
         Common.Log("Launching HMSoft ComAssistant", false);
         Intent startupIntent = new Intent(context, splashScreen.class);
         // The receiver's context is not an activity, so a new-task flag is needed to start an
         // activity from it.
         startupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         context.startActivity(startupIntent);
      }
   }

}
