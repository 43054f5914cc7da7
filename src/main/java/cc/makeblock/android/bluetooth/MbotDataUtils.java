/*
 * Builds the byte frames that write to or query the board's modules. Every frame starts with 0xFF
 * 0x55, then a length byte, an index byte at offset 3, an action byte (READMODULE or WRITEMODULE)
 * at offset 4 and, in most frames, a device id and a port, and it ends with 0x0A. All methods are
 * static and keep no state, so each call returns a new array. The LED and buzzer builders pick one
 * of two layouts from a firmware version string the caller passes in.
 */
package cc.makeblock.android.bluetooth;

import cc.makeblock.android.utils.Loger;

import java.nio.ByteBuffer;

public class MbotDataUtils {
	private static final String TAG = "MbotDataUtils";
	/**
	 * Written at offset 3 of buildQuery4Firmware; the write frames put 0 there.
	 */
	public static final int VERSION_INDEX = 0xFA;
	/**
	 * Action byte at offset 4: READMODULE for the queries, WRITEMODULE for every write builder
	 * here.
	 */
	public static final int READMODULE = 1;
	public static final int WRITEMODULE = 2;
	public static final int SLOT_1 = 1;
	public static final int SLOT_2 = 2;
	public static final int DEV_VERSION = 0;
	public static final int DEV_ULTRASOINIC = 1;
	public static final int DEV_TEMPERATURE = 2;
	public static final int DEV_LIGHTSENSOR = 3;
	public static final int DEV_POTENTIALMETER = 4;
	public static final int DEV_JOYSTICK = 5;
	public static final int DEV_GYRO = 6;
	public static final int DEV_SOUNDSENSOR = 7; // 声音传感器
	public static final int DEV_RGBLED = 8;
	public static final int DEV_SEVSEG = 9;
	public static final int DEV_DCMOTOR = 10;
	public static final int DEV_SERVO = 11;
	public static final int DEV_ENCODER = 12;
	public static final int DEV_PIRMOTION = 15;
	public static final int DEV_INFRADRED = 16;
	public static final int DEV_LINEFOLLOWER = 17;
	public static final int DEV_BUTTON = 18;
	public static final int DEV_LIMITSWITCH = 19;
	public static final int DEV_SHUTTER = 20;
	public static final int DEV_PINDIGITAL = 30;
	public static final int DEV_PINANALOG = 31;
	public static final int DEV_PINPWM = 32;
	public static final int DEV_PINANGLE = 33;
	public static final int DEV_CAR_CONTROLLER = 40;
	public static final int DEV_GRIPPER_CONTROLLER = 41;
	public static final int TONE = 0x22;
	public static final int PORT_NULL = 0;
	public static final int PORT_1 = 1;
	public static final int PORT_2 = 2;
	public static final int PORT_3 = 3;
	public static final int PORT_4 = 4;
	public static final int PORT_5 = 5;
	public static final int PORT_6 = 6;
	public static final int PORT_7 = 7;
	public static final int PORT_8 = 8;
	public static final int PORT_M1 = 9;
	public static final int PORT_M2 = 10;
	/**
	 * Fixed ports the two query builders read from, equal to PORT_3 and PORT_2.
	 */
	public static final int PORT_ULTRASOINIC = 3;
	public static final int PORT_LINEFOLLOWER = 2;
	/**
	 * Index bytes for the line-follower and ultrasonic queries, sent at offset 3.
	 */
	public static final int INDEX_CMD_CRUISE = 11;
	public static final int INDEX_CMD_ULTRASOINIC = 0x16;

	/**
	 * 短指令-写模块
	 */
	public static byte[] buildModuleWriteShort(int devID,int port,int slot,int deviceValue)
	{
		// New arrays are zero-filled, so payload bytes a case leaves unset (offsets 9 to 11 for a
		// servo, for example) go out as 0.
		byte[] coord = new byte[13];
		coord[0] = (byte) 0xFF;
		coord[1] = (byte) 0x55;
		// Length 9 counts offsets 3 to 11, the bytes between it and the final 0x0A.
		coord[2] = (byte) 0x9;
		coord[3] = (byte) 0x0;
		coord[4] = WRITEMODULE;
		coord[5] = (byte)(devID & 0xFF);
		coord[6] = (byte)(port & 0xFF);
		coord[7] = (byte)(slot & 0xFF);
		switch (devID) {
			// The value is cut to a 16-bit short and sent low byte at offset 7 and high byte at 8,
			// so the slot byte is replaced: -100 is 0xFF9C and sends 0x9C, 0xFF, and 40000 wraps
			// to 0x9C40 and sends 0x40, 0x9C.
			case DEV_DCMOTOR:
				ByteBuffer bb = ByteBuffer.allocate(2);
				bb.putShort((short)deviceValue);
				// putShort leaves the position at 2, so it is reset before the two big-endian
				// bytes are read back.
				bb.position(0);
				byte high = bb.get();
				byte low = bb.get();
				coord[8] = high;
				coord[7] = low;
				break;
			case DEV_SERVO:
				coord[8] = (byte)(deviceValue & 0xFF);
				break;
			// Offset 7 is set to 0, and offsets 8 to 10 take bits 8-15, 16-23 and 24-31 while the
			// lowest byte is not sent: 0x33221100 gives 0x11, 0x22, 0x33.
			case DEV_RGBLED:
				coord[7] = 0;
				coord[8] = (byte) ((deviceValue >> 8) & 255);
				coord[9] = (byte) ((deviceValue >> 16) & 255);
				coord[10] = (byte) ((deviceValue >> 24) & 255);
				break;
			default:
				// Other devices get the value as a 32-bit float, least significant byte first: 1
				// becomes 1.0f, bits 0x3F800000, sent as 00 00 80 3F.
				float v = deviceValue;
				int r = Float.floatToIntBits(v);
				coord[8] = (byte) (r & 0xFF);
				coord[9] = (byte) ((r >> 8) & 0xFF);
				coord[10] = (byte) ((r >> 16) & 0xFF);
				coord[11] = (byte) ((r >> 24) & 0xFF);
				break;
		}

		coord[12] = 0xA;
		return coord;
	}

	public final static String FIRMWARE_VERSION_OLD="1.2.103";
	/**
	 * A version string starting with this prefix selects the longer LED and buzzer layouts; any
	 * other string, or null, selects the shorter ones.
	 */
	public final static String FIRMWARE_VERSION_NEW_PREFIX="06.01";
	/**
	 * The newer layout sends a slot byte after the port and the older one leaves it out, giving 13
	 * and 12 bytes; port, slot, ledIndex, R, G and B each keep only their low 8 bits.
	 */
	public static byte[] buildModuleWriteLed(String MCUcodeVersion,int port, int slot, int ledIndex, int R, int G, int B) {
		byte[] coord = null;
		if (MCUcodeVersion!=null&&MCUcodeVersion.startsWith(FIRMWARE_VERSION_NEW_PREFIX)) {
			Loger.e(TAG, "新固件");
			coord = new byte[] { (byte) 0xFF, (byte) 0x55, (byte) 0x9,
					(byte) 0x0, WRITEMODULE, (byte) DEV_RGBLED,
					(byte) (port & 0xFF), (byte) (slot & 0xFF),
					(byte) (ledIndex & 0xFF), (byte) (R & 0xFF),
					(byte) (G & 0xFF), (byte) (B & 0xFF), 0xA };
		}else {
			Loger.e(TAG, "老固件");
			coord = new byte[] { (byte) 0xFF, (byte) 0x55, (byte) 0x8,
					(byte) 0x0, WRITEMODULE, (byte) DEV_RGBLED,
					(byte) (port & 0xFF), 
					(byte) (ledIndex & 0xFF), (byte) (R & 0xFF),
					(byte) (G & 0xFF), (byte) (B & 0xFF), 0xA };
		}
		return coord;
	}

	/**
	 * The caller splits the frequency into frL and frH, and only the low 8 bits of each are kept.
	 * The newer layout adds 0xFA and 0x00 after them, and its length byte goes from 5 to 7 to
	 * match.
	 */
	public static byte[] buildModuleWriteBuzzer(String MCUcodeVersion,int frL, int frH) {
		byte[] coord = null;
		if (MCUcodeVersion!=null&&MCUcodeVersion.startsWith(FIRMWARE_VERSION_NEW_PREFIX)) {
			Loger.e(TAG, "新固件");
			coord = new byte[] { (byte) 0xFF, (byte) 0x55, (byte) 0x7,
					(byte) 0x0, WRITEMODULE, (byte) TONE, (byte) frL,
					(byte) frH, (byte) 0xFA, (byte) 0x0, 0xA };
		}else {
			Loger.e(TAG, "老固件");
			 coord = new byte[] { (byte) 0xFF, (byte) 0x55, (byte) 0x5,
					(byte) 0x0, WRITEMODULE, (byte) TONE, (byte) frL, (byte) frH, 0xA };
		}
		
		return coord;
	}


	/**
	 * Fixed-port form of the DC motor case of buildModuleWriteShort for PORT_M1; buildDC_MotorM2
	 * does the same for PORT_M2, with the speed filling offsets 7 and 8 in the same order.
	 */
	public static byte[] buildDC_MotorM1(int deviceValue) {
		int devID = DEV_DCMOTOR;
		int port = PORT_M1;
		byte[] coord = new byte[13];
		coord[0] = (byte) 0xFF;
		coord[1] = (byte) 0x55;
		coord[2] = (byte) 0x9;
		coord[3] = (byte) 0x0;
		coord[4] = WRITEMODULE;
		coord[5] = (byte)(devID & 0xFF);
		coord[6] = (byte)(port & 0xFF);
		ByteBuffer bb = ByteBuffer.allocate(2);
		bb.putShort((short)deviceValue);
		bb.position(0);
		byte high = bb.get();
		byte low = bb.get();
		coord[8] = high;
		coord[7] = low;
		coord[12] = 0xA;
		return coord;
	}

	public static byte[] buildDC_MotorM2(int deviceValue) {
		int devID = DEV_DCMOTOR;
		int port = PORT_M2;
		byte[] coord = new byte[13];
		coord[0] = (byte) 0xFF;
		coord[1] = (byte) 0x55;
		coord[2] = (byte) 0x9;
		coord[3] = (byte) 0x0;
		coord[4] = WRITEMODULE;
		coord[5] = (byte)(devID & 0xFF);
		coord[6] = (byte)(port & 0xFF);
		ByteBuffer bb = ByteBuffer.allocate(2);
		bb.putShort((short)deviceValue);
		bb.position(0);
		byte high = bb.get();
		byte low = bb.get();
		coord[8] = high;
		coord[7] = low;
		coord[12] = 0xA;
		return coord;
	}
	/**
	 * Reads port 3 with index 0x16 and a 0 at offset 7 before the 0x0A.
	 */
	public static byte[] buildQuery4Ultrasonic() {
		int devID = DEV_ULTRASOINIC;
		// 当为超声波模块时  超声波模块接在 3口 

		return new byte[] { (byte) 0xFF, (byte) 0x55, (byte) 0x5,
				(byte) INDEX_CMD_ULTRASOINIC, READMODULE, (byte) devID,PORT_ULTRASOINIC, (byte) 0x0, 0xA };
	}
	/**
	 * Same read frame for port 2 with index 11.
	 */
	public static byte[] buildQuery4FollowLine() {
		// 当为巡线模块时 巡线模块接在 2口 
		int devID = DEV_LINEFOLLOWER;
		return new byte[] { (byte) 0xFF, (byte) 0x55, (byte) 0x5,
				(byte) INDEX_CMD_CRUISE, READMODULE, (byte) devID,PORT_LINEFOLLOWER, (byte) 0x0, 0xA };
	}
	/*
	 *获取固件版本 
	 */
	public static byte[] buildQuery4Firmware() {
		// After the length 3 come VERSION_INDEX, READMODULE and 0, the value of DEV_VERSION, with
		// no port byte.
		return new byte[] { (byte) 0xFF, (byte) 0x55, 
				(byte) 0x3,(byte) VERSION_INDEX, 
				READMODULE,
				(byte) 0x0, 0xA };
	}
	

}
