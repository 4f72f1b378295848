package com.ss.union.sdk.article.base.jsbridge;

/**
 * Implemented by a screen whose swipe-to-back gesture a web page may turn off and on.
 */
public interface SwipeControl {
    void disableSwipe();

    void enableSwipe();
}
