/*
 * Robolectric tests for the two settings screens: each must open from its menu, and the values set
 * there must change the app's behaviour. The first test checks autoClose in Settings and shows its
 * effect when the main screen is destroyed. The second checks the hex options in comSetting
 * through their effect on showDetail once the settings screen returns.
 */
package com.RalvoNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

// Job 8: both settings screens open from the app's menus, and what is set there is what the app reads.
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void settingsAutoCloseTurnsBluetoothOffOnDestroy() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setAddress("aa:bb:cc:dd:ee:ff");
		ActivityController<MyBlueTooth> main = Robolectric.buildActivity(MyBlueTooth.class).setup();
		// Main menu item 2 is expected to open Settings.
		shadowOf(main.get()).clickMenuItem(2);
		Intent open = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Settings.class.getName(), open.getComponent().getClassName());

		Settings settings = Robolectric.buildActivity(Settings.class, open).setup().get();
		assertNotNull(settings.findPreference("runAtStartup"));
		assertNotNull(settings.findPreference("autoCheck"));
		((CheckBoxPreference) settings.findPreference("autoClose")).setChecked(true);
		main.destroy();
		assertFalse(adapter.isEnabled());
	}

	@Test
	public void comSettingHexSendFiltersPendingText() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Intent start = new Intent().putExtra("NAME", "HC-05").putExtra("MAC", BluetoothTest.MAC);
		showDetail detail = Robolectric.buildActivity(showDetail.class, start).setup().get();
		detail.edtSend.setText("AT+1f");
		// showDetail menu item 2 opens comSetting with REQUEST_COM_SETTING, so the new settings
		// are applied in onActivityResult.
		shadowOf(detail).clickMenuItem(2);
		ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(comSetting.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(Common.REQUEST_COM_SETTING, request.requestCode);

		comSetting com = Robolectric.buildActivity(comSetting.class, request.intent).setup().get();
		((CheckBoxPreference) com.findPreference("sendAsHex")).setChecked(true);
		((CheckBoxPreference) com.findPreference("recvAsHex")).setChecked(true);
		assertNotNull(com.findPreference("autoHidKeyboard"));
		// RESULT_CANCELED is what comSetting returns when backed out of, and the screen must still
		// reload the settings on it.
		shadowOf(detail).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		// With sendAsHex on, the pending text keeps only hex digits. In "AT+1f", T and + are
		// dropped and A, 1 and f remain, giving "A1f".
		assertEquals("A1f", detail.edtSend.getText().toString());
		// bHexDisplay reads true after recvAsHex was checked.
		assertTrue(detail.bHexDisplay);
	}
}
