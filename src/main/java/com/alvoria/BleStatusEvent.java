/*
 * Carries one status code from MainActivity to the screens; the code is fixed when the event is
 * built.
 */
package com.alvoria;

/**
 * What MainActivity tells the screens: 2 connecting, 3 connected, 4 failed, 5 password accepted,
 * 6 password rejected, 7 password-change reply.
 */
public class BleStatusEvent {

    private int status;

    public BleStatusEvent(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
