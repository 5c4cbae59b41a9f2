/*
 * Covers the normal start: a splash screen that records the display size and opens MyBlueTooth on
 * its own. The main list then holds the single bonded device, and the title shows the adapter
 * address.
 */
package com.RalvoNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

// The app's start: splash screen, then the device list (the README's start command).
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashOpensDeviceList() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setAddress("aa:bb:cc:dd:ee:ff");
		// The device comes from the shadow factory rather than the adapter, and it is still listed
		// because the bonded set returns it.
		BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(paired).setName("HC-05");
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));

		final splashScreen splash = Robolectric.buildActivity(splashScreen.class).setup().get();
		// The splash finishes on its own after a delay, so the test runs the looper until it does.
		Until.met(() -> splash.isFinishing());
		MyApp app = (MyApp) splash.getApplication();
		// The splash stores the screen size in MyApp before moving on.
		assertTrue(app.DisplayHeight > 0 && app.DisplayWidth > 0);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MyBlueTooth.class.getName(), next.getComponent().getClassName());

		// The main screen is built from the intent the splash started, not from a new one.
		MyBlueTooth main = Robolectric.buildActivity(MyBlueTooth.class, next).setup().get();
		ListView list = (ListView) main.findViewById(R.id.lvDevices);
		assertEquals(1, list.getCount());
		TextView title = (TextView) main.findViewById(R.id.tvTitle);
		System.out.println("设备列表 " + title.getText() + ": " + list.getItemAtPosition(0));
		// The title shows the adapter address in upper case.
		assertEquals(adapter.getAddress().toUpperCase(), title.getText().toString());
	}
}
