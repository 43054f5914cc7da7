/*
 * Robolectric tests of the activity's Bluetooth scan list. Each test calls start() first, then
 * feeds system broadcasts and clicks through AppTestBase helpers, and checks the list rows,
 * toasts, dialogs and the "mac_alias" SharedPreferences. FailingScanAdapter's static counter is
 * the only state shared across tests, so the test that uses it resets it before start().
 */
package cc.makeblock.mbot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cc.makeblock.android.bluetooth.MB_BluetoothManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

public class ScanTest extends AppTestBase {

	/** A phone whose Bluetooth never manages to start a scan. */
	@Implements(BluetoothAdapter.class)
	public static class FailingScanAdapter extends ShadowBluetoothAdapter {
		/**
		 * This is static because Robolectric creates the shadow instance itself, so the test reads
		 * the count through the class.
		 */
		static int tries;

		@Implementation
		protected boolean startDiscovery() {
			tries++;
			return false;
		}
	}

	private String alias(int position) {
		return ((TextView) row(position).findViewById(R.id.item_mbot_alias)).getText().toString();
	}

	@Test
	public void foundListsEachNamedClassicMbotOnceWithItsAlias() {
		start();
		MB_BluetoothManager.setAlias4Mbot(activity, "00:1B:10:60:00:02", "Kitchen");
		broadcast(BluetoothDevice.ACTION_FOUND, device(MAC, "Makeblock", BluetoothDevice.BOND_NONE));
		broadcast(BluetoothDevice.ACTION_FOUND, device("00:1B:10:60:00:02", "makeblock-2", BluetoothDevice.BOND_BONDED));
		broadcast(BluetoothDevice.ACTION_FOUND, device(MAC, "Makeblock", BluetoothDevice.BOND_NONE));
		broadcast(BluetoothDevice.ACTION_FOUND, device("00:1B:10:60:00:03", null, BluetoothDevice.BOND_NONE));
		broadcast(BluetoothDevice.ACTION_FOUND, device("00:1B:10:60:00:04", "Headset", BluetoothDevice.BOND_NONE));
		BluetoothDevice ble = device("00:1B:10:60:00:05", "Makeblock", BluetoothDevice.BOND_NONE);
		shadowOf(ble).setType(BluetoothDevice.DEVICE_TYPE_LE);
		broadcast(BluetoothDevice.ACTION_FOUND, ble);

		assertEquals(2, list().getAdapter().getCount());
		assertEquals("Makeblock", alias(0));
		assertEquals("Kitchen", alias(1));
	}

	@Test
	public void scanStartAndFinishSpinTheRefreshIconAndToast() {
		start();
		View spinner = activity.findViewById(R.id.imageView_refresh);
		// Adapter-level broadcasts carry no device, hence null. The start broadcast must set an
		// animation on the refresh icon and the finish broadcast must clear it, each with its own
		// toast.
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
		assertNotNull(spinner.getAnimation());
		assertEquals(text(R.string.search_begin), toast());
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		assertNull(spinner.getAnimation());
		assertEquals(text(R.string.search_finished), toast());
	}

	@Test
	@Config(shadows = FailingScanAdapter.class)
	public void aScanThatFailsFiveTimesShowsTheSearchExceptionDialog() {
		// Reset first, since a static value outlives earlier tests. idle() runs work queued on the
		// main looper before the check for exactly five attempts and the search_exception dialog.
		FailingScanAdapter.tries = 0;
		start();
		idle();
		assertEquals(5, FailingScanAdapter.tries);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(text(R.string.search_exception), shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void panelButtonsToggleAndCloseTheDeviceList() {
		start();
		View panel = activity.findViewById(R.id.relativeLayout_connect);
		assertEquals(View.VISIBLE, panel.getVisibility());
		click(R.id.img_btn_connect);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		click(R.id.img_btn_connect_state);
		assertEquals(View.VISIBLE, panel.getVisibility());
		click(R.id.img_btn_connect_state);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		click(R.id.img_btn_connect);
		assertEquals(View.VISIBLE, panel.getVisibility());
		click(R.id.btn_connect_dismiss);
		assertEquals(View.INVISIBLE, panel.getVisibility());
	}

	@Test
	public void refreshClearsTheListAndScansAgainButNotDuringAScan() {
		start();
		broadcast(BluetoothDevice.ACTION_FOUND, device(MAC, "Makeblock", BluetoothDevice.BOND_NONE));
		// start() left discovery running, so this refresh only shows the wait toast and the found
		// row stays.
		click(R.id.btn_connect_refresh);
		assertEquals(text(R.string.wait_for_searching), toast());
		assertEquals(1, list().getAdapter().getCount());

		// Ending the scan first lets the next refresh empty the list and start discovery again.
		adapter.cancelDiscovery();
		click(R.id.btn_connect_refresh);
		assertEquals(0, list().getAdapter().getCount());
		assertTrue(adapter.isDiscovering());
	}

	@Test
	public void refreshWithBluetoothOffResetsToDisconnectedAndAsksToEnable() throws Exception {
		connect();
		shadowOf(adapter).setEnabled(false);
		click(R.id.btn_connect_refresh);
		assertNull(MB_BluetoothManager.getConnectedBluetoothDevice());
		assertEquals(MB_BluetoothManager.MODE_DISCONNECTED, MB_BluetoothManager.currentControlMode);
		assertFalse(activity.findViewById(R.id.img_btn_connect_state).isSelected());
		assertEquals(0, list().getAdapter().getCount());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	/**
	 * Opens row 0's rename dialog, types the name and presses BUTTON_NEGATIVE, which is the button
	 * that saves in this dialog. idle() then runs anything posted to the main looper before the
	 * caller's checks.
	 */
	private void rename(String name) {
		row(0).findViewById(R.id.img_btn_search_rename).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.alert_rename_title), shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	@Test
	public void renameStoresTheAliasByAddressAndScansReuseIt() {
		start();
		broadcast(BluetoothDevice.ACTION_FOUND, device(MAC, "Makeblock", BluetoothDevice.BOND_NONE));
		rename("Rover");
		assertEquals(text(R.string.rename_success), toast());
		assertEquals("Rover", alias(0));
		assertEquals("Rover", activity.getSharedPreferences("mac_alias", 0).getString(MAC, null));

		adapter.cancelDiscovery();
		click(R.id.btn_connect_refresh);
		broadcast(BluetoothDevice.ACTION_FOUND, device(MAC, "Makeblock", BluetoothDevice.BOND_NONE));
		assertEquals("Rover", alias(0));
	}

	@Test
	public void anEmptyNameIsRefusedAndNothingStored() {
		start();
		broadcast(BluetoothDevice.ACTION_FOUND, device(MAC, "Makeblock", BluetoothDevice.BOND_NONE));
		rename("");
		assertEquals(text(R.string.rename_can_not_null), toast());
		assertEquals("Makeblock", alias(0));
		assertFalse(activity.getSharedPreferences("mac_alias", 0).contains(MAC));
	}
}
