/*
 * Holds the decoded fields of the scooter's latest status frame as plain mutable ints; nothing is
 * checked or computed here, and every field is zero until it is filled.
 */
package com.alvoria.bluetooth;

import java.io.Serializable;

/**
 * The values of the scooter's last status frame (offsets in ESPackage).
 */
public class ESDeviceParameter implements Serializable {
    public int batteryRemaining; // 剩余电量 %
    public int speedFeedback; // 速度反馈, 带偏移码
    public int travelDistanceThisTime; // 单次里程
    public int travelDistanceTotal; // 总里程
    public int travelTimeTotal; // 总时间
    public int errorType; // 故障位
    public int deviceStatus; // 状态位: 灯, 单位, 零启动, 巡航, 档位
    public int assistanceFiringStrength; // 助力强度
    public int brakeMode; // 刹车模式
    public int deviceStatus2; // 状态位2: 档位模式
    public int sequence; // 帧序号
}
