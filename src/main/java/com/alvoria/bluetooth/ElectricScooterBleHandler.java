package com.alvoria.bluetooth;

/**
 * The type of BaseActivity's shared handler field.
 */
public class ElectricScooterBleHandler {
}
