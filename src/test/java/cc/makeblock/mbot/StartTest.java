/*
 * Robolectric tests of MainActivity's start-up and exit paths. They cover the layout, the
 * keep-screen-on flag, the list adapter and first scan, the delayed popup, the enable-Bluetooth
 * request, the info screen and the back key. Each test begins with start() or connect() from
 * AppTestBase. A temporary SecurityManager catches System.exit.
 */
package cc.makeblock.mbot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import cc.makeblock.android.bluetooth.MB_BluetoothManager;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class StartTest extends AppTestBase {

	@Test
	public void startShowsTheListScansAndShowsThePopup() throws Exception {
		start();
		assertNotNull(activity.findViewById(R.id.relativeLayout_root));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(list().getAdapter() instanceof MbotListAdapter);
		assertTrue(adapter.isDiscovering());
		broadcast(BluetoothDevice.ACTION_FOUND, device(MAC, "Makeblock", BluetoothDevice.BOND_NONE));
		assertEquals("Makeblock", ((TextView) row(0).findViewById(R.id.item_mbot_alias)).getText().toString());

		// setAccessible lets the test read this field whatever its access. The field stays null
		// until the popup is created.
		Field field = MainActivity.class.getDeclaredField("makeblockAppPopupWindow");
		field.setAccessible(true);
		// At 1900 ms the popup is still null and 100 ms later it is showing, so it appears after
		// more than 1900 ms and no later than 2000 ms.
		ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
		assertNull(field.get(activity));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		PopupWindow popup = (PopupWindow) field.get(activity);
		assertTrue(popup.isShowing());
		assertEquals(text(R.string.recommand_makeblock), ((TextView) popup.getContentView()).getText().toString());
	}

	@Test
	public void withBluetoothOffItAsksToEnableAndScansOnceAccepted() {
		shadowOf(adapter).setEnabled(false);
		start();
		idle();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		assertFalse(adapter.isDiscovering());

		// Bluetooth is already on when the results arrive, so only the result code decides:
		// RESULT_CANCELED starts no scan and RESULT_OK does.
		shadowOf(adapter).setEnabled(true);
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertFalse(adapter.isDiscovering());
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		assertTrue(adapter.isDiscovering());
	}

	@Test
	public void infoButtonOpensTheInfoScreenWithVersionAndNotes() {
		start();
		click(R.id.img_btn_to_info);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());

		// The info screen is built from the intent MainActivity sent. Its notes must equal the
		// update_log array joined with newlines.
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		assertEquals("Robot Remote 1.0", ((TextView) info.findViewById(R.id.textView_version)).getText().toString());
		String notes = ((TextView) info.findViewById(R.id.textView_update_log)).getText().toString();
		assertEquals(String.join("\n", info.getResources().getStringArray(R.array.update_log)), notes);
	}

	@Test
	public void backTwiceWithinTwoSecondsLeavesAndResumingWithBluetoothOffDisconnects() throws Exception {
		connect();
		// Pausing, turning Bluetooth off and resuming must drop the connection, empty the list,
		// set MODE_DISCONNECTED and unselect the state button.
		controller.pause();
		shadowOf(adapter).setEnabled(false);
		controller.resume();
		assertNull(MB_BluetoothManager.getConnectedBluetoothDevice());
		assertEquals(0, list().getAdapter().getCount());
		assertEquals(MB_BluetoothManager.MODE_DISCONNECTED, MB_BluetoothManager.currentControlMode);
		assertFalse(activity.findViewById(R.id.img_btn_connect_state).isSelected());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(text(R.string.press_again_exit_app), toast());
		assertFalse(activity.isFinishing());
		SecurityManager before = System.getSecurityManager();
		// checkExit throws, so the second back press's System.exit surfaces as a SecurityException
		// holding the status instead of ending the test JVM. The empty checkPermission allows
		// every other check, including restoring the old manager.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			fail("the app did not exit");
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// The activity is already finishing when exit throws, so finish() ran before the exit
		// call.
		assertTrue(activity.isFinishing());
	}
}
