/*
 * Robolectric tests for the main device list and the two terminal screens, run against Bluetooth
 * shadows. setUp gives every test an enabled adapter with one bonded device, HC-05 at MAC. The
 * tests send the app's broadcasts through broadcast, building device intents with found. The
 * client (showDetail) and server (masterDetail) tests share the same send and receive checks
 * through terminal, which waits on background threads with Until. The last test checks that
 * destroying or recreating either screen disconnects its socket and leaves no message 6 queued on
 * its handler.
 */
package com.RalvoNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

// Jobs 3-7 on Robolectric's Bluetooth shadows.
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	/**
	 * AppTest and SettingsTest also use this address for the bonded device.
	 */
	static final String MAC = "00:11:22:33:44:55";
	BluetoothAdapter adapter;
	BluetoothDevice paired;

	@Before
	public void setUp() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setAddress("aa:bb:cc:dd:ee:ff");
		paired = adapter.getRemoteDevice(MAC);
		shadowOf(paired).setName("HC-05");
		shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
		// Because this set holds one device, a freshly built device list starts with one row,
		// HC-05 at position 0.
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
	}

	static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Idling the main looper runs the receivers before the caller asserts, so every broadcast
		// here is seen synchronously.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static Intent found(String action, BluetoothDevice device) {
		// The same helper builds ACTION_FOUND, ACTION_NAME_CHANGED and ACTION_BOND_STATE_CHANGED
		// intents, since each carries its device in EXTRA_DEVICE.
		return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
	}

	@Test
	public void switchTurnsAdapterOnAndOff() {
		// The adapter is disabled before setup so the toggle starts unchecked.
		shadowOf(adapter).setEnabled(false);
		MyBlueTooth main = Robolectric.buildActivity(MyBlueTooth.class).setup().get();
		ToggleButton toggle = (ToggleButton) main.findViewById(R.id.tbtnSwitch);
		assertFalse(toggle.isChecked());
		toggle.performClick();
		// While the adapter is off, clicking asks the system to enable it through a result request
		// instead of enabling it directly.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(Common.REQUEST_ENABLE_BT, request.requestCode);

		shadowOf(adapter).setEnabled(true);
		// The shadow is enabled first because delivering RESULT_OK does not change the adapter.
		// The activity then reads the adapter, checks the toggle and shows the address in upper
		// case.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(toggle.isChecked());
		assertEquals("AA:BB:CC:DD:EE:FF", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());

		toggle.performClick();
		assertFalse(adapter.isEnabled());
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_OFF));
		// The second click disables the adapter at once, but the toggle unchecks only when the
		// STATE_OFF broadcast arrives, so the UI follows broadcasts.
		assertFalse(toggle.isChecked());
	}

	@Test
	public void discoveryListsFoundDevices() {
		MyBlueTooth main = Robolectric.buildActivity(MyBlueTooth.class).setup().get();
		TextView btnDis = (TextView) main.findViewById(R.id.btnDis);
		ListView list = (ListView) main.findViewById(R.id.lvDevices);
		btnDis.performClick();
		assertTrue(adapter.isDiscovering());
		// Starting a scan keeps the bonded row.
		assertEquals(1, list.getCount());
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		assertEquals(main.getString(R.string.sSearching), btnDis.getText().toString());

		BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		broadcast(found(BluetoothDevice.ACTION_FOUND, other));
		// A found device with no name is listed under its address.
		assertEquals("66:77:88:99:AA:BB", ((Map<?, ?>) list.getItemAtPosition(1)).get("title"));
		shadowOf(other).setName("Phone");
		broadcast(found(BluetoothDevice.ACTION_FOUND, other));
		broadcast(found(BluetoothDevice.ACTION_FOUND, other));
		broadcast(found(BluetoothDevice.ACTION_FOUND, paired));
		// Repeated ACTION_FOUND for a listed address updates that row instead of adding one, and
		// the bonded device is not added again, so the count stays at 2.
		assertEquals(2, list.getCount());
		assertEquals("Phone", ((Map<?, ?>) list.getItemAtPosition(1)).get("title"));
		// Unbonded devices get the gray icon.
		assertEquals(R.drawable.small_44_gray, ((Map<?, ?>) list.getItemAtPosition(1)).get("img"));
		shadowOf(other).setName("Phone 2");
		broadcast(found(BluetoothDevice.ACTION_NAME_CHANGED, other));
		// ACTION_NAME_CHANGED rewrites the title of the existing row.
		assertEquals("Phone 2", ((Map<?, ?>) list.getItemAtPosition(1)).get("title"));

		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertEquals(main.getString(R.string.sSearch), btnDis.getText().toString());

		// A new scan with nothing bonded empties the list view too.
		shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
		// The scan started by the first click is cancelled before the next click.
		adapter.cancelDiscovery();
		btnDis.performClick();
		assertEquals(0, list.getCount());

		shadowOf(adapter).setEnabled(false);
		btnDis.performClick();
		// With the adapter off, the scan button only shows a toast asking to turn Bluetooth on.
		assertEquals(main.getString(R.string.sPleaseOpen), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pairingSwitchesIconAndLongPressRemoves() {
		MyBlueTooth main = Robolectric.buildActivity(MyBlueTooth.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.lvDevices);
		BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(other).setName("Phone");
		broadcast(found(BluetoothDevice.ACTION_FOUND, other));
		shadowOf(list).performItemClick(1);
		// Clicking an unbonded row starts pairing, which the toast announces, instead of opening a
		// terminal.
		assertEquals(main.getString(R.string.sStartparing), ShadowToast.getTextOfLatestToast());

		shadowOf(other).setBondState(BluetoothDevice.BOND_BONDED);
		broadcast(found(BluetoothDevice.ACTION_BOND_STATE_CHANGED, other));
		assertEquals(R.drawable.small_44, ((Map<?, ?>) list.getItemAtPosition(1)).get("img"));
		shadowOf(other).setBondState(BluetoothDevice.BOND_NONE);
		broadcast(found(BluetoothDevice.ACTION_BOND_STATE_CHANGED, other));
		// Each bond-state broadcast switches the row icon: small_44 when bonded and small_44_gray
		// when not.
		assertEquals(R.drawable.small_44_gray, ((Map<?, ?>) list.getItemAtPosition(1)).get("img"));

		// The long-click listener is called directly for position 1. Item 1 of the dialog it opens
		// deletes the row, which takes the count from 2 to 1.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.sDelteDevice), choice.getListView().getItemAtPosition(1));
		shadowOf(choice).clickOnItem(1);
		assertEquals(1, list.getCount());
	}

	@Test
	public void clientTerminalSendsAndReceives() throws Exception {
		MyBlueTooth main = Robolectric.buildActivity(MyBlueTooth.class).setup().get();
		// Clicking the bonded row at position 0 opens showDetail with the device's NAME and MAC as
		// extras.
		shadowOf((ListView) main.findViewById(R.id.lvDevices)).performItemClick(0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(showDetail.class.getName(), open.getComponent().getClassName());
		assertEquals("HC-05", open.getStringExtra("NAME"));
		assertEquals(MAC, open.getStringExtra("MAC"));

		final showDetail detail = Robolectric.buildActivity(showDetail.class, open).setup().get();
		// The socket is passed as a supplier because showDetail creates it on a background thread
		// after setup.
		terminal(detail, () -> detail.btSocket, detail.tvInfo, detail.tvRX, detail.tvTX, detail.edtSend);
		// Menu item 5 is expected to finish the terminal.
		shadowOf(detail).clickMenuItem(5);
		assertTrue(detail.isFinishing());
	}

	@Test
	public void serverTerminalAcceptsOneClient() throws Exception {
		MyBlueTooth main = Robolectric.buildActivity(MyBlueTooth.class).setup().get();
		// The view btnAbout requests discoverability through a result request.
		main.findViewById(R.id.btnAbout).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
		assertEquals(Common.REQUEST_ENABLE_DISCOVERABILITY, request.requestCode);
		// For a discoverability request the result code is the duration in seconds, so 300 stands
		// for accepted. The main screen then opens masterDetail.
		shadowOf(main).receiveResult(request.intent, 300, null);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(masterDetail.class.getName(), open.getComponent().getClassName());

		final masterDetail master = Robolectric.buildActivity(masterDetail.class, open).setup().get();
		// temp is the listening server socket. It is set on a background thread, so the test waits
		// for it.
		Until.met(() -> master.temp != null);
		// Re-listen while still waiting keeps the one listener.
		shadowOf(master).clickMenuItem(android.view.Menu.FIRST + 2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Simulates the bonded device connecting to the listening socket.
		shadowOf(master.temp).deviceConnected(paired);
		terminal(master, () -> master.btSocket, master.tvInfo, master.tvRX, master.tvTX, master.edtSend);
		// Once connected, the server screen shows the client's name.
		assertEquals("HC-05", ((TextView) master.findViewById(R.id.tvDevice)).getText().toString());

		master.closeAll();
		shadowOf(master).clickMenuItem(android.view.Menu.FIRST + 2);
		// After closeAll, listening again produces a new server socket. Menu item FIRST+6 then
		// finishes the screen.
		Until.met(() -> master.temp != null);
		shadowOf(master).clickMenuItem(android.view.Menu.FIRST + 6);
		assertTrue(master.isFinishing());
	}

	@Test
	public void destroyedTerminalsCloseTheirLinks() throws Exception {
		Intent open = new Intent().putExtra("NAME", "HC-05").putExtra("MAC", MAC);
		ActivityController<showDetail> client = Robolectric.buildActivity(showDetail.class, open).setup();
		client.destroy();
		// After destroy, no message with what 6 stays queued on the client's handler.
		assertFalse(client.get().mHandler.hasMessages(6));
		ActivityController<masterDetail> server = Robolectric.buildActivity(masterDetail.class).setup();
		server.destroy();
		assertFalse(server.get().mHandler.hasMessages(6));

		final ActivityController<showDetail> connected = Robolectric.buildActivity(showDetail.class, open).setup();
		Until.met(() -> connected.get().bConnect);
		BluetoothSocket socket = connected.get().btSocket;
		// recreate destroys the old instance, which must disconnect the socket it opened.
		connected.recreate();
		assertFalse(socket.isConnected());

		final ActivityController<masterDetail> listening = Robolectric.buildActivity(masterDetail.class).setup();
		Until.met(() -> listening.get().temp != null);
		shadowOf(listening.get().temp).deviceConnected(paired);
		// The server socket is built only after the client connects, so the test waits on bConnect
		// before reading it.
		Until.met(() -> listening.get().bConnect);
		socket = listening.get().btSocket;
		listening.destroy();
		assertFalse(socket.isConnected());
	}

	interface SocketOf {
		/**
		 * Resolves the socket when it is called, since each screen assigns it only after
		 * connecting.
		 */
		BluetoothSocket get();
	}

	// Connects, receives "hi", sends "AT", then an empty send and a clear by long press.
	static void terminal(Activity screen, final SocketOf socket, final TextView info, final TextView rx,
			final TextView tx, EditText send) throws Exception {
		final String connected = screen.getString(R.string.sSucessedConnect);
		// Nothing is fed until the info view shows the connected text, because bytes written
		// earlier could reach a reader that does not exist yet.
		Until.met(() -> info.getText().toString().contains(connected));
		shadowOf(socket.get()).getInputStreamFeeder().write("hi".getBytes());
		Until.met(() -> info.getText().toString().endsWith("hi"));
		// The RX counter shows bytes received: "hi" is 2 bytes, so RX:2.
		assertEquals("RX:2", rx.getText().toString());

		send.setText("AT");
		screen.findViewById(R.id.btnSend).performClick();
		InputStream sink = shadowOf(socket.get()).getOutputStreamSink();
		byte[] out = new byte[2];
		// The two bytes of "AT" must be on the socket's output by the time the click returns.
		assertEquals(2, sink.read(out));
		assertEquals("AT", new String(out));
		// The TX counter updates asynchronously, so the test waits for TX:2.
		Until.met(() -> tx.getText().toString().equals("TX:2"));

		send.setText("");
		screen.findViewById(R.id.btnSend).performClick();
		// An empty send writes nothing and shows the no-content toast.
		assertEquals(screen.getString(R.string.sNoContent), ShadowToast.getTextOfLatestToast());
		info.performLongClick();
		assertEquals("", info.getText().toString());
		// Long-pressing the info view clears its text and resets the RX counter to 0.
		assertEquals("RX:0", rx.getText().toString());
	}
}
