package com.ss.union.login.sdk;

/**
 * Login result: onSuccess with the session of the user who logged in, or onException when the
 * login failed or was cancelled.
 */
public interface StatusCallback {
    void onSuccess(String accessToken, long expiresIn, String uid, int userType);

    void onException(Exception e);
}
