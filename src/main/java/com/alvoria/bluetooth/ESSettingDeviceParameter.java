/*
 * Seven public ints, all zero until the settings screen sets them; no checks or conversions happen
 * here.
 */
package com.alvoria.bluetooth;

/**
 * The settings screen's choices, turned into a command 5 frame by MainActivity.
 */
public class ESSettingDeviceParameter {
    public int assistanceFiringStrength; // 助力强度
    public int brakeMode; // 刹车模式
    public int xuhang; // 定速巡航
    public int lingQiDong; // 零启动
    public int liChengUnit; // 里程单位
    public int gearMode; // 档位模式
    public int reset; // 恢复出厂
}
