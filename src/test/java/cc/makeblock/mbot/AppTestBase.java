/*
 * Runs MainActivity under Robolectric, plays the robot on the socket the app connects to, and
 * reads back what the app wrote. A test calls start() or connect(), then pairs reply() with
 * frame() or wheels(). It uses idle() or await() so that main-looper work and the app's own
 * threads catch up. Toasts are observed through the RecordingToast shadow. resetStatics undoes the
 * static state of MB_BluetoothManager and ToastWithNoDuplicate after every test, in an order that
 * stops the app's timers and thread before their fields are cleared.
 */
package cc.makeblock.mbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import cc.makeblock.android.bluetooth.MB_BluetoothManager;
import cc.makeblock.android.utils.ToastWithNoDuplicate;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts MainActivity the way the launcher does and plays the robot through the RFCOMM socket
 * that Robolectric keeps for the test. MB_BluetoothManager keeps its state in static fields, so
 * each test puts them back as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.RecordingToast.class)
public abstract class AppTestBase {
	/** Keeps the text of every toast shown, since the app reuses one Toast for all of them. */
	@Implements(Toast.class)
	public static class RecordingToast extends ShadowToast {
		/**
		 * Static, since each Toast gets its own shadow; it is cleared before every test in
		 * enableBluetooth.
		 */
		static final List<String> shown = new ArrayList<String>();

		@Implementation
		protected void show() {
			super.show();
			// Read right after show, while the latest text is the one just shown; the reused Toast
			// would otherwise hide every message but the last.
			shown.add(getTextOfLatestToast());
		}
	}

	/**
	 * The one robot address used by connect(), and the device socket() is built from.
	 */
	protected static final String MAC = "00:1B:10:60:00:01";
	protected BluetoothAdapter adapter;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void enableBluetooth() {
		RecordingToast.shown.clear();
		adapter = BluetoothAdapter.getDefaultAdapter();
		// With the adapter left off, tapping a row takes the enable-request path instead, as
		// ConnectTest shows.
		shadowOf(adapter).setEnabled(true);
	}

	protected MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	@After
	public void resetStatics() throws Exception {
		// Read before the field is nulled below, so the thread can still be stopped.
		Thread parser = (Thread) get("parseReceivedDataThread");
		for (String t : new String[] {"timer4Auto", "timer4FollowLine", "timer4SpeedMax", "timer4QueryFirmware"}) {
			// Timers are cancelled before being dropped so no scheduled task writes during the
			// next test.
			if (get(t) != null) ((Timer) get(t)).cancel();
			set(t, null);
		}
		// isRunning is turned off and the thread interrupted, then joined for at most 2 s, before
		// the socket and stream fields are nulled below.
		if (parser != null) {
			set(parser, "isRunning", false);
			parser.interrupt();
			parser.join(2000);
		}
		for (String f : new String[] {"instance", "mmInStream", "mmOutStream", "socket", "connectedBluetoothDevice",
				"connectThread", "parseReceivedDataThread", "firmwareVersionStr"}) {
			set(f, null);
		}
		for (String f : new String[] {"currentIndex_Led_RGB", "currentIndex_Buzzer_Hz", "speed4LeftCurrent",
				"speed4RightCurrent", "flag4Left", "flag4Right", "discoveryTimes"}) {
			set(f, 0);
		}
		set("buzzerTime", 0L);
		set("lastCmdSendTime", 0L);
		MB_BluetoothManager.currentControlMode = MB_BluetoothManager.MODE_DISCONNECTED;
		MB_BluetoothManager.getMbotBeanList().clear();
		// Nulling the shared Toast makes the next test build a fresh one on its own application
		// context.
		Field toast = ToastWithNoDuplicate.class.getDeclaredField("toast");
		toast.setAccessible(true);
		toast.set(null, null);
	}

	/**
	 * get and set reach private statics of MB_BluetoothManager by name; a wrong name throws
	 * NoSuchFieldException and fails the test.
	 */
	protected static Object get(String field) throws Exception {
		Field f = MB_BluetoothManager.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(String field, Object value) throws Exception {
		Field f = MB_BluetoothManager.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Looks the field up on the target's runtime class, so it must be declared there and not in a
	 * superclass.
	 */
	static void set(Object target, String field, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for the app's own threads to report. */
	protected static void await(BooleanSupplier condition) {
		// One 5 s deadline for the whole wait; each pass runs queued main-looper work, checks,
		// then sleeps 5 ms to let the app's threads run.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Only the latest text; toasted() is needed when a later message may have replaced it.
	 */
	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected boolean toasted(int resId) {
		return RecordingToast.shown.contains(text(resId));
	}

	protected String text(int resId) {
		return activity.getString(resId);
	}

	protected void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * The bond state chosen here decides whether tapping the row connects at once or pairs first.
	 */
	protected static BluetoothDevice device(String mac, String name, int bondState) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bondState);
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		return device;
	}

	protected void broadcast(String action, BluetoothDevice device) {
		activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idle();
	}

	protected ListView list() {
		return (ListView) activity.findViewById(R.id.listView_search);
	}

	protected View row(int position) {
		ListView list = list();
		// Builds the row view fresh from the adapter with no recycled view, so it reflects the
		// adapter's current data.
		return list.getAdapter().getView(position, null, list);
	}

	protected void tapRow(int position) {
		list().performItemClick(row(position), position, position);
		idle();
	}

	protected static BluetoothSocket socket() throws IOException {
		// reply() and frame() rely on this returning the socket the app connected, which
		// ConnectTest checks with isConnected().
		return ShadowBluetoothDevice.newInstance(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	/** Starts the app, lists a bonded robot, taps it and waits until the app has connected. */
	protected BluetoothDevice connect() {
		// Reuses an activity the test already started.
		if (activity == null) start();
		BluetoothDevice mbot = device(MAC, "Makeblock", BluetoothDevice.BOND_BONDED);
		broadcast(BluetoothDevice.ACTION_FOUND, mbot);
		tapRow(0);
		// Waits until the manager holds the device and the success message has been shown; fails
		// after 5 s.
		await(() -> MB_BluetoothManager.getConnectedBluetoothDevice() != null
				&& toasted(R.string.connect_succeed));
		return mbot;
	}

	/** Connects and answers the firmware query with the given version. */
	protected void connect(String version) throws IOException {
		connect();
		// The firmware query must be the first frame after connecting, otherwise this check fails.
		assertArrayEquals(new int[] {0xFF, 0x55, 0x03, 0xFA, 0x01, 0x00, 0x0A}, frame());
		reply(versionReply(version));
		// Polled because the reply is parsed off the test thread.
		await(() -> version.equals(MB_BluetoothManager.firmwareVersionStr));
	}

	protected static void assertArrayEquals(int[] expected, int[] actual) {
		// Compares printed forms so a failure shows both arrays in full.
		assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(actual));
	}

	/**
	 * Builds FF 55 FA 04, the string length, the characters and 0D 0A; for 1.2.103 that is 5 + 7 +
	 * 2 = 14 bytes.
	 */
	protected static int[] versionReply(String version) {
		int[] reply = new int[version.length() + 7];
		int[] head = {0xFF, 0x55, 0xFA, 0x04, version.length()};
		System.arraycopy(head, 0, reply, 0, 5);
		for (int i = 0; i < version.length(); i++) reply[i + 5] = version.charAt(i);
		reply[reply.length - 2] = 0x0D;
		reply[reply.length - 1] = 0x0A;
		return reply;
	}

	/** What the robot sends to the app. */
	protected static void reply(int... bytes) throws IOException {
		byte[] data = new byte[bytes.length];
		// Values above 127 wrap to negative bytes, as they would arrive over the link.
		for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
		shadowOf(socket()).getInputStreamFeeder().write(data);
		shadowOf(socket()).getInputStreamFeeder().flush();
	}

	/** The next frame the app sent: FF 55, a length byte, that many bytes and 0A. */
	protected static int[] frame() throws IOException {
		// Polls until the app writes; each call continues where the last stopped, so frames must
		// be consumed in order.
		InputStream sink = shadowOf(socket()).getOutputStreamSink();
		int[] head = read(sink, 3);
		assertTrue("frame head", head[0] == 0xFF && head[1] == 0x55);
		// The length byte counts what follows it except the closing 0A, hence +1: FF 55 03 FA 01
		// 00 0A has length 3, then 4 more bytes, 7 in all.
		int[] rest = read(sink, head[2] + 1);
		int[] frame = new int[head[2] + 4];
		System.arraycopy(head, 0, frame, 0, 3);
		System.arraycopy(rest, 0, frame, 3, rest.length);
		return frame;
	}

	/** Whether the app has sent anything not read yet. */
	protected static boolean sentNothing() throws IOException {
		// Only bytes already in the sink count, so tests sleep or idle first to let late writes
		// land.
		return shadowOf(socket()).getOutputStreamSink().available() == 0;
	}

	private static int[] read(InputStream sink, int n) throws IOException {
		int[] out = new int[n];
		// One 5 s deadline covers all n bytes; idling the main looper lets posted sends run while
		// waiting.
		long end = System.currentTimeMillis() + 5000;
		for (int i = 0; i < n; i++) {
			while (sink.available() == 0) {
				if (System.currentTimeMillis() > end) fail("nothing sent");
				idle();
				Thread.yield();
			}
			out[i] = sink.read();
		}
		return out;
	}

	/** The next pair of wheel speeds sent (M1 then M2), skipping the sensor queries in between. */
	protected static int[] wheels() throws IOException {
		// Frames whose sixth byte is not 10 are skipped, such as the sensor queries sent between
		// wheel commands.
		int[] m1 = frame();
		while (m1[5] != 10) m1 = frame();
		int[] m2 = frame();
		while (m2[5] != 10) m2 = frame();
		// The seventh byte tells the wheels apart, 9 for M1 and 10 for M2, and M1 must come first.
		assertEquals(9, m1[6]);
		assertEquals(10, m2[6]);
		return new int[] {speed(m1), speed(m2)};
	}

	private static int speed(int[] frame) {
		// Bytes 7 and 8 form a little-endian signed 16-bit value: 97 FF gives 0xFF97, which as a
		// short is -105.
		return (short) ((frame[8] << 8) | frame[7]);
	}
}
