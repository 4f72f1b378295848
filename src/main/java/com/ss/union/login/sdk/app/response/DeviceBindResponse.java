package com.ss.union.login.sdk.app.response;

/**
 * Whether this device's guest account has been bound to a phone number.
 */
public class DeviceBindResponse {
    public int errorCode;
    public String errorMessage;
    /** The server's log id of a refused request. */
    public String errorExtra;
    public boolean hasBound;
}
