package com.ss.union.game.sdk;

/**
 * Told how identity verification ended: action is the certification screen's result code
 * (IdentityVerifyActivity.resultSuccess or resultClose).
 */
public interface CardVerifyListener {
    void onResult(int action, String message);
}
