/*
 * Checks each control mode end to end: a button, a touch, a sensor event or a robot reply in
 * MainActivity must turn into the expected wheel, LED or buzzer frames. Tests connect with a
 * firmware version, since LED and buzzer frames differ between old (1.2.103) and new (06.01.002)
 * firmware. They then drive the joystick, send fake accelerometer events or answer the app's
 * queries, and read frames in order with frame() and wheels().
 */
package cc.makeblock.mbot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cc.makeblock.android.bluetooth.MB_BluetoothManager;
import cc.makeblock.mbot.view.JoystickView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class DriveTest extends AppTestBase {
	/**
	 * The query auto mode sends again and again; its answers start 0x16 after FF 55.
	 */
	private static final int[] ULTRASONIC_QUERY = {0xFF, 0x55, 0x05, 0x16, 0x01, 0x01, 0x03, 0x00, 0x0A};
	/**
	 * The query line-follow mode sends; its answers start 0x0B after FF 55.
	 */
	private static final int[] LINE_QUERY = {0xFF, 0x55, 0x05, 0x0B, 0x01, 0x11, 0x02, 0x00, 0x0A};

	/** A touch on the joystick, in screen pixels from the centre of the circle (160, 235). */
	private boolean touch(int action, float dx, float dy) throws InterruptedException {
		// The 10 ms pause keeps successive touches further apart than the 5 ms within which manual
		// wheel commands are dropped.
		Thread.sleep(10);
		// Found by position as the root layout's first child rather than by id.
		View joystick = ((ViewGroup) activity.findViewById(R.id.relativeLayout_root)).getChildAt(0);
		assertTrue(joystick instanceof JoystickView);
		long now = SystemClock.uptimeMillis();
		// onTouchEvent is called directly, and its result tells whether the touch was taken.
		boolean handled = joystick.onTouchEvent(MotionEvent.obtain(now, now, action, 160 + dx, 235 + dy, 0));
		idle();
		return handled;
	}

	private void tilt(float... values) {
		// The activity is called directly with only the sensor type and values set, without going
		// through the sensor manager.
		activity.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(values).build());
	}

	private void assertWheels(int left, int right) throws Exception {
		assertArrayEquals(new int[] {left, right}, wheels());
	}

	private int speedIcon() {
		// Resource id of the drawable the speed indicator was created from.
		return shadowOf(((ImageView) activity.findViewById(R.id.imageView_speed)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void joystickDrivesBothWheelsByQuadrantAndDeflection() throws Exception {
		connect("1.2.103");
		click(R.id.img_btn_auto);
		assertWheels(-105, 105);
		// Touching down in auto mode switches to manual and stops the wheels.
		assertTrue(touch(MotionEvent.ACTION_DOWN, 50, 50));
		assertEquals(MB_BluetoothManager.MODE_MANUAL, MB_BluetoothManager.currentControlMode);
		assertWheels(0, 0);
		touch(MotionEvent.ACTION_MOVE, 50, 50);
		// A push of 50,50, down and to the right, gives left 180 and right -90.
		assertWheels(180, -90);
		touch(MotionEvent.ACTION_MOVE, 200, 200);
		// 200,200 lies past the joystick's reach and is clamped, taking the left wheel to the 255
		// limit and showing the highest speed image.
		assertWheels(255, -165);
		assertEquals(R.drawable.speed_16, speedIcon());
		touch(MotionEvent.ACTION_MOVE, -200, -200);
		// Each diagonal mirrors the first, swapping signs and the 255/165 split between the wheels
		// by quadrant.
		assertWheels(-165, 255);
		touch(MotionEvent.ACTION_MOVE, -200, 200);
		assertWheels(165, -255);
		touch(MotionEvent.ACTION_MOVE, 200, -200);
		assertWheels(-255, 165);
		touch(MotionEvent.ACTION_UP, 0, 0);
		assertWheels(0, 0);
		// Release sends a stop and puts the speed image back to its lowest frame.
		assertEquals(R.drawable.speed_1, speedIcon());

		// A touch down 100 px right of centre is not taken; the 100 ms wait with an empty sink
		// shows nothing was sent for it.
		assertFalse(touch(MotionEvent.ACTION_DOWN, 100, 0));
		Thread.sleep(100);
		assertTrue(sentNothing());
	}

	@Test
	public void autoModeDrivesOnUntilTheUltrasonicSensorSeesAnObstacle() throws Exception {
		connect("1.2.103");
		click(R.id.img_btn_auto);
		assertWheels(-105, 105);
		// Two queries go out before any reply, so querying does not wait for answers.
		assertArrayEquals(ULTRASONIC_QUERY, frame());
		assertArrayEquals(ULTRASONIC_QUERY, frame());
		// A reading of 5 turns the robot in place at -145 on both wheels; 30 sends it on at
		// -205/205.
		reply(0xFF, 0x55, 0x16, 0x01, 5, 0x0D, 0x0A);
		assertWheels(-145, -145);
		reply(0xFF, 0x55, 0x16, 0x01, 30, 0x0D, 0x0A);
		assertWheels(-205, 205);
	}

	@Test
	public void lineFollowModeSteersByTheLineSensor() throws Exception {
		connect("1.2.103");
		click(R.id.img_btn_cruise);
		assertArrayEquals(LINE_QUERY, frame());
		// Each reply is a four-byte float whose two low bytes are zero; 80 3F is 1.0, as in
		// ProtocolTest.
		int[][] replies = {{0, 0}, {0, 0x40}, {0x80, 0x3F}, {0x40, 0x40}, {0, 0x40}, {0x40, 0x40}};
		// The result also depends on the reply before: 40 40 gives 90/-90 after 80 3F but -70/-70
		// after 00 40.
		int[][] expected = {{-90, 90}, {-90, 60}, {-60, 90}, {90, -90}, {-90, 60}, {-70, -70}};
		for (int i = 0; i < replies.length; i++) {
			reply(0xFF, 0x55, 0x0B, 0x02, 0, 0, replies[i][0], replies[i][1], 0x0D, 0x0A);
			assertWheels(expected[i][0], expected[i][1]);
		}
	}

	@Test
	public void fullSpeedRunsFiveSecondsThenStopsInManualMode() throws Exception {
		connect("1.2.103");
		// Full speed starts a countdown animation; after 300 ms of looper time the wheels go to
		// -255/255.
		click(R.id.img_btn_speed_max);
		assertEquals(MB_BluetoothManager.MODE_SPEED_MAX, MB_BluetoothManager.currentControlMode);
		ImageView count = (ImageView) activity.findViewById(R.id.imageView_time_count);
		assertEquals(View.VISIBLE, count.getVisibility());
		assertTrue(((AnimationDrawable) count.getDrawable()).isRunning());
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertWheels(-255, 255);
		// The stop pair follows on its own, then the mode falls back to manual with its button
		// selected and the countdown hidden.
		assertWheels(0, 0);
		await(() -> MB_BluetoothManager.currentControlMode == MB_BluetoothManager.MODE_MANUAL
				&& activity.findViewById(R.id.img_btn_manual).isSelected());
		assertEquals(View.INVISIBLE, count.getVisibility());

		click(R.id.img_btn_speed_max);
		// Leaving for gravity mode before the 300 ms are up must leave nothing sent.
		click(R.id.img_btn_gyro);
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		Thread.sleep(100);
		assertTrue(sentNothing());
	}

	@Test
	public void gravityModeDrivesByTiltAndMovesTheKnob() throws Exception {
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		connect("1.2.103");
		// Pausing removes the activity as sensor listener, and resuming adds it back.
		controller.pause();
		assertFalse(sensors.hasListener(activity));
		controller.resume();
		assertTrue(sensors.hasListener(activity));
		click(R.id.img_btn_gyro);
		assertEquals(MB_BluetoothManager.MODE_GRAVITY, MB_BluetoothManager.currentControlMode);
		tilt(5, 5, 0);
		// A 5,5 tilt drives like the joystick pushed fully down and to the right, giving the same
		// 255/-165.
		assertWheels(255, -165);
		JoystickView joystick = (JoystickView) ((ViewGroup) activity.findViewById(R.id.relativeLayout_root)).getChildAt(0);
		java.lang.reflect.Field knobX = JoystickView.class.getDeclaredField("centerX");
		knobX.setAccessible(true);
		// The knob follows the tilt: at 45 degrees it sits 100·cos(π/4) px right of the centre x
		// of 160.
		assertEquals(160 + 100 * Math.cos(Math.PI / 4), (float) knobX.get(joystick), 0.01);
		tilt(-3, -4, 0);
		// A smaller tilt toward the opposite quadrant gives -75/182.
		assertWheels(-75, 182);
	}

	@Test
	public void shakeModeSpinsByAccelerationAndTheDirectionButtonFlipsIt() throws Exception {
		connect("1.2.103");
		View direction = activity.findViewById(R.id.img_btn_direction);
		// The direction button stays hidden until shake mode.
		assertEquals(View.INVISIBLE, direction.getVisibility());
		click(R.id.img_btn_shake);
		assertEquals(MB_BluetoothManager.MODE_SHAKE, MB_BluetoothManager.currentControlMode);
		assertEquals(View.VISIBLE, direction.getVisibility());
		tilt(0, 0, 25);
		// A z acceleration of 25 spins the robot at -127/127.
		assertWheels(-127, 127);
		click(R.id.img_btn_direction);
		assertTrue(direction.isSelected());
		tilt(0, 0, 40);
		// With the direction flipped, 40 spins it the other way at 204/-204.
		assertWheels(204, -204);
		tilt(0, 0, 14);
		// A weak 14 stops the wheels.
		assertWheels(0, 0);
	}

	@Test
	public void manualModeStopsTheModeTimersAndTheWheels() throws Exception {
		connect("1.2.103");
		click(R.id.img_btn_auto);
		assertWheels(-105, 105);
		click(R.id.img_btn_manual);
		// Manual mode drops the auto timer at once.
		assertNull(get("timer4Auto"));
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		// One stop pair is sent; the 100 ms wait then shows no query or further command follows.
		assertWheels(0, 0);
		Thread.sleep(100);
		assertTrue(sentNothing());
	}

	@Test
	public void eachModeChangeSelectsItsButtonAndToastsItsName() throws Exception {
		connect("1.2.103");
		int[][] modes = {{R.id.img_btn_auto, R.string.auto_mode}, {R.id.img_btn_cruise, R.string.follow_line_mode},
				{R.id.img_btn_gyro, R.string.gravity_control}, {R.id.img_btn_shake, R.string.shake_control},
				{R.id.img_btn_manual, R.string.manual_mode}};
		for (int[] mode : modes) {
			click(mode[0]);
			assertEquals(text(mode[1]), toast());
			for (int[] other : modes) {
				// Compared by reference, so only the button just clicked may be selected.
				assertEquals(other == mode, activity.findViewById(other[0]).isSelected());
			}
		}
	}

	@Test
	public void ledCyclesThroughItsColoursInTheNewFirmwaresFrame() throws Exception {
		connect("06.01.002");
		// Seven clicks walk the six colours and wrap back to the first.
		int[][] colours = {{10, 10, 10}, {10, 0, 0}, {10, 10, 0}, {0, 10, 0}, {0, 0, 10}, {0, 0, 0}, {10, 10, 10}};
		for (int[] c : colours) {
			click(R.id.img_btn_led);
			// The new firmware's frame adds a 02 byte after the 07, making it one byte longer than
			// the old frame in ProtocolTest.
			assertArrayEquals(new int[] {0xFF, 0x55, 0x09, 0x00, 0x02, 0x08, 0x07, 0x02, 0x00, c[0], c[1], c[2], 0x0A},
					frame());
		}
	}

	@Test
	public void buzzerPlaysTheNextToneAndOldFirmwareSilencesItAfterHalfASecond() throws Exception {
		connect("1.2.103");
		click(R.id.img_btn_buzzer);
		// Old firmware gets only the tone bytes, here 06 01.
		assertArrayEquals(new int[] {0xFF, 0x55, 0x05, 0x00, 0x02, 0x22, 0x06, 0x01, 0x0A}, frame());
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		click(R.id.img_btn_buzzer);
		// The next click plays the next tone, 26 01, and restarts the half-second timer, so the
		// first tone's silence never goes out.
		assertArrayEquals(new int[] {0xFF, 0x55, 0x05, 0x00, 0x02, 0x22, 0x26, 0x01, 0x0A}, frame());
		ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
		assertTrue(sentNothing());
		// Exactly 500 ms after the last tone the silence frame with 00 00 goes out.
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertArrayEquals(new int[] {0xFF, 0x55, 0x05, 0x00, 0x02, 0x22, 0x00, 0x00, 0x0A}, frame());
	}

	@Test
	public void newFirmwarePlaysAtMostOneTonePerQuarterSecond() throws Exception {
		connect("06.01.002");
		click(R.id.img_btn_buzzer);
		click(R.id.img_btn_buzzer);
		// New firmware frames carry a duration, FA 00 or 250 little-endian, and the second click
		// within that time is dropped.
		assertArrayEquals(new int[] {0xFF, 0x55, 0x07, 0x00, 0x02, 0x22, 0x06, 0x01, 0xFA, 0x00, 0x0A}, frame());
		// 260 ms is past the 250 ms limit, so the next click plays the following tone.
		Thread.sleep(260);
		click(R.id.img_btn_buzzer);
		assertArrayEquals(new int[] {0xFF, 0x55, 0x07, 0x00, 0x02, 0x22, 0x26, 0x01, 0xFA, 0x00, 0x0A}, frame());
		// No silence frame follows, since the duration travels with the tone.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertTrue(sentNothing());
	}
}
