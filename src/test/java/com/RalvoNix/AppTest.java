/*
 * Robolectric tests for the about dialog, the exit path, start at boot and ScreenService. The
 * about and exit tests drive MyBlueTooth through its options menu and inspect the dialogs,
 * intents, socket and process state that follow. The boot test sends BOOT_COMPLETED broadcasts
 * before and after setting the runAtStartup preference. The ScreenService test starts the service
 * once with the screen on and once with it off. MyBlueTooth.btSocket is static, so it is cleared
 * after every test.
 */
package com.RalvoNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

// Jobs 9-12: about, exit, start at boot and ScreenService.
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * The application context used to send broadcasts, read preferences and collect activities
	 * started outside an activity.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	@After
	public void dropSocket() {
		// Without this, a socket set in the exit test would still be in the static field when the
		// next test builds the activity.
		MyBlueTooth.btSocket = null;
	}

	@Test
	public void aboutOpensWebAddress() {
		MyBlueTooth main = Robolectric.buildActivity(MyBlueTooth.class).setup().get();
		// Menu item 3 is expected to open the about dialog, which is identified by its title and
		// message.
		shadowOf(main).clickMenuItem(3);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.sAboutTitle), shadowOf(about).getTitle().toString());
		assertEquals(main.getString(R.string.sAboutContent), shadowOf(about).getMessage().toString());
		about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the work posted by the button click so that the browse intent has been started
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent browse = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(main.getString(R.string.sUrl), browse.getDataString());
	}

	@Test
	public void exitClosesSocketAndKeepsBluetoothOn() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setAddress("aa:bb:cc:dd:ee:ff");
		// The socket targets the same MAC as BluetoothTest and uses Common.uid. Connecting it
		// first lets the test see the exit path disconnect it.
		BluetoothSocket socket = adapter.getRemoteDevice(BluetoothTest.MAC).createRfcommSocketToServiceRecord(Common.uid);
		socket.connect();
		MyBlueTooth.btSocket = socket;
		ActivityController<MyBlueTooth> main = Robolectric.buildActivity(MyBlueTooth.class).setup();
		// Back is consumed (onKeyDown returns true) and does not finish the activity, so only the
		// menu exits.
		assertTrue(main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(main.get().isFinishing());

		// Menu item 4 is expected to close the socket and finish the activity.
		shadowOf(main.get()).clickMenuItem(4);
		assertFalse(socket.isConnected());
		assertTrue(main.get().isFinishing());
		main.destroy();
		// autoClose is never set here, so destroying the activity leaves the adapter enabled, and
		// the process is recorded as killed.
		assertTrue(adapter.isEnabled());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void bootStartsAppOnlyWhenAsked() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// With runAtStartup unset, the boot broadcast starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());

		// commit writes synchronously, so the receiver sees the flag on the next broadcast.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("runAtStartup", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(splashScreen.class.getName(), start.getComponent().getClassName());
		// The receiver starts the splash from a non-activity context, which Android allows only
		// with FLAG_ACTIVITY_NEW_TASK.
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void screenServiceWakesOnlyADarkScreen() {
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		shadowOf(pm).setIsScreenOn(true);
		ServiceController<ScreenService> lit = Robolectric.buildService(ScreenService.class).create().startCommand(0, 1);
		// With the screen already on, the service takes no wake lock but still stops itself.
		assertNull(ShadowPowerManager.getLatestWakeLock());
		assertTrue(shadowOf(lit.get()).isStoppedBySelf());

		shadowOf(pm).setIsScreenOn(false);
		ServiceController<ScreenService> dark = Robolectric.buildService(ScreenService.class).create().startCommand(0, 2);
		// With the screen off, the service acquires a wake lock and holds it, then stops itself.
		// The start id of 2 separates this start from the first one.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(dark.get()).isStoppedBySelf());
	}
}
