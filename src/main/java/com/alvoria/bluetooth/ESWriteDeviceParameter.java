/*
 * Four plain ints, zero until set, with no range checks here.
 */
package com.alvoria.bluetooth;

/**
 * The four payload bytes of a command 5 frame.
 */
public class ESWriteDeviceParameter {
    public int deviceStatusSetting1;
    public int assistanceFiringStrength;
    public int brakeMode;
    public int deviceStatusSetting2;
}
