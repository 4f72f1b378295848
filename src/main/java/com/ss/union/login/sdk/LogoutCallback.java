/*
 * Receives one of two outcomes: onSuccess with nothing, or onFailure with an HttpException.
 */
package com.ss.union.login.sdk;

import com.ss.union.gamecommon.netlib.HttpException;

/**
 * Logout result from SpipeData.loginOut.
 */
public interface LogoutCallback {
    void onSuccess();

    void onFailure(HttpException e);
}
