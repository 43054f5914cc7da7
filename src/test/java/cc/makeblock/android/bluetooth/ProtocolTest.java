/*
 * Checks the mBot byte format and small helpers by calling MbotDataUtils, MB_BluetoothManager and
 * Loger directly. It also runs a few end-to-end cases through AppTestBase's fake robot. Those
 * cases connect, start auto mode so the app polls its sensor, feed crafted frames with reply() and
 * read the resulting wheel speeds with wheels().
 */
package cc.makeblock.android.bluetooth;

import static org.junit.Assert.*;

import android.content.Context;

import cc.makeblock.android.utils.Loger;
import cc.makeblock.mbot.AppTestBase;
import cc.makeblock.mbot.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ProtocolTest extends AppTestBase {

	/**
	 * Widens signed bytes to 0–255 so expected frames can be written as hex literals; (byte) 0xFF
	 * becomes 255, not -1.
	 */
	private static int[] ints(byte[] bytes) {
		int[] out = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++) out[i] = bytes[i] & 0xFF;
		return out;
	}

	@Test
	public void moduleWriteShortPacksTheValueByDeviceType() {
		// 300 is 0x012C, sent low byte first as 2C 01 and padded with zeros up to the fixed length
		// 9.
		assertArrayEquals(new int[] {0xFF, 0x55, 0x09, 0x00, 0x02, 0x0A, 0x01, 0x2C, 0x01, 0, 0, 0, 0x0A},
				ints(MbotDataUtils.buildModuleWriteShort(MbotDataUtils.DEV_DCMOTOR, 1, 2, 300)));
		assertArrayEquals(new int[] {0xFF, 0x55, 0x09, 0x00, 0x02, 0x0B, 0x01, 0x02, 0x00, 0, 0, 0, 0x0A},
				ints(MbotDataUtils.buildModuleWriteShort(MbotDataUtils.DEV_SERVO, 1, 2, 256)));
		assertArrayEquals(new int[] {0xFF, 0x55, 0x09, 0x00, 0x02, 0x08, 0x07, 0x00, 0x80, 0xFF, 0x00, 0, 0x0A},
				ints(MbotDataUtils.buildModuleWriteShort(MbotDataUtils.DEV_RGBLED, 7, 2, 0x00FF8000)));
		// For a digital pin the integer 1 goes out as the float bytes 00 00 80 3F, the same bytes
		// byte2float reads as 1 below.
		assertArrayEquals(new int[] {0xFF, 0x55, 0x09, 0x00, 0x02, 0x1E, 0x03, 0x02, 0x00, 0x00, 0x80, 0x3F, 0x0A},
				ints(MbotDataUtils.buildModuleWriteShort(MbotDataUtils.DEV_PINDIGITAL, 3, 2, 1)));
	}

	@Test
	public void ledFrameOfOldOrUnknownFirmwareHasNoSlot() {
		int[] old = {0xFF, 0x55, 0x08, 0x00, 0x02, 0x08, 0x07, 0x00, 0x10, 0x20, 0x30, 0x0A};
		// Only the low byte of each colour is kept: 0x110 comes out as 10, like the 0x10 of the
		// second call.
		assertArrayEquals(old, ints(MbotDataUtils.buildModuleWriteLed("1.2.103", 7, 2, 0, 0x110, 0x20, 0x30)));
		assertArrayEquals(old, ints(MbotDataUtils.buildModuleWriteLed(null, 7, 2, 0, 0x10, 0x20, 0x30)));
	}

	@Test
	public void byte2floatReadsLittleEndianFloatsWithNegativeBytes() {
		byte[] bytes = {0x11, 0x00, 0x00, 0x20, (byte) 0xC0};
		// Reading starts at the given offset, so the leading 0x11 is skipped; C0 is negative as a
		// Java byte yet must end up as the sign and top bits.
		assertEquals(-2.5f, MB_BluetoothManager.byte2float(bytes, 1), 0);
		java.util.ArrayList<Byte> list = new java.util.ArrayList<Byte>();
		for (byte b : new byte[] {0x00, 0x00, (byte) 0x80, 0x3F}) list.add(b);
		assertEquals(1f, MB_BluetoothManager.byte2float(list, 0), 0);
	}

	@Test
	public void partialOrDamagedRepliesAreIgnored() throws Exception {
		connect("1.2.103");
		click(R.id.img_btn_auto);
		assertArrayEquals(new int[] {-105, 105}, wheels());
		// Each reply breaks one rule: the first or second head byte, the 0D, a bare end, a head
		// with no body, or a body with no value.
		int[][] ignored = {{0xFE, 0x55, 0x16, 0x01, 5, 0x0D, 0x0A}, {0xFF, 0x54, 0x16, 0x01, 5, 0x0D, 0x0A},
				{0xFF, 0x55, 0x16, 0x01, 5, 0x0C, 0x0A}, {0x0D, 0x0A}, {0xFF, 0x55, 0x0D, 0x0A}, {0xFF, 0x55, 0x16, 0x0D, 0x0A}};
		for (int[] reply : ignored) {
			reply(reply);
			Thread.sleep(50);
		}
		// Had a broken reply been read as 5, the pair here would be the -145/-145 turn instead of
		// -205/205.
		reply(0xFF, 0x55, 0x16, 0x01, 30, 0x0D, 0x0A);
		assertArrayEquals(new int[] {-205, 205}, wheels());
	}

	@Test
	public void ultrasonicRepliesAreReadByValueType() throws Exception {
		connect("1.2.103");
		click(R.id.img_btn_auto);
		assertArrayEquals(new int[] {-105, 105}, wheels());
		// Type 2 carries a four-byte float, type 3 a two-byte little-endian short (2C 01 is 300)
		// and type 1 a single byte.
		reply(0xFF, 0x55, 0x16, 0x02, 0x00, 0x00, 0xA0, 0x40, 0x0D, 0x0A);
		assertArrayEquals(new int[] {-145, -145}, wheels());
		reply(0xFF, 0x55, 0x16, 0x03, 0x2C, 0x01, 0x0D, 0x0A);
		assertArrayEquals(new int[] {-205, 205}, wheels());
		reply(0xFF, 0x55, 0x16, 0x03, 0x09, 0x00, 0x0D, 0x0A);
		assertArrayEquals(new int[] {-145, -145}, wheels());
		reply(0xFF, 0x55, 0x16, 0x01, 0x00, 0x0D, 0x0A);
		assertArrayEquals(new int[] {-205, 205}, wheels());
	}

	@Test
	public void wheelSpeedsSkipRepeatsAndManualCommandsCloserThanFiveMs() throws Exception {
		connect("1.2.103");
		// The repeated 100/-100 goes out once, and the 120/-120 that follows within 5 ms is
		// dropped.
		MB_BluetoothManager.setSpeed2BothWheel(100, -100);
		MB_BluetoothManager.setSpeed2BothWheel(100, -100);
		MB_BluetoothManager.setSpeed2BothWheel(120, -120);
		assertArrayEquals(new int[] {100, -100}, wheels());
		Thread.sleep(20);
		assertTrue(sentNothing());
		MB_BluetoothManager.setSpeed2BothWheel(120, -120);
		MB_BluetoothManager.setSpeed2BothWheel(0, 0);
		MB_BluetoothManager.setSpeed2BothWheel(-255, 255);
		// After the 20 ms pause the same 120/-120 is accepted, and the next two pairs are expected
		// to go out as well.
		assertArrayEquals(new int[] {120, -120}, wheels());
		assertArrayEquals(new int[] {0, 0}, wheels());
		assertArrayEquals(new int[] {-255, 255}, wheels());
	}

	@Test
	public void aModeSetterCalledTwiceChangesNothingTheSecondTime() throws Exception {
		connect("1.2.103");
		assertTrue(MB_BluetoothManager.setMode2Auto());
		Timer timer = (Timer) get("timer4Auto");
		// The second call returns false and must keep the timer already running.
		assertFalse(MB_BluetoothManager.setMode2Auto());
		assertSame(timer, get("timer4Auto"));
		assertEquals(MB_BluetoothManager.MODE_AUTO, MB_BluetoothManager.currentControlMode);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void collectDeviceInfoGathersTheAppVersionAndBuild() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MB_BluetoothManager manager = MB_BluetoothManager.getInstance(context);
		// exceptionMap is private, so reflection reads what collectDeviceInfo stored.
		manager.collectDeviceInfo(context);
		java.lang.reflect.Field field = MB_BluetoothManager.class.getDeclaredField("exceptionMap");
		field.setAccessible(true);
		Map<String, String> info = (Map<String, String>) field.get(manager);
		assertEquals("1.0", info.get("versionName"));
		assertEquals("1", info.get("versionCode"));
		assertEquals(android.os.Build.MODEL, info.get("MODEL"));
	}

	@Test
	public void logToFileAppendsOrReplaces() throws Exception {
		File file = File.createTempFile("loger", ".txt");
		file.deleteOnExit();
		String nl = System.lineSeparator();
		// false appends a line ending in the platform separator; true below truncates the file
		// first.
		Loger.toFile(file.getPath(), "one", false);
		Loger.toFile(file.getPath(), "two", false);
		assertEquals("one" + nl + "two" + nl, new String(Files.readAllBytes(file.toPath())));
		Loger.toFile(file.getPath(), "three", true);
		assertEquals("three" + nl, new String(Files.readAllBytes(file.toPath())));
	}
}
