/*
 * Runs the dashboard screen for a Bluetooth LE vehicle controller: it finds and connects to the
 * device, sends passwords and settings, and draws the reported speed, gear, light, distance,
 * battery and error state. Requests come in as EventBus ConnectEvents and as button taps, and
 * every write goes through sendDataToDevice, which wraps a payload in an ESPackage for one
 * characteristic. Replies arrive as notifications on a second characteristic. notifyData parses
 * them into the shared esDeviceParameter and redraws through updateUIUseParameter, and it posts
 * connection and password outcomes back as BleStatusEvents. Button handlers change their image at
 * once and record a timestamp, and for three seconds after that, incoming frames do not overwrite
 * that control. Any disconnect returns to SearchActivity.
 */
package com.alvoria.electricscooter;

import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alvoria.BleStatusEvent;
import com.alvoria.ConnectEvent;
import com.alvoria.MyApplication;
import com.alvoria.bluetooth.ESDeviceParameter;
import com.alvoria.bluetooth.ESDeviceSetting;
import com.alvoria.bluetooth.ESPackage;
import com.alvoria.bluetooth.ESSettingDeviceParameter;
import com.alvoria.bluetooth.ESWriteDeviceParameter;
import com.alvoria.utils.ByteUtil;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * App主界面
 */
public class MainActivity extends BaseActivity {


    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Staging object for the four-byte parameter write: each control fills all four fields (status
     * byte 1, assistance, brake mode, status byte 2) before calling sendDeviceParameter, copying
     * the unchanged ones from the last reported esDeviceParameter.
     */
    public ESWriteDeviceParameter esWriteDeviceParameter;
    /**
     * Pointer rotation in degrees last applied by speedWheel; the first redraw replaces the
     * starting -40 (speed 0 gives -41).
     */
    public float speedAngle = -40f;
    /**
     * Static settings snapshot read by ConnectEvent status 5; if it is still null when that event
     * arrives, nothing is sent.
     */
    public static ESSettingDeviceParameter esSettingDeviceParameter;

    /**
     * Last password received through ConnectEvent 3 or 4, one hex digit per character; it is saved
     * to AppData only when the device replies with success.
     */
    private String password;
    /**
     * Rejected password replies on the current connection; reset to 0 in onConnectSuccess and
     * checked by sendConnectPassword.
     */
    private int passwordCount;
    private BleDevice connectedBleDevice;
    /**
     * Stamped into every outgoing package; advanced only after parameter writes and wrapped from
     * 255 back to 0.
     */
    private int sequenceNo;
    /**
     * Connect attempts since the last scan match; drives the retry limit in onConnectFail.
     */
    private int reConnectCount;
    /**
     * MAC bound earlier, captured when scanning starts; when empty, the scan accepts any device
     * whose name starts with "lsrt".
     */
    private String oldAddress;
    /**
     * Failed password writes on the current connection; reset on each successful connect.
     */
    private int reSendPassword;

    private DiscImage discImage;
    private MainElectricQuantityCanvas mainElectricQuantityCanvas;

    private DisplayMetrics metrics;
    private float scale;
    private ConstraintLayout constraintLayout;



    private ImageButton runModeButton; // 骑行模式按钮
    private ImageButton lightButton; // 车灯按钮
    private ImageButton errorButton; // 错误按钮
    private ImageView gearImageView; // 档位 图片
    static final int[] gearModeThreeImages = new int[]{R.mipmap.btn_3_1, R.mipmap.btn_3_2, R.mipmap.btn_3_3}; // 三级档位
    static final int[] gearModeFiveImages = new int[]{R.mipmap.btn_5_1, R.mipmap.btn_5_2, R.mipmap.btn_5_3, R.mipmap.btn_5_4, R.mipmap.btn_5_5}; // 五级挡位
    private TextView tripUnitTextView; // km 或 mile 单位
    private TextView odoValueTextView; // ODO 总里程
    private TextView kmPerHourTextView; // km/h 或 MPH
    private ImageView walkingImageView ; // 推车图片
    private ImageView ridingImageView; // 骑行图片
    private TextView batteryCurrentValueTextView; // 电池当前电量文字
    /**
     * Gear level chosen locally, 1..3 or 1..5 depending on gear mode; 0 means it has not yet been
     * read from the device status.
     */
    private int gearHandle;
    /**
     * These three times (from currentTimeMillis) open a three-second window in which
     * updateUIUseParameter leaves that control's image alone; at their starting value 0 the window
     * has long passed, so device state shows from the first frame.
     */
    private long gearHandleTime;
    private long lightHandleTime;
    private long zeroStartTime; // 零距离启动开始时间
    private TextView speedTextView; // 速度文字
    private TextView tripValueTextView; // 单次里程
    ObjectAnimator objectAnimator;
    private ImageView meterDiscImageView; // 码表上90度那里的图
    private ImageView pointerImageView; // 指针
    private String textExitApp ; // 再按一次退出app文字
    /**
     * True for 3.5 seconds after the first back press; a second press in that time finishes the
     * activity.
     */
    boolean exitPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        if (MyApplication.languageIsCN){
            textExitApp = getString(R.string.common_exit_app);
        }else {
            textExitApp = getString(R.string.common_exit_app_english);
        }


        // Registered before scanning starts so ConnectEvents are received; unregistered in
        // onDestroy.
        EventBus.getDefault().register(this);
        BleManager.getInstance().init(this.getApplication());
        // Library settings: one automatic reconnect 5000 ms apart, a 7000 ms connect timeout and a
        // 5000 ms timeout for each read, write or notify operation.
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 5000)
                .setConnectOverTime(7000)
                .setOperateTimeout(5000);
        // Loaded before the search screen opens, because scan start reads bindDeviceAddress from
        // it.
        AppData.getSharedInstance().load();

        ImageButton settingButton = findViewById(R.id.setting_button); // 设置按钮
        ImageButton deviceParaButton = findViewById(R.id.device_para_button); // 参数按钮
        runModeButton = findViewById(R.id.run_mode_button);
        lightButton = findViewById(R.id.light_button);
        ImageButton plusButton = findViewById(R.id.plus_button); // 档位 增速 按钮
        ImageButton minusButton = findViewById(R.id.minus_button); // 档位 降速 按钮
        errorButton = findViewById(R.id.error_button);
        gearImageView = findViewById(R.id.gear_image);
        meterDiscImageView = findViewById(R.id.meter_disc_image);
        pointerImageView = findViewById(R.id.pointer_image);
        ridingImageView = findViewById(R.id.riding_image);
        walkingImageView = findViewById(R.id.walking_image);
        kmPerHourTextView = findViewById(R.id.km_per_hour_text);
        speedTextView = findViewById(R.id.speed_text);
        TextView eccTextView = findViewById(R.id.ecc_text); // ECC
        tripValueTextView = findViewById(R.id.trip_value_text);
        tripUnitTextView = findViewById(R.id.trip_unit_text);
        odoValueTextView = findViewById(R.id.odo_value_text);
        batteryCurrentValueTextView = findViewById(R.id.battery_current_value_text);
        eccTextView.setVisibility(View.INVISIBLE);
        settingButton.setOnClickListener(new View.OnClickListener() { // 跳到设置界面
            @Override
            public void onClick(View view) {
                speedBool = false;
                Intent intent = new Intent(activity, SettingActivity.class);
                // Passes a snapshot of the latest reported state built by
                // getDeviceParameterSetting.
                intent.putExtra("modifyDeviceParameter", getDeviceParameterSetting());
                startActivity(intent);
            }
        });
        deviceParaButton.setOnClickListener(new View.OnClickListener() { // 跳到参数界面
            @Override
            public void onClick(View view) {
                speedBool = false;
                Intent intent = new Intent(activity, DeviceParameterActivity.class);
                intent.putExtra("deviceParameter", esDeviceParameter);
                startActivity(intent);
            }
        });
        runModeButton.setOnClickListener(new View.OnClickListener() { // 进入零距离启动，退出零距离启动
            @Override
            public void onClick(View view) {

                ImageButton imageButton = (ImageButton) view;
                // The button tag drives the toggle. A tag other than btn_yuandi means push mode is
                // showing, so position 2 is cleared. A null tag (first tap) or btn_yuandi sets it,
                // so the first tap always selects push mode.
                byte[] bits0 = ByteUtil.byteTobitArray((byte) esDeviceParameter.deviceStatus);
                if (imageButton.getTag() != null && !imageButton.getTag().equals(R.mipmap.btn_yuandi)) {
                    bits0[2] = 0;
                    runModeButton.setTag(R.mipmap.btn_yuandi);
                    runModeButton.setImageResource(R.mipmap.btn_yuandi);
                    walkingImageView.setVisibility(View.INVISIBLE);
                    ridingImageView.setVisibility(View.VISIBLE);
                } else {
                    bits0[2] = 1;
                    runModeButton.setTag(R.mipmap.btn_zhutui);
                    runModeButton.setImageResource(R.mipmap.btn_zhutui);
                    walkingImageView.setVisibility(View.VISIBLE);
                    ridingImageView.setVisibility(View.INVISIBLE);
                }
                // Only position 2 differs from the reported status byte. Assistance and brake mode
                // are echoed unchanged so the four-byte write does not alter them.
                esWriteDeviceParameter.deviceStatusSetting1 = ByteUtil.bitToByte(ByteUtil.bitArrayToString(bits0));
                esWriteDeviceParameter.assistanceFiringStrength = esDeviceParameter.assistanceFiringStrength;
                esWriteDeviceParameter.brakeMode = esDeviceParameter.brakeMode;
                byte[] bits1 = ByteUtil.byteTobitArray((byte) esDeviceParameter.deviceStatus2);
                // Every parameter write sets position 0 of the second status bit array and
                // otherwise repeats the reported deviceStatus2.
                bits1[0] = 1;
                esWriteDeviceParameter.deviceStatusSetting2 = ByteUtil.bitToByte(ByteUtil.bitArrayToString(bits1));
                // Starts the three-second window that stops a frame sent before the device applied
                // this change from flipping the button back.
                zeroStartTime = System.currentTimeMillis();
                sendDeviceParameter();
            }
        });
        lightButton.setOnClickListener(new View.OnClickListener() { // 车灯亮或不亮
            @Override
            public void onClick(View view) {
                ImageButton imageButton = (ImageButton) view;
                byte[] bits0 = ByteUtil.byteTobitArray((byte) esDeviceParameter.deviceStatus);
                // Same tag toggle as the run-mode button: a tag other than btn_dengg means the
                // light shows as on, so position 0 is cleared. A null tag turns it on.
                if (imageButton.getTag() != null && !imageButton.getTag().equals(R.mipmap.btn_dengg)) {
                    bits0[0] = 0;
                    lightButton.setTag(R.mipmap.btn_dengg);
                    lightButton.setImageResource(R.mipmap.btn_dengg);
                } else {
                    bits0[0] = 1;
                    lightButton.setTag(R.mipmap.btn_deng_hl);
                    lightButton.setImageResource(R.mipmap.btn_deng_hl);
                }
                esWriteDeviceParameter.deviceStatusSetting1 = ByteUtil.bitToByte(ByteUtil.bitArrayToString(bits0));
                esWriteDeviceParameter.assistanceFiringStrength = esDeviceParameter.assistanceFiringStrength;
                esWriteDeviceParameter.brakeMode = esDeviceParameter.brakeMode;
                byte[] bits1 = ByteUtil.byteTobitArray((byte) esDeviceParameter.deviceStatus2);
                bits1[0] = 1;
                esWriteDeviceParameter.deviceStatusSetting2 = ByteUtil.bitToByte(ByteUtil.bitArrayToString(bits1));
                lightHandleTime = System.currentTimeMillis();
                sendDeviceParameter();
            }
        });
        plusButton.setOnClickListener(new View.OnClickListener() { // 档位 加速 按钮 点击
            @Override
            public void onClick(View view) {
                gearUpgradeAndSend(true);
            }
        });
        minusButton.setOnClickListener(new View.OnClickListener() { // 档位 降速 按钮 点击
            @Override
            public void onClick(View view) {
                gearUpgradeAndSend(false);
            }
        });
        errorButton.setOnClickListener(new View.OnClickListener() { // 点击错误按钮
            @Override
            public void onClick(View view) {
            handleError();
            }
        });



        WindowManager windowManager = this.getWindowManager();
        metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        scale = getResources().getDisplayMetrics().density; // 获取显示密度

        constraintLayout = findViewById(R.id.constraint);
        ImageView batteryDiscImageView = findViewById(R.id.battery_disc_image);
        batteryDiscImageView.setImageResource(R.mipmap.img_cdc_0);

        // Created before the first updateUIUseParameter so the screen starts from all-zero values.
        // With sequence 0 the speed offset is 243, so (0 - 243) / 10 = -24 is clamped to 0.
        esDeviceParameter = new ESDeviceParameter();
        esWriteDeviceParameter = new ESWriteDeviceParameter();

        // Needs metrics, scale and constraintLayout assigned above, because DiscImage is built
        // from them and added to that layout.
        initElectricQuantity(); // 初始化电池电量圈圈和黄色

        updateUIUseParameter();


        // The dashboard opens the search screen right away; nothing is connected until a
        // ConnectEvent with status 1 starts a scan.
        gotoSearch(); // 去搜索蓝牙
    }

    private void gotoSearch() {
        // Drops any open link first, so the search always starts with no connection.
        BleManager.getInstance().disconnectAllDevice();
        Intent intent = new Intent(activity, SearchActivity.class);
        startActivity(intent);
    }

    /**
     * Moves the gear one step and writes it. It returns without writing or changing the image when
     * the step would pass the range for the current mode. For example, in three-gear mode at gear
     * 3, plus does nothing; at gear 2, minus goes to 1 and sends.
     */
    private void gearUpgradeAndSend(boolean isUpgrade) {
        byte[] bits0 = ByteUtil.byteTobitArray((byte) esDeviceParameter.deviceStatus);
        // Seeded from the device status once, while still 0; after that the local counter is used
        // until ConnectEvent 5 resets it to 1.
        if (gearHandle == 0) {
            gearHandle = ByteUtil.bitArrayToInt(bits0, new byte[4], 4);
        }

        int gearMode; // 档位
        byte[] bits2 = ByteUtil.byteTobitArray((byte) esDeviceParameter.deviceStatus2);
        // Gear mode is read from the second status byte the same way the gear is read from the
        // first. A value of 5 allows five gears, and any other value allows three.
        gearMode = ByteUtil.bitArrayToInt(bits2, new byte[4], 4);

        if (gearMode == 5) {
            if (isUpgrade) {
                if (gearHandle >= 5) return;
                gearHandle += 1;
            } else {
                if (gearHandle <= 1) return;
                gearHandle -= 1;
            }
            gearImageView.setImageResource(gearModeFiveImages[gearHandle - 1]);
        } else {
            if (isUpgrade) {
                if (gearHandle >= 3) return;
                gearHandle += 1;
            } else {
                if (gearHandle <= 1) return;
                gearHandle -= 1;
            }
            gearImageView.setImageResource(gearModeThreeImages[gearHandle - 1]);
        }
        // Positions 4 onward of the status bit array hold the gear, so they are replaced by the
        // same positions of the new gear's bit array, leaving light, unit, run mode and cruise in
        // positions 0–3 as reported.
        byte[] handleBits = ByteUtil.byteTobitArray((byte) gearHandle);
        for (int i = 4; i < handleBits.length; i++) {
            bits0[i] = handleBits[i];
        }
        esWriteDeviceParameter.deviceStatusSetting1 = ByteUtil.bitToByte(ByteUtil.bitArrayToString(bits0));
        esWriteDeviceParameter.assistanceFiringStrength = esDeviceParameter.assistanceFiringStrength;
        esWriteDeviceParameter.brakeMode = esDeviceParameter.brakeMode;
        bits2[0] = 1;
        esWriteDeviceParameter.deviceStatusSetting2 = ByteUtil.bitToByte(ByteUtil.bitArrayToString(bits2));
        // Keeps the gear image on the local value for three seconds, even if frames still report
        // the old gear.
        gearHandleTime = System.currentTimeMillis();
        sendDeviceParameter();
    }

    private void initScanConfig() {
        // A scan stops after 30 seconds if no device matches; onScanFinished then only logs the
        // count.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setAutoConnect(false)      // 连接时的autoConnect参数
                .setScanTimeOut(30000)             // 扫描超时时间
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void startScanEvent(ConnectEvent event) {
        switch (event.getStatus()) {
            case 1: { // 开始扫描
                // Read at scan start so a device bound by an earlier successful password is
                // reconnected by MAC.
                oldAddress = AppData.getSharedInstance().bindDeviceAddress;
                scanDevice();
                break;
            }
            case 2: { // 断开连接
                if (connectedBleDevice != null) {
                    BleManager.getInstance().disconnect(connectedBleDevice);
                }
                break;
            }
            case 3: { // 发送连接密码
                password = event.getContent();
                sendConnectPassword();
                break;
            }
            case 4: { // 发送修改密码
                password = event.getContent();
                sendModifyPassword();
                break;
            }
            case 5: { // 发送设置参数
                if (esSettingDeviceParameter == null) {
                    Log.d(TAG, "esSettingDeviceParameter is null");
                    return;
                }
                // Settings overwrite positions 1–3 of the reported status byte (unit, zero-start,
                // cruise). Position 0 (light) and the gear positions keep their reported values
                // unless the gear mode changes.
                byte[] bits0 = ByteUtil.byteTobitArray((byte) esDeviceParameter.deviceStatus);
                bits0[1] = (byte) esSettingDeviceParameter.liChengUnit;
                bits0[2] = (byte) esSettingDeviceParameter.lingQiDong;
                bits0[3] = (byte) esSettingDeviceParameter.xuhang;
                byte[] bits2 = ByteUtil.byteTobitArray((byte) esDeviceParameter.deviceStatus2);
                int gearMode = ByteUtil.bitArrayToInt(bits2, new byte[4], 4);
                // Changing between three- and five-gear mode resets the gear to 1 both locally and
                // in the outgoing byte, so a gear above 3 never carries into three-gear mode.
                if (gearMode != esSettingDeviceParameter.gearMode) {
                    gearHandle = 1;
                    byte[] handleBits = ByteUtil.byteTobitArray((byte) 1);
                    for (int i = 4; i < bits0.length; i++) {

                        bits0[i] = handleBits[i];
                    }
                }

                esWriteDeviceParameter.deviceStatusSetting1 = ByteUtil.bitToByte(ByteUtil.bitArrayToString(bits0));
                esWriteDeviceParameter.assistanceFiringStrength = esSettingDeviceParameter.assistanceFiringStrength;
                esWriteDeviceParameter.brakeMode = esSettingDeviceParameter.brakeMode;

                // The new gear mode goes into positions 4 onward of the second status bit array,
                // where it is read from in gearUpgradeAndSend.
                byte[] bits3 = ByteUtil.byteTobitArray((byte) esSettingDeviceParameter.gearMode);
                for (int i = 4; i < bits2.length; i++) {
                    bits2[i] = bits3[i];
                }

                bits2[0] = 1;
                // Position 1 carries the reset flag from settings; position 0 is set as on every
                // write.
                bits2[1] = (byte) esSettingDeviceParameter.reset;
                esWriteDeviceParameter.deviceStatusSetting2 = ByteUtil.bitToByte(ByteUtil.bitArrayToString(bits2));
                sendDeviceParameter();
                break;
            }
        }
    }


    private void scanDevice() {
        Log.d(TAG, "scanDevice");
        initScanConfig();
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                Log.d(TAG, "scanning->" + bleDevice.getName() + "," + bleDevice.getMac());
                // With no bound address, the first device whose name starts with "lsrt" is taken.
                // Otherwise only an exact MAC match, ignoring case, is taken, and other devices
                // are passed over.
                if (TextUtils.isEmpty(oldAddress)) {
                    if (bleDevice.getName() != null && bleDevice.getName().startsWith("lsrt")) {
                        reConnectCount = 0;
                        // Scanning is cancelled before connecting, so a later match in the same
                        // scan cannot start a second connect.
                        BleManager.getInstance().cancelScan();
                        connect(bleDevice);
                    }
                } else {
                    if (bleDevice.getMac().equalsIgnoreCase(oldAddress)) {
                        BleManager.getInstance().cancelScan();
                        reConnectCount = 0;
                        connect(bleDevice);
                    }
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Log.d(TAG, "onScanFinished--size->" + scanResultList.size());
            }
        });
    }

    private void connect(final BleDevice selectBleDevice) {
        // Status 2 reports that connecting has started; 3, 4 and 5 follow later in this class.
        EventBus.getDefault().post(new BleStatusEvent(2));
        BleManager.getInstance().connect(selectBleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Log.d(TAG, "onStartConnect");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.d(TAG, "onConnectFail");
                // Counter trace: the first failure sees 0 and retries after 200 ms, then the count
                // becomes 1; failures at 1 and 2 also retry. The failure at 3 posts status 4, so
                // one scan match gets four attempts.
                if (reConnectCount > 2) {
                    EventBus.getDefault().post(new BleStatusEvent(4));
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connect(selectBleDevice);
                        }
                    }, 200);
                }
                reConnectCount++;
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.d(TAG, "connected");
                connectedBleDevice = bleDevice;
                // Both password counters restart for the new link, so limits from a previous
                // connection do not carry over.
                reSendPassword = 0;
                passwordCount = 0;
                // Notifications are enabled 200 ms after the connect succeeds, and status 3 is
                // posted only after that call, so a password sent in reply to status 3 can receive
                // its answer.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyData();
                        EventBus.getDefault().post(new BleStatusEvent(3));
                    }
                }, 200);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                Log.d(TAG, "onDisConnected");
                // Every drop, requested or not, returns to the search screen, which disconnects
                // all devices.
                gotoSearch();
            }
        });
    }


    private void sendConnectPassword() {
        // After four rejected password replies on this connection, the link is dropped and status
        // 4 is posted instead of sending again. passwordCount is reset on each new connection.
        if (passwordCount >= 4) {
            if (connectedBleDevice != null) {
                BleManager.getInstance().disconnect(connectedBleDevice);
            }
            EventBus.getDefault().post(new BleStatusEvent(4));
            return;
        }
        connectPassword();
    }

    private void connectPassword() {
        // Each character becomes one byte from its hex digit, so "a1" gives {0x0A, 0x01}. A
        // character that is not hex makes parseInt throw NumberFormatException.
        byte[] passwordBytes = new byte[password.length()];
        for (int i = 0; i < password.length(); i++) {
            passwordBytes[i] = (byte) Integer.parseInt(password.charAt(i) + "", 16);
        }
        sendDataToDevice(passwordBytes, ESPackage.CODE_PASSWORD);
    }

    private void sendModifyPassword() {
        byte[] passwordBytes = new byte[password.length()];
        for (int i = 0; i < password.length(); i++) {
            passwordBytes[i] = (byte) Integer.parseInt(password.charAt(i) + "", 16);
        }
        sendDataToDevice(passwordBytes, ESPackage.CODE_UPDATE_PASSWORD);
    }

    private void notifyData() {
        // Subscribes to the notify characteristic of the same service that sendDataToDevice writes
        // to; all device replies arrive through onCharacteristicChanged.
        BleManager.getInstance().notify(connectedBleDevice, "6E400001-B5A3-F393-E0A9-E50E24DCCA9E", "6E400003-B5A3-F393-E0A9-E50E24DCCA9E", new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                Log.d(TAG, "onNotifySuccess");
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                Log.d(TAG, "onNotifyFailure");
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                Log.d(TAG, "notify-->" + ByteUtil.bytesToHexString(data));
                // The header decides the frame type: status, password reply or password-change
                // reply. Anything else is only logged.
                if (ESPackage.isHavePackageHeader(data)) {
                    // Status frames are read by fixed index from 3 to 17, so they must be at least
                    // 18 bytes long. Single bytes are masked with 0xFF to 0..255, and 16-bit
                    // fields are joined through concat.
                    esDeviceParameter.batteryRemaining = data[3] & 0xFF;
                    esDeviceParameter.speedFeedback = concat(data[4], data[5]);

                    esDeviceParameter.travelDistanceThisTime = concat(data[6], data[7]);
                    esDeviceParameter.travelDistanceTotal = concat(data[8], data[9]);
                    esDeviceParameter.travelTimeTotal = concat(data[10], data[11]);

                    esDeviceParameter.errorType = data[12] & 0xFF;
                    esDeviceParameter.deviceStatus = data[13] & 0xFF;
                    esDeviceParameter.assistanceFiringStrength = data[14] & 0xFF;
                    esDeviceParameter.brakeMode = data[15] & 0xFF;
                    esDeviceParameter.deviceStatus2 = data[16] & 0xFF;
                    esDeviceParameter.sequence = data[17] & 0xFF;

                    // Views may only be touched on the main thread, so the redraw is posted
                    // through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUIUseParameter();
                        }
                    });
                } else if (ESPackage.isHavePasswordHeader(data)) {
                    // A value of 0x01 at index 2 means accepted: the MAC and password are saved so
                    // the next scan reconnects by address. Any other value counts toward the
                    // four-rejection limit.
                    if (data[2] == 0x01) {
                        AppData.getSharedInstance().bindDeviceAddress = connectedBleDevice.getMac();
                        AppData.getSharedInstance().password = password;
                        AppData.getSharedInstance().save();
                        EventBus.getDefault().post(new BleStatusEvent(5));
                    } else {
                        EventBus.getDefault().post(new BleStatusEvent(6));
                        passwordCount++;
                    }
                } else if (ESPackage.isHaveUpdatePasswordHeader(data)) {
                    // Both outcomes post status 7, but only success stores the new password.
                    if (data[2] == 0x01) {
                        AppData.getSharedInstance().password = password;
                        AppData.getSharedInstance().save();
                        EventBus.getDefault().post(new BleStatusEvent(7));
                    } else {
                        EventBus.getDefault().post(new BleStatusEvent(7));
                    }
                } else {
                    Log.e(TAG, "接收到无效的数据");
                }
            }
        });
    }

    /**
     * Joins two bytes by parsing their hex text as one number. With two hex digits per byte, 0x01
     * and 0x2C give "012c" = 300.
     */
    private int concat(byte v1, byte v2) {
        return Integer.parseInt(ByteUtil.bytesToHexString(new byte[]{v1, v2}), 16);
    }

    private void sendDeviceParameter() {
        // Payload order is status byte 1, assistance, brake mode, status byte 2, sent with command
        // code 5.
        byte[] deviceParameter = new byte[4];
        deviceParameter[0] = (byte) esWriteDeviceParameter.deviceStatusSetting1;
        deviceParameter[1] = (byte) esWriteDeviceParameter.assistanceFiringStrength;
        deviceParameter[2] = (byte) esWriteDeviceParameter.brakeMode;
        deviceParameter[3] = (byte) esWriteDeviceParameter.deviceStatusSetting2;
        sendDataToDevice(deviceParameter, 5);
        // Advanced after the write is queued, so this package carries the old number; 255 wraps to
        // 0.
        sequenceNo++;
        if (sequenceNo > 255) sequenceNo = 0;
    }

    private void sendDataToDevice(byte[] data, final int commandCode) {
        // Every package uses the current sequenceNo. Password packets reuse it without advancing
        // it.
        ESPackage esPackage = new ESPackage(commandCode, new byte[]{0x00, 0x00, 0x00, 0x01}, sequenceNo, data);
        Log.d(TAG, "write-->" + ByteUtil.bytesToHexString(esPackage.getEncodedData()));
        BleManager.getInstance().write(connectedBleDevice, "6E400001-B5A3-F393-E0A9-E50E24DCCA9E", "6E400002-B5A3-F393-E0A9-E50E24DCCA9E",
                esPackage.getEncodedData(), new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.d(TAG, "写入成功");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.d(TAG, "写入失败");
                        // Only password writes are retried, every 100 ms. The counter reaches 1 on
                        // the first failure, and failures 1 to 99 retry. The 100th failure
                        // disconnects instead, which leads back to the search screen.
                        if (commandCode == ESPackage.CODE_PASSWORD) { // 连接密码写入失败时重发
                            Log.d(TAG, "reSendPassword" + reSendPassword);
                            reSendPassword++;
                            if (reSendPassword < 100) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        connectPassword();
                                    }
                                }, 100);
                            } else if (connectedBleDevice != null) {
                                BleManager.getInstance().disconnect(connectedBleDevice);
                            }
                        }
                    }
                });

    }

    /**
     * Redraws from esDeviceParameter. Gear, run mode and light are skipped while their
     * three-second window is open. Error, distance, units, speed and battery are always redrawn.
     */
    private void updateUIUseParameter() { // 主界面各项
        if (esDeviceParameter == null) { // 当前的对象为空，返回
            return;
        }
        float tripValue; // 单次里程的值
        int odoValue; // 总里程值
        byte[] deviceBits = ByteUtil.byteTobitArray((byte) esDeviceParameter.deviceStatus);
        long nowTime = System.currentTimeMillis();

        if ((nowTime - gearHandleTime) > 3000) { // 滑档后3秒后才显示界面的档位
            int handle = ByteUtil.bitArrayToInt(deviceBits, new byte[4], 4);
            // A gear of 0 is raised to 1. In three-gear mode values above 3 are lowered to 3, and
            // in any other mode the value indexes the five-image table directly.
            if (handle < 1) handle = 1;
            byte[] bits2 = ByteUtil.byteTobitArray((byte) esDeviceParameter.deviceStatus2);
            int gearMode = ByteUtil.bitArrayToInt(bits2, new byte[4], 4);
            if (gearMode == 3) {
                if (handle > 3) handle = 3;
                gearImageView.setImageResource(gearModeThreeImages[handle - 1]);
            } else {
                gearImageView.setImageResource(gearModeFiveImages[handle - 1]);
            }
        }

        // The error button shows when any bit of errorType is set.
        byte[] errorTypeBits = ByteUtil.byteTobitArray((byte) esDeviceParameter.errorType);
        boolean haveError = false;
        for (byte errorTypeBit : errorTypeBits) {
            if (errorTypeBit == 1) {
                haveError = true;
                break;
            }
        }
        if (haveError) {
            findViewById(R.id.error_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.error_button).setVisibility(View.INVISIBLE);
        }

        if ((nowTime - zeroStartTime) > 3000) { // 点击零起动按钮后
            if (deviceBits[2] == 1) {
                runModeButton.setTag(R.mipmap.btn_zhutui);
                runModeButton.setImageResource(R.mipmap.btn_zhutui);
                walkingImageView.setVisibility(View.VISIBLE);
                ridingImageView.setVisibility(View.INVISIBLE);
            } else {
                runModeButton.setTag(R.mipmap.btn_yuandi);
                runModeButton.setImageResource(R.mipmap.btn_yuandi);
                walkingImageView.setVisibility(View.INVISIBLE);
                ridingImageView.setVisibility(View.VISIBLE);
            }
        }
        if ((nowTime - lightHandleTime) > 3000) {
            if (deviceBits[0] == 1) {
                lightButton.setTag(R.mipmap.btn_deng_hl);
                lightButton.setImageResource(R.mipmap.btn_deng_hl);
            } else {
                lightButton.setTag(R.mipmap.btn_dengg);
                lightButton.setImageResource(R.mipmap.btn_dengg);
            }
        }
        // Trace: a trip value of 123 gives 12.3 × 2.2 ≈ 27.06, shown as "27.1". The display caps
        // at 6553.5 and the total at 65535, so 1000 shows as 2200.
        tripValue = esDeviceParameter.travelDistanceThisTime / 10f * 2.2f;
        if (tripValue > 6553.5) tripValue = 6553.5f;
        odoValue = (int) (esDeviceParameter.travelDistanceTotal * 2.2); // 总里程
        if (odoValue > 65535) odoValue = 65535;

        if (deviceBits[1] == 1) { // 判断当前单位
            kmPerHourTextView.setText("MPH");
            tripUnitTextView.setText("Mile");
        } else {
            kmPerHourTextView.setText("Km/h");
            tripUnitTextView.setText("Km");
        }

        tripValueTextView.setText(String.format("%.1f", tripValue)); // 单次里程
        odoValueTextView.setText(String.format("%d", odoValue)); // 总里程
        // Speed feedback is offset by a code taken from the frame's sequence byte. For sequence 0
        // the offset is 243, so feedback 493 gives (493 - 243) / 10 = 25. Negative results show as
        // 0.
        int plusCode = getPlusCode(esDeviceParameter.sequence);
        int speed = (esDeviceParameter.speedFeedback - plusCode) / 10;

        if (speed < 0) {
            speed = 0;
        }
        // Each dial face covers a band of 20; speed 25 uses img_bp_40, and anything above 80 uses
        // img_bp_100.
        if (speed <= 20) {
            meterDiscImageView.setImageResource(R.mipmap.img_bp_20);
        } else if (speed <= 40) {
            meterDiscImageView.setImageResource(R.mipmap.img_bp_40);
        } else if (speed <= 60) {
            meterDiscImageView.setImageResource(R.mipmap.img_bp_60);
        } else if (speed <= 80) {
            meterDiscImageView.setImageResource(R.mipmap.img_bp_80);
        } else {
            meterDiscImageView.setImageResource(R.mipmap.img_bp_100);
        }

        speedTextView.setText("" + speed); // 速度显示在界面上
        speedWheel(speed); // 指针旋转角度

        electricQuantity(esDeviceParameter.batteryRemaining);
    }

    /**
     * Trace for sequence 0: 0 + 0xAD = 0xAD, then XOR 0x20, 0x31 and 0x42 gives 0xFE. Adding 0x51
     * gives 0x14F, and XOR 0xBC gives 0x1F3, which the mask cuts to 0xF3 = 243.
     */
    private int getPlusCode(int sequence) { // 速度反馈的偏移码
        int[] codes = new int[]{0xAD, 0x20, 0x31, 0x42, 0x51, 0xBC};
        int def = (sequence & 0xFF) + codes[0];
        def = def ^ codes[1];
        def = def ^ codes[2];
        def = def ^ codes[3];
        def = (def + codes[4]) ^ codes[5];
        return def & 0xFF;
    }

    /**
     * Builds the settings screen's starting values from the last frame: assistance, brake mode,
     * positions 1–3 of the first status byte, and gear mode from the second.
     */
    private ESDeviceSetting getDeviceParameterSetting() {
        ESDeviceSetting deviceParameterSetting = new ESDeviceSetting();
        deviceParameterSetting.assistanceFiringStrength = (byte) esDeviceParameter.assistanceFiringStrength;
        deviceParameterSetting.energyFeedbackBrakeMode = (byte) esDeviceParameter.brakeMode;
        byte[] bits0 = ByteUtil.byteTobitArray((byte) esDeviceParameter.deviceStatus);
        deviceParameterSetting.kilometerOrMile = bits0[1];
        deviceParameterSetting.bicycleRunChoose = bits0[2];
        deviceParameterSetting.cruiseControlEnable = bits0[3];
        byte[] bits2 = ByteUtil.byteTobitArray((byte) esDeviceParameter.deviceStatus2);
        deviceParameterSetting.gearType = ByteUtil.bitArrayToInt(bits2, new byte[4], 4);
        return deviceParameterSetting;
    }

    private void initElectricQuantity() { // 初始化电池电量圈圈和黄色

        discImage = new DiscImage(this, metrics, scale);
        constraintLayout.addView(discImage);

        // Both posts run after layout. This way battery_image reports its placed x and y, and the
        // canvas is not positioned from unmeasured values.
        findViewById(R.id.constraintLayout2).post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.battery_image).post(new Runnable() {
                    @Override
                    public void run() {
                        mainElectricQuantityCanvas = new MainElectricQuantityCanvas(getApplicationContext(), findViewById(R.id.battery_image).getX(), findViewById(R.id.battery_image).getY(), scale);
                        ConstraintLayout constraintLayout2 = findViewById(R.id.constraintLayout2);
                        constraintLayout2.addView(mainElectricQuantityCanvas);
                        // Draws an empty battery until the first status frame arrives.
                        electricQuantity(0);
                    }
                });
            }

        });
    }

    /**
     * The ring image changes at two bounds: 0–20 uses img_cdc_0, 21–80 img_cdc_40, and above 80
     * img_cdc_100. For example, 50 shows "50%" on img_cdc_40.
     */
    private void electricQuantity(int valueBatteryRemaining) { // 电池电量
        batteryCurrentValueTextView.setText(valueBatteryRemaining + "%"); // 电池电量百分比文字
        if (valueBatteryRemaining <= 20) {
            ImageView batteryDiscImageView = findViewById(R.id.battery_disc_image);
            batteryDiscImageView.setImageResource(R.mipmap.img_cdc_0);
        } else if (valueBatteryRemaining <= 80) {
            ImageView batteryDiscImageView = findViewById(R.id.battery_disc_image);
            batteryDiscImageView.setImageResource(R.mipmap.img_cdc_40);
        } else {
            ImageView batteryDiscImageView = findViewById(R.id.battery_disc_image);
            batteryDiscImageView.setImageResource(R.mipmap.img_cdc_100);
        }

        // The disc image and the canvas stay null until they are created, hence the checks.
        if (null != discImage) {
            discImage.repaint(valueBatteryRemaining);
        }

        if (mainElectricQuantityCanvas != null) {
            mainElectricQuantityCanvas.repaint(valueBatteryRemaining);
        }
    }

    /**
     * Maps speed to degrees in four bands. For example, 0 gives -41, 10 gives -21, 15 gives (int)
     * 31.5 - 42 = -11, 20 gives 0, 30 gives 22 and 40 gives 43.
     */
    private void speedWheel(int speed) { // 指针旋转角度


        if (speed <= 10) {
            speedAngle = speed * 2 - 41;
        } else if (speed <= 20) {
            speed = (int) (speed * 2.1);
            speedAngle = speed - 42;
        } else if (speed <= 30) {
            speedAngle = (int) (speed * 2.2) - 44;
        } else {
            speed = (int) (speed * 2.1);
            speedAngle = speed - 41;
        }

        // A running animation is ended first so it cannot keep turning the pointer after the
        // rotation is set directly.
        if (objectAnimator != null) {
            objectAnimator.end();
        }
        pointerImageView.setRotation(speedAngle);

    }

    @Override
    public void onBackPressed() {
        if (!exitPending) {
            exitPending = true;
            Toast.makeText(this, textExitApp, Toast.LENGTH_LONG).show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Sleeps on a background thread so the main thread is not blocked while the
                    // 3.5-second window runs.
                    SystemClock.sleep(3500L);
                    exitPending = false;
                }
            }).start();
        }else{
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters first so no event reaches a destroyed activity. The link is then closed and
        // the shared BleManager is destroyed.
        EventBus.getDefault().unregister(this);
        if (connectedBleDevice != null) {
            BleManager.getInstance().disconnect(connectedBleDevice);
        } else {
            BleManager.getInstance().disconnectAllDevice();
        }
        BleManager.getInstance().destroy();
        super.onDestroy();
    }


}
