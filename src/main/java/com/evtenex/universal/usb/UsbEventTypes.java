/*
 * Status codes exchanged between peripherals and their callers; the generic peripheral uses a
 * subset, such as CONNECTED, CONNECT_FAILED, READ_MESSAGE, SEND_COMPLETE and the failure and
 * unsupported values.
 */
package com.evtenex.universal.usb;

public enum UsbEventTypes {
    INIT,
    INIT_FAILED,
    UNINITIALIZED,
    PERMISSION_GRANTED,
    PERMISSION_DENIED,
    CONNECTED,
    DISCONNECTED,
    DEVICES,
    DEVICE_ATTACHED,
    DEVICE_DETACHED,
    READ_MESSAGE,
    MESSAGE_SENT,
    INPUT_ERROR,
    DEVICE_NOT_FOUND,
    DEVICE_NOT_CONNECTED,
    READ_UNSUPPORTED,
    WRITE_UNSUPPORTED,
    PERMISSION_NOT_GRANTED,
    CONNECT_FAILED,
    READ_FAILED,
    SEND_COMPLETE,
    WRITE_FAILED,
    WRITE_IN_PROGRESS,
    DRIVER_NOT_FOUND;
}
