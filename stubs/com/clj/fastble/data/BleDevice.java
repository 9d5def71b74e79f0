// Stand-in for the FastBle library's device (the library is not served): see BleManager.
package com.clj.fastble.data;

/**
 * A device heard in a scan: its advertised name and its MAC.
 */
public class BleDevice {

    private final String name;
    private final String mac;

    public BleDevice(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }
}
