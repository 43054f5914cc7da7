/*
 * Checks how MainActivity finds, pairs, connects and disconnects a robot, using AppTestBase's fake
 * device broadcasts and shared socket. Each test starts the app or connects through the base
 * class. It then checks toasts, view selection, the manager's static mode and device, and the
 * frames that cross the socket.
 */
package cc.makeblock.mbot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import cc.makeblock.android.bluetooth.MB_BluetoothManager;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ConnectTest extends AppTestBase {

	/**
	 * Every button that sends something to the robot; each must be refused while none is
	 * connected.
	 */
	private static final int[] ROBOT_COMMANDS = {R.id.img_btn_auto, R.id.img_btn_manual, R.id.img_btn_cruise,
			R.id.img_btn_gyro, R.id.img_btn_shake, R.id.img_btn_led, R.id.img_btn_buzzer, R.id.img_btn_speed_max};

	@Test
	public void tappingABondedMbotConnectsAndQueriesTheFirmwareUntilItAnswers() throws Exception {
		connect();
		assertTrue(socket().isConnected());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.relativeLayout_connect).getVisibility());
		assertTrue(activity.findViewById(R.id.img_btn_connect_state).isSelected());
		assertTrue(row(0).findViewById(R.id.img_btn_search_state).isSelected());
		assertEquals(MB_BluetoothManager.MODE_MANUAL, MB_BluetoothManager.currentControlMode);
		assertTrue(toasted(R.string.connect_succeed));

		int[] query = {0xFF, 0x55, 0x03, 0xFA, 0x01, 0x00, 0x0A};
		assertArrayEquals(query, frame());
		// An empty version counts as no answer, so the same query is sent again.
		reply(versionReply(""));
		assertArrayEquals(query, frame());
		int[] version = versionReply("1.2.103");
		// A bare FF 55 0D 0A frame and the version arrive in one write, so both frames must be
		// split out of a single chunk.
		int[] okThenVersion = java.util.Arrays.copyOf(new int[] {0xFF, 0x55, 0x0D, 0x0A}, 4 + version.length);
		System.arraycopy(version, 0, okThenVersion, 4, version.length);
		reply(okThenVersion);
		await(() -> "1.2.103".equals(MB_BluetoothManager.firmwareVersionStr));
		// 2.2 s with nothing written shows the query is not sent again once answered.
		Thread.sleep(2200);
		assertTrue(sentNothing());
	}

	@Test
	public void anUnbondedMbotIsPairedFirstAndConnectedOnceBonded() {
		start();
		BluetoothDevice mbot = device(MAC, "Makeblock", BluetoothDevice.BOND_NONE);
		broadcast(BluetoothDevice.ACTION_FOUND, mbot);
		tapRow(0);
		// Tapping an unbonded robot starts pairing rather than connecting, and gives the device
		// the PIN 0000.
		assertEquals(text(R.string.connect_begin), toast());
		await(() -> shadowOf(mbot).getPin() != null);
		assertEquals("0000", new String(shadowOf(mbot).getPin()));

		// Bond changes reach the app only as broadcasts, so the shadow's state is set first and
		// then announced.
		shadowOf(mbot).setBondState(BluetoothDevice.BOND_BONDING);
		broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, mbot);
		assertEquals(text(R.string.pair_begin), toast());
		shadowOf(mbot).setBondState(BluetoothDevice.BOND_NONE);
		broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, mbot);
		// Going back to BOND_NONE counts as a cancelled pairing and leaves nothing connected.
		assertEquals(text(R.string.pair_cancel), toast());
		assertNull(MB_BluetoothManager.getConnectedBluetoothDevice());

		shadowOf(mbot).setBondState(BluetoothDevice.BOND_BONDED);
		broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, mbot);
		// toasted, not toast(), since the connect that follows shows its own message afterwards.
		assertTrue(toasted(R.string.pair_succeed));
		await(() -> mbot.equals(MB_BluetoothManager.getConnectedBluetoothDevice()));
	}

	@Test
	public void aFailingConnectRetriesOnceThenFails() throws Exception {
		start();
		// Closing the shared socket before the tap makes every connect attempt fail.
		socket().close();
		broadcast(BluetoothDevice.ACTION_FOUND, device(MAC, "Makeblock", BluetoothDevice.BOND_BONDED));
		tapRow(0);
		await(() -> toasted(R.string.connect_failed));
		int retry = RecordingToast.shown.indexOf(text(R.string.connect_retry));
		// The retry message must appear, and before the failure message.
		assertTrue(retry >= 0 && retry < RecordingToast.shown.indexOf(text(R.string.connect_failed)));
		// The latest dialog must be closed once connecting has failed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(MB_BluetoothManager.getConnectedBluetoothDevice());
		assertFalse(activity.findViewById(R.id.img_btn_connect_state).isSelected());
	}

	@Test
	public void whileConnectedOnlyTheConnectedMbotCanBeTappedAndRefreshKeepsIt() throws Exception {
		connect();
		// A second bonded robot with another address becomes row 1.
		broadcast(BluetoothDevice.ACTION_FOUND, device("00:1B:10:60:00:02", "Makeblock", BluetoothDevice.BOND_BONDED));
		tapRow(1);
		assertEquals(text(R.string.disconnect_current_connection), toast());

		// The alias is set by address before the refresh, so the row that is kept must show it.
		MB_BluetoothManager.setAlias4Mbot(activity, MAC, "Rover");
		click(R.id.btn_connect_refresh);
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("Rover", ((TextView) row(0).findViewById(R.id.item_mbot_alias)).getText().toString());
		// Refresh drops all rows but the connected robot's, yet starts discovery again.
		assertTrue(adapter.isDiscovering());
	}

	@Test
	public void tappingWithBluetoothOffResetsAndAsksToEnable() throws Exception {
		connect();
		// The adapter is turned off with no broadcast; the app finds out on the next tap.
		shadowOf(adapter).setEnabled(false);
		tapRow(0);
		assertNull(MB_BluetoothManager.getConnectedBluetoothDevice());
		assertEquals(MB_BluetoothManager.MODE_DISCONNECTED, MB_BluetoothManager.currentControlMode);
		assertEquals(0, list().getAdapter().getCount());
		// Enabling is requested through a start-for-result intent.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void tappingTheConnectedMbotAsksAndThenDisconnects() throws Exception {
		connect("1.2.103");
		tapRow(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.alert_confirm_title), shadowOf(dialog).getTitle().toString());
		// idle follows the click so the disconnect's posted UI updates run before the checks.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(socket().isConnected());
		assertNull(MB_BluetoothManager.getConnectedBluetoothDevice());
		assertEquals(MB_BluetoothManager.MODE_DISCONNECTED, MB_BluetoothManager.currentControlMode);
		assertFalse(activity.findViewById(R.id.img_btn_connect_state).isSelected());
		assertEquals(text(R.string.connect_dis), toast());
	}

	@Test
	public void aWriteFailureDisconnects() throws Exception {
		connect("1.2.103");
		// Closing the sink makes the app's next write throw.
		shadowOf(socket()).getOutputStreamSink().close();
		// The LED button sends a frame straight away, which triggers that write.
		click(R.id.img_btn_led);
		assertNull(MB_BluetoothManager.getConnectedBluetoothDevice());
		assertEquals(MB_BluetoothManager.MODE_DISCONNECTED, MB_BluetoothManager.currentControlMode);
		assertEquals(text(R.string.connect_dis), toast());
	}

	@Test
	public void aReadFailureDisconnects() throws Exception {
		connect("1.2.103");
		// The robot's side of the link goes away: the thread that fed the app ends.
		Thread robot = new Thread(() -> {
			try {
				reply(0xFF, 0x55, 0x0D, 0x0A);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
		// join makes sure the writing thread has ended before the test waits for the disconnect.
		robot.start();
		robot.join();
		await(() -> toasted(R.string.connect_dis));
		// A read failure must end in the same mode and message as a write failure.
		assertEquals(MB_BluetoothManager.MODE_DISCONNECTED, MB_BluetoothManager.currentControlMode);
		assertEquals(text(R.string.connect_dis), toast());
	}

	@Test
	public void everyRobotCommandNeedsAConnectedMbot() throws Exception {
		start();
		for (int id : ROBOT_COMMANDS) {
			RecordingToast.shown.clear();
			click(id);
			// A refused command must also leave the mode untouched.
			assertEquals(text(R.string.connect_mbot_first), toast());
			assertEquals(MB_BluetoothManager.MODE_DISCONNECTED, MB_BluetoothManager.currentControlMode);
		}
		// None of the refused commands may have written a frame.
		assertTrue(sentNothing());
	}
}
