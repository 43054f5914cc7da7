/*
 * Manages one Bluetooth serial link to a robot and turns app actions into command frames built by
 * MbotDataUtils. A broadcast receiver collects discovered devices into a shared MbotBean list and,
 * when bonding completes, starts a ConnectThread. That thread bonds or opens an RFCOMM socket,
 * then calls update4BluetoothConnected to enter manual mode, start periodic firmware-version
 * queries and launch ParseReceivedDataThread. The reader splits incoming bytes into frames, checks
 * their header and trailer, and either stores the firmware version or steers the wheels from
 * ultrasonic or line-sensor replies. Mode setters leave at most one of the three mode timers alive
 * and report each switch to stateHandler, which must be set before anything posts to it.
 */
package cc.makeblock.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import cc.makeblock.android.utils.Loger;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MB_BluetoothManager {
    private static final String TAG = "MB_BluetoothManager";
    /**
     * Filled by collectDeviceInfo; it belongs to the single instance and keeps its entries between
     * calls, with later calls overwriting the same keys.
     */
    private LinkedHashMap<String, String> exceptionMap          = new LinkedHashMap<String, String>();
    /**
     * Service UUID that ConnectThread passes to createRfcommSocketToServiceRecord when it opens
     * the socket.
     */
    private static final UUID              MY_UUID                = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Read by setSpeed2BothWheel to decide on throttling and by the delayed full-speed runnable.
     * Written by the setMode2* methods, which run on caller threads, Timer threads and the
     * ConnectThread.
     */
    public static        int               currentControlMode     = MB_BluetoothManager.MODE_DISCONNECTED;
    public static        int               currentIndex_Led_RGB   = 0;
    public static        int               currentIndex_Buzzer_Hz = 0;
    public static final  int                                        REQUEST_ENABLE_BT           = 1;
    public static final  int                                        MODE_CRUISE                 = 23;
    public static final  int                                        MODE_AUTO                   = 21;
    public static final  int                                        MODE_MANUAL                 = 22;
    public static final  int                                        MODE_DISCONNECTED           = 20;
    public static final  int                                        MODE_SPEED_MAX              = 25;
    public static final  int                                        MODE_GRAVITY                = 24;
    public static final  int                                        MODE_SHAKE                  = 26;
    public static final  int                                        BLUETOOTH_REQUEST_ENABLE_BT_PERMISSION      = 12;
    public static final  int                                        BLUETOOTH_STATE_DISCOVERY_STARTED           = 0;
    public static final  int                                        BLUETOOTH_STATE_DISCOVERY_FINISHED          = 1;
    public static final  int                                        BLUETOOTH_STATE_CONNECT_STARTED             = 2;
    public static final  int                                        BLUETOOTH_STATE_CONNECT_RETRY               = 3;// 失败1次，进行下一次连接
    public static final  int                                        BLUETOOTH_STATE_CONNECT_FAILED              = 4;// 连接失败 不在重试
    public static final  int                                        BLUETOOTH_STATE_CONNECT_SUCCEED             = 5;
    public static final  int                                        BLUETOOTH_STATE_CONNECT_DISCONNED           = 6;
    public static final  int                                        BLUETOOTH_STATE_DISCOVERY_FOUND             = 7;
    public static final  int                                        BLUETOOTH_STATE_BOND_BONDING                = 8;// 配对中......
    public static final  int                                        BLUETOOTH_STATE_BOND_BONDED                 = 9;//  配对成功 开始连接
    public static final  int                                        BLUETOOTH_STATE_BOND_CANAEL                 = 10;//  配对取消。。。
    public static final  int                                        BLUETOOTH_STATE_DISCOVERY_EXCEPTION         = 11;//扫描异常 蓝牙异常
    /**
     * Null until a version reply is parsed, and reset on each connect and disconnect. The frame
     * builders receive it as is, and setBuzzer2NextHz tests its prefix to pick a path.
     */
    public static        String                                     firmwareVersionStr                          = null;
    private static final int                                        Base_speed                                  = 90;
    private static final int                                        LED_BRIGHTNESS_FACTOR                       = 25;
    private                   BroadcastReceiver                                 blueBroadcastReceiver;
    private static            Handler                                           stateHandler                = null;
    private static InputStream             mmInStream         = null;
    private static OutputStream            mmOutStream        = null;
    private static BluetoothSocket         socket             = null;
    private static ArrayList<MbotBean>     mbotBeanList       = new ArrayList<MbotBean>();
    private static BluetoothDevice         connectedBluetoothDevice = null;
    /**
     * Last connection thread that was started, kept so startConnect can check whether it is still
     * running.
     */
    private static ConnectThread           connectThread = null;
    private static Timer                   timer4Auto             = null;
    private static Timer                   timer4FollowLine       = null;
    private static Timer                   timer4SpeedMax         = null;
    /**
     * Reader for the open link; it stays non-null from connect until disconnect, so
     * update4BluetoothConnected does not start a second reader.
     */
    private static ParseReceivedDataThread parseReceivedDataThread;
    /**
     * Seven rows of two ints. setBuzzer2NextHz picks a row by currentIndex_Buzzer_Hz mod 7 and
     * passes its entries in order as hzLow and hzHigh.
     */
    private static int[][]buzzerHz ={  {0x06,0x01},{0x26,0x01},{0x4a,0x01},{0x5d,0x01},{0x88,0x01},{0xb8,0x01},{0xee,0x01},};
    /**
     * Created with the no-argument Handler constructor during class initialisation, so it posts to
     * the Looper of the thread that first loads the class.
     */
    private static Handler mHandler = new Handler();
    /**
     * A single shared instance, so removeCallbacks can find and cancel a turn-off that is still
     * pending.
     */
    private static Runnable mRunnable=new Runnable() {
        @Override
        public void run() {
            setBuzzer2Off();
        }
    };
    /**
     * Time of the last buzzer frame sent on the new-firmware path, used to enforce the 250 ms gap.
     */
    private static long buzzerTime = 0;
    private              Context                                           mContext                    = null;
    private static MB_BluetoothManager                         instance        = null;
    /**
     * Time of the last motor command from the manual or the other-mode branch, used for the 5 ms
     * manual throttle.
     */
    private static        long                                              lastCmdSendTime             = 0;
    /**
     * Together with speed4RightCurrent, holds the last wheel pair passed to write, so an identical
     * request can be skipped.
     */
    private static     int                                        speed4LeftCurrent            = 0;
    private static     int                                        speed4RightCurrent           = 0;


    /**
     * Creates the instance on the first call. Each later call only swaps mContext, so
     * registerReceiver, unregisterReceiver and error reports use the Context from the most recent
     * call. startConnect and update4BluetoothConnected build inner threads through instance, so
     * getInstance must have run before them.
     */
    public static MB_BluetoothManager getInstance(Context mContext) {
        if (instance == null) {
            synchronized (MB_BluetoothManager.class) {
                if (instance == null) {
                    instance = new MB_BluetoothManager(mContext);
                }
            }
        }
        instance.mContext = mContext;
        return instance;
    }

    /**
     * The receiver built here captures the constructor's mContext parameter, not the field. Alias
     * lookups in onReceive therefore keep using the first Context, even after getInstance replaces
     * the field. Nothing arrives until registerReceiver is called.
     */
    private MB_BluetoothManager(final Context mContext) {
        this.mContext = mContext;
        blueBroadcastReceiver = new BroadcastReceiver() {// 创建一个BroadcastReceiver 用于接收搜索到的设备
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                //搜索到新的设备
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // getType exists only from API 18; below that, every found device takes the
                    // classic path. Devices reporting the LE-only type are logged and never
                    // listed.
                    if (Build.VERSION.SDK_INT >= 18 && device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                        Loger.e(TAG, "搜索到:BLE");
                    } else {
                        //没有设备名称的设备不加入列表
                        if (TextUtils.isEmpty(device.getName())) {
                            return;
                        }
                        //非Makeblock产品
                        if (!device.getName().contains("Makeblock") && !device.getName().contains("makeblock")) {
                            return;
                        }
                        //设备地址重复处理
                        for (int i = 0; i < MB_BluetoothManager.getMbotBeanList().size(); i++) {
                            if (device.getAddress().equalsIgnoreCase(MB_BluetoothManager.getMbotBeanList().get(i).getBluetoothDevice().getAddress())) {
                                return;
                            }
                        }
                        // 存入别名
                        MbotBean beanDiscovered = new MbotBean(device, device.getName());
                        // getAlias4Mbot returns null when no alias is stored for this MAC; the
                        // bean then keeps only the device name.
                        String alias = MB_BluetoothManager.getAlias4Mbot(mContext, device.getAddress());
                        if (alias != null) {
                            Loger.e(TAG, "有alias");
                            beanDiscovered.setAlias(alias);
                        }
                        //记录配对状态
                        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                            Loger.e(TAG, "添加蓝牙:" + device.getName() + device.getAddress() + " 已配对");
                        } else {
                            Loger.e(TAG, "添加蓝牙:" + device.getName() + device.getAddress() + " 未配对");
                        }
                        // The bean is added before the message is posted, so a handler reacting to
                        // DISCOVERY_FOUND already finds it in getMbotBeanList.
                        MB_BluetoothManager.getMbotBeanList().add(beanDiscovered);
                        stateHandler.sendEmptyMessage(BLUETOOTH_STATE_DISCOVERY_FOUND);
                    }
                }
                //搜索开始
                else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    Loger.e(TAG, "搜索开始");
                    stateHandler.sendEmptyMessage(BLUETOOTH_STATE_DISCOVERY_STARTED);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    Loger.e(TAG, "搜索结束");
                    stateHandler.sendEmptyMessage(BLUETOOTH_STATE_DISCOVERY_FINISHED);
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // BOND_BONDED starts a connection straight away. A device bonded by
                    // ConnectThread.connect, which returns without connecting, gets its socket
                    // opened here. startConnect ignores the call while the previous ConnectThread
                    // is still marked running.
                    switch (device.getBondState()) {
                        case BluetoothDevice.BOND_NONE:
                            stateHandler.sendEmptyMessage(BLUETOOTH_STATE_BOND_CANAEL);
                            Loger.e(TAG, "配对取消");
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            Loger.e(TAG, "配对中......");
                            stateHandler.sendEmptyMessage(BLUETOOTH_STATE_BOND_BONDING);
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            stateHandler.sendEmptyMessage(BLUETOOTH_STATE_BOND_BONDED);
                            Loger.e(TAG, "配对成功 开始连接");
                            startConnect(device);
                            break;
                    }
                }
            }
        };
    }

    /**
     * Runs on the caller's thread and may sleep there. Trace: each failed startDiscovery cancels
     * any scan in progress. Failures one to four raise discoveryTimes to 4, with a 200 ms sleep
     * after each. The fifth failure sees 4 > 3, posts DISCOVERY_EXCEPTION and resets the counter.
     * That makes at most five attempts and about 800 ms of sleeping. A disabled adapter posts
     * BLUETOOTH_REQUEST_ENABLE_BT_PERMISSION instead of scanning.
     */
    public static void startDiscovery() {
        Loger.e(TAG, "＝＝＝startDiscovery");
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            Loger.e(TAG, "此设备不支持蓝牙 return");
            return;
        }
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            while (!BluetoothAdapter.getDefaultAdapter().startDiscovery()) {//如果没有扫描成功，就一直扫描
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();//取消扫描  在打开
                if (discoveryTimes > 3) {//当发现次数大于3次的时候 发生一个错误描述
                    Loger.e(TAG, "startDiscovery failed 3次，发送msg:BLUETOOTH_STATE_DISCOVERY_FAILED");
                    stateHandler.sendEmptyMessage(BLUETOOTH_STATE_DISCOVERY_EXCEPTION);
                    discoveryTimes = 0;
                    return;
                }
                discoveryTimes++;
                Loger.e(TAG, "startDiscovery failed");
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Loger.e(TAG, "startDiscovery succeed");
            // Reset on success, so the next call again gets the full number of attempts.
            discoveryTimes = 0;
        } else {
            stateHandler.sendEmptyMessage(BLUETOOTH_REQUEST_ENABLE_BT_PERMISSION);
        }
    }

    public static Boolean isDiscovering() {
        return BluetoothAdapter.getDefaultAdapter().isDiscovering();
    }

    /**
     * Returns without posting anything while the previous ConnectThread has isRunning set; run()
     * sets it on entry and clears it on exit. CONNECT_STARTED is posted before the thread starts,
     * so the handler sees it ahead of any RETRY, FAILED or SUCCEED from that thread.
     */
    public static void startConnect(BluetoothDevice bluetoothDevice) {
        if (connectThread != null && connectThread.isRunning) {
            Loger.e(TAG, "connectThread 正在运行中");
            return;
        }
        connectThread = instance.new ConnectThread(bluetoothDevice);
        stateHandler.sendEmptyMessage(BLUETOOTH_STATE_CONNECT_STARTED);
        connectThread.start();
    }

    /**
     * Synchronized on the class because write on any sending thread and the reader's IOException
     * path can both call it. A caller arriving after a completed disconnect finds socket null and
     * returns. Closing order is output stream, input stream, then socket.
     */
    public static synchronized void disconnectBluetooth() {
        if (socket == null) {
            Loger.e(TAG, "socket已经断开");
            return;
        }
        try {
            mmOutStream.close();
            mmInStream.close();
            socket.close();
        } catch (IOException e) {
            Loger.e(TAG, "断开蓝牙连接异常");
            e.printStackTrace();
            return;
        }
        // The fields are cleared only after all three closes succeed. If any close throws, the
        // method returns with socket and both streams still set, and no disconnect notification is
        // sent.
        mmOutStream = null;
        mmInStream = null;
        socket = null;
        setConnectedBluetoothDevice(null);
        Loger.e(TAG, "断开蓝牙连接成功");
        update4BluetoothDisconnected();

    }

    /**
     * Reads mmOutStream into a local once, so another thread nulling the field between the check
     * and the write cannot cause a NullPointerException here. With no open stream the bytes are
     * dropped silently. A failed write or flush tears down the whole connection through
     * disconnectBluetooth.
     */
    private static void write(byte[] bytes) {
        OutputStream out = mmOutStream;
        if (out != null) {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                Loger.e(TAG, "write(byte[] bytes) 异常 蓝牙断开");
                disconnectBluetooth();
                e.printStackTrace();

            }
        }
    }

    /**
     * Chooses by currentIndex_Led_RGB mod 6: all three channels at 10, r only, r and g, g only, b
     * only, then all zero. For example, a counter of 7 gives 7 % 6 = 1, so r = 10 and g = b = 0,
     * and the counter becomes 8 for the next call.
     */
    public static void setLed2NextRGB() {
        int r = 0, g = 0, b = 0;
        switch (currentIndex_Led_RGB % 6) {
            case 0:
                r = g = b = 10;
                break;
            case 1:
                r = 10;
                g = 0;
                b = 0;
                break;
            case 2:
                r = g = 10;
                b = 0;
                break;
            case 3:
                r = 0;
                g = 10;
                b = 0;
                break;
            case 4:
                r = g = 0;
                b = 10;
                break;
            case 5:
                r = g = b = 0;
                break;
        }
        // Port, slot and LED index are fixed. firmwareVersionStr is passed through as is and is
        // still null until the version reply has been parsed.
        int   port  = MbotDataUtils.PORT_7;
        int   slot  = MbotDataUtils.SLOT_2;
        int   index = 0x00;
        currentIndex_Led_RGB++;
        byte[] data = MbotDataUtils.buildModuleWriteLed(firmwareVersionStr, port, slot, index, r, g, b);
        write(data);
    }

    /**
     * Steps through the rows of buzzerHz, one row per sounded call; an index of 9, for instance,
     * picks row 9 % 7 = 2. With a firmware string starting with FIRMWARE_VERSION_NEW_PREFIX, a
     * call within 250 ms of the last sound is ignored completely and the index does not advance.
     * Otherwise every call sounds, and a turn-off is scheduled 500 ms later.
     */
    public static void setBuzzer2NextHz() {
        // 蜂鸣器哒一声
        int hzLow = buzzerHz[currentIndex_Buzzer_Hz % buzzerHz.length][0];
        int hzHigh = buzzerHz[currentIndex_Buzzer_Hz % buzzerHz.length][1];
            if(firmwareVersionStr != null && firmwareVersionStr.startsWith(MbotDataUtils.FIRMWARE_VERSION_NEW_PREFIX)){
		        // buzzerTime changes only when a frame is actually sent, so the 250 ms window is
		        // measured from the last sound, not from the last call.
		        if( System.currentTimeMillis() - buzzerTime > 250 ){
			        byte[] data = MbotDataUtils.buildModuleWriteBuzzer(firmwareVersionStr, hzLow, hzHigh);
		            currentIndex_Buzzer_Hz++ ;
			        write(data);
                    buzzerTime = System.currentTimeMillis();	
		        }
	        }
			else{
				byte[] data = MbotDataUtils.buildModuleWriteBuzzer(firmwareVersionStr, hzLow, hzHigh);
		        currentIndex_Buzzer_Hz++ ;
				write(data);
		        // Removing the pending mRunnable first pushes the turn-off back on each rapid
		        // call. setBuzzer2Off then runs once, 500 ms after the last call rather than the
		        // first.
		        mHandler.removeCallbacks(mRunnable);
		        mHandler.postDelayed(mRunnable,500);
			}
        
    }

    /**
     * Sends a buzzer frame with both values 0. mRunnable calls this after the old-firmware path of
     * setBuzzer2NextHz.
     */
    public static void setBuzzer2Off() {
        Loger.e(TAG, "setBuzzer2Off");
        byte[] data = MbotDataUtils.buildModuleWriteBuzzer(firmwareVersionStr, 0, 0);
        write(data);
    }

    /**
     * Only sends the query. ParseReceivedDataThread handles the reply, storing firmwareVersionStr
     * and stopping timer4QueryFirmware, which calls this every 2000 ms until then.
     */
    public static void getFirmwareVersion() {
        Loger.e(TAG, "获取固件版本号");
        byte[] data = MbotDataUtils.buildQuery4Firmware();
        write(data);
    }

    /**
     * 电机最高速度255
     *
     * @param speed4Left
     * @param speed4Right
     */
    public static void setSpeed2BothWheel(int speed4Left, int speed4Right) {
        // 如果上次设置speed和这次一样，return
        if (speed4Left == speed4LeftCurrent && speed4Right == speed4RightCurrent) {
            // speed4LeftCurrent and speed4RightCurrent hold the last pair sent, so repeating that
            // pair costs no Bluetooth traffic. A (0, 0) request after the wheels are already
            // stopped also returns here.
            Loger.e(TAG, "speed set==current, speed4Left=" + speed4Left+ " speed4Right=" + speed4Right + " return");
            return;
        }
        //如果停止,立刻执行
        if ((speed4Left == 0 && speed4Right == 0) ||
                (Math.abs(speed4Left) == 255 && Math.abs(speed4Right) == 255)) {
            // A stop, or a pair whose magnitudes are both 255 with any signs, skips the throttle
            // in every mode. For example, (-255, 255) from setMode2SpeedMax is sent even within 5
            // ms of the last manual command.
            speed4LeftCurrent = speed4Left;
            speed4RightCurrent = speed4Right;
            // Left goes to M1 and right to M2 in separate writes. If the first write fails,
            // disconnectBluetooth nulls the stream and the second frame is dropped.
            byte[] dataLeft = MbotDataUtils.buildDC_MotorM1(speed4Left);
            byte[] dataRight = MbotDataUtils.buildDC_MotorM2(speed4Right);
            write(dataLeft);
            write(dataRight);

        }
        //设置模式是手动模式
        else if (currentControlMode == MB_BluetoothManager.MODE_MANUAL)
        {
            // Manual mode drops, rather than queues, a command arriving under 5 ms after the
            // previous send. The cached speeds stay untouched, so a later call with the same
            // values still goes out. Example: after a send at t = 1000 ms, a call at t = 1003 with
            // (100, -100) returns here, while the same call at t = 1006 is sent.
            if ((System.currentTimeMillis() - lastCmdSendTime) < 5) {
                Loger.e(TAG, "cmd命令间隔小于5ms，return");
                return;
            }
            Loger.e(TAG, "发送命令");
            lastCmdSendTime = System.currentTimeMillis();
            speed4LeftCurrent = speed4Left;
            speed4RightCurrent = speed4Right;
            byte[] dataLeft = MbotDataUtils.buildDC_MotorM1(speed4Left);
            byte[] dataRight = MbotDataUtils.buildDC_MotorM2(speed4Right);
            write(dataLeft);
            write(dataRight);
        }//当前模式不是手动模式
        else if (currentControlMode != MB_BluetoothManager.MODE_MANUAL)
        {
            // In every other mode, the disconnected one included, the pair is sent with no
            // throttle. lastCmdSendTime is still updated, so a switch to manual mode starts timing
            // from this send.
            Loger.e(TAG, "发送命令");
            lastCmdSendTime = System.currentTimeMillis();
            speed4LeftCurrent = speed4Left;
            speed4RightCurrent = speed4Right;
            byte[] dataLeft = MbotDataUtils.buildDC_MotorM1(speed4Left);
            byte[] dataRight = MbotDataUtils.buildDC_MotorM2(speed4Right);
            write(dataLeft);
            write(dataRight);
        }
    }

    /**
     * Found devices, discovery events and bond changes reach the list and stateHandler only while
     * this receiver is registered. It uses the Context that getInstance stored last.
     */
    public void registerReceiver() {//注册广播接受者blueBroadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(blueBroadcastReceiver, filter);
    }


    /**
     * Any exception from the platform is swallowed, such as the one raised for a receiver that was
     * never registered. mContext is cleared only when unregistering succeeds, and it stays null
     * until getInstance sets it again.
     */
    public void unregisterReceiver() {//注销广播接受者blueBroadcastReceiver
        try {
            mContext.unregisterReceiver(blueBroadcastReceiver);
            mContext = null;
        } catch (Exception e) {
            // 忽略注销异常
        }
    }

    /**
     * After cancelling the other two mode timers, sends buildQuery4FollowLine at once and then
     * every 50 ms on a Timer thread. ParseReceivedDataThread steers from each reply in its
     * INDEX_CMD_CRUISE branch. The wheels are not stopped on entry. Returns false and changes
     * nothing if already in this mode.
     */
    public static Boolean setMode2FollowLine() {
        if (currentControlMode == MODE_CRUISE) {
            Loger.e(TAG, "CURRENT_MODE == MODE_LINE return");
            return false;
        } else {
            Loger.e(TAG, "mode-->Follow");
            currentControlMode = MODE_CRUISE;
            if (timer4Auto != null) {
                timer4Auto.cancel();
                timer4Auto = null;
            }
            if (timer4SpeedMax != null) {
                timer4SpeedMax.cancel();
                timer4SpeedMax = null;
            }
            if (timer4FollowLine == null) {
                timer4FollowLine = new Timer();
                timer4FollowLine.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        byte[] data = MbotDataUtils.buildQuery4FollowLine();
                        write(data);
                    }
                }, 0, 50);
            }
            // The mode constant is posted as the message code. The values 20 to 26 do not overlap
            // the Bluetooth codes 0 to 12 sent to the same handler.
            stateHandler.sendEmptyMessage(MODE_CRUISE);
            return true;
        }
    }

    /**
     * Sets the mode before the opening drive command, so that command skips the manual throttle.
     * It sends left -90 - 15 = -105 and right 90 + 15 = 105. The method then sends
     * buildQuery4Ultrasonic immediately and every 50 ms, and the INDEX_CMD_ULTRASOINIC branch of
     * the reader turns each reply into a drive or turn.
     */
    public static Boolean setMode2Auto() {
        if (currentControlMode == MODE_AUTO) {
            Loger.e(TAG, "CURRENT_MODE == MODE_AUTO return");
            return false;
        } else {
            Loger.e(TAG, "mode-->auto");
            currentControlMode = MODE_AUTO;
            setSpeed2BothWheel(-Base_speed - 15, Base_speed + 15);
            if (timer4FollowLine != null) {
                timer4FollowLine.cancel();
                timer4FollowLine = null;
            }
            if (timer4SpeedMax != null) {
                timer4SpeedMax.cancel();
                timer4SpeedMax = null;
            }
            if (timer4Auto == null) {
                timer4Auto = new Timer();
                timer4Auto.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        byte[] data = MbotDataUtils.buildQuery4Ultrasonic();
                        write(data);
                    }
                }, 0, 50);
            }
            stateHandler.sendEmptyMessage(MODE_AUTO);
            return true;
        }
    }

    /**
     * Cancels all three mode timers and posts the stop 300 ms later on mHandler instead of sending
     * it now. (0, 0) takes the stop branch of setSpeed2BothWheel, so the manual throttle never
     * drops it. It is skipped only when (0, 0) was already the last pair sent.
     */
    public static Boolean setMode2Manual() {
        if (currentControlMode == MODE_MANUAL) {
            Loger.e(TAG, "CURRENT_MODE == MODE_MANUAL return");
            return false;
        } else {
            Loger.e(TAG, "mode-->Manual");
            currentControlMode = MODE_MANUAL;
            if (timer4Auto != null) {
                timer4Auto.cancel();
                timer4Auto = null;
            }
            if (timer4FollowLine != null) {
                timer4FollowLine.cancel();
                timer4FollowLine = null;
            }
            if (timer4SpeedMax != null) {
                timer4SpeedMax.cancel();
                timer4SpeedMax = null;
            }
            // 延时发送停止命令
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setSpeed2BothWheel(0, 0);
                }
            }, 300);

            stateHandler.sendEmptyMessage(MODE_MANUAL);
            return true;
        }
    }

    /**
     * Cancels all three mode timers and sends the stop at once, not after a delay as manual mode
     * does.
     */
    public static Boolean setMode2Disconnected() {
        if (currentControlMode == MODE_DISCONNECTED) {
            Loger.e(TAG, "CURRENT_MODE == MODE_DISCONNECTED return");
            return false;
        } else {
            Loger.e(TAG, "mode-->MODE_NONE");
            currentControlMode = MODE_DISCONNECTED;
            if (timer4Auto != null) {
                timer4Auto.cancel();
                timer4Auto = null;
            }
            if (timer4FollowLine != null) {
                timer4FollowLine.cancel();
                timer4FollowLine = null;
            }
            if (timer4SpeedMax != null) {
                timer4SpeedMax.cancel();
                timer4SpeedMax = null;
            }
            setSpeed2BothWheel(0, 0);

            stateHandler.sendEmptyMessage(MODE_DISCONNECTED);
            return true;
        }
    }

    /**
     * Stops the wheels and all three mode timers and starts no polling. In this mode, later wheel
     * commands come only from direct callers of setSpeed2BothWheel, and none of them is throttled.
     */
    public static Boolean setMode2Gravity() {
        if (currentControlMode == MODE_GRAVITY) {
            Loger.e(TAG, "CURRENT_MODE == MODE_GRAVITY return");
            return false;
        } else {
            // Mode is set before the stop is sent. If that write fails, write() calls
            // disconnectBluetooth, which clears the stream before setMode2Disconnected sends its
            // own stop, so the failure path does not recurse.
            Loger.e(TAG, "mode-->MODE_GRAVITY");
            currentControlMode = MODE_GRAVITY;
            if (timer4Auto != null) {
                timer4Auto.cancel();
                timer4Auto = null;
            }
            if (timer4FollowLine != null) {
                timer4FollowLine.cancel();
                timer4FollowLine = null;
            }
            if (timer4SpeedMax != null) {
                timer4SpeedMax.cancel();
                timer4SpeedMax = null;
            }
            setSpeed2BothWheel(0, 0);

            stateHandler.sendEmptyMessage(MODE_GRAVITY);

            return true;
        }
    }

    public static Boolean setMode2SpeedMax() {
        if (currentControlMode == MODE_SPEED_MAX) {
            Loger.e(TAG, "CURRENT_MODE == MODE_SPEED_MAX return");
            return false;
        } else {
            Loger.e(TAG, "mode-->MODE_SPEED_MAX");
            currentControlMode = MODE_SPEED_MAX;
            if (timer4Auto != null) {
                timer4Auto.cancel();
                timer4Auto = null;
            }
            if (timer4FollowLine != null) {
                timer4FollowLine.cancel();
                timer4FollowLine = null;
            }
            if (timer4SpeedMax == null) {
                timer4SpeedMax = new Timer();
                timer4SpeedMax.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Loger.e(TAG, "-------设置speed 0--------");
                        // Runs on the Timer thread. The mode is still MODE_SPEED_MAX, so the stop
                        // goes out at once. setMode2Manual then cancels this same timer and lets
                        // the running task finish. Its own delayed stop later finds (0, 0) cached
                        // and returns early.
                        setSpeed2BothWheel(0, 0);
                        setMode2Manual();
                    }
                }, 5000);
            }


            // Full speed starts 300 ms after the switch, unless another mode was chosen by then.
            // The one-shot timer above stops the wheels 5000 ms after the switch and returns to
            // manual mode from its Timer thread.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (currentControlMode == MODE_SPEED_MAX) setSpeed2BothWheel(-255, 255);
                }
            }, 300);
            stateHandler.sendEmptyMessage(MODE_SPEED_MAX);

            return true;
        }
    }

    /**
     * Takes the same steps as setMode2Gravity but posts MODE_SHAKE: stops the wheels and all three
     * mode timers, and starts no polling.
     */
    public static Boolean setMode2Shake() {
        if (currentControlMode == MODE_SHAKE) {
            Loger.e(TAG, "CURRENT_MODE == MODE_SHAKE return");
            return false;
        } else {
            Loger.e(TAG, "mode-->MODE_SHAKE");
            currentControlMode = MODE_SHAKE;
            if (timer4Auto != null) {
                timer4Auto.cancel();
                timer4Auto = null;
            }
            if (timer4FollowLine != null) {
                timer4FollowLine.cancel();
                timer4FollowLine = null;
            }
            if (timer4SpeedMax != null) {
                timer4SpeedMax.cancel();
                timer4SpeedMax = null;
            }
            setSpeed2BothWheel(0, 0);

            stateHandler.sendEmptyMessage(MODE_SHAKE);
            return true;
        }
    }


    /**
     * Reads four bytes from index as a little-endian int and reinterprets its bits as an IEEE 754
     * float. Each mask clears the sign-extension bits that the shifted signed byte brings in,
     * before the next byte is ORed in. Example: 00 00 80 3F gives 0x3F800000, which is 1.0f. index
     * + 3 must lie inside the array.
     */
    public static float byte2float(byte[] b, int index) {
        int l;
        l = b[index];
        l &= 0xff;
        l |= (b[index + 1] << 8);
        l &= 0xffff;
        l |= (b[index + 2] << 16);
        l &= 0xffffff;
        l |= (b[index + 3] << 24);
        return Float.intBitsToFloat(l);
    }

    /**
     * Same decoding as the array overload, but each Byte is auto-unboxed, so a null element throws
     * NullPointerException.
     */
    public static float byte2float(ArrayList<Byte> b, int index) {
        int l;
        l = b.get(index);
        l &= 0xff;
        l |= (b.get(index + 1) << 8);
        l &= 0xffff;
        l |= (b.get(index + 2) << 16);
        l &= 0xffffff;
        l |= (b.get(index + 3) << 24);
        return Float.intBitsToFloat(l);
    }


    // 记录当前手机绑定了哪些Mbot设备
    public static void setAlias4Mbot(Context context, String mac, String alias) {
        Loger.e(TAG, "mac=" + mac + " set alias-->" + alias);
        SharedPreferences mySharedPreferences = context.getSharedPreferences("mac_alias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString(mac, alias);
        editor.commit();
    }

    // 获取当前手机绑定了哪些Mbot设备
    public static String getAlias4Mbot(Context context, String mac) {
        SharedPreferences mySharedPreferences = context.getSharedPreferences("mac_alias", Context.MODE_PRIVATE);
        String alias = mySharedPreferences.getString(mac, null);
        Loger.e(TAG, "mac=" + mac + " get alias-->" + alias);
        return alias;
    }

    /**
     * Each instance makes one connection attempt of at most two connect() calls. retryTime is 1
     * during the first call and 2 during the second, which runs only if the first returns false.
     * An unbonded device makes connect() start bonding and return false with no message, so both
     * calls can end that way. The socket is then opened by the startConnect the receiver issues on
     * BOND_BONDED.
     */
    private class ConnectThread extends Thread {
        private BluetoothDevice bluetoothDevice;
        private Boolean isRunning;
        private int     retryTime;

        public ConnectThread(BluetoothDevice bluetoothDevice) {
            this.bluetoothDevice = bluetoothDevice;
            isRunning = false;
            retryTime = 0;
        }

        @Override
        public void run() {
            Loger.e(TAG, "connectThread start run");
            isRunning = true;
            // Discovery is cancelled first because a running scan slows RFCOMM connection
            // attempts.
            if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            }
            retryTime++;
            if (!connect()) {
                retryTime++;
                connect();
                retryTime = 0;
            }
            isRunning = false;
        }

        private Boolean connect() {
            Loger.e(TAG, "retryTime=" + retryTime);
            // For an unbonded device this only starts bonding. The PIN is set before and after a
            // reflective createBond call, exceptions are printed, and false is returned either way
            // without posting a state.
            if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                try {
                    Loger.e(TAG, "此设备没有配对  开始配对");
                    setBluetoothPairingPin(bluetoothDevice);//尝试自动配对
                    // 或者尝试反射配对
                    Method createBondMethod = bluetoothDevice.getClass().getMethod("createBond");
                    createBondMethod.invoke(bluetoothDevice);
                    setBluetoothPairingPin(bluetoothDevice);//尝试自动配对
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
            Loger.e(TAG, "此设备已经配对");
            try {
                socket = bluetoothDevice.createRfcommSocketToServiceRecord(MY_UUID);
                socket.connect();
            } catch (Exception e) {
                // On any connect exception the socket is closed and the field reset to null, so
                // disconnectBluetooth sees no open link.
                try {
                    if (socket != null) socket.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
                socket = null;
                // A failure in the first call (retryTime 1) posts RETRY; a failure in the second
                // call from run (retryTime 2) posts FAILED.
                if (retryTime < 2) {
                    Loger.e(TAG, "连接retry");
                    stateHandler.sendEmptyMessage(BLUETOOTH_STATE_CONNECT_RETRY);
                } else {
                    Loger.e(TAG, "连接失败");
                    stateHandler.sendEmptyMessage(BLUETOOTH_STATE_CONNECT_FAILED);
                }
                e.printStackTrace();
                return false;
            }
            Loger.e(TAG, "socket连接成功");
            try {
                Loger.e(TAG, "开始初始化:mmInStream,mmOutStream");
                // Both streams go into the static fields that write and ParseReceivedDataThread
                // read. A failure here returns false using the same RETRY or FAILED choice as a
                // failed socket connect.
                mmInStream = socket.getInputStream();
                mmOutStream = socket.getOutputStream();
            } catch (IOException e) {
                Loger.e(TAG, "初始化:mmInStream,mmOutStream 异常 return");
                if (retryTime < 2) {
                    Loger.e(TAG, "连接retry");
                    stateHandler.sendEmptyMessage(BLUETOOTH_STATE_CONNECT_RETRY);
                } else {
                    Loger.e(TAG, "连接失败");
                    stateHandler.sendEmptyMessage(BLUETOOTH_STATE_CONNECT_FAILED);
                }
                e.printStackTrace();
                return false;
            }
            Loger.e(TAG, "初始化:mmInStream,mmOutStream 成功");
            // update4BluetoothConnected runs on this ConnectThread, so its messages and timers are
            // started from here.
            MB_BluetoothManager.update4BluetoothConnected(bluetoothDevice);
            return true;
        }

        /**
         * Reflectively calls setPin with the bytes of "0000", then setPairingConfirmation(true).
         * Each failure is reported through MobclickAgent and printed; a failed setPin skips the
         * confirmation.
         */
        public void setBluetoothPairingPin(BluetoothDevice device) {
            byte[] pinBytes = "0000".getBytes();
            try {
                Loger.e(TAG, "Try to set the PIN");
                Method m = device.getClass().getMethod("setPin", byte[].class);
                m.invoke(device, pinBytes);
                Loger.e(TAG, "Success to add the PIN.");
                try {
                    device.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(device, true);
                    Loger.e(TAG, "Success to setPairingConfirmation.");
                } catch (Exception e) {
                    MobclickAgent.reportError(mContext, e);
                    e.printStackTrace();
                }
            } catch (Exception e) {
                MobclickAgent.reportError(mContext, e);
                e.printStackTrace();
            }

        } //尝试输入pin值
    }

    //解析协议数据
    private class ParseReceivedDataThread extends Thread {
        /**
         * Reads into a 1024-byte buffer and appends each byte to mRx until a 0x0a byte closes a
         * frame, so several frames in one read are handled in turn. Frames shorter than 4 bytes
         * are discarded. So are the exact four-byte frame ff 55 0d 0a and frames not starting with
         * ff 55 or not ending with 0d 0a. The rest are dispatched on msg[2].
         */
        private List<Byte> mRx      = new ArrayList<Byte>();
        /**
         * Set true by update4BluetoothConnected before start. Set false by
         * update4BluetoothDisconnected or on a read error; the loop checks it once per pass.
         */
        public  Boolean    isRunning = false;

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            Loger.e(TAG, "ParseReceivedDataThread start run");
            while (isRunning) {
                Loger.e(TAG, "ParseReceivedDataThread running");
                // While no input stream is set, the loop keeps cycling without reading.
                if (mmInStream == null) {//创建的数据流 为null
                } else {//创建的数据流不为null
                    try {
                        // read blocks until data arrives or the stream fails. An IOException,
                        // including one caused by the socket being closed, ends the thread through
                        // the catch below.
                        int bytes = mmInStream.read(buffer);//将数据流读入缓冲区
                        if (bytes > 0) {//缓冲区中读入的数据长度大于0

                            for (int i = 0; i < bytes; i++) {
                                Byte c = buffer[i];
                                mRx.add(c);
                                if (c == 0x0a) {//接收到0x0a就一定是一帧数据的结束
                                    int msg[];
                                    int len4Msg = mRx.size();
                                    msg = new int[len4Msg];
                                    Loger.e(TAG, "============");
                                    // Values copied from Byte keep their sign, so bytes above 0x7f
                                    // become negative ints. Every comparison that needs the
                                    // unsigned value masks with 0xff.
                                    Byte[] rxbtyes = mRx.toArray(new Byte[mRx.size()]);
                                    for (int j = 0; j < rxbtyes.length; j++) {
                                        msg[j] = rxbtyes[j];
                                        Loger.e(TAG,j+":"+(msg[j]&0xff));
                                    }
                                    if (len4Msg < 4) {//一帧数据的长度最小得有4
                                        Loger.e(TAG, "数据长度小于4 break");
                                        mRx.clear();
                                        continue;
                                    }
                                    //最简单的一条数据判断
                                    if (len4Msg == 4 && (msg[0]&0xff) == 0xff
                                            && (msg[1]&0xff) == 0x55
                                            && (msg[2]&0xff) == 0x0d
                                            && (msg[3]&0xff) == 0x0a) {
                                        Loger.e(TAG, "是OK码 break");
                                        mRx.clear();
                                        continue;
                                    }
                                    // Only the two header bytes are masked. The trailer bytes are
                                    // compared directly, which works because 0x0d and 0x0a are
                                    // positive as signed bytes.
                                    if ((msg[0]&0xff) != 0xff
                                            || (msg[1]&0xff) != 0x55
                                            || (msg[len4Msg - 2]) != 0x0d
                                            || (msg[len4Msg - 1]) != 0x0a) {
                                        Loger.e(TAG, "检验头尾，无效 break");
                                        mRx.clear();
                                        continue;
                                    }
									// A version reply gives its length in msg[4] and its
									// characters from msg[5]. The j + 5 < len4Msg bound stops at
									// the frame end even if msg[4] is larger; for example, msg[4]
									// = 3 reads msg[5] to msg[7]. An empty result leaves
									// firmwareVersionStr null and the query timer running.
									if ((msg[2]&0xff) == MbotDataUtils.VERSION_INDEX ){//是查询版本号的返回结果
                                        int len=msg[4];//获取版本号的长度
										String hexStr = "";

                                         for(int j=0;j<len && j+5<len4Msg;j++){//合成字符串
                                            hexStr += String.format("%c",msg[j+5]);
                                          }
										  Loger.e(TAG, "version:"+hexStr);

                                        if(hexStr != null && hexStr.length() > 0){
                                        firmwareVersionStr=hexStr;
                                        stopTimer4QueryFirmware();
										}
										mRx.clear();
										continue;
                                    }
                                   else if ((msg[2]&0xff) == MbotDataUtils.INDEX_CMD_ULTRASOINIC) {//超声波数
                                        Loger.e(TAG, "超声波");
                                         float distance = 0;
                                        // With at least 7 ints, the distance drives the wheels.
                                        // Above 10 gives (-205, 205), above 0 up to 10 gives
                                        // (-145, -145), and 0 or below gives (-205, 205) again.
                                        // That last case covers an unknown encoding, or a type-2
                                        // frame of exactly 7 ints, since both leave distance at 0.
                                        if (msg.length >= 7) {
                                            	 // msg[3] selects the encoding. 2 means a
                                            	 // little-endian float in msg[4..7], 1 one unsigned
                                            	 // byte in msg[4], and 3 an unsigned little-endian
                                            	 // 16-bit value in msg[4..5]. Example: type 3 with
                                            	 // msg[4] = 0x2c and msg[5] = 0x01 gives 44 + 256 =
                                            	 // 300.
                                            	 if(msg[3]==2){
											          if (msg.length > 7) {
 											                int tint = (msg[4]&0xff) + ((msg[5] &0xff)<< 8) + ((msg[6]&0xff) << 16) + ((msg[7]&0xff) << 24);
 											                distance = Float.intBitsToFloat(tint);

										               }
	                                            	}
													else if(msg[3]==1){
														distance = msg[4]&0xff;
													}
													else if(msg[3]==3 ){
                                                        distance = (msg[4]&0xff) + ((msg[5]&0xff) << 8);
                                                    }
                                            // distance 就是距离值
											if (distance > 10) {
                                                Loger.e(TAG, "直行:测距结果 distance=" + distance);
                                                setSpeed2BothWheel(-205, 205);
                                            } else if (distance > 0) {
                                                Loger.e(TAG, "拐弯:测距结果 distance=" + distance);
                                                setSpeed2BothWheel(-145, -145);
                                            } else if (distance <= 0) {
                                                Loger.e(TAG, "直行:测距结果 distance=" + distance);
                                                setSpeed2BothWheel(-205, 205);
                                            }
                                        }
                                        mRx.clear();
                                        continue;
                                    }
								   else if ((msg[2]&0xff) == MbotDataUtils.INDEX_CMD_CRUISE) {//巡线模式
                                        Loger.e(TAG, "巡线");
                                        if (msg.length >= 9) {
                                            // Adds the unsigned msg[6] and msg[7]. A sum of 0
                                            // resets both counters and calls forward(). 0x40
                                            // counts a right step and turns right a little, and
                                            // 0xbf counts a left step and turns left a little.
                                            // 0x80 backs up when the counters are equal; otherwise
                                            // it turns hard toward the side with more steps,
                                            // lowering that counter if it is above 1. Example:
                                            // counts 3 and 1 with 0x80 give flag4Left = 2 and
                                            // turnLeftExtreme().
                                            int sum = (msg[6]&0xff) + (msg[7]&0xff);
                                            if (sum == 0) {
                                                Loger.e(TAG, "直行");
                                                flag4Left = 0;
                                                flag4Right = 0;
                                                forward();
                                            } else if (sum == 0x40) {
                                                Loger.e(TAG, "右拐");
                                                flag4Right++;
                                                turnRightLittle();
                                            } else if (sum == 0x80) {
                                                Loger.e(TAG, "后退");
                                                if (flag4Left == flag4Right) {
                                                    backForward();
                                                } else if (flag4Left > flag4Right) {
                                                    if (flag4Left > 1) {
                                                        flag4Left--;
                                                    }
                                                    turnLeftExtreme();
                                                } else {
                                                    if (flag4Right > 1) {
                                                        flag4Right--;
                                                    }
                                                    turnRightExtreme();
                                                }
                                            } else if (sum == 0xbf) {
                                                Loger.e(TAG, "左拐");
                                                flag4Left++;
                                                turnLeftLittle();
                                            } else {
                                                Loger.e(TAG, "未知");
                                            }

                                        }
                                        mRx.clear();
                                        continue;
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
						//蓝牙断开异常
                        MobclickAgent.reportError(mContext, e);
                        // Stops the loop and drops partial frame bytes before disconnectBluetooth.
                        // When the closes succeed, that call goes through
                        // update4BluetoothDisconnected and nulls parseReceivedDataThread, so the
                        // next connection starts a new reader.
                        Loger.e(TAG, "disconnected");
                        isRunning = false;
                        mRx.clear();
                        disconnectBluetooth();
                        break;
                    }
                }
            }
        }
    }

    //巡线
    private static int     flag4Left  = 0;
    /**
     * flag4Left and flag4Right count the little left and right turns since the last sum-0 reading.
     * Being static, they carry over between connections and mode switches.
     */
    private static int     flag4Right = 0;
    /**
     * The little turns keep forward()'s sign pairing with the left value negated, and slow one
     * side to 60 against 90.
     */
    private void turnLeftLittle() {
        setSpeed2BothWheel(-60, 90);
    }

    private void turnRightLittle() {
        setSpeed2BothWheel(-90, 60);
    }

    /**
     * Both wheels get the same signed value: 90 - 20 = 70 here, and -90 + 20 = -70 in
     * turnRightExtreme.
     */
    private void turnLeftExtreme() {
        setSpeed2BothWheel(Base_speed - 20, Base_speed - 20);
    }

    private void turnRightExtreme() {
        setSpeed2BothWheel(-Base_speed + 20, -Base_speed + 20);
    }

    private void forward() {
        setSpeed2BothWheel(-90, 90);
    }

    /**
     * Reverses both signs of forward(): left 90, right -90.
     */
    private void backForward() {
        setSpeed2BothWheel(Base_speed, -Base_speed);
    }

    /**
     * Returns the live list the receiver appends to, not a copy.
     */
    public static ArrayList<MbotBean> getMbotBeanList() {
    	return mbotBeanList;
    }

    public static BluetoothDevice getConnectedBluetoothDevice(){
        return connectedBluetoothDevice;
    }

    /**
     * Adds the package version name ("null" if absent) and code, then the SDK string, model and
     * release, and reports the map's text. LinkedHashMap keeps insertion order in that text.
     */
    public void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm      = ctx.getPackageManager();
            PackageInfo    pi      = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                exceptionMap.put("versionName", versionName);
                exceptionMap.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            MobclickAgent.reportError(mContext, e);
            e.printStackTrace();
        }
        String sdk = Build.VERSION.SDK;
        String model = Build.MODEL;
        String release = Build.VERSION.RELEASE;
        exceptionMap.put("sdk", sdk);
        exceptionMap.put("model", model);
        exceptionMap.put("release", release);
		Loger.e(TAG, "友盟reportError:"+exceptionMap);
		MobclickAgent.reportError(mContext, exceptionMap.toString());
		
        // Build's fields are static, so the argument given to get is ignored. Each field's name
        // and string value are added; an access failure on one field is reported and the loop
        // moves on.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                exceptionMap.put(field.getName(), field.get("").toString());
            } catch (IllegalArgumentException e) {
                MobclickAgent.reportError(mContext, e);
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                MobclickAgent.reportError(mContext, e);
                e.printStackTrace();
            }
        }
    }


    /**
     * Must be set before discovery, connecting or any mode setter runs, since they all post to
     * stateHandler without a null check. The receiver also posts to it on each handled broadcast.
     */
    public static void setStateHandler(Handler stateHandler) {
        MB_BluetoothManager.stateHandler = stateHandler;
    }

    /**
     * Counts consecutive failed startDiscovery attempts within one call; reset on success or when
     * the call gives up.
     */
    private static int     discoveryTimes = 0;

    public static void setConnectedBluetoothDevice(BluetoothDevice connectedBluetoothDevice) {
        MB_BluetoothManager.connectedBluetoothDevice = connectedBluetoothDevice;
    }
    private static Timer timer4QueryFirmware=null;//定时查询固件版本
    /**
     * Clears firmwareVersionStr and, if no query timer exists, schedules getFirmwareVersion after
     * 500 ms and then every 2000 ms. A version reply or update4BluetoothDisconnected stops it. The
     * null check keeps repeated calls from stacking timers.
     */
    private static void startTimer4QueryFirmware() {//开启定时查询固件版本
		Loger.e(TAG, "startTimer4QueryFirmware");
		firmwareVersionStr=null;
         if (timer4QueryFirmware == null) {
            timer4QueryFirmware = new Timer();
            timer4QueryFirmware.schedule(new TimerTask() {
                @Override
                public void run() {
		      		 getFirmwareVersion();
                }
            }, 500, 2000);
        }
		
    }

    private static void stopTimer4QueryFirmware() {//关闭定时查询固件版本
		Loger.e(TAG, "stopTimer4QueryFirmware");
		if (timer4QueryFirmware != null) {
            timer4QueryFirmware.cancel();
            timer4QueryFirmware = null;
        }
    }
	 
	 
    /**
     * Runs on whichever thread called disconnectBluetooth. It clears the device, switches to
     * disconnected mode (which cancels the mode timers), drops the version and stops the query
     * timer. It then tells the reader thread to stop and interrupts it, and posts
     * CONNECT_DISCONNED last.
     */
    private static void update4BluetoothDisconnected() {//蓝牙断开时处理
		Loger.e(TAG, "update4BluetoothDisconnected");
        setConnectedBluetoothDevice(null);
        setMode2Disconnected();
        firmwareVersionStr=null;
        stopTimer4QueryFirmware();
		if (parseReceivedDataThread != null) {//解析读来的数据的线程
		Loger.e(TAG, "关闭 parseReceivedDataThread");
            parseReceivedDataThread.isRunning = false;
            parseReceivedDataThread.interrupt();
            parseReceivedDataThread= null;
        }
        stateHandler.sendEmptyMessage(BLUETOOTH_STATE_CONNECT_DISCONNED);
	  
	 }

	 /**
	  * Runs on the ConnectThread once both streams are set. Manual mode comes first, cancelling
	  * leftover mode timers and queueing a delayed stop. Next the version timer starts, with its
	  * first query 500 ms later, and a reader thread is started if none exists so the reply can be
	  * parsed. CONNECT_SUCCEED is posted last.
	  */
	 private static void update4BluetoothConnected(BluetoothDevice bluetoothDevice) {//蓝牙连接开始时或者重新连接时的处理
		Loger.e(TAG, "update4BluetoothConnected");
        setConnectedBluetoothDevice(bluetoothDevice);
		setMode2Manual();
		firmwareVersionStr=null;//固件版本初始化
        startTimer4QueryFirmware();
		if (parseReceivedDataThread == null) {//解析读来的数据的线程
		Loger.e(TAG, "开启 parseReceivedDataThread");
            parseReceivedDataThread = instance.new ParseReceivedDataThread();
            parseReceivedDataThread.isRunning = true;
            parseReceivedDataThread.start();
        }
        stateHandler.sendEmptyMessage(BLUETOOTH_STATE_CONNECT_SUCCEED);
	  
	 }

}
