/*
 * Runs the main control screen that drives a two-wheeled Bluetooth device and keeps the on-screen
 * controls in step with the shared state held statically in MB_BluetoothManager: the current
 * control mode, the connected device and the scanned device list. Input comes from the joystick,
 * the accelerometer and the buttons, and is turned into mode changes or left/right wheel speeds
 * sent through MB_BluetoothManager. Events from the manager come back as Message codes to
 * BluetoothHandler, which shows toasts and progress dialogs and calls updateUI4ModeChanged to
 * redraw the mode icons. onCreate must run first to wire views, adapter, handler and receiver and
 * to start a scan. onResume registers the sensor listener and onPause removes it; onDestroy
 * unregisters the receiver that onCreate registered.
 */
package cc.makeblock.mbot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cc.makeblock.android.bluetooth.MB_BluetoothManager;
import cc.makeblock.android.bluetooth.MbotBean;
import cc.makeblock.android.utils.Loger;
import cc.makeblock.android.utils.ToastWithNoDuplicate;
import cc.makeblock.mbot.view.JoystickView;

import com.umeng.analytics.MobclickAgent;

/**
 * Receives five kinds of callbacks: view clicks, taps on list rows, joystick moves, rename-button
 * taps from MbotListAdapter rows, and accelerometer readings.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        JoystickView.OnLocationChangedListener, MbotListAdapter.OnItemButtonListener , SensorEventListener {
    private final static String TAG = "MainActivity";
    // button
    private ImageButton img_btn_to_info;
    /**
     * Each button's click is dispatched by its view id in onClick; setting a button's selected
     * state is how the current mode is shown.
     */
    private ImageButton img_btn_led;
    private ImageButton img_btn_buzzer;
    private ImageButton img_btn_speed_max;
    private ImageButton img_btn_search;
    /**
     * Their selected state is not set by clicks; updateUI4ModeChanged derives it from
     * MB_BluetoothManager.currentControlMode.
     */
    private ImageButton img_btn_gyro, img_btn_shake;

    /**
     * Visible only in MODE_SHAKE; its selected state chooses the spin direction in
     * onSensorChanged.
     */
    private ImageButton img_btn_direction;
    /**
     * Selected means a device is connected; set on CONNECT_SUCCEED and cleared on disconnect or
     * when Bluetooth is found off.
     */
    private ImageButton img_btn_connect_state;
    private ImageButton img_btn_mode_auto, img_btn_mode_manual, img_btn_mode_cruise;

    private Button btn_connect_dismiss;

    // imageview
    private ImageView imageView_speed;
    /**
     * Shows the countdown animation in MODE_SPEED_MAX and is hidden in the other modes.
     */
    private ImageView imageView_time_count;

    // imageview
    private ImageView imgview_bg_control;

    /**
     * Holds the activity itself, for toasts, dialogs and manager calls made from inner classes.
     */
    private Context mContext;

    /**
     * Created lazily in the first onGlobalLayout, so it is null until the first layout pass and
     * every use checks for null.
     */
    private JoystickView joystickView;

    /**
     * Screen coordinates of the joystick centre and its radius, measured from imgview_bg_control
     * in onGlobalLayout; they stay 0 until that first pass.
     */
    private float joystickViewCenterX;
    private float joystickViewCenterY;
    private float joystickViewRadius;

    private Button btn_connect_refresh;

    private RelativeLayout relativeLayout_connect;
    private RelativeLayout relativeLayout_root;

    /**
     * Spins with animRotate4Refresh between DISCOVERY_STARTED and DISCOVERY_FINISHED or
     * DISCOVERY_EXCEPTION.
     */
    private ImageView imageView_refresh;
    // 旋转动画
    private Animation animRotate4Refresh;

    /**
     * Shows MB_BluetoothManager.getMbotBeanList(); row positions index that same list in
     * onItemClick and onItemButtonClick.
     */
    private ListView listView_search;

    /**
     * Created on first use in showProgressDialog and reused after that.
     */
    private ProgressDialog progressDialog;

    /**
     * Used both by the row tap and by the handler's enable request; onActivityResult matches only
     * this code.
     */
    private static final int REQUEST_CODE_ENABLE_BT = 1;

    /**
     * Eighteen speed-gauge frames; onLocationChanged picks an index from 0 to 17 based on the
     * average wheel speed.
     */
    int[] speedResourseIds = new int[] {
            R.drawable.speed_1,
            R.drawable.speed_2,
            R.drawable.speed_3,
            R.drawable.speed_4,
            R.drawable.speed_5,
            R.drawable.speed_6,

            R.drawable.speed_7,
            R.drawable.speed_8,
            R.drawable.speed_9,
            R.drawable.speed_10,
            R.drawable.speed_11,
            R.drawable.speed_12,

            R.drawable.speed_13,
            R.drawable.speed_14,
            R.drawable.speed_15,
            R.drawable.speed_16,
            R.drawable.speed_17,
            R.drawable.speed_18,
    };

    /**
     * Accelerometer service and sensor from onCreate; onResume registers the listener and onPause
     * unregisters it.
     */
    private SensorManager manager;
    private Sensor sensor;


    /**
     * Must run after setContentView, since it looks every view up in the inflated layout and gives
     * each clickable one this activity as its listener.
     */
    private void findViews() {
        img_btn_to_info = (ImageButton)findViewById(R.id.img_btn_to_info);
        img_btn_to_info.setOnClickListener(this);

        img_btn_led = (ImageButton)findViewById(R.id.img_btn_led);
        img_btn_led.setOnClickListener(this);

        img_btn_buzzer = (ImageButton)findViewById(R.id.img_btn_buzzer);
        img_btn_buzzer.setOnClickListener(this);

        img_btn_speed_max = (ImageButton)findViewById(R.id.img_btn_speed_max);
        img_btn_speed_max.setOnClickListener(this);

        // The field is named for search, but the view is R.id.img_btn_connect; onClick handles it
        // under that id by toggling the connect panel.
        img_btn_search = (ImageButton)findViewById(R.id.img_btn_connect);
        img_btn_search.setOnClickListener(this);

        img_btn_gyro = (ImageButton)findViewById(R.id.img_btn_gyro);
        img_btn_gyro.setSelected(false);
        img_btn_gyro.setOnClickListener(this);

        img_btn_shake = (ImageButton)findViewById(R.id.img_btn_shake);
        img_btn_shake.setSelected(false);
        img_btn_shake.setOnClickListener(this);

        img_btn_direction = (ImageButton)findViewById(R.id.img_btn_direction);
        img_btn_direction.setSelected(false);
        img_btn_direction.setOnClickListener(this);
        // Hidden at start, because the default state is not MODE_SHAKE.
        img_btn_direction.setVisibility(View.INVISIBLE);

        img_btn_mode_auto = (ImageButton)findViewById(R.id.img_btn_auto);
        img_btn_mode_auto.setOnClickListener(this);

        img_btn_mode_manual = (ImageButton)findViewById(R.id.img_btn_manual);
        img_btn_mode_manual.setOnClickListener(this);

        img_btn_mode_cruise = (ImageButton)findViewById(R.id.img_btn_cruise);
        img_btn_mode_cruise.setOnClickListener(this);

        img_btn_connect_state  = (ImageButton)findViewById(R.id.img_btn_connect_state);
        img_btn_connect_state.setOnClickListener(this);

        imgview_bg_control = (ImageView)findViewById(R.id.imgview_bg_control);


        imageView_speed = (ImageView)findViewById(R.id.imageView_speed);
        imageView_time_count = (ImageView)findViewById(R.id.imageView_time_count);

        relativeLayout_connect = (RelativeLayout)findViewById(R.id.relativeLayout_connect);

        btn_connect_dismiss = (Button)findViewById(R.id.btn_connect_dismiss);
        btn_connect_dismiss.setOnClickListener(this);

        btn_connect_refresh = (Button)findViewById(R.id.btn_connect_refresh);
        btn_connect_refresh.setOnClickListener(this);

        imageView_refresh = (ImageView)findViewById(R.id.imageView_refresh);

        // The linear interpolator keeps the refresh icon spinning at a steady speed instead of
        // easing at each turn.
        animRotate4Refresh = AnimationUtils.loadAnimation(this, R.anim.rotate);
        LinearInterpolator lin = new LinearInterpolator();
        animRotate4Refresh.setInterpolator(lin);

        listView_search = (ListView)findViewById(R.id.listView_search);

        relativeLayout_root = (RelativeLayout)findViewById(R.id.relativeLayout_root);

        // The listener stays registered, so this runs on every layout pass, not only the first,
        // and keeps the joystick geometry matched to where the background image is currently
        // drawn.
        relativeLayout_root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // getLocationOnScreen fills location[0] with x and location[1] with y in
                        // screen pixels.
                        int[]location = new int[2];
                        imgview_bg_control.getLocationOnScreen(location);
                        int x = location[0];
                        int y = location[1];
                        int h2 = imgview_bg_control.getHeight();
                        int w2 = imgview_bg_control.getWidth();
                        Loger.e(TAG, "x=" + x+"  y="+y);
                        Loger.e(TAG, "h2=" + h2+"  w2="+w2);
                        // Integer division runs before the float store: for x=100 and w2=301 the
                        // centre is 100+150=250 and the radius is 150.
                        joystickViewCenterX = x + w2 / 2;
                        joystickViewCenterY = y + h2 / 2;
                        joystickViewRadius = w2 / 2;
                        Loger.e(TAG, "joystickViewCenterX="+joystickViewCenterX+" joystickViewCenterY="+joystickViewCenterY);

                        // The first pass creates the joystick; later passes only move it, so the
                        // layout never gets a second joystick.
                        if(joystickView == null)
                        {
                            // 创建遥杆
                            joystickView = new JoystickView(
                                    mContext,
                                    R.drawable.dot,
                                    joystickViewCenterX,
                                    joystickViewCenterY,
                                    joystickViewRadius);
                            joystickView.setEnabled(true);
                            joystickView
                                    .setOnLocationChangedListener(MainActivity.this);

                            // count and index are only logged; the joystick is always inserted at
                            // 0.
                            int count = relativeLayout_root.getChildCount();
                            int index = relativeLayout_root
                                    .indexOfChild(imageView_time_count);
                            Loger.e(TAG, "count="+count+" index="+index);

                            // 加在最底层
                            relativeLayout_root.addView(joystickView, 0);
                        }
                        else
                        {
                            // On later passes, such as after rotation or resize, only the stored
                            // geometry is pushed to the existing joystick.
                            joystickView.setCenterXYR(joystickViewCenterX, joystickViewCenterY, joystickViewRadius);
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);



        // mContext must be set before findViews, because the joystick created in onGlobalLayout is
        // built with it.
        mContext = this;
        MobclickAgent.updateOnlineConfig(mContext);

        //传感器
        manager = (SensorManager) getSystemService(Service.SENSOR_SERVICE);
        // Only the accelerometer is used; its readings reach onSensorChanged once onResume
        // registers the listener.
        sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // findViews has to come before the adapter lines, because they need listView_search.
        findViews();
        // The adapter is given the manager's own list rather than a copy, so notifyDataSetChanged
        // is enough to show scan results added to it.
        mbotListAdapter = new MbotListAdapter(mContext);
        mbotListAdapter.setOnItemButtonListener(this);
        mbotListAdapter.setMbotBeanList(MB_BluetoothManager.getMbotBeanList());
        listView_search.setAdapter(mbotListAdapter);
        listView_search.setOnItemClickListener(this);
        // mHandler is handed to MB_BluetoothManager before the receiver is registered and the scan
        // starts; BluetoothHandler reacts to the scan and connection codes.
        MB_BluetoothManager.setStateHandler(mHandler);
        MB_BluetoothManager.getInstance(mContext).registerReceiver();

        MB_BluetoothManager.startDiscovery();

        // Posted on mHandler, so the popup opens on the main thread two seconds after onCreate,
        // anchored to the first child of the content frame.
        mHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        showDeviceMismatchPopupWindow((Activity)mContext, ((ViewGroup) ((Activity) mContext).findViewById(android.R.id.content)).getChildAt(0));
                    }
                }
                ,2000);

    }

    /**
     * Only the Bluetooth enable request is handled, and super is not called. Any other request
     * code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_ENABLE_BT:
                // When the request to enable Bluetooth returns
                switch (resultCode)
                {
                    // After the user turns Bluetooth on, scanning starts without waiting for a
                    // refresh tap.
                    case RESULT_OK:
                        Loger.e(TAG, "RESULT_OK");

                        // 自动启动扫描
                        MB_BluetoothManager.startDiscovery();
                        break;

                    // On cancel only a log line is written; the screen stays in the disconnected
                    // state that the caller set before asking.
                    case RESULT_CANCELED:
                        // User did not enable Bluetooth or an error occurred
                        Loger.e(TAG, "RESULT_CANCELED");
                        break;
                }
        }
    }

    /**
     * MobclickAgent.onResume is paired with MobclickAgent.onPause in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Bluetooth may have been turned off while the screen was away, so the scan list, the
        // connected device, the mode and the icons are reset together.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled() == false) {
            /* 蓝牙被关闭 */
            // 清空蓝牙扫描结果
            MB_BluetoothManager.getMbotBeanList().clear();
            // 清空已连接的蓝牙
            MB_BluetoothManager.setConnectedBluetoothDevice(null);
            mbotListAdapter.notifyDataSetChanged();
            // 未连接
            img_btn_connect_state.setSelected(false);
            // 切换到等待连接模式
            MB_BluetoothManager.setMode2Disconnected();
            // 更新UI
            updateUI4ModeChanged();

        }


        //传感器
        manager.registerListener(this, sensor,
                SensorManager.SENSOR_DELAY_NORMAL);

        // Pushes the last measured geometry into the joystick again; it is skipped if no layout
        // pass has created it yet.
        if(joystickView != null) {
            joystickView.setCenterXYR(joystickViewCenterX, joystickViewCenterY, joystickViewRadius);
        }


    }

    /**
     * Selection state mirrors currentControlMode. Only MODE_SHAKE shows the direction button, and
     * only MODE_SPEED_MAX starts the countdown animation.
     */
    private void updateUI4ModeChanged() {
        // 根据模式切换模式图标选中状态
        img_btn_mode_auto.setSelected(MB_BluetoothManager.currentControlMode == MB_BluetoothManager.MODE_AUTO);
        // Since the mode is a single value, at most one of these five icons ends up selected;
        // modes without an icon here leave them all cleared.
        img_btn_mode_manual.setSelected(MB_BluetoothManager.currentControlMode == MB_BluetoothManager.MODE_MANUAL);
        img_btn_mode_cruise.setSelected(MB_BluetoothManager.currentControlMode == MB_BluetoothManager.MODE_CRUISE);
        img_btn_gyro.setSelected(MB_BluetoothManager.currentControlMode == MB_BluetoothManager.MODE_GRAVITY);
        img_btn_shake.setSelected(MB_BluetoothManager.currentControlMode == MB_BluetoothManager.MODE_SHAKE);

        if (MB_BluetoothManager.currentControlMode == MB_BluetoothManager.MODE_SHAKE)
        {
            img_btn_direction.setVisibility(View.VISIBLE);
        }
        else
        {
            img_btn_direction.setVisibility(View.INVISIBLE);
        }

        // 遥杆中心图片动画
        if(MB_BluetoothManager.currentControlMode == MB_BluetoothManager.MODE_SPEED_MAX) {
            // The frame-animation drawable is set again on each entry, so the countdown restarts
            // from its first frame every time this mode is applied.
            imageView_time_count.setVisibility(View.VISIBLE);
            imageView_time_count.setImageResource(R.drawable.ani_time_count);
            AnimationDrawable animationDrawable = (AnimationDrawable) imageView_time_count
                    .getDrawable();
            animationDrawable.start();

        }
        else
        {
            // In other modes, if the view has no drawable yet (speed-max was never shown), nothing
            // is stopped and visibility is left as it is.
            AnimationDrawable animationDrawable = (AnimationDrawable) imageView_time_count
                    .getDrawable();
            if (animationDrawable != null) {
                Loger.e(TAG, "停止计时动画");
                animationDrawable.stop();
                imageView_time_count.setVisibility(View.INVISIBLE);
            }

        }

        // Re-applies the joystick geometry after the icon changes; it is skipped while the
        // joystick has not been created.
        if (joystickView != null) {
            joystickView.setCenterXYR(joystickViewCenterX, joystickViewCenterY, joystickViewRadius);
        }

        // MODE_DISCONNECTED and MODE_SPEED_MAX show no toast.
        switch (MB_BluetoothManager.currentControlMode) {
            case MB_BluetoothManager.MODE_DISCONNECTED:
                Loger.e(TAG, "##  mode=none");
                break;
            case MB_BluetoothManager.MODE_AUTO:
                Loger.e(TAG, "##  mode=auto");
                ToastWithNoDuplicate.showToast(mContext, R.string.auto_mode, Toast.LENGTH_SHORT);
                break;
            case MB_BluetoothManager.MODE_MANUAL:
                Loger.e(TAG, "##  mode=manual");
                ToastWithNoDuplicate.showToast(mContext, R.string.manual_mode, Toast.LENGTH_SHORT);
                break;
            case MB_BluetoothManager.MODE_CRUISE:
                Loger.e(TAG, "##  mode=cruise");
                ToastWithNoDuplicate.showToast(mContext, R.string.follow_line_mode, Toast.LENGTH_SHORT);
                break;
            case MB_BluetoothManager.MODE_GRAVITY:
                Loger.e(TAG, "##  mode=gyro");
                ToastWithNoDuplicate.showToast(mContext, R.string.gravity_control,  Toast.LENGTH_LONG);
                break;
            case MB_BluetoothManager.MODE_SPEED_MAX:
                Loger.e(TAG, "##  mode=gyro");
                img_btn_direction.setVisibility(View.INVISIBLE);
                break;
            case MB_BluetoothManager.MODE_SHAKE:
                Loger.e(TAG, "##  mode=shake");
                ToastWithNoDuplicate.showToast(mContext, R.string.shake_control,  Toast.LENGTH_LONG);
                break;


        }
    }

    /**
     * Each control button first checks isBluetoothConnected, which shows a toast and blocks the
     * command when no device is connected. The mode setters do not refresh the UI here;
     * BluetoothHandler does that when a MODE_* message arrives.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.img_btn_auto:
                if( isBluetoothConnected()) MB_BluetoothManager.setMode2Auto();
                break;
            case R.id.img_btn_manual:
                if( isBluetoothConnected()) MB_BluetoothManager.setMode2Manual();
                break;
            case R.id.img_btn_cruise: // 巡航
                if( isBluetoothConnected()) MB_BluetoothManager.setMode2FollowLine();
                break;
            case R.id.img_btn_gyro:  // 重力感应控制
                if( isBluetoothConnected()) MB_BluetoothManager.setMode2Gravity();
                break;
            case R.id.img_btn_shake:  // 摇一摇控制
                if( isBluetoothConnected()) MB_BluetoothManager.setMode2Shake();
                break;
            // Only the selected state changes and nothing is sent now; onSensorChanged reads it on
            // the next shake reading to choose the spin direction.
            case R.id.img_btn_direction:  // 摇一摇控制 方向
                img_btn_direction.setSelected(!img_btn_direction.isSelected());


                break;
            case R.id.img_btn_buzzer:  // 切换下一个Buzzer频率
                if( isBluetoothConnected()) MB_BluetoothManager.setBuzzer2NextHz();
                break;

            case R.id.img_btn_to_info:
                Intent intent = new Intent(this, InfoActivity.class);
                startActivity(intent);

                break;
            // Toggles the connect panel; opening it refreshes the list, since scan results may
            // have arrived while it was hidden.
            case R.id.img_btn_connect:
                if (relativeLayout_connect.getVisibility() == View.VISIBLE) {
                    relativeLayout_connect.setVisibility(View.INVISIBLE);
                } else {
                    relativeLayout_connect.setVisibility(View.VISIBLE);
                    mbotListAdapter.notifyDataSetChanged();
                }
                break;

            case R.id.img_btn_led:
                if( isBluetoothConnected()) MB_BluetoothManager.setLed2NextRGB();
                break;
            case R.id.img_btn_speed_max:
                if( isBluetoothConnected()) MB_BluetoothManager.setMode2SpeedMax();
                break;

            // Same toggle as img_btn_connect, so both buttons open and close the same panel.
            case R.id.img_btn_connect_state:
                /* 显示配对列表 */
                if (relativeLayout_connect.getVisibility() == View.VISIBLE) {
                    relativeLayout_connect.setVisibility(View.INVISIBLE);
                } else {
                    relativeLayout_connect.setVisibility(View.VISIBLE);
                    mbotListAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.btn_connect_dismiss:
                relativeLayout_connect.setVisibility(View.INVISIBLE);
                break;
            // When Bluetooth is off, the disconnected reset runs first and the scan check below
            // still follows.
            case R.id.btn_connect_refresh:
                if (BluetoothAdapter.getDefaultAdapter().isEnabled() == false) {
                    /* 蓝牙被关闭 */
                    /* 1. 清空蓝牙列表 */
                    /* 2. 更改蓝牙状态为等待连接 */
                    /* 3. 恢复模式为无模式 */
                    MB_BluetoothManager.getMbotBeanList().clear();
                    // 清空已连接的蓝牙
                    MB_BluetoothManager.setConnectedBluetoothDevice(null);
                    mbotListAdapter.notifyDataSetChanged();
                    // 未连接
                    img_btn_connect_state.setSelected(false);
                    // 切换到等待连接模式
                    MB_BluetoothManager.setMode2Disconnected();
                    // 更新UI
                    updateUI4ModeChanged();
                }

                // A refresh while a scan is running only shows a toast, so the list is not cleared
                // halfway through a scan.
                if (MB_BluetoothManager.isDiscovering()) {
                    ToastWithNoDuplicate.showToast(mContext, R.string.wait_for_searching,
                            Toast.LENGTH_SHORT);
                } else {
                /* 清空蓝牙列表 */
                    MB_BluetoothManager.getMbotBeanList().clear();
                    // The list is cleared, but the connected device is put back with its saved
                    // alias so it stays visible and can be tapped to disconnect. For example, with
                    // device A connected and B, C found, the list becomes just A before the new
                    // scan.
                    if (MB_BluetoothManager.getConnectedBluetoothDevice() != null) {
                        String alias = MB_BluetoothManager.getAlias4Mbot(
                                mContext, MB_BluetoothManager
                                        .getConnectedBluetoothDevice().getAddress());
                        MbotBean bean = new MbotBean(
                                MB_BluetoothManager
                                        .getConnectedBluetoothDevice(), alias);
                        MB_BluetoothManager.getMbotBeanList().add(bean);
                    }
                    mbotListAdapter.notifyDataSetChanged();
                /* 开始扫描 */
                    MB_BluetoothManager.startDiscovery();
                }
                break;




            default:
                break;
        }
    }

    /**
     * position indexes MB_BluetoothManager.getMbotBeanList(), the list the adapter shows. With
     * Bluetooth off, the state is reset and the user is asked to enable it; onActivityResult then
     * restarts the scan.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {


        if (BluetoothAdapter.getDefaultAdapter().isEnabled() == false) {
            /* 蓝牙被关闭 */
            // 清空蓝牙扫描结果
            MB_BluetoothManager.getMbotBeanList().clear();
            // 清空已连接的蓝牙
            MB_BluetoothManager.setConnectedBluetoothDevice(null);
            mbotListAdapter.notifyDataSetChanged();
            // 未连接
            img_btn_connect_state.setSelected(false);
            // 切换到等待连接模式
            MB_BluetoothManager.setMode2Disconnected();
            // 更新UI
            updateUI4ModeChanged();

            // request user allow open bluetooth
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BT);

        }
        else
        {
            /**
             * case1：未连接蓝牙，直接请求连接
             * case2：已连接蓝牙
             *  case2-1：点击的是当前已连接的蓝牙：断开连接确认dialog
             *  case2-2：点击的是其他蓝牙：提示“请先断开当前连接”
             */
            MbotBean bean = MB_BluetoothManager.getMbotBeanList().get(position);
            if(MB_BluetoothManager.getConnectedBluetoothDevice() != null) {
                // Addresses are compared ignoring case, so the same device matches whatever letter
                // case each address string uses.
                if(bean.getBluetoothDevice().getAddress().equalsIgnoreCase(MB_BluetoothManager.getConnectedBluetoothDevice().getAddress())) {
                    /* disconnect */
                    // 已连接：断开连接确认窗口
                    Loger.e(TAG, "case1：connected");
                    showDisconnectConfirmDialog();
                }
                else
                {
                    // 已连接其他蓝牙：提示“请先断开当前连接”
                    ToastWithNoDuplicate.showToast(mContext, R.string.disconnect_current_connection,  Toast.LENGTH_SHORT);
                }
            }
            else
            {
                // 未连接：请求连接
                Loger.e(TAG, "case1：disconnected");
                // Connection progress is reported back through BluetoothHandler (CONNECT_STARTED,
                // RETRY, FAILED or SUCCEED).
                MB_BluetoothManager.startConnect(bean.getBluetoothDevice());
            }
        }
    }


    /**
     * Only logs; no state is released at stop.
     */
    @Override
    protected void onStop() {
        Loger.e(TAG, "## onStop");
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // onResume registers the sensor listener again.
        manager.unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        Loger.e(TAG, "## onDestroy");

        // Unregisters the receiver that onCreate registered; this must happen before
        // super.onDestroy while mContext is still the live activity.
        MB_BluetoothManager.getInstance(mContext).unregisterReceiver();
        super.onDestroy();
    }


    /**
     * 遥杆 value回调
     * 进行速度控制 电机正转的速度范围是0~255,电机反转的速度范围是-255~0
     */
    @Override
    public void onLocationChanged(double percentage, double angle, int quadrant,int actionType) {
        // Only a real touch-down switches to manual mode. onSensorChanged passes -1, which matches
        // no MotionEvent action, so gyro-driven calls stay in MODE_GRAVITY. While disconnected, each
        // touch-down also shows the "connect first" toast, and the speed below is still sent.
        if(actionType == MotionEvent.ACTION_DOWN)
        {
            // 手指点到遥杆时自动切换到手动控制模式
            if( isBluetoothConnected() && MB_BluetoothManager.currentControlMode != MB_BluetoothManager.MODE_MANUAL) {
                // updateUI4ModeChanged is called right away, so the manual icon is selected during
                // the same touch instead of waiting for a handler message.
                MB_BluetoothManager.setMode2Manual();
                updateUI4ModeChanged();
            }
        }


        // Positive speed drives a wheel forward and negative drives it backward; the right wheel's
        // sign is the opposite of the left's for straight travel.
        int speed4Left = 0;
        int speed4Right = 0;
        int SPEED_MAX = 255;
        // percentage runs from 0 to 1, so speed runs from 0 to 255; for example 0.5 gives
        // (int)127.5 = 127.
        int speed = (int) (SPEED_MAX * percentage);
        // Each degree away from the quadrant's reference axis takes 2 off the slower wheel's
        // magnitude.
        int multiple = 2;

        switch (quadrant) {
            // Quadrant 0 is sent for an untouched joystick and when a tilt axis reads exactly
            // zero; both wheels stop.
            case 0:
                speed4Left = 0;
                speed4Right = 0;
                break;
            // For speed 127 at angle 60: left=127, right=-(127-(90-60)*2)=-(127-60)=-67, so the
            // right wheel turns slower and the device curves.
            case 1:
                speed4Left = speed;
                speed4Right = (int) (-(speed - (90 - angle) * multiple)); // 正方向
                break;
            // For speed 127 at angle 120: left=127-(120-90)*2=67, right=-127.
            case 2:
                speed4Left = (int) (speed - (angle - 90) * multiple);
                speed4Right = -speed;
                break;
            // Mirrors quadrant 1 with the other wheel at full speed, measured from 270 degrees;
            // the outer sign flips the left wheel's direction.
            case 3:
                speed4Left = (int) (-(speed - (270 - angle) * multiple));
                speed4Right = speed;

                break;
            // Measured from 270 degrees like quadrant 3: at angle 300 with speed 127, left=-127
            // and right=127-60=67.
            case 4:
                speed4Left = -speed;
                speed4Right = (int) (speed - (angle - 270) * multiple); // 负方向
                break;
        }

        // 更新速度图标
        int speedAverage = (Math.abs(speed4Left) + Math.abs(speed4Right)) / 2;
        // The scale runs to 19 while the array holds 18 frames. Average 97 gives 97*19/255 = 7
        // (speed_8); average 255 gives 19, which the clamp below reduces to 17.
        int imageImdex = speedAverage * 19 / SPEED_MAX;
        if (imageImdex >= speedResourseIds.length) {
            imageImdex = speedResourseIds.length - 1;
        }
        // The gauge updates on every call, including the sensor-driven ones, whether or not a
        // device is connected.
        imageView_speed.setImageResource(speedResourseIds[imageImdex]);

        // The speeds are sent on every call, even when no device is connected.
        MB_BluetoothManager.setSpeed2BothWheel(speed4Left, speed4Right);
    }

    /**
     * Both are created on the first showDeviceMismatchPopupWindow call and reused after that;
     * finish dismisses the window if it is showing.
     */
    private volatile View makeblockAppPopupView;// 弹出窗口视图
    private volatile PopupWindow makeblockAppPopupWindow;// 弹出窗口

    /**
     * Opens a rename dialog for the row at position. The button that renames is the one labelled
     * alert_confirm, set as the negative button; the alert_cancel button just closes the dialog.
     */
    @Override
    public void onItemButtonClick(final int position, final Object data) {
        // The EditText is the dialog body; it is captured by the listener below, which reads it
        // when the button is pressed.
        final EditText inputServer = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_rename_title)
                .setIcon(android.R.drawable.ic_dialog_info).setView(inputServer)
                .setPositiveButton(R.string.alert_cancel, null);
        builder.setNegativeButton(R.string.alert_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty name only shows a toast, so the bean and the stored alias keep
                        // their old values.
                        String newName = inputServer.getText().toString();
                        if (TextUtils.isEmpty(newName)) {
                            ToastWithNoDuplicate.showToast(mContext,
                                    R.string.rename_can_not_null,
                                    Toast.LENGTH_SHORT);
                        } else {
                            ToastWithNoDuplicate.showToast(mContext,
                                    R.string.rename_success,
                                    Toast.LENGTH_SHORT);

                            Loger.e(TAG, "newName=" + newName);
                            // position is looked up in the current list when the button is
                            // pressed, not when the dialog opened.
                            MbotBean bean = MB_BluetoothManager
                                    .getMbotBeanList().get(position);
                            // The alias is set on the bean for the visible row and also saved by
                            // address; the refresh path reads it back with getAlias4Mbot.
                            bean.setAlias(newName);
                            mbotListAdapter.notifyDataSetChanged();

                            MB_BluetoothManager.setAlias4Mbot(mContext, bean
                                    .getBluetoothDevice().getAddress(), newName);
                        }
                    }

                });
        builder.show();

        // Called right after show() returns, without waiting for the dialog to close; it
        // re-applies the stored joystick geometry.
        if (joystickView != null) {
            joystickView.setCenterXYR(joystickViewCenterX, joystickViewCenterY, joystickViewRadius);
        }

    }

    /**
     * Accuracy changes are ignored; only readings in onSensorChanged matter.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     *
     * 重力和摇一摇 value回调
     * 进行速度控制 电机正转的速度范围是0~255,电机反转的速度范围是-255~0
     * @param event
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // In gravity mode, the tilt is turned into the same percentage, angle and quadrant a
        // joystick touch would give, and fed through onLocationChanged.
        if(MB_BluetoothManager.currentControlMode == MB_BluetoothManager.MODE_GRAVITY)
        {
            // The axes are swapped: device axis 1 becomes x and axis 0 becomes y.
            float x = event.values[1];
            float y = event.values[0];
            Loger.e(TAG, "onSensorChanged x=" + x+" y="+y);
            // 判断象限
            int quadrant = 0;
            // 计算倾斜比例
            double percentage = 0;
            // A tilt of 7 m/s² or more along the two axes counts as full deflection. For x=3.5 and
            // y=3.5, sqrt(24.5)=4.95 gives percentage 0.707.
            double maxValue = 7;
            Loger.e(TAG, "重力操控 更新UI");
            percentage = Math
                    .sqrt(x * x + y * y) / maxValue;

            if (percentage > 1) {
                percentage = 1;
            }
            // atan returns -90 to 90 degrees; each quadrant branch below shifts it into that
            // quadrant's range of 0 to 360.
            double angle = Math.atan(y / x) * 180 / Math.PI;
            // x=3.5, y=3.5 gives angle 45 in quadrant 1, and onLocationChanged then sends
            // left=180, right=-(180-90)=-90.
            if (x > 0 && y > 0) {
                quadrant = 1;
            }

            if (x < 0 && y > 0) {
                quadrant = 2;
                angle = 180 + Math.atan(y / x) * 180 / Math.PI;
            }
            if (x < 0 && y < 0) {
                quadrant = 3;
                angle = 180 + Math.atan(y / x) * 180 / Math.PI;
            }

            if (x > 0 && y < 0) {
                quadrant = 4;
                angle = 360 + Math.atan(y / x) * 180 / Math.PI;
            }

            Loger.e(TAG, "percentage=" + percentage);
            // -1 matches no MotionEvent action, so a tilt never switches the mode to manual.
            onLocationChanged(percentage, angle, quadrant, -1);
            // Moves the joystick dot to show the tilt.
            if(joystickView != null) {
                joystickView.setLocation(percentage, angle, quadrant);
            }
        }
        // In shake mode the overall shake strength sets a speed with opposite signs on the two
        // wheels, so the device spins in place.
        if(MB_BluetoothManager.currentControlMode == MB_BluetoothManager.MODE_SHAKE)
        {
            // The total of all three axes is divided by 50. At rest gravity alone gives about
            // 9.8/50 = 0.196, under the 0.3 floor, so the wheels stay stopped; a reading of 25
            // gives p=0.5, which is 127 and -127.
            float p = FloatMath.sqrt((event.values[0]*event.values[0] +
                    event.values[1]*event.values[1] +
                    event.values[2]*event.values[2]))
                    / 10/5;
            if(p > 1)
            {
                p = 1;
            }
            //最小速度倍率
            if(p < 0.3f)
            {
                // Anything under 0.3 (a total under 15 m/s²) stops both wheels.
                p = 0;
            }

            Loger.e(TAG, "p="+p);
            // Selected: left forward and right backward; not selected: the reverse.
            if(img_btn_direction.isSelected())
            {
                MB_BluetoothManager.setSpeed2BothWheel(
                        (int)(255 * p),
                        (int)(-255 * p));
            }
            else
            {
                MB_BluetoothManager.setSpeed2BothWheel(
                        (int)(-255 * p),
                        (int)(255 * p));
            }

        }
    }

    /**
     * Created as a field while the activity is built on the main thread, so the no-argument
     * Handler posts to the main looper and handleMessage may touch views.
     */
    BluetoothHandler mHandler = new BluetoothHandler();
    /**
     * Set in onCreate; the handler and the callbacks use it afterwards.
     */
    private MbotListAdapter mbotListAdapter;


    private class BluetoothHandler extends Handler {
        /**
         * BLUETOOTH_STATE codes and MODE codes share one switch, so all their int values must
         * differ for the switch to compile.
         */
        @Override
        public void handleMessage(Message msg) {
            // The BLUETOOTH_STATE codes are scan, pairing and connection events; the MODE codes are
            // control-mode changes that only refresh the UI.
            switch (msg.what) {
                // The refresh icon spins from here until DISCOVERY_FINISHED or DISCOVERY_EXCEPTION
                // clears it.
                case MB_BluetoothManager.BLUETOOTH_STATE_DISCOVERY_STARTED:/* 搜索开始 */
                    Loger.e(TAG, "##搜索开始");
                    imageView_refresh.startAnimation(animRotate4Refresh);
                    ToastWithNoDuplicate.showToast(mContext, R.string.search_begin, Toast.LENGTH_LONG);
                    break;
                case MB_BluetoothManager.BLUETOOTH_STATE_DISCOVERY_FINISHED:/* 搜索结束 */
                    Loger.e(TAG, "##搜索结束");
                    imageView_refresh.clearAnimation();
                    ToastWithNoDuplicate.showToast(mContext, R.string.search_finished, Toast.LENGTH_LONG);
                    break;
                // The progress dialog opened here and on BOND_BONDING is closed by CONNECT_FAILED,
                // CONNECT_SUCCEED, BOND_BONDED or BOND_CANAEL.
                case MB_BluetoothManager.BLUETOOTH_STATE_CONNECT_STARTED:/* 连接开始 */
                    Loger.e(TAG, "##连接开始");
                    showProgressDialog();
                    ToastWithNoDuplicate.showToast(mContext, R.string.connect_begin, Toast.LENGTH_LONG);
                    break;
                case MB_BluetoothManager.BLUETOOTH_STATE_CONNECT_RETRY:/* 连接retry */
                    Loger.e(TAG, "##连接retry");
                    ToastWithNoDuplicate.showToast(mContext, R.string.connect_retry, Toast.LENGTH_LONG);
                    break;
                case MB_BluetoothManager.BLUETOOTH_STATE_CONNECT_FAILED:/* 连接失败 */
                    Loger.e(TAG, "##连接失败");
                    dismissProgressDialog();
                    ToastWithNoDuplicate.showToast(mContext, R.string.connect_failed, Toast.LENGTH_LONG);
                    break;
                // After a connection the panel closes, the connected icon is selected and manual
                // mode is set.
                case MB_BluetoothManager.BLUETOOTH_STATE_CONNECT_SUCCEED:/* 连接成功 */
                    Loger.e(TAG, "##连接成功");
                    dismissProgressDialog();
                    ToastWithNoDuplicate.showToast(mContext, R.string.connect_succeed, Toast.LENGTH_LONG);

                    // 连接成功
                    relativeLayout_connect.setVisibility(View.INVISIBLE);
                    img_btn_connect_state.setSelected(true);
                    // 切换到手动模式
                    MB_BluetoothManager.setMode2Manual();
                    // 更新UI
                    updateUI4ModeChanged();

                    break;
                // The connected device list is not changed here; the disconnected mode and icons
                // are set, and the list is redrawn to pick up any change the manager made.
                case MB_BluetoothManager.BLUETOOTH_STATE_CONNECT_DISCONNED:/* 连接断开 */
                    Loger.e(TAG, "##连接断开");
                    ToastWithNoDuplicate.showToast(mContext, R.string.connect_dis, Toast.LENGTH_LONG);
                    img_btn_connect_state.setSelected(false);
                    // 切换到无模式
                    MB_BluetoothManager.setMode2Disconnected();
                    // 更新UI
                    updateUI4ModeChanged();

                    mbotListAdapter.notifyDataSetChanged();

                    break;

                // Found devices are already in the shared list, so only a redraw is needed.
                case MB_BluetoothManager.BLUETOOTH_STATE_DISCOVERY_FOUND:/* 找到蓝牙 */
                    Loger.e(TAG, "##找到蓝牙");
                    mbotListAdapter.notifyDataSetChanged();
                    break;

                case MB_BluetoothManager.BLUETOOTH_STATE_BOND_BONDING:/* 配对中 */
                    Loger.e(TAG, "##配对中..");
                    showProgressDialog();
                    ToastWithNoDuplicate.showToast(mContext, R.string.pair_begin, Toast.LENGTH_LONG);
                    break;
                case MB_BluetoothManager.BLUETOOTH_STATE_BOND_BONDED:/* 配对成功 */
                    Loger.e(TAG, "##配对成功");
                    dismissProgressDialog();
                    ToastWithNoDuplicate.showToast(mContext, R.string.pair_succeed, Toast.LENGTH_LONG);
                    break;
                case MB_BluetoothManager.BLUETOOTH_STATE_BOND_CANAEL:/* 配对取消 */
                    Loger.e(TAG, "##配对取消");
                    dismissProgressDialog();
                    ToastWithNoDuplicate.showToast(mContext, R.string.pair_cancel, Toast.LENGTH_LONG);
                    break;
                // A failed scan stops the spinner and shows an alert using the search_exception
                // string.
                case MB_BluetoothManager.BLUETOOTH_STATE_DISCOVERY_EXCEPTION:/* 搜索失败 */
                    Loger.e(TAG, "##搜索失败");
                    imageView_refresh.clearAnimation();
                    showRebotPhoneDialog();
                    break;
                // The enable result returns with REQUEST_CODE_ENABLE_BT, and onActivityResult
                // starts a scan when the user accepts.
                case MB_BluetoothManager.BLUETOOTH_REQUEST_ENABLE_BT_PERMISSION:/* 申请打开蓝牙 */
                    Loger.e(TAG, "##申请打开蓝牙");

                    Intent enableBtIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BT);

                    break;

                // Each mode code only refreshes the UI; the mode itself is read from
                // MB_BluetoothManager.currentControlMode, not from the message.
                case MB_BluetoothManager.MODE_DISCONNECTED:
                case MB_BluetoothManager.MODE_AUTO:
                case MB_BluetoothManager.MODE_MANUAL:
                case MB_BluetoothManager.MODE_CRUISE:
                case MB_BluetoothManager.MODE_GRAVITY:
                case MB_BluetoothManager.MODE_SPEED_MAX:
                case MB_BluetoothManager.MODE_SHAKE:
                    Loger.e(TAG, "##操控模式切换");
                    updateUI4ModeChanged();

                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    // 断开连接确认弹出对话框
    private void showDisconnectConfirmDialog() {
        // Only the alert_confirm button disconnects; the result arrives later as CONNECT_DISCONNED
        // in BluetoothHandler.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(
                R.string.alert_confirm_title).setPositiveButton(
                R.string.alert_confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MB_BluetoothManager.disconnectBluetooth();
                    }
                });

        builder.setNegativeButton(R.string.alert_cancel, null);
        builder.show();
    }

    // 打开进度progress
    private void showProgressDialog() {
        // The first call builds an indeterminate, cancelable dialog with the connecting text;
        // later calls show the same instance again.
        if (progressDialog == null) {
            String loadingStr = mContext.getResources().getString(
                    R.string.loading_connecting);
            progressDialog = ProgressDialog.show(this, null, loadingStr,
                    true, true);

        } else {
            progressDialog.show();
        }

    }

    // 关掉进度progress
    private void dismissProgressDialog() {
        // Safe to call before any dialog exists; it does nothing in that case.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    // 弹出框
    private void showRebotPhoneDialog() {
        // Shows only a title and an OK button; nothing is retried.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(
                R.string.search_exception);
        builder.setPositiveButton(R.string.alert_confirm, null);
        builder.show();
    }

    /**
     * Returns false when no device is connected and shows the connect-first toast as a side
     * effect, so each blocked command shows that toast.
     */
    private Boolean isBluetoothConnected(){
        Boolean result = true;
        if (MB_BluetoothManager.getConnectedBluetoothDevice() == null) {
            ToastWithNoDuplicate.showToast(mContext,
                    R.string.connect_mbot_first, Toast.LENGTH_SHORT);
            result = false;
        }
        return result;
    }

    // 首次点击返回键时间
    private long exitTime = 0;
    /**
     * Two back presses within 2000 ms exit the app. First press at t: toast. Next at t+1500: exit.
     * Next at t+2500 instead: another toast, and the window restarts.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // exitTime starts at 0, so the first press is always more than 2000 ms past it and
            // only shows the toast.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                ToastWithNoDuplicate.showToast(mContext,
                        R.string.press_again_exit_app, Toast.LENGTH_SHORT);

                exitTime = System.currentTimeMillis();
            } else {
                // finish runs before System.exit, so the popup dismissal in finish happens before
                // the process ends.
                finish();
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The view and the window are created once and reused; w and h are used only when the window
     * is first built, so later calls keep the first size.
     */
    public void showDeviceMismatchPopupWindow(Activity activity, View anchor) {
        if (makeblockAppPopupView == null)
            makeblockAppPopupView = activity.getLayoutInflater().inflate(
                    R.layout.popup_recommand_makeblock, null);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The longer screen side is used for both width and height, so the popup size does not
        // depend on orientation.
        int SCREEN_WIDTH = Math.max(dm.widthPixels, dm.heightPixels);
        int SCREEN_HEIGH = Math.min(dm.widthPixels, dm.heightPixels);
        int w = (int) (SCREEN_WIDTH * 0.8208955f);
        int h = (int) (SCREEN_WIDTH * 0.4477612f);
        // 初始化弹窗
        if (makeblockAppPopupWindow == null) {
            // focusable is true, so the popup takes focus and input while it is shown.
            makeblockAppPopupWindow = new PopupWindow(
                    makeblockAppPopupView, w, h, true);
            // 设置点击窗口外边窗口消失
            makeblockAppPopupWindow.setTouchable(true);
            // The background drawable is set together with outside-touchable, so that a touch
            // outside the popup dismisses it.
            makeblockAppPopupWindow.setOutsideTouchable(true);
            makeblockAppPopupWindow.setBackgroundDrawable(new BitmapDrawable(
                    activity.getResources(), (Bitmap) null));
        }
        // Centred on the screen; Gravity.CENTER with offsets 0,0 ignores where the anchor is and
        // uses it only for its window.
        makeblockAppPopupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    @Override
    public void finish() {
        // The popup is dismissed before finishing so that it does not outlive the activity's
        // window.
        if (makeblockAppPopupWindow != null
                && makeblockAppPopupWindow.isShowing())
            makeblockAppPopupWindow.dismiss();

        super.finish();
    }
}
