package com.ss.union.login.sdk.app.response;

/**
 * Reply of a request without a typed result (the SMS code), and every transport failure
 * (errorCode -1).
 */
public class CommonResponse {
    public int errorCode;
    public String errorMessage;
    /** Base64 PNG when the server demands a captcha before sending the code, else empty. */
    public String captcha;
}
