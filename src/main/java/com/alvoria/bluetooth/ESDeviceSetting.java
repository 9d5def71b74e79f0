/*
 * Plain holder of six device settings; because the settings plist finds these fields by tag name
 * through reflection, renaming a field breaks that lookup.
 */
package com.alvoria.bluetooth;

import java.io.Serializable;

/**
 * The device values the settings screen starts from. The fields are read by the settings plist's
 * tag names through reflection, so each stays a public int.
 */
public class ESDeviceSetting implements Serializable {
    public int assistanceFiringStrength;
    public int energyFeedbackBrakeMode;
    public int kilometerOrMile;
    public int bicycleRunChoose;
    public int cruiseControlEnable;
    public int gearType;
}
