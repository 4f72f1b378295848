package com.ss.union.gamecommon.netlib;

import org.json.JSONObject;

/**
 * A failed request: a transport error (its message), or a non-200 reply with the server's
 * "error_code" and "log_id" when its JSON body carries them.
 */
public class HttpException extends Exception {

    private int error_code;
    private String error_logID;

    public HttpException(String message) {
        super(message);
    }

    private HttpException(String message, int errorCode, String logId) {
        super(message);
        this.error_code = errorCode;
        this.error_logID = logId;
    }

    /**
     * The exception for a non-200 reply: error code and log id from the JSON body when there is one,
     * else the HTTP status as the code.
     */
    public static HttpException fromReply(int status, String body) {
        int code = status;
        String logId = null;
        if (body != null) {
            try {
                JSONObject json = new JSONObject(body);
                code = json.optInt("error_code", status);
                logId = json.optString("log_id", null);
            } catch (Exception ignored) {
                // not JSON: keep the status
            }
        }
        return new HttpException("HTTP " + status + (body == null ? "" : ": " + body), code, logId);
    }

    /** The server's error code, the HTTP status when the reply had none, 0 for a transport error. */
    public int getError_code() {
        return error_code;
    }

    /** The server's log id of the failed request, or null. */
    public String getError_logID() {
        return error_logID;
    }
}
