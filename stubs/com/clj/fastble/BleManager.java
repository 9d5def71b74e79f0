// Stand-in for the FastBle library (com.clj.fastble), which no registry serves. It has only the
// members MainActivity calls. Its radio hears one device, the scooter stand-in (scooter.Scooter),
// while that is in range. Callbacks come on the main thread, as the library's do; after destroy()
// none is delivered.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.List;

import scooter.Scooter;

public class BleManager {

    private static final String TAG = "FastBle";
    // How often a scanning radio listens for advertisements, and how long a link takes to come up.
    private static final long LISTEN_MS = 100;
    private static final long LINK_MS = 100;

    private static final BleManager instance = new BleManager();

    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime = 10000;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();

    private BleScanCallback scanCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();
    private BleDevice linkedDevice;
    private BleGattCallback gattCallback;
    private BleNotifyCallback notifyCallback;

    private final Scooter.Link link = new Scooter.Link() {
        @Override
        public void send(final byte[] frame) {
            final BleNotifyCallback callback = notifyCallback;
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCharacteristicChanged(frame);
                    }
                });
            }
        }

        @Override
        public void lost() {
            dropLink(false);
        }
    };

    public static BleManager getInstance() {
        return instance;
    }

    /**
     * The application is ignored here. FastBle keeps it and gets the Bluetooth adapter through it.
     */
    public void init(Application application) {
        handler = new Handler(Looper.getMainLooper());
        scanCallback = null;
        linkedDevice = null;
        gattCallback = null;
        notifyCallback = null;
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long intervalMillis) {
        reConnectCount = count;
        reConnectInterval = intervalMillis;
        return this;
    }

    public BleManager setConnectOverTime(long timeMillis) {
        connectOverTime = timeMillis;
        return this;
    }

    /**
     * The timeout is dropped here. FastBle keeps it and fails a write, read or notify that takes
     * longer.
     */
    public BleManager setOperateTimeout(int timeMillis) {
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    /**
     * Reports each device heard through onScanning, once, and ends with onScanFinished when the
     * scan rule's timeout passes or cancelScan is called.
     */
    public void scan(final BleScanCallback callback) {
        if (scanCallback != null) {
            callback.onScanStarted(false);
            return;
        }
        scanCallback = callback;
        scanResults.clear();
        callback.onScanStarted(true);
        handler.postDelayed(listen, LISTEN_MS);
        handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }

    private final Runnable listen = new Runnable() {
        @Override
        public void run() {
            Scooter scooter = Scooter.get();
            if (scanCallback == null) {
                return;
            }
            if (scooter.isInRange() && scanResults.isEmpty()) {
                BleDevice device = new BleDevice(scooter.getName(), scooter.getMac());
                scanResults.add(device);
                scanCallback.onScanning(device);
            }
            if (scanCallback != null) {
                handler.postDelayed(this, LISTEN_MS);
            }
        }
    };

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            cancelScan();
        }
    };

    public void cancelScan() {
        final BleScanCallback callback = scanCallback;
        if (callback == null) {
            return;
        }
        scanCallback = null;
        handler.removeCallbacks(listen);
        handler.removeCallbacks(scanTimeout);
        final List<BleDevice> results = new ArrayList<>(scanResults);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onScanFinished(results);
            }
        });
    }

    /**
     * onStartConnect, then onConnectSuccess when the device is in range; else, after the connect
     * timeout and the set number of retries, onConnectFail.
     */
    public BluetoothGatt connect(BleDevice device, BleGattCallback callback) {
        callback.onStartConnect();
        attempt(device, callback, 0);
        // Always returns null here, and onConnectSuccess gets a null gatt too. FastBle returns the
        // BluetoothGatt it opened and passes that on.
        return null;
    }

    private void attempt(final BleDevice device, final BleGattCallback callback, final int tries) {
        final Scooter scooter = Scooter.get();
        boolean heard = scooter.isInRange() && scooter.getMac().equalsIgnoreCase(device.getMac());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scooter.isInRange() && scooter.getMac().equalsIgnoreCase(device.getMac())) {
                    linkedDevice = device;
                    gattCallback = callback;
                    scooter.connect(link);
                    callback.onConnectSuccess(device, null, 0);
                } else if (tries < reConnectCount) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            attempt(device, callback, tries + 1);
                        }
                    }, reConnectInterval);
                } else {
                    callback.onConnectFail(device, new BleException("connect timeout"));
                }
            }
        }, heard ? LINK_MS : connectOverTime);
    }

    public void write(BleDevice device, String serviceUuid, String characteristicUuid,
                      final byte[] data, final BleWriteCallback callback) {
        final boolean linked = device != null && device == linkedDevice
                && Scooter.SERVICE.equalsIgnoreCase(serviceUuid)
                && Scooter.WRITE.equalsIgnoreCase(characteristicUuid);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (linked && linkedDevice != null) {
                    callback.onWriteSuccess(1, 1, data);
                    Scooter.get().receive(data);
                } else {
                    callback.onWriteFailure(new BleException("no link to write on"));
                }
            }
        });
    }

    public void notify(BleDevice device, String serviceUuid, String characteristicUuid,
                       final BleNotifyCallback callback) {
        if (device != null && device == linkedDevice
                && Scooter.SERVICE.equalsIgnoreCase(serviceUuid)
                && Scooter.NOTIFY.equalsIgnoreCase(characteristicUuid)) {
            notifyCallback = callback;
            callback.onNotifySuccess();
            Scooter.get().enableNotify();
        } else {
            callback.onNotifyFailure(new BleException("no link to notify on"));
        }
    }

    public void disconnect(BleDevice device) {
        if (device != null && device == linkedDevice) {
            Scooter.get().disconnect();
            dropLink(true);
        }
    }

    public void disconnectAllDevice() {
        disconnect(linkedDevice);
    }

    public void destroy() {
        scanCallback = null;
        if (linkedDevice != null) {
            Scooter.get().disconnect();
        }
        linkedDevice = null;
        gattCallback = null;
        notifyCallback = null;
        handler.removeCallbacksAndMessages(null);
    }

    private void dropLink(final boolean active) {
        final BleDevice device = linkedDevice;
        final BleGattCallback callback = gattCallback;
        linkedDevice = null;
        gattCallback = null;
        notifyCallback = null;
        if (log) {
            Log.d(TAG, "link to " + device.getMac() + " ended, active " + active);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onDisConnected(active, device, null, 0);
            }
        });
    }
}
