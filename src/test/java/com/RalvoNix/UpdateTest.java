/*
 * Tests the update check: an HTTP server from UpdateServer serves a folder, and Common.serverDir
 * points at its update.xml. clickUpdate builds the main screen and presses btnUpdate. The app then
 * shows Common.dlWait while it fetches on a background thread, so each test waits until a
 * different dialog or a toast appears. Covered are a same-version reply, a newer version that
 * downloads and installs, an unreachable server, and the check run from the splash when autoCheck
 * is set. The server is stopped after each test.
 */
package com.RalvoNix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

// Job 2: the update check against the update-server stand-in in stubs/.
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * Holds the update.xml that serveSameVersion writes and is removed after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Null when no server is running, which lets stopServer skip it.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	// Serves an update.xml that names the installed version, on a free port.
	private void serveSameVersion() throws Exception {
		Files.write(new File(folder.getRoot(), "update.xml").toPath(),
				"<info><version>1.0</version><url>-</url><description>-</description></info>".getBytes("UTF-8"));
		// Port 0 lets the system pick a free port, which is read back from the server's address on
		// the next line.
		server = UpdateServer.start(0, folder.getRoot());
		Common.serverDir = "http://localhost:" + server.getAddress().getPort() + "/update.xml";
	}

	private MyBlueTooth clickUpdate() {
		MyBlueTooth main = Robolectric.buildActivity(MyBlueTooth.class).setup().get();
		main.findViewById(R.id.btnUpdate).performClick();
		return main;
	}

	@Test
	public void sameVersionNeedsNoUpgrade() throws Exception {
		serveSameVersion();
		final MyBlueTooth main = clickUpdate();
		// dlWait stays the latest dialog until the reply is handled, so waiting for any other
		// dialog waits for the result.
		Until.met(() -> ShadowAlertDialog.getLatestAlertDialog() != Common.dlWait);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.sNotNeedUpgrade), shadowOf(shown).getMessage().toString());
	}

	@Test
	public void newerVersionDownloadsAndInstalls() throws Exception {
		// This test uses the fixed PORT and the stubs/update folder, whose update.xml names a
		// newer version than the installed one.
		server = UpdateServer.start(UpdateServer.PORT, new File("stubs/update"));
		Common.serverDir = "http://localhost:" + UpdateServer.PORT + "/update.xml";
		final MyBlueTooth main = clickUpdate();
		Until.met(() -> ShadowAlertDialog.getLatestAlertDialog() != Common.dlWait);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog message names the newer version served from stubs/update.
		assertEquals("新版本1.1", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		final Application app = RuntimeEnvironment.getApplication();
		// The download runs in the background, so the test waits until the install intent is
		// queued before taking it.
		Until.met(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(main.getFilesDir(), "HMComAssistant.apk");
		assertEquals(apk.getPath(), install.getData().getPath());
		// The apk is saved in the app's files directory, and its bytes must equal the served file
		// exactly.
		assertArrayEquals(Files.readAllBytes(new File("stubs/update/HMComAssistant.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void serverDownReportsError() throws Exception {
		serveSameVersion();
		server.stop(0);
		// Setting the field to null keeps stopServer from stopping the server a second time.
		server = null;
		final MyBlueTooth main = clickUpdate();
		// A failed fetch is reported with a toast, not a dialog, so the test waits for the toast.
		Until.met(() -> ShadowToast.getLatestToast() != null);
		assertEquals(main.getString(R.string.sErrorGetVersion), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startCheckGoesOnToDeviceList() throws Exception {
		serveSameVersion();
		// commit stores autoCheck synchronously so the splash reads it when it is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("autoCheck", true).commit();
		final splashScreen splash = Robolectric.buildActivity(splashScreen.class).setup().get();
		Until.met(() -> splash.isFinishing());
		// With the same version served, the start check shows no error and the splash goes on to
		// the device list.
		assertNull(ShadowToast.getLatestToast());
		assertEquals(MyBlueTooth.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
