// Stand-in for the FastBle library's error (the library is not served): see BleManager.
package com.clj.fastble.exception;

public class BleException {

    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException { " + description + " }";
    }
}
