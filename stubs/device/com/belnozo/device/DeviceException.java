/*
 * Stand-in for the device maker's NFC switch (its exception type), not shipped behaviour.
 */
package com.belnozo.device;

/** Thrown when the device API cannot do what was asked. */
public class DeviceException extends Exception {

    public DeviceException(String message) {
        super(message);
    }

    public DeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
